/*
 * Presents several object pools as one ObjectPool. Pools are registered by id with a starting
 * weight and kept in a TreeMap keyed by weight; each borrow or add takes the lowest-weight pool
 * and re-weights it to the current time, so the pools are used in rotation. Each borrowed object
 * is recorded with the pool it came from, so returnObject and invalidateObject go back to that
 * same pool. A per-pool count of outstanding objects blocks removing a pool that still has some. A
 * pool whose call fails is pushed behind all others, and every shared map is guarded by locking
 * weightsToPools.
 */
package com.hp.ov.activator.resmgr.kernel.pooling.impl.commons;

import com.hp.ov.activator.log.SimpleLogger;
import com.hp.ov.activator.resmgr.kernel.pooling.util.Helper;
import com.hp.ov.activator.resmgr.kernel.pooling.util.WrapperImpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.PoolableObjectFactory;

/**
 * An ObjectPool implementation that delegates calls to a set of
 * aggregated ObjectPools and keeps track of the object borrow calls
 * issued on each one to allow for correspondent
 * <code>returnObject</code> calls.<br/>
 *
 * The ObjectPool implementation that is considered for delegation is
 * the most suitable, solely based on the priority she has been set.
 * Priorities may wane based on the successes and failures in the
 * delegations.<br/>
 * 
 * This facility is used to qualitatively enlarge the pool-set
 * available for providing and then recollecting objects. Failures
 * on one pool can be circumvented by delegating actions on its
 * objects to neighbor aggregated pools and then re-adding another
 * pool-set to the <code>AggregationObjectPool</code>.<br/>
 *
 * Note that no statistics are maintained by this class other the
 * ones maintained by the aggregated pools themselved.<br/>
 */
public class AggregationObjectPool implements ObjectPool {

  /**
   * Used only by borrowObject, to report failed borrows and failed give-backs.
   */
  private SimpleLogger logger;

  /**
   * Adds setClosed, which close() calls on every registered pool before closing any of them.
   */
  public interface AggregatedObjectPool extends ObjectPool {
    public void setClosed();
  }

  /**
   * Forwards each ObjectPool call to the pool obtained from getWrapped(); the volatile flag makes
   * a setClosed() from one thread visible to isClosed() in others.
   */
  public static class AggregatedObjectPoolImpl<P extends ObjectPool> extends WrapperImpl<P> implements AggregatedObjectPool {

    private volatile boolean closed = false;

    public AggregatedObjectPoolImpl(P wrapped) {
      super(wrapped);
    }

    public boolean isClosed() {
      return closed;
    }

    public void setClosed() {
      closed = true;
    }

    public void addObject() throws Exception, IllegalStateException, UnsupportedOperationException {
      getWrapped().addObject();
    }

    public Object borrowObject() throws Exception, NoSuchElementException, IllegalStateException {
      return getWrapped().borrowObject();
    }

    public void clear() throws Exception, UnsupportedOperationException {
      getWrapped().clear();
    }

    public void close() throws Exception {
      getWrapped().close();
    }

    public int getNumActive() throws UnsupportedOperationException {
      return getWrapped().getNumActive();
    }

    public int getNumIdle() throws UnsupportedOperationException {
      return getWrapped().getNumIdle();
    }

    public void invalidateObject(Object obj) throws Exception {
      getWrapped().invalidateObject(obj);
    }

    public void returnObject(Object obj) throws Exception {
      getWrapped().returnObject(obj);
    }

    @Deprecated
    public void setFactory(PoolableObjectFactory factory) throws IllegalStateException, UnsupportedOperationException {
      getWrapped().setFactory(factory);
    }
  }

  public static <P extends ObjectPool> AggregatedObjectPoolImpl<P> wrap(P wrapped) {
    return new AggregatedObjectPoolImpl<P>(wrapped);
  }

  /**
   * When true, borrowObject gives up after as many attempts as there are pools; when false it
   * keeps rotating until some pool yields an object.
   */
  boolean desistBorrowOnProviderRunOut = true;
  /**
   * When true, an interrupt of the borrowing thread ends the borrow loop and leads to
   * InterruptedException.
   */
  boolean desistBorrowOnInterruption = true;

  public AggregationObjectPool(SimpleLogger logger, boolean desistBorrowOnProviderRunOut, boolean desistBorrowOnInterruption) {
    if (logger == null) {
      throw new NullPointerException("AggregationObjectPool.AggregationObjectPool: logger");
    }
    this.logger = logger;
    this.desistBorrowOnProviderRunOut = desistBorrowOnProviderRunOut;
    this.desistBorrowOnInterruption = desistBorrowOnInterruption;
    
  }
  
