package com.ib.banking.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ib.banking.app.BankingApp;
import com.ib.banking.persistent.PreferencesWrapper;
import com.ib.banking.util.PrivateHotKeyManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * BankingApp as a new process starts it: Robolectric keeps static state between tests, so the
 * singletons that keep their first instance are cleared before BankingApp starts them. Also the
 * steps the screen tests share.
 */
public class NewProcessApp extends BankingApp {

    static final String LINK = "com.ib.banking.activity.links.banking_site.link";
    static final String FEATURES = "feat=target,privatedata,logger,hwinfo";

    @Override
    public void onCreate() {
        try {
            for (Field field : new Field[]{PreferencesWrapper.class.getDeclaredField("sharedInstance"),
                    PrivateHotKeyManager.class.getDeclaredField("instance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Waits until the app's worker has run what was queued, then runs what it posted to the main thread. */
    static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        getInstance().submitTask(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    /** Starts the app from the launcher and returns the betting URL the WebView screen is opened with. */
    static String nextSite() {
        BankingStartupActivity startup = Robolectric.buildActivity(BankingStartupActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        return shadowOf(startup).getNextStartedActivity().getStringExtra(LINK);
    }
}
