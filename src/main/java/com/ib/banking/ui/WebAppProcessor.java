/*
 * Builds an AuthRequest from each message the page posts and routes it. The ready signal calls
 * onWebAppReady, which hands this processor to the subscription, and every other method goes to
 * the subscription together with the raw JSON.
 */
package com.ib.banking.ui;

import android.webkit.WebView;

import com.ib.banking.app.DeviceInfo;
import com.ib.banking.ibkey.IbKeySubscription;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge of the IB Key web view (android.html); the page's requests go to IbKeySubscription.
 */
public class WebAppProcessor extends BaseWebAppProcessor {

    private final IbKeySubscription subscription;

    public WebAppProcessor(final WebView webView, final IbKeySubscription subscription) {
        super(webView);
        this.subscription = subscription;
    }

    /**
     * A missing DeviceInfo or a missing connection both give false.
     */
    public static boolean isNetworkReachable() {
        return DeviceInfo.getInstance() != null && DeviceInfo.getInstance().isNetworkConnected();
    }

    /**
     * Tells the page that Back was pressed on one of its fragments.
     */
    public void sendBackPressed() {
        // An empty id and empty text give the page fromNativeApp('','util.backPressed','').
        sendToWebApp(new AuthRequest().setRequestId("").setType("util.backPressed"), "");
    }

    @Override
    public void onWebAppReady() {
        subscription.onWebAppReady(this);
    }

    /**
     * {"id","method","data"}: the data keys are AuthRequest's properties; util.webAppReady is
     * answered here, everything else goes to IbKeySubscription.
     */
    @Override
    protected void handleNativeMessage(JSONObject json) throws JSONException {
        // A message without data gets an empty object, so every field below reads as null.
        final JSONObject data = json.has("data") ? json.getJSONObject("data") : new JSONObject();
        // A missing id or method becomes an empty string through optString.
        final AuthRequest request = new AuthRequest().setRequestId(json.optString("id")).setType(json.optString("method"))
                .setUserName(value(data, "username")).setPassword(value(data, "password")).setPin(value(data, "pin"))
                .setCurrentPin(value(data, "currentPin")).setNewPin(value(data, "newPin"))
                .setPhoneNumber(value(data, "phoneNumber")).setCountryCode(value(data, "countryCode")).setPhoneType(value(data, "phoneType"))
                .setValidationCode(value(data, "validationCode")).setSecondFactorType(value(data, "secondFactorType"))
                .setChallengeResponse(value(data, "challengeResponse")).setChallenge(value(data, "challenge"))
                .setChallengeCode(value(data, "challengeCode"));
        if ("util.webAppReady".equals(request.getType())) {
            onWebAppReady();
        } else {
            subscription.onWebAppMessage(this, request, json);
        }
    }

    /**
     * A missing key or a JSON null gives null; other values become strings, e.g. pin:1234 gives
     * 1234.
     */
    private static String value(JSONObject data, String key) {
        return data.isNull(key) ? null : data.optString(key);
    }
}
