// Stand-in for Play services' Result (play-services-basement): a result that reports its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
