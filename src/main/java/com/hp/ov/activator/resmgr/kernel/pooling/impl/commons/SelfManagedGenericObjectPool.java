package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.log.SimpleLogger;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A GenericObjectPool (from commons-pool) implementation that
 * provides a cleaner task and means to expropriate objects that
 * have been borrowed by clients for too long. <br/>
 * 
 * An expropriated object is invalidated; the client that had it
 * borrowed receives a <code>NotBorrowedObjectException</code> when
 * returning or invalidating it.
 */
public class SelfManagedGenericObjectPool extends GenericObjectPool {
    
    /**
     * Adds the cleaner and expropriator settings to GenericObjectPool's own configuration.
     */
    public static class Config extends GenericObjectPool.Config {
        
    /**
     * The cleaner thread performs the removal of expired and unused pooled
     * objects and of false clients or at least the ones which don't return
     * the objects after use. This setting specifies how much time in
     * milliseconds should pass between the cleaner task runs.
     */
    public long timeBetweenCleanUpRunsMillis = DEFAULT_TIME_BETWEEN_CLEANUP_RUNS_MILLIS;
    
    /**
     * This setting specifies how much time in
     * milliseconds should pass between the expropriator task runs.
     */
    public long timeBetweenExpropriationRunsMillis = DEFAULT_TIME_BETWEEN_EXPROPRIATION_RUNS_MILLIS;
    
    /**
     * This setting specifies how many objects to expropriate each
     * run of the expropriator. <br/>
     * Specify a negative number to signify that a certain fraction
     * of all borrowed objects shall be expropriated upon each run.
     * The number of invalidations per run is determined by using the
     * following expression: <br/>
     * <pre>
     * ceil(<code>getNumBorrowed()</code> / abs(numInvalidationsPerExpropriationRun)) 
     * </pre>
     */
    public int numInvalidationsPerExpropriationRun = DEFAULT_NUM_INVALIDATIONS_PER_EXPROPRIATION_RUN;
    
    /**
     * The minimum time, in milliseconds, a borrowed object should have escaped
     * to have to possibility of being expropriated
     * on a subsequent run of the expropriator.
     */
    public long minExpropriatableActiveTimeMillis = DEFAULT_MIN_EXPROPRIATABLE_ACTIVE_TIME_MILLIS;

    }


  /**
   * A logger to supply auxiliary information about this pool.
   */
  private SimpleLogger logger;

  public SimpleLogger getLogger() {
    return logger;
  }

  public void setLogger(SimpleLogger logger) {
    if (logger == null) {
      throw new NullPointerException(this.getClass().getName() + ".setLogger: logger.");
    }
    this.logger = logger;
  }

  /**
   * The constructor for this class. Propagates all configuration
   * matters to the super, which is a GenericObjectPool, except the
   * ones that the super is not aware about.<br/>
   * The cleaner and expropriator timers are started if their
   * intervals are positive.
   * @param logger The logger to provide auxiliary info.
   * @param factory The factory to make the objects to pool.
   * @param config The self managed pool configuration
   */
  public SelfManagedGenericObjectPool(SimpleLogger logger, PoolableObjectFactory factory, final SelfManagedGenericObjectPool.Config config) {
    // The setters below start the timers. A non-positive interval, such as the default -1, starts
    // none.
    super(factory, config);
    setLogger(logger);
    setNumInvalidationsPerExpropriationRun(config.numInvalidationsPerExpropriationRun);
    setMinExpropriatableActiveTimeMillis(config.minExpropriatableActiveTimeMillis);
    setTimeBetweenCleanUpRunsMillis(config.timeBetweenCleanUpRunsMillis);
    setTimeBetweenExpropriationRunsMillis(config.timeBetweenExpropriationRunsMillis);
  }

  /**Enlists objects that were borrowed and haven't been successfully returned from the client.
   * An invalidate call removes the object from this enlistment.
   * 
   */
  private Map<Object, Long>  borrowings = new LinkedHashMap <Object, Long>();
  
  public Object borrowObject() throws Exception {
    Object object = super.borrowObject();
    synchronized(borrowings) {
      borrowings.put(object, System.currentTimeMillis());
    }
    return object;
  }
  
  public int getNumBorrowed() {
    synchronized(borrowings) {
      return borrowings.size();
    }
  }
  
