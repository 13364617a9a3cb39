/*
 * Weak map key for throwables that hashes and compares by referent identity, so two keys made
 * separately for the same object find the same hash map entry. The queue passed to the constructor
 * decides whether clearing the key enqueues it for purging.
 */
package com.google.android.gms.c.a;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Weak key that compares by referent identity.
 */
final class WeakKey extends WeakReference<Throwable> {
  private final int hash;
  
  /**
   * The identity hash is cached so hashCode stays stable after the referent is cleared.
   */
  public WeakKey(Throwable throwable, ReferenceQueue<Throwable> queue) {
    super(throwable, queue);
    // A null referent is refused, since it has no identity hash to cache.
    if (throwable != null) {
      this.hash = System.identityHashCode(throwable);
      return;
    } 
    throw new NullPointerException("The referent cannot be null");
  }
  
  @Override
  public final int hashCode() {
    return this.hash;
  }
  
  @Override
  public final boolean equals(Object other) {
    if (other != null) {
      if (other.getClass() != getClass())
        return false; 
      if (this == other)
        return true; 
      WeakKey reference = (WeakKey)other;
      // The cached hash is compared first as a cheap filter; equality also needs the same
      // referent.
      if (this.hash == reference.hash) {
        // After clearing, get() returns null on both sides, so two cleared keys with equal hashes
        // also count as equal.
        other = get();
        Throwable throwable = reference.get();
        if (other == throwable)
          return true; 
      } 
      return false;
    } 
    return false;
  }
}
