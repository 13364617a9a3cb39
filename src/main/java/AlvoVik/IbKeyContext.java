package AlvoVik;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the IBKey API. Holds the platform interface, local storage and the flow handlers
 * that the public calls delegate to, plus the state shared between the steps of a flow.
 */
public final class IbKeyContext {
    /**
     * Set only by applyServerConfig, and only when the configuration has the matching key;
     * otherwise the previous value stays.
     */
    String mgmtUrl;
    String authUrl;
    String recoveryAuthUrl;

    /**
     * sanitizeData sets this back to 0.
     */
    int retryCount;
    String lastError;
    boolean recovering;

    /**
     * Store release flags and the init message, filled from the server configuration
     * by {@link #applyServerConfig(JSONObject)}.
     */
	Boolean ibkeyGoogleStoreRelease;
    Boolean ibkey360StoreRelease;
    Boolean ibkeyBaiduStoreRelease;
    Boolean ibkeyAppleStoreRelease;
    Boolean ibkeyAmazonStoreRelease;
    Boolean twsGoogleStoreRelease;
    Boolean tws360StoreRelease;
    Boolean twsBaiduStoreRelease;
    Boolean twsAppleStoreRelease;
    Boolean twsAmazonStoreRelease;
    String initMessage;
    Boolean hasInitMessage;

    /**
     * preferences and storage wrap this same platform interface.
     */
    StorageHelper preferences;
    Bridge storage;
    Platform platform;
    SrpSession session;
    boolean initialized;
	boolean busy;

	// Values read from the platform in the constructor
	private String uuid;
	String osVersion;
	String simOperatorName;
	String simCountryIso;
	String appVersion;

    JSONObject cachedResponse;
	JSONObject pendingResponse;

    /**
     * Static, so one setting is shared by every instance and passed into every flow that takes it.
     */
    public static boolean debugEnabled;
    Environment environment;
    boolean testMode;
	/**
	 * Set by each flow start from encrypt(username); later steps pass on only decrypt
	 * of it. sanitizeData sets it to null.
	 */
	private String pendingSecret;

    int fingerprintLevel;

	private IBKeyCore core;
	private SeamlessAuthHandler seamlessHandler;
	private DataDeliveryReader dataReader;
	private SessionState sessionState;
	private CustomerVerifier custVerifier;
	private PinChangeFlow pinManager;
	private IBKeyRecovery recoveryManager;
	private ReportService reporter;
	private ContextHolder contextHolder;

    /**
     * @param platformInterface Instance of the Platform interface, used for logging and storage access
     */
    public IbKeyContext(Environment environment, Platform platformInterface) {
        this.environment = environment;
        preferences = new StorageHelper();
        preferences.setStore(platformInterface);
        storage = new Bridge();
        storage.setBackend(platformInterface);
        platform = platformInterface;
        this.uuid = platform.getAppId();
        this.osVersion = platform.getOsVersion();
        this.simOperatorName = platform.getSimOperatorName();
        this.simCountryIso = platform.getSimCountryIso();
        this.appVersion = platform.getAppVersion();
        initialized = false;
        busy = false;
        testMode = platform.isActivated();
        fingerprintLevel = platform.getFingerprintLevel();
        cachedResponse = new JSONObject();
        pendingResponse = new JSONObject();
		// The handlers are created after every field is assigned, so the this they receive is
		// already set up.
		core = new IBKeyCore(this);
		custVerifier = new CustomerVerifier(this);
		dataReader = new DataDeliveryReader(this);
		sessionState = new SessionState(this);
		pinManager = new PinChangeFlow(this);
		recoveryManager = new IBKeyRecovery(this);
		reporter = new ReportService(this);
		seamlessHandler = new SeamlessAuthHandler(this);
		contextHolder = new ContextHolder(this);
    }

