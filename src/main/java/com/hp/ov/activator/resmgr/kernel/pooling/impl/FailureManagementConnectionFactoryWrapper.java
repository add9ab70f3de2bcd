package com.hp.ov.activator.resmgr.kernel.pooling.impl;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.kernel.pooling.util.CallableCeaseable;
import com.hp.ov.activator.resmgr.par.PARContext;
import com.hp.ov.activator.resmgr.pooling.Connection;
import com.hp.ov.activator.resmgr.pooling.ConnectionFactory;
import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.text.MessageFormat;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs each call of a plug-in's connection factory on a thread of its own under its timeout in
 * milliseconds (0: no limit). A call that fails, times out or is interrupted becomes a
 * ManagedFailureException whose cause is the factory's exception, the TimeoutException or the
 * InterruptedException; the caller is never blocked past the timeout by a factory that hangs.
 */
public class FailureManagementConnectionFactoryWrapper
{
    /**
     * A factory call; what it has to do with a result that comes after its caller gave up is
     * told by manageCessation.
     */
    private abstract static class FactoryCall<V> extends CallableCeaseable<V>
    {
        protected void manageCessation(V value)
        {
        }

        protected void manageInterruption()
        {
        }
    }

    private final SimpleLogger logger;
    private final ConnectionFactory factory;
    private final long initTOut;
    private final long creationTOut;
    private final long verificationTOut;
    private final long cleanDestructionTOut;
    private final long forcedDestructionTOut;

    public FailureManagementConnectionFactoryWrapper(SimpleLogger logger, ConnectionFactory factory, long initTOut, long creationTOut, long verificationTOut, long cleanDestructionTOut, long forcedDestructionTOut)
    {
        this.logger = logger;
        this.factory = factory;
        this.initTOut = initTOut;
        this.creationTOut = creationTOut;
        this.verificationTOut = verificationTOut;
        this.cleanDestructionTOut = cleanDestructionTOut;
        this.forcedDestructionTOut = forcedDestructionTOut;
    }

    public void init(final PARContext context, final String parameters) throws ManagedFailureException
    {
        run("init", initTOut, new FactoryCall<Object>()
        {
            protected Object ceaseableCall() throws Exception
            {
                factory.init(context, parameters);
                return null;
            }
        });
    }

    /**
     * A connection that the factory makes after the creation timeout is destroyed (forced), as
     * nobody will use it.
     */
    public FailureManagementConnectionWrapper create() throws ManagedFailureException
    {
        return new FailureManagementConnectionWrapper(run("create", creationTOut, new FactoryCall<Connection>()
        {
            protected Connection ceaseableCall() throws Exception
            {
                return factory.create();
            }

            protected void manageCessation(Connection late)
            {
                try
                {
                    factory.destroy(late, true);
                }
                catch (Exception e)
                {
                    logger.error(MessageFormat.format(MsgHandler.getString("651", "A connection created after its creation timeout could not be destroyed: {0}"), e));
                }
            }
        }));
    }

    public boolean verify(final FailureManagementConnectionWrapper connection) throws ManagedFailureException
    {
        return run("verify", verificationTOut, new FactoryCall<Boolean>()
        {
            protected Boolean ceaseableCall() throws Exception
            {
                return factory.verify(connection.getWrapped());
            }
        });
    }

    /**
     * @param forced true when the connection is taken away while lent out; the forced destruction
     * timeout applies, else the clean one
     */
    public void destroy(final FailureManagementConnectionWrapper connection, final boolean forced) throws ManagedFailureException
    {
        run("destroy", forced ? forcedDestructionTOut : cleanDestructionTOut, new FactoryCall<Object>()
        {
            protected Object ceaseableCall() throws Exception
            {
                factory.destroy(connection.getWrapped(), forced);
                return null;
            }
        });
    }

    private <V> V run(String call, long timeout, FactoryCall<V> factoryCall) throws ManagedFailureException
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try
        {
            return CallableCeaseable.run(executor, factoryCall, timeout, TimeUnit.MILLISECONDS);
        }
        catch (ExecutionException e)
        {
            throw new ManagedFailureException(MessageFormat.format(MsgHandler.getString("652", "Connection factory {0} failed in {1}: {2}"), factory.getClass().getName(), call, e.getCause()), e.getCause());
        }
        catch (TimeoutException e)
        {
            throw new ManagedFailureException(MessageFormat.format(MsgHandler.getString("653", "Connection factory {0} took more than {1} ms in {2}"), factory.getClass().getName(), String.valueOf(timeout), call), e);
        }
        catch (InterruptedException e)
        {
            // the interruption is the caller's: it keeps it
            Thread.currentThread().interrupt();
            throw new ManagedFailureException(e);
        }
        finally
        {
            executor.shutdown();
        }
    }
}