  /**
   * Keys are unique, and the lowest key is the next pool to use. This map is also the lock for
   * itself and all the other maps.
   */
  private NavigableMap<Long, AggregatedObjectPool> weightsToPools = new TreeMap<Long, AggregatedObjectPool>();
  /**
   * Reverse index, so a pool's current key can be found and removed without scanning the weights.
   */
  private Map<AggregatedObjectPool, Long> poolsToWeights = new HashMap<AggregatedObjectPool, Long>();
  /**
   * Objects are matched by equals and hashCode, so this is what routes a returned object back to
   * its source pool.
   */
  private Map<Object, AggregatedObjectPool> borrowTracks = new HashMap<Object, AggregatedObjectPool>();
  /**
   * Number of objects each registered pool has handed out and not yet had returned or invalidated
   * through this class.
   */
  private Map<AggregatedObjectPool, Integer> borrowCounts = new HashMap<AggregatedObjectPool, Integer>();
  
  /**
   * Moves a pool to a new weight, probing upward past taken keys. For example, with 100 and 101
   * taken, weight 100 becomes 102. Only a newly seen pool gets a fresh zero count, so re-weighting
   * keeps its outstanding count.
   */
  private void putPool(AggregatedObjectPool pool, long weight) throws NullPointerException {
    if (pool == null) {
      throw new NullPointerException("AggregationObjectPool.putPool: pool");
    }
    synchronized(weightsToPools) {
      Long oldWeight = poolsToWeights.remove(pool);
      if (oldWeight != null) { 
        weightsToPools.remove(oldWeight);
      } else {
        borrowCounts.put(pool, 0);
      }
      while (weightsToPools.containsKey(weight)) {
        weight++;
      }
      weightsToPools.put(weight, pool);
      poolsToWeights.put(pool, weight);
    }
  }
  
  /**
   * The pool must already have a count entry; otherwise the unboxing of the null count throws
   * NullPointerException.
   */
  protected void addBorrowTrack(Object obj, AggregatedObjectPool pool) throws IllegalStateException, NullPointerException {
    if (obj == null) {
      throw new NullPointerException("AggregationObjectPool.addBorrowTrack: obj");
    }
    if (pool == null) {
      throw new NullPointerException("AggregationObjectPool.addBorrowTrack: pool");
    }
    synchronized(weightsToPools) {
      borrowTracks.put(obj, pool);
      borrowCounts.put(pool, borrowCounts.get(pool) + 1);
    }
    
  }
  
  /**
   * Returns null for an object that was never tracked or was already returned or invalidated, and
   * callers treat that as nothing to do.
   */
  protected AggregatedObjectPool removeBorrowTrack(Object obj) throws NullPointerException {
    if (obj == null) {
      throw new NullPointerException("AggregationObjectPool.removeBorrowTrack: obj");
    }
    AggregatedObjectPool pool;
    synchronized(weightsToPools) {
      pool = borrowTracks.remove(obj);
      if (pool != null) {
        borrowCounts.put(pool, borrowCounts.get(pool) - 1);   
      }
    }
    return pool;
  }
  
  /**
   * Maps caller-chosen ids to pools; addPool rejects null ids, so no null key is ever stored.
   */
  private Map<Object, AggregatedObjectPool> idsToPools = new HashMap<Object, AggregatedObjectPool>();
  
  /**
   * A duplicate id is reported with NullPointerException, and a pool already registered under
   * another id with IllegalStateException.
   */
  public void addPool(Object poolId, AggregatedObjectPool pool, long weight) throws NullPointerException, IllegalStateException {
    if (pool == null) {
      throw new NullPointerException("AggregationObjectPool.addPool: pool");
    }
    if (poolId == null) {
      throw new NullPointerException("AggregationObjectPool.addPool: poolId");
    }
    synchronized(weightsToPools) {
      if (idsToPools.containsKey(poolId)) {
        throw new NullPointerException("AggregationObjectPool.addPool: poolId exists");
      }
      if (poolsToWeights.containsKey(pool)) {
        throw new IllegalStateException("AggregationObjectPool.addBorrowTrack: Already added.");
      }
      putPool(pool, weight);
      idsToPools.put(poolId, pool);
    }
  }
  
  /**
   * An unknown id throws IllegalArgumentException; a pool with outstanding objects throws and
   * stays fully registered.
   */
  public void removePool(Object poolId) throws NullPointerException, IllegalStateException {
    if (poolId == null) {
      throw new NullPointerException("AggregationObjectPool.removePool: poolId");
    }
    
    synchronized(weightsToPools) {
      AggregatedObjectPool pool = idsToPools.get(poolId);
      if (pool == null) {
        throw new IllegalArgumentException("AggregationObjectPool.removePool: poolId");
      }
      
      Long weight = poolsToWeights.get(pool);
      if (weight != null) {
        // A pool with objects still borrowed through it cannot be removed, because returnObject
        // routes them back by this count's tracks. It then stays registered as it was.
        if (borrowCounts.get(pool) != 0) {
          throw new IllegalStateException("AggregationObjectPool.removePool: pool " + pool + " is pending object releases.");
        }
        poolsToWeights.remove(pool);
        weightsToPools.remove(weight);
        borrowCounts.remove(pool);
        idsToPools.remove(poolId);
      }
    }
  }
  
