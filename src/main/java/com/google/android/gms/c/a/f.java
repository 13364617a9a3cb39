package com.google.android.gms.c.a;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Weak key that compares by referent identity.
 */
final class f extends WeakReference<Throwable> {
  private final int a;
  
  /**
   * The identity hash is cached so hashCode stays stable after the referent is cleared.
   */
  public f(Throwable throwable, ReferenceQueue<Throwable> queue) {
    super(throwable, queue);
    if (throwable != null) {
      this.a = System.identityHashCode(throwable);
      return;
    } 
    throw new NullPointerException("The referent cannot be null");
  }
  
  @Override
  public final int hashCode() {
    return this.a;
  }
  
  @Override
  public final boolean equals(Object other) {
    if (other != null) {
      if (other.getClass() != getClass())
        return false; 
      if (this == other)
        return true; 
      f reference = (f)other;
      // The cached hash is compared first as a cheap filter; equality also needs the same
      // referent.
      if (this.a == reference.a) {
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
