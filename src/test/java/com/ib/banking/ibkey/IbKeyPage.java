/*
 * Base for tests that run a WebViewActivity and talk to its IB Key page through the fragment's IB
 * Key controller, with an AuthenticatorServer on the other end. Each test gets a new server, a
 * fixed ANDROID_ID, IB Key switched on and the screen opened; requests carry rising ids, and
 * answers are found by polling the last JavaScript the WebView evaluated until it holds that id's
 * prefix. Only the latest evaluated script is seen, so each request must be answered before the
 * next is sent.
 */
package com.ib.banking.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.provider.Settings;

import AlvoVik.stub.AuthenticatorServer;

import com.ib.banking.activity.NewProcessApp;
import com.ib.banking.activity.WebViewActivity;
import com.ib.banking.activity.WebViewFragment;
import com.ib.banking.activity.WebViewFragment.ContentType;
import com.ib.banking.app.BankingApp;
import com.ib.platform.PlatformRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A running WebView screen whose IB Key page (driven as android.html drives it: sendToNativeApp on
 * the fragment's IB Key controller) talks to the authenticator stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class IbKeyPage {
    /**
     * Credentials the server is built with, and the PIN every activation sets.
     */
    protected static final String USER = "alice", PASSWORD = "secret-pass", PIN = "1357";
    protected AuthenticatorServer server;
    protected ActivityController<WebViewActivity> controller;
    protected WebViewFragment fragment;
    /**
     * Counts requests within one test so each answer can be matched to its request by id.
     */
    private int lastId;

    @Before
    public void start() throws Exception {
        server = new AuthenticatorServer(USER, PASSWORD);
        // a device has an ANDROID_ID (IB Key's app id); Robolectric's has none
        Settings.Secure.putString(BankingApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // as a user sets them: the IB Key switch in the settings, the backup URL in the IB Key store
        NewProcessApp.enableIbKeyInSettings();
        PlatformRegistry.getAccessor().getAccessor().setString("PROD_BACKUP_URL", server.url());
        // No launch arguments: a plain start of the screen.
        open(null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Opens the WebView screen with these launch arguments and waits until it loads the IB Key page. */
    protected void open(Bundle args) {
        // The earlier screen is torn down first so only one activity talks to the page.
        if (controller != null) controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(WebViewActivity.class, WebViewActivity.createIntent(BankingApp.getInstance(), args)).setup();
        fragment = (WebViewFragment) controller.get().getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT");
        // The splash view that loads IB Key is the sign the page has loaded.
        NewProcessApp.settleUntil(() -> fragment.getCurrentView() == ContentType.SPLASH_LOAD_IB_KEY);
    }

    protected String sentToPage() {
        String js = shadowOf(fragment.getIbKeyWebView()).getLastEvaluatedJavascript();
        // Escaped quotes are undone so answers compare as plain JSON; null before any script has
        // run.
        return js == null ? null : js.replace("\\\"", "\"");
    }

    /** Sends what the page sends and waits for the answer to it: its JSON text, or "error:severity,code". */
    protected String send(String method, String data) {
        return answer(post(method, data));
    }

    /** Sends what the page sends; returns what the answer to it starts with. */
    protected String post(String method, String data) {
        String id = String.valueOf(++lastId);
        fragment.getIbKeyController().sendToNativeApp("{ id: '" + id + "', method: '" + method + "', data: {" + data + "} }");
        // The prefix is how the reply call begins, e.g. "('3','ibkey.generate'," for the third
        // request.
        return "('" + id + "','" + method + "',";
    }

    /** Waits for the answer that starts so: its JSON text, or "error:severity,code". */
    protected String answer(String prefix) {
        // Waits until the latest script carries this request's prefix; an earlier answer
        // overwritten by later script would not be seen.
        NewProcessApp.settleUntil(() -> sentToPage() != null && sentToPage().contains(prefix));
        String js = sentToPage();
        // For "window.Adaptor.fromNativeApp('3','m','{\"result\":true}')" the success branch skips
        // the opening quote and drops "')", giving {"result":true}; the error branch keeps
        // everything after the prefix but the final ")", e.g. "2,24".
        return js.startsWith("window.Adaptor.fromNativeAppError")
                ? "error:" + js.substring(js.indexOf(prefix) + prefix.length(), js.length() - 1)
                : js.substring(js.indexOf(prefix) + prefix.length() + 1, js.length() - 2);
    }

    protected JSONObject sendJson(String method, String data) throws Exception {
        String reply = send(method, data);
        // The message names the method and reply, so a failed step shows which call went wrong.
        assertFalse(method + " " + reply, reply.startsWith("error:"));
        return new JSONObject(reply);
    }

    protected void ready() {
        // No answer is awaited; this only tells the native side the page is ready, which is also
        // when queued launch arguments go out.
        fragment.getIbKeyController().sendToNativeApp("{ id: 'r', method: 'util.webAppReady' }");
        ShadowLooper.idleMainLooper();
    }

    protected void activate() {
        ready();
        // With no second-factor types on the server, activation goes straight to asking for
        // phones.
        assertEquals("{\"event\":\"phoneNumbers\",\"phones\":[]}", send("ibkey.activate", "username: '" + USER + "', password: '" + PASSWORD + "'"));
        // The server's activation code and the PIN complete activation.
        assertEquals("{\"result\":true}", send("ibkey.finish", "validationCode: '" + server.activationCode + "', pin: '" + PIN + "'"));
    }
}
