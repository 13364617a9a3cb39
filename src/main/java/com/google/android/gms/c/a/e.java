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
final class e {
  private final ConcurrentHashMap<f, List<Throwable>> a = new ConcurrentHashMap<>(16, 0.75F, 10);
  
  private final ReferenceQueue<Throwable> b = new ReferenceQueue<>();
  
  /**
   * Cleared keys are purged first, so the map does not keep entries for reclaimed throwables.
   */
  public final List<Throwable> a(Throwable throwable, boolean flag) {
    // Drop entries whose throwables have already been collected.
    for (Reference reference = b.poll(); reference != null; reference = b.poll())
      a.remove(reference); 
    // This probe key has no queue, so discarding it never enqueues anything.
    f lookupKey = new f(throwable, null);
    List<Throwable> existing = a.get(lookupKey);
    if (existing != null)
      return existing; 
    List<Throwable> created = new Vector<>(2);
    f key = new f(throwable, b);
    // If another thread inserted first, its list is returned, so callers share one list.
    List<Throwable> previous = a.putIfAbsent(key, created);
    if (previous == null)
      return created; 
    return previous;
  }
}
