/*
 * Stores, reads and deletes key/value entries for the web app in one JSON object kept in
 * BankingPreferences, encrypting each value before it is saved. onPrivateDataAction checks a
 * request, may run a fingerprint or PIN dialog, then hands processPrivateData to a background
 * task. Replies go back on the main thread through notifyResult or notifyValue to the bound
 * fragment's BankingAppProcessor. The fragment field is the shared state: bind must run before a
 * secure request reaches the foreground check, and replies that arrive after unbind are dropped.
 */
package com.ib.banking.lifecycle;

import com.ib.banking.activity.WebViewFragment;
import com.ib.banking.app.BankingApp;
import com.ib.banking.app.DeviceInfo;
import com.ib.banking.fingerprint.AuthDialogLauncher;
import com.ib.banking.ibkey.IbKeySubscription;
import com.ib.banking.logging.Logger;
import com.ib.banking.persistent.BankingKeyStoreAccessor;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.banking.ui.AuthRequest;
import com.ib.banking.ui.BankingAppListener;
import com.ib.banking.ui.BankingAppProcessor;
import com.ib.banking.ui.BaseWebAppProcessor;
import com.ib.banking.util.AppUtils;
import com.ib.util.CryptoUtils;
import com.ib.util.StringUtils;
import com.ib.fingerprint.AuthStateStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateDataSubscription implements BankingAppListener {

    /**
     * Created lazily on the first getInstance call; every caller shares this one object and its
     * bound fragment.
     */
    private static PrivateDataSubscription instance;
    /**
     * Used only to format lifetime stamps for the log; one instance is shared by all calls.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
    /**
     * Set by bind and cleared by unbind; read both on the calling thread and later inside the
     * main-thread replies.
     */
    WebViewFragment fragment;

    public static PrivateDataSubscription getInstance() {
        if (instance == null) {
            instance = new PrivateDataSubscription();
        }
        return instance;
    }

    /**
     * Routes a request by its type ("privatedata.set", "privatedata.get", "privatedata.delete").
     * The data object and its isSecure flag decide whether authentication comes first, and
     * processing always runs through submitTask, so the reply is asynchronous.
     */
    @Override
    public void onPrivateDataAction(AuthRequest request, JSONObject json) {

        final String method = request.getType();

        final JSONObject data = json.optJSONObject("data");
        // Without a data object no key is known, so the failure reply carries a null key.
        if (data == null) {
            notifyResult(request, null, false);
            return;
        }

        final boolean isEncrypted = BaseWebAppProcessor.isFlagSet("isSecure", data);
        // A secure SET must carry a lifetime; without one the value is rejected before anything is
        // stored.
        if (isEncrypted && StringUtils.areEqual(method, "privatedata.set") && !data.has("lifetime")) {
            Logger.logError(String.format("SportWebAppSubscription.onPrivateDataAction: secure SET action with NO lifetime parameter:%s", BaseWebAppProcessor.sanitizeForLog(json.toString())));
            notifyResult(request, data.optString("key"), false);
            return;
        }

        // Secure actions other than SET need authentication, except a GET for a key that is not stored
        if (isEncrypted && (!StringUtils.areEqual(method, "privatedata.get") || hasPrivateData(data.optString("key"))) && !StringUtils.areEqual(method, "privatedata.set")) {
            // The dialog needs a visible fragment to host it, so a request made in the background
            // fails at once. This line dereferences fragment, so bind must have been called first.
            if (!fragment.isInForeground()) {
                Logger.logError(String.format("SportWebAppSubscription.onPrivateDataAction: failed app is in background:%s", json));
                notifyResult(request, data.optString("key"), false);
                return;
            }
            // The store records when this request began; getLastAuthTime reports that time, and
            // both success callbacks compare the timestamp they receive against it.
            final AuthDialogLauncher fingerprintAuth = new AuthDialogLauncher(fragment.getChildFragmentManager(), new AuthStateStore() {
                private final long startTime = System.currentTimeMillis();

                @Override
                public void onFingerprintAuthSucceeded(long timestamp) {
                    checkStartTime(timestamp);
                }

                private void checkStartTime(long timestamp) {
                    // Only a success whose timestamp equals this request's start time triggers
                    // processing; any other timestamp is ignored and this request gets no reply
                    // from that callback.
                    if ( startTime == timestamp ) {
                        BankingApp.getInstance().submitTask(new Runnable() {
                            @Override
                            public void run() {
                                processPrivateData(request, json);
                            }
                        });
                    }
                }

                @Override
                public void onPinAuthSucceeded(long timestamp) {
                    checkStartTime(timestamp);
                }

                @Override
                public void onAuthFailed(String reason, long authId, boolean forInit) {
                    final String key = data.optString("key");
                    // A failed GET replies through notifyValue with a null value and every other
                    // type through a failed result, so each request type keeps its own reply form.
                    if (StringUtils.areEqual(method, "privatedata.get")) {
                        notifyValue(request, key, null, false);
                    } else {
                        notifyResult(request, key, false);
                    }
                }

                @Override
                public long getLastAuthTime() {
                    return startTime;
                }
            });
            // The request's prompt text becomes the dialog title, and authentication starts only
            // after the launcher is configured.
            fingerprintAuth.setTitle(data.optString("prompt"));
            fingerprintAuth.startAuthentication();
        } else {
            // Reached by non-secure requests, by secure SETs and by secure GETs for a key that is
            // not stored; none of these need authentication.
            BankingApp.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    processPrivateData(request, json);
                }
            });
        }
    }

    /**
     * Checks only whether the key exists in the stored JSON, without decrypting anything; empty
     * storage and unparsable JSON both give false.
     */
    private static boolean hasPrivateData(String key) {
        String storedData = BankingPreferences.getInstance().getBettingWebappData();
        if (StringUtils.isEmpty(storedData)) {
            return false;
        }
        boolean hasPrivateData = false;
        try {
            hasPrivateData = new JSONObject(storedData).has(key);
        } catch (Throwable e) {
            Logger.logError("Fatal exception, created new storage for PrivateData", e);
        }
        return hasPrivateData;
    }

    /**
     * Loads the whole storage object, finds or creates the entry for the key, then applies the
     * request type. SET and DELETE write the whole object back, so all keys share one preferences
     * value.
     */
    private void processPrivateData(AuthRequest request, JSONObject json) {
        final BankingPreferences pref = BankingPreferences.getInstance();
        final JSONObject data = json.optJSONObject("data");
        final String key = data.optString("key");
        final String newVal = data.optString("value");
        JSONObject entry, storage;

        try {
            final String curData = pref.getBettingWebappData();
            storage = StringUtils.isEmpty(curData) ? new JSONObject() : new JSONObject(curData);
            // A missing key gets an empty entry added to storage. It is saved only if a SET
            // persists the object, and a GET on it finds no value and replies null.
            if (storage.has(key)) {
                entry = storage.getJSONObject(key);
            } else {
                entry = new JSONObject();
                storage.put(key, entry);
            }
        } catch (Throwable e) {
            Logger.logError("Fatal exception, created new storage for PrivateData", e);
            // On a parse failure the old content is replaced by a fresh object holding just this
            // key, so a following SET or DELETE overwrites everything that was stored before.
            storage = new JSONObject();
            entry = new JSONObject();
            try {
                storage.put(key, entry);
            } catch (JSONException e1) {
                Logger.logError(e1);
            }
        }

        final long now = System.currentTimeMillis();
        switch (request.getType()) {
            case "privatedata.set": {
                Logger.logInfo("IbKeySubscription.onPrivateDataAction: local=" + BaseWebAppProcessor.sanitizeForLog(entry.toString()));
                // The logged value is masked unless the app is in demo mode, and the request JSON
                // is sanitized before logging.
                Logger.logInfo(String.format("IbKeySubscription.onPrivateDataAction[%s->%s] sets '%s'", request, BaseWebAppProcessor.sanitizeForLog(json.toString()),
                        StringUtils.isNotEmpty(newVal) ? (AppUtils.isDemo() ? newVal : AppUtils.maskSensitive(newVal)) : "none"));

                boolean fallback = false;
                String encryptedValue = null;
                try {
                    // An empty value is not encrypted, which later fails the SET because there is
                    // nothing to store.
                    if (StringUtils.isNotEmpty(newVal)) {
                        encryptedValue = BankingKeyStoreAccessor.encryptPrivateData(newVal);
                    }
                } catch (Throwable e) {
                    Logger.logError(e);
                }
                // Fallback path: when keystore encryption failed or returned empty, a non-secure
                // value is encrypted with the device persistent ID as its key and Base64-encoded.
                // Secure values never take this path; they fail instead.
                if (StringUtils.isEmpty(encryptedValue) && StringUtils.isNotEmpty(newVal) && !BaseWebAppProcessor.isFlagSet("isSecure", data)) {
                    try {
                        encryptedValue = CryptoUtils.encodeBase64(CryptoUtils.encrypt(newVal, DeviceInfo.getInstance().getPersistentId().getBytes()));
                        fallback = true;
                        Logger.logInfo(String.format("IbKeySubscription.onPrivateDataActionImpl: fallback encryption for '%s'", key));
                    } catch (Throwable e) {
                        Logger.logError(e);
                    }
                }
                // Reached with an empty encryptedValue when the value itself was empty or both
                // encryptions failed; nothing is written in that case.
                if (!StringUtils.isNotEmpty(encryptedValue)) {
                    notifyResult(request, key, false);
                    break;
                }
                try {
                    entry.put("value", encryptedValue);
                    // The flag tells GET which decryption to use. It is cleared when the keystore
                    // succeeded, so an entry that once used the fallback is not misread.
                    if (fallback) {
                        entry.put("fallback_encrypt", true);
                    } else {
                        entry.remove("fallback_encrypt");
                    }
                    // Lifetime arrives in seconds and is stored as an absolute expiry in
                    // milliseconds: now=1,000,000 ms with lifetime 60 gives 1,060,000. A zero or
                    // absent lifetime writes nothing, so an expiry stored earlier for the key
                    // stays in place.
                    long lifetime = data.optLong("lifetime");
                    if (lifetime != 0) {
                        final long lifetimeStamp = now + TimeUnit.SECONDS.toMillis(lifetime);
                        Logger.logInfo(String.format("IbKeySubscription.onPrivateDataActionImpl: %s saved with expiration date=%s ", key, dateFormat.format(new Date(lifetimeStamp))));
                        entry.put("lifetime", lifetimeStamp);
                    }
                    // The saved string is the full storage, including the entries of all other
                    // keys.
                    pref.setBettingWebappData(storage.toString());
                    notifyResult(request, key, true);
                } catch (Exception e) {
                    Logger.logError(e);
                    notifyResult(request, key, false);
                }
            }
            break;
            case "privatedata.get":
                try {
                    final long expirationStamp = entry.optLong("lifetime");
                    final boolean useFallback = entry.optBoolean("fallback_encrypt");
                    String value;
                    // An expired entry answers null but stays in storage until it is deleted or
                    // overwritten; a stamp of 0 means the entry never expires.
                    if (expirationStamp > 0 && now > expirationStamp) {
                        value = null;
                        Logger.logInfo(String.format("IbKeySubscription.onPrivateData GET: %s ignored since expired at %s, now is %s", key, dateFormat.format(new Date(expirationStamp)), dateFormat.format(new Date(now))));
                    } else {
                        if(expirationStamp > 0) {
                            Logger.logInfo(String.format("IbKeySubscription.onPrivateData GET: %s is actual now=%s, will expire at %s ", key, dateFormat.format(new Date(now)), dateFormat.format(new Date(expirationStamp))));
                        }
                        final String storedValue = entry.optString("value");
                        if (StringUtils.isNotEmpty(storedValue)) {
                            // Decryption mirrors how SET stored the value: the keystore, unless
                            // the fallback flag is set, in which case the value is Base64-decoded
                            // and decrypted with the persistent-ID key.
                            if (!useFallback) {
                                value = BankingKeyStoreAccessor.decryptPrivateData(storedValue);
                            } else {
                                byte[] encryptedBytes = CryptoUtils.decodeBase64(storedValue);
                                value = encryptedBytes == null ? null : CryptoUtils.decrypt(encryptedBytes, DeviceInfo.getInstance().getPersistentId().getBytes());
                            }
                        } else {
                            value = null;
                        }
                    }
                    // The isSecure flag is passed along with the value, even when the value is
                    // null.
                    notifyValue(request, key, value, BaseWebAppProcessor.isFlagSet("isSecure", data));
                } catch (Exception e) {
                    Logger.logError(e);
                    notifyResult(request, key, false);
                }
                break;
            case "privatedata.delete":
                try {
                    // DELETE reports success whether or not the key held a value. When the last
                    // key goes, the preference is set to null rather than to an empty object.
                    final Object removed = storage.remove(key);
                    if (removed != null) {
                        Logger.logInfo("IbKeySubscription.onPrivateDataAction: successfully removed for key=" + key);
                    } else {
                        Logger.logInfo("IbKeySubscription.onPrivateDataAction: nothing to remove for key=" + key);
                    }
                    pref.setBettingWebappData(storage.length() > 0 ? storage.toString() : null);
                    notifyResult(request, key, true);
                } catch (Exception e) {
                    Logger.logError(e);
                    notifyResult(request, key, false);
                }
                break;
            // Unknown request types reply with a failed result.
            default:
                Logger.logError(String.format("IbKeySubscription.onPrivateDataAction: failed to recognize method=%s from [%s->%s]",
                        request.getType(), request, json));
                notifyResult(request, key, false);
        }
    }

    /**
     * Posts to the main thread and looks up fragment only when the task runs, so a reply that
     * arrives after unbind is silently dropped; notifyResult behaves the same way.
     */
    private void notifyValue(final AuthRequest request, final String key, final String result, final boolean isSecure) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BankingAppProcessor bankingProcessor = fragment != null ? fragment.getBankingController() : null;
                if (bankingProcessor != null) {
                    bankingProcessor.sendKeyValueResult(request, key, result, isSecure);
                }
            }
        });
    }

    /**
     * Sends a reply carrying only the key and a success flag; it is used for SET and DELETE and
     * for most failures, including those with a null key.
     */
    private void notifyResult(final AuthRequest request, final String key, final boolean result) {
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BankingAppProcessor bankingProcessor = fragment != null ? fragment.getBankingController() : null;
                if (bankingProcessor != null) {
                    bankingProcessor.sendKeyResult(request, key, result);
                }
            }
        });
    }

    /**
     * Both navigation callbacks only forward to IbKeySubscription.
     */
    @Override
    public void openIBKey() {
        IbKeySubscription.getInstance().openIbKeyScreen();
    }

    @Override
    public void openUploadDiagnostics(String msg) {
        IbKeySubscription.getInstance().openUploadDiagnostics(msg);
    }

    /**
     * Replaces any fragment already bound, without a warning.
     */
    public void bind(WebViewFragment fragment) {
        if (Logger.isFileLoggingEnabled()) {
            Logger.logInfo("SportWebAppSubscription.bind");
        }
        this.fragment = fragment;
    }

    public void unbind(WebViewFragment fragment) {
        if (Logger.isFileLoggingEnabled()) {
            Logger.logInfo("SportWebAppSubscription.unbind");
        }
        // A mismatch is only logged. The field is cleared anyway, so unbinding a stale fragment
        // also detaches the current one.
        if (this.fragment != fragment) {
            Logger.logWarn("SportWebAppSubscription.unbind: attempt to unbind unknown fragment");
        }
        this.fragment = null;
    }
}
