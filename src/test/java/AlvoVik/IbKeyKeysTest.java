/*
 * Checks key use after activation: generate answers challenges the server accepts once each, and
 * verifyChallenge ties a challenge to a verifier built from the app id. It also covers changePin,
 * the push test, the hashed UUID, and the report-time and reset calls.
 */
package AlvoVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Collections;

import org.junit.Test;

public class IbKeyKeysTest extends IbKeyFixture {

    @Test
    public void generateAnswersAChallengeTheServerAccepts() throws Exception {
        String serial = activate(PIN);
        // The spaced and unspaced challenges give different eight-digit responses, yet the server
        // accepts both for 123456, so spaces are ignored. Reusing a response is rejected.
        String first = generate(PIN, "123 456");
        String second = generate(PIN, "123456");
        assertTrue(first.matches("response:\\d{8}"));
        assertNotEquals(first, second);
        assertTrue(server.acceptResponse(serial, "123456", first.substring(9)));
        assertTrue(server.acceptResponse(serial, "123456", second.substring(9)));
        assertFalse(server.acceptResponse(serial, "123456", second.substring(9)));

        // A wrong PIN gives FAILED_TO_READ_DATA, but random mode with the same PIN still returns
        // eight digits.
        assertEquals("error:FAILED_TO_READ_DATA", generate("0000", "123456"));
        ctx.generate(false, true, "0000", "123456", null, rec);
        assertTrue(rec.last().matches("random:\\d{8}"));
    }

    @Test
    public void verifyChallengeChecksATwsChallenge() throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // digest resets the MessageDigest, so the second digest covers the four fixed bytes
        // followed by the hashed app id. %040x keeps leading zeros across the 40 hex digits.
        byte[] hashedUuid = sha1.digest(platform.appId.getBytes("UTF-8"));
        sha1.update(new byte[]{0x12, 0x34, 0x56, 0x78});
        String verifier = String.format("%040x", new BigInteger(1, sha1.digest(hashedUuid)));
        assertTrue(ctx.verifyChallenge(false, "1234 5678", verifier));
        assertFalse(ctx.verifyChallenge(false, "1234 5679", verifier));

        activate(PIN);
        // After activation, generate checks the verifier first; a mismatched challenge gives
        // COULD_NOT_VERIFY_CHALLENGE instead of a response.
        ctx.generate(false, false, PIN, "1234 5678", verifier, rec);
        assertTrue(rec.last().startsWith("response:"));
        ctx.generate(false, false, PIN, "1234 5679", verifier, rec);
        assertEquals("error:COULD_NOT_VERIFY_CHALLENGE", rec.last());
    }

    @Test
    public void changePinRekeysUnderTheNewPin() throws Exception {
        String serial = activate(PIN);
        // A wrong current PIN fails with FAILED_TO_READ_DATA. After the change the old PIN fails
        // the same way, and responses under the new PIN are still accepted for the same serial.
        ctx.changePin(false, USER, PASSWORD, "9999", "2468", rec);
        assertEquals("error:FAILED_TO_READ_DATA", rec.last());
        ctx.changePin(false, USER, PASSWORD, PIN, "2468", rec);
        assertEquals("result:true", rec.last());
        assertEquals("error:FAILED_TO_READ_DATA", generate(PIN, "654321"));
        assertTrue(server.acceptResponse(serial, "654321", generate("2468", "654321").substring(9)));
    }

    @Test
    public void pushNotificationTestRunsThePushTest() {
        String serial = activate(PIN);
        ctx.pushNotificationTest(false, PIN, rec);
        assertEquals("result:true", rec.last());
        assertEquals(Collections.singletonList(serial), server.pushesSent());
    }

    @Test
    public void resetAndUuidStatus() throws Exception {
        // toString(16) drops leading zeros, unlike %040x above; the hashed UUID is expected in
        // this unpadded form and stored under HASHED_1_UUID.
        String hashed = new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(platform.appId.getBytes("UTF-8"))).toString(16);
        assertEquals(hashed, ctx.getHashedUuid());
        assertEquals(hashed, IbKeyContext.getOrCreateHashedUuid(platform));
        assertEquals(hashed, platform.getString("HASHED_1_UUID"));

        activate(PIN);
        platform.setString("LAST_REPORTED_AT", "1");
        ctx.resetReportTime();
        assertEquals(null, platform.getString("LAST_REPORTED_AT"));
        // With the app id unchanged, checkUuidStatus reports false; resetActivationData then
        // clears the activation and every file.
        assertFalse(ctx.checkUuidStatus(false));
        assertTrue(ctx.resetActivationData(false));
        assertFalse(IbKeyContext.isAppActivatedLite(false, platform));
        assertTrue(platform.files.isEmpty());

        platform.setString("PROD_BACKUP_URL", server.url());
        activate(PIN);
        // A changed app id seen by a new context makes checkUuidStatus report true and wipes the
        // activation and the files.
        platform.appId = "android-id-2";
        ctx = new IbKeyContext(Environment.PROD, platform);
        assertTrue(ctx.checkUuidStatus(false));
        assertFalse(IbKeyContext.isAppActivatedLite(false, platform));
        assertTrue(platform.files.isEmpty());
    }
}
