package AlvoVik;

import org.json.JSONObject;

/**
 * Answers a customer verification request: the verification code from the push is answered with
 * the stored key under the PIN and sent to the server with the request's details.
 */
final class CustomerVerifier {
    private static final String TAG = "IBKey CustVerify";
    private final IbKeyContext session;
    private final ServerApi server;

    CustomerVerifier(IbKeyContext session) {
        this.session = session;
        this.server = new ServerApi();
    }

    /**
     * @param pin            The PIN the keys are stored under.
     * @param code           The verification code of the push (the OCRA question).
     * @param securityInfo   Passed on to the server.
     * @param validationCode Passed on to the server.
     */
    void custVerify(boolean debug, boolean verbose, String pin, String uuid, String code, String securityInfo,
                     String validationCode, final ResultListener l) {
        Platform platform = session.platform;
        try {
            if (debug) platform.log(TAG, 1, "custVerify() called");
            if (!IBKeyCore.hasText(pin)) {
                l.onResponse(ErrorCode.NO_INPUT_PIN);
                return; }
            if (!IBKeyCore.checkNetwork(platform, l)) return;
            final String answer = new IBKeyCore(session).answerChallenge(debug, pin, code, uuid, l);
            if (answer == null) return;
            JSONObject keys = PhoneAuthUtils.readKeys(debug, pin, uuid, session.storage, session.preferences, platform);
            if (keys == null) {
                l.onResponse(ErrorCode.FAILED_TO_READ_DATA);
                return; }
            if (!IBKeyCore.runInit(debug, "CUST_VERIFY", platform, server, session, l)) return;
            String response = server.sendCustVerify(debug, keys.getString("serialNo"), IBKeyUtils.getHash("SHA-1", uuid),
                    code, securityInfo, validationCode, answer, session.mgmtUrl, platform);
            if (debug) platform.log(TAG, 2, "custVerify response: " + response);
            if (session.hasErrorInResponse(response)) {
                String error = session.getErrorFromResponse(response);
                platform.log(TAG, 4, "custVerify response: " + response);
                l.onResponse("100".equals(error) ? ErrorCode.CV_100_SERVER_EXCEPTION
                        : "101".equals(error) ? ErrorCode.CV_101_INVALID_IB_KEY
                        : "103".equals(error) ? ErrorCode.CV_103_HMAC_FAILED : IbKeyContext.mapErrorCode(error));
                return; }
            if (Boolean.parseBoolean(ServerApi.extractValue(response, "RESULT", platform))) l.onResult(true);
            else l.onResponse(ErrorCode.INVALID_CHALLENGE_RESPONSE);
        } catch (Exception exception) {
            platform.log(TAG, 4, "custVerify() hit an exception in execution");
            platform.logError(TAG, "Exception: ", exception);
            l.onResponse(ErrorCode.ERROR);
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
