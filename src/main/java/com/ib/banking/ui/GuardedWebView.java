/*
 * Only loadUrl(String) is guarded, and only against RuntimeException; other load methods go
 * straight to WebView, and the two-argument constructor is the one used when a layout inflates the
 * view.
 */
package com.ib.banking.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.ib.banking.logging.Logger;

/**
 * A WebView whose page loads are guarded: a failure of the WebView (for example while its package
 * is being updated) is logged instead of crashing the app.
 */
public class GuardedWebView extends WebView
{
	public GuardedWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void loadUrl(String url)
	{
		try {
			super.loadUrl(url);
		} catch (RuntimeException e) {
			Logger.logError("GuardedWebView.loadUrl failed", e);
		}
	}
}
