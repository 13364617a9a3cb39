/*
 * Hosts a single WebViewFragment, found or created under the tag "WEB_VIEW_FRAGMENT", and gives it
 * the intent extras as its arguments. A new intent replaces those arguments on the existing
 * fragment. createIntent builds the launch intent from the local asset page link, a banking site
 * chosen from preferences with feature flags appended as a query, and the caller's extras. In the
 * IB_KEY view, back presses go first to the key web app or the web view's history and only then to
 * the back stack. The home button pops a fragment opened as new.
 */
package com.ib.banking.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.ib.banking.lifecycle.Feature;
import com.ib.banking.logging.Logger;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.banking.util.AppUtils;
import com.ib.util.StringUtils;

import ig.betting.R;

import java.net.URL;

public class WebViewActivity extends BankingActivity
{
	/**
	 * Looked up again in onCreate and onNewIntent, because the framework can recreate the
	 * fragment.
	 */
	private WebViewFragment webViewFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestNoTitle();
		setContentView(R.layout.single_fragment);

		// After recreation the fragment manager restores the fragment under this tag, so a new one
		// is added only when none exists. Adding another would stack a duplicate.
		webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT");
		if (webViewFragment == null) {
			webViewFragment = new WebViewFragment();
			webViewFragment.setArguments(getIntent().getExtras());
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.addToBackStack(null);
			transaction.add(R.id.fragment_holder, webViewFragment, "WEB_VIEW_FRAGMENT").commit();
		} else if (webViewFragment.getArguments() == null) {
			webViewFragment.setArguments(getIntent().getExtras());
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT");
		if (webViewFragment != null)
		{
			final Bundle args = intent != null ? intent.getExtras() : null;
			// The new extras, possibly null, replace the old arguments before the fragment is
			// asked to apply them.
			webViewFragment.setArguments(args);
			webViewFragment.applyIbKeyArguments();

			if (AppUtils.isDemo()) {
				webViewFragment.checkUpdatedBettingUrl();
			}
		}
	}

	public static Intent createIntent(Context context, Bundle args)
	{
		Intent intent = new Intent(context, WebViewActivity.class);

		// onBackPressed compares the loaded page's path against this same asset link.
		intent.putExtra("com.ib.banking.activity.links.key_app_link", "file:android_asset/android.html");

		final BankingPreferences pref = BankingPreferences.getInstance();
		final String customBankingSite = pref.getBankingSite();
		final boolean isPublicWire = pref.isPublicNetwork();
		final boolean isCustomBankingUrl = !StringUtils.isEmpty(customBankingSite);
		// A custom site from preferences takes precedence over the public-network choice.
		String bankingSite = isCustomBankingUrl
				? pref.getBankingSite()
				: isPublicWire ? "https://sports.betting.example/start?from=mobile" : "https://www.betting.example/start?from=mobile";

		// An empty feature string leaves the site unchanged.
		final String features = Feature.toFeatureString();
		if (StringUtils.isNotEmpty(features))
		{
			// Features are joined with "&" to a query, or start one with "?", unless the site
			// already ends in "?" or "&". For example, "...start?from=mobile" with features "x=1"
			// becomes "...start?from=mobile&x=1", and "...start" becomes "...start?x=1".
			if (!bankingSite.endsWith("?") && !bankingSite.endsWith("&"))
				bankingSite += bankingSite.contains("?") ? "&" : "?";
			bankingSite += features;
		}

		Logger.logInfo(String.format("WebViewActivity.createIntent: use Banking site '%s' (%s, %s)",
                bankingSite,
				isPublicWire ? "Public wire" : "Internal wire",
				isCustomBankingUrl ? "Custom Betting URL" : "Orig Betting URL"));

		intent.putExtra("com.ib.banking.activity.links.banking_site.link", bankingSite);

		if (args != null) {
			// Added last, so caller extras with the same keys override the two links set above.
			intent.putExtras(args);
		}
		
		return intent;
	}
	
	@Override
	public void onBackPressed()
	{
		final Fragment fragment = getCurrentFragment();
		final boolean isWebView = fragment instanceof WebViewFragment;
		if (!isWebView) {
			Logger.logInfo("WebViewActivity.onBackPressed: NONE-Webview fragment, use parent 'onBackPressed'");
			super.onBackPressed();
			return;
		}

		final WebViewFragment wvf = (WebViewFragment) fragment;
		// wvf is non-null after the instanceof check, but the content type can still be null, and
		// then no IB_KEY handling applies.
		final WebViewFragment.ContentType view = wvf != null ? wvf.getCurrentView() : null;

		final boolean extendedLog = BankingPreferences.getInstance().isExtendedLog();
		
		Logger.logInfo("WebViewActivity.onBackPressed view:" + view);

		if (view == WebViewFragment.ContentType.IB_KEY)
		{
			final WebView web = wvf.getIbKeyWebView();
			final String url = web.getUrl();
			String cleaned = null;
			boolean samePage = false;
			try
			{
				final URL pageUrl = new URL(url);
				final URL ibKeyPageUrl = new URL("file:android_asset/android.html");
				samePage = TextUtils.equals(
						pageUrl.getPath().replaceAll("[^A-Za-z0-9]", ""),
						ibKeyPageUrl.getPath().replaceAll("[^A-Za-z0-9]", ""));
				if (samePage) {
					// A URL fragment that still has letters or digits after stripping means the
					// key web app can handle back. For example, "#/" reduces to empty and is not
					// forwarded.
					cleaned = StringUtils.nullToEmpty(pageUrl.getRef()).replaceAll("[^A-Za-z0-9]", "");
				}
			}
			catch (Exception e)
			{
			}
			if (!TextUtils.isEmpty(cleaned))
			{
				if (extendedLog) {
					Logger.logInfo(String.format("WebViewActivity.onBackPressed: IBkey webapp sent BackPressed(%s)", url));
				}
				wvf.getIbKeyController().sendBackPressed();
				return;
			}
			else if (!samePage)
			{
				// On other pages, step back through the web view's history when there is any.
				// Otherwise fall through to the default.
				if (!web.canGoBack())
				{
					// can't go back, so just let the default back nav occur
				}
				else
				{
					if (extendedLog) {
						Logger.logInfo(String.format("WebViewActivity.onBackPressed: IBkey webapp goBack(%s)", url));
					}
					web.goBack();
					return;
				}
			}
		}

		if (extendedLog) {
			Logger.logInfo("WebViewActivity.onBackPressed:to BackStack");
		}
		// Reached for the key page with an empty fragment, for other pages with no history, and
		// for content types other than IB_KEY.
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			final Fragment fragment = getCurrentFragment();
			// Only a WebViewFragment that reports itself as new is popped here. Other fragments
			// get the default home handling.
			final boolean isNewFragmentOpened = fragment instanceof WebViewFragment && ((WebViewFragment) fragment).isNewFragment();
			if (isNewFragmentOpened)
			{
				Logger.logInfo("WebViewActivity.onOptionsItemSelected: home button pressed in modal Fragment");
				getSupportFragmentManager().popBackStack();
				// Returns false after popping the fragment rather than reporting the item as
				// consumed.
				return false;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
