/*
 * Runs the whole app under Robolectric with native graphics on a 360x640dp screen as one scripted
 * walk-through. It launches the app, opens the Menu-key hot-key dialog and the Backdoor settings,
 * and points BANKING_SITE and PROD_BACKUP_URL at the BettingSite and AuthenticatorServer objects
 * started here. A second launch then loads the configured page, and the fragment is switched to
 * the ibKey view. launch drives the startup screen into WebViewActivity and waits with
 * NewProcessApp.settle. show idles the main looper, draws a window into a numbered PNG and prints
 * its visible texts through describe. The screen counter is the only shared state, so files are
 * numbered in the order show is called.
 */
package com.ib.banking.activity;

import static org.robolectric.Shadows.shadowOf;

import AlvoVik.stub.AuthenticatorServer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ib.banking.persistent.ConfigurationFragment;
import com.ib.platform.PlatformRegistry;
import com.ib.stub.BettingSite;

import ig.betting.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * The start, not a test (`mvn -B test -Dtest=AppStart`; README, "Start"): the app as a device runs
 * it, against the stand-ins. Prints what each screen shows and saves it as target/start/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    /**
     * Number of screens saved so far; show pre-increments it, so the first file is 01.png and the
     * count never resets within the run.
     */
    private int screen;

    @Test
    public void start() throws Exception {
        // Both servers are stopped in the finally block, so a failure anywhere in the walk-through
        // does not leave them running.
        BettingSite site = new BettingSite(0);
        AuthenticatorServer ibKey = new AuthenticatorServer("demo", "demo123");
        System.out.println("Stand-ins: betting site " + site.getUrl() + ", IB Key server " + ibKey.url());
        try {
            WebViewActivity web = launch();
            show(web.getWindow(), "WebView screen, built-in site");

            // The Menu key is delivered as ACTION_UP through the window callback, the way a key
            // press reaches the activity; the dialog it opens is then picked up as the latest
            // dialog.
            web.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0, 0));
            // This dialog is the hot-key list; the item whose text is "backdoor" is clicked below.
            Dialog hotKeys = ShadowDialog.getLatestDialog();
            show(hotKeys.getWindow(), "Hot-key dialog (Menu key)");
            ListView list = hotKeys.findViewById(R.id.hot_key_list);
            // Every item is scanned and each one reading "backdoor" is clicked; if none matches,
            // nothing is clicked and the ConfigurationFragment cast below fails.
            for (int i = 0; i < list.getCount(); i++) {
                if (String.valueOf(list.getItemAtPosition(i)).equals("backdoor")) list.performItemClick(null, i, i);
            }
            // The item click only posts the fragment switch, so the looper must run before
            // getCurrentFragment returns the settings.
            ShadowLooper.idleMainLooper();
            ConfigurationFragment settings = (ConfigurationFragment) web.getCurrentFragment();
            show(web.getWindow(), "Settings (Backdoor)");
            // The row is found by its visible title; the dialog it opens gets the site URL in its
            // edit field and is confirmed with the positive button.
            NewProcessApp.tap(settings, "Custom betting site URL");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(android.R.id.edit)).setText(site.getUrl());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            NewProcessApp.tap(settings, "Enable IB Key");
            // PROD_BACKUP_URL is not set through a settings row; it is written directly through
            // PlatformRegistry's accessor to the ibKey server URL.
            PlatformRegistry.getAccessor().getAccessor().setString("PROD_BACKUP_URL", ibKey.url());
            show(web.getWindow(), "Settings: BANKING_SITE " + site.getUrl() + ", IB Key on; PROD_BACKUP_URL " + ibKey.url());
            // The first WebViewActivity is finished so that the second launch starts again from
            // the launcher intent, with the settings above stored.
            web.finish();

            web = launch();
            WebViewFragment fragment = (WebViewFragment) web.getCurrentFragment();
            WebView page = fragment.getView().findViewById(R.id.banking_web_view);
            // The URL handed to the WebView is fetched directly. The "\\A" delimiter makes next
            // return the whole response, and the regex drops everything from the first script tag
            // to the last closing one, then every other tag, before collapsing whitespace.
            String url = shadowOf(page).getLastLoadedUrl();
            try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
                System.out.println("  the page (not drawn under Robolectric) says: "
                        + in.next().replaceAll("(?s)<script.*</script>|<[^>]+>", " ").replaceAll("\\s+", " "));
            }
            // Nothing loads in the shadow WebView, so the finished load is reported by hand
            // through its WebViewClient; this is what moves the fragment off the splash.
            shadowOf(page).getWebViewClient().onPageFinished(page, url);
            show(web.getWindow(), "WebView screen, page loaded: " + fragment.getCurrentView());

            // what the betting page sends to open IB Key, then what the IB Key page sends once loaded
            fragment.getBankingController().sendToNativeApp("{\"id\":\"1\",\"method\":\"util.openIBKey\"}");
            // The messages are sent in the order the pages would send them: first the betting page
            // asks to open ibKey, then the ibKey page's controller reports it is ready;
            // getCurrentView then shows the resulting view.
            fragment.getIbKeyController().sendToNativeApp("{\"id\":\"2\",\"method\":\"util.webAppReady\"}");
            show(web.getWindow(), "IB Key screen: " + fragment.getCurrentView());
        } finally {
            site.stop();
            ibKey.stop();
        }
    }

    /** The launcher intent: the startup screen, then the WebView screen it opens. */
    private WebViewActivity launch() throws Exception {
        // The startup activity does not really start the next one: its intent is read from the
        // shadow and used to build WebViewActivity, which therefore gets the same LINK extra.
        BankingStartupActivity startup = NewProcessApp.startup();
        show(startup.getWindow(), "Startup screen");
        Intent next = shadowOf(startup).getNextStartedActivity();
        System.out.println("  opens " + next.getComponent().getShortClassName() + " with " + next.getStringExtra(NewProcessApp.LINK));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        show(web.getWindow(), "WebView screen, loading");
        // settle lets the app's worker finish the queued loading work and runs what it posts back,
        // so the returned activity has already been given its page URL.
        NewProcessApp.settle();
        return web;
    }

    /** Prints the texts the screen shows and saves it as a PNG (a dialog as high as its content). */
    private void show(Window window, String title) throws Exception {
        View root = window.getDecorView();
        // Idling 500 ms of main-looper time first lets delayed posts, such as a dialog appearing,
        // run before anything is measured.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        // Activity windows are measured exactly to the screen height. A dialog, whose context is
        // not a BankingActivity, gets AT_MOST, so it takes only its content height, and the bitmap
        // is cut to that measured height.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height,
                root.getContext() instanceof BankingActivity ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        root.layout(0, 0, width, root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = String.format("target/start/%02d.png", ++screen);
        // The target/start directory is created if it is absent; mkdirs returns false when it
        // already exists, and that result is ignored.
        new java.io.File("target/start").mkdirs();
        try (FileOutputStream file = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        StringBuilder texts = new StringBuilder(title + " -> " + png + "\n  shows:");
        describe(root, texts);
        System.out.println(texts);
    }

    /**
     * Appends the visible leaves depth-first in child order; a view that is not VISIBLE hides its
     * whole subtree. Checkable is tested first, so a check box prints only [x] or [ ] and not its
     * label. An empty TextView adds nothing. WebView is tested before ViewGroup because a WebView
     * is itself a ViewGroup, so it prints its URL instead of being descended into.
     */
    private static void describe(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Checkable) {
            texts.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof WebView) {
            texts.append(" [web page ").append(((WebView) view).getUrl()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