    /**
     * Starts the activation flow.
     * @param username The user; the pending secret is derived from it
     */
	public void activate(boolean debug, String username, String password, LoginCallback listener) {
		platform.log("IBKey", 2, "Activation start");
        // Must run before chooseSecondFactor, secondFactor and the SMS finish calls, which decrypt
        // this value instead of taking the username again.
        pendingSecret = platform.encrypt(username);
        // A session from an earlier step is kept while its value has text; sanitizeData sets it to
        // null, so the next flow start builds a new one.
        if (session == null || !IBKeyCore.hasText(session.getValue()))
            session = new SrpSession(platform);
        core.initialize(debug, debugEnabled, username, password, environment, platform, listener);
    }

    /**
     * @param secondFactorType The chosen type of second factor
     * @param listener Method to get called at the end of this call
     */
    public void chooseSecondFactor(boolean debug, SecondFactorType secondFactorType, LoginCallback listener) {
        platform.log("IBKey", 2, "secondFactorChosen() start");
        // Uses the pending secret from the last flow start; after sanitizeData it is null.
        core.secondFactorChosen(debug, debugEnabled, platform.decrypt(pendingSecret), secondFactorType, platform, listener);
    }

    /**
     * @param secondFactor The second-factor value entered or selected
     * @param secondFactorType The type of second factor
     * @param listener Callback method to get called at the end of this call
     */
    public void secondFactor(boolean debug, String secondFactor, SecondFactorType secondFactorType, SecondFactorCallback listener) {
        platform.log("IBKey", 2, "secondFactor() start with " + secondFactorType.toString());
        core.secondFactor(debug, debugEnabled, platform.decrypt(pendingSecret), secondFactor, secondFactorType, false, platform, listener);
    }

    /**
     * Second-factor step without an explicit second-factor type.
     */
    public void submitSecondFactor(boolean debug, String secondFactor, SecondFactorCallback listener) {
        platform.log("IBKey", 2, "secondFactor() start");
        core.secondFactorCurrent(debug, debugEnabled, platform.decrypt(pendingSecret), secondFactor, false, platform, listener);
    }

    /**
     * @param phone A phone number
     * @param listener The callback method called with the server's response
     */
    public void sendCellPhoneData(boolean debug, String phone, PhoneType phoneType, String countryCode, StatusListener listener) {
        platform.log("IBKey", 2, "sendCellPhoneData() start");
        core.sendCellPhoneData(debug, phone, phoneType, countryCode, platform, listener);
    }

    /**
     * @param activationCode The activation code; null skips its validation
     */
    public void activateFinish(boolean debug, String activationCode, String pin, ResultListener listener) {
        platform.log("IBKey", 2, "activateFinish() start");
        core.checkUUID(debug, pin, uuid, activationCode, platform, listener);
    }

    /**
     * Finishes the activation after an SMS second factor; the data is sanitized whatever the outcome.
     * @param secondFactor
     * @param pin
     * @param listener Callback method to get called when done
     */
    public void activateFinishWithSms(boolean debug, String secondFactor, String pin, ResultListener listener) {
        platform.log("IBKey", 2, "activateFinishWithSMS() start");
        // The callback finishes the flow, so both branches clear the shared state after passing
        // the result on.
        core.secondFactor(debug, debugEnabled, platform.decrypt(pendingSecret), secondFactor, SecondFactorType.SMS, true, platform, new SecondFactorCallback() {
            @Override
            public void onPhoneNumbers(ArrayList<PhoneNumber> phoneArray) {
                core.checkUUID(debug, pin, uuid, null, platform, listener);
                // Runs right after checkUUID returns, so the pending secret and session are
                // cleared whatever that call reports.
                sanitizeData();
            }

            @Override
            public void onError(ErrorCode error) {
                listener.onResponse(error);
                sanitizeData();
            }
        });
    }

    /**
     * @param challenge
     * @param testChallenge
     * @param callback
     */
	public void generate(boolean debug, boolean returnRandom, String pin, String challenge, String testChallenge, ChallengeResponseListener callback) {
        platform.log("IBKey", 2, "generate() start");
        core.generate(debug, returnRandom, pin, challenge, testChallenge, uuid, platform, preferences, storage, callback);
    }

