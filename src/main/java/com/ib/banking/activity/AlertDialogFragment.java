/*
 * Builds one of several dialogs, picked by an integer id stored in the fragment's arguments, and
 * forwards button clicks, cancellation and dismissal to an optional listener along with that id.
 * Callers build the arguments with createArguments and set them before showing the fragment.
 * onCreate reads the id, and onCreateDialog switches on it. Ids 10 and 40 give a plain alert built
 * from the title, message and button captions, 20 a LogUploader progress dialog, 30 a
 * LogUploadDialog, and 50 an alert that embeds a web page from the "url" argument.
 */
package com.ib.banking.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ib.banking.logging.LogUploadDialog;
import com.ib.banking.logging.LogUploader;
import com.ib.banking.ui.GuardedWebView;

import ig.betting.R;

public class AlertDialogFragment extends DialogFragment implements android.content.DialogInterface.OnClickListener
{
	/**
	 * Copied from the "id" argument in onCreate and passed unchanged to every listener callback,
	 * so one listener can tell several dialogs apart.
	 */
	private int dialogId;
	/**
	 * Not stored in the arguments, so a fragment recreated by the framework starts with null here
	 * and skips all callbacks until setListener is called again.
	 */
	private DialogListener listener;

	public static interface DialogListener
	{
		/**
		 * which is the DialogInterface button constant, for example BUTTON_POSITIVE or
		 * BUTTON_NEGATIVE.
		 */
		public void onButtonClicked(final int id, final DialogInterface dialog, int which);
		public void onCancelled(final int id, final DialogInterface dialog);
		public void onDismissed(final int id, final DialogInterface dialog);
	}

	/**
	 * Sets a listener, which is informed about button clicks, cancellation and dismissal.
	 */
	public void setListener(final DialogListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Creates creation args for a dialog with given id.
	 *
	 * @see #createArguments(int, String, String, String, String)
	 */
	public static Bundle createArguments(int id)
	{
		// With all four texts null only the id is stored, so an alert built from these arguments
		// has no title, message or buttons.
		return createArguments(id, null, null, null, null);
	}

	/**
	 * Creates creation args for a dialog with given id.
	 *
	 * @param title optional title, may be null
	 * @param message optional message, may be null
	 * @param positiveButton optional caption of the positive button, may be null
	 * @param negativeButton optional caption of the negative button, may be null
	 */
	public static Bundle createArguments(int id, String title, String message, String positiveButton, String negativeButton)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		// Null or empty texts are left out of the bundle, so applyArguments reads null for them
		// and skips the matching builder call. The key names must match the ones read there.
		if (!TextUtils.isEmpty(title)) bundle.putString("title", title);
		if (!TextUtils.isEmpty(message)) bundle.putString("message", message);
		if (!TextUtils.isEmpty(positiveButton)) bundle.putString("positiveButton", positiveButton);
		if (!TextUtils.isEmpty(negativeButton)) bundle.putString("negativeButton", negativeButton);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Arguments are required: if setArguments was never called, getArguments() returns null
		// and this line throws.
		dialogId = getArguments().getInt("id");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final Bundle args = getArguments();
		Dialog dialog = null;

		// An id with no case here leaves dialog null.
		switch (dialogId)
		{
			// plain alert dialogs built from the arguments
			case 10:
			case 40:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				applyArguments(builder, args);
				dialog = builder.create();
				break;
			}

			case 20:
			{
				dialog = LogUploader.createProgressDialog(getActivity());
				break;
			}

			case 30:
			{
				dialog = new LogUploadDialog(getActivity(), LogUploader.instance);
				break;
			}

			// alert dialog showing the page given by the "url" argument
			case 50:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				applyArguments(builder, args);
				// createArguments never writes "url", so the caller must add it to the bundle
				// itself before showing id 50.
				String url = args.getString("url");

				LayoutInflater inflater = LayoutInflater.from(getActivity());
				final View v = inflater.inflate(R.layout.alert_dialog_with_web_view, null);
				final GuardedWebView webView = v.findViewById(R.id.alert_web_view);
				final View progressView = v.findViewById(R.id.alert_web_view_progress);
				// The web view stays hidden behind the progress view until loading reports 100
				// percent.
				webView.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
				webView.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
						// Link clicks load in this same embedded view and are not handed to
						// another app.
						view.loadUrl(url);
						return true;
					}
				});
				webView.setWebChromeClient(new WebChromeClient(){
					@Override
					public void onProgressChanged(WebView view, int newProgress)
					{
						super.onProgressChanged(view, newProgress);
						// The visibility check makes the swap happen once, even if 100 is reported
						// several times.
						if (newProgress == 100 && view.getVisibility() != View.VISIBLE) {
							view.setVisibility(View.VISIBLE);
							progressView.setVisibility(View.GONE);
						}
					}
				});
				builder.setView(v);

				final WebSettings settings = webView.getSettings();
				settings.setJavaScriptEnabled(true);
				settings.setDomStorageEnabled(true);

				webView.loadUrl(url);

				dialog = builder.create();
				break;
			}
		}

		return dialog;
	}

	private void applyArguments(AlertDialog.Builder builder, Bundle bundle)
	{
		final String title = bundle.getString("title");
		final String message = bundle.getString("message");
		final String positiveButton = bundle.getString("positiveButton");
		final String negativeButton = bundle.getString("negativeButton");

		// The message is parsed as HTML so markup and links render. onStart makes those links
		// respond to taps.
		if (!TextUtils.isEmpty(message)) builder.setMessage(Html.fromHtml(message));
		if (!TextUtils.isEmpty(title)) builder.setTitle(title);
		// Both buttons use this fragment as their click listener, so clicks arrive in onClick and
		// go on to the listener.
		if (!TextUtils.isEmpty(positiveButton)) builder.setPositiveButton(positiveButton, this);
		if (!TextUtils.isEmpty(negativeButton)) builder.setNegativeButton(negativeButton, this);
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// DialogFragment replaces the progress dialog's own cancel listener (LogUploader.createProgressDialog)
		if (dialogId == 20) LogUploader.instance.cancelUpload();
		if (listener != null) {
			listener.onCancelled(dialogId, dialog);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if (listener != null) {
			listener.onDismissed(dialogId, dialog);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// needed, to make link in the dialog clickable
		TextView message = getDialog().findViewById(android.R.id.message);
		message.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (listener != null) {
			// Without a listener, clicks only close the dialog through the builder's default
			// behaviour.
			listener.onButtonClicked(dialogId, dialog, which);
		}
	}
}
