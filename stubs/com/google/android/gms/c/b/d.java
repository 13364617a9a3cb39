// Stand-in for the obfuscated Play-services type that c/b/b.java names in an unused field (a
// transaction interceptor of the Binder base class in play-services-basement).
package com.google.android.gms.c.b;

public interface d {
}
