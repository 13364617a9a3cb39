/*
 * Exercises the IB Key bridge one page request at a time: activation with and without second
 * factors, adding a user, generating and verifying challenges, PIN changes, push-driven flows,
 * new-password data, recovery, fingerprint-backed push requests, diagnostics and error codes.
 * Results are checked both in the page answers and in the server's own records, such as device
 * users, accepted responses, sent pushes and stored push tokens. Launch arguments reach the screen
 * either when it is opened or through onNewIntent while it runs, and the page receives them as an
 * ibkey.arguments call once it is ready. Most tests call activate first, since nearly every IB Key
 * action needs an activated device.
 */
package com.ib.banking.ibkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.ib.banking.activity.NewProcessApp;
import com.ib.banking.activity.WebViewActivity;
import com.ib.banking.activity.WebViewFragment.ContentType;
import com.ib.banking.app.BankingApp;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.ibkey.action.IbKeyModel;
import com.ib.ibkey.action.ModelProvider;
import com.ib.platform.PlatformRegistry;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import ig.betting.R;

/** The IB Key page's bridge, driven as android.html drives it, against the authenticator stand-in. */
public class IbKeyScreenTest extends IbKeyPage {
    /**
     * PUSH matches the key PushTest reads launched intents with; SESSION_ID carries the
     * new-password session.
     */
    static final String PUSH = "com.ib.banking.app.ib_key.push.data", SESSION_ID = "com.ib.banking.app.ib_key.new_password.session_id";

    /** Launch arguments as BankingStartupActivity / a push notification hand them to WebViewActivity. */
    static Bundle arguments(String key, Object value) {
        Bundle args = new Bundle();
        // A Bundle value goes in as a bundle, anything else is cast to String, so other types
        // would throw.
        if (value instanceof Bundle) args.putBundle(key, (Bundle) value);
        else args.putString(key, (String) value);
        return args;
    }

    static Bundle push(String ibllc) {
        Bundle push = new Bundle();
        push.putString("title", "T");
        push.putString("message", "M");
        push.putString("ibllc", ibllc);
        // Stamped now; the errors test backdates it to get an expired push.
        push.putLong("receivedAt", System.currentTimeMillis());
        return push;
    }

    /** A push opened while the IB Key screen runs (WebViewActivity.onNewIntent); returns what the page got. */
    String pushArrives(String ibllc) {
        return pushArrives(push(ibllc));
    }

    String pushArrives(Bundle push) {
        // Delivers a new intent to the running activity instead of opening a second one.
        controller.newIntent(WebViewActivity.createIntent(BankingApp.getInstance(), arguments(PUSH, push)));
        ShadowLooper.idleMainLooper();
        // Returns the page's last script, which should now be the ibkey.arguments call.
        return sentToPage();
    }

    @Test
    public void screenOpensAndSwitches() {
        assertEquals("file:android_asset/android.html", fragment.getIbKeyWebView().getUrl());
        ready();
        // The ready call is what switches the screen from splash to IB Key.
        assertEquals(ContentType.IB_KEY, fragment.getCurrentView());

        // the betting page opens IB Key
        IbKeySubscription.getInstance().showScreen(ContentType.SPLASH);
        fragment.getBankingController().sendToNativeApp("{ id: '1', method: 'util.openIBKey' }");
        ShadowLooper.idleMainLooper();
        assertEquals(ContentType.IB_KEY, fragment.getCurrentView());

        // With an anchor in the URL, back is passed to the page as util.backPressed with an empty
        // id instead of being handled natively.
        fragment.getIbKeyWebView().loadUrl("file:android_asset/android.html#activation");
        controller.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("window.Adaptor.fromNativeApp('','util.backPressed','')", sentToPage());
    }

