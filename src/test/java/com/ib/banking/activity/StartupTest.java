/*
 * Tests BankingStartupActivity in three cases. A launcher start shows the partly bold name, the
 * version and a bitmap background, then starts WebViewActivity with the built-in betting URL and
 * finishes. A second launch while a WebViewActivity task exists forwards the deep-link session id
 * and push bundle. An uncaught exception on a thread makes the next start show the crash report
 * instead, until Continue is pressed.
 */
package com.ib.banking.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.ib.banking.app.BankingApp;

import ig.betting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Extra key of the push bundle; it is set on the launching intent and read back from the
     * forwarded one.
     */
    private static final String PUSH = "com.ib.banking.app.ib_key.push.data";

    @Test
    public void launcherShowsStartupScreenThenOpensBettingSite() {
        BankingStartupActivity startup = NewProcessApp.startup();

        Spanned name = (Spanned) ((TextView) startup.findViewById(R.id.company_name)).getText();
        assertEquals("Simulated Sports Betting", name.toString());
        // Only the first StyleSpan is checked: it must be bold and cover exactly "Simulated".
        StyleSpan bold = name.getSpans(0, name.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Simulated", name.subSequence(name.getSpanStart(bold), name.getSpanEnd(bold)).toString());
        assertEquals("1.1.16", ((TextView) startup.findViewById(R.id.text_version)).getText().toString());
        assertTrue(startup.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);

        Intent web = shadowOf(startup).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://sports.betting.example/start?from=mobile&" + NewProcessApp.FEATURES,
                web.getStringExtra(NewProcessApp.LINK));
        assertTrue(startup.isFinishing());
    }

    @Test
    public void secondLaunchForwardsItsArgumentsAndSessionId() {
        // The faked task list holds one task with WebViewActivity at its base and two activities;
        // this is what makes the startup screen treat the app as already running.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(BankingApp.getInstance(), WebViewActivity.class);
        task.numActivities = 2;
        shadowOf(BankingApp.getInstance().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        Bundle push = new Bundle();
        push.putString("title", "Bet settled");

        // Only create() is driven, so the forwarding and finish are shown to happen during
        // onCreate.
        BankingStartupActivity second = Robolectric.buildActivity(BankingStartupActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ibetting://newpassword/abc123")).putExtra(PUSH, push)).create().get();

        Intent web = shadowOf(second).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("abc123", web.getStringExtra("com.ib.banking.app.ib_key.new_password.session_id"));
        assertEquals("Bet settled", web.getBundleExtra(PUSH).getString("title"));
        assertTrue(second.isFinishing());
    }

    @Test
    public void afterCrashTheNextStartShowsCrashReportAndContinueGoesOn() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        // join waits until the thread has died of its uncaught exception, so that exception has
        // been handled before the next startup is built.
        crashing.start();
        crashing.join();

        BankingStartupActivity next = NewProcessApp.startup();
        assertTrue(next.getSupportFragmentManager().findFragmentByTag("STARTUP_FRAGMENT") instanceof BankingCrashReportFragment);
        // While the crash report is shown, no WebViewActivity has been started yet.
        assertNull(shadowOf(next).getNextStartedActivity());

        next.findViewById(R.id.continueButton).performClick();
        // The Continue click posts the fragment swap, so the looper runs before the startup
        // fragment and the WebViewActivity start are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(next.getSupportFragmentManager().findFragmentByTag("STARTUP_FRAGMENT") instanceof BankingStartupFragment);
        assertEquals(WebViewActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
