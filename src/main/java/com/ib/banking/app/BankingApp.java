/*
 * Process-wide application object that owns shared state and startup. onCreate publishes the
 * instance and a main-thread Handler and starts counting resumed activities. It then sets up
 * strings, preferences, logging, device info and the crash handler, followed by the platform
 * registry, fingerprint support, build info, a notification channel and push registration. Other
 * code reaches it through getInstance, postToMain and submitTask, and these static accessors work
 * only once onCreate has run.
 */
package com.ib.banking.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.ib.banking.gcm.GcmRegistrationService;
import com.ib.banking.ibkey.BankingAccessor;
import com.ib.banking.logging.Logger;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.banking.persistent.PreferencesWrapper;
import com.ib.banking.util.AppUtils;
import com.ib.banking.util.PrivateHotKeyManager;
import com.ib.banking.util.Strings;
import com.ib.fingerprint.FingerprintAuthManager;
import com.ib.platform.PlatformLogger;
import com.ib.platform.PlatformRegistry;
import com.ib.push.PushSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The application: starts the app's sub-systems in order, and runs tasks on the main thread or on
 * one background worker (tasks run in submission order).
 */
public class BankingApp extends Application {

    /**
     * Set before any other startup step, so the steps after it, and CrashHandler.wasRecentCrash,
     * can call getInstance.
     */
    private static BankingApp instance;
    /**
     * Null until onCreate; postToMain and postToMainDelayed throw NullPointerException if called
     * earlier.
     */
    private static Handler mainHandler;

    /**
     * A daemon thread, so a queued task never keeps the JVM from exiting.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BankingApp-worker");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final PushSettings pushSettings = new PushSettings();
    /**
     * Volatile because CrashHandler writes it on whichever thread crashed, while other threads
     * read it.
     */
    private volatile Throwable lastError;
    private boolean restoreFromKill;
    /**
     * Only lifecycle callbacks change it, and they run on the main thread. For example, going from
     * activity A to B runs A's pause and then B's resume, so the count goes 1, 0, 1.
     */
    private int resumedActivities;

    public static BankingApp getInstance() {
        return instance;
    }

    public static void postToMain(Runnable r) {
        mainHandler.post(r);
    }

    public static void postToMainDelayed(Runnable r, long delayMillis) {
        mainHandler.postDelayed(r, delayMillis);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        registerActivityLifecycleCallbacks(new ResumeTracker());

        Strings.init(this);
        PreferencesWrapper.initialize(this);
        Logger.init();
        DeviceInfo.init(this);
        // Installed after Logger.init, which the handler calls, and after instance is set, so a
        // crash in any later step is recorded.
        CrashHandler.install(this);

        PlatformRegistry.setConfig(BankingPreferences.getInstance());
        PlatformRegistry.setAccessor(new BankingAccessor(this));
        FingerprintAuthManager.init(new PlatformLogger("Fingerprint: "), this);
        if (AppUtils.isDemo()) {
            PrivateHotKeyManager.init();
        }
        writeBuildInfo();
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does no harm, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("default", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        GcmRegistrationService.getInstance().registerForGcmService(null, null);
    }

    /**
     * The read-only values the configuration screen shows.
     */
    private void writeBuildInfo() {
        BankingPreferences preferences = BankingPreferences.getInstance();
        preferences.setVersion(AppUtils.getVersion());
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            preferences.setBuildId(String.valueOf(info.versionCode));
            // lastUpdateTime is in epoch milliseconds; it is formatted as year-month-day
            // hours:minutes, and the US locale keeps the digits ASCII.
            preferences.setBuildDate(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(info.lastUpdateTime)));
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be looked up, the build id and date are not written
            // and startup carries on.
            Logger.logError("BankingApp.writeBuildInfo", e);
        }
        // getCurrentWebViewPackage exists only from API 26 and can itself return null; in either
        // case null is stored.
        PackageInfo webView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
        preferences.setWebViewVersion(webView != null ? webView.versionName : null);
    }

    /**
     * The returned Future is dropped, so an exception thrown inside a task stays in that Future
     * and never reaches CrashHandler.
     */
    public void submitTask(Runnable task) {
        worker.submit(task);
    }

    public Throwable getLastError() {
        return lastError;
    }

    void setLastError(Throwable error) {
        lastError = error;
    }

    public boolean isRestoreFromKill() {
        return restoreFromKill;
    }

    public void setRestoreFromKill(boolean restoreFromKill) {
        this.restoreFromKill = restoreFromKill;
    }

    /**
     * True while an activity of the app is resumed.
     */
    public boolean isResumed() {
        // A count rather than a flag, so the overlap between two activities' transitions does not
        // read as paused.
        return resumedActivities > 0;
    }

    public PushSettings getPushSettings() {
        return pushSettings;
    }

    private class ResumeTracker implements ActivityLifecycleCallbacks {
        @Override public void onActivityResumed(Activity activity) { resumedActivities++; }
        @Override public void onActivityPaused(Activity activity) { resumedActivities--; }
        @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        @Override public void onActivityDestroyed(Activity activity) { }
    }
}
