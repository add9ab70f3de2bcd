package com.hp.ov.activator.resmgr.kernel;

import com.hp.ov.activator.resmgrNLS.MsgHandler;

import java.io.Serializable;

/**
 * This bean will contain the PM Configuration parameters.
 *
 */
public class PMConfiguration implements Serializable{
	private static final long serialVersionUID = 3718014242691540278L;
    
	/**
	 * These are the fallbacks the getters return whenever the stored value is negative. Per the
	 * javadoc they are in milliseconds: 1000 is 1 s and 60000 is 60 s.
	 */
	private static long DEFAULT_REDIRECTIONRETRYSLEEP          = 1000L;
	private static long DEFAULT_CONNPROVDEFAULTINITTOUT        = 60000L;
	private static long DEFAULT_CONNPROVDEFAULTCREATIONTOUT    = 60000L;
	private static long DEFAULT_CONNPROVDEFAULTVERIFICATIONTOUT = 60000L;
	private static long DEFAULT_CONNPROVDEFAULTCLEANDESTRUCTIONTOUT = 60000L;
	private static long DEFAULT_CONNPROVDEFAULTFORCEDDESTRUCTIONTOUT = 60000L;
	private static long DEFAULT_CONNPROVDEFAULTCLEANUPDELAY = 60000L;
	
	/**
	 * -1 marks a setting as not configured. Because the getters test for < 0, any configured
	 * negative value such as "-5" also falls back to the default. Zero is kept as 0.
	 */
	private long redirectionRetrySleep        = -1L;
	private long defaultConnProvInitTOut      = -1L;
	private long connProvDefaultCreationTOut  = -1L;
	private long connProvDefaultVerificationTOut = -1L;
	private long connProvDefaultCleanDestructionTOut = -1L;
	private long connProvDefaultForcedDestructionTOut = -1L;
	private long connProvDefaultCleanupDelay = -1L;
	
	/**
	 * Returns the redirection retry sleep time.
	 * @return Returns the redirection retry sleep in milliseconds.
	 */
	public long getRedirectionRetrySleep() {
		// For example, a stored -1 returns 1000, while a stored 0 or 250 is returned as is.
		return redirectionRetrySleep < 0L ? DEFAULT_REDIRECTIONRETRYSLEEP: redirectionRetrySleep;
	}
	/**
	 * Sets the redirection retry sleep time.
	 * @param redirectionRetrySleep The new redirection retry sleep in milliseconds.
	 */
	public void setRedirectionRetrySleep(String redirectionRetrySleep) throws Exception{
		// A null or empty string resets the field to -1, so the default applies again. Whitespace
		// such as " " or "100 " is not empty and fails parsing, as does a number beyond the long
		// range.
		if(redirectionRetrySleep != null && redirectionRetrySleep.length() != 0) {
		    try {
		    	// The field is assigned only after parsing succeeds, so a rejected value leaves
		    	// the previous setting in place.
		    	this.redirectionRetrySleep = Long.valueOf(redirectionRetrySleep).longValue();
		    } catch(NumberFormatException e) {
		        // The message uses key "156" with fallback text, and {0} is filled with the
		        // configuration path. The NumberFormatException is not attached as the cause.
		        throw new Exception(java.text.MessageFormat.format(MsgHandler.getString("156", "Invalid {0} value."), new Object[] {"Pooling/RedirectionRetrySleep"}));
		    }
		}
		else {
			this.redirectionRetrySleep = -1L;
		}
	}
	
