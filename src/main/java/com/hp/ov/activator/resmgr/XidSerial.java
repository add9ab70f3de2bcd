/*
 * Implements the XA Xid interface with serializable fields and value semantics; the byte arrays
 * are copied on the way in and out, so the id cannot change after construction and its hash stays
 * fixed while it keys a map.
 */
package com.hp.ov.activator.resmgr;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * A transaction identifier that crosses RMI. Two XidSerials are equal when their format id, global
 * transaction id and branch qualifier are; a null id counts as an empty one.
 */
public class XidSerial implements Xid, Serializable
{
    private static final long serialVersionUID = 1L;

    private final int formatId;
    private final byte[] globalTransactionId;
    private final byte[] branchQualifier;

    public XidSerial(int formatId, byte[] globalTransactionId, byte[] branchQualifier)
    {
        this.formatId = formatId;
        // A null id becomes an empty array, so equals, hashCode and toString never see null;
        // cloning keeps the caller's array from altering this id.
        this.globalTransactionId = globalTransactionId == null ? new byte[0] : globalTransactionId.clone();
        this.branchQualifier = branchQualifier == null ? new byte[0] : branchQualifier.clone();
    }

    @Override
    public int getFormatId()
    {
        return formatId;
    }

    @Override
    public byte[] getGlobalTransactionId()
    {
        // Returns a copy; writing into it leaves this id unchanged.
        return globalTransactionId.clone();
    }

    @Override
    public byte[] getBranchQualifier()
    {
        return branchQualifier.clone();
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof XidSerial))
            return false;
        XidSerial xid = (XidSerial) other;
        return formatId == xid.formatId && Arrays.equals(globalTransactionId, xid.globalTransactionId) && Arrays.equals(branchQualifier, xid.branchQualifier);
    }

    @Override
    public int hashCode()
    {
        // Combines the three parts by content, matching equals: ids built from equal but separate
        // arrays hash alike.
        return 31 * (31 * formatId + Arrays.hashCode(globalTransactionId)) + Arrays.hashCode(branchQualifier);
    }

    /**
     * The XIDSTR text: formatId:globalTransactionId:branchQualifier.
     */
    @Override
    public String toString()
    {
        // Decodes the ids as UTF-8, e.g. format 1 with ids "gt1" and "b1" gives "1:gt1:b1"; bytes
        // that are not valid UTF-8 come out as replacement characters.
        return formatId + ":" + new String(globalTransactionId, StandardCharsets.UTF_8) + ":" + new String(branchQualifier, StandardCharsets.UTF_8);
    }
}
