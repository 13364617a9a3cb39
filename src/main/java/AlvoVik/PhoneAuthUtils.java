/*
 * Static helpers for the phone-based IB Key flow. They check a mobile TWS challenge against its
 * verifier and admit TWS callbacks only by scheme prefix. They keep a SHA-1 hash of the device
 * UUID under HASHED_1_UUID, which saveHashedUuid writes and hasUuidChanged compares against later.
 * They save and load the encrypted key record in the file "encryptedTestStorage" through
 * IBKeyUtils, and wipe stored state. Failures in saving or loading come back as false or null
 * instead of being thrown. resetStorage leaves the stored UUID hash in place.
 */
package AlvoVik;

import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * Helpers for phone authentication and IB Key storage.
 *
 */
final class PhoneAuthUtils {

    /**
     * Returns true only when the verifier is non-null and equals, ignoring case, the SHA-1 of the
     * challenge digits and the salt, both read as hex. The challenge must not be null, because its
     * characters are read before any other check.
     */
    static boolean verifyTwsChallenge(boolean debug, String challenge, String salt, String verifier, Platform platObj) throws NoSuchAlgorithmException {
        if (debug) platObj.log("IBKey PhoneAuthUtils", 1, "phoneAuthVerifyTWSChallenge() called");

        // verifier was not present, can't hash and verify.
        if(verifier == null) {
            if (debug) platObj.log("IBKey PhoneAuthUtils", 2, " null verifier");
            return false;
        }

        // Every non-digit is dropped before hex decoding, so "12-34 56" is hashed as "123456". Hex
        // letters a to f are dropped too, so only the decimal digits of the challenge take part.
        StringBuilder challengeDigits = new StringBuilder();
        for (char chara : challenge.toCharArray()) {
            if (Character.isDigit(chara)) challengeDigits.append(chara);
        }

        String hashedChallenge = CryptoHelper.hashBytes("SHA-1", new byte[][] {CryptoUtil.fromHex(challengeDigits.toString()), CryptoUtil.fromHex(salt)});
        // Uppercasing only changes what the debug log shows, because the comparison below ignores
        // case.
        hashedChallenge = hashedChallenge.toUpperCase();

        if (debug) platObj.log("IBKey PhoneAuthUtils", 2, "  hashed: " + hashedChallenge);
        if (debug) platObj.log("IBKey PhoneAuthUtils", 2, "verifier: " + verifier);

        // if hashed challenge matches the verifier, we're good
        return verifier.equalsIgnoreCase(hashedChallenge);
    }

    private static String[] allowedSchemes = { "ibtws://", "httws://", "ipadtws://", "atprotws://", "lynxtrader://", "tttws://" };

    // a whitelist validation of TWS callbacks based on what schemes are allowed
    static boolean isAllowedTwsCallback(boolean debug, String callback, Platform platObj) {
        if (debug) platObj.log("IBKey PhoneAuthUtils", 1, "phoneAuthVerifyTWSCallback() called");
        // returns true if the callback starts with one of the schemes we recognize
        for(int schemeItem = 0; schemeItem < allowedSchemes.length; schemeItem++) {
            // The callback must be non-null, or startsWith throws NullPointerException. The first
            // matching scheme returns true, so the order of the array does not matter.
            if(callback.startsWith(allowedSchemes[schemeItem])) {
                return true;
            }
        }
        return false;
    }