	/**
	 * Returns the default init tout for a Pool.
	 * @return Returns the subpool Default Initialization Tout in milliseconds.
	 */
	public long getConnProvDefaultInitTOut() {
		// Same fallback rule as getRedirectionRetrySleep, using DEFAULT_CONNPROVDEFAULTINITTOUT.
		return defaultConnProvInitTOut < 0L ? DEFAULT_CONNPROVDEFAULTINITTOUT: defaultConnProvInitTOut;
	}
	/**
	 * Sets the default init tout for a Pool.
	 * @param connProvDefaultInitTOut The new subpool Default Initialization Tout in milliseconds.
	 */
	public void setConnProvDefaultInitTOut(String connProvDefaultInitTOut ) throws Exception{
		// Same parsing and reset rules as setRedirectionRetrySleep. The error names
		// Pooling/DefaultSubPoolInitTimeout.
		if(connProvDefaultInitTOut != null && connProvDefaultInitTOut.length() != 0) {
		    try {
		    	this.defaultConnProvInitTOut = Long.valueOf(connProvDefaultInitTOut ).longValue();
		    } catch(NumberFormatException e) {
		        throw new Exception(java.text.MessageFormat.format(MsgHandler.getString("156", "Invalid {0} value."), new Object[] {"Pooling/DefaultSubPoolInitTimeout"}));
		    }
		}
		else {
			this.defaultConnProvInitTOut = -1L;
		}
	}
	
	/**
	 * Returns the default creation tout for a Pool.
	 * @return Returns the subpool Default Creation Tout in milliseconds.
	 */
	public long getConnProvDefaultCreationTOut() {
		return connProvDefaultCreationTOut < 0L ? DEFAULT_CONNPROVDEFAULTCREATIONTOUT: connProvDefaultCreationTOut;
	}
	/**
	 * Sets the default creation tout for a Pool.
	 * @param connProvDefaultCreationTOut The new subpool Default Creation Tout in milliseconds.
	 */
	public void setConnProvDefaultCreationTOut(String connProvDefaultCreationTOut) throws Exception{
		// Same parsing and reset rules as setRedirectionRetrySleep. The error names
		// Pooling/DefaultSubPoolCreationTimeout.
		if(connProvDefaultCreationTOut != null && connProvDefaultCreationTOut.length() != 0) {
		    try {
		    	this.connProvDefaultCreationTOut = Long.valueOf(connProvDefaultCreationTOut).longValue();
		    } catch(NumberFormatException e) {
		        throw new Exception(java.text.MessageFormat.format(MsgHandler.getString("156", "Invalid {0} value."), new Object[] {"Pooling/DefaultSubPoolCreationTimeout"}));
		    }
		}
		else {
			this.connProvDefaultCreationTOut = -1L;
		}
	}
	
	/**
	 * Returns the default verification tout for a Pool.
	 * @return Returns the subpool Default Verification Tout in milliseconds.
	 */
	public long getConnProvDefaultVerificationTOut() {
		return connProvDefaultVerificationTOut < 0L ? DEFAULT_CONNPROVDEFAULTVERIFICATIONTOUT: connProvDefaultVerificationTOut;
	}
	/**
	 * Sets the default verification tout for a Pool.
	 * @param connProvDefaultVerificationTOut The new subpool Default Verification Tout in milliseconds.
	 */
	public void setConnProvDefaultVerificationTOut(String connProvDefaultVerificationTOut) throws Exception{
		// Same parsing and reset rules as setRedirectionRetrySleep. The error names
		// Pooling/DefaultSubPoolVerificationTimeout.
		if(connProvDefaultVerificationTOut != null && connProvDefaultVerificationTOut.length() != 0) {
		    try {
		    	this.connProvDefaultVerificationTOut = Long.valueOf(connProvDefaultVerificationTOut).longValue();
		    } catch(NumberFormatException e) {
		        throw new Exception(java.text.MessageFormat.format(MsgHandler.getString("156", "Invalid {0} value."), new Object[] {"Pooling/DefaultSubPoolVerificationTimeout"}));
		    }
		}
		else {
			this.connProvDefaultVerificationTOut = -1L;
		}
	}
	
