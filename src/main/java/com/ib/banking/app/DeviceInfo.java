/*
 * Singleton that holds the application context and a random per-install id, created once by init
 * from BankingApp.onCreate. The instance methods query platform services on every call instead of
 * caching, so their results follow the current SIM and network state. getInstance returns null
 * before init.
 */
package com.ib.banking.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Facts about this device and install, built once from the application context.
 */
public class DeviceInfo {

    private static final String PREFS = "device_info";
    private static final String KEY_PERSISTENT_ID = "PERSISTENT_ID";

    private static DeviceInfo instance;

    private final Context context;
    private final String persistentId;

    private DeviceInfo(Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The id is made once and stored with commit, so it is on disk before construction
        // returns; it survives restarts but not a reinstall or a clearing of app data.
        String id = prefs.getString(KEY_PERSISTENT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_PERSISTENT_ID, id).commit();
        }
        persistentId = id;
    }

    static void init(Context context) {
        // The application context is kept rather than the caller's, so the singleton never holds
        // an activity alive.
        instance = new DeviceInfo(context.getApplicationContext());
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    /**
     * True for a debuggable (development or test) build.
     */
    public static boolean isRestrictedGlobally() {
        // Returns false, rather than throwing, when init has not run yet.
        return instance != null && (instance.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A random id made on first start and kept for the life of the install.
     */
    public String getPersistentId() {
        return persistentId;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSimOperatorName() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the telephony service is unavailable, unlike getSimCountryIso.
        return tm != null ? tm.getSimOperatorName() : null;
    }

    /**
     * Never null; "" when there is no SIM.
     */
    public String getSimCountryIso() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getSimCountryIso() : null;
        return iso != null ? iso : "";
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no active network, or when the active network is not yet connected.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
