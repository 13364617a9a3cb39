package AlvoVik;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Recovery of an activation after the device lost its data or its UUID changed: an SRP login
 * against the recovery auth URL, the server's consent, then a new key set up as in a first
 * activation, all in this handler's own server session.
 */
final class IBKeyRecovery {
    private static final String TAG = "IBKey Recovery";
    private final IbKeyContext session;
    private final ServerApi server;

    IBKeyRecovery(IbKeyContext session) {
        this.session = session;
        this.server = new ServerApi();
    }

    void checkRecoveryEligibility(boolean debug, String uuid, EligibilityCallback l) {
        Platform platform = session.platform;
        try {
            if (debug) platform.log(TAG, 1, "checkRecoveryEligibility() called");
            if (!IBKeyCore.checkNetwork(platform, l) || !IBKeyCore.runInit(debug, "RECOVERY_CHECK", platform, server, session, l)) return;
            String response = server.fetchRecoveryEligibility(debug, IBKeyUtils.getHash("SHA-1", uuid), session.mgmtUrl, platform);
            if (failed(response, platform, l)) return;
            l.onEligibility(Boolean.parseBoolean(ServerApi.extractValue(response, "ELIGIBLE", platform)));
        } catch (Exception exception) {
            failed(exception, platform, l);
        }
    }

    void startRecovery(boolean debug, boolean verbose, String username, String password, String uuid, Environment env,
                        Platform p, StorageHelper prefs, Bridge bridge, ResultListener l) {
        start(debug, verbose, username, password, uuid, env, p, prefs, false, l);
    }

    void startUUIDRecovery(boolean debug, boolean verbose, String username, String password, String uuid, Environment env,
                            Platform p, StorageHelper prefs, ResultListener l) {
        start(debug, verbose, username, password, uuid, env, p, prefs, true, l);
    }

    private void start(boolean debug, boolean verbose, String username, String password, String uuid, Environment env,
                       Platform p, StorageHelper prefs, boolean uuidChanged, ResultListener l) {
        session.recovering = false;
        try {
            if (debug) p.log(TAG, 1, "startRecovery() called, UUID changed: " + uuidChanged);
            if (env == null) {
                p.log(TAG, 4, "startRecovery(): No Server Environment.");
                l.onResponse(ErrorCode.NO_SERVER_ENVIRONMENT);
                session.sanitizeData();
                return; }
            if (!IBKeyCore.checkNetwork(p, l) || !IBKeyCore.runInit(debug, uuidChanged ? "UUID_RECOVERY" : "RECOVERY", p, server, session, l)) return;
            session.retryCount = 0;
            if (!signIn(debug, verbose, username, password, p, l)) return;
            String hashedUuid = IBKeyUtils.getHash("SHA-1", uuid);
            String response = uuidChanged ? server.initUuidRecover(debug, hashedUuid, session.mgmtUrl, p)
                    : server.initRecover(debug, hashedUuid, session.mgmtUrl, p);
            if (debug) p.log(TAG, 2, "init recover response: " + response);
            if (failed(response, p, l)) return;
            if (!Boolean.parseBoolean(ServerApi.extractValue(response, uuidChanged ? "RESULT" : "INIT_RECOVER_AUTH_DATA_LOSS", p))) {
                l.onResponse(uuidChanged ? ErrorCode.SERVER_ERROR : ErrorCode.INIT_RECOVER_DATA_AUTH_LOSS_FALSE);
                session.sanitizeData();
                return; }
            // The server has taken the new UUID, so the stored hash follows it.
            if (uuidChanged) PhoneAuthUtils.saveHashedUuid(debug, uuid, prefs, p);
            // The SRP session key stays for validateRecovery.
            session.recovering = true;
            l.onResult(true);
        } catch (Exception exception) {
            failed(exception, p, l);
        }
    }

