package com.ib.banking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.ib.banking.activity.WebViewActivity;
import com.ib.banking.activity.WebViewFragment;
import com.ib.banking.app.BankingApp;
import com.ib.banking.persistent.BankingPreferences;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ig.betting.R;

/** The betting page's bridge, driven as the page drives it: sendToNativeApp on a running WebViewFragment. */
@RunWith(RobolectricTestRunner.class)
public class BankingAppProcessorTest {

    private ActivityController<WebViewActivity> controller;
    private WebViewFragment fragment;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(WebViewActivity.class,
                WebViewActivity.createIntent(BankingApp.getInstance(), null)).setup();
        fragment = (WebViewFragment) controller.get().getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT");
    }

    private String send(String message) {
        fragment.getBankingController().sendToNativeApp(message);
        ShadowLooper.idleMainLooper();
        return sentToPage();
    }

    private String sentToPage() {
        return shadowOf((WebView) fragment.getView().findViewById(R.id.banking_web_view)).getLastEvaluatedJavascript();
    }

    @Test
    public void privateDataSupport() {
        assertEquals("window.Adaptor.fromNativeApp('1','privatedata.support','{\\\"key\\\":null,\\\"result\\\":true}')",
                send("{ id: \"1\", method: \"privatedata.support\" }"));
    }

    /** Sends a message whose answer comes from the app's worker thread, and waits for it. */
    private String sendAndWait(String id, String message) throws InterruptedException {
        send(message);
        for (int i = 0; i < 100 && !sentToPage().contains("('" + id + "'"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return sentToPage();
    }

    @Test
    public void privateData() throws Exception {
        assertEquals("window.Adaptor.fromNativeApp('10','privatedata.set','{\\\"key\\\":\\\"k\\\",\\\"result\\\":true}')",
                sendAndWait("10", "{ id: \"10\", method: \"privatedata.set\", data: { key: \"k\", value: \"v1\", lifetime: \"600\" } }"));
        assertEquals("window.Adaptor.fromNativeApp('11','privatedata.get','{\\\"key\\\":\\\"k\\\",\\\"value\\\":\\\"v1\\\",\\\"isSecure\\\":false}')",
                sendAndWait("11", "{ id: \"11\", method: \"privatedata.get\", data: { key: \"k\" } }"));
        assertEquals("window.Adaptor.fromNativeApp('12','privatedata.delete','{\\\"key\\\":\\\"k\\\",\\\"result\\\":true}')",
                sendAndWait("12", "{ id: \"12\", method: \"privatedata.delete\", data: { key: \"k\" } }"));
        assertEquals("window.Adaptor.fromNativeApp('13','privatedata.get','{\\\"key\\\":\\\"k\\\",\\\"value\\\":null,\\\"isSecure\\\":false}')",
                sendAndWait("13", "{ id: \"13\", method: \"privatedata.get\", data: { key: \"k\" } }"));
    }

    @Test
    public void hardwareInfo() throws Exception {
        sendAndWait("2", "{ id: \"2\", method: \"appdetail.hwinfo\" }");
        assertEquals("window.Adaptor.fromNativeApp('2','appdetail.hwinfo','{\\\"key\\\":\\\"hwinfo\\\",\\\"value\\\":\\\""
                + BankingPreferences.getInstance().getHardwareInfo() + "\\\",\\\"isSecure\\\":false}')", sentToPage());
    }

    @Test
    public void lifecycleEvents() {
        controller.pause();
        assertEquals("window.Adaptor.fromNativeApp('','lifecycle.event','{\\\"state\\\":\\\"pause\\\"}')", sentToPage());
        controller.resume();
        assertEquals("window.Adaptor.fromNativeApp('','lifecycle.event','{\\\"state\\\":\\\"resume\\\"}')", sentToPage());
    }

    @Test
    public void openIbKeyAndUploadDialog() {
        send("{ id: \"3\", method: \"util.openIBKey\" }");
        assertEquals(BankingApp.getInstance().getString(R.string.IB_KEY_DISABLED), ShadowToast.getTextOfLatestToast());

        send("{ id: \"4\", method: \"util.openUploadDiagnosticsModal\", data: { message: \"what happened\" } }");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("what happened", ((TextView) dialog.findViewById(R.id.details)).getText().toString());
    }

    @Test
    public void errors() {
        assertEquals("window.Adaptor.fromNativeApp('5','privatedata.get','{\\\"key\\\":null,\\\"result\\\":false}')",
                send("{ id: \"5\", method: \"privatedata.get\" }"));
        assertEquals("window.Adaptor.fromNativeApp('8','privatedata.set','{\\\"key\\\":\\\"k\\\",\\\"result\\\":false}')",
                send("{ id: \"8\", method: \"privatedata.set\", data: { key: \"k\", value: \"v\", isSecure: true } }"));
        assertEquals("window.Adaptor.fromNativeAppError('6','no.such',0,24)", send("{ id: \"6\", method: \"no.such\" }"));
        assertEquals("window.Adaptor.fromNativeAppError('6','no.such',0,24)", send("{ id: \"7\", method: "));
    }
}
