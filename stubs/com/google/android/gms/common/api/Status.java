// Stand-in for Play services' Status (play-services-basement): only the success and canceled
// results.
package com.google.android.gms.common.api;

public final class Status {

    public static final Status RESULT_SUCCESS = new Status(0);

    public static final Status RESULT_CANCELED = new Status(16);

    private final int statusCode;

    private Status(int statusCode) {
        this.statusCode = statusCode;
    }
}
