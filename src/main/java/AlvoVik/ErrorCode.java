/*
 * Enumerates the failures the IB Key client reports, pairing each constant with a fixed numeric
 * code and a fixed message that getCode, getMessage and toString hand back. Codes are written out
 * by hand rather than taken from the ordinal, so reordering constants never changes a code. The
 * numbers are not contiguous: 14, 15 and 20 are not used. Nothing checks that codes are unique, so
 * a new constant needs a number that no other constant uses.
 */
package AlvoVik;

/**
 * Collection of error codes and their associated messages.
 *
 */
public enum ErrorCode {

    /**
     * Generic error or exception in execution.
     */
    ERROR(0, "Generic error or exception in execution."),

    /*
     * More specific to server-client communication
     */

    /**
     * Our call to the server returned some kind of error.
     */
    SERVER_ERROR(1, "Our call to the server returned some kind of error."),
    /**
     * Activator lacks a server environment.
     */
    NO_SERVER_ENVIRONMENT(2, "Activator lacks a server environment."),
    /**
     * Server reported an invalid version during init.
     */
    SERVER_INVALID_VERSION(3, "Server reported an invalid version during init."),

    /*
     * SRP specific
     */

    /**
     * srpInit() attempted to call itself more than 4 times.
     */
    SRPINIT_LOOP_SAFEGUARD(4, "srpInit() attempted to call itself more than 4 times."),
    /**
     * Client and server M2 does not match.
     */
    CLIENT_SERVER_M2_MISMATCH(5, "Could not verify server identity: client and server M2 do not match."),
    /**
     * A different second factor type was received from the server.
     */
    UNKNOWN_SECOND_FACTOR_TYPE(6, "Could not recognize the second factor type."),

    /*
     * It regards user authentication
     */

    /**
     * User is not enabled or allowed.
     */
    USER_NOT_ALLOWED(7, "User is not allowed or enabled."),
    /**
     * Server reported that our challenge response was rejected.
     */
    INVALID_CHALLENGE_RESPONSE(8, "The server rejected our generated challenge response."),

    /*
     * More related to phone authentication
     */

    /**
     * The given country code could not be matched to a country name.
     */
    INVALID_COUNTRY_CODE(9, "The given country code could not be matched to a country name."),
    /**
     * The server failed to set the phone data.
     */
    PHONE_DATA_NOT_SET(10, "The server received our request to set phone data, but it failed."),
    /**
     * The call to GET_PARAMS failed to return modulus or exponent.
     */
    MISSING_MODULUS_OR_EXPONENT(11, "The call to GET_PARAMS failed to return a modulus and an exponent."),

    /*
     * Activation specific
     */

    /**
     * Activation failed.
     */
    ACTIVATION_FAILED(12, "Activation failed."),
    /**
     * Narrower form of ACTIVATION_FAILED for when the OCRA calculation itself fails. After code 13
     * the numbering jumps to 16, and the explicit values keep that gap from shifting any later
     * code.
     */
    ACTIVATION_FAILED_OCRA(13, "Activation failed. OCRA calculation failed."),
    PIN_CHANGE_FAILED(16,"Server responded that the PIN change request had failed."),

    /**
     * Carries the COMPLETEAUTH step name in its message, so the text says which call hit the login
     * limit.
     */
    MAX_LOGINS_REACHED(17, "The maximum number of logins has been reached when attempting to COMPLETEAUTH."),

    /**
     * The number in a DC_ or CV_ name is the server's own error number, and the int passed here is
     * a separate client code. For example, DC_01_INSUFFCIENT_FUNDS reports code 18, not 1, so map
     * server replies by the name's number and never by getCode.
     */
    DC_01_INSUFFCIENT_FUNDS(18, "Debit Card Server Error 01: Credit check failed, the account is not adequately funded to approve this transaction."),
    /**
     * This CV_ entry sits apart from the other CV_ codes, 37 and 38, so code order does not group
     * errors by server.
     */
    CV_103_HMAC_FAILED(19, "Customer Verification Server Error 103: The HMAC calculation for customer verification was rejected."),

    /**
     * Code 21 follows 19 directly because 20 is not used.
     */
    INIT_RECOVER_DATA_AUTH_LOSS_FALSE(21, "Server reported INIT_RECOVER_AUTH_DATA_LOSS is false."),
    /**
     * FAILED_TO_SAVE_DATA and FAILED_TO_READ_DATA form a pair, one for the encrypt-and-store path
     * and one for the decrypt-and-read path of the stored key information.
     */
    FAILED_TO_SAVE_DATA(22, "Failed to encrypt and store IB Key information to internal storage."),
    FAILED_TO_READ_DATA(23, "Failed to decrypt and read IB Key information from internal storage."),

    /*
     *  Generic IB Key specific
     */

    APP_NOT_ACTIVATED(24, "The app's activation file is missing or empty."),
    // the device UUID has changed
    UUID_CHANGED(25, "The UUID/hashed UUID has changed. File decryption and challenge generation will no longer work. Wiping activation, please initiate recovery."),
    // the app has failed to verify the challenge
    COULD_NOT_VERIFY_CHALLENGE(26, "The OCRA challenge could not be verified against the server's verifier and our hUUID."),
    // attempted to parse some data we expected to be in a server reponse, found null(s)
    INCOMPLETE_SERVER_RESPONSE(27, "The server's response did not contain all necessary information for subsequent steps."),
    // unparseable seamless auth URL or desired token type missing from URL
    INVALID_SEAMLESS_AUTH_URL(28, "The seamless auth url given is either malformed or contains an invalid type."),

