/*
 * Adapts the app to the PlatformAccessor interface, and most overrides forward to an app facility.
 * Logging goes to Logger or android Log, background work goes to the app's task queue, and device
 * checks use system services. The one BankingPlatformAccessor it holds is the store that
 * getAccessor returns, and isActive and getStoredValues read from it. resetAll is the only place
 * that replaces that store, so a reference taken from getAccessor before a reset keeps pointing at
 * the cleared instance.
 */
package com.ib.banking.ibkey;

import AlvoVik.ErrorCode;
import AlvoVik.PhoneType;
import AlvoVik.Platform;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.ib.banking.app.BankingApp;
import com.ib.banking.app.DeviceInfo;
import com.ib.banking.logging.Logger;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.banking.util.AppUtils;
import com.ib.ibkey.KeyAction;
import com.ib.ibkey.action.ModelProvider;
import com.ib.platform.PlatformAccessor;

import ig.betting.R;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's PlatformAccessor: owns the IB Key store (BankingPlatformAccessor) and sends IB Key
 * logging to the app log. Registered first thing when the app starts.
 */
public class BankingAccessor implements PlatformAccessor {

    private final BankingApp app;
    /**
     * Not final because resetAll swaps in a new instance; anything that must see the current store
     * has to ask getAccessor again after a reset.
     */
    private BankingPlatformAccessor platform;

    public BankingAccessor(BankingApp app) {
        this.app = app;
        // Created in the constructor, so getAccessor, isActive and getStoredValues never find it
        // null.
        this.platform = new BankingPlatformAccessor(app);
    }

    @Override
    public String getApplicationId() {
        return app.getPackageName();
    }

    @Override
    public void logVerbose(String message, boolean writeInFile) {
        // PlatformLogger's verbose messages: written to the log file only when asked to
        if (writeInFile) {
            Logger.logInfo(message);
        } else {
            Log.v("IBKey", message);
        }
    }

    @Override
    public void logWarning(String message) {
        Logger.logWarn(message);
    }

    @Override
    public void logInfo(String message) {
        Logger.logInfo(message);
    }

    @Override
    public void logError(String message, Throwable exception) {
        Logger.logError(message, exception);
    }

    @Override
    public void logDebug(String message) {
        Logger.logDebug(message);
    }

    @Override
    public void clearSession() {
        final ModelProvider provider = ModelProvider.getInstance();
        // ModelProvider may not have been created yet, and then clearing the session does nothing
        // instead of failing.
        if (provider != null) {
            provider.clearSession();
        }
    }

    @Override
    public void runInBackground(Runnable runnable) {
        // Work is queued on the app's own executor through submitTask; this method returns without
        // waiting for it.
        app.submitTask(runnable);
    }

    @Override
    public boolean isRooted() {
        // the app has no root check
        return false;
    }

    @Override
    public boolean isDebugBuild() {
        // FLAG_DEBUGGABLE is one bit of ApplicationInfo.flags, so masking it reports whether the
        // installed package is marked debuggable.
        return (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public boolean isSecureDevice() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as not secure; otherwise the result is whether the
        // device has a secure lock screen.
        return keyguard != null && keyguard.isKeyguardSecure();
    }

    @Override
    public byte[] getSeedBytes() {
        // The seed is the UTF-8 bytes of the device's persistent id, so it stays the same for as
        // long as that id does.
        return DeviceInfo.getInstance().getPersistentId().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getAppVersion() {
        return AppUtils.getVersion();
    }

    @Override
    public KeyAction createKeyAdapter(ErrorCode error) {
        return new BankingKeyAdapter(error);
    }

    @Override
    public Map<String, String> getStoredValues() {
        Map<String, String> values = new HashMap<>();
        // The map always holds exactly these three keys, whatever the store returns for each of
        // them.
        for (String key : new String[]{"GcmRegistrationId", "IBK_APP_ACTIVATED", "HASHED_1_UUID"}) {
            values.put(key, platform.getString(key));
        }
        return values;
    }

    @Override
    public Application getApplication() {
        return app;
    }

    @Override
    public void resetAll() {
        // the old store refuses every write after clearAll, so a fresh one takes its place
        platform.clearSavedPin();
        platform.clearAll();
        platform = new BankingPlatformAccessor(app);
        // App preferences are reset separately here because they are not kept in the IB Key store
        // that was just replaced.
        BankingPreferences.getInstance().resetState();
    }

    @Override
    public Platform getAccessor() {
        return platform;
    }

    @Override
    public String getLocalizedName(PhoneType phoneType) {
        // Work and other get their own labels, and every other phone type shows the mobile label;
        // a null phoneType throws NullPointerException from the enum switch.
        switch (phoneType) {
            case MOBILE_WORK:
                return app.getString(R.string.PHONE_TYPE_WORK);
            case MOBILE_OTHER:
                return app.getString(R.string.PHONE_TYPE_OTHER);
            default:
                return app.getString(R.string.PHONE_TYPE_MOBILE);
        }
    }

    @Override
    public boolean isActive() {
        return platform.isActive();
    }

    @Override
    public boolean isReady() {
        // Readiness depends on secure storage alone and is judged separately from isActive.
        return AppUtils.isSecureStorageReady();
    }
}
