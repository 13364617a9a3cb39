/*
 * Builds an ordered list of named debug actions and shows them in a searchable dialog over a
 * BankingActivity. init() creates the single instance, and its constructor registers every
 * HotKeyItem. showHotKeyDialog() lists the items through HotKeyAdapter and narrows them as the
 * search text changes. On a tap, the chosen item stores the activity on its HotKeyAction and posts
 * that action to the main thread. Actions read the activity field when they run, then toggle
 * simulation flags, inject simulated push payloads, open authentication dialogs, or send
 * hand-built request strings through the current WebViewFragment's banking controller.
 */
package com.ib.banking.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.ib.banking.activity.BankingActivity;
import com.ib.banking.activity.BankingStartupActivity;
import com.ib.banking.activity.WebViewFragment;
import com.ib.banking.app.BankingApp;
import com.ib.banking.fingerprint.AuthDialogLauncher;
import com.ib.banking.gcm.GcmMessagesListenerService;
import com.ib.banking.ibkey.IbKeySubscription;
import com.ib.banking.lifecycle.Feature;
import com.ib.banking.logging.LogUploader;
import com.ib.banking.logging.Logger;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.banking.ui.AuthRequest;
import com.ib.util.StringUtils;
import com.ib.fingerprint.AuthStateStore;
import com.ib.ibkey.action.ModelProvider;
import com.ib.platform.PlatformConfig;
import com.ib.platform.PlatformRegistry;

import ig.betting.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hot-key interface for hidden, non-public debug functionality.
 */
public class PrivateHotKeyManager {

    /**
     * Used only by the AnySetSecure action to stamp the stored value, so a key "abc" becomes a
     * value of the form "abc_yyyyMMdd-HH:mm:ss".
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
    /**
     * Assigned only by init(), so getInstance() returns null until init() has run once.
     */
    private static PrivateHotKeyManager instance;

    /**
     * Filled once by the constructor. The insertion order is the order the dialog lists the items
     * before any search filter is applied.
     */
    private final List<HotKeyItem> hotKeys = new ArrayList<>();

