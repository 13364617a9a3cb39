package com.ib.banking.persistent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import com.ib.banking.app.BankingApp;
import com.ib.platform.PlatformRegistry;

import AlvoVik.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The PIN kept for fingerprint use: saved with IB Key's keys, encrypted in the keystore. */
@RunWith(RobolectricTestRunner.class)
public class BankingKeyStoreAccessorTest {

    @Test
    public void pinSavedForFingerprint() throws Exception {
        BankingApp app = BankingApp.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);

        // IB Key saves its keys under the PIN; the platform keeps the PIN for the fingerprint path
        Platform platform = PlatformRegistry.getAccessor().getAccessor();
        assertTrue(platform.saveValue("keys", "data", "1234"));
        assertNotEquals("1234", platform.getString("encryptedAccess"));
        assertEquals("1234", BankingKeyStoreAccessor.readEncryptedPin(platform));
        assertTrue(BankingKeyStoreAccessor.getInstance().isEnrolled());
        assertEquals(11, platform.getCounter());
    }
}