  /**
   * Calls super but also ensures the instance is not considered
   * expropriated (i.e. a
   * <code>NotBorrowedObjectException</code> if so will be thrown).
   */
  public void invalidateObject(Object object) throws Exception, NotBorrowedObjectException {
    boolean removed;
    synchronized(borrowings) {
      // The entry is removed before super is called. A second return or invalidate of the same
      // object, or one already expropriated, fails here and never reaches super.
      removed = borrowings.remove(object) != null;
    }
    if (!removed) {
      throw new NotBorrowedObjectException("SelfManagedGenericObjectPool.invalidateObject: Instance was expired, is not currently borrowed, or is not pooled.");
    }
    super.invalidateObject(object);
  }

  /**
   * Calls super but also ensures the instance is not considered
   * expropriated (i.e. a
   * <code>NotBorrowedObjectException</code> if so will be thrown).
   */
  public void returnObject(Object object) throws Exception, NotBorrowedObjectException {
    boolean removed;
    synchronized(borrowings) {
      removed = borrowings.remove(object) != null;
    }
    if (!removed) {
      throw new NotBorrowedObjectException("SelfManagedGenericObjectPool.returnObject: Instance was expired, is not currently borrowed, or is not pooled.");
    }
    super.returnObject(object);
  }
  
  public void clear() {
    super.clear();
  }
  
  public void close() throws Exception {
    super.close();
  }
  
  public static final long DEFAULT_TIME_BETWEEN_CLEANUP_RUNS_MILLIS = -1L;
  
  private long timeBetweenCleanUpRunsMillis = DEFAULT_TIME_BETWEEN_CLEANUP_RUNS_MILLIS;
  
  public static final long DEFAULT_TIME_BETWEEN_EXPROPRIATION_RUNS_MILLIS = -1L;
  
  private long timeBetweenExpropriationRunsMillis = DEFAULT_TIME_BETWEEN_EXPROPRIATION_RUNS_MILLIS;
  
  public static final int DEFAULT_NUM_INVALIDATIONS_PER_EXPROPRIATION_RUN = 1;
  
  private int numInvalidationsPerExpropriationRun = DEFAULT_NUM_INVALIDATIONS_PER_EXPROPRIATION_RUN;

  public static final long DEFAULT_MIN_EXPROPRIATABLE_ACTIVE_TIME_MILLIS = 0L;
  
  private long minExpropriatableActiveTimeMillis = DEFAULT_MIN_EXPROPRIATABLE_ACTIVE_TIME_MILLIS;
  
  public long getTimeBetweenCleanUpRunsMillis() {
    return timeBetweenCleanUpRunsMillis;
  }

  public void setTimeBetweenCleanUpRunsMillis(long timeBetweenCleanUpRunsMillis) {
    synchronized (this) {
      this.timeBetweenCleanUpRunsMillis = timeBetweenCleanUpRunsMillis;
      // Each call needs a fresh task, because a TimerTask can be scheduled only once.
      restartCleaner(new CleanerTask(), timeBetweenCleanUpRunsMillis);
    }
  }
  
  public long getTimeBetweenExpropriationRunsMillis() {
    return timeBetweenExpropriationRunsMillis;
  }

  public void setTimeBetweenExpropriationRunsMillis(long timeBetweenExpropriationRunsMillis) {
    synchronized (this) {
      this.timeBetweenExpropriationRunsMillis = timeBetweenExpropriationRunsMillis;
      restartExpropriator(new ExpropriatorTask(), timeBetweenExpropriationRunsMillis);
    }
  }

  public long getMinExpropriatableActiveTimeMillis() {
    return minExpropriatableActiveTimeMillis;
  }

  public void setMinExpropriatableActiveTimeMillis(long minExpropriatableActiveTimeMillis) {
    this.minExpropriatableActiveTimeMillis = minExpropriatableActiveTimeMillis;
  }

  public int getNumInvalidationsPerExpropriationRun() {
    return numInvalidationsPerExpropriationRun;
  }

  public void setNumInvalidationsPerExpropriationRun(
      int numInvalidationsPerExpropriationRun) {
    this.numInvalidationsPerExpropriationRun = numInvalidationsPerExpropriationRun;
  }

  /**
   * Only the oldest borrowing is examined. If it is too young, so is every later one. A
   * non-positive minimum disables expropriation, and an object must be strictly older than the
   * minimum.
   */
  protected Object expropriateFirst() {
    Object value = null;
    synchronized(borrowings) {
      Iterator<Map.Entry<Object, Long>> iterator = borrowings.entrySet().iterator();
      if (iterator.hasNext()) {
        Map.Entry<Object, Long> entry = iterator.next();
        if (getMinExpropriatableActiveTimeMillis() > 0L && entry.getValue() + getMinExpropriatableActiveTimeMillis() < System.currentTimeMillis()) {
          value = entry.getKey();
          iterator.remove();
        }
      }
    }
    return value;
  }
  
