/*
 * Every package method names one server ACTION and its fields, then goes through post. post logs,
 * calls exchangeData and turns a transport failure into a JSON error string, so callers always get
 * a String and never an exception from here. exchangeData builds the form body, sends it with the
 * stored JSESSIONID cookie, captures any new JSESSIONID from Set-Cookie and reads the body.
 * extractValue and hasValue read fields back out of those bodies.
 */
package AlvoVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP client of the authenticator server. Every request is a form POST with an ACTION field;
 * the raw response body is returned. Each instance keeps its own server session cookie, so the
 * steps of one flow run in one server session.
 */
final class ServerApi {
    private static final String TAG = "IBKey ServerApi";
    /**
     * Used for both connect and read, so one request can wait about 30 s in each phase.
     */
    private static final int TIMEOUT_MS = 30000;

    /** Value of the JSESSIONID cookie last received by this instance. */
    private String sessionId;

    ServerApi() {}

    /**
     * @return The fixed management URL of an environment.
     */
    static String urlFor(Environment env) {
        // Every environment, PROD or any other, falls through to the same URL.
        switch (env) {
            case PROD:
            default:
                return "https://www.vendor.example/sso/AuthenticatorMgr";
        }
    }

    /**
     * @return The value of key in the JSON object text, as a string; null if the key is absent or
     * the text is not a JSON object.
     */
    static String extractValue(String json, String key, Platform p) {
        // Any exception, from parsing or from reading the key, is logged at level 3 and gives
        // null, so callers treat a non-JSON body like a missing key.
        try {
            JSONObject o = new JSONObject(json);
            return o.has(key) ? o.getString(key) : null;
        } catch (Exception e) {
            p.log(TAG, 3, "extractValue(" + key + ") on a response that is not a JSON object");
            return null;
        }
    }

    /**
     * Unlike extractValue this logs nothing; a body that is not a JSON object gives false.
     */
    static boolean hasValue(String json, String key, Platform p) {
        try {
            return new JSONObject(json).has(key);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The cookie value last captured, or null before any response has set one.
     */
    String getSessionId() {
        return sessionId;
    }

    String sendInitRequest(boolean debug, String mode, String mgmtUrl, Platform p) {
        // The app version comes from the platform, not from the caller.
        return post(debug, mgmtUrl, p, "INIT", "MODE", mode, "VERSION", p.getAppVersion());
    }

    String sendSrpInit(boolean debug, boolean verbose, String username, String publicAHex, String authUrl, Platform p) {
        return post(debug, authUrl, p, "SRP_INIT", "USER", username, "A", publicAHex);
    }

    String sendSrpComplete(boolean debug, boolean verbose, String m1Hex, String authUrl, Platform p) {
        return post(debug, authUrl, p, "COMPLETEAUTH", "M1", m1Hex);
    }

    String sendSecondFactorType(boolean debug, String sfType, String authUrl, Platform p) {
        return post(debug, authUrl, p, "COMPLETEAUTH2", "SFTYPE", sfType);
    }

    String completeTwoFactor(boolean debug, boolean verbose, String username, String challengeResponse, String sfType, String authUrl, Platform p) {
        return post(debug, authUrl, p, "COMPLETETWOFACT", "USER", username, "RESPONSE", challengeResponse, "SFTYPE", sfType);
    }

    String fetchSecondFactorConfig(boolean debug, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "SF_CONFIG");
    }

    String fetchUserEnabled(boolean debug, String platformName, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "USER_ENABLED", "PLATFORM", platformName);
    }

