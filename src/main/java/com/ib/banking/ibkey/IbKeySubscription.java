/*
 * Connects the IB Key web page to the IB Key library. One lazily created instance holds the
 * WebViewFragment given by bind and unbind, the page that last reported ready, and pending push
 * data and a session id. deliverArguments sends the pending values as a single ibkey.arguments
 * message, but only once the fragment's IB Key controller is that ready page, and then drops them.
 * Page requests arrive in onWebAppMessage, and runOnLibrary maps each one to a library call whose
 * outcome returns through a Reply. Later activation steps reuse the user of the last activate or
 * addUser, and dataReadComplete reuses the challenge saved by dataReadInit, so those calls have to
 * come in order.
 */
package com.ib.banking.ibkey;

import AlvoVik.AccountCallback;
import AlvoVik.AccountDataListener;
import AlvoVik.AccountInfo;
import AlvoVik.AccountRecord;
import AlvoVik.EligibilityCallback;
import AlvoVik.ErrorCode;
import AlvoVik.IbKeyContext;
import AlvoVik.MerchantRecord;
import AlvoVik.Platform;
import AlvoVik.SeamlessCallback;
import AlvoVik.SecondFactorType;
import AlvoVik.ChallengeResponseListener;
import AlvoVik.StringCallback;
import AlvoVik.TransactionRecord;

import android.os.Bundle;

import com.ib.banking.activity.WebViewFragment;
import com.ib.banking.app.BankingApp;
import com.ib.banking.fingerprint.AuthDialogLauncher;
import com.ib.banking.logging.LogUploader;
import com.ib.banking.logging.Logger;
import com.ib.banking.persistent.BankingKeyStoreAccessor;
import com.ib.banking.ui.AuthRequest;
import com.ib.banking.ui.WebAppProcessor;
import com.ib.banking.ui.BaseWebAppProcessor;
import com.ib.banking.util.AppUtils;
import com.ib.fingerprint.AuthStateStore;
import com.ib.ibkey.KeyAction;
import com.ib.ibkey.action.ActivationModel;
import com.ib.ibkey.action.IbKeyModel.ActionResult;
import com.ib.ibkey.action.ModelProvider;
import com.ib.ibkey.action.listener.ResultListener;
import com.ib.ibkey.contact.PhoneNumber;
import com.ib.platform.PlatformRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static com.ib.ibkey.action.IbKeyModel.toLibraryListener;

/**
 * The app side of IB Key: keeps the bound WebViewFragment, the push data and session id meant for
 * the IB Key page, switches the fragment's views, and runs the page's requests on the library.
 */
public class IbKeySubscription {

    /**
     * Created on first use by getInstance; the constructor is private, so this is the only
     * instance.
     */
    private static IbKeySubscription instance;

    /**
     * An existing ModelProvider is reused when there is one, else a BankingFactory is built; every
     * library call goes through its context or its activation models.
     */
    private final ModelProvider provider;
    /**
     * Set by bind and cleared only by unbind with the same fragment. It is read on both the main
     * thread and background threads, and may be null at any time.
     */
    private WebViewFragment fragment;
    /**
     * The bridge of the page that reported util.webAppReady.
     */
    private WebAppProcessor readyPage;
    /**
     * Pending until delivered. A newer push replaces one that was not yet sent, and
     * deliverArguments clears it after sending, so each push reaches the page at most once.
     */
    private Bundle pushData;
    /**
     * When the app received each seamless push, by its AUTH_URL: its request expires some minutes
     * after that.
     */
    private final Map<String, Date> seamlessArrivals = Collections.synchronizedMap(new HashMap<String, Date>());
    /**
     * Handled like pushData: pending until one delivery clears it, and a second setSessionId
     * before delivery overwrites the first.
     */
    private String sessionId;
    /**
     * The user of the last ibkey.activate / ibkey.addUser.
     */
    private String flowUser;
    /**
     * The challenge of the last data-delivery message read.
     */
    private String dataReadChallenge;

    private IbKeySubscription() {
        // Set here, before any library call can read it; runOnLibrary passes the value to every
        // call as d.
        IbKeyContext.debugEnabled = AppUtils.isDemo();
        ModelProvider existing = ModelProvider.getInstance();
        provider = (existing != null) ? existing : new BankingFactory(BankingApp.getInstance().getResources());
    }

