/*
 * Tests WebViewActivity's fragments against a BettingSite started before each test and stored as
 * BANKING_SITE. It covers the splash, the page load, link routing (same page, internal modal,
 * external apps), the JS bridge reply, a device with no WebView and the no-internet view with Try
 * again. Robolectric loads no pages, so the helpers play the WebView's part: pageFinished reports
 * a finished load, and tap hands a URL to shouldOverrideUrlLoading through a proxy request. open
 * sets the activity field that fragment reads, so each test calls open first.
 */
package com.ib.banking.activity;

import static com.ib.banking.activity.NewProcessApp.FEATURES;
import static com.ib.banking.activity.NewProcessApp.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.ib.banking.activity.WebViewFragment.ContentType;
import com.ib.banking.app.BankingApp;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.stub.BettingSite;

import ig.betting.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class WebViewScreenTest {

    private BettingSite site;
    private WebViewActivity activity;

    @Before
    public void startSite() throws Exception {
        // A new site is started for each test and stopped in stopSite, so no server outlives its
        // test.
        site = new BettingSite(0);
        // Stored before open builds the activity, so the app loads this site.
        BankingPreferences.getInstance().putString("BANKING_SITE", site.getUrl());
    }

    @After
    public void stopSite() {
        site.stop();
    }

    private WebViewFragment fragment(String tag) {
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private WebViewFragment open() {
        activity = NewProcessApp.webView();
        return fragment("WEB_VIEW_FRAGMENT");
    }

    private static int visibility(WebViewFragment fragment, int id) {
        return fragment.getView().findViewById(id).getVisibility();
    }

    private static WebView page(WebViewFragment fragment) {
        return fragment.getView().findViewById(R.id.banking_web_view);
    }

    /** The WebView reports the page loaded. */
    private static void pageFinished(WebViewFragment fragment) {
        WebView page = page(fragment);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
    }

    /** A tap on a link, as the WebView hands it to the app. */
    private static boolean tap(WebViewFragment fragment, String url) {
        // Every method called on the proxy returns the parsed Uri, so only getUrl, whose return
        // type is Uri, gives a usable answer.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // true means the app took over the link; false means the WebView itself would load it in
        // place.
        boolean handled = shadowOf(page(fragment)).getWebViewClient().shouldOverrideUrlLoading(page(fragment), request);
        // The looper runs so that a fragment added by the tap, such as the modal, exists before it
        // is looked up.
        ShadowLooper.idleMainLooper();
        return handled;
    }

    @Test
    public void splashThenBettingPageWithItsLinks() throws Exception {
        WebViewFragment main = open();
        assertEquals(View.VISIBLE, visibility(main, R.id.splash_container));
        settle();
        // The request shows that site.getUrl() ends in "/start?from=mobile", so the loaded URL is
        // that plus "&" and FEATURES.
        assertEquals("/start?from=mobile&" + FEATURES, site.requests().get(0));
        assertEquals(site.getUrl() + "&" + FEATURES, shadowOf(page(main)).getLastLoadedUrl());
        // The splash stays visible until the load is reported as finished.
        pageFinished(main);
        assertSame(ContentType.BANKING, main.getCurrentView());
        assertEquals(View.VISIBLE, visibility(main, R.id.banking_web_view_container));
        assertEquals(View.GONE, visibility(main, R.id.splash_container));

        // A plain /info link is left to the WebView, whereas target=internal is handled by opening
        // a modal fragment with a toolbar.
        assertFalse(tap(main, site.url("/info")));
        assertTrue(tap(main, site.url("/info?target=internal")));
        WebViewFragment modal = fragment("WEB_VIEW_FRAGMENT_MODAL");
        assertEquals(View.VISIBLE, visibility(modal, R.id.toolbar));
        assertEquals(site.url("/info?target=internal"), shadowOf(page(modal)).getLastLoadedUrl());
        pageFinished(modal);
        assertEquals(View.VISIBLE, visibility(modal, R.id.banking_web_view_container));
        assertEquals(View.GONE, visibility(modal, R.id.splash_container));
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Both the home-up item and, further down, the back key close the modal and return to the
        // main fragment.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ShadowLooper.idleMainLooper();
        assertNull(fragment("WEB_VIEW_FRAGMENT_MODAL"));

        assertTrue(tap(main, site.url("/info?target=internal")));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(fragment("WEB_VIEW_FRAGMENT_MODAL"));
        assertSame(main, activity.getCurrentFragment());
        // The message has unquoted keys and is still accepted. It is handled on the worker, so
        // settle runs before the reply: a window.Adaptor.fromNativeApp call with the id, the
        // method and a JSON string with escaped quotes.
        main.getBankingController().sendToNativeApp("{ id: \"9\", method: \"privatedata.set\", data: { key: \"k\", value: \"v\" } }");
        settle();
        assertEquals("window.Adaptor.fromNativeApp('9','privatedata.set','{\\\"key\\\":\\\"k\\\",\\\"result\\\":true}')",
                shadowOf(page(main)).getLastEvaluatedJavascript());

        // For each URL, a resolve entry is registered so that some activity can handle it; the tap
        // must then be handled and start ACTION_VIEW with exactly that URL.
        for (String url : new String[]{site.url("/info?target=external"), "mailto:help@betting.example", "tel:+15550100"}) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), new ResolveInfo());
            assertTrue(tap(main, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
    }

    /** A device without Android System WebView: no WebView can be made. */
    @Implements(WebView.class)
    public static class NoWebView extends ShadowWebView {
        @Implementation
        @Override
        public void ensureProviderCreated() {
            throw new AndroidRuntimeException("no WebView package");
        }
    }

    @Test
    @Config(shadows = NoWebView.class)
    public void withoutWebViewInstallOpensTheStore() {
        open();
        assertEquals(activity.getString(R.string.PLEASE_INSTALL_WEBVIEW), ShadowToast.getTextOfLatestToast());
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview"));
        activity.findViewById(R.id.install_button).performClick();
        // With nothing able to open the store link, the install button only shows a toast; once a
        // resolve entry exists, it starts the store intent.
        assertEquals("Not found Activity to open '" + store.getData() + "'", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
        activity.findViewById(R.id.install_button).performClick();
        assertEquals(store.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void noNetworkOrUnreachableSiteShowsNoInternetUntilTryAgainFindsTheSite() throws Exception {
        ConnectivityManager connectivity = BankingApp.getInstance().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The real network is saved so it can be restored later. With no active network, nothing
        // is requested and the WebView is given no URL.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebViewFragment main = open();
        settle();
        assertSame(ContentType.NO_INTERNET_CONNECTION, main.getCurrentView());
        assertEquals(View.VISIBLE, visibility(main, R.id.native_no_internet_connection));
        assertTrue(site.requests().isEmpty());
        assertNull(shadowOf(page(main)).getLastLoadedUrl());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back but a 503 reply, Try again makes exactly one request and the
        // no-internet view stays.
        site.setStatus(503);
        activity.findViewById(R.id.try_again_btn).performClick();
        settle();
        assertEquals(1, site.requests().size());
        assertSame(ContentType.NO_INTERNET_CONNECTION, main.getCurrentView());

        site.setStatus(200);
        activity.findViewById(R.id.try_again_btn).performClick();
        settle();
        // With status 200, the fragment moves to the splash while the page loads, and to BANKING
        // once the load is reported finished.
        assertSame(ContentType.SPLASH_LOAD_BANKING, main.getCurrentView());
        pageFinished(main);
        assertSame(ContentType.BANKING, main.getCurrentView());
        assertEquals(View.GONE, visibility(main, R.id.native_no_internet_connection));
    }
}
