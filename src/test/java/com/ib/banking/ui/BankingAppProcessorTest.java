/*
 * Tests the page bridge of WebViewFragment by passing JSON-like messages to sendToNativeApp and
 * reading the last script evaluated on its WebView. That script is the reply,
 * window.Adaptor.fromNativeApp(id, method, json), or fromNativeAppError. Some methods answer on
 * the main looper at once and others from the app's worker thread, so the helpers either idle the
 * main looper or settle until a reply carrying the request id appears. Private data is kept as
 * JSON in BankingPreferences. Secure entries are encrypted with a keystore key and are read or
 * deleted only after the device-credential screen returns.
 */
package com.ib.banking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.ib.banking.activity.NewProcessApp;
import com.ib.banking.activity.WebViewActivity;
import com.ib.banking.activity.WebViewFragment;
import com.ib.banking.app.BankingApp;
import com.ib.banking.logging.LogcatSink;
import com.ib.banking.persistent.BankingKeyStoreAccessor;
import com.ib.banking.persistent.BankingPreferences;

import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ig.betting.R;

/** The betting page's bridge, driven as the page drives it: sendToNativeApp on a running WebViewFragment. */
@RunWith(RobolectricTestRunner.class)
public class BankingAppProcessorTest {

    /**
     * Kept so tests can pause and resume the activity, which pushes lifecycle events to the page.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewFragment fragment;

    @Before
    public void start() {
        // setup runs the activity through create, start and resume, so the fragment and its
        // WebView exist before any message is sent.
        controller = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(BankingApp.getInstance(), null)).setup();
        fragment = (WebViewFragment) controller.get().getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT");
    }

    /**
     * Idles the main looper and returns the last evaluated script. That is this message's reply
     * only if the method answers on the main thread; otherwise it can be an older reply.
     */
    private String send(String message) {
        fragment.getBankingController().sendToNativeApp(message);
        ShadowLooper.idleMainLooper();
        return sentToPage();
    }

    private String sentToPage() {
        return shadowOf((WebView) fragment.getView().findViewById(R.id.banking_web_view)).getLastEvaluatedJavascript();
    }

    @Test
    public void privateDataSupport() {
        // The reply JSON is escaped inside a single-quoted script string, hence the backslash
        // before each quote. The support check answers with a null key and true.
        assertEquals("window.Adaptor.fromNativeApp('1','privatedata.support','{\\\"key\\\":null,\\\"result\\\":true}')",
                send("{ id: \"1\", method: \"privatedata.support\" }"));
    }

    /** Sends a message whose answer comes from the app's worker thread, and waits for it. */
    private String sendAndWait(String id, String message) {
        send(message);
        return waitFor(id);
    }

    private String waitFor(String id) {
        // Waits until the last script names this id as its first argument, so a reply to an
        // earlier request is not mistaken for this one.
        NewProcessApp.settleUntil(() -> sentToPage().contains("('" + id + "'"));
        return sentToPage();
    }

    @Test
    public void privateData() throws Exception {
        // over one 240-byte keystore chunk, with a character split across the chunks
        String value = String.join("", Collections.nCopies(239, "a")) + "\u00e9quipe Z\u00fcrich";
        // The set sends its 600-second lifetime as a string. The get that follows must return the
        // value unchanged, including both non-ASCII characters.
        assertEquals("window.Adaptor.fromNativeApp('10','privatedata.set','{\\\"key\\\":\\\"k\\\",\\\"result\\\":true}')",
                sendAndWait("10", "{ id: \"10\", method: \"privatedata.set\", data: { key: \"k\", value: \"" + value + "\", lifetime: \"600\" } }"));
        assertEquals("window.Adaptor.fromNativeApp('11','privatedata.get','{\\\"key\\\":\\\"k\\\",\\\"value\\\":\\\"" + value + "\\\",\\\"isSecure\\\":false}')",
                sendAndWait("11", "{ id: \"11\", method: \"privatedata.get\", data: { key: \"k\" } }"));
        // After delete, the key reads back as null, with isSecure false because the entry was not
        // secure.
        assertEquals("window.Adaptor.fromNativeApp('12','privatedata.delete','{\\\"key\\\":\\\"k\\\",\\\"result\\\":true}')",
                sendAndWait("12", "{ id: \"12\", method: \"privatedata.delete\", data: { key: \"k\" } }"));
        assertEquals("window.Adaptor.fromNativeApp('13','privatedata.get','{\\\"key\\\":\\\"k\\\",\\\"value\\\":null,\\\"isSecure\\\":false}')",
                sendAndWait("13", "{ id: \"13\", method: \"privatedata.get\", data: { key: \"k\" } }"));
    }

    /** The stored form of a private-data key: {value, fallback_encrypt?, lifetime?}. */
    private static JSONObject stored(String key) throws Exception {
        // Parses the whole private-data store and returns one key's object; throws if the key is
        // absent.
        return new JSONObject(BankingPreferences.getInstance().getBettingWebappData()).getJSONObject(key);
    }

