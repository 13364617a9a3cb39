/*
 * Changes the PIN of a stored key set in several steps. It reads the keys with the current PIN,
 * then proves the user's password to the recovery server with SRP, then answers a one-time OCRA
 * challenge with a hash of the new PIN, and finally sends the new PIN RSA-encrypted to the
 * management server. session.pendingResponse gathers the stored OCRA key, serial number and
 * counter plus the server's OCRA and RSA parameters, while session.session carries the SRP values
 * from srpInit into srpComplete. Two wrapping listeners, one built in checkKeysPinChange and one
 * in srpComplete, stand between the caller's listener and the final outcome. Any exception thrown
 * along the chain lands in checkUuidPinChange's catch and is reported as ErrorCode.ERROR.
 */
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
 * session.session rather than return values. Every failure branch reports one ErrorCode and then
 * calls session.sanitizeData().
 */
final class PinChangeFlow {
    /**
     * Every log line of this flow is written under this tag.
     */
    private static final String TAG_PIN_CHANGE = "IBKey PIN Change";

    /**
     * Shared with the IBKeyCore calls. It holds the URLs, environment, preferences and storage,
     * the SRP retry counter, the JSON map pendingResponse that steps fill for later steps, and the
     * SRP state in its own session field; most failure branches call sanitizeData on it after
     * reporting.
     */
    private IbKeyContext session;
    /**
     * Created once per flow in the constructor. All requests of the PIN change go through it: SRP
     * requests to session.recoveryAuthUrl, and GET_PARAMS and pin_change requests to
     * session.mgmtUrl.
     */
    private ServerApi client;

    PinChangeFlow(IbKeyContext session) {
        this.session = session;
        this.client = new ServerApi();
    }

    // --- Encrypt PIN + send pin_change ---

    private void sendPinChange(boolean debug, String currentPin, String uuid,
                               String ocraResponse, String newPin,
                               Platform platform, StorageHelper preferences,
                               Bridge storage, ResultListener listener)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (debug) platform.log(TAG_PIN_CHANGE, 1, "sendPinChange() called");

        // Holds serialNo from checkKeysPinChange and modulus and exponent from
        // startOcraInitialization; a missing key makes getString throw JSONException, which ends
        // in checkUuidPinChange's catch.
        JSONObject d = session.pendingResponse;
        // The server's RSA public key arrives as hex text and is parsed base 16, so an exponent of
        // "10001" becomes 65537; only the new PIN is encrypted and sent in this request.
        String newPinEncrypted = SrpCrypto.rsaEncrypt(
                newPin, new BigInteger(d.getString("modulus"), 16),
                new BigInteger(d.getString("exponent"), 16));

        // The OCRA response comes from constructChallengeResponse, and serialNo comes from the
        // stored keys read in checkKeysPinChange.
        String pinChangeResponse = client.sendPinChangeRequest(debug, IbKeyContext.debugEnabled,
                ocraResponse, newPinEncrypted, d.getString("serialNo"),
                session.mgmtUrl, platform);
        if (debug) platform.log(TAG_PIN_CHANGE, 2, "pin_change response: "
                + pinChangeResponse);

