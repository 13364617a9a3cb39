package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Core logic for IbKeyContext. */
final class IBKeyCore {
    /** Known authenticator URLs. */
    @SuppressWarnings("unused")
    private static final String[] authenticatorUrls = new String[] {
            "https://www.vendor.example/sso/AuthenticatorMgr",
            "https://qa.vendor.example/sso/AuthenticatorMgr",
            "https://ndcdyn.vendor.example/sso/AuthenticatorMgr",
            "https://cdcdyn.vendor.example/sso/AuthenticatorMgr",
            "https://www.vendor-hk.example/sso/AuthenticatorMgr",
            "https://www.reseller.example/sso/AuthenticatorMgr",
            "https://www.reseller-hk.example/sso/AuthenticatorMgr",
            "https://192.168.79.10/sso/AuthenticatorMgr",
            "https://vendor-cn.example/sso/AuthenticatorMgr"
    };

    /** Second factor type chosen by user. Stored between calls, then used. */
    private SecondFactorType secondFactorType;
    /**
     * Owning client whose session, URLs and storage every flow reads and clears.
     */
    private IbKeyContext session;
    /**
     * Each core creates its own ServerApi. The session id used in bingo image URLs comes from this
     * instance.
     */
    private ServerApi server;

    IBKeyCore(IbKeyContext session) {
        this.session = session;
        this.server = new ServerApi();
    }

    // region STATIC METHODS
    /**
     * Always throws CloneNotSupportedException.
     *
     * @throws CloneNotSupportedException when called.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Cloning is refused, so each core stays bound to the single session passed to the
        // constructor.
        throw new CloneNotSupportedException();
    }

    /**
     * Determine whether a string has text, that it isn't null or empty.
     *
     * @param string The string to check.
     * @return true if the string is neither null nor empty.
     */
    static boolean hasText(String string) {
        return (string != null && !string.isEmpty());
    }

    /**
     * Determine whether a UUID is unchanged. If it has changed, the activation
     * data is reset and the session data sanitized.
     *
     * @param debug Whether debugging output is enabled.
     * @param uuid  The UUID to check.
     * @return true if the UUID has not changed. Otherwise, false.
     * @throws NoSuchAlgorithmException if the hash algorithm isn't available.
     */
    static boolean isUuidUnchanged(boolean debug, String uuid, Platform platform,
                                                       IbKeyContext session, StorageHelper preferences)
            throws NoSuchAlgorithmException {
        // A changed UUID makes stored encrypted data unreadable. Activation data is reset first,
        // and then session data is cleared.
        if (PhoneAuthUtils.hasUuidChanged(debug, uuid, preferences, platform)) {
            platform.log("IBKey Core", 4, "UUID changed. Encrypted contents no longer readable.");
            session.resetActivationData(debug);
            session.sanitizeData();
            return false;
        }
        return true;
    }

    /**
     * Check whether the UUID has changed or not. If it has, the callback is called
     * with an error and this method returns false.
     *
     * @param debug Whether debugging output is enabled.
     * @param uuid  The UUID to check.
     * @return true if the UUID has not changed. Otherwise, false.
     */
    static boolean checkUuidChanged(boolean debug, String uuid, Platform platform,
                                                IbKeyContext session, StorageHelper preferences, ResponseListener responseCallback) {
        boolean unchanged;
        try {
            unchanged = isUuidUnchanged(debug, uuid, platform, session, preferences);
        } catch(NoSuchAlgorithmException nsae) {
            // A missing hash algorithm is reported as a generic ERROR, and session data is
            // cleared.
            platform.log("IBKey Core", 4, "NoSuchAlgorithmException exception while calling PhoneAuthUtils.phoneAuthHasUUIDChanged()");
            platform.logError("IBKey Core", "Exception: ", nsae);
            responseCallback.onResponse(ErrorCode.ERROR);
            session.sanitizeData();
            return false; }
        // Clearing for a changed UUID was already done in isUuidUnchanged, so only the callback
        // remains.
        if (!unchanged) {
            responseCallback.onResponse(ErrorCode.UUID_CHANGED); }
        return unchanged; }

    /**
     * Check whether the app has been activated or not. If not, the callback is
     * called with an error and this method returns false.
     *
     * @param debug Whether debugging output is enabled.
     * @return true if the app has been activated. Otherwise, false.
     */
    static boolean checkActivated(boolean debug, Platform platform, IbKeyContext session,
                                              Bridge bridge, ResponseListener responseCallback) {
        // Failure clears session data. The network check below does not clear it.
        if (!session.isAppActivated(debug, platform, bridge)) {
            platform.log("IBKey Core", 4, "Error: an activated app is required.");
            responseCallback.onResponse(ErrorCode.APP_NOT_ACTIVATED);
            session.sanitizeData();
            return false; }
        return true;
    }

    /**
     * Check that the Platform object indicates it's reachable. If it returns
     * false, the callback is called with an error and this method returns false.
     *
     * @return true if the platform object indicates it has network connectivity.
     *         Otherwise, false.
     */
    static boolean checkNetwork(Platform platform, ResponseListener responseCallback) {
        // No session data is cleared here, because nothing has been sent yet.
        if (!platform.isReachable()) {
            platform.log("IBKey Core", 4, "Error: no network connectivity..");
            responseCallback.onResponse(ErrorCode.NO_NETWORK_CONNECTIVITY);
            return false; }
        return true; }

    /**
     * Return a string of random digits for use as a fallback response.
     *
     * @return decimal string of 8 random digits.
     */
    static String randomDigits() {
        // The cast truncates a value in [0, 9E07), and the offset keeps the result in
        // 10000000..99999999. The result always has exactly 8 digits, never with a leading zero.
        return String.valueOf((int) (Math.random() * 9E07) + 10000000);
    }