    // checks for changed uuid based on the stored hashed UUID from prefs
    static boolean hasUuidChanged(boolean debug, String currentUuid, StorageHelper storage, Platform platObj) throws NoSuchAlgorithmException {

        // get hashed UUID from preferences
        String storedHash = storage.getString("HASHED_1_UUID");
        if (debug) platObj.log("IBKey PhoneAuthUtils", 2, "saved hashed UUID: " + storedHash);
        // no stored hash: report no change
        if(storedHash == null)  {
            // This warning is logged even when debug is off. Returning false means a device that
            // never saved a hash is treated as unchanged, and encryptionMethod is kept.
            platObj.log("IBKey PhoneAuthUtils", 3, "Warning: No hashed UUID saved in preferences");
            return false;
        }

        // compare against the hash of the current UUID
        boolean uuidDifferent = !storedHash.equals(IBKeyUtils.getHash("SHA-1", currentUuid));
        // The current UUID is hashed with the same IBKeyUtils.getHash call that saveHashedUuid
        // uses, and the two hashes are compared exactly. On a mismatch the encryptionMethod key is
        // removed before true is returned, so merely asking the question changes storage.
        if(uuidDifferent) {
            // clear the stored encryption method
            storage.removeKey("encryptionMethod");
        }
        return uuidDifferent;
    }

    /**
     * Replaces any earlier value under HASHED_1_UUID. The boolean from putString is not passed
     * back to the caller.
     */
    static void saveHashedUuid(boolean debug, String currentUuid, StorageHelper storage, Platform platObj) throws NoSuchAlgorithmException {
        // hash the UUID of device
        String hashedUUID = IBKeyUtils.getHash("SHA-1", currentUuid);
        if (debug) platObj.log("IBKey PhoneAuthUtils", 1, "phoneAuthSaveHUUID() called");
        // Save the hashed UUID to preferences
        storage.putString("HASHED_1_UUID", hashedUUID);
    }

    /**
     * accessInfo must contain serialNo, ocraKey and counter, and the counter is stored one higher
     * than received: a counter of 7 is saved as 8. Any exception, including an org.json
     * JSONException for a missing field, is logged and turned into false.
     */
    static boolean saveKeys(boolean debug, String PIN, String uuid, JSONObject accessInfo, Bridge bridge, StorageHelper storage, Platform platObj) {
        if (debug) platObj.log("IBKey PhoneAuthUtils", 2, "phoneAuthSaveKeys() called");
        boolean retVal;
        try {
            IBKeyUtils.storeData(debug, PIN, uuid, "encryptedTestStorage", accessInfo.getString("serialNo"),
                    accessInfo.getString("ocraKey"), accessInfo.getInt("counter") + 1, bridge, storage, platObj);
            retVal = true;
        } catch (Exception e) {
            platObj.logError("IBKey PhoneAuthUtils", "Failed to store data", e);
            retVal = false;
        }

        return retVal;
    }

    // reads the keys and returns null if failed
    static JSONObject readKeys(boolean debug, String PIN, String uuid, Bridge bridge, StorageHelper storage, Platform platObj) {
        if (debug) platObj.log("IBKey PhoneAuthUtils", 2, "phoneAuthReadKeys() called");
            // Starting from null means both an exception and a null result from loadData reach the
            // caller as null. Unlike saveKeys, the failure is logged only when debug is on.
            JSONObject accessInfo = null;
            try {
                accessInfo = IBKeyUtils.loadData(debug,
                                                 PIN,
                                                 uuid,
                                                 "encryptedTestStorage",
                                                 bridge, storage, platObj);
            } catch (Exception e) {
                if (debug) platObj.logError("IBKey PhoneAuthUtils", "Failed to read data", e);
            }

            return accessInfo;
    }

