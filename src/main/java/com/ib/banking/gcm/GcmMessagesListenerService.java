/*
 * Handles Firebase Cloud Messaging callbacks. It stores a changed registration token, and it turns
 * data pushes into either a direct WebView launch or a system notification. onMessageReceived
 * drops messages without data and posts the rest to the main thread, where notifyRegularGcm passes
 * them to showPushNotification. That method reads the "ibllc" JSON to pick a notification tag and
 * packs the texts, raw JSON and receive time into a nested Bundle. It then picks the target
 * activity from the app's restore-from-kill and resumed state. A push whose JSON matches none of
 * the three known keys is logged and dropped.
 */
package com.ib.banking.gcm;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ib.banking.activity.BankingStartupActivity;
import com.ib.banking.activity.WebViewActivity;
import com.ib.banking.app.BankingApp;
import com.ib.banking.ibkey.BankingPlatformAccessor;
import com.ib.banking.logging.Logger;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.util.StringUtils;

import ig.betting.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessagesListenerService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
        // The logger is created here only when no instance exists yet, so a service started
        // outside the app's usual startup can still log. A failure is logged instead of thrown, so
        // service creation continues.
        try {
            if (Logger.getInstance() == null) {
                Logger.init();
            }
        } catch (Exception e) {
            Logger.logError("GcmMessagesListenerService.onCreate() error", e);
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        BankingApp app = BankingApp.getInstance();
        BankingPlatformAccessor accessor = new BankingPlatformAccessor(app);

        String oldToken = accessor.getString("GcmRegistrationId");

        // The token is written only when it differs from the stored GcmRegistrationId value, so a
        // repeated report of the same token causes no write.
        if (!StringUtils.areEqual(refreshedToken, oldToken)) {
            accessor.setString("GcmRegistrationId", refreshedToken);
        }

        // isExtendedLog reads the EXTENDED_LOG flag (default true); the token values are
        // logged only when it is on.
        if (BankingPreferences.getInstance().isExtendedLog()) {
            Logger.logWarn(String.format("GcmMessagesListenerService.onNewToken=%s, old=%s", refreshedToken, oldToken));
        } else {
            Logger.logWarn("GcmMessagesListenerService.onNewToken");
        }
    }

    /**
     * Called when message is received.
     *
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {
            try {
                final Map<String, String> data = message.getData();

                // The payload is logged before the empty check, so a message with no data map
                // still leaves a log line with its type and sender.
                boolean noData = (data == null) || data.isEmpty();

                Logger.logInfo(String.format("GcmMessagesListenerService.onMessageReceived type=%s, data=%s, from=%s",
                        message.getMessageType(), noData ? "[no data]" : data.toString(), message.getFrom()));

                // A message without data carries nothing this service routes, so handling ends
                // here.
                if (noData) {
                    return;
                }

                // Building intents and notifications runs later on the main thread, outside this
                // try block. Exceptions from showPushNotification are caught inside
                // notifyRegularGcm instead.
                BankingApp.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        notifyRegularGcm(data, getApplication());
                    }
                });
            } catch (Exception e) {
                Logger.logError("fatal error: " + e, e);
            }
    }

    /**
     * This public entry point takes a data map and can also be called outside the service. It logs
     * the raw ibllc JSON and keeps any exception from the notification work away from its caller.
     */
    public static void notifyRegularGcm(Map<String, String> pushMessage, Application context) {

        String ibKeyData = pushMessage.get("ibllc");

        Logger.logInfo("notifyRegularGcm. json=" + ibKeyData);

        try {
                showPushNotification(pushMessage,context);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    private static void showPushNotification(Map<String,String> push,Application applicationContext) {
        final String title   = push.get("title");
        final String message = push.get("message");
        final String ibKeyData = push.get("ibllc");

        String tag = null;

        boolean isGeneralNotification = false;

        String messageTitle = title;
        String messageBody  = message;

        try {
            // Malformed JSON raises JSONException, which is only logged. The tag then stays null
            // and the push is dropped below.
            JSONObject json = new JSONObject(ibKeyData);

            // The keys are tested in order, so a payload holding both AUTH_URL and
            // custVerify.custVerifyCode gets the seamless-authentication tag. Only the generic
            // case replaces the title and body with values from the JSON. For those, optString
            // gives an empty string when generic_message is missing.
            if(json.has("AUTH_URL")){
                tag = "IbKeySeamlessAuthenticationNotificationId";
            }
            else if(json.has("custVerify.custVerifyCode")){
                tag = "IbKeyCustomerVerificationNotificationId";
            }else if(json.has("genericmessage.generic_title")){
                tag = "IbKeyGeneralNotificationId";
                messageTitle = json.optString("genericmessage.generic_title");
                messageBody = json.optString("genericmessage.generic_message");
                isGeneralNotification = true;

            }
        } catch (JSONException e) {
            Logger.logError(e);
        }

        if(tag == null){
            Logger.logError("GcmMessagesListenerService.onPushMsg: unknown push data=" + ibKeyData);
            return;
        }
            //send message
            Bundle pushData = new Bundle();

            // The bundle keeps the texts actually displayed, the untouched ibllc JSON, and the
            // wall-clock time the push was handled.
            pushData.putString("title",messageTitle);
            pushData.putString("message",messageBody);
            pushData.putString("ibllc",ibKeyData);
            pushData.putLong("receivedAt", System.currentTimeMillis());
            final boolean restoreFromKill;

        // When there is no app instance, the state counts as not restored from kill, so the
        // notification path is taken.
        BankingApp app = BankingApp.getInstance();
        if (app != null) {
            restoreFromKill = app.isRestoreFromKill();
        } else {
            restoreFromKill = false;
        }
        Bundle pushDataHolder = new Bundle();
        // The push bundle sits under a single key, so both possible target activities read it from
        // the same extra.
        pushDataHolder.putBundle("com.ib.banking.app.ib_key.push.data", pushData);

        // app is dereferenced only when restoreFromKill is true, and that is set only when
        // app is non-null. Generic messages never open the WebView directly.
        final boolean launchWebView = !isGeneralNotification && restoreFromKill && !app.isResumed();

        // prepare intent to launch
        final Intent launchIntent;
        // The WebView intent comes from WebViewActivity.createIntent with the holder bundle. The
        // startup intent gets the same holder bundle as its extras.
        if (launchWebView) {
            launchIntent = WebViewActivity.createIntent(applicationContext, pushDataHolder);
        } else {
            launchIntent = new Intent(applicationContext, BankingStartupActivity.class);
            launchIntent.putExtras(pushDataHolder);
        }
        // SINGLE_TOP delivers the intent to an existing top instance instead of stacking a second
        // one; NEW_TASK lets the Application context start it.
        launchIntent.setFlags(launchIntent.getFlags() | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The direct path starts the activity at once and posts no notification.
        if (launchWebView) {
            // start activity
            applicationContext.startActivity(launchIntent);
        } else {
            //send notification
            // Here PendingIntent request code is generated from a hash of current time as an
            // approximate unique value.

            int requestCode = String.valueOf(System.currentTimeMillis()).hashCode();
            launchIntent.setAction(Intent.ACTION_MAIN);
            PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, requestCode, launchIntent, 0);
            // The notification uses the "default" channel id, system default sound and lights, and
            // is dismissed when tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(applicationContext,"default") //
                    .setSmallIcon(R.drawable.ib_icon) //
                    .setContentTitle(messageTitle) //
                    .setContentText(messageBody) //
                    .setContentIntent(pendingIntent) //
                    .setWhen(System.currentTimeMillis()) //
                    .setAutoCancel(true) // cancels notification if it is clicked
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);

            NotificationManager notificationManager = (NotificationManager) applicationContext
                    .getSystemService(NOTIFICATION_SERVICE);

            // The notification id is the hash of the type tag under a fixed tag string. For
            // example, a second AUTH_URL push replaces the first one in the shade, while pushes of
            // different types appear side by side.
            notificationManager.notify("IBANKING_TAG", tag.hashCode(), notificationBuilder.build());
        }


    }
}