	/**
	 * @param challenge The challenge string to verify
	 * @param verifier The verifier to check it with
	 */
	public boolean verifyChallenge(boolean debug, String challenge, String verifier) {
		return core.verifyChallenge(debug, challenge, verifier, uuid, platform);
	}

    /**
     * Starts adding an additional user.
     * @param username The user; the pending secret is derived from it
     */
	public void addAdditionalUser(boolean debug, String username, String password, LoginCallback listener) {
        platform.log("IBKey", 2, "addAdditionalUser() start");
        // Same pending-secret and session rules as in activate.
        pendingSecret = platform.encrypt(username);
        if (session == null || !IBKeyCore.hasText(session.getValue()))
            session = new SrpSession(platform);
        core.addUser(debug, debugEnabled, username, password, environment, platform, listener);
    }

    /**
     * Second part of {@link #addAdditionalUser(boolean, String, String, LoginCallback)}.
     */
    public void additionalUserFinish(boolean debug, String activationCode, String pin, ResultListener listener) {
        platform.log("IBKey", 2, "additionalUserFinish() start");
        // this.uuid is the value read in the constructor and is passed twice.
        core.checkUUIDAdditionalUser(debug, this.uuid, pin, this.uuid, activationCode, platform, storage, listener);
    }

    /**
     * Finishes adding an additional user after an SMS second factor; the data is sanitized whatever the outcome.
     */
    public void additionalUserFinishWithSms(boolean debug, String secondFactor, String pin, ResultListener listener) {
        platform.log("IBKey", 2, "additionalUserFinishWithSMS() start");
        core.secondFactor(debug, debugEnabled, platform.decrypt(pendingSecret), secondFactor, SecondFactorType.SMS, true, platform, new SecondFactorCallback() {
            @Override
            public void onPhoneNumbers(ArrayList<PhoneNumber> phoneArray) {
                // Here the field uuid is used, since this anonymous class has no parameter of that
                // name.
                core.checkUUIDAdditionalUser(debug, uuid, pin, uuid, null, platform, storage, listener);
                sanitizeData();
            }

            @Override
            public void onError(ErrorCode error) {
                listener.onResponse(error);
                sanitizeData();
            }
        });
    }

    /**
     * @param username The user; the pending secret is derived from it
     * @param password
     * @param currentPin
     * @param newPin
     * @param listener
     */
	public void changePin(boolean debug, String username, String password, String currentPin, String newPin, ResultListener listener) {
        platform.log("IBKey", 2, "changePIN() start");
        // Same pending-secret and session rules as in activate.
        pendingSecret = platform.encrypt(username);
        if (session == null || !IBKeyCore.hasText(session.getValue()))
            session = new SrpSession(platform);
        pinManager.checkUuidPinChange(debug, debugEnabled, username, password, currentPin, uuid, newPin, platform, storage, listener);
    }

    public void custVerify(boolean debug, String pin, String code, String securityInfo, String validationCode, ResultListener listener) {
        platform.log("IBKey", 2, "custVerify() start");
        custVerifier.custVerify(debug, debugEnabled, pin, uuid, code, securityInfo, validationCode, listener);
        // The flow state is cleared as soon as custVerify returns, whatever its outcome.
        sanitizeData();
    }

    public void startSeamless(boolean debug, String url, Date sentAt, SeamlessCallback listener) {
        platform.log("IBKey", 2, "startSeamless() start");
        seamlessHandler.startSeamless(debug, url, sentAt, uuid, listener);
    }

    public void finishSeamless(boolean debug, String pin, ResultListener listener) {
        platform.log("IBKey", 2, "finishSeamlessOutsideSource() start");
        seamlessHandler.finishSeamless(debug, pin, listener);
        // The flow state is cleared as soon as finishSeamless returns.
        sanitizeData();
    }

    public void checkRecoveryEligibility(boolean debug, EligibilityCallback listener) {
        platform.log("IBKey", 2, "checkRecoveryEligibility() start");
        recoveryManager.checkRecoveryEligibility(debug, uuid, listener);
    }
    