    // password reset: the server is claiming it never sent a delivery message
    NO_DATA_DELIVERY_MSG_FOUND(29, "The server claims it never sent a password reset message or any other data delivery message."),
    // password reset: null M2 response
    M1_REJECTED(30, "The server rejected our M1 value and returned a null M2."),
    /**
     * Continues the debit-card series: server errors 99 to 103 become client codes 31 to 35, in
     * the same order.
     */
    DC_99_UNABLE_TO_CREDIT_CHECK(31, "Debit Card Server Error 99: Unable to credit check."),
    DC_100_SYSTEM_ERROR(32, "Debit Card Server Error 100: Systems are down."),
    DC_101_INVALID_IB_KEY(33, "Debit Card Server Error 101: The server did not recognize the UUID and serial number for this IB Key."),
    DC_102_INVALID_PRN(34, "Debit Card Server Error 102: The PRN given did not match any debit cards on record."),
    DC_103_INVALID_HMAC(35, "Debit Card Server Error 103: HMAC calculation of hash inputs + counter was invalid."),
    // general error for messages going to the web server
    SE_WEB_SERVER_ERROR(36, "There was an error on the web server."),
    /**
     * Server errors 100 and 101 of the customer-verification service become client codes 37 and
     * 38.
     */
    CV_100_SERVER_EXCEPTION(37, "Customer Verification Server Error 100: The server encountered some exception in execution."),
    CV_101_INVALID_IB_KEY(38, "Customer Verification Server Error 101: The server did not recognize the UUID and serial number for this IB Key."),

    /*
     * TWS Transfer
     *
     */
    // parsed a mobile TWS challenge, but a mandatory field was missing
    SEAMLESS_FROM_TWS_INCOMPLETE(39, "The challenge from mobile TWS is missing either the challenge, tokenSubtype, or callback parameter."),
    // parsed a mobile TWS challenge with a tokenSubtype of 2, but without a verifier
    SEAMLESS_FROM_TWS_NO_VERIFIER(40, "The challenge from mobile TWS specified a tokenSubtype of 2, but lacked a verifier parameter."),
    // parsed a mobile TWS challenge, but the callback was invalid
    SEAMLESS_FROM_TWS_INVALID_CALLBACK(41, "The challenge from mobile TWS had a callback that was not on the approved whitelist."),

    // the input PIN was null or empty
    NO_INPUT_PIN(42, "The input PIN was null or empty."),
    // the username and password combination is not recognized
    SE_UNKNOWN_USER(43, "The username and password combination is not recognized"),
    // the server rejected the input sms code
    SE_SMS_NOT_VALIDATED(44, "The server rejected the input sms code."),
    // IB Key is not active according to the accessor
    APP_NOT_ACTIVE(45, "IB Key is not currently active according to the accessor's isActive() method."),
    // the user has been locked out after too many failed login attempts
    SE_USER_LOCKED_OUT(46, "The user has been locked out due to too many failed login attempts."),

    // migration refused because the app is already activated
    APP_ALREADY_ACTIVE(47, "Migration from standalone refused, app is already activated."),

    // the server refused the second factor
    SECOND_FACTOR_AUTH_FAILED(48, "The server rejected the challenge response from another second factor device. Response may have been entered incorrectly."),
    // the seamless auth has probably expired
    SEAMLESS_AUTH_EXPIRED(49, "It has been over 3 minutes since this seamless auth was first sent by the server, it has probably expired."),
    /**
     * Reported when there is no connection at all, as opposed to CONNECTION_TIMED_OUT and
     * HTTP_CONNECTION_FAILED, which cover failures after a connection attempt.
     */
    NO_NETWORK_CONNECTIVITY(50, "No network connectivity."),
    // token was assigned to the given username but not the given serial number
    INVALID_USER_TOKEN(51, "The token assigned to that username does not match the token assigned to that serial number."),
    // a timeout was hit while connecting to the server
    CONNECTION_TIMED_OUT(52, "A timeout exception was hit while trying to connect to the server."),
    // HTTP/S interactions between client and server failed
    HTTP_CONNECTION_FAILED(53, "There was a general error in exchangeData()"),
    // The HTTP/S response was not a valid JSON response
    INVALID_JSON_RESPONSE(54, "The HTTP/S response was not a valid JSON response."),
    /**
     * The three direct-debit entries have short messages, so toString gives, for example,
     * "IBK_ERROR_55: Update deadline passed".
     */
    DIRECT_DEBIT_REQUEST_EXPIRED(55, "Update deadline passed"),
    DIRECT_DEBIT_INVALID_REQUEST_ID(56, "Invalid request ID"),
    DIRECT_DEBIT_NO_EXISTING_SESSION(57, "No existing session"),
    /**
     * The semicolon ends the constant list, and 58 is the highest code. A new constant goes before
     * it, and the semicolon moves to the new last entry.
     */
    CHECK_SCAN_ERROR(58, "Check Scan Error");

    // the code for this error
    private final int code;
    // message describing the error in detail
    private final String message;

    /**
     * Constructor for each of the enums above.
     * Establishes both the error code and associated message.
     * @param code Error code.
     * @param message Associated detailed message of the error code.
     */
    ErrorCode(int code, String message) {
        // Both fields are final and set once per constant when the enum class initializes, so a
        // code and its message never change at run time.
        this.code = code;
        this.message = message;
    }

    /**
     * Gets the detailed message of this error.
     * @return Returns the associated detailed message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets the code for this error.
     * @return Returns the associated int error code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Overrides Enum.toString, which would return the constant name. Logging or concatenating a
     * constant therefore shows its code and message, for example ACTIVATION_FAILED gives
     * "IBK_ERROR_12: Activation failed."; use name() where the constant name is needed.
     */
    @Override
    public String toString() {
        return "IBK_ERROR_" + code + ": " + message;
    }
}