    /**
     * Attempts every removal in turn, so one failed removal never stops the later ones. Returns
     * true only if the file deletion and the removals of PROD_BACKUP_URL, encryptionMethod and
     * IBK_APP_ACTIVATED all succeeded; the other removals are only logged if they fail.
     * HASHED_1_UUID is not removed.
     */
    static boolean resetStorage(boolean debug, StorageHelper store, Bridge br, Platform platObj) {
        platObj.log("IBKey PhoneAuthUtils", 2, "phoneAuthResetStorage() called");
        boolean backupUrlPrefRemoved = store.removeKey("PROD_BACKUP_URL");
        boolean encryptionMethodPrefRemoved = store.removeKey("encryptionMethod");
        boolean hasAssociatedDebitCardPrefRemoved = store.removeKey("HAS_ASSOCIATED_DEBIT_CARD");
        boolean lastReportedAtPrefRemoved = store.removeKey("LAST_REPORTED_AT");
        boolean pushLastSavedAtPrefRemoved = store.removeKey("PUSH_LAST_SAVED_AT");
        boolean debitCardsPrefRemoved = store.removeKey("DEBIT_CARDS");
        boolean appActivatedPrefRemoved = store.removeKey("IBK_APP_ACTIVATED");
        boolean dcMerchantsPrefRemoved = store.removeKey("DC_MERCHANTS");
        boolean bankingAvailablePrefRemoved = store.removeKey("BANKING_AVAILABLE");
        boolean ddAccountsPrefRemoved = store.removeKey("DIRECT_DEBIT_ACCOUNTS");
        boolean ddAvailablePrefRemoved = store.removeKey("DIRECT_DEBIT_AVAILABLE");
        boolean csAccountsPrefRemoved = store.removeKey("CHECK_SCAN_ACCOUNTS");
        boolean csAvailablePrefRemoved = store.removeKey("CHECK_SCAN_AVAILABLE");
        boolean initMessagePrefRemoved = store.removeKey("INIT_MESSAGE");
        boolean hasInitMessagePrefRemoved = store.removeKey("HAS_INIT_MESSAGE");
        // The file is deleted through the Bridge rather than the StorageHelper, using the same
        // file name that saveKeys and readKeys use.
        boolean fileDeleted = br.deleteFile("encryptedTestStorage");

        // Each failure below is logged at level 3 whether or not debug is set.
        if(!fileDeleted) {
            platObj.log("IBKey PhoneAuthUtils", 3, "fileDeleted false");
        }
        if(!backupUrlPrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "backupUrlPrefRemoved false");
        }

        if(!encryptionMethodPrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "encryptionMethodPrefRemoved false");
        }
        if(!hasAssociatedDebitCardPrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "hasAssociatedDebitCardPrefRemoved false");
        }
        if(!lastReportedAtPrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "lastReportedAtPrefRemoved false");
        }
        if(!pushLastSavedAtPrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "pushLastSavedAtPrefRemoved false");
        }
        if(!debitCardsPrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "debitCardsPrefRemoved false");
        }
        if(!appActivatedPrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "appActivatedPrefRemoved false");
        }
        if(!dcMerchantsPrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "dcMerchantsPrefRemoved false");
        }
        if(!bankingAvailablePrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "bankingAvailablePefRemoved false");
        }
        if(!ddAccountsPrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "ddAccountsPrefRemoved false");
        }
        if(!ddAvailablePrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "ddAvailablePrefRemoved false");
        }
        if(!csAccountsPrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "csAccountsPrefRemoved false");
        }
        if(!csAvailablePrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "csAvailablePrefRemoved false");
        }
        if(!initMessagePrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "initMessagePrefRemoved false");
        }
        if(!hasInitMessagePrefRemoved) {
            platObj.log("IBKey PhoneAuthUtils", 3, "hasInitMessagePrefRemoved false");
        }

        // the stored hashed UUID is kept
        return  fileDeleted && backupUrlPrefRemoved && encryptionMethodPrefRemoved && appActivatedPrefRemoved;
    }

    /**
     * Clears only LAST_REPORTED_AT, a key that resetStorage also removes. The result of removeKey
     * is not checked, and the call is always logged because this method takes no debug flag.
     */
    static void resetReportStorage(StorageHelper store, Platform platObj) {
        platObj.log("IBKey PhoneAuthUtils", 2, "phoneAuthResetReportStorage() called");
        store.removeKey("LAST_REPORTED_AT");
    }

    /**
     * Always throws. Making clone public here only turns any clone attempt into a
     * CloneNotSupportedException.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