    /**
     * @param username The user; the pending secret is derived from it
     * @param listener Callback method
     */
    public void startRecovery(boolean debug, String username, String password, ResultListener listener) {
        platform.log("IBKey", 2, "startRecovery() start");
        pendingSecret = platform.encrypt(username);
        if (session == null || !IBKeyCore.hasText(session.getValue()))
            session = new SrpSession(platform);
        recoveryManager.startRecovery(debug, debugEnabled, username, password, uuid, environment, platform, this.preferences, storage, listener);
    }
    
    /**
     * @param listener Callback method
     */
    public void finishRecovery(boolean debug, String activationCode, String pin, ResultListener listener) {
        platform.log("IBKey", 2, "finishRecovery() start");
        recoveryManager.validateRecovery(debug, pin, uuid, activationCode, platform, preferences, storage, listener);
    }

	/**
     * @param callback Run when the attempt to send the report is finished
     */
    public void reportToServer(boolean debug, String pin, AccountDataListener callback) {
        platform.log("IBKey", 2, "reportToServer() start");
        reporter.reportToServer(debug, pin, uuid, callback);
    }

	public void initDataRead(boolean debug, String sessionId, StringCallback callback) {
        platform.log("IBKey", 2, "initDataRead() start");
        dataReader.initDataRead(debug, sessionId, callback);
        // The flow state is cleared as soon as initDataRead returns; completeDataRead does the
        // same.
        sanitizeData();
	}

	public void completeDataRead(boolean debug, String response, AccountCallback callback) {
        platform.log("IBKey", 2, "completeDataRead() start");
        dataReader.completeDataRead(debug, response, callback);
        sanitizeData();
	}

    /**
     * @param username The user; the pending secret is derived from it
     * @param password
     * @param listener
     */
    public void startUuidRecovery(boolean debug, String username, String password, ResultListener listener) {
        platform.log("IBKey", 2, "startUUIDRecovery() start");
        pendingSecret = platform.encrypt(username);
        if (session == null || !IBKeyCore.hasText(session.getValue()))
            session = new SrpSession(platform);
        recoveryManager.startUUIDRecovery(debug, debugEnabled, username, password, uuid, environment, platform, preferences, listener);
    }

    /**
     * @return Whether or not the reset succeeded
     */
    public boolean resetActivationData(boolean debug) {
        platform.log("IBKey", 2, "resetActivationData() start");
        return PhoneAuthUtils.resetStorage(debug, preferences, storage, platform);
    }

    public void resetReportTime() {
        platform.log("IBKey", 2, "resetReportTime() start");
        PhoneAuthUtils.resetReportStorage(this.preferences, platform);
    }

	/**
	 * Returns the stored IBK_APP_ACTIVATED value if there is one; otherwise derives it from whether the
	 * activation file has content, and stores the result.
	 *
	 * @param platformInterface
	 * @return
	 */
	boolean isAppActivated(boolean debug, Platform platformInterface, Bridge bridge) {
		platformInterface.log("IBKey", 2, "isAppActivated() called");
		boolean isActivated = false;
        StorageHelper storageHelper = new StorageHelper();
        storageHelper.setStore(platformInterface);
		// Once IBK_APP_ACTIVATED is stored it alone decides, and the activation file is never read
		// again.
		String isActivatedStr = storageHelper.getString("IBK_APP_ACTIVATED");
		if (isActivatedStr != null) {
			// Only "true", ignoring case, parses as true; any other stored text counts as not
			// activated.
			isActivated = Boolean.parseBoolean(isActivatedStr);
			platformInterface.log("IBKey", 2, "isAppActivated returns " + isActivated + " (saved value)");
		} else {
			try {
                String fileContent = bridge.readFile("encryptedTestStorage");
				// An empty file counts the same as a missing one.
				if (fileContent != null && fileContent.length() > 0) {
					isActivated = true;
					platformInterface.log("IBKey", 2, "Activation file exists, setting IBK_APP_ACTIVATED preference to true");
					storageHelper.putString("IBK_APP_ACTIVATED", "true");
				} else {
					platformInterface.log("IBKey", 2, "Activation file is null or length < 1, setting IBK_APP_ACTIVATED preference to false");
					storageHelper.putString("IBK_APP_ACTIVATED", "false");
				}
			} catch (Exception ex) {
				platformInterface.log("IBKey", 2, "Exception while reading activation file, setting IBK_APP_ACTIVATED preference to false");
				// A failed read is stored as false, so later calls return false without retrying
				// the file.
				storageHelper.putString("IBK_APP_ACTIVATED", "false");
			}
		}
		return isActivated;
	}

