/*
 * Lets BankingAppProcessor hand the betting page's private-data, IB Key and log-upload requests to
 * the app, so the bridge itself does not depend on screens.
 */
package com.ib.banking.ui;

import org.json.JSONObject;

/**
 * Receives the betting page's requests from BankingAppProcessor.
 */
public interface BankingAppListener {

    /**
     * @param request its type is the message's method
     * @param json    the whole message; its payload is under "data"
     */
    void onPrivateDataAction(AuthRequest request, JSONObject json);

    void openIBKey();

    /**
     * @param msg details for the log-upload dialog, may be null
     */
    void openUploadDiagnostics(String msg);
}
