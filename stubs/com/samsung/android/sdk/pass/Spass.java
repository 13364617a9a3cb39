// Stand-in for Samsung Pass's Spass (Samsung Pass SDK), as on a device without Samsung Pass:
// initialize throws SsdkUnsupportedException, and nothing can be asked before initialize succeeds.
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Callers always reach the unsupported path, and isFeatureEnabled ignores its feature argument and
 * always throws.
 */
public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    public void initialize(Context context) throws SsdkUnsupportedException {
        throw new SsdkUnsupportedException("Samsung Pass is not supported on this device");
    }

    public boolean isFeatureEnabled(int feature) {
        // initialize never succeeds here, and the feature query needs it first
        throw new IllegalStateException("Spass is not initialized");
    }
}