    String fetchCellPhoneData(boolean debug, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "GET_PHONE_DATA");
    }

    String sendCellPhoneData(boolean debug, String phoneNumber, String phoneTypeName, String countryCode, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "SET_PHONE_DATA", "PHONE_NUM", phoneNumber, "PHONE_TYPE", phoneTypeName, "COUNTRY_CD", countryCode);
    }

    String validateActivationCode(boolean debug, String activationCode, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "VALIDATE_AC", "CODE", activationCode);
    }

    String fetchOcraInit(boolean debug, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "GET_PARAMS");
    }

    String sendChallengeResponse(boolean debug, String ocraResponse, String encryptedPin, String encryptedUuid, String appId,
                                 String appVersion, String deviceId, String platformName, int environmentId,
                                 String ocraKeyLabel, String mgmtUrl, Platform p) {
        // environmentId is the only int field and is sent as its decimal string.
        return post(debug, mgmtUrl, p, "COMPLETE_SETUP", "RESPONSE", ocraResponse, "ENC_PIN", encryptedPin,
                "ENC_UUID", encryptedUuid, "APP_ID", appId, "APP_VERSION", appVersion, "DEVICE_ID", deviceId,
                "PLATFORM", platformName, "ENV_ID", String.valueOf(environmentId), "OCRA_KEY", ocraKeyLabel);
    }

    String completeSetupAdd(boolean debug, boolean verbose, String ocraResponse, String serialNo, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "COMPLETE_SETUP_ADD", "RESPONSE", ocraResponse, "SERIAL_NO", serialNo);
    }

    String sendTestPush(boolean debug, String serialNo, String hashedUuid, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "PUSH_TEST", "SERIAL_NO", serialNo, "HASHED_UUID", hashedUuid);
    }

    String sendPinChangeRequest(boolean debug, boolean verbose, String ocraResponse, String encryptedNewPin, String serialNo,
                                String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "PIN_CHANGE", "RESPONSE", ocraResponse, "ENC_PIN", encryptedNewPin, "SERIAL_NO", serialNo);
    }

    String sendCustVerify(boolean debug, String serialNo, String hashedUuid, String code, String securityInfo,
                          String validationCode, String response, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "CUST_VERIFY", "SERIAL_NO", serialNo, "HASHED_UUID", hashedUuid, "CODE", code,
                "SECURITY_INFO", securityInfo, "VALIDATION_CODE", validationCode, "RESPONSE", response);
    }

    String fetchSeamlessChallenge(boolean debug, String authId, String hashedUuid, String authUrl, Platform p) {
        // Posts to authUrl, as the SRP and second factor actions do; the management actions post
        // to mgmtUrl.
        return post(debug, authUrl, p, "SEAMLESS_CHALLENGE", "AUTH_ID", authId, "HASHED_UUID", hashedUuid);
    }

    String sendSeamlessResponse(boolean debug, String authId, String response, String serialNo, String hashedUuid,
                                String authUrl, Platform p) {
        return post(debug, authUrl, p, "SEAMLESS_RESPONSE", "AUTH_ID", authId, "RESPONSE", response,
                "SERIAL_NO", serialNo, "HASHED_UUID", hashedUuid);
    }

    String initRecover(boolean debug, String hashedUuid, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "INIT_RECOVER", "HASHED_UUID", hashedUuid);
    }

    String initUuidRecover(boolean debug, String hashedUuid, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "INIT_UUID_RECOVER", "HASHED_UUID", hashedUuid);
    }

    String fetchRecoveryEligibility(boolean debug, String hashedUuid, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "RECOVERY_ELIGIBILITY", "HASHED_UUID", hashedUuid);
    }

    String sendReport(boolean debug, String serialNo, String hashedUuid, String pushToken, String platformName,
                      String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "REPORT", "SERIAL_NO", serialNo, "HASHED_UUID", hashedUuid,
                "PUSH_TOKEN", pushToken, "PLATFORM", platformName);
    }

    String initDataDelivery(boolean debug, String sessionId, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "DATA_DELIVERY_INIT", "SESSION_ID", sessionId);
    }

    String completeDataDelivery(boolean debug, String response, String mgmtUrl, Platform p) {
        return post(debug, mgmtUrl, p, "DATA_DELIVERY_COMPLETE", "RESPONSE", response);
    }

    /**
     * Sends one request; a transport failure comes back as an error response that
     * IbKeyContext.mapErrorCode understands.
     */
    private String post(boolean debug, String url, Platform p, String action, String... fields) {
        // Logged only in debug mode, with the action and URL but no field values.
        if (debug) p.log(TAG, 1, action + " -> " + url);
        try {
            // HTTP error statuses are not exceptions: exchangeData returns their body, so only
            // transport failures reach the catch.
            return exchangeData(url, action, fields);
        } catch (HTTPExchangeException e) {
            p.logError(TAG, action + " failed: " + e.getCause(), e);
            // A SocketTimeoutException cause gives CONNECTION_TIMED_OUT; any other cause,
            // including a malformed URL, gives HTTP_CONNECTION_FAILED.
            return e.getCause() instanceof SocketTimeoutException
                    ? "{\"ERROR\":\"CONNECTION_TIMED_OUT\"}" : "{\"ERROR\":\"HTTP_CONNECTION_FAILED\"}";
        }
    }

    private String exchangeData(String url, String action, String[] fields) throws HTTPExchangeException {
        HttpURLConnection connection = null;
        try {
            // ACTION always comes first, then name/value pairs. Fields
            // "MODE","REPORT","VERSION",null with action INIT give "ACTION=INIT&MODE=REPORT".
            StringBuilder body = new StringBuilder("ACTION=").append(action);
            // Testing i + 1 < length drops an odd trailing name instead of reading past the array.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                // a value the caller doesn't have is left out
                if (fields[i + 1] == null) continue;
                // Only values are URL-encoded; names are appended as given.
                body.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Sending the saved cookie ties this request to the server session of this instance's
            // earlier requests.
            if (sessionId != null) connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // getResponseCode completes the exchange, so the headers and streams below are ready;
            // it returns the status for 4xx and 5xx rather than throwing.
            int status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line has a null key in getHeaderFields; equalsIgnoreCase(null) is
                // false, so it is skipped.
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String cookie : header.getValue()) {
                    // Only the part before the first ';' counts, so "JSESSIONID=abc; Path=/"
                    // stores "abc". A later JSESSIONID overwrites an earlier one, and a response
                    // without one keeps the old value.
                    String pair = cookie.split(";", 2)[0].trim();
                    if (pair.startsWith("JSESSIONID=")) sessionId = pair.substring("JSESSIONID=".length());
                }
            }
            // For status 400 or higher the body is in the error stream. That stream may be null,
            // which yields an empty string.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null) {
                try {
                    byte[] buffer = new byte[4096];
                    // read returns -1 at end of stream, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; ) response.write(buffer, 0, n);
                } finally {
                    in.close();
                }
            }
            return response.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            HTTPExchangeException exchangeException = new HTTPExchangeException();
            exchangeException.initCause(e);
            throw exchangeException;
        } finally {
            // disconnect runs on every path, including after an exception.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