  /**
   * A null or unknown id throws IllegalArgumentException.
   */
  public AggregatedObjectPool getPool(Object poolId) { 
   AggregatedObjectPool pool;
   synchronized(weightsToPools) {
     pool = idsToPools.get(poolId);
   }
   if (pool == null) {
     throw new IllegalArgumentException("AggregationObjectPool.removePool: poolId");
   }
   return pool;
  }
  
  /**
   * Takes the lowest-weight pool and re-puts it at the current time, or behind the highest weight
   * when pools were used within the same millisecond, which moves it behind pools used earlier.
   * With no pools, firstEntry() is null and this throws NullPointerException.
   */
  private AggregatedObjectPool roundRobinPool() {
    AggregatedObjectPool pool;
    synchronized(weightsToPools) {
      pool = weightsToPools.firstEntry().getValue();
      // Example: with pools at weights 5 and 7 and the clock at 1000, the pool at 5 moves to 1000;
      // if 1000 were already the last key, it would move to 1001.
      putPool(pool, Math.max(System.currentTimeMillis(), weightsToPools.lastKey() + 1));
    }
    return pool;
  }
  
  /**
   * Extra delay added to the current time when a failing pool is relegated, so it sorts behind
   * pools used until then.
   */
  private long poolsFailureOffset;
  
  /**
   * Pushes a failing pool back by poolsFailureOffset beyond now, and behind every pool used
   * before. This only applies while the pool is still registered.
   */
  private void relegatePool(AggregatedObjectPool pool) throws NullPointerException {
    if (pool == null) {
      throw new NullPointerException("AggregationObjectPool.relegatePool: pool");
    }
    synchronized(weightsToPools) {
      // Without this check, putPool would put a removed pool back into rotation without an id.
      if (poolsToWeights.containsKey(pool)) {
        putPool(pool, Math.max(System.currentTimeMillis() + poolsFailureOffset, weightsToPools.lastKey() + 1));
      }
    }
  }
  
  /**
   * Relegates the pool and then rethrows the original throwable unchanged.
   */
  public void addObject() throws Exception, IllegalStateException, UnsupportedOperationException {
    AggregatedObjectPool pool = roundRobinPool();
    try {
      pool.addObject();
    } catch (Throwable e) {
      relegatePool(pool);
      Helper.Throwables.rethrow(e);
    }
  }

  /**
   * NoSuchElementException and IllegalStateException from a pool are skipped silently; other
   * exceptions are logged. None of them relegates the pool, because the rotation in roundRobinPool
   * already moves it back.
   */
  public Object borrowObject() throws NoSuchElementException, InterruptedException {
    AggregatedObjectPool pool = null;
    Object obj = null;
    int tries = 0;
    // Example: with three pools and desistBorrowOnProviderRunOut true, at most three attempts are
    // made. The pool count is read on each pass, so pools added or removed meanwhile change the
    // bound.
    while(obj == null && (!desistBorrowOnProviderRunOut || tries < weightsToPools.size()) && (!desistBorrowOnInterruption || !Thread.currentThread().isInterrupted())) {  
      pool = roundRobinPool();
      try {
        obj = pool.borrowObject();
      } catch (NoSuchElementException nse) {
      } catch (IllegalStateException ise) {
      } catch (Exception e) {
        String errorMessage = MessageFormat.format("AggregationObjectPool.borrowObject: Error while creating object from pool {0}: {1}: {2}\n{3}.", pool, e.getClass().getName(), e.getMessage(), Arrays.toString(e.getStackTrace()));
        logger.error(errorMessage);
      }
      tries++;
      if (obj != null) {
        boolean closed = false;
        synchronized(weightsToPools) {
          // The pool was removed after roundRobinPool chose it, so the object goes straight back
          // to it and the loop tries again.
          if (!poolsToWeights.containsKey(pool)) {
            closed = true;
          } else {
            addBorrowTrack(obj, pool);
          }
        }
        if (closed) {
          try {
            pool.returnObject(obj);
          } catch (Throwable e) {
            relegatePool(pool);
            String errorMessage = MessageFormat.format("AggregationObjectPool.borrowObject: Error while returning object to removed aggregated pool {0}: {1}: {2}\n{3}.", pool, e.getClass().getName(), e.getMessage(), Arrays.toString(e.getStackTrace()));
            logger.error(errorMessage);
          }
          obj = null;
        }
      }
    }
    // Thread.interrupted() clears the flag. Any object already obtained loses its borrow track and
    // is handed back, the flag is restored for callers, and InterruptedException is thrown.
    if (Thread.interrupted()) {
      if (obj != null) {
        synchronized(weightsToPools) {
          borrowTracks.remove(obj);
          // This undoes the increment made by addBorrowTrack; an object still held here was always
          // tracked, so the count entry exists.
          borrowCounts.put(pool, borrowCounts.get(pool) - 1);
        }
        try {
          pool.returnObject(obj);
        } catch (Throwable e) {
          relegatePool(pool);
          String errorMessage = MessageFormat.format("AggregationObjectPool.borrowObject: Error while returning object to removed aggregated pool {0}: {1}: {2}\n{3}.", pool, e.getClass().getName(), e.getMessage(), Arrays.toString(e.getStackTrace()));
          logger.error(errorMessage);
        }
        obj = null;
      }
      Thread.currentThread().interrupt();
      throw new InterruptedException();
    }
    // Also reached with no pools and desistBorrowOnProviderRunOut true, since then the loop never
    // runs.
    if (obj == null) {
      throw new NoSuchElementException();
    }
    return obj;
  }

