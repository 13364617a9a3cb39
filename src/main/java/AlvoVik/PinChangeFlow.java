package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives a PIN change as a chain of calls: checkUuidPinChange, checkKeysPinChange,
 * initializePinChange, srpInit, srpComplete, startOcraInitialization, constructChallengeResponse
 * and then sendPinChange. State passes between steps through session.pendingResponse and
 * session.srp rather than return values. Every failure branch reports one ResultCode and then
 * calls session.sanitizeData().
 */
final class PinChangeFlow {
    private static final String TAG_PIN_CHANGE = "IBKey PIN Change";

    private IbKeyContext session;
    private ServerClient client;

    PinChangeFlow(IbKeyContext session) {
        this.session = session;
        this.client = new ServerClient();
    }

    // --- Encrypt PIN + send pin_change ---

    private void sendPinChange(boolean debug, String username, String currentPassword,
                               String ocraResponse, String newPin,
                               AppLogger logger, PreferenceStore preferences,
                               DeviceInfo storage, ResultListener listener)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (debug) logger.log(TAG_PIN_CHANGE, 1, "sendPinChange() called");

        // pendingResponse must already hold modulus, exponent and serialNo here.
        // startOcraInitialization and checkKeysPinChange fill them in earlier in the chain.
        JSONObject d = session.pendingResponse;
        // The new PIN goes out only in RSA-encrypted form, under the hex modulus and exponent the
        // server sent in GET_PARAMS.
        String newPinEncrypted = SrpCrypto.rsaEncrypt(
                newPin, new BigInteger(d.getString("modulus"), 16),
                new BigInteger(d.getString("exponent"), 16));

        String pinChangeResponse = client.sendPinChangeRequest(debug, IbKeyContext.debugEnabled,
                ocraResponse, newPinEncrypted, d.getString("serialNo"),
                session.mgmtUrl, logger);
        if (debug) logger.log(TAG_PIN_CHANGE, 2, "pin_change response: "
                + pinChangeResponse);