	/**
	 * Returns true only if the stored IBK_APP_ACTIVATED value parses as true; nothing is stored.
	 *
	 * @param platformInterface
	 * @return
	 */
	public static boolean isAppActivatedLite(boolean debug, Platform platformInterface) {
		platformInterface.log("IBKey", 2, "isAppActivatedLite() called");
		boolean isActivated = false;
        StorageHelper storageHelper = new StorageHelper();
        storageHelper.setStore(platformInterface);
		String isActivatedStr = storageHelper.getString("IBK_APP_ACTIVATED");
		// A missing value counts as not activated, and unlike isAppActivated the activation file
		// is never consulted.
		if (isActivatedStr != null && Boolean.parseBoolean(isActivatedStr)) {
			isActivated = true;
		}
        platformInterface.log("IBKey", 2, "isAppActivatedLite returns " + isActivated);
		return isActivated;
	}
	
    public boolean isReportDue(boolean debug, Platform platformInterface) {
        return reporter.isReportNeeded(debug, platformInterface);
    }

    /**
     * @return The negated result of the UUID status check; false if the hash algorithm is unavailable
     */
	public boolean checkUuidStatus(boolean debug) {
		// Stays true only if the call throws something other than NoSuchAlgorithmException, which
		// then propagates.
		boolean uuidStatus = true;
		try {
			uuidStatus = IBKeyCore.isUuidUnchanged(debug, this.uuid, platform, this, preferences);
		} catch (NoSuchAlgorithmException nsa) {
            platform.logError("IBKey", "NoSuchAlgorithmException exception while calling IBKeyCore.uuidStatus()", nsa);
            // The flow state is cleared before the false result is returned.
            sanitizeData();
            return false;
        }
		return !uuidStatus;
	}

    public void pushNotificationTest(boolean debug, String pin, ResultListener listener) {
        core.pushNotificationTest(debug, pin, uuid, platform, preferences, storage, listener);
    }

	/**
	 * Clears the state kept between the steps of a flow.
	 */
    void sanitizeData() {
        platform.log("IBKey", 1, "Sanitize data");
        pendingSecret = null;
        session = null;
        retryCount = 0;
        initialized = false;
        busy = false;
        // Fresh empty objects rather than null, so code reading these fields after a reset never
        // gets null.
        cachedResponse = new JSONObject();
        pendingResponse = new JSONObject();
    }

    /**
     * Keeps the protocol, the authority and the first path segment of a URL.
     * @param urlStr String URL to parse
     * @return The base URL
     * @throws java.net.MalformedURLException
     */
    static String buildBaseUrl(String urlStr) throws MalformedURLException {
        // Throws MalformedURLException for text the URL class cannot parse.
        URL url = new URL(urlStr);
        return url.getProtocol()+"://"+url.getAuthority()+"/"+url.getPath().split("/")[1]+"/";
    }

