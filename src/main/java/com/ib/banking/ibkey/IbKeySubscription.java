package com.ib.banking.ibkey;

import android.os.Bundle;

import com.ib.banking.activity.WebViewFragment;
import com.ib.banking.logging.LogUploader;
import com.ib.banking.logging.Logger;
import com.ib.banking.ui.AuthRequest;
import com.ib.banking.util.AppUtils;

/**
 * The app side of IB Key: keeps the bound WebViewFragment, the push data and session id meant for
 * the IB Key page, and switches the fragment's views.
 */
public class IbKeySubscription {

    private static IbKeySubscription instance;

    private WebViewFragment fragment;
    private Bundle pushData;
    private String sessionId;

    public static synchronized IbKeySubscription getInstance() {
        if (instance == null) {
            instance = new IbKeySubscription();
        }
        return instance;
    }

    public void bind(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    public void unbind(WebViewFragment fragment) {
        if (this.fragment == fragment) {
            this.fragment = null;
        } else {
            Logger.logWarn("IbKeySubscription.unbind: attempt to unbind unknown fragment");
        }
    }

    /**
     * Keeps the push data (title, message, ibllc) for the IB Key page.
     */
    public void onPushData(Bundle pushData) {
        this.pushData = pushData; // [F] delivers it to the page once the page is ready
    }

    /**
     * Keeps the new-password session id for the IB Key page.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId; // [F] delivers it to the page once the page is ready
    }

    public void openIbKeyScreen() {
        showScreen(WebViewFragment.ContentType.IB_KEY);
    }

    public void openUploadDiagnostics(final String msg) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (fragment == null || fragment.getActivity() == null) {
                    Logger.logError("IbKeySubscription.openUploadDiagnostics: no screen to open the dialog on");
                    return;
                }
                LogUploader.showUploadDialog(fragment.getActivity(), true, msg, true, null);
            }
        });
    }

    public void requestPushMessage(AuthRequest request) {
        throw new UnsupportedOperationException(); // [F]
    }

    public void showScreen(final WebViewFragment.ContentType type) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (fragment != null) {
                    fragment.switchView(type);
                } else {
                    Logger.logWarn("IbKeySubscription.showScreen: no fragment bound for " + type);
                }
            }
        });
    }
}