    /** Answers the device-credential screen the PIN dialog opened; nothing reaches the page before. */
    private String answerPin(int resultCode, String id) {
        // The request must have started the confirm-credential activity, and the page must have no
        // reply for this id yet, because the reply depends on the result delivered next.
        ShadowActivity activity = shadowOf(controller.get());
        ShadowActivity.IntentForResult prompt = activity.getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, prompt.intent.getAction());
        assertFalse(sentToPage().contains("('" + id + "'"));
        // Delivers the result code as if the credential screen had returned it; waitFor then takes
        // the reply that follows.
        activity.receiveResult(prompt.intent, resultCode, null);
        return waitFor(id);
    }

    @Test
    public void securePrivateData() throws Exception {
        Context app = BankingApp.getInstance();
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // Marks the device as secured and registers an activity for
        // ACTION_CONFIRM_DEVICE_CREDENTIAL with the default category, so the secure requests below
        // can start the credential screen.
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        ComponentName confirm = new ComponentName("com.android.settings", "com.android.settings.ConfirmCredential");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(confirm);
        IntentFilter filter = new IntentFilter(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(confirm, filter);

        // A secure set is stored encrypted with the keystore key rather than the fallback, and it
        // decrypts back to the value.
        assertEquals("window.Adaptor.fromNativeApp('20','privatedata.set','{\\\"key\\\":\\\"s\\\",\\\"result\\\":true}')",
                sendAndWait("20", "{ id: \"20\", method: \"privatedata.set\", data: { key: \"s\", value: \"secret\", isSecure: true, lifetime: 600 } }"));
        assertFalse(stored("s").has("fallback_encrypt"));
        assertEquals("secret", BankingKeyStoreAccessor.decryptPrivateData(stored("s").getString("value")));

        // Cancelling the credential screen gives a null value with isSecure false, the same reply
        // a missing entry gets.
        send("{ id: \"21\", method: \"privatedata.get\", data: { key: \"s\", isSecure: true, prompt: \"Read s\" } }");
        assertEquals("window.Adaptor.fromNativeApp('21','privatedata.get','{\\\"key\\\":\\\"s\\\",\\\"value\\\":null,\\\"isSecure\\\":false}')",
                answerPin(Activity.RESULT_CANCELED, "21"));
        // Confirming returns the decrypted value marked secure; this request sends no prompt text.
        send("{ id: \"22\", method: \"privatedata.get\", data: { key: \"s\", isSecure: true } }");
        assertEquals("window.Adaptor.fromNativeApp('22','privatedata.get','{\\\"key\\\":\\\"s\\\",\\\"value\\\":\\\"secret\\\",\\\"isSecure\\\":true}')",
                answerPin(Activity.RESULT_OK, "22"));

        // While paused, a secure delete answers false at once, without opening the credential
        // screen.
        controller.pause();
        assertEquals("window.Adaptor.fromNativeApp('23','privatedata.delete','{\\\"key\\\":\\\"s\\\",\\\"result\\\":false}')",
                send("{ id: \"23\", method: \"privatedata.delete\", data: { key: \"s\", isSecure: true } }"));
        controller.resume();
        // After resume, the same delete goes through the credential screen and succeeds.
        send("{ id: \"24\", method: \"privatedata.delete\", data: { key: \"s\", isSecure: true } }");
        assertEquals("window.Adaptor.fromNativeApp('24','privatedata.delete','{\\\"key\\\":\\\"s\\\",\\\"result\\\":true}')",
                answerPin(Activity.RESULT_OK, "24"));
        // With the entry gone, a secure get replies without any prompt, giving null with isSecure
        // true.
        assertEquals("window.Adaptor.fromNativeApp('25','privatedata.get','{\\\"key\\\":\\\"s\\\",\\\"value\\\":null,\\\"isSecure\\\":true}')",
                sendAndWait("25", "{ id: \"25\", method: \"privatedata.get\", data: { key: \"s\", isSecure: true } }"));
    }

    @Test
    public void privateDataExpiryAndKeystoreFallback() throws Exception {
        // A one-second lifetime followed by 1.1 seconds of real time, so the entry has expired
        // when it is read.
        sendAndWait("30", "{ id: \"30\", method: \"privatedata.set\", data: { key: \"e\", value: \"v\", lifetime: 1 } }");
        Thread.sleep(1100);
        assertEquals("window.Adaptor.fromNativeApp('31','privatedata.get','{\\\"key\\\":\\\"e\\\",\\\"value\\\":null,\\\"isSecure\\\":false}')",
                sendAndWait("31", "{ id: \"31\", method: \"privatedata.get\", data: { key: \"e\" } }"));

        // the keystore loses the key: values are then kept encrypted with the persistent id, secure ones not at all
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // With this alias deleted, the writes below find no keystore key for private data.
        keyStore.deleteEntry("WEBAPP_PRIVATE_DATA_KEY");
        try {
            sendAndWait("32", "{ id: \"32\", method: \"privatedata.set\", data: { key: \"f\", value: \"v2\" } }");
            // The fallback flag is stored and the value is encrypted, so the plain text does not
            // appear in the store.
            assertEquals(true, stored("f").getBoolean("fallback_encrypt"));
            assertFalse(stored("f").getString("value").contains("v2"));
            assertEquals("window.Adaptor.fromNativeApp('33','privatedata.get','{\\\"key\\\":\\\"f\\\",\\\"value\\\":\\\"v2\\\",\\\"isSecure\\\":false}')",
                    sendAndWait("33", "{ id: \"33\", method: \"privatedata.get\", data: { key: \"f\" } }"));
            // Secure values have no fallback, so this set fails with false.
            assertEquals("window.Adaptor.fromNativeApp('34','privatedata.set','{\\\"key\\\":\\\"g\\\",\\\"result\\\":false}')",
                    sendAndWait("34", "{ id: \"34\", method: \"privatedata.set\", data: { key: \"g\", value: \"v3\", isSecure: true, lifetime: 600 } }"));
        } finally {
            // Recreates the private-data key whether or not the checks above passed.
            BankingKeyStoreAccessor.getInstance().initKey(BankingKeyStoreAccessor.KeyType.WebAppPrivateData, BankingApp.getInstance());
        }
    }

    @Test
    public void hardwareInfo() throws Exception {
        // The hwinfo reply comes from the worker and must carry the stored hardware info string as
        // its value.
        sendAndWait("2", "{ id: \"2\", method: \"appdetail.hwinfo\" }");
        assertEquals("window.Adaptor.fromNativeApp('2','appdetail.hwinfo','{\\\"key\\\":\\\"hwinfo\\\",\\\"value\\\":\\\""
                + BankingPreferences.getInstance().getHardwareInfo() + "\\\",\\\"isSecure\\\":false}')", sentToPage());
    }

    @Test
    public void lifecycleEvents() {
        // Pause and resume are pushed to the page with an empty id, because no request asked for
        // them.
        controller.pause();
        assertEquals("window.Adaptor.fromNativeApp('','lifecycle.event','{\\\"state\\\":\\\"pause\\\"}')", sentToPage());
        controller.resume();
        assertEquals("window.Adaptor.fromNativeApp('','lifecycle.event','{\\\"state\\\":\\\"resume\\\"}')", sentToPage());
    }

    @Test
    public void openIbKeyAndUploadDialog() {
        // Opening the key screen from the page shows the disabled toast here.
        send("{ id: \"3\", method: \"util.openIBKey\" }");
        assertEquals(BankingApp.getInstance().getString(R.string.IB_KEY_DISABLED), ShadowToast.getTextOfLatestToast());

        send("{ id: \"4\", method: \"util.openUploadDiagnosticsModal\", data: { message: \"what happened\" } }");
        // Advances the main looper by one second so the upload dialog is showing before it is
        // read; its details text is the message the page sent.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("what happened", ((TextView) dialog.findViewById(R.id.details)).getText().toString());
    }

    @Test
    public void errors() {
        // A get with no data answers with a null key and false.
        assertEquals("window.Adaptor.fromNativeApp('5','privatedata.get','{\\\"key\\\":null,\\\"result\\\":false}')",
                send("{ id: \"5\", method: \"privatedata.get\" }"));
        // Clearing FLAG_DEBUGGABLE makes the processor treat the app as a release build, where a
        // secure set with no lifetime is refused.
        BankingApp.getInstance().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE; // a release build
        assertEquals("window.Adaptor.fromNativeApp('8','privatedata.set','{\\\"key\\\":\\\"k\\\",\\\"result\\\":false}')",
                send("{ id: \"8\", method: \"privatedata.set\", data: { key: \"k\", value: \"secret\", isSecure: true } }"));
        NewProcessApp.settle();
        // The refusal is logged with its reason, while the value itself never reaches logcat.
        assertTrue(ShadowLog.getLogsForTag(LogcatSink.LOG_TAG).stream().anyMatch(l -> l.msg.contains("NO lifetime parameter")));
        assertFalse(ShadowLog.getLogsForTag(LogcatSink.LOG_TAG).stream().anyMatch(l -> l.msg.contains("secret")));
        // An unknown method answers through fromNativeAppError with two numeric codes.
        assertEquals("window.Adaptor.fromNativeAppError('6','no.such',0,24)", send("{ id: \"6\", method: \"no.such\" }"));
        // A message that cannot be parsed gets no reply of its own, so the last script is still
        // the reply to id 6.
        assertEquals("window.Adaptor.fromNativeAppError('6','no.such',0,24)", send("{ id: \"7\", method: "));
    }
}
