/*
 * Application class used for the tests. onCreate clears two singletons by reflection, enables
 * every Feature and registers the AndroidKeyStore stub, all before the real BankingApp.onCreate,
 * so each test begins like a freshly started process. The static helpers shared by the tests build
 * activities (startup, webView), wait for background work (settle, settleUntil), set up a
 * fingerprint device, and drive settings rows by their titles (tap, enableIbKeyInSettings). The
 * helpers rely on getInstance returning this application, so they are only usable after
 * Robolectric has created it.
 */
package com.ib.banking.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ib.banking.app.BankingApp;
import com.ib.banking.lifecycle.Feature;
import com.ib.banking.persistent.ConfigurationFragment;
import com.ib.banking.persistent.PreferencesWrapper;
import com.ib.banking.util.PrivateHotKeyManager;
import com.ib.stub.AndroidKeyStore;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * BankingApp as a new process on a device starts it (Robolectric keeps static state between tests;
 * the device has its keystore), and shared steps. robolectric.properties makes it the application
 * of every test.
 */
public class NewProcessApp extends BankingApp {

    /**
     * Intent extra under which the startup screen hands the betting URL to WebViewActivity; tests
     * read it from the next started intent.
     */
    static final String LINK = "com.ib.banking.activity.links.banking_site.link";
    /**
     * Query suffix the tests expect on every betting start URL: after "&" when the URL already has
     * a query, after "?" when it has none.
     */
    static final String FEATURES = "feat=target,privatedata,logger,hwinfo";

    @Override
    public void onCreate() {
        // Setting sharedInstance and instance to null makes those classes build new objects in
        // this test rather than reuse ones from an earlier test in the same JVM. A missing field
        // makes app creation fail with IllegalStateException.
        try {
            for (Field field : new Field[]{PreferencesWrapper.class.getDeclaredField("sharedInstance"),
                    PrivateHotKeyManager.class.getDeclaredField("instance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Features are switched on before super.onCreate, so the app's own startup already sees
        // all of them enabled.
        for (Feature feature : Feature.values()) feature.setEnabled(true);
        // Registered before super.onCreate so that anything the app sets up during startup can
        // reach the keystore.
        AndroidKeyStore.register();
        super.onCreate();
    }

    /** Waits until the app's worker has run what was queued, then runs what it posted to the main thread. */
    public static void settle() {
        // A task that counts the latch down is queued behind the work already submitted. await
        // allows up to 30 seconds and a timeout fails the assertion; after that, the main looper
        // runs whatever the worker posted.
        CountDownLatch done = new CountDownLatch(1);
        getInstance().submitTask(done::countDown);
        try {
            assertTrue(done.await(30, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Settles until the condition holds; work on other threads (the stand-ins, filters, uploads) gets time between rounds. */
    public static void settleUntil(BooleanSupplier condition) {
        // The condition is checked before each round, so no settle happens if it already holds.
        // The 30-second deadline counts from entry, but a single settle can block for up to 30
        // seconds itself, so the total wait can exceed it. When time runs out, the final assertion
        // fails.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            settle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The launcher intent. */
    static BankingStartupActivity startup() {
        return Robolectric.buildActivity(BankingStartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The betting URL the next start opens the WebView screen with. */
    static String nextSite() {
        // Each call builds a new startup activity, so the result reflects the settings stored at
        // the moment of the call.
        return shadowOf(startup()).getNextStartedActivity().getStringExtra(LINK);
    }

    public static WebViewActivity webView() {
        // Built from WebViewActivity.createIntent with a null second argument, not from a startup
        // screen's intent.
        return Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.createIntent(getInstance(), null)).setup().get();
    }

    /** A device with a fingerprint sensor and one fingerprint enrolled; returns the sensor. */
    public static ShadowFingerprintManager enrollFingerprint() {
        BankingApp app = getInstance();
        // Permission, system feature, detected hardware and one enrolled fingerprint are all set,
        // so the app's fingerprint checks pass; the returned shadow lets tests make reads succeed
        // or fail.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        return sensor;
    }

    /** Turns IB Key on as a user does: the switch in the Backdoor settings of a WebView screen. */
    public static void enableIbKeyInSettings() {
        WebViewActivity activity = webView();
        activity.showBackdoorFragment();
        // showBackdoorFragment only posts the switch, so the looper runs before the current
        // fragment is read.
        ShadowLooper.idleMainLooper();
        ConfigurationFragment settings = (ConfigurationFragment) activity.getCurrentFragment();
        // The switch is tapped only when it is off, because tapping a switch that is already on
        // would turn it off.
        if (!((android.support.v7.preference.TwoStatePreference) settings.findPreference("IB_KEY_ENABLED")).isChecked()) {
            tap(settings, "Enable IB Key");
        }
        activity.finish();
    }

    /** A tap on the settings row with this title. */
    static void tap(ConfigurationFragment settings, String title) {
        // Only rows currently attached as RecyclerView children are searched, so a row scrolled
        // out of view is not found and nothing is clicked. Every row with a matching title is
        // clicked. A row without an android.R.id.title view makes getText throw
        // NullPointerException.
        RecyclerView list = settings.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) row.performClick();
        }
        ShadowLooper.idleMainLooper();
    }
}
