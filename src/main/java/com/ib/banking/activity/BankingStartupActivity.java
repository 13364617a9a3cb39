package com.ib.banking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.ib.banking.app.BankingApp;
import com.ib.banking.app.CrashHandler;
import com.ib.banking.logging.Logger;
import com.ib.banking.util.AppUtils;

import ig.betting.R;

/**
 * This Activity checks whether we need to upload crash reports. If a crash report was found, then this Activity
 * loads the {@link BankingCrashReportFragment}. If no crash report to upload, the {@link BankingStartupFragment} is
 * loaded.
 * <p>
 * This activity also checks whether additional information has been passed to it via the starting intent (e.g. a
 * customer's session id).
 */
public class BankingStartupActivity extends BankingActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// A launch while the app is already in the foreground only forwards its arguments to
		// WebViewActivity and then finishes. No startup screen is shown.
		if (AppUtils.isAppInForeground(this)) {
			Logger.logInfo("BankingStartupActivity.isDuplicateRun");

			// being launched a second time, pass the start arguments to a new WebView
			final Bundle arguments = collectLaunchArguments();
			// collectLaunchArguments never returns null. The size check skips opening a web view
			// when the intent carried nothing.
			if (arguments != null && arguments.size() > 0) {
				startActivity(WebViewActivity.createIntent(this, arguments));
			}

			finish();

			return;
		}
	
		// the init-activity was called first time
		requestNoTitle();
		setContentView(R.layout.single_fragment);
	
		if (!CrashHandler.wasRecentCrash()) {
			Logger.logDebug("BankingStartupActivity.onCreate: Starting in regular manner");
			// load the regular screen, without any upload reports
			showStartupFragment();
		} else {
			// we have to upload crash report; ask the user for it
			Logger.logDebug("BankingStartupActivity.onCreate:Crash report found ! Requesting upload ...");
			BankingCrashReportFragment crashReport = new BankingCrashReportFragment();
			getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragment_holder, crashReport, "STARTUP_FRAGMENT")
				.commit();
		}
		BankingApp.getInstance().setRestoreFromKill(true);
    }

    /**
     * Creates and loads the {@link BankingStartupFragment} with the launch arguments.
     */
    public void showStartupFragment()
    {
        // set the background image to loading screen
		loadBackground(R.drawable.loadscreen, false);
		Fragment startupFragment = new BankingStartupFragment();		
		startupFragment.setArguments(collectLaunchArguments());

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_holder, startupFragment, "STARTUP_FRAGMENT");
		transaction.addToBackStack(null);
		transaction.commit();
		
		return;
    }

	/**
	 * Collects the arguments which might have been passed to us via the startup intent.
	 * Note, that push data and new-password session id can co-exist, unrelated to each other.
	 */
	private Bundle collectLaunchArguments()
	{
		Intent startIntent = getIntent();

		// The push bundle is forwarded unchanged under the same key.
		final Bundle pushData = startIntent != null ? startIntent.getBundleExtra("com.ib.banking.app.ib_key.push.data") : null;

		Bundle arguments = new Bundle();
		final String npwdSessionId = extractSessionId();
		// A missing or empty session id adds no key, so the bundle may be empty.
		if (!TextUtils.isEmpty(npwdSessionId)) {
			arguments.putString("com.ib.banking.app.ib_key.new_password.session_id", npwdSessionId);
		}
		if (pushData != null) {
			arguments.putBundle("com.ib.banking.app.ib_key.push.data", pushData);
		}
		if (arguments.size() > 0) {
			Logger.logInfo("BankingStartupActivity.prepareArgumentsForWebView: " + arguments.keySet());
		}

		return arguments;
	}

	private String extractSessionId()
	{
        // Only VIEW intents carry a session id, taken from the data path without its leading
        // slash. For example "/abc123" gives "abc123". A path with no leading slash gives null.
        if ( Intent.ACTION_VIEW.equals(getIntent().getAction()) )
        {
            String path = getIntent().getData().getPath();
            if (!path.isEmpty() && path.charAt(0) == '/')
            {
                return path.substring(1);
            }
        }
		return null;
	}

}