    /**
     * synchronized so that two concurrent first calls still construct only one instance.
     */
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
        // Only the currently bound fragment can unbind. A stale fragment's unbind, such as one
        // arriving after a newer fragment has bound, is logged and ignored, so the newer binding
        // stays.
        if (this.fragment == fragment) {
            this.fragment = null;
        } else {
            Logger.logWarn("IbKeySubscription.unbind: attempt to unbind unknown fragment");
        }
    }

    /**
     * Keeps the push data (title, message, ibllc, receivedAt) for the IB Key page, and the time of a
     * seamless push.
     */
    public void onPushData(Bundle pushData) {
        this.pushData = pushData;
        try {
            // A missing ibllc parses as an empty object. Only a push whose ibllc carries AUTH_URL
            // is recorded, keyed by that URL, with receivedAt as its time, or the epoch when
            // receivedAt is absent because getLong then returns 0.
            final JSONObject ibllc = new JSONObject(pushData.getString("ibllc", "{}"));
            if (ibllc.has("AUTH_URL")) seamlessArrivals.put(ibllc.getString("AUTH_URL"), new Date(pushData.getLong("receivedAt")));
        } catch (JSONException e) {
            // A malformed ibllc is only logged; the push data is still kept and offered to the
            // page.
            Logger.logError(e);
        }
        // Delivery happens now only if the ready page is already bound; otherwise it waits for
        // onWebAppReady or the next setSessionId.
        deliverArguments();
    }

    /**
     * Keeps the new-password session id for the IB Key page.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        deliverArguments();
    }

    /**
     * The page has loaded: leaves the splash for the IB Key view and hands over what is pending.
     */
    public void onWebAppReady(WebAppProcessor page) {
        readyPage = page;
        // The view switches only when the current view belongs to the IB Key flow, so a page
        // becoming ready in another flow does not move the user.
        if (fragment != null && fragment.getCurrentView() != null && fragment.getCurrentView().isIbKeyFlow()) {
            showScreen(WebViewFragment.ContentType.IB_KEY);
        }
        deliverArguments();
    }

    /**
     * Sends pending push data and session id as ibkey.arguments once the bound page is ready.
     */
    private void deliverArguments() {
        // Runs on the main thread, where the fragment is switched and the pending fields are read
        // and cleared.
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final WebAppProcessor page = (fragment != null) ? fragment.getIbKeyController() : null;
                // If the bound controller is not the page that reported ready, or nothing is
                // pending, this returns and leaves the pending values for a later attempt.
                if (page == null || page != readyPage || (pushData == null && sessionId == null)) {
                    return;
                }
                final ActionResult arguments = new ActionResult();
                if (pushData != null) {
                    // The push goes to the page as a JSON object with title, message, the raw
                    // ibllc string and receivedAt.
                    arguments.put("push", new ActionResult().put("title", pushData.getString("title")).put("message", pushData.getString("message"))
                            .put("ibllc", pushData.getString("ibllc")).put("receivedAt", pushData.getLong("receivedAt")).toJson());
                }
                if (sessionId != null) {
                    arguments.put("sessionId", sessionId);
                }
                // Cleared before sending, so a later call cannot deliver the same values a second
                // time.
                pushData = null;
                sessionId = null;
                // Sent with an empty request id because no page request asked for it.
                page.sendToWebApp(new AuthRequest().setRequestId("").setType("ibkey.arguments"), arguments.toJson().toString());
            }
        });
    }

    public void openIbKeyScreen() {
        showScreen(WebViewFragment.ContentType.IB_KEY);
    }

    public void openUploadDiagnostics(final String msg) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The dialog needs an activity to host it; without one the request is only logged.
                // The page has already been answered with success by onWebAppMessage, since this
                // code runs later.
                if (fragment == null || fragment.getActivity() == null) {
                    Logger.logError("IbKeySubscription.openUploadDiagnostics: no screen to open the dialog on");
                    return;
                }
                LogUploader.showUploadDialog(fragment.getActivity(), true, msg, true, null);
            }
        });
    }

    /**
     * The push test: the server sends a test push to this device. Without a PIN it runs with the PIN
     * saved for fingerprint use after a fingerprint or device-credential check, else the IB Key page
     * is asked for one.
     */
    public void requestPushMessage(AuthRequest request) {
        // The bound fragment's IB Key controller receives the replies; with no fragment bound,
        // Reply only logs them.
        requestPushMessage((fragment != null) ? fragment.getIbKeyController() : null, request);
    }

    private void requestPushMessage(final WebAppProcessor page, final AuthRequest request) {
        final Platform platform = ModelProvider.getPlatform();
        // There are three paths. A PIN in the request runs the test at once; a saved encrypted PIN
        // with a bound fragment starts a fingerprint or device-credential check; otherwise the
        // page is asked for a PIN.
        if (request.getPin() != null) {
            runPushTest(page, request, request.getPin());
        } else if (fragment != null && BankingKeyStoreAccessor.isEncryptedPinAvailable(platform)) {
            new AuthDialogLauncher(fragment.getChildFragmentManager(), new AuthStateStore() {
                // Returned as the last auth time and compared with the timestamp that a success
                // reports. The saved PIN is read only when the two are equal; any other success
                // does nothing.
                private final long startTime = System.currentTimeMillis();

                @Override
                public long getLastAuthTime() {
                    return startTime;
                }

                // the device credential reports success here, the fingerprint through onFingerprintAuthSucceeded
                @Override
                public void onPinAuthSucceeded(long timestamp) {
                    checkStartTime(timestamp);
                }

                @Override
                public void onFingerprintAuthSucceeded(long timestamp) {
                    checkStartTime(timestamp);
                }

                private void checkStartTime(long timestamp) {
                    if (startTime == timestamp) {
                        runPushTest(page, request, BankingKeyStoreAccessor.readEncryptedPin(platform));
                    }
                }

                @Override
                public void onAuthFailed(String reason, long authId, boolean forInit) {
                    // Any failed check falls back to asking the page for a PIN.
                    askForPin(page, request);
                }
            }).startAuthentication();
        } else {
            askForPin(page, request);
        }
    }

    private void runPushTest(final WebAppProcessor page, final AuthRequest request, final String pin) {
        PlatformRegistry.getAccessor().runInBackground(new Runnable() {
            @Override
            public void run() {
                // The library reports through a listener adapted from Reply, so the test's success
                // or error reaches the page like any other request.
                provider.getContext().pushNotificationTest(IbKeyContext.debugEnabled, pin, toLibraryListener(new Reply(page, request, false)));
            }
        });
    }

    private void askForPin(WebAppProcessor page, AuthRequest request) {
        // The IB Key view is brought forward first so that the page asking for the PIN is on
        // screen.
        openIbKeyScreen();
        // pinRequired is sent as a successful result, so it reaches the page through
        // sendToWebAppSecured and not sendErrorToWebApp.
        new Reply(page, request, false).onResult(new ActionResult().put("pinRequired", true));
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

    /**
     * A request of the IB Key page (main thread). Library calls run in the background.
     */
    public void onWebAppMessage(final WebAppProcessor page, final AuthRequest request, JSONObject json) {
        final String method = request.getType();
        // These two methods are handled on the calling thread, because one opens an authentication
        // dialog and the other posts to the main thread. All other methods run in the background.
        if ("util.requestPushMessage".equals(method)) {
            requestPushMessage(page, request);
        } else if ("util.openUploadDiagnosticsModal".equals(method)) {
            final JSONObject data = json.optJSONObject("data");
            openUploadDiagnostics((data != null && !data.isNull("message")) ? data.optString("message") : null);
            // Answered at once with an empty success; the dialog opens later on the main thread
            // and can fail with only a log entry.
            new Reply(page, request, false).onResult(new ActionResult());
        } else {
            PlatformRegistry.getAccessor().runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        runOnLibrary(page, request);
                    } catch (RuntimeException e) {
                        Logger.logError("IbKeySubscription: " + method + " failed", e);
                        new Reply(page, request, false).onResult(new ActionResult(ErrorCode.ERROR));
                    }
                }
            });
        }
    }

    /**
     * Steps after activate or addUser may leave out the user name. The one saved by the last
     * activate or addUser in this process is then used, and it is null if neither has run.
     */
    private ActivationModel flowModel(AuthRequest request) {
        final String user = request.getUserName();
        return provider.getActivationModel((user != null) ? user : flowUser);
    }

    private void runOnLibrary(final WebAppProcessor page, final AuthRequest request) {
        final boolean d = IbKeyContext.debugEnabled;
        final IbKeyContext context = provider.getContext();
        final Reply reply = new Reply(page, request, false);
        final String method = request.getType();
        if ("ibkey.getState".equals(method)) {
            final Platform platform = ModelProvider.getPlatform();
            final boolean uuidChanged = context.checkUuidStatus(d); // a changed id wipes the activation
            reply.onResult(new ActionResult().put("uuidChanged", uuidChanged).put("activated", IbKeyContext.isAppActivatedLite(d, platform))
                    .put("reportDue", context.isReportDue(d, platform)));
        } else if ("ibkey.activate".equals(method) || "ibkey.addUser".equals(method)) {
            // Remembered for the later steps. The boolean passed to login is true only for
            // addUser.
            flowUser = request.getUserName();
            provider.getActivationModel(flowUser).login(request.getPassword(), "ibkey.addUser".equals(method), reply);
        } else if ("ibkey.chooseSecondFactor".equals(method)) {
            flowModel(request).chooseSecondFactor(SecondFactorType.fromValue(request.getSecondFactorType()), reply);
        } else if ("ibkey.secondFactor".equals(method)) {
            flowModel(request).submitSecondFactor(SecondFactorType.fromValue(request.getSecondFactorType()), request.getChallengeResponse(), reply);
        } else if ("ibkey.sendPhone".equals(method)) {
            flowModel(request).sendPhone(new PhoneNumber(request.getPhoneNumber(), request.getCountryCode(), PhoneNumber.PhoneType.valueOf(request.getPhoneType())), reply);
        } else if ("ibkey.finish".equals(method)) {
            // The first argument is true only when the page's second factor type equals the SMS
            // value.
            flowModel(request).finish(SecondFactorType.SMS.getValue().equals(request.getSecondFactorType()), request.getValidationCode(), request.getPin(), reply);
        } else if ("ibkey.generate".equals(method)) {
            // onStatus carries the generated response and is answered with a secure Reply;
            // onResponse carries a library error and goes through the plain reply.
            context.generate(d, false, request.getPin(), request.getChallenge(), request.getChallengeCode(), new ChallengeResponseListener() {
                @Override
                public void onStatus(String response, boolean isRandom) {
                    new Reply(page, request, true).onResult(new ActionResult().put("value", response).put("isRandom", isRandom));
                }

                @Override
                public void onResponse(ErrorCode error) {
                    reply.onResult(new ActionResult(error));
                }
            });
        } else if ("ibkey.verifyChallenge".equals(method)) {
            // Answered straight away with the library's verdict; no listener is involved.
            reply.onResult(new ActionResult().put("result", context.verifyChallenge(d, request.getChallenge(), request.getChallengeCode())));
        } else if ("ibkey.changePin".equals(method)) {
            context.changePin(d, request.getUserName(), request.getPassword(), request.getCurrentPin(), request.getNewPin(), toLibraryListener(reply));
        } else if ("ibkey.custVerify".equals(method)) {
            // the verification code of the push is the challenge; its security info and validation code go on to the server
            context.custVerify(d, request.getPin(), request.getChallenge(), request.getChallengeCode(), request.getValidationCode(), toLibraryListener(reply));
        } else if ("ibkey.seamlessStart".equals(method)) {
            // The challenge is looked up as the AUTH_URL of a seamless push. If no arrival was
            // recorded, for instance after the process restarted and the map started empty, the
            // current time is used, so expiry is counted from now.
            final Date sentAt = seamlessArrivals.get(request.getChallenge());
            context.startSeamless(d, request.getChallenge(), (sentAt != null) ? sentAt : new Date(), new SeamlessCallback() {
                @Override
                public void onChallenge(String challenge, String verifier, String callbackUrl) {
                    reply.onResult(new ActionResult().put("challenge", challenge).put("verifier", verifier).put("callback", callbackUrl));
                }

                @Override
                public void onResponse(ErrorCode error) {
                    reply.onResult(new ActionResult(error));
                }
            });
        } else if ("ibkey.seamlessFinish".equals(method)) {
            context.finishSeamless(d, request.getPin(), toLibraryListener(reply));
        } else if ("ibkey.recoveryEligibility".equals(method)) {
            context.checkRecoveryEligibility(d, new EligibilityCallback() {
                @Override
                public void onEligibility(boolean eligible) {
                    reply.onResult(new ActionResult().put("eligible", eligible));
                }

                @Override
                public void onResponse(ErrorCode error) {
                    reply.onResult(new ActionResult(error));
                }
            });
        } else if ("ibkey.recoveryStart".equals(method)) {
            context.startRecovery(d, request.getUserName(), request.getPassword(), toLibraryListener(reply));
        } else if ("ibkey.uuidRecoveryStart".equals(method)) {
            context.startUuidRecovery(d, request.getUserName(), request.getPassword(), toLibraryListener(reply));
        } else if ("ibkey.recoveryFinish".equals(method)) {
            context.finishRecovery(d, request.getValidationCode(), request.getPin(), toLibraryListener(reply));
        } else if ("ibkey.report".equals(method)) {
            context.reportToServer(d, request.getPin(), new AccountDataListener() {
                @Override
                public void onAccountData(boolean success, ArrayList<AccountRecord> accounts, ArrayList<TransactionRecord> transactions, boolean bankingAvailable,
                                          boolean DDAvailable, AccountInfo[] DDAccounts, boolean CSAvailable, MerchantRecord[] CSAccounts) {
                    // Each record type is converted with its own toJson. The arrays go to the page
                    // under its field names, with DD sent as directDebit and CS as checkScan.
                    final JSONArray accountList = new JSONArray();
                    for (AccountRecord account : accounts) accountList.put(account.toJson());
                    final JSONArray transactionList = new JSONArray();
                    for (TransactionRecord transaction : transactions) transactionList.put(transaction.toJson());
                    final JSONArray ddList = new JSONArray();
                    for (AccountInfo account : DDAccounts) ddList.put(account.toJson());
                    final JSONArray csList = new JSONArray();
                    for (MerchantRecord account : CSAccounts) csList.put(account.toJson());
                    reply.onResult(new ActionResult().put("result", success).put("accounts", accountList).put("transactions", transactionList)
                            .put("bankingAvailable", bankingAvailable).put("directDebitAvailable", DDAvailable).put("directDebitAccounts", ddList)
                            .put("checkScanAvailable", CSAvailable).put("checkScanAccounts", csList));
                }

                @Override
                public void onResponse(ErrorCode error) {
                    reply.onResult(new ActionResult(error));
                }
            });
        } else if ("ibkey.dataReadInit".equals(method)) {
            context.initDataRead(d, request.getChallenge(), new StringCallback() {
                @Override
                public void onString(String value) {
                    // Saved for ibkey.dataReadComplete, which answers this challenge; a later
                    // dataReadInit replaces it.
                    dataReadChallenge = value;
                    reply.onResult(new ActionResult().put("message", value));
                }

                @Override
                public void onResponse(ErrorCode error) {
                    reply.onResult(new ActionResult(error));
                }
            });
        } else if ("ibkey.dataReadComplete".equals(method)) {
            // the message read is a challenge: answered with the PIN, the answer completes the read
            context.generate(d, false, request.getPin(), dataReadChallenge, null, new ChallengeResponseListener() {
                @Override
                public void onStatus(String response, boolean isRandom) {
                    // Completion starts only after a response has been generated. Its account data
                    // goes to the page secured, and an error at either step goes back through the
                    // plain reply.
                    context.completeDataRead(d, response, new AccountCallback() {
                        @Override
                        public void onAccount(String account, String data) {
                            new Reply(page, request, true).onResult(new ActionResult().put("account", account).put("value", data));
                        }

                        @Override
                        public void onResponse(ErrorCode error) {
                            reply.onResult(new ActionResult(error));
                        }
                    });
                }

                @Override
                public void onResponse(ErrorCode error) {
                    reply.onResult(new ActionResult(error));
                }
            });
        } else {
            // Unknown methods get an ERROR reply so that the page's request is still answered.
            Logger.logError("IbKeySubscription: unknown method=" + method);
            reply.onResult(new ActionResult(ErrorCode.ERROR));
        }
    }

    /**
     * Sends one result to the page that asked: its fields, or fromNativeAppError with the
     * library's error code. Without a page the result is only logged.
     */
    private static final class Reply implements ResultListener {

        private final WebAppProcessor page;
        private final AuthRequest request;
        /**
         * True for generated responses and data read results; it is passed on to
         * sendToWebAppSecured.
         */
        private final boolean secure;

        Reply(WebAppProcessor page, AuthRequest request, boolean secure) {
            this.page = page;
            this.request = request;
            this.secure = secure;
        }

        @Override
        public void onResult(ActionResult result) {
            // On failure the error code is written onto the request itself, because
            // sendErrorToWebApp receives only the request.
            if (!result.isSuccess()) {
                final KeyAction action = result.getKeyAction();
                Logger.logWarn(String.format("IbKeySubscription: %s failed with %s (%s)", request.getType(), result.getError().getCode(),
                        (action != null) ? action.getAlias() : result.getError()));
                request.setErrorCode(result.getError().getCode());
                // Errors whose key action requires a PIN are marked RECOVERABLE; other errors keep
                // whatever level the request already had.
                if (action != null && action.isPinRequired()) {
                    request.setErrorLevel(BaseWebAppProcessor.ErrorSeverity.RECOVERABLE);
                }
            }
            // With no page, as in a push test with no fragment bound, the result is only logged
            // and the request's error fields are left set but unsent.
            if (page == null) {
                Logger.logWarn("IbKeySubscription: no IB Key page for the result of " + request.getType());
            } else if (result.isSuccess()) {
                page.sendToWebAppSecured(request, result.toJson().toString(), secure);
            } else {
                page.sendErrorToWebApp(request);
            }
        }
    }
}
