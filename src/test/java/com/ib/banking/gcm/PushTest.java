/*
 * Drives GcmMessagesListenerService and GcmRegistrationService under Robolectric and checks what
 * they leave behind: the stored token, posted notifications, started activities and registration
 * callbacks. Every message goes through receive, which wraps a bundle in a RemoteMessage, hands it
 * to the service and idles the main looper so posted work has run before any assert. Notifications
 * are read back by tag and per-kind id, and their content intents are unpacked to check the target
 * activity and the ibllc text passed along. The registration test installs a Play Services package
 * between calls, so its steps must stay in this order.
 */
package com.ib.banking.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.ib.banking.activity.BankingStartupActivity;
import com.ib.banking.activity.WebViewActivity;
import com.ib.banking.app.BankingApp;
import com.ib.banking.ibkey.BankingPlatformAccessor;
import com.ib.push.RegistrationCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Extra under which both the notification's intent and a directly started activity carry the
     * push bundle.
     */
    private static final String DATA = "com.ib.banking.app.ib_key.push.data";
    private final Application app = RuntimeEnvironment.getApplication();
    private final GcmMessagesListenerService service = Robolectric.setupService(GcmMessagesListenerService.class);

    @Test
    public void newTokenIsStored() {
        // Reads the same store the service writes under "GcmRegistrationId"; the second token must
        // replace the first, not sit beside it.
        BankingPlatformAccessor store = new BankingPlatformAccessor(app);
        service.onNewToken("token-1");
        assertEquals("token-1", store.getString("GcmRegistrationId"));
        service.onNewToken("token-2");
        assertEquals("token-2", store.getString("GcmRegistrationId"));
    }

    private void receive(String ibllc, String title) throws InterruptedException {
        Thread.sleep(2); // the notification's request code comes from the current millisecond
        Bundle message = new Bundle();
        message.putString(RemoteMessage.EXTRA_FROM, "sender");
        message.putString("title", title);
        message.putString("message", "Open the app");
        message.putString("ibllc", ibllc);
        // The bundle's title and message become the notification text unless the ibllc JSON
        // supplies its own, as the generic case shows.
        service.onMessageReceived(new RemoteMessage(message));
        ShadowLooper.idleMainLooper();
    }

    private static void assertShown(ShadowNotificationManager shown, String tag, String title, String text, String ibllc) {
        // The id is the hash of a per-kind name, so each kind of push holds one slot and a later
        // push of the same kind lands in the same slot.
        Notification notification = shown.getNotification("IBANKING_TAG", tag.hashCode());
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent is what tapping the notification would start.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BankingStartupActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ibllc, open.getBundleExtra(DATA).getString("ibllc"));
    }

    @Test
    public void pushDataBecomesNotificationOrDirectLaunch() throws InterruptedException {
        ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
        String seamless = "{\"AUTH_URL\":\"https://auth.example/sso\"}";
        String verify = "{\"custVerify.custVerifyCode\":\"1234\"}";
        String generic = "{\"genericmessage.generic_title\":\"News\",\"genericmessage.generic_message\":\"Body\"}";
        receive(seamless, "Log in");
        receive(verify, "Verify");
        // The generic notification takes its title and text from the JSON, so "ignored" must not
        // show up.
        receive(generic, "ignored");
        receive("{\"other\":1}", "unknown");
        receive("not json", "broken");
        // Unknown JSON keys and text that is not JSON post nothing, leaving three notifications
        // out of five messages.
        assertEquals(3, shown.size());
        assertShown(shown, "IbKeySeamlessAuthenticationNotificationId", "Log in", "Open the app", seamless);
        assertShown(shown, "IbKeyCustomerVerificationNotificationId", "Verify", "Open the app", verify);
        assertShown(shown, "IbKeyGeneralNotificationId", "News", "Body", generic);

        // With this flag set, a verify push starts WebViewActivity at once instead of posting a
        // notification.
        BankingApp.getInstance().setRestoreFromKill(true);
        // Taken before the push, so a receivedAt stamped while handling it must be at least this
        // value.
        long received = System.currentTimeMillis();
        receive(verify, "Direct");
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(verify, launched.getBundleExtra(DATA).getString("ibllc"));
        assertTrue(launched.getBundleExtra(DATA).getLong("receivedAt") >= received);
        // The slot still holds the "Verify" notification, which shows the direct launch posted no
        // "Direct" one over it.
        assertShown(shown, "IbKeyCustomerVerificationNotificationId", "Verify", "Open the app", verify);
    }

    @Test
    public void registrationReusesStoredIdOrRequestsToken() throws Exception {
        final BlockingQueue<String> results = new LinkedBlockingQueue<>();
        RegistrationCallback callback = new RegistrationCallback() {
            // Results are queued as text so each outcome can be compared in a single string.
            @Override public void onRegistered(String senderId, String id, boolean fresh) { results.add(senderId + " " + id + " " + fresh); }
            @Override public void onRegistrationError(String senderId, String error) { results.add(senderId + " " + error); }
            @Override public String getStoredSenderId() { return "1001"; }
            @Override public String getStoredRegistrationId() { return "stored-id"; }
        };
        GcmRegistrationService registration = GcmRegistrationService.getInstance();
        registration.registerForGcmService("1001", callback);
        // Robolectric has no Play Services package at first, so registration fails with
        // SERVICE_MISSING; polling without a timeout means the callback ran before
        // registerForGcmService returned.
        assertEquals("1001 GcmRegistrationService: Google Messaging is not available: SERVICE_MISSING", results.poll());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        registration.registerForGcmService("1001", callback);
        // The sender id equals the stored "1001", so the stored id is reused and reported as not
        // fresh.
        assertEquals("1001 stored-id false", results.poll());
        registration.registerForGcmService("2002", callback);
        // A new sender "2002" needs a new token, which arrives asynchronously, hence the
        // ten-second wait.
        String fresh = results.poll(10, TimeUnit.SECONDS);
        // A fresh token is at least 20 word or dash characters and flagged true.
        assertTrue(fresh, fresh.matches("2002 [\\w-]{20,} true"));
    }
}
