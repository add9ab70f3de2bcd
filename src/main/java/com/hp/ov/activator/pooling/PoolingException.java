/*
 * The checked base of the pooling failures, such as PoolInvalidConfigurationException; its four
 * constructors mirror those of Exception, taking a message, a cause, both or neither.
 */
package com.hp.ov.activator.pooling;

/**
 * The base of the pooling failures.
 */
public class PoolingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PoolingException()
    {
        super();
    }

    public PoolingException(String message)
    {
        super(message);
    }

    public PoolingException(Throwable cause)
    {
        super(cause);
    }

    public PoolingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
