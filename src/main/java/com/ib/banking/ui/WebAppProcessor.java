package com.ib.banking.ui;

import android.webkit.WebView;

import com.ib.banking.app.DeviceInfo;
import com.ib.banking.ibkey.IbKeySubscription;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge of the IB Key web view (android.html); the page's requests go to IbKeySubscription.
 */
public class WebAppProcessor extends WebAppProcessor2 {

    private final IbKeySubscription subscription;

    public WebAppProcessor(final WebView webView, final IbKeySubscription subscription) {
        super(webView);
        this.subscription = subscription;
    }

    public static boolean isNetworkReachable() {
        return DeviceInfo.getInstance() != null && DeviceInfo.getInstance().isNetworkConnected();
    }

    /**
     * Tells the page that Back was pressed on one of its fragments.
     */
    public void sendBackPressed() {
        sendToWebApp(new AuthRequest().setRequestId("").setType("util.backPressed"), "");
    }

    @Override
    public void onWebAppReady() {
        throw new UnsupportedOperationException(); // [F]
    }

    @Override
    protected void handleNativeMessage(JSONObject json) throws JSONException {
        throw new UnsupportedOperationException(); // [F]
    }
}