    /**
     * Each action reads its inherited activity field only when it runs, not when it is built here.
     * That field is filled by HotKeyItem.execute just before posting, so actions must be started
     * through execute. The fingerprintCallback field initializer runs before this body, so the
     * field already holds a value when the actions capture it.
     */
    private PrivateHotKeyManager() {
        // Deliberately throws a NullPointerException about 100 ms after the action runs, outside
        // the dialog's click handling.
        hotKeys.add(new HotKeyItem("Crash It", new HotKeyAction() {
            @Override
            public void run() {
                // new Handler() binds to the Looper of the thread running the action, so the
                // delayed runnable throws on that same thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((String) null).toString();
                    }
                }, 100);
            }
        }));

        // Opens the native upload prompt on the activity that execute() stored for this run.
        hotKeys.add(new HotKeyItem("Native Log-Upload Dialog", new HotKeyAction() {
            @Override
            public void run() {
                LogUploader.askToUpload(activity, true, true);
            }
        }));

        // IbKeySubscription.getInstance() may return null here. In that case only a toast is shown
        // and nothing is opened.
        hotKeys.add(new HotKeyItem("Open Webapp Log-Upload:\"util.openUploadDiagnosticsModal\"", new HotKeyAction() {
            @Override
            public void run() {
                final IbKeySubscription subscription = IbKeySubscription.getInstance();
                if (subscription != null) {
                    subscription.openUploadDiagnostics(null);
                } else {
                    Toast.makeText(activity, "Failed to open Webapp Log-Upload", Toast.LENGTH_SHORT).show();
                }
            }
        }));

        // Opens the log viewer through LogUploader, which needs no subscription or webapp.
        hotKeys.add(new HotKeyItem("Log-Upload fallback", new HotKeyAction() {
            @Override
            public void run() {
                LogUploader.openLogs(activity, true);
            }
        }));

        // Delegates entirely to the activity, which decides how the fragment is shown.
        hotKeys.add(new HotKeyItem("Backdoor", new HotKeyAction() {
            @Override
            public void run() {
                activity.showBackdoorFragment();
            }
        }));

        // The config is fetched once at construction, and the toggle items below read and write
        // this same object both in run() and in getTitle().
        final PlatformConfig config = PlatformRegistry.getConfig();
        // Flips the flag on each run. The constructor string is only the initial key and title,
        // because the getTitle override below supplies the label that is shown and searched.
        hotKeys.add(new HotKeyItem("Changed UID simulation", new HotKeyAction() {
            @Override
            public void run() {
                // The toast reads isSimulateChangeUuid() only after the setter, so it reports the
                // state left by this call.
                config.setSimulateChangeUuid(!config.isSimulateChangeUuid());
                Toast.makeText(
                        activity,
                        String.format("Changed UID simulation is %s", config.isSimulateChangeUuid() ? "ON" : "OFF"),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            // The label names the action the next tap will perform. While the flag is true it
            // reads "Switch OFF Changed UID simulation", and after a tap it reads "Switch ON ...".
            // The label is re-evaluated each time the list is drawn or filtered.
            @Override
            protected String getTitle() {
                return String.format("Switch %s Changed UID simulation", config.isSimulateChangeUuid() ? "OFF" : "ON");
            }
        });

        // Passes the same constructor string as the previous item. The two entries are told apart
        // only by their getTitle overrides, which are what the list shows and the search matches.
        hotKeys.add(new HotKeyItem("Changed UID simulation", new HotKeyAction() {
            @Override
            public void run() {
                // The toast below reads isSimulateEligibleUuid() after the setter, so it shows the
                // state left by this call.
                config.setSimulateEligibleUuid(!config.isSimulateEligibleUuid());
                Toast.makeText(
                        activity,
                        String.format("Changed eligible UID simulation is %s", config.isSimulateEligibleUuid() ? "ON" : "OFF"),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected String getTitle() {
                return String.format("Switch %s Changed eligible UID simulation", config.isSimulateEligibleUuid() ? "OFF" : "ON");
            }
        });

        // The dialog is pre-filled with a URL template that the tester edits. Whatever text is
        // confirmed becomes the AUTH_URL of a simulated push.
        hotKeys.add(new HotKeyItem("Seamless auth", new HotKeyAction() {
            @Override
            public void run() {
                new InputDialog(activity, "Enter seamless auth URL", "ibtwsdsa://sso.example/sso/Authenticator/AUTHENTICATOR_ID") {
                    @Override
                    public void onInput(String msg) {
                        // The map mimics a regular push: a title, a message, and an "ibllc" entry
                        // whose value is a JSON string holding the AUTH_URL field.
                        Map<String, String> data = new HashMap<>();
                        data.put("title", "Seamless simulation test title");
                        data.put("message", "Seamless simulation test message");
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("AUTH_URL", msg);
                            data.put("ibllc", jsonObject.toString());

                            // Called only if building the JSON succeeds. On JSONException the
                            // stack trace is printed and no notification is raised.
                            GcmMessagesListenerService.notifyRegularGcm(
                                    data,
                                    BankingApp.getInstance());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
            }
        }));

        // Unlike Seamless auth, the tester supplies the whole "ibllc" JSON object, and it is
        // re-serialised before being sent.
        hotKeys.add(new HotKeyItem("Customer Verification", new HotKeyAction() {
            @Override
            public void run() {
                new InputDialog(activity, "Enter verification json") {
                    @Override
                    public void onInput(String json) {
                        Map<String, String> data = new HashMap<>();
                        data.put("title", "Customer verification test title");
                        data.put("message", "Customer verification test message");
                        // If the text is not valid JSON, the exception is printed and the
                        // notification below is still sent, carrying only title and message
                        // without "ibllc".
                        try {
                            JSONObject jsonObject = new JSONObject(json);

                            data.put("ibllc", jsonObject.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        GcmMessagesListenerService.notifyRegularGcm(
                                data,
                                BankingApp.getInstance());
                    }
                };
            }
        }));

        // Same flow as Customer Verification, but delivery waits 5 seconds, for example so the app
        // can be moved to the background first.
        hotKeys.add(new HotKeyItem("Customer Verification with 5 sec. delay", new HotKeyAction() {
            @Override
            public void run() {
                new InputDialog(activity, "Enter verification json") {
                    @Override
                    public void onInput(final String json) {
                        Toast.makeText(activity, "Simulation will be called in 5 seconds", Toast.LENGTH_SHORT).show();
                        // The JSON text is captured as a final parameter and parsed only when the
                        // runnable fires, 5000 ms later. A parse failure therefore shows up only
                        // after the delay, and the push is still sent without "ibllc".
                        BankingApp.postToMainDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Map<String, String> data = new HashMap<>();
                                data.put("title", "Seamless simulation test title");
                                data.put("message", "Seamless simulation test message");
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    data.put("ibllc", jsonObject.toString());

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                GcmMessagesListenerService.notifyRegularGcm(
                                        data,
                                        BankingApp.getInstance());
                            }
                        }, 5000);
                    }
                };

            }
        }));

        // A push can be requested only when a stored GCM registration id exists. A null id gives a
        // toast and no request.
        hotKeys.add(new HotKeyItem("Request Debug Push Message", new HotKeyAction() {
            @Override
            public void run() {
                final String registrationId = PlatformRegistry.getAccessor().getAccessor().getString("GcmRegistrationId");
                if (registrationId != null) {
                    final IbKeySubscription subscription = IbKeySubscription.getInstance();
                    subscription.requestPushMessage(new AuthRequest().setType("util.requestPushMessage"));
                } else {
                    Toast.makeText(activity, "Request TestPush failed: GCM registration is missing", Toast.LENGTH_SHORT).show();
                }
            }
        }));

        // Opens the authentication dialog once. Its outcome is reported through the
        // fingerprintCallback toasts.
        hotKeys.add(new HotKeyItem("Open Fingerprint Dialog", new HotKeyAction() {
            @Override
            public void run() {
                new AuthDialogLauncher(activity.getSupportFragmentManager(), fingerprintCallback).startAuthentication();
            }
        }));

        // Starts two authentication dialogs, one right away and one a second later, to test
        // overlapping launches.
        hotKeys.add(new HotKeyItem("Open 2 Fingerprint Dialog", new HotKeyAction() {
            @Override
            public void run() {
                Runnable launch = new Runnable() {
                    @Override
                    public void run() {
                        new AuthDialogLauncher(activity.getSupportFragmentManager(), fingerprintCallback).startAuthentication();
                    }
                };
                // The same runnable is posted twice: once for the next main-thread turn and once
                // after 1000 ms. Each run builds its own AuthDialogLauncher.
                BankingApp.postToMain(launch);
                BankingApp.postToMainDelayed(launch, 1000);
            }
        }));

        // Shows a hint, then tries to launch the dialog after 5 seconds, so the launch may happen
        // while the app is in the background.
        hotKeys.add(new HotKeyItem("Open Fingerprint Dialog with 5 sec delay", new HotKeyAction() {
            @Override
            public void run() {
                Toast.makeText(activity, "Move app quickly to background", Toast.LENGTH_SHORT).show();
                BankingApp.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {

                        WebViewFragment fragment;
                        // The current fragment is looked up when the delayed runnable fires, not
                        // when the item was tapped, so the check reflects the screen at that
                        // moment.
                        Fragment current = activity.getCurrentFragment();
                        if (current instanceof WebViewFragment) {
                            fragment = (WebViewFragment) current;
                        } else {
                            fragment = null;
                        }

                        if (fragment != null) {
                            // The dialog is launched only if the WebViewFragment reports a safe
                            // state. Otherwise the attempt is logged as an error and skipped.
                            if (fragment.isStateSafe()) {
                                new AuthDialogLauncher(activity.getSupportFragmentManager(), fingerprintCallback).startAuthentication();
                            } else {
                                Logger.logError("Open Fingerprint Dialog with 5 sec delay failed: fragment state is NOT safe");
                            }
                        } else {
                            Toast.makeText(activity, "Something goes wrong: current Fragment type is unexpected", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 1000 * 5);
            }
        }));

        // Toggles the fingerprint-unavailable flag in BankingPreferences, then reads it back so
        // the toast reports the new state.
        hotKeys.add(new HotKeyItem("Fingerprint Unavailable simulation", new HotKeyAction() {
            @Override
            public void run() {
                BankingPreferences preferences = BankingPreferences.getInstance();
                preferences.setSimulateFingerprintUnavailable(!preferences.isSimulateFingerprintUnavailable());
                Toast.makeText(
                        activity,
                        String.format("Changed Fingerprint Unavailable simulation is %s", BankingPreferences.getInstance().isSimulateFingerprintUnavailable() ? "ON" : "OFF"),
                        Toast.LENGTH_SHORT).show();
            }
        }) {
            // Like the UID toggles, the label names the next action: "Switch OFF" while the
            // simulation is on, and "Switch ON" while it is off.
            @Override
            protected String getTitle() {
                return String.format("Switch %s \"NO Fingerprint\"", BankingPreferences.getInstance().isSimulateFingerprintUnavailable() ? "OFF" : "ON");
            }
        });


        // The reset runs only after confirmation. "Yes" calls ModelProvider.reset() and "NO" just
        // dismisses the dialog.
        hotKeys.add(new HotKeyItem("Reset IBKey data", new HotKeyAction() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage("Are you sure to wipe out IBKey data ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ModelProvider.reset();
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }));

        // Offers three WebViewFragment content types. The list shows each enum constant's
        // toString().
        hotKeys.add(new HotKeyItem("Switch between view", new HotKeyAction() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle("Select view");
                final WebViewFragment.ContentType[] actions = new WebViewFragment.ContentType[]{
                        WebViewFragment.ContentType.BANKING,
                        WebViewFragment.ContentType.IB_KEY,
                        WebViewFragment.ContentType.SPLASH,
                };
                final ArrayAdapter<WebViewFragment.ContentType> adapter = new ArrayAdapter<WebViewFragment.ContentType>(activity, android.R.layout.simple_list_item_1, actions);
                alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final IbKeySubscription subscription = IbKeySubscription.getInstance();
                        // which is the tapped row index. Because the adapter wraps the actions
                        // array, the index maps straight to the matching ContentType.
                        subscription.showScreen(adapter.getItem(which));
                    }
                });
                alertDialog.show();
            }
        }));

        // Lists simulated private-data requests. Selecting one sends the matching hand-built
        // request through the current WebViewFragment, as if the webapp had sent it.
        hotKeys.add(new HotKeyItem("Simulate Betting Private Data Messages", new HotKeyAction() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle("Select Action");
                // The click handler dispatches by exact string equality on these labels. Any label
                // changed here must be changed identically in the branch below, or the selection
                // silently does nothing.
                final String[] actions = {
                        "privatedata.support",

                        "privatedata.set: isSecure=0",
                        "privatedata.set:isSecure=1, lifetime=60",
                        "privatedata.set:isSecure=1, NO lifetime",
                        "privatedata.set: isSecure=true",

                        "privatedata.get",
                        "privatedata.get-secure",

                        "privatedata.delete",
                        "privatedata.delete + isSecure=1",

                        "Wrong request #1(No Payload)",
                        "Wrong request #2(Wrong Payload)",

                        "Remove Betting Private Data",
                        "AnySetSecure",
                        "AnyGet",
                };
                final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, actions);
                alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebViewFragment fragment;
                        // The fragment is resolved when a row is tapped. Every option, including
                        // "Remove Betting Private Data", needs a WebViewFragment on screen;
                        // otherwise only a toast is shown.
                        Fragment current = activity.getCurrentFragment();
                        if (current instanceof WebViewFragment) {
                            fragment = (WebViewFragment) current;
                        } else {
                            fragment = null;
                        }

                        if (fragment != null) {
                            String selected = adapter.getItem(which);
                            if (StringUtils.isEqual(selected, "privatedata.set: isSecure=0")) {

                                // Sends a set request with lifetime 60 and a long value, and with
                                // no isSecure field, which is what this label's "isSecure=0"
                                // refers to.
                                final String data = "{ " +
                                        "id: \"111111111\", " +
                                        "method: \"privatedata.set\", " +
                                        "data: { key: \"Test_Key_1\", value: \"None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1_None_Secure_Test_Value_1\", lifetime: 60, prompt:\"Prompt to SET Test_Key_1\" } " +
                                        "}";

                                // Any exception from the controller is logged rather than thrown,
                                // so a failing request leaves the dialog flow intact. Every branch
                                // below follows the same pattern.
                                try {
                                    fragment.getBankingController().sendToNativeApp(data);
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            } else if (StringUtils.isEqual(selected, "privatedata.set:isSecure=1, lifetime=60")) {

                                // Sends a set request with isSecure "1", lifetime 60 and a short
                                // value. It reuses id "111111111" and key Test_Key_1, so it
                                // overwrites the same test entry.
                                final String data = "{ " +
                                        "id: \"111111111\", " +
                                        "method: \"privatedata.set\", " +
                                        "data: { key: \"Test_Key_1\", value: \"Secure_With_lifetime_Test_Value_1_Secure_With_lifetime_Test_Value_1\", lifetime: 60, prompt:\"Prompt to Secure SET (isSecure:1) Test_Key_1 lifetime=60\" , isSecure:\"1\"} " +
                                        "}";

                                try {
                                    fragment.getBankingController().sendToNativeApp(data);
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            } else if (StringUtils.isEqual(selected, "privatedata.set:isSecure=1, NO lifetime")) {

                                // Same as the previous request but with no lifetime field, to
                                // exercise the secure set path without expiry.
                                final String data = "{ " +
                                        "id: \"111111111\", " +
                                        "method: \"privatedata.set\", " +
                                        "data: { key: \"Test_Key_1\", value: \"Secure_NO_lifetime_Test_Value_1\", prompt:\"Prompt to Secure SET(isSecure:1) Test_Key_1 NO lifetime\" , isSecure:\"1\"  } " +
                                        "}";


                                try {
                                    fragment.getBankingController().sendToNativeApp(data);
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            } else if (StringUtils.isEqual(selected, "privatedata.set: isSecure=true")) {

                                // Sends isSecure as the text "true" instead of "1", together with
                                // lifetime 120.
                                final String data = "{ " +
                                        "id: \"111111111\", " +
                                        "method: \"privatedata.set\", " +
                                        "data: { key: \"Test_Key_1\", value: \"Secure_Boolean(isSecure:true)_Test_Value_1\", prompt:\"Prompt to Secure SET Boolean(isSecure:true)\" , isSecure:\"true\", lifetime:120  } " +
                                        "}";

                                try {
                                    fragment.getBankingController().sendToNativeApp(data);
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            } else if (StringUtils.isEqual(selected, "privatedata.get")) {

                                // Reads Test_Key_1 without isSecure. Get requests use id
                                // "222222222".
                                final String data = "{ " +
                                        "id: \"222222222\", " +
                                        "method: \"privatedata.get\", " +
                                        "data: { key: \"Test_Key_1\", prompt:\"Prompt to GET Test_Key_1\" } " +
                                        "}";

                                try {
                                    fragment.getBankingController().sendToNativeApp(data);
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            } else if (StringUtils.isEqual(selected, "privatedata.get-secure")) {

                                // Reads Test_Key_1 with isSecure "1", to compare against the
                                // non-secure get above.
                                final String data = "{ " +
                                        "id: \"222222222\", " +
                                        "method: \"privatedata.get\", " +
                                        "data: { key: \"Test_Key_1\", prompt:\"Prompt to GET Test_Key_1\", isSecure:\"1\" } " +
                                        "}";

                                try {
                                    fragment.getBankingController().sendToNativeApp(data);
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            } else if (StringUtils.isEqual(selected, "privatedata.delete")) {

                                // Deletes Test_Key_1 without isSecure, using id "333333333".
                                final String data = "{ " +
                                        "id: \"333333333\", " +
                                        "method: \"privatedata.delete\", " +
                                        "data: { key: \"Test_Key_1\", prompt:\"Prompt to DELETE Test_Key_1\" } " +
                                        "}";

                                try {
                                    fragment.getBankingController().sendToNativeApp(data);
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }

                            } else if (StringUtils.isEqual(selected, "privatedata.support")) {

                                // Sends only an id and a method, with no data object, to ask
                                // whether private data is supported.
                                final String data = "{ " +
                                        "id: \"444444444\", " +
                                        "method: \"privatedata.support\" " +
                                        "}";

                                try {
                                    fragment.getBankingController().sendToNativeApp(data);
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }

                            } else if (StringUtils.isEqual(selected, "privatedata.delete + isSecure=1")) {

                                // Deletes Test_Key_1 with isSecure "1". It shares id "5555555555"
                                // with the two malformed requests below.
                                final String data = "{ " +
                                        "id: \"5555555555\", " +
                                        "method: \"privatedata.delete\", " +
                                        "data: { key: \"Test_Key_1\", prompt:\"Prompt to DELETE Test_Key_1\", isSecure:\"1\" } " +
                                        "}";

                                try {
                                    fragment.getBankingController().sendToNativeApp(data);
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            } else if (StringUtils.isEqual(selected, "Remove Betting Private Data")) {
                                // Clears the stored data directly through BankingPreferences,
                                // without sending anything through the controller.
                                BankingPreferences preferences = BankingPreferences.getInstance();
                                preferences.clearBettingWebappData();
                            } else if (StringUtils.isEqual(selected, "Wrong request #1(No Payload)")) {
                                // A set request with no data object at all, to exercise handling
                                // of a missing payload.
                                final String data = "{ " +
                                        "id: \"5555555555\", " +
                                        "method: \"privatedata.set\" " +
                                        "}";

                                try {
                                    fragment.getBankingController().sendToNativeApp(data);
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            } else if (StringUtils.isEqual(selected, "Wrong request #2(Wrong Payload)")) {
                                // A set request whose data object is empty, so it has no key or
                                // value.
                                final String data = "{ " +
                                        "id: \"5555555555\", " +
                                        "method: \"privatedata.set\", " +
                                        "data: { } " +
                                        "}";

                                try {
                                    fragment.getBankingController().sendToNativeApp(data);
                                } catch (Exception e) {
                                    Logger.logError(e);
                                }
                            } else if (StringUtils.isEqual(selected, "AnySetSecure")) {
                                // Copied into a final local so the anonymous InputDialog can use
                                // it when OK is pressed later.
                                final WebViewFragment target = fragment;
                                new InputDialog(activity, "Enter key to SET random value") {
                                    @Override
                                    public void onInput(String msg) {
                                        // The template has three %s slots, filled in order: key,
                                        // value, then the key again inside the prompt. It asks for
                                        // secure storage with lifetime "108000", given as a
                                        // string.
                                        final String data = "{ " +
                                                "id: \"666666\", " +
                                                "method: \"privatedata.set\", " +
                                                "data: { key:\"%s\", value:\"%s\", isSecure:\"1\" , lifetime:\"108000\", prompt:\"Prompt to GET %s\" } " +
                                                "}";

                                        try {
                                            // Example: input "abc" gives key "abc", a value of the
                                            // form "abc_yyyyMMdd-HH:mm:ss" built from the current
                                            // time, and prompt "Prompt to GET abc".
                                            target.getBankingController().sendToNativeApp(
                                                    String.format(
                                                            data,
                                                            msg,
                                                            msg + "_" + timeFormat.format(new Date(System.currentTimeMillis())),
                                                            msg));
                                        } catch (Exception e) {
                                            Logger.logError(e);
                                        }
                                    }
                                };

                            } else if (StringUtils.isEqual(selected, "AnyGet")) {
                                // Captured for the same reason as in AnySetSecure: the InputDialog
                                // callback runs after this handler has returned.
                                final WebViewFragment target = fragment;
                                new InputDialog(activity, "Enter key to GET value") {
                                    @Override
                                    public void onInput(String msg) {
                                        // Two %s slots, both filled with the typed key: once as
                                        // the key and once inside the prompt. No isSecure field is
                                        // sent.
                                        final String data = "{ " +
                                                "id: \"666666\", " +
                                                "method: \"privatedata.get\", " +
                                                "data: { key: \"%s\", prompt:\"Prompt to GET %s\" } " +
                                                "}";

                                        try {
                                            target.getBankingController().sendToNativeApp(
                                                    String.format(
                                                            data,
                                                            msg,
                                                            msg));
                                        } catch (Exception e) {
                                            Logger.logError(e);
                                        }
                                    }
                                };
                            }
                        } else {
                            // Reached for every option when the current fragment is not a
                            // WebViewFragment.
                            Toast.makeText(activity, "Something goes wrong: current Fragment type is unexpected", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                alertDialog.show();
            }
        }));

        // Lets the tester switch each Feature on or off. Changes are applied only when "Yes" is
        // pressed, followed by a restart through BankingStartupActivity.
        hotKeys.add(new HotKeyItem("Setup Sports Betting Capability", new HotKeyAction() {
            @Override
            public void run() {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Select Feature ON/OFF to switched it ON/OFF on Backend");

                // Set up the input
                final Feature[] features = Feature.values();
                // names and checked are index-aligned with features, so position i in the dialog
                // always refers to features[i].
                String[] names = new String[features.length];
                final boolean[] checked = new boolean[features.length];

                // Seeds the checkboxes from each feature's current state.
                for (int i = 0; i < features.length; i++) {
                    names[i] = features[i].getName();
                    checked[i] = features[i].isEnabled();
                }

                // Records every checkbox change in the local checked array. Closing the dialog
                // without "Yes" discards those changes, because no Feature is touched until then.
                builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                });

                // Applies the checked state to every feature, changed or not, and builds a summary
                // with one line per feature for the toast.
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < features.length; i++) {
                            Feature current = features[i];
                            current.setEnabled(checked[i]);
                            stringBuilder.append(current.getName() + " is " + (current.isEnabled() ? "ON" : "OFF"));
                            stringBuilder.append("\n");
                        }
                        Toast.makeText(activity, "Reloading is required:\n" + stringBuilder.toString(), Toast.LENGTH_LONG).show();
                        // Waits 1000 ms so the toast can appear, then starts
                        // BankingStartupActivity so the new feature states take effect.
                        BankingApp.postToMainDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(activity, BankingStartupActivity.class);
                                activity.startActivity(intent);
                            }
                        }, 1000);
                    }
                });

                builder.show();

            }
        }));

        // Sends a hardware-info request through the current WebViewFragment's controller. If
        // another fragment is showing, only a toast appears.
        hotKeys.add(new HotKeyItem("Permanent device identifier: Hardwareinfo ( IGAME-1078 )", new HotKeyAction() {
            @Override
            public void run() {
                final String data = "{ " +
                        "id: \"99999999\", " +
                        "method: \"appdetail.hwinfo\"" +
                        "}";

                WebViewFragment fragment;
                Fragment current = activity.getCurrentFragment();
                if (current instanceof WebViewFragment) {
                    fragment = (WebViewFragment) current;
                } else {
                    fragment = null;
                }

                if (fragment != null) {
                    try {
                        fragment.getBankingController().sendToNativeApp(data);
                    } catch (Exception e) {
                        Logger.logError(e);
                    }
                } else {
                    Toast.makeText(activity, "Something goes wrong: current Fragment type is unexpected", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * Returns null until init() has been called.
     */
    public static PrivateHotKeyManager getInstance() {
        return instance;
    }

    /**
     * A second call logs an error and keeps the existing instance, so the hot-key list is built
     * only once.
     */
    public static void init() {
        if (instance != null) {
            Log.e("aBetting", "PrivateHotKeyManager already initialized!");
        } else {
            instance = new PrivateHotKeyManager();
        }
    }

    /**
     * The activity passed here is what the chosen action will see in its activity field, so the
     * dialog's host is also the target of the action.
     */
    public void showHotKeyDialog(final BankingActivity activity) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.private_hot_key_dialog, null);
        SearchView search = view.findViewById(R.id.search_hot_key_text);
        ListView dialogListView = view.findViewById(R.id.hot_key_list);

        // The adapter is built from a copy of hotKeys in array form. Search filtering works on the
        // adapter's own data, and the hotKeys list is never modified.
        HotKeyItem[] hotKeyItems = new HotKeyItem[hotKeys.size()];
        hotKeys.toArray(hotKeyItems);

        final HotKeyAdapter adapter = new HotKeyAdapter(activity,
                android.R.layout.simple_list_item_1,
                hotKeyItems);

        dialogListView.setAdapter(adapter);
        // Submitting returns false, so the SearchView keeps its default handling. Every text
        // change refilters the list immediately.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // ArrayAdapter's filter compares the query with each item's toString(), which is
                // its current title in lower case. A query therefore matches the start of the
                // title or of any space-separated word in it.
                adapter.getFilter().filter(newText);
                return true;
            }
        });

        // The dialog must be created before the click listener is attached, because that listener
        // dismisses this dialog instance.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Enter debug Hot-Key");
        builder.setView(view);

        // The same dialog object is used by the click listener below to close itself after a
        // selection.
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Attached after show(). The position comes from the adapter's current, possibly filtered,
        // list, so it refers to the item the user actually sees.
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long itemId) {
                // Reading the item through the adapter view returns the filtered item at that
                // position, not hotKeys.get(index).
                HotKeyItem item = (HotKeyItem) adapterView.getItemAtPosition(index);
                if (item != null) {
                    item.execute(activity);
                }
                // execute() only posts the action, so the dialog is dismissed before the action
                // runs on the main thread.
                dialog.dismiss();
            }
        });
    }

    /**
     * Pairs a label with an action. toString() feeds the search filter, and getTitle() feeds the
     * displayed text, so overriding getTitle() changes both.
     */
    private static class HotKeyItem {

        /**
         * Stored by the constructors. Both constructors used in this class pass the title as the
         * key.
         */
        private final String key;
        private final String title;
        private final HotKeyAction action;

        /**
         * Overridden by the toggle items to build a label from live state. The title field then
         * becomes only a fallback.
         */
        protected String getTitle() {
            return title;
        }

        /**
         * Uses the title as the key as well.
         */
        HotKeyItem(String title, HotKeyAction action) {
            this(title, title, action);
        }

        HotKeyItem(String key, String title, HotKeyAction action) {
            this.key = key;
            this.title = title;
            this.action = action;
        }

        @Override
        public String toString() {
            // Lower-cased for the ArrayAdapter filter. The row text keeps its original case
            // because getView sets getTitle() afterwards.
            return getTitle().toLowerCase();
        }

        /**
         * The activity must be set before posting, because the action reads it when it runs. Each
         * run overwrites the field on the shared action instance.
         */
        private void execute(BankingActivity activity) {
            action.activity = activity;
            BankingApp.postToMain(action);
        }
    }

    /**
     * A Runnable with a package-visible activity slot. HotKeyItem.execute fills that slot before
     * each run, and the constructor's actions read it as activity.
     */
    private abstract static class HotKeyAction implements Runnable {
        BankingActivity activity;
    }

    /**
     * Shows each item's getTitle() in its original case, while keeping lower-case toString() for
     * filtering.
     */
    private static class HotKeyAdapter extends ArrayAdapter<HotKeyItem> {

        private final LayoutInflater inflater;

        public HotKeyAdapter(Context context, int resource, HotKeyItem[] objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With simple_list_item_1, the base view is a TextView already filled with the
            // lower-case toString(). The cast below relies on that layout.
            View view = super.getView(position, convertView, parent);
            TextView text;
            try {
                //  Cast the view to TextView to check that the resource ID is a TextView
                text = (TextView) view;
            } catch (ClassCastException e) {
                // Throw an exception so the developer can correct this issue.
                throw new IllegalStateException(
                        "FarmAdapter requires the resource ID to be a TextView", e);
            }

            // Get the item from this position in the list.
            HotKeyItem item = getItem(position);

            // Assign the title text of the view
            if (item != null) {
                // Replaces the lower-case text set by the base class with the item's title in its
                // original case.
                text.setText(item.getTitle());
            }

            return view;
        }
    }

    /**
     * An inner, non-static class, so it can only be created from code that has a
     * PrivateHotKeyManager instance, as the actions in the constructor do. Constructing it
     * immediately shows the dialog.
     */
    abstract class InputDialog {
        /**
         * Starts with an empty field and no message.
         */
        InputDialog(Context context, String title) {
            this(context, title, "");
        }

        /**
         * initialText pre-fills the editable text, and the dialog message is left null.
         */
        InputDialog(Context context, String title, String initialText) {
            this(context, title, initialText, null);
        }

        /**
         * message is the dialog message above the field. initialText is the initial content of the
         * field.
         */
        InputDialog(Context context, String title, String initialText, String message) {
            // The dialog is built and shown inside the constructor. The subclass's onInput is
            // invoked later, from the OK button listener.
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            final EditText edittext = new EditText(alert.getContext());
            edittext.setText(initialText);
            // Multi-line input allows pasting JSON that spans several lines.
            edittext.setSingleLine(false);

            alert.setView(edittext).setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            // Called only when OK is pressed. Dismissing the dialog any other way
                            // produces no callback.
                            onInput(edittext.getText().toString());
                        }
                    }).create().show();

        }

        /**
         * Receives the field's text exactly as typed, including an empty string when the field is
         * left blank.
         */
        public abstract void onInput(String text);

    }

    /**
     * Shared by all three fingerprint hot keys. Toasts use the application context, so they do not
     * depend on the activity that opened the dialog.
     */
    private final AuthStateStore fingerprintCallback = new AuthStateStore() {
        @Override
        public void onFingerprintAuthSucceeded(long authId) {
            Toast.makeText(
                    BankingApp.getInstance(),
                    String.format("Fingerprint auth ID=%s succeeded", authId),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onPinAuthSucceeded(long authId) {
            Toast.makeText(
                    BankingApp.getInstance(),
                    String.format("PIN auth ID=%s succeeded", authId),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onAuthFailed(String error, long authId, boolean flag) {
            Toast.makeText(
                    BankingApp.getInstance(),
                    String.format("Auth ID=%s failed: %s", authId, error),
                    Toast.LENGTH_LONG).show();
        }

        // Always returns the current time, so every query reports the last authentication as
        // happening right now.
        @Override
        public long getLastAuthTime() {
            return System.currentTimeMillis();
        }
    };
}