    @Test
    public void activationFromThePage() throws Exception {
        ready();
        // Two offered types make activation stop and ask the page to choose.
        server.secondFactorTypes.addAll(Arrays.asList("5", "6"));
        assertEquals("{\"event\":\"secondFactorTypes\",\"types\":[\"5\",\"6\"]}", send("ibkey.activate", "username: '" + USER + "', password: '" + PASSWORD + "'"));
        JSONObject challenge = sendJson("ibkey.chooseSecondFactor", "secondFactorType: '5'");
        assertEquals("secondFactor", challenge.getString("event"));
        assertEquals("5", challenge.getString("secondFactorType"));
        // The challenge is two groups of four digits, answered below with the server's
        // tokenAnswer.
        assertTrue(challenge.getString("challenge").matches("\\d{4} \\d{4}"));
        assertEquals("{\"event\":\"phoneNumbers\",\"phones\":[]}", send("ibkey.secondFactor", "challengeResponse: '" + server.tokenAnswer + "'"));
        // The number comes back as the country code, a space and the digits without dashes.
        assertEquals("{\"phoneSet\":true,\"isValidPhone\":true,\"formattedNumber\":\"US 5551234567\"}",
                send("ibkey.sendPhone", "phoneNumber: '555-123-4567', countryCode: 'US', phoneType: 'WORK'"));
        assertEquals("{\"result\":true}", send("ibkey.finish", "validationCode: '" + server.activationCode + "', pin: '" + PIN + "'"));
        assertTrue(sendJson("ibkey.getState", "").getBoolean("activated"));

        // the SMS second factor, on the phone now on record
        server.secondFactorTypes.clear();
        // With only the SMS type, activation goes straight to the second-factor step with no
        // challenge, and finish needs that type and the code the server texted.
        server.secondFactorTypes.add("4.2");
        assertEquals("{\"event\":\"secondFactor\",\"secondFactorType\":\"4.2\",\"challenge\":null,\"hasDynamicAuthenticator\":false}",
                send("ibkey.activate", "username: '" + USER + "', password: '" + PASSWORD + "'"));
        assertEquals("{\"result\":true}", send("ibkey.finish", "validationCode: '" + server.lastSms() + "', pin: '" + PIN + "', secondFactorType: '4.2'"));

        // Cleared so adding a user needs no second factor.
        server.secondFactorTypes.clear();
        server.addUser("bob", "bob-pass");
        assertEquals("{\"event\":\"phoneNumbers\",\"phones\":[]}", send("ibkey.addUser", "username: 'bob', password: 'bob-pass'"));
        assertEquals("{\"result\":true}", send("ibkey.finish", "validationCode: '" + server.activationCode + "', pin: '" + PIN + "'"));
        boolean bobAdded = false;
        // True only if some device lists exactly alice then bob, so bob was added to the existing
        // device rather than a new one.
        for (String serial : server.serials()) bobAdded |= server.device(serial).users.equals(Arrays.asList(USER, "bob"));
        assertTrue(bobAdded);
    }

