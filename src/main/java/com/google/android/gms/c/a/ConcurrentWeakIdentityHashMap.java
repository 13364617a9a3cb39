/*
 * Gives each live throwable one list that several threads can share, found by object identity
 * rather than by equals. Every get call first purges keys the collector has cleared. It then
 * probes with a WeakKey that has no queue. Only on a miss does it insert a queued key through
 * putIfAbsent, so threads that race on the same throwable end up with one list.
 */
package com.google.android.gms.c.a;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each throwable to a list, keyed by identity. The throwable is held weakly, so entries go
 * away once it is collected.
 */
final class ConcurrentWeakIdentityHashMap {
  private final ConcurrentHashMap<WeakKey, List<Throwable>> map = new ConcurrentHashMap<>(16, 0.75F, 10);
  
  private final ReferenceQueue<Throwable> referenceQueue = new ReferenceQueue<>();
  
  /**
   * Cleared keys are purged first, so the map does not keep entries for reclaimed throwables.
   */
  public final List<Throwable> get(Throwable throwable, boolean flag) {
    // Drop entries whose throwables have already been collected.
    for (Reference reference = referenceQueue.poll(); reference != null; reference = referenceQueue.poll())
      map.remove(reference); 
    // This probe key has no queue, so discarding it never enqueues anything.
    WeakKey lookupKey = new WeakKey(throwable, null);
    List<Throwable> existing = map.get(lookupKey);
    if (existing != null)
      return existing; 
    // A Vector, synchronized per call, because the list may be handed to several threads; it
    // starts with room for two elements.
    List<Throwable> created = new Vector<>(2);
    WeakKey key = new WeakKey(throwable, referenceQueue);
    // If another thread inserted first, its list is returned, so callers share one list.
    List<Throwable> previous = map.putIfAbsent(key, created);
    if (previous == null)
      return created; 
    return previous;
  }
}