    /**
     * SRP login against the recovery auth URL; false after reporting a failure.
     */
    private boolean signIn(boolean debug, boolean verbose, String username, String password, Platform p, ResponseListener l) throws Exception {
        SrpSession srp = session.session;
        srp.setUsername(username);
        srp.setPassword(password);
        String response;
        while (true) {
            srp.setPrivateA(new BigInteger(256, new SecureRandom()));
            srp.setPublicA(SrpCrypto.modPowHex(srp.getPrivateA(), SrpSession.defaultGroup.generator, SrpSession.defaultGroup.modulus));
            response = server.sendSrpInit(debug, verbose, username, srp.getPublicA(), session.recoveryAuthUrl, p);
            if (failed(response, p, l)) return false;
            String hash = ServerApi.extractValue(response, "hash", p), modulus = ServerApi.extractValue(response, "N", p);
            String generator = ServerApi.extractValue(response, "g", p), protocol = ServerApi.extractValue(response, "proto", p);
            if (srp.getHashAlgo().equals(hash) && srp.getModulus().equals(modulus) && srp.getGenerator().equals(generator)
                    && srp.getProtocol().equals(protocol)) break;
            // try again with the server's values
            srp.setHashAlgo(hash);
            srp.setModulus(modulus);
            srp.setGenerator(generator);
            srp.setProtocol(protocol);
            if (++session.retryCount >= 5) {
                l.onResponse(ErrorCode.SRPINIT_LOOP_SAFEGUARD);
                session.sanitizeData();
                return false; }
            TimeUnit.SECONDS.sleep(1);
        }
        if (!Boolean.parseBoolean(ServerApi.extractValue(response, "lp", p)) && password.length() > 8) srp.setPassword(password.substring(0, 8));
        srp.setServerB(new BigInteger(ServerApi.extractValue(response, "B", p), 16));
        srp.setSalt(ServerApi.extractValue(response, "s", p));
        srp.setSessionKey(CryptoHelper.deriveSessionKey(srp.getUsername(), srp.getPassword(), srp.getPrivateA().toString(16), srp.getPublicA(),
                srp.getSalt(), srp.getModulus(), srp.getGenerator(), srp.getServerB().toString(16), srp.getHashAlgo()));
        srp.setM1(SrpCrypto.computeM1(srp.getUsername(), srp.getPassword(), srp.getPrivateA().toString(16), srp.getPublicA(),
                srp.getSalt(), srp.getModulus(), srp.getGenerator(), srp.getServerB().toString(16), srp.getHashAlgo(), p));
        srp.setM2(SrpCrypto.computeM2(srp.getPublicA(), srp.getSessionKey(), srp.getM1(), srp.getHashAlgo(), p));
        response = server.sendSrpComplete(debug, verbose, srp.getM1().toString(16), session.recoveryAuthUrl, p);
        if (failed(response, p, l)) return false;
        ErrorCode error = null;
        if (Boolean.parseBoolean(ServerApi.extractValue(response, "reached_max_login", p))) error = ErrorCode.MAX_LOGINS_REACHED;
        else if ("null".equalsIgnoreCase(ServerApi.extractValue(response, "M2", p))) error = ErrorCode.M1_REJECTED;
        else if (!SrpCrypto.verifyServerProof(response, srp.getPublicA(), srp.getSessionKey(), srp.getM1(), srp.getHashAlgo(), p))
            error = ErrorCode.CLIENT_SERVER_M2_MISMATCH;
        if (error == null) return true;
        p.log(TAG, 4, "Recovery login failed: " + error.name());
        l.onResponse(error);
        session.sanitizeData();
        return false;
    }

