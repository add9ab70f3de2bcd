package com.hp.ov.activator.resmgr.kernel.pooling;

public interface Pool
{
}