  /**
   * The track is removed before delegating, so the object is forgotten even if the pool call
   * fails. NotBorrowedObjectException, as thrown by SelfManagedGenericObjectPool for an
   * expropriated object, is ignored; any other failure relegates the pool and is rethrown.
   */
  public void invalidateObject(Object obj) throws Exception {
    AggregatedObjectPool pool = removeBorrowTrack(obj);
    if (pool == null) {
      return;
    }
    try {
      pool.invalidateObject(obj);
    } catch (NotBorrowedObjectException nbe) {
      // ignore
    } catch (Throwable e) {
      relegatePool(pool);
      Helper.Throwables.rethrow(e);
    }
  }

  /**
   * Same routing as invalidateObject: an untracked object is ignored, and a pool that reports it
   * as no longer borrowed is ignored too.
   */
  public void returnObject(Object obj) throws Exception {
    AggregatedObjectPool pool = removeBorrowTrack(obj);
    if (pool == null) {
      return;
    }
    try {
      pool.returnObject(obj);
    } catch (NotBorrowedObjectException nbe) {
      // ignore
    } catch (Throwable e)  {
      relegatePool(pool);
      Helper.Throwables.rethrow(e);
    }
  }

  /**
   * The pools are copied under the lock and cleared outside it, so a slow clear does not block
   * borrowing or returning.
   */
  public void clear() throws Exception, UnsupportedOperationException {
    List<AggregatedObjectPool> iterable = new ArrayList<AggregatedObjectPool>();
    synchronized(weightsToPools) {
      iterable.addAll(weightsToPools.values());
    }
    for (AggregatedObjectPool pool : iterable) {
      pool.clear();
    }
  }

  /**
   * All pools are marked closed under one lock hold, so none is seen half-marked, and are then
   * closed outside the lock. They stay registered afterwards.
   */
  public void close() throws Exception {
    List<AggregatedObjectPool> iterable = new ArrayList<AggregatedObjectPool>();
    synchronized(weightsToPools) {
      iterable.addAll(weightsToPools.values());
      for (AggregatedObjectPool pool : iterable) {
        pool.setClosed();
      }
    }
    for (AggregatedObjectPool pool : iterable) {
      pool.close();
    }
  }
  
  /**
   * Works on a snapshot of the tracked objects; an exception from one invalidation stops the rest.
   */
  public void invalidate() throws Exception {
    Set<Object> objs = new HashSet<Object>();
    synchronized(weightsToPools) {
      objs.addAll(borrowTracks.keySet());
    }
    for (Object obj : objs) {
      invalidateObject(obj);
    }
  }
  
  /**
   * Sums under the lock; an UnsupportedOperationException from any pool propagates, with no
   * partial total.
   */
  public int getNumActive() throws UnsupportedOperationException {
    int active = 0;
    synchronized(weightsToPools) {
      for (AggregatedObjectPool pool : weightsToPools.values()) {
        active += pool.getNumActive();
      }
    }
    return active;
  }

  public int getNumIdle() throws UnsupportedOperationException {
    int idle = 0;
    synchronized(weightsToPools) {
      for (AggregatedObjectPool pool : weightsToPools.values()) {
        idle += pool.getNumIdle();
      }
    }
    return idle;
  }

  /**
   * Each aggregated pool keeps its own factory, so replacing it through the aggregate is refused.
   */
  public void setFactory(PoolableObjectFactory factory) throws IllegalStateException, UnsupportedOperationException {
    throw new UnsupportedOperationException("AggregationObjectPool.setFactory: Can't change the factory for an AggregationObjectPool.");
  }

}