    /**
     * A response that isn't valid JSON counts as an error. Otherwise the first of the keys
     * "ERROR", "error", "ERROR_CD" or "error_cd" that is present decides: its value must be
     * non-empty and not "NONE" (case insensitive).
     * @param responseString JSON-encoded response from the server
     * @return Was there an error present?
     * @deprecated Use {@link #hasErrorInJson} instead.
     */
    @Deprecated
    boolean hasErrorInResponse(String responseString) {
        try {
            // Parsed only to detect invalid JSON; the fields are read again from the string.
            new JSONObject(responseString);
        } catch (JSONException jex) {
            // an unparseable response is treated as an error
            return true;
        }
        // The first of the four keys that is present decides, even if a later key holds an error
        // value.
        if (ServerApi.hasValue(responseString, "ERROR", platform)) {
            // An empty value counts as no error here, while hasErrorInJson counts it as an error
            // because "" is not "NONE".
            return !ServerApi.extractValue(responseString, "ERROR", platform).isEmpty() && !ServerApi.extractValue(responseString, "ERROR", platform).toUpperCase().equals("NONE");
        } else if (ServerApi.hasValue(responseString, "error", platform)) {
            return !ServerApi.extractValue(responseString, "error", platform).isEmpty() && !ServerApi.extractValue(responseString, "error", platform).toUpperCase().equals("NONE");
        } else if (ServerApi.hasValue(responseString, "ERROR_CD", platform)) {
            return !ServerApi.extractValue(responseString, "ERROR_CD", platform).isEmpty() && !ServerApi.extractValue(responseString, "ERROR_CD", platform).toUpperCase().equals("NONE");
        } else if (ServerApi.hasValue(responseString, "error_cd", platform)) {
            return !ServerApi.extractValue(responseString, "error_cd", platform).isEmpty() && !ServerApi.extractValue(responseString, "error_cd", platform).toUpperCase().equals("NONE");
        } else {
            return false;
        }
    }

    /**
     * Returns true if any of the following exist:
     *  > "ERROR" key, not "NONE" (case insensitive)
     *  > "error" key, "
     *  > "ERROR_CD" key, "
     * @param json
     * @return
     * @throws JSONException
     */
    boolean hasErrorInJson(JSONObject json) throws JSONException {
        // A null object counts as no error, although getErrorFromJson returns
        // INVALID_JSON_RESPONSE for null. Each key is checked in turn, so any present key with a
        // value other than "NONE" makes this true; "error_cd" is not read.
        if (json == null)
            return false;
        else if (json.has("ERROR") && !json.getString("ERROR").equalsIgnoreCase("NONE"))
            return true;
        else if (json.has("error") && !json.getString("error").equalsIgnoreCase("NONE"))
            return true;
        else return json.has("ERROR_CD") && !json.getString("ERROR_CD").equalsIgnoreCase("NONE");
    }

    /**
     * @param responseString JSON-encoded response from the server
     * @return The error string returned by the server
     * @deprecated Use {@link #getErrorFromJson} instead.
     */
    @Deprecated
    String getErrorFromResponse(String responseString) {
        // Returned unchanged when none of the four keys exists; a value of "NONE" is returned as
        // is.
        String errorStr = "This function should not be called without first calling checkResponseForErrors";
        try {
            new JSONObject(responseString);
        } catch (JSONException jex) {
            // an unparseable response is reported as an invalid JSON response
            errorStr = "INVALID_JSON_RESPONSE";
            return errorStr;
        }
        if (ServerApi.hasValue(responseString, "ERROR", platform)) {
            errorStr = ServerApi.extractValue(responseString, "ERROR", platform);
        } else if (ServerApi.hasValue(responseString, "error", platform)) {
            errorStr = ServerApi.extractValue(responseString, "error", platform);
        } else if (ServerApi.hasValue(responseString, "ERROR_CD", platform)) {
            errorStr = ServerApi.extractValue(responseString, "ERROR_CD", platform);
        } else if (ServerApi.hasValue(responseString, "error_cd", platform)) {
            errorStr = ServerApi.extractValue(responseString, "error_cd", platform);
        }
        return errorStr;
    }

