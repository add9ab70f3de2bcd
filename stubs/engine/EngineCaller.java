/*
 * Stand-in for the workflow engine, the program that calls the resource manager over RMI.
 * Usage: java engine.EngineCaller host:port method [arg ...]
 * It calls the named HPIAResourceManager method with the arguments converted by parameter type:
 * String; String[] as a comma list; int, long, boolean; XidSerial as formatId:gtrid:bqual; PoolID
 * by name; List<PoolID> as a comma list; ResourceLockBean as lockId:jobId:lockArgs:threadName:host;
 * PoolConfigurationDescriptor as the path of a .properties file:
 *   poolID=pool1                  the pool's name
 *   pluginName=demo               the PAR that provides the connection factories
 *   borrowingTimeout=5000         ms a borrower waits for a connection (0: no limit)
 *   providers=db1,db2             the connection providers' names, in order
 * and for each provider, e.g. db1, its fields by the descriptor's names; all but maxConnections
 * may be left out (connectionFactory: the PAR's default; timeouts: the resource manager's):
 *   db1.providerParameters=jdbc:h2:tcp://localhost:1521/ovsa;MODE=Oracle;USER=ovsausr;PASSWORD=PASSWORD
 *   db1.maxConnections=2          (negative: no limit)
 *   db1.connectionFactory=demo.JdbcConnectionFactory
 *   db1.initTOut, creationTOut, verificationTOut, cleanDestructionTOut, forcedDestructionTOut,
 *   idleConnTimeout, inUseConnTimeout, cleanupDelay: ms
 * It prints what comes back.
 */
package engine;

import com.hp.ov.activator.pooling.data.PoolConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolConnectionProviderConfigurationDescriptor;
import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.kernel.ResourceLockBean;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.transaction.xa.XAException;

public class EngineCaller
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("Usage: EngineCaller host:port method [arg ...]");
            System.exit(2);
        }
        HPIAResourceManager resMgr = (HPIAResourceManager) Naming.lookup("//" + args[0] + "/HPIAResourceManager");
        String[] values = Arrays.copyOfRange(args, 2, args.length);
        for (Method method : HPIAResourceManager.class.getMethods())
        {
            if (method.getName().equals(args[1]) && method.getParameterCount() == values.length)
            {
                Object[] params = new Object[values.length];
                for (int i = 0; i < values.length; i++)
                    params[i] = convert(method.getGenericParameterTypes()[i], values[i]);
                try
                {
                    Object result = method.invoke(resMgr, params);
                    System.out.println(method.getReturnType() == void.class ? "done" : result instanceof Object[] ? Arrays.toString((Object[]) result) : String.valueOf(result));
                }
                catch (InvocationTargetException e)
                {
                    System.out.println(e.getCause() instanceof XAException ? "XAException " + ((XAException) e.getCause()).errorCode : e.getCause());
                    System.exit(1);
                }
                return;
            }
        }
        System.err.println("No method " + args[1] + " with " + values.length + " argument(s)");
        System.exit(2);
    }

    static Object convert(Type type, String value) throws Exception
    {
        if (type == String.class)
            return value;
        if (type == String[].class)
            return value.length() == 0 ? new String[0] : value.split(",", -1);
        if (type == int.class)
            return Integer.valueOf(value);
        if (type == long.class)
            return Long.valueOf(value);
        if (type == boolean.class)
            return Boolean.valueOf(value);
        if (type == XidSerial.class)
        {
            String[] parts = value.split(":", 3);
            return new XidSerial(Integer.parseInt(parts[0]), parts[1].getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8));
        }
        if (type == PoolID.class)
            return new PoolID(value);
        if (type instanceof ParameterizedType && ((ParameterizedType) type).getActualTypeArguments()[0] == PoolID.class)
        {
            List<PoolID> ids = new ArrayList<PoolID>();
            for (String name : value.split(","))
                ids.add(new PoolID(name));
            return ids;
        }
        if (type == ResourceLockBean.class)
        {
            String[] parts = value.split(":", 5);
            ResourceLockBean lock = new ResourceLockBean();
            lock.setLockId(Integer.parseInt(parts[0]));
            lock.setJobId(Integer.parseInt(parts[1]));
            lock.setLockArgs(parts[2]);
            lock.setThreadName(parts[3]);
            lock.setHostName(parts[4]);
            return lock;
        }
        if (type == PoolConfigurationDescriptor.class)
            return poolConfiguration(value);
        throw new IllegalArgumentException("No conversion to " + type);
    }

    static PoolConfigurationDescriptor poolConfiguration(String file) throws Exception
    {
        Properties properties = new Properties();
        try (Reader in = new FileReader(file))
        {
            properties.load(in);
        }
        PoolConfigurationDescriptor pool = new PoolConfigurationDescriptor();
        pool.setPoolID(properties.getProperty("poolID") == null ? null : new PoolID(properties.getProperty("poolID")));
        pool.setPluginName(properties.getProperty("pluginName"));
        pool.setBorrowingTimeout(properties.getProperty("borrowingTimeout") == null ? null : Long.valueOf(properties.getProperty("borrowingTimeout")));
        for (String name : properties.getProperty("providers", "").split(","))
        {
            if (name.trim().length() == 0)
                continue;
            PoolConnectionProviderConfigurationDescriptor provider = new PoolConnectionProviderConfigurationDescriptor();
            provider.setName(name.trim());
            // each setter takes the property "name.field" when it is given: String, Integer or Long
            for (Method setter : PoolConnectionProviderConfigurationDescriptor.class.getMethods())
            {
                String text = setter.getName().startsWith("set") ? properties.getProperty(name.trim() + "." + Character.toLowerCase(setter.getName().charAt(3)) + setter.getName().substring(4)) : null;
                Class<?> kind = text == null ? null : setter.getParameterTypes()[0];
                if (text != null)
                    setter.invoke(provider, kind == String.class ? text : kind == Integer.class ? (Object) Integer.valueOf(text.trim()) : Long.valueOf(text.trim()));
            }
            pool.getConnectionProviderConfigurations().add(provider);
        }
        return pool;
    }
}
