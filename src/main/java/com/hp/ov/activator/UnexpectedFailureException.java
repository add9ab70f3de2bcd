package com.hp.ov.activator;

/**
 * Thrown when a state that the code rules out is reached anyway.
 */
public class UnexpectedFailureException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UnexpectedFailureException(String message)
    {
        super(message);
    }

    public UnexpectedFailureException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
