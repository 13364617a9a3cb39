// Stand-in for the obfuscated Play-services Result type (play-services-basement): a result that
// reports its Status.
package com.google.android.gms.common.api;

public interface g {
    Status a();
}