  private int getNumInvalidations() {
    int size;
    synchronized(borrowings) {
      size = borrowings.size();
    }
    // A setting of 5 with 2 borrowed gives 2. A setting of -3 with 10 borrowed gives ceil(10/3) =
    // 4. A setting of 0 gives 0.
    return numInvalidationsPerExpropriationRun >= 0 ? Math.min(numInvalidationsPerExpropriationRun, size) : (int) Math.ceil(size/Math.abs((double) numInvalidationsPerExpropriationRun));
  }
  
  public void expropriate() throws Exception {
    Object victim = null;
    // The bound is taken once, before the run, so -3 with 10 borrowed expropriates up to 4, and 2
    // with 2 borrowed up to 2. super.invalidateObject is used because the victim has already left
    // borrowings.
    int invalidations = getNumInvalidations();
    for (int i = 0; i < invalidations && (victim = expropriateFirst()) != null; i++) {
      super.invalidateObject(victim);
    }
  }
  
  public void cleanup() throws Exception {
    expropriate();
    // Eviction is skipped once closed. Expropriation still runs so outstanding borrowings can
    // drain.
    if (!isClosed()) {
      evict();
    } 
  }
  
  private abstract class ManagementTask extends TimerTask {
        
    private Timer taskTimer;
    
    /**
     * A task is bound to one timer once, and must be given a non-null timer.
     */
    public void setTimer(Timer taskTimer) {
      if (this.taskTimer != null) {
        throw new IllegalStateException(this.getClass().getName() + ".setTimer: taskTimer");
      }
      if (taskTimer == null) {
        throw new NullPointerException(this.getClass().getName() + ".setTimer: taskTimer");
      }
      this.taskTimer = taskTimer;
    }

    public void cancelTimer() {
      taskTimer.cancel();
    }

    /**
     * Every error is caught so it cannot escape into the Timer thread, which would stop all
     * further runs.
     */
    public void run() {
      try {
        manage();
      } catch (OutOfMemoryError e) {
        e.printStackTrace(System.err);
      } catch (Throwable e) {
        try {
          handle(e);
        } catch (Throwable t) {
          System.err.println(this.getClass().getName() + ": failed management of error: ");
          e.printStackTrace(System.err);
          System.err.println(this.getClass().getName() + ": error management failure: ");
          t.printStackTrace(System.err);
        }
      }
    }
    
    public abstract void manage() throws Throwable;
    
    public void handle(Throwable e) {
      System.err.println(this.getClass().getName() + ": failed management task. Exiting. Follows error: ");
      e.printStackTrace(System.err);
    }
    
  }

  private Timer expropriator = null;
  
  public class ExpropriatorTask extends ManagementTask {
    public void manage() throws Throwable {
      expropriate();
      // The timer is stopped only when the pool is closed and nothing is borrowed. Until then, its
      // non-daemon thread keeps running.
      if (isClosed() && getNumBorrowed() == 0) {
        cancelTimer();
      }
    }
  }
  
  private void restartExpropriator(ExpropriatorTask task, long delay) {
    if (task == null) {
      throw new NullPointerException("SelfManagedGenericObjectPool.restartExpropriator: task");
    }
    synchronized(this) {
      // Any previous timer and its task are cancelled first, so at most one expropriator thread
      // exists.
      if (expropriator != null) {
        expropriator.cancel();
      }
      if (delay > 0L) {
        expropriator = new Timer();
        task.setTimer(expropriator);
        expropriator.schedule(task, delay, delay);
      }
    }
  }
  
  private Timer cleaner = null;
        
  public class CleanerTask extends ManagementTask {
    public void manage() throws Throwable {
      cleanup();
      if (isClosed() && getNumBorrowed() == 0) {
        cancelTimer();
      }
    }
  }
  
  private void restartCleaner(CleanerTask task, long delay) {
    if (task == null) {
      throw new NullPointerException("SelfManagedGenericObjectPool.restartCleaner: task");
    }
    synchronized(this) {
      if (cleaner != null) {
        cleaner.cancel();
      }
      if (delay > 0L) {
        cleaner = new Timer();
        task.setTimer(cleaner);
        cleaner.schedule(task, delay, delay);
      }
    }
  }
}