	/**
	 * Returns the default Clean Destruction tout for a Pool.
	 * @return Returns the subpool Default Clean Destruction Tout in milliseconds.
	 */
	public long getConnProvDefaultCleanDestructionTOut() {
		return connProvDefaultCleanDestructionTOut < 0L ? DEFAULT_CONNPROVDEFAULTCLEANDESTRUCTIONTOUT: connProvDefaultCleanDestructionTOut;
	}
	/**
	 * Sets the default Clean Destruction tout for a Pool.
	 * @param connProvDefaultCleanDestructionTOut The new subpool Default Clean Destruction Tout in milliseconds.
	 */
	public void setConnProvDefaultCleanDestructionTOut(String connProvDefaultCleanDestructionTOut) throws Exception{
		// Same parsing and reset rules as setRedirectionRetrySleep. The error names
		// Pooling/DefaultSubPoolCleanDestructionTimeout.
		if(connProvDefaultCleanDestructionTOut != null && connProvDefaultCleanDestructionTOut.length() != 0) {
		    try {
		    	this.connProvDefaultCleanDestructionTOut = Long.valueOf(connProvDefaultCleanDestructionTOut).longValue();
		    } catch(NumberFormatException e) {
		        throw new Exception(java.text.MessageFormat.format(MsgHandler.getString("156", "Invalid {0} value."), new Object[] {"Pooling/DefaultSubPoolCleanDestructionTimeout"}));
		    }
		}
		else {
			this.connProvDefaultCleanDestructionTOut = -1L;
		}
	}

	/**
	 * Returns the default forced Destruction tout for a Pool.
	 * @return Returns the subpool Default forced Destruction Tout in milliseconds.
	 */
	public long getConnProvDefaultForcedDestructionTOut() {
		return connProvDefaultForcedDestructionTOut < 0L ? DEFAULT_CONNPROVDEFAULTFORCEDDESTRUCTIONTOUT: connProvDefaultForcedDestructionTOut;
	}
	/**
	 * Sets the default Forced Destruction tout for a Pool.
	 * @param connProvDefaultForcedDestructionTOut The new subpool Default Forced Destruction Tout in milliseconds.
	 */
	public void setConnProvDefaultForcedDestructionTOut(String connProvDefaultForcedDestructionTOut) throws Exception{
		// Same parsing and reset rules as setRedirectionRetrySleep. The error names
		// Pooling/DefaultSubPoolForcedDestructionTimeout.
		if(connProvDefaultForcedDestructionTOut != null && connProvDefaultForcedDestructionTOut.length() != 0) {
		    try {
		    	this.connProvDefaultForcedDestructionTOut = Long.valueOf(connProvDefaultForcedDestructionTOut).longValue();
		    } catch(NumberFormatException e) {
		        throw new Exception(java.text.MessageFormat.format(MsgHandler.getString("156", "Invalid {0} value."), new Object[] {"Pooling/DefaultSubPoolForcedDestructionTimeout"}));
		    }
		}
		else {
			this.connProvDefaultForcedDestructionTOut = -1L;
		}
	}
	
	/**
	 * Returns the default cleanup delay for a Pool.
	 * @return Returns the subpool Default Cleanup Delay in milliseconds.
	 */
	public long getConnProvDefaultCleanupDelay() {
		return connProvDefaultCleanupDelay < 0L ? DEFAULT_CONNPROVDEFAULTCLEANUPDELAY: connProvDefaultCleanupDelay;
	}
	/**
	 * Sets the default cleanup delay for a Pool.
	 * @param connProvDefaultCleanupDelay The new subpool Default Cleanup Delay in milliseconds.
	 */
	public void setConnProvDefaultCleanupDelay(String connProvDefaultCleanupDelay) throws Exception{
		// Same parsing and reset rules as setRedirectionRetrySleep. The error names
		// Pooling/DefaultSubPoolCleanupDelay.
		if(connProvDefaultCleanupDelay != null && connProvDefaultCleanupDelay.length() != 0) {
		    try {
		    	this.connProvDefaultCleanupDelay = Long.valueOf(connProvDefaultCleanupDelay).longValue();
		    } catch(NumberFormatException e) {
		        throw new Exception(java.text.MessageFormat.format(MsgHandler.getString("156", "Invalid {0} value."), new Object[] {"Pooling/DefaultSubPoolCleanupDelay"}));
		    }
		}
		else {
			this.connProvDefaultCleanupDelay = -1L;
		}
	}

	
}
