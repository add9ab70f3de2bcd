/*
 * Stand-in for the workflow engine, the program that calls the resource manager over RMI.
 * Usage: java engine.EngineCaller host:port method [arg ...]
 * It calls the named HPIAResourceManager method with the arguments converted by parameter type:
 * String; String[] as a comma list; int, long, boolean; XidSerial as formatId:gtrid:bqual; PoolID
 * by name; List<PoolID> as a comma list; ResourceLockBean as lockId:jobId:lockArgs:threadName:host.
 * It prints what comes back.
 */
package engine;

import com.hp.ov.activator.pooling.data.PoolID;
import com.hp.ov.activator.resmgr.XidSerial;
import com.hp.ov.activator.resmgr.kernel.ResourceLockBean;
import com.hp.ov.activator.resmgr.rmi.HPIAResourceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        throw new IllegalArgumentException("No conversion to " + type);
    }
}
