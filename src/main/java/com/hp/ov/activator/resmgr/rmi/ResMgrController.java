/*
 * Command-line tool that connects to a running resource manager over RMI and either stops it,
 * reports its status, or stops it and waits until it can no longer be reached. The port comes from
 * resmgr.xml when that file exists, otherwise from a fixed default. The single argument picks the
 * action, and anything else prints a usage message and exits with -1.
 */
package com.hp.ov.activator.resmgr.rmi;

import com.hp.ov.activator.resmgr.kernel.RMConfiguration;
import com.hp.ov.activator.resmgrNLS.MsgHandler;
import com.hp.ov.activator.util.InetAddressUtil;

import java.io.File;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.text.MessageFormat;

/**
 * A simple controller to shutdown the resource manager or query its status.
 */
public class ResMgrController {
   /**
    * Host, default port and registry name; the default port is used only when resmgr.xml is
    * absent.
    */
   private static final String rmiHost = "localhost";
   private static final String rmiPort = "6667";
   private static final String rmiName = "HPIAResourceManager";
   
   // period used to re-check the open transaction count while performing a blocking shutdown
   private static final long CHECK_PERIOD = 500;
   
   private static final String STOP = "stop";
   private static final String STATUS = "status";
   private static final String STOP_BLOCKING = "stop_blocking";
   
   /**
    * Pattern filled with the open transaction count when the manager reports itself active.
    */
   private static final String RESMGR_IS_ACTIVE = MsgHandler.getString("90", "Resource Manager is running, processing {0,number,integer} transaction(s).");
   private static final String RESMGR_IS_INACTIVE = MsgHandler.getString("91", "Resource Manager is running, processing 0 transaction(s).");
   private static final String SHUTDOWN_RESMGR = MsgHandler.getString("92", "Shutting down the Resource Manager.");
   private static final String RESMGR_STOPPED = MsgHandler.getString("93", "The Resource Manager is stopped.");
   private static final String RESMGR_UNREACHABLE = MsgHandler.getString("94", "Resource Manager is either not running or is unreachable.");
   
   public static void main(String[] args) {
      // Exactly one argument is required; failBadArgs exits the process, so execution never
      // continues past it.
      if (args.length != 1) {
        failBadArgs();
      }
      
      try {
         File configFile = new File(System.getProperty("activator.dir.config") + File.separator + "resmgr.xml");
         String resMgrXMLPort = null;
         if (configFile.exists()) {
            // A port from the config overrides the default, e.g. port 7000 gives a lookup of
            // //host:7000/HPIAResourceManager.
            RMConfiguration rmConfiguration = RMConfiguration.getConfiguration(configFile);
            resMgrXMLPort = String.valueOf(rmConfiguration.getPort());
         }
         
         HPIAResourceManager resMgr = (HPIAResourceManager) Naming.lookup("//" + InetAddressUtil.wrapInetAddress(rmiHost) + ":" + (resMgrXMLPort != null?resMgrXMLPort: rmiPort) + "/" + rmiName);
         
         if (args[0].equalsIgnoreCase(STOP)) {
            System.out.println(SHUTDOWN_RESMGR);
            resMgr.shutdown();
         } else if (args[0].equalsIgnoreCase(STATUS)) {
            if (resMgr.isActive()) {
               Object arguments[] = {resMgr.getOpenTransactionCount()};
               System.out.println(MessageFormat.format(RESMGR_IS_ACTIVE, arguments));
            }
            else {
               System.out.println(RESMGR_IS_INACTIVE);
            }
         } else if (args[0].equalsIgnoreCase(STOP_BLOCKING)) {
            System.out.println(SHUTDOWN_RESMGR);
            resMgr.shutdown();

            // poll the RMI object until it is not reachable anymore
            try {
               // Polls every CHECK_PERIOD milliseconds until a call fails with ConnectException.
               // Any other remote failure reaches the outer catch, and an interrupt ends the wait
               // silently.
               while (true) {
                  resMgr.getOpenTransactionCount();
                  Thread.sleep(CHECK_PERIOD);
               }
            } catch (ConnectException ce) { // rmi object is unreachable anymore
               System.out.println(RESMGR_STOPPED);
            } catch (InterruptedException ignored) {
            }
         } else {
            failBadArgs();
         }
         
      } catch (ConnectException ce) {
         // A ConnectException from the lookup or from the first remote call means nothing answered
         // at the address.
         System.out.println(RESMGR_UNREACHABLE);         
      }  catch (Exception e) {
         // Any other failure prints its stack trace and exits with -1.
         e.printStackTrace();
         System.exit(-1);
      }
      
   }
   
   private static void failBadArgs() {
      System.err.println(MessageFormat.format(MsgHandler.getString("319", "Must specify an argument of {0} or {1}.\n"), STOP, STATUS));
      System.exit(-1);
   }

}