        // A server-side error is mapped to an ErrorCode and the flow stops before any keys are
        // saved under the new PIN.
        if (session.hasErrorInResponse(pinChangeResponse)) {
            ErrorCode rc = IbKeyContext.mapErrorCode(
                    session.getErrorFromResponse(pinChangeResponse));
            // Error branches log the full response at this level whether or not debug is on.
            platform.log(TAG_PIN_CHANGE, 4,
                    "(PIN change) pinChangeResponse: " + pinChangeResponse);
            listener.onResponse(rc);
            session.sanitizeData();
        } else {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so any other
            // RESULT value, including null, is treated as a failed change.
            boolean pinChangeResult = Boolean.parseBoolean(
                    ServerApi.extractValue(pinChangeResponse, "RESULT", platform));

            if (!pinChangeResult) {
                platform.log(TAG_PIN_CHANGE, 4,
                        "Server responded that PIN change failed.");
                listener.onResponse(ErrorCode.PIN_CHANGE_FAILED);
                session.sanitizeData();
                return;
            }

            // After the server accepts the change, storing keys under the new PIN and reporting to
            // the listener are left to IBKeyCore.
            IBKeyCore core = new IBKeyCore(session);
            // Only reached after the server confirmed the change; the listener here is the wrapper
            // built in srpComplete, so its onResult and onResponse are invoked from inside
            // IBKeyCore.
            core.saveKeysAsAdditionalUser(debug, newPin, uuid,
                    d, platform, preferences, storage, listener);
        }
    }

    // --- Construct OCRA challenge response ---

    private void constructChallengeResponse(boolean debug, String currentPin, String uuid,
                                            String newPin, Platform platform,
                                            StorageHelper preferences, Bridge storage,
                                            ResultListener listener)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (debug) platform.log(TAG_PIN_CHANGE, 1,
                "constructChallengeResponsePINChange() called");

        // Reads values gathered by earlier steps: challenge, hashAlgo and algo from GET_PARAMS,
        // and ocraKey and counter from the stored keys.
        JSONObject d = session.pendingResponse;
        // The challenge and the hashed PIN are upper-cased before OCRA generation.
        // Changing the case changes the generated response.
        String challenge = CryptoHelper.hashHex(d.getString("challenge")).toUpperCase();
        // The PIN fed into OCRA is the new PIN, not the current one, hashed with the server-chosen
        // hashAlgo.
        String hashedPin = CryptoHelper.hashStrings(d.getString("hashAlgo"),
                new String[]{newPin}).toUpperCase();
        // The counter is passed as lower-case hex without padding, so a stored counter of 26
        // becomes "1a"; the two trailing nulls pass no value for the last two OCRA inputs.
        String response = OcraCalculator.calculate(d.getString("algo"), d.getString("ocraKey"),
                Integer.toHexString(d.getInt("counter")), challenge, hashedPin, null, null);
        if (debug) platform.log(TAG_PIN_CHANGE, 2,
                "Generated OCRA response: " + response);
        // The response goes on to sendPinChange together with the new PIN, which is encrypted
        // there.
        sendPinChange(debug, currentPin, uuid, response, newPin,
                platform, preferences, storage, listener);
    }

    // --- OCRA initialization (GET_PARAMS) ---

    private void startOcraInitialization(boolean debug, String currentPin, String uuid,
                                         String newPin, Platform platform,
                                         StorageHelper preferences, Bridge storage,
                                         ResultListener listener)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (debug) platform.log(TAG_PIN_CHANGE, 1,
                "startOcraInitializationPINChange() called");

        // GET_PARAMS is fetched from the management URL, not the SRP URL, and supplies both the
        // OCRA parameters and the RSA key used for the new PIN.
        String ocraInitResponse = client.fetchOcraInit(debug, session.mgmtUrl, platform);
        if (debug) platform.log(TAG_PIN_CHANGE, 2,
                "(PIN change) ocraInitializationResponse: " + ocraInitResponse);

        if (session.hasErrorInResponse(ocraInitResponse)) {
            ErrorCode rc = IbKeyContext.mapErrorCode(
                    session.getErrorFromResponse(ocraInitResponse));
            platform.log(TAG_PIN_CHANGE, 4,
                    "(PIN change) ocraInitializationResponse: " + ocraInitResponse);
            listener.onResponse(rc);
            session.sanitizeData();
        } else {
            // Values are written into pendingResponse instead of being returned, because the later
            // steps read them from there.
            JSONObject d = session.pendingResponse;
            d.put("algo", ServerApi.extractValue(ocraInitResponse, "ALGO", platform));
            d.put("exponent", ServerApi.extractValue(ocraInitResponse, "EXPONENT", platform));
            d.put("modulus", ServerApi.extractValue(ocraInitResponse, "MODULUS", platform));
            d.put("hashAlgo", ServerApi.extractValue(ocraInitResponse, "HASH_ALGO", platform));
            // Spaces inside the challenge are removed, so "12 34" is stored as "1234" before it is
            // hashed in constructChallengeResponse.
            d.put("challenge", ServerApi.extractValue(ocraInitResponse, "CHALLENGE", platform)
                    .replace(" ", ""));

            if (debug) {
                platform.log(TAG_PIN_CHANGE, 2, "ocra.exponent: "
                        + d.getString("exponent"));
                platform.log(TAG_PIN_CHANGE, 2, "ocra.modulus: "
                        + d.getString("modulus"));
            }

            // Empty key parts are rejected here, before any OCRA or RSA work starts.
            if (d.getString("modulus") == null || d.getString("modulus").isEmpty()
                    || d.getString("exponent") == null || d.getString("exponent").isEmpty()) {
                platform.log(TAG_PIN_CHANGE, 4,
                        "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
                listener.onResponse(ErrorCode.MISSING_MODULUS_OR_EXPONENT);
                session.sanitizeData();
            } else {
                constructChallengeResponse(debug, currentPin, uuid, newPin,
                        platform, preferences, storage, listener);
            }
        }
    }

    // --- SRP complete ---

    private void srpComplete(boolean debug, boolean verbose, String currentPin,
                             String uuid, String newPin, Platform platform,
                             StorageHelper preferences, Bridge storage,
                             ResultListener listener)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (debug) platform.log(TAG_PIN_CHANGE, 1, "srpCompletePINChange() called");

        // K is derived from the password and both sides' values, with a and B passed as hex text.
        // It must be stored before computeM2 below, which reads it back from the session.
        session.session.setSessionKey(CryptoHelper.deriveSessionKey(session.session.getUsername(),
                session.session.getPassword(),
                session.session.getPrivateA().toString(16), session.session.getPublicA(),
                session.session.getSalt(), session.session.getModulus(), session.session.getGenerator(),
                session.session.getServerB().toString(16), session.session.getHashAlgo()));

        // M1, the client's proof, is computed from the same inputs as K and is the only SRP proof
        // sent to the server.
        session.session.setM1(SrpCrypto.computeM1(session.session.getUsername(),
                session.session.getPassword(),
                session.session.getPrivateA().toString(16), session.session.getPublicA(),
                session.session.getSalt(), session.session.getModulus(), session.session.getGenerator(),
                session.session.getServerB().toString(16), session.session.getHashAlgo(), platform));

        // M2 is the proof the server is expected to return; it is stored in the session and logged
        // if the server's proof does not match.
        session.session.setM2(SrpCrypto.computeM2(session.session.getPublicA(),
                session.session.getSessionKey(),
                session.session.getM1(), session.session.getHashAlgo(), platform));

        // Verbose output passes the username, a and K through platform.hash, while salt, A, B, M1
        // and M2 are logged as they are.
        if (debug && verbose) {
            platform.log(TAG_PIN_CHANGE, 2,
                    "SRP username " + platform.hash(session.session.getUsername()));
            platform.log(TAG_PIN_CHANGE, 2, "SRP salt " + session.session.getSalt());
            platform.log(TAG_PIN_CHANGE, 2,
                    "SRP a " + platform.hash(session.session.getPrivateA().toString(16)));
            platform.log(TAG_PIN_CHANGE, 2, "SRP A " + session.session.getPublicA());
            platform.log(TAG_PIN_CHANGE, 2,
                    "SRP B " + session.session.getServerB().toString(16));
            platform.log(TAG_PIN_CHANGE, 2, "SRP K "
                    + platform.hash(session.session.getSessionKey().toString()));
            platform.log(TAG_PIN_CHANGE, 2,
                    "SRP M1 " + session.session.getM1().toString(16));
            platform.log(TAG_PIN_CHANGE, 2,
                    "SRP M2 Client " + session.session.getM2().toString(16));
        }

        // Only M1 is sent, to the same recovery URL that srpInit used.
        String completeAuthResponse = client.sendSrpComplete(debug, verbose,
                session.session.getM1().toString(16), session.recoveryAuthUrl, platform);

        if (session.hasErrorInResponse(completeAuthResponse)) {
            ErrorCode rc = IbKeyContext.mapErrorCode(
                    session.getErrorFromResponse(completeAuthResponse));
            platform.log(TAG_PIN_CHANGE, 4,
                    "(PIN change) httpCompleteAuthResponse: " + completeAuthResponse);
            listener.onResponse(rc);
            session.sanitizeData();
            return;
        }

        // The response is logged only after the error check, and only with debug on.
        if (debug) platform.log(TAG_PIN_CHANGE, 2,
                "httpCompleteAuthResponse: " + completeAuthResponse);

        // The max-login flag counts only when it is present and parses as true; otherwise the code
        // goes on to the M2 checks.
        if (ServerApi.hasValue(completeAuthResponse, "reached_max_login", platform)
                && Boolean.parseBoolean(ServerApi.extractValue(completeAuthResponse,
                        "reached_max_login", platform))) {
            platform.log(TAG_PIN_CHANGE, 4,
                    "Reached max login for " + platform.hash(session.session.getUsername())
                    + "when attempting to COMPLETEAUTH");
            listener.onResponse(ErrorCode.MAX_LOGINS_REACHED);
            session.sanitizeData();
            return;
        }

        // A literal M2 of "null" in any letter case means the server refused M1, and that is
        // reported without attempting verification.
        if (ServerApi.hasValue(completeAuthResponse, "M2", platform)
                && ServerApi.extractValue(completeAuthResponse, "M2", platform)
                .equalsIgnoreCase("null")) {
            platform.log(TAG_PIN_CHANGE, 4, "Server rejected our M1");
            listener.onResponse(ErrorCode.M1_REJECTED);
            session.sanitizeData();
        } else {
            String httpM2 = ServerApi.extractValue(completeAuthResponse, "M2", platform);
            // verifyServerProof gets the whole response together with A, K and M1 and decides
            // whether the server's M2 fits; on false the change stops before any OCRA request.
            if (!SrpCrypto.verifyServerProof(completeAuthResponse, session.session.getPublicA(),
                    session.session.getSessionKey(), session.session.getM1(), session.session.getHashAlgo(),
                    platform)) {
                platform.log(TAG_PIN_CHANGE, 4,
                        "verifyM2 failed, server and client M2 do not match.");
                platform.log(TAG_PIN_CHANGE, 4, "Server M2: " + httpM2);
                platform.log(TAG_PIN_CHANGE, 4,
                        "Client M2: " + session.session.getM2());
                listener.onResponse(ErrorCode.CLIENT_SERVER_M2_MISMATCH);
                session.sanitizeData();
            } else {
                // Written even when debug is off.
                platform.log(TAG_PIN_CHANGE, 2, "Server M2 verified successfully.");
                // This wrapper logs success and reports true upward, and on any error it reports
                // the code and sanitizes the session. The GET_PARAMS, pin_change and key-saving
                // steps all report through it.
                startOcraInitialization(debug, currentPin, uuid, newPin,
                        platform, preferences, storage, new ResultListener() {
                            @Override
                            public void onResult(boolean value) {
                                platform.log(TAG_PIN_CHANGE, 2,
                                        "PIN change successful srpComplete.");
                                listener.onResult(true);
                            }

                            @Override
                            public void onResponse(ErrorCode rc) {
                                listener.onResponse(rc);
                                session.sanitizeData();
                            }
                        });
            }
        }
    }

    // --- SRP init ---

    private void srpInit(boolean debug, boolean verbose, String username,
                         String currentPassword, String currentPin, String uuid,
                         String newPin, Platform platform,
                         StorageHelper preferences, Bridge storage,
                         ResultListener listener)
            throws UnsupportedEncodingException, InterruptedException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        if (debug) platform.log(TAG_PIN_CHANGE, 1, "srpInitPINChange() called");

        // Credentials are stored first because srpComplete derives K and M1 from the session, not
        // from its parameters.
        session.session.setUsername(username);
        session.session.setPassword(currentPassword);
        // The private value a is a fresh random number below 2^256 on every call, including
        // retries. A is computed from it with SrpSession.defaultGroup's generator and modulus.
        session.session.setPrivateA(new BigInteger(256, new SecureRandom()));
        session.session.setPublicA(SrpCrypto.modPowHex(session.session.getPrivateA(),
                SrpSession.defaultGroup.generator, SrpSession.defaultGroup.modulus));

        // The first request sends only the username and A.
        String httpAuthResponse = client.sendSrpInit(debug, verbose, username,
                session.session.getPublicA(), session.recoveryAuthUrl, platform);
        if (debug) platform.log(TAG_PIN_CHANGE, 2,
                "(PIN change) httpAuthResponse: " + httpAuthResponse);

        if (session.hasErrorInResponse(httpAuthResponse)) {
            ErrorCode rc = IbKeyContext.mapErrorCode(
                    session.getErrorFromResponse(httpAuthResponse));
            platform.log(TAG_PIN_CHANGE, 4,
                    "(PIN change) httpAuthResponse: " + httpAuthResponse);
            listener.onResponse(rc);
            session.sanitizeData();
        } else {
            // The session's hash, N, g and protocol must be set before the first call, because
            // equals is called on them. Any difference adopts all four server values and restarts
            // with a new a.
            if (!session.session.getHashAlgo().equals(
                    ServerApi.extractValue(httpAuthResponse, "hash", platform))
                    || !session.session.getModulus().equals(
                    ServerApi.extractValue(httpAuthResponse, "N", platform))
                    || !session.session.getGenerator().equals(
                    ServerApi.extractValue(httpAuthResponse, "g", platform))
                    || !session.session.getProtocol().equals(
                    ServerApi.extractValue(httpAuthResponse, "proto", platform))) {
                // try again because server-sent parameters do not match client's expectation
                platform.log(TAG_PIN_CHANGE, 2,
                        "server values did not match with defaults, calling srpInit() again for try: "
                        + session.retryCount);
                session.session.setHashAlgo(ServerApi.extractValue(httpAuthResponse, "hash", platform));
                session.session.setModulus(ServerApi.extractValue(httpAuthResponse, "N", platform));
                session.session.setGenerator(ServerApi.extractValue(httpAuthResponse, "g", platform));
                session.session.setProtocol(ServerApi.extractValue(httpAuthResponse, "proto", platform));
                // The one-second wait blocks the calling thread and happens before the retry limit
                // is checked, so even the final failing pass waits. An interrupt here throws
                // InterruptedException up to checkUuidPinChange.
                TimeUnit.SECONDS.sleep(1L);
                // Retries continue only while session.retryCount is below 5; initializePinChange
                // resets it to 0 before the first call.
                if (session.retryCount < 5) {
                    srpInit(debug, verbose, username, currentPassword, currentPin,
                            uuid, newPin, platform, preferences, storage, listener);
                    return;
                } else {
                    platform.log(TAG_PIN_CHANGE, 4,
                            "srpInitPINChange() was called too many times. Executing callback.fail()");
                    listener.onResponse(ErrorCode.SRPINIT_LOOP_SAFEGUARD);
                    session.sanitizeData();
                    return;
                }
            }
            platform.log(TAG_PIN_CHANGE, 2, "long passwords enabled: "
                    + Boolean.parseBoolean(ServerApi.extractValue(httpAuthResponse, "lp",
                    platform)));
            // Without the server's long-password flag, a password over 8 characters is cut to its
            // first 8, so "abcdefghij" becomes "abcdefgh". This runs before srpComplete, so K and
            // M1 use the shortened value.
            if (!Boolean.parseBoolean(ServerApi.extractValue(httpAuthResponse, "lp", platform))
                    && session.session.getPassword().length() > 8) {
                session.session.setPassword(session.session.getPassword().substring(0, 8));
            }
            // B arrives as hex and is parsed base 16; the salt is kept as the server's text.
            session.session.setServerB(new BigInteger(
                    ServerApi.extractValue(httpAuthResponse, "B", platform), 16));
            session.session.setSalt(ServerApi.extractValue(httpAuthResponse, "s", platform));
            // srpComplete is reached only when the server's parameters matched the session's.
            srpComplete(debug, verbose, currentPin, uuid, newPin,
                    platform, preferences, storage, listener);
        }
    }

    // --- initializePINChange: network and CHANGE_PIN checks ---

    private void initializePinChange(boolean debug, boolean verbose, String username,
                                     String currentPassword, String currentPin,
                                     String uuid, String newPin,
                                     Environment serverEnv, Platform platform,
                                     StorageHelper preferences, Bridge storage,
                                     ResultListener listener)
            throws UnsupportedEncodingException, InterruptedException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        if (debug) platform.log(TAG_PIN_CHANGE, 1,
                "initializePINChange() called");

        // Checked before any network access.
        if (serverEnv == null) {
            platform.log(TAG_PIN_CHANGE, 4,
                    "initializePINChange(): No Server Environment.");
            listener.onResponse(ErrorCode.NO_SERVER_ENVIRONMENT);
            session.sanitizeData();
            return;
        }

        // When checkNetwork or runInit returns false, this method returns without calling the
        // listener or sanitizeData itself; both calls receive the listener.
        if (!IBKeyCore.checkNetwork(platform, listener)) return;

        // runInit gets the "CHANGE_PIN" operation name together with the shared client and
        // session.
        if (!IBKeyCore.runInit(debug, "CHANGE_PIN", platform, client, session, listener)) {
            return;
        }

        // Resetting here makes the five-try limit in srpInit apply to each PIN change separately.
        session.retryCount = 0;
        srpInit(debug, verbose, username, currentPassword,
                currentPin, uuid, newPin, platform, preferences, storage, listener);
    }

    // --- Read stored keys, then initialize the PIN change ---

    private void checkKeysPinChange(boolean debug, boolean verbose, String username,
                                    String currentPassword, String currentPin,
                                    String uuid, String newPin,
                                    Platform platform, StorageHelper preferences,
                                    ResultListener listener)
            throws UnsupportedEncodingException, InterruptedException,
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        if (debug) platform.log(TAG_PIN_CHANGE, 1,
                "checkKeysPINChange() called for additional user");

        // Storage comes from the session, so this step, the wrappers below and the later key save
        // all use the same store.
        Bridge storage = session.storage;
        // Stored keys are read with the current PIN and uuid; a null result ends the change with
        // FAILED_TO_READ_DATA.
        JSONObject keysData = PhoneAuthUtils.readKeys(debug, currentPin, uuid,
                storage, preferences, platform);

        if (keysData != null) {
            // The OCRA key, serial number and counter are copied into pendingResponse for
            // constructChallengeResponse and sendPinChange. get keeps each value's type, so
            // counter must hold a value that getInt can read later.
            session.pendingResponse.put("ocraKey", keysData.get("ocraKey"));
            session.pendingResponse.put("serialNo", keysData.get("serialNo"));
            session.pendingResponse.put("counter", keysData.get("counter"));
            // The result from the inner steps is converted here. Success is reported only after
            // IBKeyCore.checkActivated passes.
            initializePinChange(debug, verbose, username, currentPassword,
                    currentPin, uuid, newPin, session.environment,
                    platform, preferences, storage, new ResultListener() {
                        @Override
                        public void onResult(boolean value) {
                            if (debug) platform.log(TAG_PIN_CHANGE, 2,
                                    "Converting StartReturn result to FinishReturn result");
                            // If checkActivated fails, this wrapper returns without calling the
                            // listener or sanitizeData itself.
                            if (!IBKeyCore.checkActivated(debug, platform, session,
                                    storage, listener)) {
                                return;
                            }
                            listener.onResult(true);
                            session.sanitizeData();
                        }

                        @Override
                        public void onResponse(ErrorCode rc) {
                            listener.onResponse(rc);
                            session.sanitizeData();
                        }
                    });
        } else {
            listener.onResponse(ErrorCode.FAILED_TO_READ_DATA);
            session.sanitizeData();
        }
    }

    // --- Entry point: UUID check, then the key check ---

    void checkUuidPinChange(boolean debug, boolean verbose, String username,
                            String currentPassword, String currentPin,
                            String uuid, String newPin,
                            Platform platform, Bridge storage,
                            ResultListener listener) {
        // The catch takes every exception from the whole chain, including JSON, crypto and
        // interruption errors, and turns it into ErrorCode.ERROR.
        try {
            if (debug) platform.log(TAG_PIN_CHANGE, 1, "checkUUIDPINChange() called ");
            // preferences comes from the session and is passed down to both the key read and the
            // key save.
            StorageHelper preferences = session.preferences;
            // Only a true result continues; on false nothing more happens in this method, and
            // checkUuidChanged has been given the listener.
            if (IBKeyCore.checkUuidChanged(debug, uuid, platform, session,
                    preferences, listener)) {
                platform.log(TAG_PIN_CHANGE, 2,
                        "UUID not changed, proceeding to call checkKeysPINChange()");
                checkKeysPinChange(debug, verbose, username, currentPassword,
                        currentPin, uuid, newPin, platform, preferences, listener);
            }
        } catch (Exception e) {
            platform.log(TAG_PIN_CHANGE, 4,
                    "checkUUIDPINChange() hit an exception in execution");
            platform.logError(TAG_PIN_CHANGE, "Exception: ", e);
            listener.onResponse(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * Always throws, so a flow object cannot be copied through clone.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
