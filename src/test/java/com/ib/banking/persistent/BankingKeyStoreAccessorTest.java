/*
 * Checks that once a fingerprint is enrolled, writing keys under a PIN also stores that PIN
 * encrypted under encryptedAccess, and that readEncryptedPin returns the original PIN.
 */
package com.ib.banking.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ib.banking.activity.NewProcessApp;
import com.ib.platform.PlatformRegistry;

import AlvoVik.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The PIN kept for fingerprint use: saved with IB Key's keys, encrypted in the keystore. */
@RunWith(RobolectricTestRunner.class)
public class BankingKeyStoreAccessorTest {

    @Test
    public void pinSavedForFingerprint() throws Exception {
        NewProcessApp.enrollFingerprint();

        // IB Key saves its keys under the PIN; the platform keeps the PIN for the fingerprint path
        Platform platform = PlatformRegistry.getAccessor().getAccessor();
        assertTrue(platform.writeToFile("keys", "data", "1234"));
        // The stored value must differ from the PIN, so the PIN is not kept as plain text.
        assertNotEquals("1234", platform.getString("encryptedAccess"));
        assertEquals("1234", BankingKeyStoreAccessor.readEncryptedPin(platform));
        assertTrue(BankingKeyStoreAccessor.getInstance().isEnrolled());
        assertEquals(11, platform.getFingerprintLevel());
    }
}