    /**
     * Mask the client IP portion of a response. All characters before the first
     * period will be changed to "*".
     *
     * @param ip The IP string to mask.
     * @return The masked IP string.
     */
    private static String maskClientIp(String ip) {
        // Null and empty input is returned unchanged.
        if ((ip == null) || ip.isEmpty()) {
            return ip; }
        int firstPeriodLoc = ip.indexOf('.');
        // With no period, or a period at the very start, nothing can be masked safely, so an empty
        // string is returned.
        if ((firstPeriodLoc == -1) || (firstPeriodLoc == 0)) {
            return ""; }
        // Each character before the first period is replaced with '*', and the rest is kept. For
        // example, "ab.cd.ef" becomes "**.cd.ef".
        return new String(new char[firstPeriodLoc]).replace('\0', '*') + ip.substring(firstPeriodLoc); }
    // endregion
    // region SHARED METHODS
    /**
     * Initialize the library, validate the server, and login a user to SRP.
     *
     * @param debug            Whether the library is in debug mode.
     * @param verbose          Whether the library is in verbose mode.
     * @param username         The username.
     * @param password         The second factor password for the user.
     * @param environment      The line of servers to initialize.
     * @param platform         The instance of Platform to use.
     * @param loginCallback    The LoginCallback to call.
     */
    void initialize(final boolean debug, final boolean verbose, final String username, final String password,
                                 final Environment environment, final Platform platform, final LoginCallback loginCallback) {

        try {
            if(debug) platform.log("IBKey Core", 1, "Initialize called");
            if (environment == null) {
                platform.log("IBKey Core", 4, "initialize(): No Server Environment.");
                loginCallback.onResponse(ErrorCode.NO_SERVER_ENVIRONMENT);
                session.sanitizeData();
                return; }
            if (!checkNetwork(platform, loginCallback)) {
                return; }
            // The choice from any earlier login is cleared, so secondFactorCurrent cannot reuse a
            // stale type.
            secondFactorType = null;
            // The server must accept the init in ENABLE_USER mode before SRP starts. On failure
            // runInit has already called the callback.
            if (!runInit(debug, "ENABLE_USER", platform, this.server, session, loginCallback)) {
                return; }
            // retryCount counts parameter-mismatch retries in srpInit and must start at zero for
            // each login.
            session.retryCount = 0;
            srpInit(debug, verbose, username, password, platform, loginCallback);
        } catch(Exception exception) {
            platform.log("IBKey Core", 4, "initialize() failed");
            platform.logError("IBKey Core", "Exception: ", exception);
            loginCallback.onResponse(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * Initialize the library and validate the server for adding an additional user.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param verbose          Whether the library is in verbose mode or not.
     * @param username         The username of the user being added.
     * @param password         The second factor password for the user being added.
     * @param environment      The line of servers to initialize.
     * @param platform         The instance of Platform to use.
     * @param loginCallback    The LoginCallback to call.
     */
    void addUser(final boolean debug, final boolean verbose, final String username, final String password,
                             final Environment environment, final Platform platform, final LoginCallback loginCallback) {

        try {
            if(debug) platform.log("IBKey Core", 1, "Initialize called");
            if (environment == null) {
                platform.log("IBKey Core", 4, "initialize(): No Server Environment.");
                loginCallback.onResponse(ErrorCode.NO_SERVER_ENVIRONMENT);
                session.sanitizeData();
                return; }
            if (!checkNetwork(platform, loginCallback)) {
                return; }
            // An additional user is set up with ADD_USER mode, and SRP starts against the recovery
            // auth URL.
            if (!runInit(debug, "ADD_USER", platform, this.server, session, loginCallback)) {
                return; }
            session.retryCount = 0;
            srpInitAdditionalUser(debug, verbose, username, password, platform, loginCallback);
        } catch(Exception exception) {
            platform.log("IBKey Core", 4, "start() failed during the method chain starting with initialize() " );
            platform.logError("IBKey Core", "Exception: ", exception);
            loginCallback.onResponse(ErrorCode.ERROR);
            session.sanitizeData(); } }

    /**
     * First SRP method called. Called by {@link #initialize}.
     *
     * @param debug         Whether the library is in debug mode or not.
     * @param verbose       Whether the library is in verbose mode or not.
     * @param username      The username.
     * @param password      The second factor password for the user.
     * @param platform      The instance of Platform to use.
     * @param loginCallback The LoginCallback to call.
     */
    private void srpInit(final boolean debug, final boolean verbose, final String username, final String password,
                                     final Platform platform, final LoginCallback loginCallback) throws InterruptedException, JSONException {
        if(debug) platform.log("IBKey Core", 1, "srpInit() called");
        session.session.setUsername(username);
        session.session.setPassword(password);
        // The private value is 256 fresh bits from SecureRandom on every attempt. A retry
        // therefore sends a new public A.
        session.session.setPrivateA(new BigInteger(256, new SecureRandom()));
        // A = g^a mod N, sent to the server as hex.
        session.session.setPublicA(SrpCrypto.modPowHex(session.session.getPrivateA(), SrpSession.defaultGroup.generator, SrpSession.defaultGroup.modulus));
        final String httpAuthResponse = server.sendSrpInit(debug, verbose, username, session.session.getPublicA(), session.authUrl, platform);
        if(debug) platform.log("IBKey Core", 2, "httpAuthResponse: " + httpAuthResponse);
        if (session.hasErrorInResponse(httpAuthResponse)) {
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpAuthResponse));
            platform.log("IBKey Core", 4, "httpAuthResponse: " + httpAuthResponse);
            loginCallback.onResponse(errorCode); session.sanitizeData(); return; }
        // All four SRP parameters are compared against the values held in the session. If any
        // differs, the server's values are stored and the handshake is retried after a one-second
        // pause. The retry counter was zeroed by the caller, and the fifth retry is refused with
        // SRPINIT_LOOP_SAFEGUARD.
        if (!session.session.getHashAlgo().equals(ServerApi.extractValue(httpAuthResponse, "hash", platform)) ||
                !session.session.getModulus().equals(ServerApi.extractValue(httpAuthResponse, "N", platform)) ||
                !session.session.getGenerator().equals(ServerApi.extractValue(httpAuthResponse, "g", platform)) ||
                !session.session.getProtocol().equals(ServerApi.extractValue(httpAuthResponse, "proto", platform))) {
            platform.log("IBKey Core", 2, "server values did not match with defaults, calling srpInit() again for try: " + session.retryCount);
            session.session.setHashAlgo(ServerApi.extractValue(httpAuthResponse, "hash", platform));
            session.session.setModulus(ServerApi.extractValue(httpAuthResponse, "N", platform));
            session.session.setGenerator(ServerApi.extractValue(httpAuthResponse, "g", platform));
            session.session.setProtocol(ServerApi.extractValue(httpAuthResponse, "proto", platform));
            session.retryCount += 1; TimeUnit.SECONDS.sleep(1);
            if (session.retryCount >= 5) {
                platform.log("IBKey Core", 4, "srpInit() was called too many times. Executing callback.fail()");
                loginCallback.onResponse(ErrorCode.SRPINIT_LOOP_SAFEGUARD); session.sanitizeData(); return; }
            srpInit(debug, verbose, username, password, platform, loginCallback); return; }
        platform.log("IBKey Core", 2, "long passwords enabled: " + Boolean.parseBoolean(ServerApi.extractValue(httpAuthResponse, "lp", platform)));
        // Boolean.parseBoolean gives false for a missing or non-"true" "lp" value. Without
        // long-password support the password is cut to 8 characters before any proof is computed.
        // For example, "abcdefghij" becomes "abcdefgh".
        if (!Boolean.parseBoolean(ServerApi.extractValue(httpAuthResponse, "lp", platform)) && session.session.getPassword().length() > 8) {
            session.session.setPassword(session.session.getPassword().substring(0, 8)); }
        // B arrives as hex and is kept as a BigInteger. srpComplete converts it back with
        // toString(16) for the proof inputs.
        session.session.setServerB(new BigInteger(ServerApi.extractValue(httpAuthResponse, "B", platform), 16));
        session.session.setSalt(ServerApi.extractValue(httpAuthResponse, "s", platform));
        srpComplete(debug, verbose, username, platform, loginCallback);
    }

    /**
     * Login an additional user to session.
     *
     * @param debug            The debug identifier.
     * @param verbose          The verbose identifier.
     * @param username         The username.
     * @param password         The password.
     * @param platform         The instance of Platform to use.
     * @param loginCallback    The LoginCallback to call.
     */
    private void srpInitAdditionalUser(final boolean debug, final boolean verbose, final String username, final String password,
                                                     final Platform platform, final LoginCallback loginCallback) throws InterruptedException, JSONException {
        if(debug) platform.log("IBKey Core", 1, "srpInitAdditionalUser() called");

        session.session.setUsername(username);
        session.session.setPassword(password);
        session.session.setPrivateA(new BigInteger(256, new SecureRandom()));
        session.session.setPublicA(SrpCrypto.modPowHex(session.session.getPrivateA(), SrpSession.defaultGroup.generator, SrpSession.defaultGroup.modulus));
        // This first request goes to the recovery auth URL, unlike srpInit.
        final String httpAuthResponse = server.sendSrpInit(debug, verbose, username, session.session.getPublicA(), session.recoveryAuthUrl, platform);
        if(debug) platform.log("IBKey Core", 2, "httpAuthResponse: " + httpAuthResponse);
        if (session.hasErrorInResponse(httpAuthResponse)) {
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpAuthResponse));
            platform.log("IBKey Core", 4, "(additional) httpAuthResponse: " + httpAuthResponse);
            loginCallback.onResponse(errorCode); session.sanitizeData(); return; }
        if (!session.session.getHashAlgo().equals(ServerApi.extractValue(httpAuthResponse, "hash", platform)) ||
                !session.session.getModulus().equals(ServerApi.extractValue(httpAuthResponse, "N", platform)) ||
                !session.session.getGenerator().equals(ServerApi.extractValue(httpAuthResponse, "g", platform)) ||
                !session.session.getProtocol().equals(ServerApi.extractValue(httpAuthResponse, "proto", platform))) {
            platform.log("IBKey Core", 2, "server values did not match with defaults, calling srpInit() again for try: " + session.retryCount);
            session.session.setHashAlgo(ServerApi.extractValue(httpAuthResponse, "hash", platform));
            session.session.setModulus(ServerApi.extractValue(httpAuthResponse, "N", platform));
            session.session.setGenerator(ServerApi.extractValue(httpAuthResponse, "g", platform));
            session.session.setProtocol(ServerApi.extractValue(httpAuthResponse, "proto", platform));
            session.retryCount += 1; TimeUnit.SECONDS.sleep(1);
            if (session.retryCount >= 5) {
                platform.log("IBKey Core", 4, "srpInit() was called too many times. Executing callback.fail()");
                loginCallback.onResponse(ErrorCode.SRPINIT_LOOP_SAFEGUARD); session.sanitizeData(); return; }
            srpInitAdditionalUser(debug, verbose, username, password, platform, loginCallback); return; }
        platform.log("IBKey Core", 2, "long passwords enabled: " + Boolean.parseBoolean(
                ServerApi.extractValue(httpAuthResponse, "lp", platform)));
        if (!Boolean.parseBoolean(ServerApi.extractValue(httpAuthResponse, "lp", platform)) && session.session.getPassword().length() > 8) {
            session.session.setPassword(session.session.getPassword().substring(0, 8)); }
        session.session.setServerB(new BigInteger(ServerApi.extractValue(httpAuthResponse, "B", platform), 16));
        session.session.setSalt(ServerApi.extractValue(httpAuthResponse, "s", platform));
        srpCompleteAdditionalUser(debug, verbose, username, platform, loginCallback); }

    /**
     * Second SRP method called following a successful first srp method. Completes
     * SRP.
     *
     * @param debug         Whether the library is in debug mode or not.
     * @param verbose       Whether the library is in verbose mode or not.
     * @param username      The username.
     * @param platform      The instance of Platform to use.
     * @param loginCallback The LoginCallback to call.
     */
    private void srpComplete(final boolean debug, final boolean verbose, final String username, final Platform platform,
                                         final LoginCallback loginCallback) throws JSONException {
        if(debug) platform.log("IBKey Core", 1, "srpComplete() called");
        // Session key, M1 and expected M2 must be derived in this order, because M1 depends on the
        // key and M2 depends on both. Every input was set by srpInit in the same handshake.
        session.session.setSessionKey(CryptoHelper.deriveSessionKey(session.session.getUsername(), session.session.getPassword(), session.session.getPrivateA().toString(16), session.session.getPublicA(),
                session.session.getSalt(), session.session.getModulus(), session.session.getGenerator(), session.session.getServerB().toString(16), session.session.getHashAlgo()));
        session.session.setM1(SrpCrypto.computeM1(session.session.getUsername(), session.session.getPassword(), session.session.getPrivateA().toString(16),
                session.session.getPublicA(), session.session.getSalt(), session.session.getModulus(), session.session.getGenerator(),
                session.session.getServerB().toString(16), session.session.getHashAlgo(), platform));
        session.session.setM2(SrpCrypto.computeM2(session.session.getPublicA(), session.session.getSessionKey(), session.session.getM1(),
                session.session.getHashAlgo(), platform));
        if (debug && verbose) {
            platform.log("IBKey Core", 2, "SRP username " + platform.hash(session.session.getUsername()));
            platform.log("IBKey Core", 2, "SRP salt " + session.session.getSalt());
            platform.log("IBKey Core", 2, "SRP A " + session.session.getPublicA());
            platform.log("IBKey Core", 2, "SRP B " + session.session.getServerB().toString(16));
            platform.log("IBKey Core", 2, "SRP K " + platform.hash(session.session.getSessionKey().toString()));
            platform.log("IBKey Core", 2, "SRP M1 " + session.session.getM1().toString(16));
            platform.log("IBKey Core", 2, "SRP M2 Client " + session.session.getM2().toString(16)); }

        // Finish with SRP
        final String httpCompleteAuthResponse = server.sendSrpComplete(debug, verbose, session.session.getM1().toString(16), session.authUrl, platform);
        if (session.hasErrorInResponse(httpCompleteAuthResponse)) {
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpCompleteAuthResponse));
            platform.log("IBKey Core", 4, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            loginCallback.onResponse(errorCode); session.sanitizeData(); return; }
        if(debug) platform.log("IBKey Core", 2, "httpCompleteAuthResponse: " + httpCompleteAuthResponse);
        // The max-login and rejected-M1 checks run before M2 verification. Each failure reports
        // its own code instead of a generic M2 mismatch.
        if (ServerApi.hasValue(httpCompleteAuthResponse, "reached_max_login", platform) && Boolean.parseBoolean(ServerApi.extractValue(httpCompleteAuthResponse, "reached_max_login", platform))) {
            platform.log("IBKey Core", 4, "Reached max login for " + platform.hash(session.session.getUsername()) + "when attempting to COMPLETEAUTH");
            loginCallback.onResponse(ErrorCode.MAX_LOGINS_REACHED); session.sanitizeData(); return; }
        // A rejected M1 shows up as an M2 field holding the literal text "null", compared without
        // regard to case.
        if (ServerApi.hasValue(httpCompleteAuthResponse, "M2", platform) && ServerApi.extractValue(httpCompleteAuthResponse, "M2", platform).equalsIgnoreCase("null")) {
            platform.log("IBKey Core", 4, "Server rejected our M1");
            loginCallback.onResponse(ErrorCode.M1_REJECTED); session.sanitizeData(); return; }
        final String serverM2 = ServerApi.extractValue(httpCompleteAuthResponse, "M2", platform);
        // The server proof is checked against the client's A, key and M1. The login continues only
        // on a match.
        final boolean verifyingM2 = SrpCrypto.verifyServerProof(httpCompleteAuthResponse, session.session.getPublicA(), session.session.getSessionKey(), session.session.getM1(), session.session.getHashAlgo(), platform);
        if (!verifyingM2) {
            platform.log("IBKey Core", 4, "verifyM2 failed, server and client M2 do not match.");
            platform.log("IBKey Core", 4, "Server M2: " + serverM2);
            platform.log("IBKey Core", 4, "Client M2: "  + session.session.getM2());
            loginCallback.onResponse(ErrorCode.CLIENT_SERVER_M2_MISMATCH);
            session.sanitizeData();
            return; }
        else platform.log("IBKey Core", 2, "Server M2 verified successfully.");
        // sftypes decides the next step. Zero types go straight to the user-enabled check. One
        // type is sent to the server automatically. Several types are handed to the caller, who
        // picks one through secondFactorChosen.
        if (ServerApi.hasValue(httpCompleteAuthResponse, "sftypes", platform)) {
            JSONObject jsonObject = new JSONObject(httpCompleteAuthResponse);
            JSONArray jsonArray;
            // The server may send sftypes either as a JSON array or as a single string. A single
            // string is wrapped into a one-element array so both forms share the code below.
            if (jsonObject.getString("sftypes").charAt(0) == '[') jsonArray = jsonObject.getJSONArray("sftypes");
            else { jsonArray = new JSONArray(); jsonArray.put(jsonObject.getString("sftypes")); }
            if (jsonArray.length() == 0) checkUserEnabled(debug, loginCallback, false, false, platform);
            else if (jsonArray.length() == 1) {
                if(debug) platform.log("IBKey Core", 2, "sftypes[0]: " + jsonArray.getString(0));
                // The chosen type is stored here so that secondFactorCurrent can use it later.
                String sfType = jsonArray.getString(0); secondFactorType = SecondFactorType.fromValue(sfType);
                final String httpCompleteAuth2Response = server.sendSecondFactorType(debug, sfType, session.authUrl, platform);
                if(debug) platform.log("IBKey Core", 2, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                if (session.hasErrorInResponse(httpCompleteAuth2Response)) {
                    ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpCompleteAuth2Response));
                    platform.log("IBKey Core", 4, "httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                    loginCallback.onResponse(errorCode); session.sanitizeData(); return; }
                secondFactorTypeReturn(debug, username, ServerApi.extractValue(httpCompleteAuth2Response, "challenge", platform), sfType, platform, loginCallback); }
            else {
                platform.log("IBKey Core", 2, "Multiple second factor devices enabled. Calling back with list of enabled devices: " + jsonArray);
                ArrayList<SecondFactorType> multipleTypesArrayList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) multipleTypesArrayList.add(SecondFactorType.fromValue(jsonArray.getString(i)));
                platform.log("IBKey Core", 2, "Returning list of multiple second factor types.");
                loginCallback.onSecondFactorTypes(multipleTypesArrayList); }
        } else checkUserEnabled(debug, loginCallback, false, false, platform);
    }

    /**
     * Finish logging an additional user into SRP.
     *
     * @param debug         Whether the library is in debug mode or not.
     * @param verbose       Whether the library is in verbose mode or not.
     * @param username      The username.
     * @param platform      The instance of Platform to use.
     * @param loginCallback The LoginCallback to call.
     */
    private void srpCompleteAdditionalUser(final boolean debug, final boolean verbose, final String username,
                                                         final Platform platform, final LoginCallback loginCallback) throws JSONException {
        if(debug) platform.log("IBKey Core", 1, "srpCompleteAdditionalUser() called");

        session.session.setSessionKey(CryptoHelper.deriveSessionKey(session.session.getUsername(), session.session.getPassword(), session.session.getPrivateA().toString(16), session.session.getPublicA(),
                session.session.getSalt(), session.session.getModulus(), session.session.getGenerator(), session.session.getServerB().toString(16), session.session.getHashAlgo()));
        session.session.setM1(SrpCrypto.computeM1(session.session.getUsername(), session.session.getPassword(), session.session.getPrivateA().toString(16), session.session.getPublicA(), session.session.getSalt(),
                session.session.getModulus(), session.session.getGenerator(), session.session.getServerB().toString(16), session.session.getHashAlgo(), platform));
        session.session.setM2(SrpCrypto.computeM2(session.session.getPublicA(), session.session.getSessionKey(), session.session.getM1(), session.session.getHashAlgo(), platform));
        if (debug && verbose) {
            platform.log("IBKey Core", 2, "SRP username " + platform.hash(session.session.getUsername()));
            platform.log("IBKey Core", 2, "SRP salt " + session.session.getSalt());
            platform.log("IBKey Core", 2, "SRP A " + session.session.getPublicA());
            platform.log("IBKey Core", 2, "SRP B " + session.session.getServerB().toString(16));
            platform.log("IBKey Core", 2, "SRP K " + platform.hash(session.session.getSessionKey().toString()));
            platform.log("IBKey Core", 2, "SRP M1 " + session.session.getM1().toString(16));
            platform.log("IBKey Core", 2, "SRP M2 Client " + session.session.getM2().toString(16)); }

        // Finish with SRP
        final String httpCompleteAuthResponse = server.sendSrpComplete(debug, verbose, session.session.getM1().toString(16), session.authUrl, platform);
        if (session.hasErrorInResponse(httpCompleteAuthResponse)) {
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpCompleteAuthResponse));
            platform.log("IBKey Core", 4, "(additional) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
            loginCallback.onResponse(errorCode); session.sanitizeData(); return; }
        if(debug) platform.log("IBKey Core", 2, "(additionalUser) httpCompleteAuthResponse: " + httpCompleteAuthResponse);
        if (ServerApi.hasValue(httpCompleteAuthResponse, "reached_max_login", platform) && Boolean.parseBoolean(ServerApi.extractValue(httpCompleteAuthResponse, "reached_max_login", platform))) {
            platform.log("IBKey Core", 4, "Reached max login for " + platform.hash(session.session.getUsername()) + "when attempting to COMPLETEAUTH");
            loginCallback.onResponse(ErrorCode.MAX_LOGINS_REACHED); session.sanitizeData(); return; }
        if (ServerApi.hasValue(httpCompleteAuthResponse, "M2", platform) && ServerApi.extractValue(httpCompleteAuthResponse, "M2", platform).equalsIgnoreCase("null")) {
            platform.log("IBKey Core", 4, "Server rejected our M1");
            loginCallback.onResponse(ErrorCode.M1_REJECTED); session.sanitizeData(); return; }
        final String serverM2 = ServerApi.extractValue(httpCompleteAuthResponse, "M2", platform);
        final boolean verifyingM2 = SrpCrypto.verifyServerProof(httpCompleteAuthResponse, session.session.getPublicA(), session.session.getSessionKey(),
                session.session.getM1(), session.session.getHashAlgo(), platform);
        if (!verifyingM2) {
            platform.log("IBKey Core", 4, "verifyM2 failed, server and client M2 do not match.");
            platform.log("IBKey Core", 4, "Server M2: " + serverM2);
            platform.log("IBKey Core", 4, "Client M2: "  + session.session.getM2());
            loginCallback.onResponse(ErrorCode.CLIENT_SERVER_M2_MISMATCH);
            session.sanitizeData();
            return; }
        else platform.log("IBKey Core", 2, "Server M2 verified successfully.");
        if (ServerApi.hasValue(httpCompleteAuthResponse, "sftypes", platform)) {
            // Here sftypes must be a JSON array. Unlike srpComplete, a single bare string is not
            // accepted.
            JSONObject jsonObject = new JSONObject(httpCompleteAuthResponse); JSONArray sftypes = jsonObject.getJSONArray("sftypes");
            if (sftypes.length() == 0) checkUserEnabled(debug, loginCallback, false, false, platform);
            else if (sftypes.length() == 1) {
                if(debug) platform.log("IBKey Core", 2, "sftypes[0]: " + sftypes.getString(0));
                String sfType = sftypes.getString(0); secondFactorType = SecondFactorType.fromValue(sfType);
                final String httpCompleteAuth2Response = server.sendSecondFactorType(debug, sfType, session.authUrl, platform);
                if(debug) platform.log("IBKey Core", 2, "(additionalUser) httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                if (session.hasErrorInResponse(httpCompleteAuth2Response)) {
                    ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpCompleteAuth2Response));
                    platform.log("IBKey Core", 4, "(additionalUser) httpCompleteAuth2Response: " + httpCompleteAuth2Response);
                    loginCallback.onResponse(errorCode); session.sanitizeData(); return; }
                secondFactorTypeReturn(debug, username, ServerApi.extractValue(httpCompleteAuth2Response,"challenge", platform), sfType, platform, loginCallback); }
            else {
                platform.log("IBKey Core", 2, "Multiple second factor devices enabled. Calling back with list of enabled devices: " + sftypes);
                ArrayList<SecondFactorType> multipleTypesArrayList = new ArrayList<>();
                for (int i = 0; i < sftypes.length(); i++) multipleTypesArrayList.add(SecondFactorType.fromValue(sftypes.getString(i)));
                platform.log("IBKey Core", 2, "Returning list of multiple second factor types.");
                loginCallback.onSecondFactorTypes(multipleTypesArrayList); } }
        else checkUserEnabled(debug, loginCallback, false, false, platform); }

    /**
     * Determines which second factor device to use on first login.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param username      The username.
     * @param challenge     The challenge to answer.
     * @param sfType        The second factor type to use.
     * @param platform         The instance of Platform to use.
     * @param loginCallback    The LoginCallback to call.
     */
    private void secondFactorTypeReturn(final boolean debug, final String username, final String challenge,
                                                      final String sfType, final Platform platform, final LoginCallback loginCallback) throws JSONException {
        if(debug) platform.log("IBKey Core", 1, "secondFactorTypeReturn() called");
        final String httpSecondFactorConfigResponse = server.fetchSecondFactorConfig(debug, session.mgmtUrl, platform);
        if(debug) platform.log("IBKey Core", 2, "httpSecondFactorConfigResponse: " + httpSecondFactorConfigResponse);
        if (session.hasErrorInResponse(httpSecondFactorConfigResponse)) {
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpSecondFactorConfigResponse));
            platform.log("IBKey Core", 4, "httpSecondFactorConfigResponse: " + httpSecondFactorConfigResponse);
            loginCallback.onResponse(errorCode); session.sanitizeData(); return; }
        // HAS_DYNAMIC_AUTHENTICATOR is read once and passed to every type's callback as a boolean.
        // A missing value reads as false.
        final String hasDynamicAuthenticator = ServerApi.extractValue(httpSecondFactorConfigResponse, "HAS_DYNAMIC_AUTHENTICATOR", platform);
        // secondFactor reads these two cached entries later. They must be stored before any
        // callback fires, because the caller answers the challenge through the callback.
        session.cachedResponse.put("sftype", sfType);
        session.cachedResponse.put("challenge", challenge);
        // Types are compared as strings without regard to case. Each type has its own callback.
        // Any type not listed here fails with UNKNOWN_SECOND_FACTOR_TYPE.
        if (sfType.equalsIgnoreCase("6")) {
            platform.log("IBKey Core", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for IBTK/Temp");
            loginCallback.onResult(Boolean.parseBoolean(hasDynamicAuthenticator)); }
        else if (sfType.equalsIgnoreCase("3")) {
            String bingoImgPrefix;
            try { bingoImgPrefix = IbKeyContext.buildBaseUrl(session.mgmtUrl); }
            catch(MalformedURLException exception) {
                platform.logError("IBKey Core", "Bingo image URL parse failed.", exception);
                loginCallback.onResponse(ErrorCode.INCOMPLETE_SERVER_RESPONSE); return; }
            if(debug) platform.log("IBKey Core", 2, "bingoImgPrefix: " + bingoImgPrefix);
            if(debug) platform.log("IBKey Core", 2, "bingoImg challenge: " + challenge);
            // The challenge must contain a '?'. The part before it becomes the image path and the
            // part after it the query. Without a '?', splitChallenge[1] throws, and the caller's
            // catch block reports ERROR.
            final String[] splitChallenge = challenge.split("\\?");
            // The server session id is placed into the path as a jsessionid segment. A random
            // number is appended so that each image URL is distinct.
            final String finalUrl = bingoImgPrefix + splitChallenge[0] + ";jsessionid=" + server.getSessionId() + "?" + splitChallenge[1] + "&USER=" + username + "&rand=" + (new SecureRandom()).nextDouble();
            loginCallback.onBingoImage(Boolean.parseBoolean(hasDynamicAuthenticator), challenge, finalUrl); }
        else if (sfType.equalsIgnoreCase("4.1")) {
            platform.log("IBKey Core", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SWTK/Alpine/Silver");
            loginCallback.onAuthenticatorAvailable(Boolean.parseBoolean(hasDynamicAuthenticator));}
        else if (sfType.equalsIgnoreCase("5") || sfType.equalsIgnoreCase("5.1") || sfType.equalsIgnoreCase("5.2a") || sfType.equalsIgnoreCase("5.2i")) {
            platform.log("IBKey Core", 2, "Type " + sfType + ", returning SWCR challenge: " + challenge);
            loginCallback.onChallenge(Boolean.parseBoolean(hasDynamicAuthenticator), challenge, SecondFactorType.fromValue(sfType)); }
        else if (sfType.equalsIgnoreCase("4.2")) {
            platform.log("IBKey Core", 2, "Returning hasDynamicAuthenticator (" + hasDynamicAuthenticator + ") for SMS validation");
            loginCallback.onSmsAvailable(Boolean.parseBoolean(hasDynamicAuthenticator));}
        else { loginCallback.onResponse(ErrorCode.UNKNOWN_SECOND_FACTOR_TYPE); session.sanitizeData(); return; }
    }

    /**
     * Checks whether the user has been activated and allowed.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param callback         The callback to call.
     * @param isSecondFactor   Whether it is from the second factor method.
     * @param skipCellPhone    Whether to skip looking for phone information.
     * @param platform         The instance of Platform to use.
     */
    private void checkUserEnabled(final boolean debug, final Object callback, final boolean isSecondFactor,
                                             final boolean skipCellPhone, final Platform platform) throws JSONException {
        // callback must be a LoginCallback when isSecondFactor is false and a SecondFactorCallback
        // when it is true. Any other pairing throws ClassCastException at the first cast.
        if(debug) platform.log("IBKey Core", 1, "isUserEnabled called with isSecondFactor = " + isSecondFactor);
        final String httpUserEnabledResponse = server.fetchUserEnabled(debug, session.osVersion, session.mgmtUrl, platform);
        if(debug) platform.log("IBKey Core", 2, "isUserEnabled() response for platform " + session.osVersion + ": " + httpUserEnabledResponse);
        if (session.hasErrorInResponse(httpUserEnabledResponse)) {
            if (!isSecondFactor) {
                LoginCallback castCallback = (LoginCallback) callback;
                ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpUserEnabledResponse));
                platform.log("IBKey Core", 4, "httpUserEnabledResponse: " + httpUserEnabledResponse);
                castCallback.onResponse(errorCode);
                session.sanitizeData();
                return; }
            SecondFactorCallback castCallback = (SecondFactorCallback) callback;
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpUserEnabledResponse));
            platform.log("IBKey Core", 4, "(secondFactor) httpUserEnabledResponse: " + httpUserEnabledResponse);
            castCallback.onError(errorCode);
            session.sanitizeData();
            return; }
        final String userAllowed = ServerApi.extractValue(httpUserEnabledResponse, "USER_ALLOWED", platform);
        // The code treats USER_ALLOWED equal to "0" as the only enabled state. A null value or any
        // other value means the user is not allowed.
        if (userAllowed != null && userAllowed.equals("0")) {
            if(debug) platform.log("IBKey Core", 2, "User is enabled. Calling getCellPhoneData()");
            // skipCellPhone casts to SecondFactorCallback, so it may be true only on the
            // second-factor path. Login paths always pass false.
            if (skipCellPhone) {
                SecondFactorCallback castCallback = (SecondFactorCallback) callback;
                // When the lookup is skipped, null is reported instead of an empty list. This lets
                // the caller tell a skipped lookup from a user with no numbers.
                castCallback.onPhoneNumbers(null); }
            else checkCellPhoneData(debug, callback, isSecondFactor, platform); }
        else {
            platform.log("IBKey Core", 4, "User is not enabled. USER_ALLOWED = " + userAllowed);
            if (!isSecondFactor) { LoginCallback castCallback = (LoginCallback) callback;
                castCallback.onResponse(ErrorCode.USER_NOT_ALLOWED); session.sanitizeData(); }
            else { SecondFactorCallback castCallback = (SecondFactorCallback) callback;
                castCallback.onError(ErrorCode.USER_NOT_ALLOWED); session.sanitizeData(); } } }

    /**
     * Checks cell phone information provided.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param callback         The callback to call.
     * @param isSecondFactor   Whether it is from the second factor method.
     * @param platform         The instance of Platform to use.
     */
    private void checkCellPhoneData(final boolean debug, final Object callback, final boolean isSecondFactor,
                                               final Platform platform) throws JSONException {
        if(debug) platform.log("IBKey Core", 1, "getCellPhoneData() called");
        final String httpCellPhoneResponse = server.fetchCellPhoneData(debug, session.mgmtUrl, platform);
        if(debug) platform.log("IBKey Core", 2, "getCellPhoneData() response: " + httpCellPhoneResponse);
        // A reply that starts with '[' is treated as the phone list and is never checked for an
        // error. Only other reply bodies go through error detection. An empty reply throws at
        // charAt(0).
        if ((httpCellPhoneResponse.charAt(0) != '[') && session.hasErrorInResponse(httpCellPhoneResponse)) {
            platform.log("IBKey Core", 4, "getCellPhoneData() error: " + session.getErrorFromResponse(httpCellPhoneResponse));
            if (!isSecondFactor) {
                LoginCallback castCallback = (LoginCallback) callback;
                ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpCellPhoneResponse));
                platform.log("IBKey Core", 4, "httpCellPhoneResponse: " + httpCellPhoneResponse);
                castCallback.onResponse(errorCode);
                session.sanitizeData();
                return; }
            SecondFactorCallback castCallback = (SecondFactorCallback) callback;
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpCellPhoneResponse));
            platform.log("IBKey Core", 4, "(secondFactor) httpCellPhoneResponse: " + httpCellPhoneResponse);
            castCallback.onError(errorCode);
            session.sanitizeData();
            return; }
        if (!isSecondFactor) {
            LoginCallback castCallback = (LoginCallback) callback;
            JSONArray phoneNumbers = new JSONArray(httpCellPhoneResponse);
            ArrayList<PhoneNumber> phoneNumberArrayList = new ArrayList<>();
            if (phoneNumbers.length() > 0) {
                for (int i = 0; i < phoneNumbers.length(); i++) {
                    // Each array element is read as a string and then parsed as its own JSON
                    // object. Missing fields become empty strings through optString.
                    JSONObject currentPhoneNumber = new JSONObject(phoneNumbers.getString(i));
                    phoneNumberArrayList.add(new PhoneNumber(currentPhoneNumber.optString("PHONE_NUM"), PhoneType.fromValue(currentPhoneNumber.optString("PHONE_TYPE")), currentPhoneNumber.optString("COUNTRY_CD"))); } }
            else platform.log("IBKey Core", 2, "No phone numbers listed");
            platform.log("IBKey Core", 2, "No existing second factors, returning phone numbers.");
            castCallback.onPhoneNumbers(phoneNumberArrayList); }
        else {
            SecondFactorCallback castCallback = (SecondFactorCallback) callback;
            JSONArray phoneNumbers = new JSONArray(httpCellPhoneResponse);
            ArrayList<PhoneNumber> phoneNumberArrayList = new ArrayList<>();
            if (phoneNumbers.length() > 0) {
                for (int i = 0; i < phoneNumbers.length(); i++) {
                    JSONObject currentPhoneNumber = new JSONObject(phoneNumbers.getString(i));
                    phoneNumberArrayList.add(new PhoneNumber(currentPhoneNumber.optString("PHONE_NUM"), PhoneType.fromValue(currentPhoneNumber.optString("PHONE_TYPE")), currentPhoneNumber.optString("COUNTRY_CD"))); } }
            else platform.log("IBKey Core", 2, "No phone numbers listed");
            castCallback.onPhoneNumbers(phoneNumberArrayList); } }

    /**
     * Verifies an instance UUID. This will clear all saved data if the UUID is
     * different. If the UUID does not change, this will either begin or continue
     * the activation process.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The cleaned UUID.
     * @param activationCode   The activation code. Null to skip activation code validation.
     * @param platform         The instance of Platform to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    void checkUUID(final boolean debug, final String pin, final String uuid, final String activationCode,
                               final Platform platform, final ResultListener resultCallback) {
        try {
            if(debug) platform.log("IBKey Core", 1, "checkUUID() called");
            StorageHelper storage = session.preferences;
            // Only the UUID is checked here. First-user activation does not require an already
            // activated app.
            if (checkUuidChanged(debug, uuid, platform, session, storage, resultCallback)) {
                platform.log("IBKey Core", 2, "UUID not changed, proceeding to call checkKeys()");
                checkKeys(debug, pin, uuid, activationCode, platform, storage, resultCallback); } }
        catch(Exception exception) {
            platform.log("IBKey Core", 4, "activateFinish() hit an exception in execution");
            platform.logError("IBKey Core", "Exception: ", exception);
            resultCallback.onResponse(ErrorCode.ERROR);
            session.sanitizeData(); } }

    /**
     * Verifies an instance UUID for an additional user. This will clear all saved data if the UUID is
     * different. If the UUID does not change and the app is activated, this will
     * continue the activation process.
     *
     * @param debug             Whether the library is in debug mode or not.
     * @param uuid              The cleaned UUID.
     * @param pin               The PIN the keys are stored under.
     * @param challengeResponse Not used.
     * @param activationCode    The activation code. Null to skip activation code validation.
     * @param platform          The instance of Platform to use.
     * @param bridge            The Bridge instance to use.
     * @param resultCallback    The callback to communicate success or failure.
     */
    void checkUUIDAdditionalUser(final boolean debug, final String uuid, final String pin,
                                             final String challengeResponse, final String activationCode, final Platform platform,
                                             final Bridge bridge, final ResultListener resultCallback) {
        try {
            if(debug) platform.log("IBKey Core", 1, "checkUUIDAdditionalUser() called");
            StorageHelper storage = session.preferences;
            // The UUID check runs first. A changed UUID is reported and reset before the
            // activation state is examined.
            if (checkUuidChanged(debug, uuid, platform, session, storage, resultCallback) && checkActivated(debug, platform, session, bridge, resultCallback)) {
                checkKeysAdditionalUser(debug, pin, uuid, activationCode, platform, storage, resultCallback); } }
        catch (Exception e) {
            platform.log("IBKey Core", 4, "additionalUserFinish() checkUUIDAdditionalUser() hit an exception in execution");
            platform.logError("IBKey Core", "Exception: ", e);
            resultCallback.onResponse(ErrorCode.ERROR);
            session.sanitizeData(); } }

    /**
     * Begin the activation process for the first user, validating the activation
     * code first if one is given.
     *
     * @param debug             Whether the library is in debug mode.
     * @param pin               The PIN the keys are stored under.
     * @param uuid              The cleaned UUID.
     * @param activationCode    The activation code. Null to skip activation code validation.
     * @param platform          The instance of Platform to use.
     * @param storage           The StorageHelper instance to use.
     * @param resultCallback    The callback to communicate success or failure.
     */
    private void checkKeys(final boolean debug, final String pin, final String uuid, final String activationCode,
                                       final Platform platform, final StorageHelper storage, final ResultListener resultCallback)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(debug) platform.log("IBKey Core", 1, "checkKeys() called for first user");
        // Only null skips validation. An empty code is still sent to the server for validation.
        if (activationCode == null) {
            startOcraInitialization(debug, pin, uuid, platform, storage, resultCallback); }
        else validate(debug, pin, uuid, activationCode, platform, storage, resultCallback); }

    /**
     * Read the stored keys for this instance and begin the activation process for
     * an additional user, validating the activation code first if one is given.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The cleaned UUID.
     * @param activationCode   The activation code. Null to skip activation code validation.
     * @param platform         The instance of Platform to use.
     * @param storage          The StorageHelper instance to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    private void checkKeysAdditionalUser(final boolean debug, final String pin, final String uuid,
                                                     final String activationCode, final Platform platform, final StorageHelper storage,
                                                     final ResultListener resultCallback) throws NoSuchAlgorithmException, JSONException {
        if(debug) platform.log("IBKey Core", 1, "checkKeysAdditionalUser() called");
        Bridge bridge = session.storage;
        // Null from readKeys means the stored keys could not be read, and the additional user
        // cannot be activated.
        JSONObject jsonResponse = PhoneAuthUtils.readKeys(debug, pin, uuid, bridge, storage, platform);
        if (jsonResponse != null) {
            // The additional user reuses the device's stored OCRA key, serial number and counter.
            // constructChallengeResponseAdditionalUser and sendChallengeResponseAsAdditionalUser
            // read these values from pendingResponse instead of deriving new ones.
            session.pendingResponse.put("ocraKey", jsonResponse.get("ocraKey"));
            session.pendingResponse.put("serialNo", jsonResponse.get("serialNo"));
            session.pendingResponse.put("counter", jsonResponse.get("counter"));
            if (activationCode == null) {
                startOcraInitializationAdditionalUser(debug, pin, uuid, platform, storage, bridge, resultCallback); }
            else validateAdditionalUser(debug, pin, uuid, activationCode, platform, storage, bridge, resultCallback); }
        else {
            resultCallback.onResponse(ErrorCode.FAILED_TO_READ_DATA);
            session.sanitizeData(); } }

    /**
     * Validates an activation code for the first user prior to activation.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The UUID.
     * @param activationCode   The activation code.
     * @param platform         The instance of Platform to use.
     * @param storage          The StorageHelper instance to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    private void validate(final boolean debug, final String pin, final String uuid, final String activationCode,
                                      final Platform platform, final StorageHelper storage, final ResultListener resultCallback)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(debug) platform.log("IBKey Core", 1, "validate() called");
        final String httpActCodeValidationResponse = server.validateActivationCode(debug, activationCode, session.mgmtUrl, platform);
        if(debug) platform.log("IBKey Core", 2, "activation code validation response: " + httpActCodeValidationResponse);
        // Validation errors do not clear session data, so the same session can try another code.
        if (session.hasErrorInResponse(httpActCodeValidationResponse)) {
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpActCodeValidationResponse));
            platform.log("IBKey Core", 4, "acValidationResponse: " + httpActCodeValidationResponse);
            resultCallback.onResponse(errorCode);
            return; }
        // RESULT must equal "true" exactly, including case, unlike the Boolean.parseBoolean checks
        // used elsewhere.
        if (!"true".equals(ServerApi.extractValue(httpActCodeValidationResponse, "RESULT", platform))) {
            platform.log("IBKey Core", 3, "Activation Code is invalid");
            resultCallback.onResponse(ErrorCode.SE_SMS_NOT_VALIDATED);
            return; }
        platform.log("IBKey Core", 2, "Activation Code is valid");
        startOcraInitialization(debug, pin, uuid, platform, storage, resultCallback); }

    /**
     * Validates an activation code for an additional user prior to activation.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The UUID.
     * @param activationCode   The activation code.
     * @param platform         The instance of Platform to use.
     * @param storage          The StorageHelper instance to use.
     * @param bridge           The Bridge instance to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    private void validateAdditionalUser(final boolean debug, final String pin, final String uuid,
                                                    final String activationCode, final Platform platform, final StorageHelper storage, final Bridge bridge,
                                                    final ResultListener resultCallback) throws NoSuchAlgorithmException, JSONException {
        if(debug) platform.log("IBKey Core", 1, "validateAdditionalUser() called");
        final String httpActCodeValidationResponse = server.validateActivationCode(debug, activationCode, session.mgmtUrl, platform);
        if(debug) platform.log("IBKey Core", 2, "(additional user) activation code validation response: " + httpActCodeValidationResponse);
        if (session.hasErrorInResponse(httpActCodeValidationResponse)) {
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpActCodeValidationResponse));
            platform.log("IBKey Core", 4, "(additional) acValidationResponse: " + httpActCodeValidationResponse);
            resultCallback.onResponse(errorCode);
            return; }
        if (!"true".equals(ServerApi.extractValue(httpActCodeValidationResponse, "RESULT", platform))) {
            platform.log("IBKey Core", 3, "Activation Code is invalid");
            resultCallback.onResponse(ErrorCode.SE_SMS_NOT_VALIDATED);
            return; }
        platform.log("IBKey Core", 2, "Activation Code is valid");
        startOcraInitializationAdditionalUser(debug, pin, uuid, platform, storage, bridge, resultCallback); }

    /**
     * Start the initialization for the OCRA protocol for the first user.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The UUID.
     * @param platform         The instance of Platform to use.
     * @param storage          The StorageHelper instance to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    private void startOcraInitialization(final boolean debug, final String pin, final String uuid,
                                                     final Platform platform, final StorageHelper storage, final ResultListener resultCallback)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(debug) platform.log("IBKey Core", 1, "startOcraInitialization() called");
        final String ocraInitializationResponse = server.fetchOcraInit(debug, session.mgmtUrl, platform);
        if(debug) platform.log("IBKey Core", 2, "ocraInitializationResponse: " + ocraInitializationResponse);
        if (session.hasErrorInResponse(ocraInitializationResponse)) {
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(ocraInitializationResponse));
            platform.log("IBKey Core", 4, "ocraInitializationResponse: " + ocraInitializationResponse);
            resultCallback.onResponse(errorCode);
            session.sanitizeData();
            return; }
        session.pendingResponse.put("algo", ServerApi.extractValue(ocraInitializationResponse, "ALGO", platform));
        session.pendingResponse.put("exponent", ServerApi.extractValue(ocraInitializationResponse, "EXPONENT", platform));
        session.pendingResponse.put("modulus", ServerApi.extractValue(ocraInitializationResponse, "MODULUS", platform));
        session.pendingResponse.put("hashAlgo", ServerApi.extractValue(ocraInitializationResponse, "HASH_ALGO", platform));
        // Spaces are removed from the challenge before it is stored, so the hashed question never
        // includes them.
        session.pendingResponse.put("challenge", ServerApi.extractValue(ocraInitializationResponse, "CHALLENGE", platform).replace(" ", ""));
        if(debug) platform.log("IBKey Core", 2, "ocra.exponent: " + session.pendingResponse.getString("exponent"));
        if(debug) platform.log("IBKey Core", 2, "ocra.modulus: " + session.pendingResponse.getString("modulus"));
        // Both RSA values must be non-empty, because the first user's UUID and PIN are
        // encrypted with them later.
        if (session.pendingResponse.getString("modulus") == null || session.pendingResponse.getString("modulus").isEmpty() ||
                session.pendingResponse.getString("exponent") == null || session.pendingResponse.getString("exponent").isEmpty()) {
            platform.log("IBKey Core", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
            resultCallback.onResponse(ErrorCode.MISSING_MODULUS_OR_EXPONENT);
            session.sanitizeData();
            return; }
        constructChallengeResponse(debug, pin, uuid, platform, storage, resultCallback); }

    /**
     * Start the initialization for the OCRA protocol for an additional user.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The UUID.
     * @param platform         The instance of Platform to use.
     * @param storage          The StorageHelper instance to use.
     * @param bridge           The Bridge instance to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    private void startOcraInitializationAdditionalUser(final boolean debug, final String pin, final String uuid,
                                                                   final Platform platform, final StorageHelper storage, final Bridge bridge, final ResultListener resultCallback)
            throws NoSuchAlgorithmException, JSONException {
        if(debug) platform.log("IBKey Core", 1, "startOcraInitializationAdditionalUser() called");
        final String httpOcraInitializationResponse = server.fetchOcraInit(debug, session.mgmtUrl, platform);
        if(debug) platform.log("IBKey Core", 2, "(addiitonal user) ocraInitializationResponse: " + httpOcraInitializationResponse);
        if (session.hasErrorInResponse(httpOcraInitializationResponse)) {
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpOcraInitializationResponse));
            platform.log("IBKey Core", 4, "(additional) ocraInitializationResponse: " + httpOcraInitializationResponse);
            resultCallback.onResponse(errorCode);
            session.sanitizeData();
            return; }
        session.pendingResponse.put("algo", ServerApi.extractValue(httpOcraInitializationResponse, "ALGO", platform));
        session.pendingResponse.put("exponent", ServerApi.extractValue(httpOcraInitializationResponse, "EXPONENT", platform));
        session.pendingResponse.put("modulus", ServerApi.extractValue(httpOcraInitializationResponse, "MODULUS", platform));
        session.pendingResponse.put("hashAlgo", ServerApi.extractValue(httpOcraInitializationResponse, "HASH_ALGO", platform));
        session.pendingResponse.put("challenge", ServerApi.extractValue(httpOcraInitializationResponse, "CHALLENGE", platform).replace(" ", ""));
        if(debug) platform.log("IBKey Core", 2, "ocra.exponent: " + session.pendingResponse.getString("exponent"));
        if(debug) platform.log("IBKey Core", 2, "ocra.modulus: " + session.pendingResponse.getString("modulus"));
        if (session.pendingResponse.getString("modulus") == null || session.pendingResponse.getString("modulus").isEmpty() ||
                session.pendingResponse.getString("exponent") == null || session.pendingResponse.getString("exponent").isEmpty()) {
            platform.log("IBKey Core", 4, "Error: modulus or exponent from GET_PARAMS is empty. Returning.");
            resultCallback.onResponse(ErrorCode.MISSING_MODULUS_OR_EXPONENT);
            session.sanitizeData();
            return; }
        constructChallengeResponseAdditionalUser(debug, pin, uuid, platform, storage, bridge, resultCallback); }

    /**
     * Construct the first response to the OCRA challenge in preparing for sending
     * the response to the server.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The UUID.
     * @param platform         The instance of Platform to use.
     * @param storage          The StorageHelper instance to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    private void constructChallengeResponse(final boolean debug, final String pin, final String uuid,
                                                        final Platform platform, final StorageHelper storage, final ResultListener resultCallback)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(debug) platform.log("IBKey Core", 1, "constructChallengeResponse() called");
        // Both OCRA inputs are uppercase hex. The question is the hash of the spaceless challenge,
        // and the password input is the PIN hashed with the server's HASH_ALGO.
        final String secondFactorChallenge = CryptoHelper.hashHex(session.pendingResponse.getString("challenge")).toUpperCase();
        final String hashedPin = CryptoHelper.hashStrings(session.pendingResponse.getString("hashAlgo"), new String[]{pin}).toUpperCase();
        // toByteArray gives the two's-complement form, so a key with its top bit set gains a
        // leading zero byte. The derived OCRA key depends on that exact byte form.
        final byte[] sessionKeyBytes = session.session.getSessionKey().toByteArray();
        final String decodedUtf8SessionKey = new String(sessionKeyBytes);
        final String base64Key = CryptoHelper.hashBytes(session.pendingResponse.getString("hashAlgo"), new byte[][]{sessionKeyBytes});
        final String uuidString = uuid;
        final byte[] base64KeyBytes = base64Key.getBytes();
        final byte[] uuidStringBytes = uuidString.getBytes();
        // The OCRA key is a two-step hash: first the session key bytes, then that digest's text
        // bytes followed by the UUID bytes. Both byte arrays use the platform default charset, so
        // the UUID bytes must encode the same way on every run.
        session.pendingResponse.put("ocraKey", CryptoHelper.hashBytes(session.pendingResponse.getString("hashAlgo"), new byte[][]{base64KeyBytes, uuidStringBytes}));
        // A new activation always starts its counter at 1. The counter goes to OCRA as hex, so 1
        // is sent as "1" and 26 would be sent as "1a".
        session.pendingResponse.put("counter", 1);
        final String ocraResponse = OcraCalculator.calculate(session.pendingResponse.getString("algo"), session.pendingResponse.getString("ocraKey"), Integer.toHexString(session.pendingResponse.getInt("counter")), secondFactorChallenge, hashedPin, null, null);
        if(debug) platform.log("IBKey Core", 2, "Generated OCRA response: " + ocraResponse);
        sendChallengeResponseAsFirstUser(debug, pin, uuid, ocraResponse, platform, storage, resultCallback); }

    /**
     * Construct the first response to the OCRA challenge in preparing for sending
     * the response to the server for an additional user.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The UUID.
     * @param platform         The instance of Platform to use.
     * @param storage          The StorageHelper instance to use.
     * @param bridge           The Bridge instance to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    private void constructChallengeResponseAdditionalUser(final boolean debug, final String pin, final String uuid,
                                                                      final Platform platform, final StorageHelper storage, final Bridge bridge,
                                                                      final ResultListener resultCallback)
            throws NoSuchAlgorithmException, JSONException {
        if(debug) platform.log("IBKey Core", 1, "constructChallengeResponseAdditionalUser() called");
        final String secondFactorChallenge = CryptoHelper.hashHex(session.pendingResponse.getString("challenge")).toUpperCase();
        final String hashedPin = CryptoHelper.hashStrings(session.pendingResponse.getString("hashAlgo"), new String[]{pin}).toUpperCase();
        // Unlike the first-user path, the key and counter here come from storage and not from the
        // SRP session key.
        final String ocraResponse = OcraCalculator.calculate(session.pendingResponse.getString("algo"), session.pendingResponse.getString("ocraKey"), Integer.toHexString(session.pendingResponse.getInt("counter")), secondFactorChallenge, hashedPin, null, null);
        if(debug) platform.log("IBKey Core", 2, "Generated OCRA response: " + ocraResponse);
        sendChallengeResponseAsAdditionalUser(debug, pin, uuid, ocraResponse, platform, storage, bridge, resultCallback); }

    /**
     * Sends the challenge response to the server to complete first user activation.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The UUID.
     * @param ocraResponse     The OCRA response to the challenge.
     * @param platform         The instance of Platform to use.
     * @param storage          The StorageHelper instance to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    private void sendChallengeResponseAsFirstUser(final boolean debug, final String pin, final String uuid, final String ocraResponse,
                                                              final Platform platform, final StorageHelper storage, final ResultListener resultCallback)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if(debug) platform.log("IBKey Core", 1, "sendChallengeResponseAsFirstUser()");
        Bridge bridge = session.storage;
        // The UUID and the PIN are each RSA-encrypted with the hex modulus and exponent
        // stored from the server's OCRA parameters.
        String encryptedUuid = SrpCrypto.rsaEncrypt(uuid, new BigInteger(session.pendingResponse.getString("modulus"), 16), new BigInteger(session.pendingResponse.getString("exponent"), 16));
        String encryptedPin = SrpCrypto.rsaEncrypt(pin, new BigInteger(session.pendingResponse.getString("modulus"), 16), new BigInteger(session.pendingResponse.getString("exponent"), 16));
        final String httpChallengeResponse = server.sendChallengeResponse(debug, ocraResponse, encryptedPin, encryptedUuid, session.osVersion, session.simCountryIso, session.simOperatorName, session.appVersion, session.fingerprintLevel, platform.getOcraKey(), session.mgmtUrl, platform);
        if(debug) platform.log("IBKey Core", 2, "sendChallengeResponseAsFirstUser() response: " + httpChallengeResponse);
        if (session.hasErrorInResponse(httpChallengeResponse)) {
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpChallengeResponse));
            platform.log("IBKey Core", 4, "httpChallengeResponse: " + httpChallengeResponse);
            resultCallback.onResponse(errorCode);
            // For SE_SMS_NOT_VALIDATED, session data is kept so the same pending activation can be
            // resubmitted. Every other server error clears it.
            if (errorCode != ErrorCode.SE_SMS_NOT_VALIDATED) session.sanitizeData();
            return; }
        // The check order decides the code. RESULT true with ACTIVATION_RESULT false gives
        // ACTIVATION_FAILED. RESULT false gives ACTIVATION_FAILED_OCRA whatever the activation
        // flag says.
        if (Boolean.parseBoolean(ServerApi.extractValue(httpChallengeResponse, "RESULT", platform)) && !Boolean.parseBoolean(ServerApi.extractValue(httpChallengeResponse, "ACTIVATION_RESULT", platform))) {
            platform.log("IBKey Core", 3, "sendChallengeResponse() could not activate, try again later");
            platform.log("IBKey Core", 4, "httpChallengeResponse: " + httpChallengeResponse);
            resultCallback.onResponse(ErrorCode.ACTIVATION_FAILED);
            session.sanitizeData();
            return; }
        if (!Boolean.parseBoolean(ServerApi.extractValue(httpChallengeResponse, "RESULT", platform))) {
            platform.log("IBKey Core", 3, "sendChallengeResponse() calculation failed");
            platform.log("IBKey Core", 4, "httpChallengeResponse: " + httpChallengeResponse);
            resultCallback.onResponse(ErrorCode.ACTIVATION_FAILED_OCRA);
            session.sanitizeData(); return; }
        session.pendingResponse.put("activation_result", ServerApi.extractValue(httpChallengeResponse, "ACTIVATION_RESULT", platform));
        session.pendingResponse.put("RESULT", ServerApi.extractValue(httpChallengeResponse, "RESULT", platform));
        // The serial number assigned by the server is added to pendingResponse next to the key and
        // counter, so saveKeys persists all of them together.
        session.pendingResponse.put("serialNo", ServerApi.extractValue(httpChallengeResponse, "SERIAL_NO", platform));
        saveKeysAsFirstUser(debug, pin, uuid, session.pendingResponse, platform, bridge, storage, resultCallback); }

    /**
     * Sends the challenge response to the server to complete activation for an additional user.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The UUID.
     * @param ocraResponse     The OCRA response to the challenge.
     * @param platform         The instance of Platform to use.
     * @param storage          The StorageHelper instance to use.
     * @param bridge           The Bridge instance to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    private void sendChallengeResponseAsAdditionalUser(final boolean debug, final String pin, final String uuid,
                                                                   final String ocraResponse, final Platform platform, final StorageHelper storage,
                                                                   final Bridge bridge, final ResultListener resultCallback) throws JSONException {
        if(debug) platform.log("IBKey Core", 1, "sendChallengeResponseAsAdditionalUser() called");
        // The serial number sent here is the one read from the device's stored keys in
        // checkKeysAdditionalUser.
        final String httpAddResponse = server.completeSetupAdd(debug, IbKeyContext.debugEnabled, ocraResponse, session.pendingResponse.getString("serialNo"), session.mgmtUrl, platform);
        if(debug) platform.log("IBKey Core", 2, "sendChallengeResponseAsAdditionalUser() COMPLETE_SETUP_ADD response: " + httpAddResponse);
        if (session.hasErrorInResponse(httpAddResponse)) {
            ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpAddResponse));
            platform.log("IBKey Core", 4, "httpAddResponse: " + httpAddResponse);
            resultCallback.onResponse(errorCode);
            session.sanitizeData();
            return; }
        session.pendingResponse.put("activation_result", ServerApi.extractValue(httpAddResponse, "ACTIVATION_RESULT", platform));
        session.pendingResponse.put("RESULT", ServerApi.extractValue(httpAddResponse, "RESULT", platform));
        // The two result flags are read back from pendingResponse and mapped the same way as on
        // the first-user path.
        if (Boolean.parseBoolean(session.pendingResponse.getString("RESULT")) && !Boolean.parseBoolean(session.pendingResponse.getString("activation_result"))) {
            platform.log("IBKey Core", 3, "sendChallengeResponse() could not activate, try again later");
            resultCallback.onResponse(ErrorCode.ACTIVATION_FAILED);
            session.sanitizeData();
            return; }
        if (!Boolean.parseBoolean(session.pendingResponse.getString("RESULT"))) {
            platform.log("IBKey Core", 3, "sendChallengeResponse() calculation failed");
            resultCallback.onResponse(ErrorCode.ACTIVATION_FAILED_OCRA);
            session.sanitizeData();
            return; }
        saveKeysAsAdditionalUser(debug, pin, uuid, session.pendingResponse, platform, storage, bridge, resultCallback); }

    /**
     * Saves the activation keys for the first user that was activated.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The UUID.
     * @param data             The response data from the server to save.
     * @param platform         The instance of Platform to use.
     * @param bridge           The Bridge instance to use.
     * @param storage          The StorageHelper instance to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    void saveKeysAsFirstUser(final boolean debug, final String pin, final String uuid, final JSONObject data,
                                         final Platform platform, final Bridge bridge, final StorageHelper storage,
                                         final ResultListener resultCallback) {
        if(debug) platform.log("IBKey Core", 1, "saveKeysAsFirstUser() called");
        // saveKeys gets the whole pendingResponse, including key, counter, serial number and
        // result flags.
        if (PhoneAuthUtils.saveKeys(debug, pin, uuid, data, bridge, storage, platform)) {
            // The activated flag is written only after the keys are saved. A failed save leaves
            // the app not activated.
            storage.putString("IBK_APP_ACTIVATED", "true");
            // The hashed UUID is saved alongside the keys. Later UUID checks compare the current
            // UUID against this stored value.
            try { PhoneAuthUtils.saveHashedUuid(debug, uuid, storage, platform); }
            catch(Exception exception) {
                platform.log("IBKey Core", 4, "phoneAuthSaveHUUID() hit an exception in execution");
                platform.logError("IBKey Core", "Exception: ", exception);
                resultCallback.onResponse(ErrorCode.ERROR); session.sanitizeData(); return; }
            platform.log("IBKey Core", 2, "Activation keys saved. Activation succesful.");
            resultCallback.onResult(true); }
        else resultCallback.onResponse(ErrorCode.FAILED_TO_SAVE_DATA);
        // Session data is cleared after both success and failure, so pending keys and SRP values
        // do not outlive activation.
        session.sanitizeData(); }

    /**
     * Saves the activation keys for an additional user that was activated.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param pin              The PIN the keys are stored under.
     * @param uuid             The UUID.
     * @param data             The response data from the server to save.
     * @param platform         The instance of Platform to use.
     * @param storage          The StorageHelper instance to use.
     * @param bridge           The Bridge instance to use.
     * @param resultCallback   The callback to communicate success or failure.
     */
    void saveKeysAsAdditionalUser(final boolean debug, final String pin, final String uuid, final JSONObject data,
                                              final Platform platform, final StorageHelper storage, final Bridge bridge,
                                              final ResultListener resultCallback) {
        if(debug) platform.log("IBKey Core", 1, "saveKeysAsAdditionalUser() called");
        // No activated flag is written for an additional user. The app was required to be
        // activated already in checkUUIDAdditionalUser.
        if (PhoneAuthUtils.saveKeys(debug, pin, uuid, data, bridge, storage, platform)) {
            platform.log("IBKey Core", 2, "Additional user's keys saved. Add user successful.");
            resultCallback.onResult(true); }
        else resultCallback.onResponse(ErrorCode.FAILED_TO_SAVE_DATA);
        session.sanitizeData(); }

    /**
     * Tells the server of the second factor type chosen by the user from the list
     * of available options.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param verbose          Whether the library is in verbose mode or not.
     * @param username         The username.
     * @param secondFactorType The chosen second factor type.
     * @param platform         The instance of Platform to use.
     * @param loginCallback    The LoginCallback to call.
     */
    void secondFactorChosen(final boolean debug, final boolean verbose, final String username,
                                        final SecondFactorType secondFactorType, final Platform platform, final LoginCallback loginCallback) {
        try {
            if(debug) platform.log("IBKey Core", 1, "secondFactorChosen() called");
            // The choice is stored so that a later secondFactorCurrent call answers with this
            // type.
            this.secondFactorType = secondFactorType;
            final String httpCompleteTwoFactorResponse = server.sendSecondFactorType(debug, secondFactorType.getValue(), session.authUrl, platform);
            if(debug) platform.log("IBKey Core", 2, "httpCompleteAuth2Response: " + httpCompleteTwoFactorResponse);
            if (session.hasErrorInResponse(httpCompleteTwoFactorResponse)) {
                ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpCompleteTwoFactorResponse));
                platform.log("IBKey Core", 4, "httpCompleteAuth2Response: " + httpCompleteTwoFactorResponse);
                loginCallback.onResponse(errorCode);
                session.sanitizeData();
                return; }
            secondFactorTypeReturn(debug, username, ServerApi.extractValue(httpCompleteTwoFactorResponse, "challenge", platform), secondFactorType.getValue(), platform, loginCallback); }
        catch(Exception exception) {
            platform.log("IBKey Core", 4, "secondFactorChosen() hit an exception in execution");
            platform.logError("IBKey Core", "Exception: ", exception);
            loginCallback.onResponse(ErrorCode.ERROR);
            session.sanitizeData(); } }

    /**
     * Call {@link #secondFactor} using the current second factor type.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param verbose          Whether the library is in verbose mode or not.
     * @param username         The username.
     * @param challengeResponse The response to the second factor challenge.
     * @param skipCellPhone    Whether to skip looking for phone information.
     * @param platform         The instance of Platform to use.
     * @param secondFactorCallback The SecondFactorCallback to call.
     */
    void secondFactorCurrent(final boolean debug, final boolean verbose,
                                         String username, String challengeResponse, boolean skipCellPhone,
                                         final Platform platform, final SecondFactorCallback secondFactorCallback) {
        // Uses the type held in the field, which is null until a login or secondFactorChosen sets
        // it.
        secondFactor(debug, verbose, username, challengeResponse, secondFactorType, skipCellPhone, platform, secondFactorCallback); }

    /**
     * Sends the response to the second factor challenge to login the user.
     *
     * @param debug                Whether the library is in debug mode or not.
     * @param verbose              Whether the library is in verbose mode or not.
     * @param username             The username.
     * @param challengeResponse    The response to the second factor challenge.
     * @param secondFactorType     The second factor type chosen by the user.
     * @param skipCellPhone        Whether to skip looking for phone information.
     * @param platform             The instance of Platform to use.
     * @param secondFactorCallback The SecondFactorCallback to call.
     */
    void secondFactor(final boolean debug, final boolean verbose, String username, String challengeResponse,
                                  SecondFactorType secondFactorType, boolean skipCellPhone, final Platform platform,
                                  final SecondFactorCallback secondFactorCallback) {
        if(debug) platform.log("IBKey Core", 1, "secondFactor() called");
        // The type comes from initialize, which resets it to null, or from a later choice. A call
        // before any type was chosen fails here.
        if (secondFactorType == null) {
            platform.log("IBKey Core", 4, "secondFactor() called with sftype=null");
            secondFactorCallback.onError(ErrorCode.ERROR);
            session.sanitizeData();
            return; }
        try {
            // The answer is uppercased before it is cached, so the server and the type "6" hash
            // see the same case whatever the user typed. A null challengeResponse throws here and
            // is reported as ERROR.
            session.cachedResponse.put("challengeResponse", challengeResponse.toUpperCase());
            // Only type "6" transforms the answer. It is combined with the spaceless cached
            // challenge through sha1Combined. Every other type sends the uppercased answer as
            // typed.
            if (session.cachedResponse.get("sftype").equals("6")) {
                if (debug) platform.log("IBKey Core", 2, "IBTK challenge: " + session.cachedResponse.getString("challenge").replaceAll(" ", "") + ", IBTK response: " + session.cachedResponse.getString("challengeResponse"));
                session.cachedResponse.put("challengeResponse", CryptoUtil.sha1Combined(session.cachedResponse.getString("challenge").replaceAll(" ", ""), session.cachedResponse.getString("challengeResponse")));
                if (debug) platform.log("IBKey Core", 2, "IBTK calculated challengeResponse: " + session.cachedResponse.get("challengeResponse")); }
            final String httpCompleteTwoFactResponse = server.completeTwoFactor(debug, verbose, username, session.cachedResponse.getString("challengeResponse"), secondFactorType.getValue(), session.authUrl, platform);
            if(debug) platform.log("IBKey Core", 2, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
            // Server errors and a false auth_res keep session data, which leaves the SRP session
            // in place for another answer. Only exceptions clear it.
            if (session.hasErrorInResponse(httpCompleteTwoFactResponse)) {
                ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(httpCompleteTwoFactResponse));
                platform.log("IBKey Core", 4, "httpCompleteTwoFactResponse: " + httpCompleteTwoFactResponse);
                secondFactorCallback.onError(errorCode);
                return; }
            // auth_res must parse as true. A missing field counts as a failed answer.
            if (!Boolean.parseBoolean(ServerApi.extractValue(httpCompleteTwoFactResponse,"auth_res", platform))) {
                platform.log("IBKey Core", 4, "Challenge response is invalid, auth_res is false. Error: " + ServerApi.extractValue(httpCompleteTwoFactResponse, "error", platform));
                secondFactorCallback.onError(ErrorCode.SECOND_FACTOR_AUTH_FAILED);
                return; }
            if(debug) platform.log("IBKey Core", 2, "Challenge response is valid. Calling isUserEnabled()");
            checkUserEnabled(debug, secondFactorCallback, true, skipCellPhone, platform); }
        catch(Exception exception) {
            platform.log("IBKey Core", 4, "secondFactor() hit an exception in execution");
            platform.logError("IBKey Core", "Exception: ", exception);
            secondFactorCallback.onError(ErrorCode.ERROR);
            session.sanitizeData(); } }

    /**
     * Sends the cell phone data to the server for SMS 2FA use.
     *
     * @param debug           Whether the library is in debug mode or not.
     * @param phoneNumber     The raw phone number.
     * @param phoneType       The phone type.
     * @param countryCode     The country code of the phone number.
     * @param platform        The instance of Platform to use.
     * @param statusCallback  The StatusListener to call.
     */
    void sendCellPhoneData(final boolean debug, final String phoneNumber, final PhoneType phoneType,
                                        final String countryCode, final Platform platform, final StatusListener statusCallback) {
        try {
            if(debug) platform.log("IBKey Core", 1, "sendCellPhoneData() called");
            // The enum constant name of the phone type is what is sent to the server.
            final String sendCellPhoneDataResponse = server.sendCellPhoneData(debug, phoneNumber, phoneType.name(), countryCode, session.mgmtUrl, platform);
            if(debug) platform.log("IBKey Core", 2, "sendCellPhoneData() response: " + sendCellPhoneDataResponse);
            if (session.hasErrorInResponse(sendCellPhoneDataResponse)) {
                ErrorCode errorCode = IbKeyContext.mapErrorCode(session.getErrorFromResponse(sendCellPhoneDataResponse));
                platform.log("IBKey Core", 4, "httpSetPhoneDataResponse: " + sendCellPhoneDataResponse);
                statusCallback.onResponse(errorCode);
                session.sanitizeData();
                return; }
            // SET_PHONE_DATA must parse as true. Otherwise the call fails with PHONE_DATA_NOT_SET.
            if (!Boolean.parseBoolean(ServerApi.extractValue(sendCellPhoneDataResponse, "SET_PHONE_DATA", platform))) {
                platform.log("IBKey Core", 4, "httpSetPhoneDataResponse is invalid. Failed to send cell phone data.");
                statusCallback.onResponse(ErrorCode.PHONE_DATA_NOT_SET);
                session.sanitizeData();
                return; }
            platform.log("IBKey Core", 2, "sendCellPhoneData() succeeded for phone number: " + phoneNumber);
            // The status repeats SET_PHONE_DATA, which is always true at this point, followed by
            // the validity flag and the formatted number from the server.
            statusCallback.onStatus(Boolean.parseBoolean(ServerApi.extractValue(sendCellPhoneDataResponse, "SET_PHONE_DATA", platform)), Boolean.parseBoolean(ServerApi.extractValue(sendCellPhoneDataResponse, "IS_VALID_PHONE", platform)), ServerApi.extractValue(sendCellPhoneDataResponse, "FORMATTED_NUMBER", platform)); }
        catch(Exception exception) {
            platform.log("IBKey Core", 4, "sendCellPhoneData() hit an exception in execution");
            platform.logError("IBKey Core", "Exception: ", exception);
            statusCallback.onResponse(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    /**
     * Verify an OCRA challenge using a verifier and the hashed instance UUID.
     *
     * @param debug     Whether the library is in debug mode or not.
     * @param challenge The challenge to verify.
     * @param verifier  The verifier to check the challenge with.
     * @param uuid      The cleaned UUID.
     * @param platform  The instance of Platform to use.
     * @return true if valid challenge. Otherwise, false.
     */
    boolean verifyChallenge(final boolean debug, final String challenge, final String verifier, final String uuid,
                                        final Platform platform) {
        if(debug) platform.log("IBKey Core", 2, "Using verifier " + verifier + " to verify challenge: " + challenge);
        boolean verified = false;
        // The UUID is hashed with SHA-1 before verification, matching generate. Any exception
        // yields false and clears session data.
        try { verified = PhoneAuthUtils.verifyTwsChallenge(debug, challenge, IBKeyUtils.getHash("SHA-1", uuid), verifier, platform); }
        catch(Exception exception) {
            platform.log("IBKey Core", 4, "verifyChallenge() hit an exception in execution");
            platform.logError("IBKey Core", "Exception: ", exception);
            session.sanitizeData(); }
        return verified; }

    /**
     * The answer to a challenge with the keys under the PIN, through generate (which checks the UUID
     * and the activation, and advances the stored counter).
     *
     * @return the answer, or null once the listener has been told why there is none.
     */
    String answerChallenge(boolean debug, String pin, String challenge, String uuid, final ResultListener l) {
        final String[] answer = new String[1];
        generate(debug, false, pin, challenge, null, uuid, session.platform, session.preferences, session.storage, new ChallengeResponseListener() {
            @Override
            public void onStatus(String response, boolean random) {
                answer[0] = response;
            }

            @Override
            public void onResponse(ErrorCode error) {
                l.onResponse(error);
            }
        });
        return answer[0];
    }

    /**
     * Generates a response to a second factor challenge for the user. On success,
     * the statusCallback is called with the response and false. On failure, it is
     * called with the specific error code, or with random digits and true if
     * returnRandom is set and the keys could not be read.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param returnRandom     Whether a random string should be returned when the
     *                         keys cannot be read.
     * @param pin              The PIN the keys are stored under.
     * @param challenge        The challenge to respond to.
     * @param testChallenge    The verifier for a test OCRA challenge. Null or
     *                         empty if unused.
     * @param uuid             The UUID.
     * @param platform         The instance of Platform to use.
     * @param storage          The StorageHelper instance to use.
     * @param bridge           The Bridge instance to use.
     * @param statusCallback   The ChallengeResponseListener to call.
     */
    void generate(final boolean debug, final boolean returnRandom, final String pin, final String challenge,
                              final String testChallenge, final String uuid, final Platform platform,
                              final StorageHelper storage, final Bridge bridge, final ChallengeResponseListener statusCallback) {
        try {
            if(debug) platform.log("IBKey Core", 1, "generate() called");
            platform.log("IBKey Core", 2, "UUID given: " + uuid);
            final String cleanedChallenge = challenge.replaceAll(" ", "");
            // The challenge is hashed before the UUID and activation checks. A null challenge
            // therefore throws first and is reported as ERROR.
            final String hashedChallenge = CryptoHelper.hashHex(cleanedChallenge).toUpperCase();
            // The UUID is checked before activation. A changed UUID resets the stored data and
            // reports UUID_CHANGED instead of APP_NOT_ACTIVATED.
            if (!checkUuidChanged(debug, uuid, platform, session, storage, statusCallback)
                    || !checkActivated(debug, platform, session, bridge, statusCallback)) {
                return; }
            // A test challenge is optional. When a verifier is given, the challenge must verify
            // against the SHA-1 hash of the UUID before any response is produced.
            if (testChallenge != null && !testChallenge.isEmpty()) {
                if(debug) platform.log("IBKey Core", 2, "Using verifier to verify test OCRA");
                if (!PhoneAuthUtils.verifyTwsChallenge(debug, cleanedChallenge,
                        IBKeyUtils.getHash("SHA-1", uuid), testChallenge, platform)) {
                    platform.log("IBKey Core", 4, "Test OCRA challenge could not be verified.");
                    statusCallback.onResponse(ErrorCode.COULD_NOT_VERIFY_CHALLENGE);
                    session.sanitizeData(); return; }
                platform.log("IBKey Core", 2, "Successfully verified server's test OCRA challenge"); }
            final JSONObject phoneAuthData = PhoneAuthUtils.readKeys(debug, pin, uuid, bridge, storage, platform);
            if (phoneAuthData != null) {
                final String hashedPin = CryptoHelper.hashStrings("SHA-1", new String[]{pin}).toUpperCase();
                // This path always uses this fixed OCRA suite. The hashed PIN is passed as
                // the password input, and the counter comes from the stored keys, formatted as
                // hex.
                final String ocraResponse = OcraCalculator.calculate("OCRA-1:HOTP-SHA1-8:C-QN06-PSHA1", phoneAuthData.getString("ocraKey"), Integer.toHexString(phoneAuthData.getInt("counter")), hashedChallenge, hashedPin, null, null);
                // The keys are saved back before the response is released. If saving fails, no
                // response is returned, even though one was computed.
                if (PhoneAuthUtils.saveKeys(debug, pin, uuid, phoneAuthData, bridge, storage, platform)) {
                    try {
                        platform.log("IBKey Core", 2, "Resaved keys to update counter.");
                        platform.log("IBKey Core", 2, "Successfully generated response to challenge " + cleanedChallenge);
                        statusCallback.onStatus(ocraResponse, false); }
                    catch (Exception exception) {
                        platform.log("IBKey Core", 4, "generate()'s inner function hit an exception in execution");
                        platform.logError("IBKey Core", "Exception: ", exception);
                        statusCallback.onResponse(ErrorCode.FAILED_TO_SAVE_DATA);
                        session.sanitizeData(); } }
                else {
                    platform.log("IBKey Core", 2, "PhoneAuthUtils.phoneAuthSaveKeys failed");
                    statusCallback.onResponse(ErrorCode.FAILED_TO_SAVE_DATA);
                    session.sanitizeData(); } }
            else {
                // With returnRandom set, unreadable keys still produce an 8-digit answer, flagged
                // true so the caller can tell it is not a real OCRA response.
                if (returnRandom) statusCallback.onStatus(randomDigits(), true);
                else statusCallback.onResponse(ErrorCode.FAILED_TO_READ_DATA);
                session.sanitizeData(); } }
        catch(Exception exception) {
            platform.log("IBKey Core", 4, "generate() hit an exception in execution");
            platform.logError("IBKey Core", "Exception: ", exception);
            statusCallback.onResponse(ErrorCode.ERROR);
            session.sanitizeData(); } }

    /**
     * Triggers a push notification validation test on the server for the
     * activated user.
     *
     * @param debug          Whether the library is in debug mode or not.
     * @param pin            The PIN the keys are stored under.
     * @param uuid           The cleaned UUID.
     * @param platform       The instance of Platform to use.
     * @param storage        The StorageHelper instance to use.
     * @param bridge         The Bridge instance to use.
     * @param resultCallback The callback to communicate success or failure.
     */
    void pushNotificationTest(final boolean debug, final String pin, final String uuid, final Platform platform,
                                          final StorageHelper storage, final Bridge bridge, final ResultListener resultCallback) {
        try {
            platform.log("IBKey Core", 2, "pushNotificationTest start");
            platform.log("IBKey Core", 2, "UUID given: " + uuid);
            if (!checkUuidChanged(debug, uuid, platform, session, storage, resultCallback) || !checkActivated(debug, platform, session, bridge, resultCallback)) {
                return; }
            JSONObject userData = PhoneAuthUtils.readKeys(debug, pin, uuid, bridge, storage, platform);
            if (userData != null) {
                String serialNo = userData.getString("serialNo");
                String hashedUuid = IBKeyUtils.getHash("SHA-1", uuid);
                // A PUSH_TEST init must succeed before the push request. On failure runInit has
                // already reported through resultCallback.
                if (!runInit(debug, "PUSH_TEST", platform, server, session, resultCallback)) return;
                String sendPushVerificationResponse = server.sendTestPush(debug, serialNo, hashedUuid, session.mgmtUrl, platform);
                platform.log("IBKey Core", 1, "sendTestPushResponse: " + sendPushVerificationResponse);
                JSONObject data = new JSONObject(sendPushVerificationResponse);
                String error = session.getErrorFromJson(data);
                // Errors in this method are reported without clearing session data.
                if (error != null) {
                    ErrorCode errorCode = IbKeyContext.mapErrorCode(error);
                    platform.log("IBKey Core", 4, "sendTestPushResponse: " + sendPushVerificationResponse);
                    resultCallback.onResponse(errorCode);
                    return; }
                boolean result = false;
                // A missing RESULT counts as failure and is reported as a generic ERROR.
                if(data.has("RESULT")) result = data.getBoolean("RESULT");
                if(result) resultCallback.onResult(true);
                else resultCallback.onResponse(ErrorCode.ERROR); }
            else resultCallback.onResponse(ErrorCode.FAILED_TO_READ_DATA); }
        catch (Exception exception) {
            platform.log("IBKey Core", 4, "pushNotificationTest() hit an exception in execution");
            platform.logError("IBKey Core", "Exception: ", exception);
            resultCallback.onResponse(ErrorCode.ERROR); } }

    /**
     * Calls the server to initialize the session and check the client and server
     * versions are compatible. On failure, the responseCallback will be called with
     * the specific error code. On success, no callback will be called.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param mode             The mode string.
     * @param platform         The instance of Platform to use.
     * @param server           The instance of ServerApi to use.
     * @param session          The instance of IbKeyContext to use.
     * @param responseCallback The ResponseListener to call.
     * @return true if the init request was successful. Otherwise, false.
     */
    static boolean runInit(final boolean debug, String mode, final Platform platform,
                                     final ServerApi server, final IbKeyContext session,
                                     final ResponseListener responseCallback) throws JSONException {
        // The first request always starts with no custom URL, so the environment's default address
        // is tried first.
        return runInitRequest(debug, mode, null, platform, server, session, responseCallback);
    }

    /**
     * Private method to make the init request to the server. It will call itself
     * again to redirect if the server redirects, or to retry with a backup URL in
     * production.
     *
     * @param debug            Whether the library is in debug mode or not.
     * @param mode             The mode string.
     * @param customMgmtUrl    The custom MGMT URL provided by a server redirect.
     * @param platform         The instance of Platform to use.
     * @param server           The instance of ServerApi to use.
     * @param session          The instance of IbKeyContext to use.
     * @param responseCallback The ResponseListener to call.
     * @return true if the init request was successful. Otherwise, false.
     */
    private static boolean runInitRequest(final boolean debug, String mode, String customMgmtUrl,
                                                      final Platform platform, final ServerApi server,
                                                      final IbKeyContext session, final ResponseListener responseCallback)
            throws JSONException {
        // Recursion ends when the server answers without redirecting, reports an error, or reports
        // an invalid version. A production failure adds exactly one backup attempt. Every path
        // that returns false has already called responseCallback. The only path that returns true
        // calls no callback.
        if(debug) platform.log("IBKey Core", 1, "runInitRequest() mode: " + mode + " ; customMgmtUrl: " + customMgmtUrl);
        String mgmtUrl;
        if (mode == null) mode = "";
        String backupUrl;
        // Without a custom URL, the address comes from the environment set on the session.
        if (customMgmtUrl == null) mgmtUrl = ServerApi.urlFor(session.environment);
        else mgmtUrl = customMgmtUrl;
        String httpInitResponse = server.sendInitRequest(debug, mode, mgmtUrl, platform);
        JSONObject data = new JSONObject(httpInitResponse);
        String clientIp = data.optString("CLIENT_IP");
        // Only the copy used for logging is masked. The raw reply string is left as it was. For
        // example, "abc.def" is logged as "***.def".
        if (clientIp != null) data.put("CLIENT_IP", maskClientIp(clientIp));
        platform.log("IBKey Core", 2, "httpInitResponse: " + data.toString());
        // Control reaches the parsing branch in three cases: a non-empty reply with no error, any
        // non-production environment, or any call that already carries a custom URL from a
        // redirect or backup. Only a failed first attempt in production skips it and falls through
        // to the backup URL below. The backup call passes a custom URL, so it always lands in this
        // branch, and the backup is tried at most once per chain.
        if ((httpInitResponse != null && !httpInitResponse.isEmpty() && !session.hasErrorInJson(data))
                || session.environment != Environment.PROD || customMgmtUrl != null) {
            String error = session.getErrorFromJson(data);
            if (error != null) {
                ErrorCode errorCode = IbKeyContext.mapErrorCode(error);
                platform.log("IBKey Core", 4, "httpInitResponse: " + data.toString());
                responseCallback.onResponse(errorCode);
                return false; }
            // VALID_VERSION must be present and boolean. If it is missing, getBoolean throws a
            // JSONException to the caller.
            if (!data.getBoolean("VALID_VERSION")) {
                platform.log("IBKey Core", 4, "Server reported an invalid version.");
                responseCallback.onResponse(ErrorCode.SERVER_INVALID_VERSION);
                return false; }
            String redirectUrl = data.optString("MGMT_URL", null);
            if (redirectUrl != null && !mgmtUrl.equalsIgnoreCase(redirectUrl)) {
                platform.log("IBKey Core", 2, "Redirect: " + mgmtUrl + " to " + redirectUrl);
                // A redirect restarts the whole request against the new URL with the same mode.
                // Each hop is compared case-insensitively with the URL just used, so a server that
                // names its own URL back ends the chain.
                return runInitRequest(debug, mode, redirectUrl, platform, server, session, responseCallback); }
            // Server configuration is applied only after the error, version and redirect checks
            // pass. A redirected chain therefore applies only the final server's data.
            session.applyServerConfig(data);
            return true; }
        // If production, we have the option of using backup URLs.
        platform.log("IBKey Core", 2, "Received an error, but attempting to use backup URL since this is production.");
        // A backup URL kept in platform storage takes priority. The built-in URL below is used
        // only when that entry is null or empty.
        backupUrl = platform.getString("PROD_BACKUP_URL");
        if (backupUrl != null && !backupUrl.isEmpty()) {
            platform.log("IBKey Core", 2, "Reverted to backup URL in StoredPreferences. Note: Server may still have an error."); }
        else {
            platform.log("IBKey Core", 2, "Reverted to hardcoded backup URL. Note: Server may still have an error.");
            backupUrl = "https://cdcdyn.vendor.example/sso/AuthenticatorMgr"; }
        return runInitRequest(debug, mode, backupUrl, platform, server, session, responseCallback); }
    // endregion
}
