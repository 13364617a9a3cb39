/*
 * Shows the startup screen with the company name and app version. On every resume it starts
 * WebViewActivity with this fragment's arguments and finishes the hosting activity.
 */
package com.ib.banking.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ib.banking.util.AppUtils;
import com.ib.banking.util.Strings;

import ig.betting.R;

/**
 * Shows the startup screen and launches the {@link WebViewActivity} with the given arguments.
 */
public class BankingStartupFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.startup, container, false);
		bindStartupInfo(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The arguments are the launch extras collected by BankingStartupActivity and may be
		// empty. createIntent copies them after the banking links.
		Intent startIntent = WebViewActivity.createIntent(getActivity(), getArguments());

		startActivity(startIntent);

		// Finishing the host removes the startup screen, so back from the web view does not return
		// here.
		getActivity().finish();
	}

	/**
	 * Static and stateless: it works on any view that contains company_name and text_version, and
	 * throws if either is missing.
	 */
	public static void bindStartupInfo(View view) {
		TextView companyName = view.findViewById(R.id.company_name);
		companyName.setText(AppUtils.boldFirstWord(Strings.getString(R.string.INTERACTIVE_BROKERS)));
		TextView versionTextView = view.findViewById(R.id.text_version);
		versionTextView.setText(AppUtils.getVersion());
	}

}