    @Test
    public void generateAndVerifyChallenge() throws Exception {
        activate();
        JSONObject generated = sendJson("ibkey.generate", "challenge: '654321', pin: '" + PIN + "'");
        // A challenge was supplied, so the value is not random and the server can check it against
        // that challenge.
        assertFalse(generated.getBoolean("isRandom"));
        assertTrue(server.acceptResponse(server.serials().iterator().next(), "654321", generated.getString("value")));

        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] hashedUuid = sha1.digest(PlatformRegistry.getAccessor().getAccessor().getAppId().getBytes("UTF-8"));
        sha1.update(new byte[]{0x12, 0x34, 0x56, 0x78});
        // digest(hashedUuid) hashes the fixed bytes given to update followed by the app id's
        // SHA-1; %040x pads the result to 40 lowercase hex digits.
        String verifier = String.format("%040x", new BigInteger(1, sha1.digest(hashedUuid)));
        assertEquals("{\"result\":true}", send("ibkey.verifyChallenge", "challenge: '1234 5678', challengeCode: '" + verifier + "'"));
        // The verifier was built for the first challenge, so one changed digit yields false rather
        // than an error.
        assertEquals("{\"result\":false}", send("ibkey.verifyChallenge", "challenge: '1234 5679', challengeCode: '" + verifier + "'"));
    }

    @Test
    public void changePin() throws Exception {
        activate();
        assertEquals("{\"result\":true}", send("ibkey.changePin",
                "username: '" + USER + "', password: '" + PASSWORD + "', currentPin: '" + PIN + "', newPin: '2468'"));
        // Only the new PIN is used, so an accepted response shows the change took effect.
        String response = sendJson("ibkey.generate", "challenge: '111111', pin: '2468'").getString("value");
        assertTrue(server.acceptResponse(server.serials().iterator().next(), "111111", response));
    }

    @Test
    public void pushData() throws Exception {
        activate();
        String serial = server.serials().iterator().next();
        String authUrl = server.requestSeamless(serial);
        // The page must get the push as JSON with ibllc containing AUTH_URL and the URL's last
        // path segment, ending with a numeric receivedAt.
        assertTrue(pushArrives("{\"AUTH_URL\":\"" + authUrl + "\"}"), sentToPage().matches(
                "window.Adaptor.fromNativeApp\\('','ibkey.arguments','\\{\"push\":\\{\"title\":\"T\",\"message\":\"M\",\"ibllc\":.*AUTH_URL.*"
                        + authUrl.substring(authUrl.lastIndexOf('/') + 1) + ".*\"receivedAt\":\\d+\\}\\}'\\)"));
        // The seamless challenge given back is six digits; finishing takes only the PIN.
        assertTrue(sendJson("ibkey.seamlessStart", "challenge: '" + authUrl + "'").getString("challenge").matches("\\d{6}"));
        assertEquals("{\"result\":true}", send("ibkey.seamlessFinish", "pin: '" + PIN + "'"));

        String code = server.requestCustomerVerification(serial);
        // The customer-verification code arrives in the page's arguments before it is used.
        assertTrue(pushArrives("{\"custVerify.custVerifyCode\":\"" + code + "\"}").contains(code));
        assertEquals("{\"result\":true}", send("ibkey.custVerify",
                "pin: '" + PIN + "', challenge: '" + code + "', challengeCode: 'security-info', validationCode: 'validation'"));

        assertTrue(pushArrives("{\"genericmessage.generic_title\":\"Hello\",\"genericmessage.generic_message\":\"World\"}").contains("World"));
    }

    @Test
    public void newPasswordSessionId() throws Exception {
        activate();
        String sessionId = server.deliverData(server.serials().iterator().next(), "new-password");
        // The session id goes in as a launch argument, which the page receives once ready.
        open(arguments(SESSION_ID, sessionId));
        ready();
        assertEquals("window.Adaptor.fromNativeApp('','ibkey.arguments','{\"sessionId\":\"" + sessionId + "\"}')", sentToPage());
        // Starting the read returns a six-digit message; completing it with the PIN returns the
        // account and the delivered value.
        assertTrue(sendJson("ibkey.dataReadInit", "challenge: '" + sessionId + "'").getString("message").matches("\\d{6}"));
        assertEquals("{\"account\":\"" + USER + "\",\"value\":\"new-password\"}", send("ibkey.dataReadComplete", "pin: '" + PIN + "'"));
    }

    @Test
    public void recoveryAndReport() throws Exception {
        ready();
        // Before activation the device is not eligible for recovery.
        assertEquals("{\"eligible\":false}", send("ibkey.recoveryEligibility", ""));
        activate();
        assertEquals("{\"eligible\":true}", send("ibkey.recoveryEligibility", ""));
        assertTrue(sendJson("ibkey.getState", "").getBoolean("reportDue"));
        // What the server returns as account data in the report.
        server.accounts.put("BANKING_AVAILABLE", true).put("DEBIT_CARDS", new JSONArray().put(new JSONObject().put("PRN", "42")));
        JSONObject report = sendJson("ibkey.report", "pin: '" + PIN + "'");
        assertTrue(report.getBoolean("result"));
        assertTrue(report.getBoolean("bankingAvailable"));
        assertEquals("42", report.getJSONArray("accounts").getJSONObject(0).getString("PRN"));
        // The report also hands the server the app's push token for this device.
        assertEquals(PlatformRegistry.getAccessor().getAccessor().getPushToken(), server.pushToken(server.serials().iterator().next()));
        assertFalse(sendJson("ibkey.getState", "").getBoolean("reportDue"));

        // the activation data is lost: recovery
        ModelProvider.reset();
        assertFalse(sendJson("ibkey.getState", "").getBoolean("activated"));
        PlatformRegistry.getAccessor().getAccessor().setString("PROD_BACKUP_URL", server.url());
        assertEquals("{\"result\":true}", send("ibkey.recoveryStart", "username: '" + USER + "', password: '" + PASSWORD + "'"));
        // Recovery may set a different PIN; 2468 here.
        assertEquals("{\"result\":true}", send("ibkey.recoveryFinish", "validationCode: '" + server.activationCode + "', pin: '2468'"));
        assertTrue(sendJson("ibkey.getState", "").getBoolean("activated"));

        // the app id changed ("Changed UID simulation"): UUID recovery
        PlatformRegistry.getConfig().setSimulateChangeUuid(true);
        JSONObject state = sendJson("ibkey.getState", "");
        assertTrue(state.getBoolean("uuidChanged"));
        assertFalse(state.getBoolean("activated"));
        PlatformRegistry.getAccessor().getAccessor().setString("PROD_BACKUP_URL", server.url());
        assertEquals("{\"result\":true}", send("ibkey.uuidRecoveryStart", "username: '" + USER + "', password: '" + PASSWORD + "'"));
        assertEquals("{\"result\":true}", send("ibkey.recoveryFinish", "validationCode: '" + server.activationCode + "', pin: '" + PIN + "'"));
        // UUID recovery keeps a single device on the server, and responses from it are accepted.
        assertEquals(1, server.serials().size());
        String response = sendJson("ibkey.generate", "challenge: '123456', pin: '" + PIN + "'").getString("value");
        assertTrue(server.acceptResponse(server.serials().iterator().next(), "123456", response));
    }

    @Test
    public void pushTest() throws Exception {
        // Enrolled before activation so a PIN can be saved for fingerprint use.
        ShadowFingerprintManager sensor = NewProcessApp.enrollFingerprint();
        activate();
        // Each successful request makes the server record one push.
        assertEquals("{\"result\":true}", send("util.requestPushMessage", "pin: '" + PIN + "'"));
        assertEquals(1, server.pushesSent().size());

        // without a PIN: the one saved for fingerprint use, after a touch
        String asked = post("util.requestPushMessage", "");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        sensor.authenticationSucceeds();
        // Reuses the earlier prefix to fetch the answer that arrived after the touch.
        assertEquals("{\"result\":true}", answer(asked));
        assertEquals(2, server.pushesSent().size());

        BankingPreferences.getInstance().setSimulateFingerprintUnavailable(true);
        // Without fingerprint, a request without a PIN is answered with pinRequired instead of a
        // push.
        assertEquals("{\"pinRequired\":true}", send("util.requestPushMessage", ""));
    }

    @Test
    public void uploadDiagnosticsShowsTheMessageAndTheUid() throws Exception {
        activate();
        assertEquals("{}", send("util.openUploadDiagnosticsModal", "message: 'what happened'"));
        // The dialog needs time on the main looper before it exists.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("what happened", ((TextView) dialog.findViewById(R.id.details)).getText().toString());
        assertEquals(IbKeyModel.getHashedUuid(), ((TextView) dialog.findViewById(R.id.uid_text_view)).getText().toString());
        // 40 characters is the length of a SHA-1 in hex.
        assertEquals(40, IbKeyModel.getHashedUuid().length());
    }

    @Test
    public void errors() throws Exception {
        // push data that comes before the page is ready waits for it
        open(arguments(PUSH, push(null)));
        // The page is not ready yet, so nothing has been sent to it.
        assertNull(sentToPage());
        ready();
        // ibllc was null in the push, and the page receives it as JSON null.
        assertTrue(sentToPage(), sentToPage().startsWith("window.Adaptor.fromNativeApp('','ibkey.arguments','{\"push\":{\"title\":\"T\",\"message\":\"M\",\"ibllc\":null,\"receivedAt\":"));

        // Generating before activation fails with code 24; an unknown method gives code 0.
        assertEquals("error:2,24", send("ibkey.generate", "challenge: '654321', pin: '" + PIN + "'"));
        assertEquals("error:2,0", send("no.such", ""));
        activate();
        // A wrong PIN gives 23 and a wrong password 30.
        assertEquals("error:2,23", send("ibkey.generate", "challenge: '654321', pin: '9999'"));
        assertEquals("error:2,30", send("ibkey.activate", "username: '" + USER + "', password: 'wrong'"));

        // a seamless push that the app received over 3 minutes ago has expired, whatever arrives after it
        String authUrl = server.requestSeamless(server.serials().iterator().next());
        Bundle old = push("{\"AUTH_URL\":\"" + authUrl + "\"}");
        // Backdated four minutes.
        old.putLong("receivedAt", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(4));
        pushArrives(old);
        assertEquals("error:2,49", send("ibkey.seamlessStart", "challenge: '" + authUrl + "'"));
        // A later push of another kind does not bring the expired seamless request back.
        pushArrives("{\"custVerify.custVerifyCode\":\"1234\"}");
        assertEquals("error:2,49", send("ibkey.seamlessStart", "challenge: '" + authUrl + "'"));
    }
}
