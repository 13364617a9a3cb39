/*
 * Holds the fields of one authentication request built by the UI: its type and id, phone and
 * validation details, second-factor challenge data, and an error code and severity. Secret values
 * (PIN, user name, password, current PIN and new PIN) are wrapped in EncryptedValue and unwrapped
 * only when their getters are called. The other values are kept as plain strings. Every setter
 * returns this, so a request can be built in one chained expression, and toString produces a
 * semicolon-separated summary.
 */
package com.ib.banking.ui;

import com.ib.platform.EncryptedValue;
import com.ib.util.StringUtils;

public class AuthRequest {

    private String type;
    private String requestId;
    private String phoneNumber;
    private String countryCode;
    private String phoneType;
    private String validationCode;
    private String secondFactorType;
    private String challengeResponse;
    private String challenge;
    private String extraData;
    private String challengeCode;
    /**
     * Null means the value was not supplied; the setters store null for both null and empty input,
     * so these getters never return an empty string.
     */
    private EncryptedValue pin;
    private EncryptedValue userName;
    private EncryptedValue password;

    /**
     * Used for a PIN change; toString reports only whether each of these is present, never its
     * content.
     */
    private EncryptedValue currentPin;
    private EncryptedValue newPin;

    /**
     * Boxed so that null can mean no error code was set; toString then leaves out the err= part.
     */
    private Integer errorCode;    
    /**
     * Stays FATAL unless setErrorLevel is called.
     */
    private BaseWebAppProcessor.ErrorSeverity errorLevel = BaseWebAppProcessor.ErrorSeverity.FATAL;

    public String getRequestId() { return requestId; }

    public String getType() { return type; }

    /**
     * Unwraps with getValue on every call; returns null when no user name was stored.
     */
    public String getUserName() { return (userName != null)?userName.getValue():null; }

    public String getPassword() { return (password != null)?password.getValue():null; }


    public BaseWebAppProcessor.ErrorSeverity getErrorLevel() { return errorLevel; }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getPhoneNumber() { return phoneNumber; }

    public String getCountryCode() { return countryCode; }

    public String getPhoneType() { return phoneType; }

    public String getValidationCode() { return validationCode; }

    public String getPin() { return (pin != null)?pin.getValue():null; }

    public String getSecondFactorType() { return secondFactorType; }

    public String getChallengeResponse() { return challengeResponse; }

    public String getCurrentPin() { return (currentPin != null)?currentPin.getValue():null; }

    public String getNewPin() { return (newPin != null)?newPin.getValue():null; }

    public String getChallenge() { return challenge; }

    public String getChallengeCode() { return challengeCode; }

    public AuthRequest setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public AuthRequest setType(String type) {
        this.type = type;
        return this;
    }

    public AuthRequest setUserName(String userName) {
        // An empty string is treated like null, so setUserName("") followed by getUserName()
        // returns null.
        this.userName = StringUtils.isNotEmpty(userName)?(new EncryptedValue(userName)):null;
        return this;
    }

    public AuthRequest setPassword(String password) {
        this.password = StringUtils.isNotEmpty(password)?(new EncryptedValue(password)):null;
        return this;
    }



    public AuthRequest setErrorLevel(BaseWebAppProcessor.ErrorSeverity errorLevel) {
        this.errorLevel = errorLevel;
        return this;
    }

    /**
     * The int is autoboxed; this setter cannot reset the code back to null.
     */
    public AuthRequest setErrorCode(final int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public AuthRequest setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public AuthRequest setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public AuthRequest setPhoneType(String phoneType) {
        this.phoneType = phoneType;
        return this;
    }

    public AuthRequest setValidationCode(String validationCode) {
        this.validationCode = validationCode;
        return this;
    }

    public AuthRequest setSecondFactorType(String secondFactorType) {
        this.secondFactorType = secondFactorType;
        return this;
    }

    public AuthRequest setChallengeResponse(String challengeResponse) {
        this.challengeResponse = challengeResponse;
        return this;
    }

    public AuthRequest setCurrentPin(String currentPin) {
        this.currentPin = StringUtils.isNotEmpty(currentPin)?(new EncryptedValue(currentPin)):null;
        return this;
    }

    public AuthRequest setNewPin(String newPin) {
        this.newPin = StringUtils.isNotEmpty(newPin)?(new EncryptedValue(newPin)):null;
        return this;
    }

    public AuthRequest setChallenge(String challenge) {
        this.challenge = challenge;
        return this;
    }

    public AuthRequest setExtraData(String extraData) {
        this.extraData = extraData;
        return this;
    }

    public AuthRequest setChallengeCode(String challengeCode) {
        this.challengeCode = challengeCode;
        return this;
    }

    public AuthRequest setPin(String pin) {
        this.pin = StringUtils.isNotEmpty(pin)?(new EncryptedValue(pin)):null;
        return this;
    }

    @Override
    public String toString() {
        // String.valueOf turns a null type into the text "null" instead of throwing; for example
        // type "login", id "42" and error code 7 give "login;id=42;err=7".
        StringBuilder sb = new StringBuilder(String.valueOf(type));
        sb.append(";id=").append(requestId);

        if (StringUtils.isNotEmpty(phoneNumber)) { sb.append(";phoneNumber=").append(phoneNumber); }

        if (StringUtils.isNotEmpty(countryCode)) { sb.append(";countryCode=").append(countryCode); }

        if (StringUtils.isNotEmpty(phoneType)) { sb.append(";phoneType=").append(phoneType); }

        if (StringUtils.isNotEmpty(validationCode)) { sb.append(";validationCode=").append(validationCode); }

        // The wrapped form from getRawValue is appended here, not the value from getValue; the
        // password is never appended.
        if (pin != null) { sb.append( ";m_pin(encrypted)=" ) .append( pin.getRawValue() );}

        if (userName != null) { sb.append( ";m_userName(encrypted)=" ) .append( userName.getRawValue() );}

        // Checked only against null, so an empty second-factor type still appends the key with an
        // empty value.
        if (secondFactorType != null) { sb.append(";secondFactorType=").append(secondFactorType); }

        if (StringUtils.isNotEmpty(challengeResponse)) { sb.append(";challengeResponse=").append(challengeResponse); }

        if (StringUtils.isNotEmpty(challenge)) {  sb.append(";challenge=").append(challenge); }

        if (currentPin != null) { sb.append(";currentPin is available"); }

        if (newPin != null) { sb.append(";newPin is available"); }

        if (errorCode != null) { sb.append(";err=").append(errorCode); }

        return sb.toString();
    }

}
