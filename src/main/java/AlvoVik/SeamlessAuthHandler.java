/*
 * startSeamless sorts a URL into two kinds. A TWS request is validated from its own query and
 * answered straight back through onChallenge, with no state kept. An outside-source request is
 * checked for age and shape, passed through the shared guards and runInit, and its challenge
 * fetched; authId, challenge and uuid are then held until finishSeamless. finishSeamless consumes
 * authId, answers the challenge with the PIN and posts the answer on the same ServerApi session.
 */
package AlvoVik;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Seamless authentication. A request from mobile TWS (a URL whose query has challenge, tokenSubtype
 * and callback) is checked and handed back for the app to answer. A request from an outside source
 * (the push AUTH_URL, ibtwsdsa://host/path/AUTH_ID) fetches its challenge from the server; the
 * finish step answers it with the PIN.
 */
final class SeamlessAuthHandler {
    private static final String TAG = "IBKey Seamless";
    /** The server expires a seamless request 3 minutes after sending it. */
    private static final long EXPIRY_MS = 3 * 60 * 1000;
    private final IbKeyContext session;
    private final ServerApi server;
    // The pending outside-source request, kept from start to finish.
    private String authId;
    private String challenge;
    private String uuid;

    SeamlessAuthHandler(IbKeyContext session) {
        this.session = session;
        this.server = new ServerApi();
    }

    void startSeamless(boolean debug, String url, Date sentAt, String uuid, SeamlessCallback l) {
        Platform platform = session.platform;
        // Clearing first means any failed start, or any TWS start, leaves no pending request, so a
        // later finish reports ERROR.
        authId = null;
        try {
            if (debug) platform.log(TAG, 1, "startSeamless() called with " + url);
            URI uri = new URI(url);
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    // Limit 2 keeps '=' inside a value. Only values are URL-decoded, a bare key
                    // maps to "", and a repeated key keeps its last value; "challenge=ab%3D" gives
                    // "ab=".
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            // Any one of the three keys marks a TWS request, and all three are then required.
            if (query.containsKey("challenge") || query.containsKey("tokenSubtype") || query.containsKey("callback")) {
                String twsChallenge = query.get("challenge"), callback = query.get("callback"), verifier = query.get("verifier");
                // Subtype "2" alone also needs a verifier, and the callback must still pass
                // isAllowedTwsCallback.
                if (!IBKeyCore.hasText(twsChallenge) || !IBKeyCore.hasText(query.get("tokenSubtype")) || !IBKeyCore.hasText(callback))
                    l.onResponse(ErrorCode.SEAMLESS_FROM_TWS_INCOMPLETE);
                else if ("2".equals(query.get("tokenSubtype")) && !IBKeyCore.hasText(verifier))
                    l.onResponse(ErrorCode.SEAMLESS_FROM_TWS_NO_VERIFIER);
                else if (!PhoneAuthUtils.isAllowedTwsCallback(debug, callback, platform))
                    l.onResponse(ErrorCode.SEAMLESS_FROM_TWS_INVALID_CALLBACK);
                else l.onChallenge(twsChallenge, verifier, callback);
                // The TWS branch always returns here, so none of the server steps below run for
                // it.
                return; }
            // A null sentAt skips the check. Sent 200 s ago gives 200,000 > 180,000, so it has
            // expired; exactly 180,000 ms still passes.
            if (sentAt != null && System.currentTimeMillis() - sentAt.getTime() > EXPIRY_MS) {
                l.onResponse(ErrorCode.SEAMLESS_AUTH_EXPIRED);
                return; }
            String path = uri.getPath();
            // The path needs two or more segments with a non-empty last one: "/auth/123" passes,
            // "/123" and "/auth/" fail. The shape is checked before any guard or network call.
            if (!"ibtwsdsa".equalsIgnoreCase(uri.getScheme()) || !IBKeyCore.hasText(uri.getHost()) || path == null || !path.matches("/.+/[^/]+")) {
                l.onResponse(ErrorCode.INVALID_SEAMLESS_AUTH_URL);
                return; }
            // The guards stop at the first false; runInit opens the server session that
            // fetchSeamlessChallenge then reuses.
            if (!IBKeyCore.checkUuidChanged(debug, uuid, platform, session, session.preferences, l)
                    || !IBKeyCore.checkActivated(debug, platform, session, session.storage, l)
                    || !IBKeyCore.checkNetwork(platform, l)
                    || !IBKeyCore.runInit(debug, "SEAMLESS", platform, server, session, l)) return;
            // The last path segment is the AUTH_ID: "/auth/123" gives "123".
            String id = path.substring(path.lastIndexOf('/') + 1);
            String response = server.fetchSeamlessChallenge(debug, id, IBKeyUtils.getHash("SHA-1", uuid), session.authUrl, platform);
            if (session.hasErrorInResponse(response)) {
                platform.log(TAG, 4, "seamless challenge response: " + response);
                l.onResponse(IbKeyContext.mapErrorCode(session.getErrorFromResponse(response)));
                session.sanitizeData();
                return; }
            String serverChallenge = ServerApi.extractValue(response, "CHALLENGE", platform);
            // An answer with no error and no CHALLENGE still fails, and nothing is kept.
            if (!IBKeyCore.hasText(serverChallenge)) {
                l.onResponse(ErrorCode.INCOMPLETE_SERVER_RESPONSE);
                return; }
            // State is stored only after a usable challenge, so finishSeamless never answers a
            // half-started request.
            authId = id;
            challenge = serverChallenge;
            this.uuid = uuid;
            l.onChallenge(serverChallenge, null, null);
        } catch (URISyntaxException e) {
            l.onResponse(ErrorCode.INVALID_SEAMLESS_AUTH_URL);
        } catch (Exception exception) {
            platform.log(TAG, 4, "startSeamless() hit an exception in execution");
            platform.logError(TAG, "Exception: ", exception);
            l.onResponse(ErrorCode.ERROR);
            session.sanitizeData();
        }
    }

    void finishSeamless(boolean debug, String pin, final ResultListener l) {
        Platform platform = session.platform;
        // The PIN is checked before authId is taken, so an empty PIN leaves the request pending
        // for another try.
        if (!IBKeyCore.hasText(pin)) {
            l.onResponse(ErrorCode.NO_INPUT_PIN);
            return; }
        String id = authId;
        // Taking and clearing authId up front allows one finish per start; any later failure needs
        // a new startSeamless.
        authId = null;
        try {
            if (id == null) {
                platform.log(TAG, 4, "finishSeamless() called without a pending request");
                l.onResponse(ErrorCode.ERROR);
                return; }
            final String answer = new IBKeyCore(session).answerChallenge(debug, pin, challenge, uuid, l);
            // A null answer ends the call with no further callback from this method.
            if (answer == null) return;
            JSONObject keys = PhoneAuthUtils.readKeys(debug, pin, uuid, session.storage, session.preferences, platform);
            if (keys == null) {
                l.onResponse(ErrorCode.FAILED_TO_READ_DATA);
                return; }
            String response = server.sendSeamlessResponse(debug, id, answer, keys.getString("serialNo"),
                    IBKeyUtils.getHash("SHA-1", uuid), session.authUrl, platform);
            if (session.hasErrorInResponse(response)) {
                platform.log(TAG, 4, "seamless response: " + response);
                l.onResponse(IbKeyContext.mapErrorCode(session.getErrorFromResponse(response)));
                return; }
            // parseBoolean accepts only "true", in any case; an absent RESULT gives false and so
            // INVALID_CHALLENGE_RESPONSE.
            if (Boolean.parseBoolean(ServerApi.extractValue(response, "RESULT", platform))) l.onResult(true);
            else l.onResponse(ErrorCode.INVALID_CHALLENGE_RESPONSE);
        } catch (Exception exception) {
            platform.log(TAG, 4, "finishSeamless() hit an exception in execution");
            platform.logError(TAG, "Exception: ", exception);
            l.onResponse(ErrorCode.ERROR);
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
