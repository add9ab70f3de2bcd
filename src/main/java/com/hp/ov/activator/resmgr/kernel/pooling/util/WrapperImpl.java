package com.hp.ov.activator.resmgr.kernel.pooling.util;

public class WrapperImpl<T> implements Wrapper {
	
	private T wrapped;
	
	public WrapperImpl(T toWrap)
	{
		wrapped = toWrap;
	}

	public T getWrapped() {
		return wrapped;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws Exception
	{
		// Tried in order: this object, the wrapped object, then delegation to a wrapped Wrapper or
		// java.sql.Wrapper; anything else throws WrappingException.
		if(iface.isAssignableFrom(getClass()))
		{
			return (T) this;
		}
		else if(iface.isAssignableFrom(getWrapped().getClass()))
		{
			return (T) getWrapped();
		}
		else if(Wrapper.class.isAssignableFrom(getWrapped().getClass()))
		{
			return ((Wrapper) getWrapped()).unwrap(iface);
		}
		else if(java.sql.Wrapper.class.isAssignableFrom(getWrapped().getClass()))
		{
			return ((java.sql.Wrapper) getWrapped()).unwrap(iface);
		}
		else
		{
			throw new WrappingException(iface.getName());
		}
	}
	
	@Override
	public boolean equals(Object other)
	{
		// Equality, hash and text all come from the wrapped object, so a null wrapped value throws
		// NullPointerException here. Another wrapper is compared by the object it wraps.
		return getWrapped().equals(other instanceof WrapperImpl ? ((WrapperImpl) other).getWrapped() : other);
	}
	
	@Override
	public int hashCode()
	{
		return getWrapped().hashCode();
	}
	
	@Override
	public String toString()
	{
		return getWrapped().toString();
	}
}
