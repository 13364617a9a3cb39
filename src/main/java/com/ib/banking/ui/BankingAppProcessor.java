/*
 * Decodes each betting-page message into an AuthRequest built from its id and method, then
 * dispatches on the method. privatedata.support and hardware info are answered here, other
 * privatedata methods go to the listener, and page log lines go to the app log. Opening IB Key and
 * the diagnostics dialog also go to the listener, without a reply. util.webAppReady sends a resume
 * lifecycle event, and unknown methods get a silent error reply.
 */
package com.ib.banking.ui;

import android.webkit.WebView;

import com.ib.banking.app.BankingApp;
import com.ib.banking.lifecycle.Feature;
import com.ib.banking.logging.Logger;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge of the betting web view. The page sends {"id","method","data"}; private-data methods go to
 * the listener, and replies go back as {"key","result"} or {"key","value","isSecure"}.
 */
public class BankingAppProcessor extends BaseWebAppProcessor {

    private final BankingAppListener listener;

    public BankingAppProcessor(final WebView webView, final BankingAppListener listener) {
        super(webView);
        this.listener = listener;
    }

    @Override
    public void onWebAppReady() {
        Logger.logInfo("BankingAppProcessor.onWebAppReady");
        sendLifeCycleEvent(true);
    }

    @Override
    protected void handleNativeMessage(final JSONObject json) throws JSONException {
        // optString turns a missing id or method into an empty string, so method is never null
        // below, and an empty method ends in the unknown branch.
        final AuthRequest request = new AuthRequest().setRequestId(json.optString("id")).setType(json.optString("method"));
        final String method = request.getType();
        final JSONObject data = json.optJSONObject("data");

        if (StringUtils.areEqual(method, "privatedata.support")) {
            // Checked before the privatedata prefix so that it is answered here and never reaches
            // the listener; the reply has a null key and the PrivateData feature flag.
            sendKeyResult(request, null, Feature.PrivateData.isEnabled());
        } else if (method.startsWith("privatedata.")) {
            listener.onPrivateDataAction(request, json);
        } else if (StringUtils.areEqual(method, "appdetail.hwinfo")) {
            // Read on the app's task queue instead of the calling thread, and the reply is sent
            // from that task.
            BankingApp.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    // The value is sent unsecured, keyed by the HardwarewInfo feature's name.
                    sendKeyValueResult(request, Feature.HardwarewInfo.getName(), BankingPreferences.getInstance().getHardwareInfo(), false);
                }
            });
        } else if (StringUtils.areEqual(method, "util.openIBKey")) {
            // Neither this request nor the diagnostics one gets a reply from the bridge.
            listener.openIBKey();
        } else if (StringUtils.areEqual(method, "util.openUploadDiagnosticsModal")) {
            listener.openUploadDiagnostics((data != null && !data.isNull("message")) ? data.optString("message") : null);
        } else if (StringUtils.areEqual(method, "logger.log")) {
            // Log lines without data are dropped, and the message is prefixed so page entries
            // stand apart in the app log.
            if (data != null) {
                log(LogLevel.fromCode(data.optString("level")), "[webapp] " + data.optString("message"));
            }
        } else if (StringUtils.areEqual(method, "util.webAppReady")) {
            onWebAppReady();
        } else {
            Logger.logError("BankingAppProcessor.handleNativeMessage: unknown method=" + method);
            // Unknown methods are still answered, with an error marked SILENT.
            sendErrorToWebApp(request.setErrorLevel(ErrorSeverity.SILENT));
        }
    }

    private static void log(final LogLevel level, final String message) {
        // ERROR, WARN and DEBUG map to their logger levels, and any other level is logged as info.
        switch (level) {
            case ERROR:
                Logger.logError(message);
                break;
            case WARN:
                Logger.logWarn(message);
                break;
            case DEBUG:
                Logger.logDebug(message);
                break;
            default:
                Logger.logInfo(message);
                break;
        }
    }

    public void sendLifeCycleEvent(final boolean isForeground) {
        try {
            final JSONObject event = new JSONObject().put("state", isForeground ? "resume" : "pause");
            // Sent with an empty request id because no page request asked for it.
            sendToWebApp(new AuthRequest().setRequestId("").setType("lifecycle.event"), event.toString());
        } catch (JSONException e) {
            Logger.logError("BankingAppProcessor.sendLifeCycleEvent failed", e);
        }
    }

    /**
     * Nulls become JSON null, so key and value are always present. isSecure is both written into
     * the body and passed to sendToWebAppSecured.
     */
    public void sendKeyValueResult(final AuthRequest request, final String key, final String value, final boolean isSecure) {
        try {
            final JSONObject result = new JSONObject()
                    .put("key", (key != null) ? key : JSONObject.NULL)
                    .put("value", (value != null) ? value : JSONObject.NULL)
                    .put("isSecure", isSecure);
            sendToWebAppSecured(request, result.toString(), isSecure);
        } catch (JSONException e) {
            Logger.logError("BankingAppProcessor.sendKeyValueResult failed", e);
        }
    }

    /**
     * Same shape as sendKeyValueResult, but with result in place of value and always sent
     * unsecured.
     */
    public void sendKeyResult(final AuthRequest request, final String key, final boolean result) {
        try {
            final JSONObject reply = new JSONObject()
                    .put("key", (key != null) ? key : JSONObject.NULL)
                    .put("result", result);
            sendToWebApp(request, reply.toString());
        } catch (JSONException e) {
            Logger.logError("BankingAppProcessor.sendKeyResult failed", e);
        }
    }
}
