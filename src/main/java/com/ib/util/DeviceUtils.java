/*
 * Builds a device fingerprint: an optional salt, the Build fields and ANDROID_ID are joined with
 * '|' and hashed by StringUtils.hash.
 */
package com.ib.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * A stable hash of the device hardware (Build fields and ANDROID_ID), optionally salted.
     * Never null.
     */
    public static String getHardwareId(String salt, Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // notNull turns a missing salt or ANDROID_ID into empty text, so the source string is
        // never null and the fields keep their fixed positions.
        String source = StringUtils.notNull(salt) + '|' + Build.MANUFACTURER + '|' + Build.MODEL + '|' + Build.BRAND
                + '|' + Build.DEVICE + '|' + Build.PRODUCT + '|' + Build.HARDWARE + '|' + StringUtils.notNull(androidId);
        return StringUtils.hash(source);
    }
}
