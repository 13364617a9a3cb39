/*
 * Encrypts a small JSON record holding an OCRA key, serial number and counter under a key derived
 * from a PIN and a salt, then stores or reloads it through a Bridge file. storeData always
 * encrypts with method 6 and records that number under "encryptionMethod"; loadData reads that
 * number back to rebuild the matching salt, so a load works only after a method has been stored.
 * getSalt builds a SHA-256 hex salt from the method, device build fields and a caller string,
 * while getHash is a separate digest helper.
 */
package AlvoVik;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class IBKeyUtils {
	static void storeData(final boolean logging, final String pin, final String uuid, final String keyName,
						   final String serialNumber, final String ocraKey, final int counter, final Bridge
								   bridge, final StorageHelper storageHelper, final Platform platform) throws
			GeneralSecurityException,UnsupportedEncodingException, JSONException {
		if (logging) {
			platform.log("IBKey Utils", 1, "storeData() start");
		}
		JSONObject dataObj = new JSONObject();

		dataObj.put("ocraKey", ocraKey);
		dataObj.put("serialNo", serialNumber);
		dataObj.put("counter", counter);

		Integer encryptType = storageHelper.getInteger("encryptionMethod");
		if (logging) {
			platform.log("IBKey Utils", 2, "encryption type stored: " + encryptType);
		}

		// Stores always use method 6, so the salt comes only from uuid and not from device build
		// fields.
		String saltSring = IBKeyUtils.getSalt(logging, uuid, 6, platform);

		String setHexEncKey = CryptoHelper.deriveKey(logging, pin, saltSring, platform).toString(16);
		String encryptedContent = CryptoHelper.encrypt(setHexEncKey, dataObj.toString(), saltSring, platform);
		if (logging) {
			platform.log("IBKey Utils", 1, "storeData() encryptedContent ready");
		}

		// The file is written before the method is recorded; if writeFile throws, the stored
		// method keeps its old value.
		bridge.writeFile(keyName, encryptedContent, pin);
		storageHelper.putInt("encryptionMethod", 6);
		if (encryptType != null && encryptType != 6) {
			platform.log("IBKey Utils", 2, "storeData update encryption method; old encrypt: "
					+ encryptType + "; new: 6");
		}
		if (logging) {
			platform.log("IBKey Utils", 2, "Completed storeData fileName: " + keyName);
		}
	}

	static JSONObject loadData(final boolean logging, final String pin, final String uuid, final String keyName,
							   Bridge bridge, final StorageHelper dataStore, final Platform platform) throws
			GeneralSecurityException, UnsupportedEncodingException, JSONException {

		// Returns null rather than throwing when no method was ever stored, as before any
		// storeData call.
		Integer encryptType = dataStore.getInteger("encryptionMethod");
		if(encryptType==null){
			platform.log("IBKey Utils", 3, "No encryptionTypeStored method found: "
					+"encryptionMethod"+" Returning null.");
			return null;
		}

		// Any stored method outside 2 to 6 makes getSalt throw IllegalArgumentException.
		String saltString = IBKeyUtils.getSalt(logging, uuid, encryptType, platform);
		String setHexEncKey = CryptoHelper.deriveKey(logging, pin, saltString, platform).toString(16);

		String dataFileContent = bridge.readFile(keyName);
		if (dataFileContent == null) {
			platform.log("IBKey Utils", 3, "No file by the name of "+keyName+" was found. Returning null.");
			return null;
		}
		JSONObject data = new JSONObject(CryptoHelper.decrypt(setHexEncKey, saltString, dataFileContent, platform));
		// Reached only when decryption and JSON parsing did not throw, so the PIN is passed on
		// only after the record was read.
		platform.savePinIfNeeded(pin);
		return data;
	}

	private static String getSalt(final boolean logging, final String extra, final int encryptionTypeStored, final
	Platform platform) {
		if (logging) {
			platform.log("IBKey Utils", 1, "getSalt() start");
		}
		// The salt layout depends on the stored encryption method.
		String salt;
		if (encryptionTypeStored == 3 || encryptionTypeStored == 2) {
			salt = Build.DISPLAY + "31" + Build.MODEL + "31" + extra;
			platform.log("IBKey Utils", 2, "getSalt salt ; model: " + Build.MODEL + " ; " + Build
					.DISPLAY + " ; encryptionTypeStored: " + encryptionTypeStored);
		} else if (encryptionTypeStored == 5 || encryptionTypeStored == 4) {
			// For methods 4 and 5 the fixed string replaces Build.SERIAL when the platform reports
			// a debit card.
			salt = (
					(platform.hasDebitCard())?"05157df51c35c338":Build.SERIAL
			)+ "31" + extra;
			if (logging) {
				platform.log("IBKey Utils", 2, "getSalt salt v2 ; serial: " + Build.SERIAL + " ; " +
						Build.MODEL + " ; encryptionTypeStored : " + encryptionTypeStored);
			}

		} else if (encryptionTypeStored == 6){
			salt = extra + "31" + extra;
			if (logging) {
				platform.log("IBKey Utils", 2, "getSalt salt v3 ; encryptionTypeStored : " + encryptionTypeStored);
			}

		}else{
			platform.log("IBKey Utils", 4, "getSalt salt invalid; encryptionTypeStored : " + encryptionTypeStored);
			throw new IllegalArgumentException("Invalid Encryption Method parameter");
		}

		byte[] input;
		try {
			// getBytes uses the platform default charset, so non-ASCII build fields or extra
			// change the salt bytes with it.
			input = CryptoUtil.digest("SHA-256", salt.getBytes());
		} catch (NoSuchAlgorithmException e) {
			platform.log("IBKey Utils", 4, "hashSHA256 getHashForAlgo() exception");
			return null;
		}
		// Signum 1 keeps the value positive and toString(16) drops leading zeros, so a digest
		// starting with byte 0x0a yields a string beginning "a" and shorter than 64 characters.
		return new BigInteger(1, input).toString(16);
	}

	/**
	 * Any hashAlgo other than exactly "SHA-1", null included, selects SHA-256; the result is
	 * unpadded lowercase hex, or "0" if the digest comes back null.
	 */
	static String getHash(final String hashAlgo, final String data) throws NoSuchAlgorithmException {
		byte[] dig = null;
		String hash = "0";
		if (hashAlgo != null && hashAlgo.equals("SHA-1")) {
			dig = CryptoUtil.digest("SHA-1", data.getBytes());
		} else {
			dig = CryptoUtil.digest("SHA-256", data.getBytes());
		}

		if (dig != null) {
			hash = new BigInteger(1, dig).toString(16);
		}
		return hash;
	}

}