    /**
     * @param pin            The PIN for the new keys.
     * @param activationCode The recovery code; null skips its validation.
     */
    void validateRecovery(boolean debug, String pin, String uuid, String activationCode, Platform p, StorageHelper prefs,
                           Bridge bridge, ResultListener l) {
        try {
            if (debug) p.log(TAG, 1, "validateRecovery() called");
            if (!IBKeyCore.hasText(pin)) {
                l.onResponse(ErrorCode.NO_INPUT_PIN);
                return; }
            if (!session.recovering || session.session == null) {
                p.log(TAG, 4, "validateRecovery() called without a started recovery");
                l.onResponse(ErrorCode.ERROR);
                return; }
            session.recovering = false;
            if (!IBKeyCore.checkUuidChanged(debug, uuid, p, session, prefs, l) || !IBKeyCore.checkNetwork(p, l)) return;
            if (activationCode != null) {
                String response = server.validateActivationCode(debug, activationCode, session.mgmtUrl, p);
                // A rejected code keeps the recovery for another try.
                session.recovering = true;
                if (session.hasErrorInResponse(response)) {
                    l.onResponse(IbKeyContext.mapErrorCode(session.getErrorFromResponse(response)));
                    return; }
                if (!"true".equals(ServerApi.extractValue(response, "RESULT", p))) {
                    l.onResponse(ErrorCode.SE_SMS_NOT_VALIDATED);
                    return; }
                session.recovering = false;
            }
            String params = server.fetchOcraInit(debug, session.mgmtUrl, p);
            if (failed(params, p, l)) return;
            JSONObject data = session.pendingResponse;
            String hashAlgo = ServerApi.extractValue(params, "HASH_ALGO", p);
            String modulus = ServerApi.extractValue(params, "MODULUS", p), exponent = ServerApi.extractValue(params, "EXPONENT", p);
            if (!IBKeyCore.hasText(modulus) || !IBKeyCore.hasText(exponent)) {
                l.onResponse(ErrorCode.MISSING_MODULUS_OR_EXPONENT);
                session.sanitizeData();
                return; }
            // The key comes from the SRP session key and the UUID, as in a first activation.
            String sessionKeyHash = CryptoHelper.hashBytes(hashAlgo, new byte[][]{session.session.getSessionKey().toByteArray()});
            data.put("ocraKey", CryptoHelper.hashBytes(hashAlgo, new byte[][]{sessionKeyHash.getBytes(), uuid.getBytes()}));
            data.put("counter", 1);
            String ocraResponse = OcraCalculator.calculate(ServerApi.extractValue(params, "ALGO", p), data.getString("ocraKey"), "1",
                    CryptoHelper.hashHex(ServerApi.extractValue(params, "CHALLENGE", p).replace(" ", "")).toUpperCase(),
                    CryptoHelper.hashStrings(hashAlgo, new String[]{pin}).toUpperCase(), null, null);
            BigInteger rsaModulus = new BigInteger(modulus, 16), rsaExponent = new BigInteger(exponent, 16);
            String response = server.sendChallengeResponse(debug, ocraResponse, SrpCrypto.rsaEncrypt(pin, rsaModulus, rsaExponent),
                    SrpCrypto.rsaEncrypt(uuid, rsaModulus, rsaExponent), session.osVersion, session.simCountryIso, session.simOperatorName,
                    session.appVersion, session.fingerprintLevel, p.getOcraKey(), session.mgmtUrl, p);
            if (failed(response, p, l)) return;
            boolean result = Boolean.parseBoolean(ServerApi.extractValue(response, "RESULT", p));
            if (!result || !Boolean.parseBoolean(ServerApi.extractValue(response, "ACTIVATION_RESULT", p))) {
                l.onResponse(result ? ErrorCode.ACTIVATION_FAILED : ErrorCode.ACTIVATION_FAILED_OCRA);
                session.sanitizeData();
                return; }
            data.put("serialNo", ServerApi.extractValue(response, "SERIAL_NO", p));
            new IBKeyCore(session).saveKeysAsFirstUser(debug, pin, uuid, data, p, bridge, prefs, l);
        } catch (Exception exception) {
            failed(exception, p, l);
        }
    }

    /**
     * Reports a server error of the response, if it has one.
     */
    private boolean failed(String response, Platform p, ResponseListener l) {
        if (!session.hasErrorInResponse(response)) return false;
        p.log(TAG, 4, "Server response: " + response);
        l.onResponse(IbKeyContext.mapErrorCode(session.getErrorFromResponse(response)));
        session.sanitizeData();
        return true;
    }

    private void failed(Exception exception, Platform p, ResponseListener l) {
        p.log(TAG, 4, "Recovery hit an exception in execution");
        p.logError(TAG, "Exception: ", exception);
        session.recovering = false;
        l.onResponse(ErrorCode.ERROR);
        session.sanitizeData();
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
