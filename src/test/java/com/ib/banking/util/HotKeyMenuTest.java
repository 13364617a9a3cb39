/*
 * Tests the debug hot-key menu on the WebView screen that IbKeyPage sets up, using its controller,
 * fragment, activate, send, sendJson and PIN. menu opens the menu with a Menu key release, click
 * filters the menu by search text and clicks the matching entry, and dialog and type work on the
 * dialog that entry opens. The tests cover listing and filtering, the changed-UID switches,
 * resetting the activation, simulated pushes built from typed input, and the feature toggles that
 * force a restart.
 */
package com.ib.banking.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ib.banking.activity.BankingStartupActivity;
import com.ib.banking.activity.NewProcessApp;
import com.ib.banking.activity.WebViewActivity;
import com.ib.banking.activity.WebViewFragment.ContentType;
import com.ib.banking.ibkey.IbKeyPage;
import com.ib.ibkey.action.IbKeyModel;

import ig.betting.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The debug hot-key menu on a running WebView screen (IB Key page against the authenticator
 * stand-in): the menu itself, and the entries whose paths no other test takes.
 */
public class HotKeyMenuTest extends IbKeyPage {

    /** The menu, opened as a user opens it: the Menu key. */
    Dialog menu() {
        // A Menu key release sent through the window callback reaches the activity as a real key
        // press would.
        controller.get().getWindow().getCallback().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0, 0));
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the menu, types the title into its search and clicks the entry. */
    void click(String title) {
        Dialog menu = menu();
        ((SearchView) menu.findViewById(R.id.search_hot_key_text)).setQuery(title, false);
        ListView list = menu.findViewById(R.id.hot_key_list);
        // Filtering is not applied at once, so the list is read only after it has shrunk below the
        // full 20 entries.
        NewProcessApp.settleUntil(() -> list.getCount() < 20);
        for (int i = 0; i < list.getCount(); i++) {
            // List items are lower-case titles, so the title is lower-cased before comparing;
            // every matching item is clicked.
            if (list.getItemAtPosition(i).toString().equals(title.toLowerCase())) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
        // A click on an entry closes the menu. If no item matched, the menu stays open and the
        // assertion fails with the title as its message.
        assertFalse(title, menu.isShowing());
    }

    /** The dialog an entry opened. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the input dialog an entry opened and presses OK. */
    static void type(String text) {
        ((EditText) ((FrameLayout) dialog().findViewById(R.id.custom)).getChildAt(0)).setText(text);
        // The EditText filled above is the first child of the dialog's custom frame; OK then runs
        // the entry with that text.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuListsFiltersAndRunsAnEntry() {
        Dialog menu = menu();
        assertTrue(menu.isShowing());
        ListView list = menu.findViewById(R.id.hot_key_list);
        // The unfiltered menu has 20 entries, shown in their listed order with titles as written.
        assertEquals(20, list.getCount());
        assertEquals("Crash It", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("Switch ON Changed UID simulation", ((TextView) list.getAdapter().getView(5, null, list)).getText().toString());

        ((SearchView) menu.findViewById(R.id.search_hot_key_text)).setQuery("switch", false);
        NewProcessApp.settleUntil(() -> list.getCount() < 20);
        // Four entries contain "switch" in any case, and the filtered items are the lower-case
        // titles.
        assertEquals(4, list.getCount());
        assertEquals("switch between view", list.getItemAtPosition(3).toString());
        list.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        assertFalse(menu.isShowing());

        // the entry ran: its view choice, then the view chosen
        ListView views = dialog().getListView();
        // The entry asks which view to show; picking IB_KEY at position 1 switches the fragment to
        // that view.
        assertEquals("IB_KEY", views.getItemAtPosition(1).toString());
        views.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(ContentType.IB_KEY, fragment.getCurrentView());
    }

    @Test
    public void changedUidSimulations() {
        activate();

        // The eligible-UID simulation makes recoveryEligibility answer false until it is switched
        // off again.
        click("Switch ON Changed eligible UID simulation");
        assertEquals("Changed eligible UID simulation is ON", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"eligible\":false}", send("ibkey.recoveryEligibility", ""));
        click("Switch OFF Changed eligible UID simulation");
        assertEquals("{\"eligible\":true}", send("ibkey.recoveryEligibility", ""));

        click("Switch ON Changed UID simulation");
        assertEquals("Changed UID simulation is ON", ShadowToast.getTextOfLatestToast());
        // With the changed-UID simulation on, generating a response gives an error reply instead
        // of a code.
        assertEquals("error:2,25", send("ibkey.generate", "challenge: '654321', pin: '" + PIN + "'"));
    }

    @Test
    public void resetWipesTheActivation() throws Exception {
        activate();
        click("Reset IBKey data");
        // The reset asks for confirmation. OK wipes the state, so getState reports not activated
        // and the hashed id is cleared.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sendJson("ibkey.getState", "").getBoolean("activated"));
        assertNull(IbKeyModel.getHashedUuid());
    }

    @Test
    public void pushesFromTheTypedInput() {
        click("Seamless auth");
        // Each push entry opens an input dialog, and the typed text becomes that push's payload.
        type("https://auth.example/sso/Authenticator/42");
        click("Customer Verification");
        type("{ \"custVerify.custVerifyCode\": \"1234\" }");
        click("Customer Verification with 5 sec. delay");
        type("{\"custVerify.custVerifyCode\":\"5678\"}");

        NotificationManager notifications = controller.get().getSystemService(NotificationManager.class);
        // Only the two immediate pushes are showing before the delayed one posts, and they use
        // different tags.
        assertEquals(2, shadowOf(notifications).size());
        // The slashes of the typed URL are escaped in the JSON payload.
        assertPush("IbKeySeamlessAuthenticationNotificationId", "Seamless simulation test title", "{\"AUTH_URL\":\"https:\\/\\/auth.example\\/sso\\/Authenticator\\/42\"}");
        assertPush("IbKeyCustomerVerificationNotificationId", "Customer verification test title", "{\"custVerify.custVerifyCode\":\"1234\"}");
        // After five seconds the delayed push replaces the earlier customer-verification
        // notification under the same tag.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertPush("IbKeyCustomerVerificationNotificationId", "Seamless simulation test title", "{\"custVerify.custVerifyCode\":\"5678\"}");
    }

    void assertPush(String tag, String title, String ibllc) {
        // Notifications are posted under IBANKING_TAG, with the hash code of the id string as
        // their number, so the lookup rebuilds the number the same way.
        Notification shown = shadowOf(controller.get().getSystemService(NotificationManager.class)).getNotification("IBANKING_TAG", tag.hashCode());
        assertEquals(title, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The payload is read from the ibllc string in the push-data bundle of the notification's
        // content intent.
        assertEquals(ibllc, shadowOf(shown.contentIntent).getSavedIntent().getBundleExtra("com.ib.banking.app.ib_key.push.data").getString("ibllc"));
    }

    @Test
    public void setupSportsBettingCapability() {
        click("Setup Sports Betting Capability");
        // The entry lists the features; clicking privatedata turns it off, and OK applies the
        // choice.
        assertEquals("privatedata", dialog().getListView().getItemAtPosition(1).toString());
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The toast lists each feature's new state and says a reload is needed.
        assertEquals("Reloading is required:\ntarget is ON\nprivatedata is OFF\nlogger is ON\nhwinfo is ON\n", ShadowToast.getTextOfLatestToast());
        // After one second the app restarts through BankingStartupActivity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(BankingStartupActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // The new site link carries only the features still on, in list order.
        assertTrue(WebViewActivity.createIntent(controller.get(), null).getStringExtra("com.ib.banking.activity.links.banking_site.link")
                .endsWith("feat=target,logger,hwinfo"));
    }
}
