/*
 * Tests the settings screens of WebViewActivity. The Backdoor settings change the betting URL that
 * the next launch opens and turn on the second WebView. Shift+Menu opens the configuration screen,
 * which shows the build values. JUnit makes a new test instance per test, so each test gets its
 * own activity from the field initializer. settings() idles the main looper before reading the
 * current fragment, because the screen switch is posted.
 */
package com.ib.banking.activity;

import static com.ib.banking.activity.NewProcessApp.FEATURES;
import static com.ib.banking.activity.NewProcessApp.nextSite;
import static com.ib.banking.activity.NewProcessApp.tap;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ib.banking.persistent.ConfigurationFragment;
import com.ib.stub.BettingSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final WebViewActivity activity = NewProcessApp.webView();

    private ConfigurationFragment settings() {
        ShadowLooper.idleMainLooper();
        return (ConfigurationFragment) activity.getCurrentFragment();
    }

    private void pressMenu(int metaState) {
        // The meta state picks the screen: META_SHIFT_ON opens the configuration screen with build
        // values.
        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0, metaState));
    }

    @Test
    public void backdoorSettingsChangeWhatTheNextStartLoads() throws Exception {
        BettingSite site = new BettingSite(0);
        try {
            activity.showBackdoorFragment();
            ConfigurationFragment settings = settings();
            assertNotNull(settings.findPreference("IB_KEY_QA_MODE"));

            tap(settings, "Public network (sports site)");
            // nextSite builds a new startup screen, so the match shows that the choice was stored,
            // not only displayed.
            assertEquals("https://www.betting.example/start?from=mobile&" + FEATURES, nextSite());

            tap(settings, "Custom betting site URL");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(site.url("/start"));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming the dialog posts the change, so the looper runs before the next start is
            // read.
            ShadowLooper.idleMainLooper();
            // The custom URL ".../start" has no query, so FEATURES follows a "?", whereas the
            // public-network URL already has one and gets "&".
            assertEquals(site.url("/start?" + FEATURES), nextSite());

            tap(settings, "Enable IB Key");
            WebViewActivity next = NewProcessApp.webView();
            // After IB Key is enabled, a new screen is opened and settled; the first request the
            // site saw must be the start path with FEATURES, and the fragment must hold an ibKey
            // WebView.
            NewProcessApp.settle();
            assertEquals("/start?" + FEATURES, site.requests().get(0));
            assertNotNull(((WebViewFragment) next.getCurrentFragment()).getIbKeyWebView());
        } finally {
            site.stop();
        }
    }

    @Test
    public void shiftMenuOpensConfigurationWithBuildValues() {
        pressMenu(KeyEvent.META_SHIFT_ON);
        ConfigurationFragment settings = settings();
        assertNotNull(settings.findPreference("EXTENDED_LOG"));
        assertEquals("1.1.16", settings.findPreference("VERSION").getSummary());
        assertEquals("1", settings.findPreference("BUILD_ID").getSummary());
        // BUILD_ID is shown but cannot be selected.
        assertFalse(settings.findPreference("BUILD_ID").isSelectable());
    }
}