    /**
     * Reads "ERROR", "error" and "ERROR_CD" in that order; the last one present wins.
     * A value of "NONE" (case insensitive) means no error.
     *
     * @param json
     * @return The error string returned by the server, or null if there is none
     * @throws JSONException
     */
    String getErrorFromJson(JSONObject json) throws JSONException {
        // mapErrorCode turns this into ErrorCode.INVALID_JSON_RESPONSE.
        if (json == null)
            return "INVALID_JSON_RESPONSE";
        String errorStr = null;
        // Each later key overwrites the earlier one, so ERROR_CD beats error, which beats ERROR.
        // With {"ERROR":"X","ERROR_CD":"NONE"} this returns null while hasErrorInJson returns
        // true.
        if (json.has("ERROR"))
            errorStr = json.getString("ERROR");
        if (json.has("error"))
            errorStr = json.getString("error");
        if (json.has("ERROR_CD"))
            errorStr = json.getString("ERROR_CD");
        if (errorStr != null && errorStr.equalsIgnoreCase("NONE")) {
            errorStr = null;
        }
        return errorStr;
    }

    /**
     * Maps a server error string to an {@link ErrorCode}; unknown strings map to SERVER_ERROR.
     * @param underlying
     * @return
     */
    static ErrorCode mapErrorCode(String underlying) {
        // underlying must not be null: a switch on a null String throws NullPointerException.
        ErrorCode errorCode;
        switch (underlying) {
            case "SMS_NOT_VALIDATED":
                errorCode = ErrorCode.SE_SMS_NOT_VALIDATED;
                break;
            case "CONNECTION_TIMED_OUT":
                errorCode = ErrorCode.CONNECTION_TIMED_OUT;
                break;
            case "INVALID_TOKEN_FOR_USER":
                errorCode = ErrorCode.INVALID_USER_TOKEN;
                break;
            case "UNKNOWN_USER":
                errorCode = ErrorCode.SE_UNKNOWN_USER;
                break;
            case "LOCKED_OUT":
                errorCode = ErrorCode.SE_USER_LOCKED_OUT;
                break;
            case "WEB_SERVER_ERROR":
                errorCode = ErrorCode.SE_WEB_SERVER_ERROR;
                break;
            case "HTTP_CONNECTION_FAILED":
                errorCode = ErrorCode.HTTP_CONNECTION_FAILED;
                break;
            case "INVALID_JSON_RESPONSE":
                errorCode = ErrorCode.INVALID_JSON_RESPONSE;
                break;
            case "APP_NOT_CURRENTLY_ACTIVE":
                errorCode = ErrorCode.APP_NOT_ACTIVE;
                break;
            default:
                errorCode = ErrorCode.SERVER_ERROR;
                break;
        }
        return errorCode;
    }

