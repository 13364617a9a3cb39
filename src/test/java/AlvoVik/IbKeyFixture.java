/*
 * JUnit base class run under Robolectric. Before each test it starts an AuthenticatorServer for
 * USER and PASSWORD, points PROD_BACKUP_URL of an in-memory platform at it and builds an
 * IbKeyContext; after each test it stops the server. Rec turns every callback into one text event
 * so tests can compare strings. activate and generate wrap the common context calls and return
 * what Rec recorded last.
 */
package AlvoVik;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import AlvoVik.stub.AuthenticatorServer;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The library on a Platform kept in memory, pointed at the authenticator stand-in the way the app
 * is: Environment.PROD, whose own host fails locally, and PROD_BACKUP_URL = the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class IbKeyFixture {
    static final String USER = "alice", PASSWORD = "secret-pass", PIN = "1357";
    AuthenticatorServer server;
    /**
     * JUnit creates a new instance per test, so every test starts with empty preferences and
     * files.
     */
    MemoryPlatform platform = new MemoryPlatform();
    IbKeyContext ctx;
    final Rec rec = new Rec();

    @Before
    public void startServer() throws Exception {
        server = new AuthenticatorServer(USER, PASSWORD);
        // Read on each request: IbKeyServerErrorsTest removes it and the next activation fails
        // with HTTP_CONNECTION_FAILED.
        platform.setString("PROD_BACKUP_URL", server.url());
        ctx = new IbKeyContext(Environment.PROD, platform);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in, activates with the activation code and the PIN; returns the serial number. */
    String activate(String pin) {
        ctx.activate(false, USER, PASSWORD, rec);
        ctx.activateFinish(false, server.activationCode, pin, rec);
        assertEquals("result:true", rec.last());
        return server.serials().iterator().next();
    }

    String generate(String pin, String challenge) {
        // The second argument false asks for a response rather than a random value, and no
        // verifier is passed. The result reads back as response:<digits> or error:<code>.
        ctx.generate(false, false, pin, challenge, null, rec);
        return rec.last();
    }

    /** Records every callback as text. */
    static final class Rec implements LoginCallback, SecondFactorCallback, StatusListener, ChallengeResponseListener, SeamlessCallback,
            StringCallback {
        /**
         * Every callback appends here in call order, so a test can check the whole sequence as
         * well as the newest entry.
         */
        final List<String> events = new ArrayList<>();

        /**
         * Valid only after at least one callback; on an empty list this throws
         * IndexOutOfBoundsException.
         */
        String last() {
            return events.get(events.size() - 1);
        }

        public void onResult(boolean success) { events.add("result:" + success); }
        /**
         * onResponse and onError produce the same text, so tests see an error code the same way
         * whichever interface reports it.
         */
        public void onResponse(ErrorCode e) { events.add("error:" + e.name()); }
        public void onError(ErrorCode e) { events.add("error:" + e.name()); }
        public void onSecondFactorTypes(ArrayList<SecondFactorType> types) { events.add("types:" + types); }
        public void onBingoImage(boolean dynamic, String challenge, String url) { events.add("bingo:" + url); }
        public void onAuthenticatorAvailable(boolean dynamic) { events.add("authenticator:" + dynamic); }
        public void onChallenge(boolean dynamic, String challenge, SecondFactorType t) { events.add("challenge:" + t + ":" + challenge); }
        public void onSmsAvailable(boolean dynamic) { events.add("sms:" + dynamic); }
        public void onPhoneNumbers(ArrayList<PhoneNumber> phones) { events.add("phones:" + phones); }
        public void onStatus(boolean set, boolean valid, String formatted) { events.add("phone:" + set + ":" + valid + ":" + formatted); }
        /**
         * The random flag chooses the prefix, which is how tests tell generate's random mode from
         * a response.
         */
        public void onStatus(String response, boolean random) { events.add((random ? "random:" : "response:") + response); }
        public void onChallenge(String challenge, String verifier, String callback) { events.add("seamless:" + challenge + ":" + verifier + ":" + callback); }
        public void onString(String value) { events.add("string:" + value); }
    }

    /** Preferences and files in maps; the PIN handed to savePinIfNeeded is kept as the app keeps it. */
    static final class MemoryPlatform implements Platform {
        final Map<String, Object> prefs = new HashMap<>();
        final Map<String, String> files = new HashMap<>();
        /**
         * Tests change appId to act as another device and read savedPin to see which PIN the
         * library stored.
         */
        String appId = "android-id-1", savedPin;
        /**
         * Setting reachable to false makes isReachable report no network.
         */
        boolean reachable = true;

        public String getAppId() { return appId; }
        public String getString(String key) { return (String) prefs.get(key); }
        public Integer getInteger(String key) { return (Integer) prefs.get(key); }
        public String encodeBase64(byte[] bytes) { return Base64.getUrlEncoder().encodeToString(bytes); }
        public byte[] decodeBase64(String chars) { return Base64.getUrlDecoder().decode(chars); }
        public boolean isReachable() { return reachable; }
        public void log(String tag, int level, String message) {}
        public void logError(String tag, String message, Exception t) {}
        public boolean setInt(String key, int value) { prefs.put(key, value); return true; }
        public boolean setString(String key, String value) { prefs.put(key, value); return true; }
        public boolean removeKey(String key) { return prefs.remove(key) != null; }
        /**
         * Every file write also passes its PIN to savePinIfNeeded, so savedPin holds the PIN of
         * the latest write.
         */
        public boolean writeToFile(String name, String value, String pin) { files.put(name, value); savePinIfNeeded(pin); return true; }
        public String readFromFile(String name) { return files.get(name); }
        public boolean deleteFile(String name) { return files.remove(name) != null; }
        public void savePinIfNeeded(String pin) { savedPin = pin; }
        /**
         * Returns values unchanged, so the files map holds readable values.
         */
        public String encrypt(String value) { return value; }
        public String decrypt(String value) { return value; }
        public int getFingerprintLevel() { return 0; }
        public String getOsVersion() { return "Android 15"; }
        public String getSimOperatorName() { return "Carrier"; }
        public String getPushToken() { return "FAKE_GCM_DEVICE_TOKEN"; }
        public String hash(String value) { return "#" + value.hashCode(); }
        public String getSimCountryIso() { return "US"; }
        public String getOcraKey() { return "BKEY"; }
        public String getAppVersion() { return "BKEY_1.1.16"; }
        public boolean hasDebitCard() { return false; }
        public boolean isBankingAvailable() { return false; }
        public boolean isActive() { return true; }
        public boolean isActivated() { return false; }
        public void clearAll() {}
    }
}
