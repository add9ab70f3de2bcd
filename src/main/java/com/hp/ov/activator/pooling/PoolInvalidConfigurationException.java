/*
 * A checked pooling failure for a bad pool configuration; PoolConfigurationDescriptor.validate
 * throws it with a message naming the first bad field.
 */
package com.hp.ov.activator.pooling;

public class PoolInvalidConfigurationException extends PoolingException
{
    private static final long serialVersionUID = 1L;

    public PoolInvalidConfigurationException(String message)
    {
        super(message);
    }

    public PoolInvalidConfigurationException(Throwable cause)
    {
        super(cause);
    }

    public PoolInvalidConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