        // Error responses are caught before RESULT is read, so a server error maps to its own code
        // rather than PIN_CHANGE_FAILED.
        if (session.hasErrorInResponse(pinChangeResponse)) {
            ResultCode rc = IbKeyContext.mapErrorCode(
                    session.getErrorFromResponse(pinChangeResponse));
            logger.log(TAG_PIN_CHANGE, 4,
                    "(PIN change) pinChangeResponse: " + pinChangeResponse);
            listener.onResult(rc);
            session.sanitizeData();
        } else {
            // Boolean.parseBoolean is true only for "true" in any case. A missing field (null) or
            // any other text counts as a failed change.
            boolean pinChangeResult = Boolean.parseBoolean(
                    ServerClient.extractField(pinChangeResponse, "RESULT", logger));

            if (!pinChangeResult) {
                logger.log(TAG_PIN_CHANGE, 4,
                        "Server responded that PIN change failed.");
                listener.onResult(ResultCode.PIN_CHANGE_FAILED);
                session.sanitizeData();
                return;
            }

            // After the server accepts the change, storing keys under the new PIN and reporting to
            // the listener are left to Guards.
            Guards guards = new Guards(session);
            guards.saveKeysAsAdditionalUser2(debug, newPin, currentPassword,
                    d, logger, preferences, storage, listener);
        }
    }

    // --- Construct OCRA challenge response ---

    private void constructChallengeResponse(boolean debug, String username, String currentPassword,
                                            String newPin, AppLogger logger,
                                            PreferenceStore preferences, DeviceInfo storage,
                                            ResultListener listener)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (debug) logger.log(TAG_PIN_CHANGE, 1,
                "constructChallengeResponsePINChange() called");

        JSONObject d = session.pendingResponse;
        // The challenge and the hash algorithm result are upper-cased before OCRA generation.
        // Changing the case changes the generated response.
        String challenge = CryptoHelper.decodeChallenge(d.getString("challenge")).toUpperCase();
        String hashAlgo = CryptoHelper.findHashAlgo(d.getString("hashAlgo"),
                new String[]{newPin}).toUpperCase();
        // The counter is passed as lowercase hex without padding, so a stored counter of 26
        // becomes "1a". The ocraKey and counter come from stored keys that checkKeysPinChange
        // copies into pendingResponse.
        String response = OcraCalculator.generate(d.getString("algo"), d.getString("ocraKey"),
                Integer.toHexString(d.getInt("counter")), challenge, hashAlgo, null, null);
        if (debug) logger.log(TAG_PIN_CHANGE, 2,
                "Generated OCRA response: " + response);
        sendPinChange(debug, username, currentPassword, response, newPin,
                logger, preferences, storage, listener);
    }

    // --- OCRA initialization (GET_PARAMS) ---

    private void startOcraInitialization(boolean debug, String username, String currentPassword,
                                         String newPin, AppLogger logger,
                                         PreferenceStore preferences, DeviceInfo storage,
                                         ResultListener listener)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (debug) logger.log(TAG_PIN_CHANGE, 1,
                "startOcraInitializationPINChange() called");

        String ocraInitResponse = client.sendOcraInitRequest(debug, session.mgmtUrl, logger);
        if (debug) logger.log(TAG_PIN_CHANGE, 2,
                "(PIN change) ocraInitializationResponse: " + ocraInitResponse);

        // Fields are copied out of the GET_PARAMS response only when it carries no error.
        if (session.hasErrorInResponse(ocraInitResponse)) {
            ResultCode rc = IbKeyContext.mapErrorCode(
                    session.getErrorFromResponse(ocraInitResponse));
            logger.log(TAG_PIN_CHANGE, 4,
                    "(PIN change) ocraInitializationResponse: " + ocraInitResponse);
            listener.onResult(rc);
            session.sanitizeData();
        } else {
            JSONObject d = session.pendingResponse;
            d.put("algo", ServerClient.extractField(ocraInitResponse, "ALGO", logger));
            d.put("exponent", ServerClient.extractField(ocraInitResponse, "EXPONENT", logger));
            d.put("modulus", ServerClient.extractField(ocraInitResponse, "MODULUS", logger));
            d.put("hashAlgo", ServerClient.extractField(ocraInitResponse, "HASH_ALGO", logger));
            // Spaces are stripped from the challenge before it is stored, so "AB 12" is kept as
            // "AB12".
            d.put("challenge", ServerClient.extractField(ocraInitResponse, "CHALLENGE", logger)
                    .replace(" ", ""));

            if (debug) {
                logger.log(TAG_PIN_CHANGE, 2, "ocra.exponent: "
                        + d.getString("exponent"));
                logger.log(TAG_PIN_CHANGE, 2, "ocra.modulus: "
                        + d.getString("modulus"));
            }

            // sendPinChange parses modulus and exponent as hex BigIntegers, which throws on an
            // empty string. Empty values therefore stop the flow here with
            // MISSING_MODULUS_OR_EXPONENT.
            if (d.getString("modulus") == null || d.getString("modulus").isEmpty()
                    || d.getString("exponent") == null || d.getString("exponent").isEmpty()) {
                logger.log(TAG_PIN_CHANGE, 4,
                        "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
                listener.onResult(ResultCode.MISSING_MODULUS_OR_EXPONENT);
                session.sanitizeData();
            } else {
                constructChallengeResponse(debug, username, currentPassword, newPin,
                        logger, preferences, storage, listener);
            }
        }
    }

    // --- SRP complete ---

    private void srpComplete(boolean debug, boolean verbose, String username,
                             String currentPassword, String newPin, AppLogger logger,
                             PreferenceStore preferences, DeviceInfo storage,
                             ResultListener listener)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (debug) logger.log(TAG_PIN_CHANGE, 1, "srpCompletePINChange() called");

        // The order matters: M2 needs both the session key and M1, so K and M1 must be set before
        // computeM2 runs.
        session.srp.setSessionKey(CryptoHelper.computeHash(session.srp.getUsername(),
                session.srp.getPassword(),
                session.srp.getPrivateA().toString(16), session.srp.getPublicA(),
                session.srp.getSalt(), session.srp.getN(), session.srp.getG(),
                session.srp.getServerB().toString(16), session.srp.getHash()));

        session.srp.setM1(SrpCrypto.computeM1(session.srp.getUsername(),
                session.srp.getPassword(),
                session.srp.getPrivateA().toString(16), session.srp.getPublicA(),
                session.srp.getSalt(), session.srp.getN(), session.srp.getG(),
                session.srp.getServerB().toString(16), session.srp.getHash(), logger));

        session.srp.setM2(SrpCrypto.computeM2(session.srp.getPublicA(),
                session.srp.getSessionKey(),
                session.srp.getM1(), session.srp.getHash(), logger));

        if (debug && verbose) {
            logger.log(TAG_PIN_CHANGE, 2,
                    "SRP username " + logger.getUuidFor(session.srp.getUsername()));
            logger.log(TAG_PIN_CHANGE, 2, "SRP salt " + session.srp.getSalt());
            logger.log(TAG_PIN_CHANGE, 2,
                    "SRP a " + logger.getUuidFor(session.srp.getPrivateA().toString(16)));
            logger.log(TAG_PIN_CHANGE, 2, "SRP A " + session.srp.getPublicA());
            logger.log(TAG_PIN_CHANGE, 2,
                    "SRP B " + session.srp.getServerB().toString(16));
            logger.log(TAG_PIN_CHANGE, 2, "SRP K "
                    + logger.getUuidFor(session.srp.getSessionKey().toString()));
            logger.log(TAG_PIN_CHANGE, 2,
                    "SRP M1 " + session.srp.getM1().toString(16));
            logger.log(TAG_PIN_CHANGE, 2,
                    "SRP M2 Client " + session.srp.getM2().toString(16));
        }

        // Only M1, as hex, is sent to complete authentication. The private value a and the key K
        // stay on the client.
        String completeAuthResponse = client.completeAuth(debug, verbose,
                session.srp.getM1().toString(16), session.recoveryAuthUrl, logger);

        if (session.hasErrorInResponse(completeAuthResponse)) {
            ResultCode rc = IbKeyContext.mapErrorCode(
                    session.getErrorFromResponse(completeAuthResponse));
            logger.log(TAG_PIN_CHANGE, 4,
                    "(PIN change) httpCompleteAuthResponse: " + completeAuthResponse);
            listener.onResult(rc);
            session.sanitizeData();
            return;
        }

        if (debug) logger.log(TAG_PIN_CHANGE, 2,
                "httpCompleteAuthResponse: " + completeAuthResponse);

        // The max-login flag is checked before M2, so a locked account reports MAX_LOGINS_REACHED
        // rather than M1_REJECTED.
        if (ServerClient.hasField(completeAuthResponse, "reached_max_login", logger)
                && Boolean.parseBoolean(ServerClient.extractField(completeAuthResponse,
                        "reached_max_login", logger))) {
            logger.log(TAG_PIN_CHANGE, 4,
                    "Reached max login for " + logger.getUuidFor(session.srp.getUsername())
                    + "when attempting to COMPLETEAUTH");
            listener.onResult(ResultCode.MAX_LOGINS_REACHED);
            session.sanitizeData();
            return;
        }

        // An M2 field holding the text "null" (in any case) is how this response marks a rejected
        // M1.
        if (ServerClient.hasField(completeAuthResponse, "M2", logger)
                && ServerClient.extractField(completeAuthResponse, "M2", logger)
                .equalsIgnoreCase("null")) {
            logger.log(TAG_PIN_CHANGE, 4, "Server rejected our M1");
            listener.onResult(ResultCode.M1_REJECTED);
            session.sanitizeData();
        } else {
            String httpM2 = ServerClient.extractField(completeAuthResponse, "M2", logger);
            // The server's proof is checked against one derived from A, K and M1. The PIN steps
            // run only after it matches.
            if (!SrpCrypto.verifyServerProof(completeAuthResponse, session.srp.getPublicA(),
                    session.srp.getSessionKey(), session.srp.getM1(), session.srp.getHash(),
                    logger)) {
                logger.log(TAG_PIN_CHANGE, 4,
                        "verifyM2 failed, server and client M2 do not match.");
                logger.log(TAG_PIN_CHANGE, 4, "Server M2: " + httpM2);
                logger.log(TAG_PIN_CHANGE, 4,
                        "Client M2: " + session.srp.getClientM2());
                listener.onResult(ResultCode.CLIENT_SERVER_M2_MISMATCH);
                session.sanitizeData();
            } else {
                logger.log(TAG_PIN_CHANGE, 2, "Server M2 verified successfully.");
                // This wrapper logs success before passing it on. On failure it also sanitizes
                // session data.
                startOcraInitialization(debug, username, currentPassword, newPin,
                        logger, preferences, storage, new ResultListener() {
                            @Override
                            public void onResult(boolean value) {
                                logger.log(TAG_PIN_CHANGE, 2,
                                        "PIN change successful srpComplete.");
                                listener.onResult(true);
                            }

                            @Override
                            public void onResult(ResultCode rc) {
                                listener.onResult(rc);
                                session.sanitizeData();
                            }
                        });
            }
        }
    }

    // --- SRP init ---

    private void srpInit(boolean debug, boolean verbose, String username,
                         String currentPassword, String currentPin, String newPin,
                         String newPinConfirm, AppLogger logger,
                         PreferenceStore preferences, DeviceInfo storage,
                         ResultListener listener)
            throws UnsupportedEncodingException, InterruptedException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        if (debug) logger.log(TAG_PIN_CHANGE, 1, "srpInitPINChange() called");

        // Each call draws a fresh 256-bit private a, and A is g^a mod N in the default group,
        // stored as hex.
        session.srp.setUsername(username);
        session.srp.setPassword(currentPassword);
        session.srp.setPrivateA(new BigInteger(256, new SecureRandom()));
        session.srp.setPublicA(SrpCrypto.modPowHex(session.srp.getPrivateA(),
                SrpConstants.defaultGroup.generator, SrpConstants.defaultGroup.prime));

        String httpAuthResponse = client.sendAuthInit(debug, verbose, username,
                session.srp.getPublicA(), session.recoveryAuthUrl, logger);
        if (debug) logger.log(TAG_PIN_CHANGE, 2,
                "(PIN change) httpAuthResponse: " + httpAuthResponse);

        if (session.hasErrorInResponse(httpAuthResponse)) {
            ResultCode rc = IbKeyContext.mapErrorCode(
                    session.getErrorFromResponse(httpAuthResponse));
            logger.log(TAG_PIN_CHANGE, 4,
                    "(PIN change) httpAuthResponse: " + httpAuthResponse);
            listener.onResult(rc);
            session.sanitizeData();
        } else {
            // All four of hash, N, g and proto must equal the client's current values. Any
            // difference stores the server's values and starts SRP init again.
            if (!session.srp.getHash().equals(
                    ServerClient.extractField(httpAuthResponse, "hash", logger))
                    || !session.srp.getN().equals(
                    ServerClient.extractField(httpAuthResponse, "N", logger))
                    || !session.srp.getG().equals(
                    ServerClient.extractField(httpAuthResponse, "g", logger))
                    || !session.srp.getProto().equals(
                    ServerClient.extractField(httpAuthResponse, "proto", logger))) {
                // try again because server-sent parameters do not match client's expectation
                logger.log(TAG_PIN_CHANGE, 2,
                        "server values did not match with defaults, calling srpInit() again for try: "
                        + session.retryCount);
                session.srp.setHash(ServerClient.extractField(httpAuthResponse, "hash", logger));
                session.srp.setN(ServerClient.extractField(httpAuthResponse, "N", logger));
                session.srp.setG(ServerClient.extractField(httpAuthResponse, "g", logger));
                session.srp.setProto(ServerClient.extractField(httpAuthResponse, "proto", logger));
                // Waits one second between attempts.
                TimeUnit.SECONDS.sleep(1L);
                // Recursion continues while session.retryCount is below 5. initializePinChange
                // sets it to 0 before the first call, and this method does not change it.
                if (session.retryCount < 5) {
                    srpInit(debug, verbose, username, currentPassword, currentPin,
                            newPin, newPinConfirm, logger, preferences, storage, listener);
                    return;
                } else {
                    logger.log(TAG_PIN_CHANGE, 4,
                            "srpInitPINChange() was called too many times. Executing callback.fail()");
                    listener.onResult(ResultCode.SRPINIT_LOOP_SAFEGUARD);
                    session.sanitizeData();
                    return;
                }
            }
            logger.log(TAG_PIN_CHANGE, 2, "long passwords enabled: "
                    + Boolean.parseBoolean(ServerClient.extractField(httpAuthResponse, "lp",
                    logger)));
            // When the server reports long passwords off, the password is cut to its first 8
            // characters before srpComplete hashes it. For example, "abcdefghij" becomes
            // "abcdefgh".
            if (!Boolean.parseBoolean(ServerClient.extractField(httpAuthResponse, "lp", logger))
                    && session.srp.getPassword().length() > 8) {
                session.srp.setPassword(session.srp.getPassword().substring(0, 8));
            }
            // B arrives as hex, and the salt is kept as the server's string.
            session.srp.setServerB(new BigInteger(
                    ServerClient.extractField(httpAuthResponse, "B", logger), 16));
            session.srp.setSalt(ServerClient.extractField(httpAuthResponse, "s", logger));
            srpComplete(debug, verbose, currentPin, newPin, newPinConfirm,
                    logger, preferences, storage, listener);
        }
    }

    // --- initializePINChange: network and CHANGE_PIN checks ---

    private void initializePinChange(boolean debug, boolean verbose, String username,
                                     String currentPassword, String currentPin,
                                     String newPin, String newPinConfirm,
                                     Environment serverEnv, AppLogger logger,
                                     PreferenceStore preferences, DeviceInfo storage,
                                     ResultListener listener)
            throws UnsupportedEncodingException, InterruptedException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        if (debug) logger.log(TAG_PIN_CHANGE, 1,
                "initializePINChange() called");

        // With no server environment, the flow stops before any network check or request.
        if (serverEnv == null) {
            logger.log(TAG_PIN_CHANGE, 4,
                    "initializePINChange(): No Server Environment.");
            listener.onResult(ResultCode.NO_SERVER_ENVIRONMENT);
            session.sanitizeData();
            return;
        }

        // The network and CHANGE_PIN guards report their own failure to the listener, so a false
        // result just returns here.
        if (!Guards.checkNetwork(logger, listener)) return;

        if (!Guards.checkPinChangeAllowed(debug, "CHANGE_PIN", logger, client, session, listener)) {
            return;
        }

        // Resets the loop safeguard that srpInit reads before it recurses.
        session.retryCount = 0;
        srpInit(debug, verbose, username, currentPassword,
                currentPin, newPin, newPinConfirm, logger, preferences, storage, listener);
    }

    // --- Read stored keys, then initialize the PIN change ---

    private void checkKeysPinChange(boolean debug, boolean verbose, String username,
                                    String currentPassword, String currentPin,
                                    String newPin, String newPinConfirm,
                                    AppLogger logger, PreferenceStore preferences,
                                    ResultListener listener)
            throws UnsupportedEncodingException, InterruptedException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        if (debug) logger.log(TAG_PIN_CHANGE, 1,
                "checkKeysPINChange() called for additional user");

        DeviceInfo storage = session.storage;
        // A null result means the stored keys could not be read with the PINs given, and the flow
        // ends with FAILED_TO_READ_DATA.
        JSONObject keysData = RequestHelper.readKeys(debug, currentPin, newPin,
                storage, preferences, logger);

        if (keysData != null) {
            // ocraKey, serialNo and counter must be in pendingResponse before initialization. The
            // OCRA response and the pin_change request read them from there.
            session.pendingResponse.put("ocraKey", keysData.get("ocraKey"));
            session.pendingResponse.put("serialNo", keysData.get("serialNo"));
            session.pendingResponse.put("counter", keysData.get("counter"));
            // The result from the inner steps is converted here. Success is reported only after
            // Guards.checkActivated passes.
            initializePinChange(debug, verbose, username, currentPassword,
                    currentPin, newPin, newPinConfirm, session.clientInfo,
                    logger, preferences, storage, new ResultListener() {
                        @Override
                        public void onResult(boolean value) {
                            if (debug) logger.log(TAG_PIN_CHANGE, 2,
                                    "Converting StartReturn result to FinishReturn result");
                            // When the activation check fails, this returns without calling
                            // listener.onResult(true) or sanitizing.
                            if (!Guards.checkActivated(debug, logger, session,
                                    storage, listener)) {
                                return;
                            }
                            listener.onResult(true);
                            session.sanitizeData();
                        }

                        @Override
                        public void onResult(ResultCode rc) {
                            listener.onResult(rc);
                            session.sanitizeData();
                        }
                    });
        } else {
            listener.onResult(ResultCode.FAILED_TO_READ_DATA);
            session.sanitizeData();
        }
    }

    // --- Entry point: UUID check, then the key check ---

    void checkUuidPinChange(boolean debug, boolean verbose, String username,
                            String currentPassword, String currentPin,
                            String newPin, String newPinConfirm,
                            AppLogger logger, DeviceInfo storage,
                            ResultListener listener) {
        try {
            if (debug) logger.log(TAG_PIN_CHANGE, 1, "checkUUIDPINChange() called ");
            PreferenceStore preferences = session.preferences;
            // A true result means the UUID is unchanged and the flow may go on. When it returns
            // false, this method reports nothing itself.
            if (Guards.checkUuidChanged(debug, newPin, logger, session,
                    preferences, listener)) {
                logger.log(TAG_PIN_CHANGE, 2,
                        "UUID not changed, proceeding to call checkKeysPINChange()");
                checkKeysPinChange(debug, verbose, username, currentPassword,
                        currentPin, newPin, newPinConfirm, logger, preferences, listener);
            }
        } catch (Exception e) {
            logger.log(TAG_PIN_CHANGE, 4,
                    "checkUUIDPINChange() hit an exception in execution");
            logger.logError(TAG_PIN_CHANGE, "Exception: ", e);
            listener.onResult(ResultCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * Copies are refused, so this flow's session and client references cannot be duplicated
     * through clone.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