    /**
     * Applies the URLs, store release flags and init message found in the server configuration.
     * @param json
     * @throws JSONException
     */
    void applyServerConfig(JSONObject json) throws JSONException {
        // MGMT_URL has to be applied before BACKUP_URL, which is compared with it.
        if (json.has("MGMT_URL")) {
            mgmtUrl = json.getString("MGMT_URL");
        }
        if (json.has("AUTH_URL")) {
            authUrl = json.getString("AUTH_URL");
        }
        if (json.has("RECOVERY_AUTH_URL")) {
            recoveryAuthUrl = json.getString("RECOVERY_AUTH_URL");
        }
        if (json.has("BACKUP_URL")) {
            String stringValue = json.getString("BACKUP_URL");
            boolean backupUrlIsAlwaysTheSame = false;
            // mgmtUrl here is the value from this same JSON, or the earlier one when MGMT_URL is
            // absent.
            if (Objects.equals(stringValue, mgmtUrl) || Objects.equals(stringValue, "https://sso.example/sso/AuthenticatorMgr")) {
                backupUrlIsAlwaysTheSame = true;
            }
            if (!backupUrlIsAlwaysTheSame) {
                // only a backup URL that differs from the known ones is stored
                platform.setString("PROD_BACKUP_URL", stringValue);
            }
        }
        // A missing flag key leaves the field as it was, which may be null because these are
        // Boolean objects.
        if (json.has("IBKEY_GOOGLE_STORE_RELEASE")) {
            ibkeyGoogleStoreRelease = json.getBoolean("IBKEY_GOOGLE_STORE_RELEASE");
        }
        if (json.has("IBKEY_360_STORE_RELEASE")) {
            ibkey360StoreRelease = json.getBoolean("IBKEY_360_STORE_RELEASE");
        }
        if (json.has("IBKEY_BAIDU_STORE_RELEASE")) {
            ibkeyBaiduStoreRelease = json.getBoolean("IBKEY_BAIDU_STORE_RELEASE");
        }
        if (json.has("IBKEY_APPLE_STORE_RELEASE")) {
            ibkeyAppleStoreRelease = json.getBoolean("IBKEY_APPLE_STORE_RELEASE");
        }
        if (json.has("IBKEY_AMAZON_STORE_RELEASE")) {
            ibkeyAmazonStoreRelease = json.getBoolean("IBKEY_AMAZON_STORE_RELEASE");
        }
        if (json.has("TWS_GOOGLE_STORE_RELEASE")) {
            twsGoogleStoreRelease = json.getBoolean("TWS_GOOGLE_STORE_RELEASE");
        }
        if (json.has("TWS_360_STORE_RELEASE")) {
            tws360StoreRelease = json.getBoolean("TWS_360_STORE_RELEASE");
        }
        if (json.has("TWS_BAIDU_STORE_RELEASE")) {
            twsBaiduStoreRelease = json.getBoolean("TWS_BAIDU_STORE_RELEASE");
        }
        if (json.has("TWS_APPLE_STORE_RELEASE")) {
            twsAppleStoreRelease = json.getBoolean("TWS_APPLE_STORE_RELEASE");
        }
        if (json.has("TWS_AMAZON_STORE_RELEASE")) {
            twsAmazonStoreRelease = json.getBoolean("TWS_AMAZON_STORE_RELEASE");
        }
        if (json.has("INIT_MESSAGE")) {
            String initMessage = json.getString("INIT_MESSAGE");
            // A one-character message is treated as no message.
            if (initMessage != null && initMessage.length() > 1) {
                this.initMessage = initMessage;
                hasInitMessage = true;
                preferences.putString("INIT_MESSAGE", this.initMessage);
                preferences.putInt("HAS_INIT_MESSAGE", 1);
            } else {
                // Only the flag is reset; the field initMessage and a stored INIT_MESSAGE string
                // from an earlier call stay.
                hasInitMessage = false;
                preferences.putInt("HAS_INIT_MESSAGE", 0);
            }
        } else {
            hasInitMessage = false;
            preferences.putInt("HAS_INIT_MESSAGE", 0);
        }
    }

    /**
     * Always throws, so instances can't be duplicated through clone.
     */
    @Override
    public final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * @return A SHA-1 hash of the platform's app ID, or null on failure
     */
    public String getHashedUuid() {
        try {
            // The same getAppId value that the constructor stores in uuid.
            return IBKeyUtils.getHash("SHA-1", platform.getAppId());
        } catch (Exception e) {
            platform.logError("IBKey", "exception in getHashedUUID: " + e, e);
            return null;
        }
    }

    /**
     * Returns the stored HASHED_1_UUID; if it is empty, saves a new one first and returns that.
     *
     * @param platform
     * @return
     */
    public static String getOrCreateHashedUuid(Platform platform) {
        String hashedUuid = platform.getString("HASHED_1_UUID");
        // TextUtils.isEmpty is true for both null and "".
        if (!TextUtils.isEmpty(hashedUuid)) {
            return hashedUuid;
        } else {
            try {
                StorageHelper storageHelper = new StorageHelper();
                storageHelper.setStore(platform);
                PhoneAuthUtils.saveHashedUuid(false, platform.getAppId(), storageHelper, platform);
                // Read back from storage after the save, so what saveHashedUuid stored is what
                // gets returned.
                hashedUuid = platform.getString("HASHED_1_UUID");
            } catch (Exception ex) {
                // On failure the empty or null value read at the start is returned.
                platform.log("IBKey.getOrCreateIbKeyUid", 4, "phoneAuthSaveHUUID() hit an exception in execution");
                platform.logError("IBKey.getOrCreateIbKeyUid", "Exception: ", ex);
            }
        }
        return hashedUuid;
    }
}
