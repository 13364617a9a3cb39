/*
 * Hosts the app's web content in a fragment with two WebViews, one for the betting site link and
 * one for the IB key flow, plus a splash pane and a no-internet pane, and switches which pane is
 * visible. onCreateView builds or reuses the view tree, restores saved WebView state and picks a
 * start pane. reinitialize then checks network and link reachability off the main thread and loads
 * the betting site, the IB key page or the no-internet pane. Links that carry a target query
 * parameter, and mailto or tel links, are opened in a modal copy of this fragment or in another
 * app. The two singleton subscriptions are bound while the fragment is resumed and handed back to
 * the main instance when a modal copy goes away.
 */
package com.ib.banking.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ib.banking.app.BankingApp;
import com.ib.banking.ibkey.IbKeySubscription;
import com.ib.banking.lifecycle.PrivateDataSubscription;
import com.ib.banking.logging.Logger;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.banking.ui.BankingAppProcessor;
import com.ib.banking.ui.WebAppProcessor;
import com.ib.banking.util.AppUtils;
import com.ib.banking.util.Strings;
import com.ib.util.StringUtils;

import ig.betting.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

@SuppressWarnings("deprecation")
public class WebViewFragment extends Fragment
{

	/**
	 * Keys under which onSaveInstanceState stores each WebView's state, the label of the visible
	 * pane and the banking-loaded flag.
	 */
	private static final String SAVED_STATE_IB_KEY_WEB_VIEW = "ib.key.web_view.state";
	private static final String SAVED_STATE_BANKING_WEB_VIEW = "betting.site.web_view.state";
	private static final String SAVED_STATE_BANKING_LAST_VIEW = "betting.app.last.web_view";
	private static final String SAVED_STATE_BANKING_LOADED_FINISHED = "betting.app.web_view.loading_finished";
	/**
	 * Argument keys: the betting site link, the modal-copy flag, the IB key link, IB key push data
	 * and a session id.
	 */
	private static final String KEY_BANKING_LINK = "com.ib.banking.activity.links.banking_site.link";
	private static final String KEY_IS_INTERNAL_DIALOG = "com.ib.banking.activity.links.banking_site.new_fragment";
	private static final String KEY_IB_KEY_LINK = "com.ib.banking.activity.links.key_app_link";
	private static final String KEY_PUSH_IB_KEY_DATA = "com.ib.banking.app.ib_key.push.data";
	private static final String KEY_SESSION_ID = "com.ib.banking.app.ib_key.new_password.session_id";
	/**
	 * Query parameter read by handleUri: the value "internal" (any case) opens a modal copy, and
	 * any other value opens another app.
	 */
	private static final String KEY_TARGET = "target";

	/**
	 * Kept across onCreateView calls, so a recreated view reuses the same hierarchy, WebViews and
	 * controllers instead of inflating again.
	 */
	private View rootView;

	private View ibKeyContainer;
	private WebView ibKeyWebView;

	private View bankingContainer;
	private WebView bankingWebView;

	private View splashContainer;
	private View noInternetView;

	/**
	 * Set once any banking page finishes loading, and saved and restored. While it is false,
	 * switchView(BANKING) starts a load instead of revealing the container.
	 */
	private boolean bankingLoaded;
	/**
	 * Starts as true, so isInForeground reports true until the first onPause.
	 */
	private boolean resumed = true;

	/**
	 * Null until the first switchView. Its label is saved, and a null value restores as SPLASH.
	 */
	private ContentType currentView;

	private WebAppProcessor ibKeyController;
	private BankingAppProcessor bankingController;
	private IbKeySubscription ibKeySubscription;
	private PrivateDataSubscription privateDataSubscription;
    private ProgressBar progressBar;

	public WebViewFragment()
    {
    }

	public WebAppProcessor getIbKeyController()
    {
		return ibKeyController;
	}

	public BankingAppProcessor getBankingController()
    {
		return bankingController;
	}

	public ContentType getCurrentView()
    {
		return currentView;
	}

	public WebView getIbKeyWebView()
    {
		return ibKeyWebView;
	}

	public boolean isInForeground()
    {
		return resumed;
	}

	/**
	 * True only while attached and before state has been saved, which is when fragment
	 * transactions can be committed without losing state.
	 */
	public boolean isStateSafe()
    {
		return isAdded() && !isStateSaved();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		Set<String> keys = args != null ? args.keySet() : Collections.<String>emptySet();
		Logger.logInfo(String.format("WebViewFragment.onCreate: args=%s", StringUtils.isEmptyCollection(keys) ? "empty" : new ArrayList<>(keys)));

		// Both subscriptions are process-wide singletons. They are bound in onResume and in
		// loadIbKey, and unbound only in onDestroyView, so they stay bound while paused.
		ibKeySubscription = IbKeySubscription.getInstance();
		privateDataSubscription = PrivateDataSubscription.getInstance();
		// Arguments are applied only on first creation, so push data and the session id are not
		// replayed after a restore. At this point ibKeyWebView is still null, so only the
		// subscription is updated.
		if(savedInstanceState == null)
        {
			applyIbKeyArguments();
		}
	}

	@Override
	public void onResume()
    {
		super.onResume();
		if(ibKeySubscription != null) ibKeySubscription.bind(this);
		if(privateDataSubscription != null) privateDataSubscription.bind(this);

		BankingAppProcessor c = getBankingController();
		// The banking controller gets true on resume and false on pause, matching the resumed flag
		// set after it.
		if(c != null) c.sendLifeCycleEvent(true);
		resumed = true;
	}

	@Override public void onPause()
    {
		super.onPause();
		BankingAppProcessor c = getBankingController();
		if(c != null) c.sendLifeCycleEvent(false);
		resumed = false;
	}

	/**
	 * Each callback only dismisses the dialog it was given.
	 */
	private final AlertDialogFragment.DialogListener dialogListener = new AlertDialogFragment.DialogListener()
    {
		@Override public void onButtonClicked(int id, DialogInterface dialog, int which)
        {
			dialog.dismiss();
		}

		@Override public void onCancelled(int id, DialogInterface dialog)
        {
			dialog.dismiss();
		}

		@Override public void onDismissed(int id, DialogInterface dialog)
        {
			dialog.dismiss();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		// ok stays false if inflation threw. isNew is false when an already wired rootView is
		// reused, so the views, controllers and pane are left as they are.
		boolean ok = false;
		boolean isNew = false;
		try
        {
			if(rootView == null)
            {
				rootView = inflater.inflate(R.layout.webview_activity, null);
				isNew = true;
			}
            else
            {
				final ViewParent parent = rootView.getParent();
				// A view can have only one parent, so the reused root is detached from its old
				// container before the fragment manager attaches it again.
				if(parent != null) ((ViewGroup) parent).removeView(rootView);
			}
			ok = true;
		}
        catch(Exception e)
        {
			Logger.logError("Unable to initialize webview", e);
			// Fallback layout with a button that opens the store page for Android System WebView
			// through a market: URI.
			rootView = inflater.inflate(R.layout.no_webview, null);
			Button installWebview = rootView.findViewById(R.id.install_button);
			installWebview.setOnClickListener(new View.OnClickListener()
            {
				@Override public void onClick(View view)
                {
					openInExternalApp(Uri.parse("market://details?id=com.google.android.webview"));
				}
			});
		}

		// Wiring runs only for a freshly and successfully inflated root. A failed inflate only
		// shows a toast, and a reused root needs no wiring.
		if(!ok || !isNew)
        {
			if(!ok) Toast.makeText(getActivity(), R.string.PLEASE_INSTALL_WEBVIEW, Toast.LENGTH_SHORT).show();
		}
        else
        {
			bankingWebView = rootView.findViewById(R.id.banking_web_view);
			splashContainer = rootView.findViewById(R.id.splash_container);
			bankingContainer = rootView.findViewById(R.id.banking_web_view_container);

			// Secure storage decides which optional pane exists. When it is not ready, the
			// no-internet pane is built and ibKeyWebView stays null. When it is ready, the IB key
			// pane is built and noInternetView and progressBar are null.
			boolean isSecureStorageReady = AppUtils.isSecureStorageReady();
			if(!isSecureStorageReady)
            {

				noInternetView = rootView.findViewById(R.id.native_no_internet_connection);
				// The stub is inflated only if the inflated pane is not already in the hierarchy.
				if(noInternetView == null)
                {
					ViewStub stub = rootView.findViewById(R.id.no_internet_connect_stub);
					stub.setLayoutResource(R.layout.no_internet_connection);
					noInternetView = stub.inflate();
					TextView companyName = noInternetView.findViewById(R.id.company_name);
					if(companyName != null) companyName.setText(AppUtils.boldFirstWord(Strings.getString(R.string.INTERACTIVE_BROKERS)));
				}

				Button btnTryAgain = noInternetView.findViewById(R.id.try_again_btn);
				btnTryAgain.setOnClickListener(new View.OnClickListener()
                {
					@Override public void onClick(View v)
                    {
                        // The spinner shows on tap, and reinitialize hides it 500 ms after its
                        // checks finish, whatever the outcome.
                        progressBar.setVisibility(View.VISIBLE);

						// Passing true forces a new load decision even if a pane is already
						// showing.
						reinitialize(true, "WebViewFragment.TryAgain:");
					}
				});

				progressBar = noInternetView.findViewById(R.id.try_again_progress);
				progressBar.setVisibility(View.GONE);
				noInternetView.setVisibility(View.GONE);
				// A null container makes switchView skip hiding the IB key pane.
				ibKeyContainer = null;
			}
            else
            {
				ibKeyContainer = rootView.findViewById(R.id.ibkey_web_view_container);
				if(ibKeyContainer == null)
                {
					ViewStub stub = rootView.findViewById(R.id.ibkey_web_view_container_stub);
					stub.setLayoutResource(R.layout.ib_key_webview);
					ibKeyContainer = stub.inflate();
				}
				ibKeyWebView = rootView.findViewById(R.id.ibkey_app_web_view);
				noInternetView = null;
				progressBar = null;

			}

			BankingStartupFragment.bindStartupInfo(splashContainer);

			// A nested bundle exists only after a restore. With null, the WebView starts empty.
			setupBankingWebView(savedInstanceState != null ? savedInstanceState.getBundle(SAVED_STATE_BANKING_WEB_VIEW) : null);
			if(ibKeyWebView != null)
            {
				setupIbKeyWebView(savedInstanceState != null ? savedInstanceState.getBundle(SAVED_STATE_IB_KEY_WEB_VIEW) : null);
			}
			if(savedInstanceState != null)
            {
				// Restoring this flag lets switchView(BANKING) reveal the restored page instead of
				// loading the link again.
				bankingLoaded = savedInstanceState.getBoolean(SAVED_STATE_BANKING_LOADED_FINISHED);
			}

			// A modal copy shows BANKING at once. Because bankingLoaded is false, switchView calls
			// loadBanking, whose own switchView(BANKING) returns early, and the link loads.
			// reinitialize is not run for it.
			if(isNewFragment())
            {
				switchView(ContentType.BANKING);
            }
            else
            {
				final ContentType initialState;
				if(savedInstanceState == null)
                {
					initialState = ContentType.SPLASH;
				}
                else
                {
					// fromLabel returns SPLASH for a missing or unknown label.
					initialState = ContentType.fromLabel(savedInstanceState.getString(SAVED_STATE_BANKING_LAST_VIEW));
				}
				// A saved view that this creation made no view for (IB key switched since) gives way
				// to the betting site.
				switchView((initialState == ContentType.NO_INTERNET_CONNECTION && noInternetView == null) || (initialState == ContentType.IB_KEY && ibKeyWebView == null) ? ContentType.BANKING : initialState);
				// reinit is true only on first creation. After a restore, reinitialize acts only
				// when there are IB key arguments, no network, no reachable link, or a splash
				// pane.
				reinitialize(savedInstanceState == null, "WebViewFragment.onCreateView");
				Logger.logInfo("WebViewFragment.onCreateView: initial=" + initialState.getLabel());
			}
		}

		Toolbar toolbar = rootView.findViewById(R.id.toolbar);
		// The modal copy shows the toolbar as the action bar with an up arrow. The main instance
		// hides it and clears the action bar.
		if(isNewFragment())
        {
			toolbar.setVisibility(View.VISIBLE);
			((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
        else
        	if(toolbar!=null) {
				toolbar.setVisibility(View.GONE);
				((AppCompatActivity) getActivity()).setSupportActionBar(null);
		}

		return rootView;
	}

	/**
	 * True only for instances created by openUrlInNewFragment, which sets the flag in their
	 * arguments.
	 */
	boolean isNewFragment()
    {
		final Bundle bundle = getArguments();
		return bundle != null && bundle.getBoolean(KEY_IS_INTERNAL_DIALOG, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);

		// Each WebView's state goes into its own nested bundle, which onCreateView reads back
		// under the same key.
		if(ibKeyWebView != null && outState != null)
        {
			Bundle ibKeyWebState = new Bundle();
			outState.putBundle(SAVED_STATE_IB_KEY_WEB_VIEW, ibKeyWebState);
			ibKeyWebView.saveState(ibKeyWebState);
		}

		if(bankingWebView != null && outState != null)
        {
			Bundle bankingWebState = new Bundle();
			outState.putBundle(SAVED_STATE_BANKING_WEB_VIEW, bankingWebState);
			bankingWebView.saveState(bankingWebState);
		}

		if(currentView != null)
        {
			if(Logger.isFileLoggingEnabled()) Logger.logInfo("WebViewFragment.onSaveInstanceState: lastView=" + currentView.getLabel());
			outState.putString(SAVED_STATE_BANKING_LAST_VIEW, currentView.getLabel());
		}

		// Always written, so a restore reads false only when no page had finished.
		outState.putBoolean(SAVED_STATE_BANKING_LOADED_FINISHED, bankingLoaded);
	}

	/**
	 * Reachability checks run in a task submitted to the app, and the decision is applied on the
	 * main thread through postToMain, since it touches views.
	 */
	private void reinitialize(final boolean reinit, final String source)
    {
		BankingApp.getInstance().submitTask(new Runnable()
        {
			@Override public void run()
            {
				final boolean isNetworkReachable = WebAppProcessor.isNetworkReachable();
				// The link is checked only when the network is reachable, so no network means the
				// link counts as unavailable.
				final boolean bankingLinkAvailable = isNetworkReachable && isBankingLinkAvailable();
				BankingApp.postToMain(new Runnable()
                {
					@Override public void run()
                    {
						BankingApp.postToMainDelayed(new Runnable()
                        {
							@Override
							public void run()
                            {
								if(progressBar != null)
                                {
									progressBar.setVisibility(View.GONE);
								}
							}
						}, 500);

						boolean isSecureStorageReady = AppUtils.isSecureStorageReady();
						boolean hasIBKeyArguments = isSecureStorageReady && hasIbKeyArguments();

						Logger.logInfo(
								String.format("%s [%s, isNetworkReachable=%s, Banking Site %s, IBKey is %s  arguments=%s]", source, reinit ? "init anyway" : "re-init if needed", isNetworkReachable, bankingLinkAvailable ? "is Available" : "is NOT Available", isSecureStorageReady ? "ENABLED" : "DISABLED", getArguments())
						);

						// With reinit false, network up, a reachable link, no IB key arguments and
						// currentView BANKING, nothing happens and the restored page stays. The
						// same case with currentView SPLASH goes on to load.
						if(reinit || hasIBKeyArguments || !isNetworkReachable || !bankingLinkAvailable || (currentView != null && currentView.isSplash()))
                        {
							// The betting site loads only with no IB key arguments, network up and
							// a reachable link. Otherwise the IB key page is tried, or the
							// no-internet pane is shown when secure storage is not ready.
							if(!hasIBKeyArguments && isNetworkReachable && bankingLinkAvailable)
                            {
								if(BankingPreferences.getInstance().isExtendedLog())
                                {
									Logger.logInfo(String.format("%s: Loading Banking site( isNetworkReachable=%s, arguments=%s)", source, isNetworkReachable, getArguments()));
								}
								loadBanking();
							}
                            else
                            {
								Logger.logInfo(String.format("%s: Loading IBKey( isNetworkReachable=%s, arguments=%s)", source, isNetworkReachable, getArguments()));
								if(isSecureStorageReady) loadIbKey();
								else switchView(ContentType.NO_INTERNET_CONNECTION);

							}
						}

					}
				});
			}
		});
	}

	@Override public void onDestroyView()
    {
		super.onDestroyView();
		if(ibKeySubscription != null) ibKeySubscription.unbind(this);
		if(privateDataSubscription != null) privateDataSubscription.unbind(this);
		// A modal copy that closes hands the subscriptions back to the main instance it covered.
		WebViewFragment main = isNewFragment() ? (WebViewFragment) getActivity().getSupportFragmentManager().findFragmentByTag("WEB_VIEW_FRAGMENT") : null;
		// A main instance that is not resumed is left alone, since its own onResume binds both
		// subscriptions again.
		if(main != null && main.isResumed())
        {
			ibKeySubscription.bind(main);
			privateDataSubscription.bind(main);
		}
	}

	private void setupIbKeyWebView(Bundle savedWebAppState)
    {
		// Null when secure storage was not ready at view creation.
		if(ibKeyWebView == null) return;

		ProgressBar ibKeyProgress = rootView.findViewById(R.id.ibkey_progress_bar);
		configureWebView(ibKeyProgress, ibKeyWebView);

		// This client only logs, so every link inside the IB key page loads in the same WebView.
		ibKeyWebView.setWebViewClient(new WebViewClient()
        {
			@Override public void onPageFinished(WebView view, String url)
            {
				super.onPageFinished(view, url);
				if(Logger.isFileLoggingEnabled()) Logger.logDebug(url + " finished");
			}
        });


        if(savedWebAppState != null)
        {
			ibKeyWebView.restoreState(savedWebAppState);
		}
		// The controller is created after the client is set and state is restored, so it wraps the
		// fully configured WebView.
		ibKeyController = new WebAppProcessor(ibKeyWebView, ibKeySubscription);
	}

	private void setupBankingWebView(Bundle savedWebAppState)
    {
		ProgressBar progress = rootView.findViewById(R.id.banking_progress_bar);
		configureWebView(progress, bankingWebView);
		bankingWebView.setWebViewClient(new WebViewClient()
        {
			@Override public void onPageFinished(WebView view, String url)
            {
				super.onPageFinished(view, url);
				// Any finished page marks the site as loaded, and a splash that was waiting for it
				// gives way to BANKING.
				bankingLoaded = true;

				if(Logger.isFileLoggingEnabled()) Logger.logDebug(url + " finished");
				if(currentView != null && currentView == ContentType.SPLASH_LOAD_BANKING)
                {
					switchView(ContentType.BANKING);
				}
			}

			@SuppressLint("NewApi")
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
				boolean handled = false;
				try
                {

					Uri uri = request.getUrl();
					String schema = uri != null ? uri.getScheme() : null;
					// mailto and tel links always go to another app. Other links leave the WebView
					// only when they carry a target parameter.
					handled = handleUri(uri, StringUtils.equals(schema, "mailto") || StringUtils.equals(schema, "tel"));
				}
                catch(Throwable t)
                {
					Logger.logError("Failed to handle " + request, t);
				}
				// true cancels the load in this WebView. When the link is not handled or handling
				// threw, the default behaviour lets the WebView load it.
				return handled ? true : super.shouldOverrideUrlLoading(view, request);
			}
		});

		// Multiple windows must be enabled for onCreateWindow to be called when a page asks for a
		// new window.
		bankingWebView.getSettings().setSupportMultipleWindows(true);
		bankingWebView.setWebChromeClient(new WebChromeClient()
        {
			// Replaces the client configureWebView set, so it keeps its progress bar updated.
			@Override public void onProgressChanged(WebView view, int newProgress)
            {
				AppUtils.setVisible(progress, newProgress < 100);
				progress.setProgress(newProgress);
			}

			@Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
            {
				boolean handled = false;
				// The hit test extra holds the URL of the tapped link. With no extra, the request
				// goes to the default handler.
				WebView.HitTestResult result = view.getHitTestResult();
				String data = result.getExtra();
				Logger.logInfo(String.format("WebViewFragment.WebChromeClient.onCreateWindow: in Native Browser resultType=%s, extra=%s", result.getType(), data));
				if(!StringUtils.isEmpty(data))
                {
					try
                    {
						handled = handleUri(Uri.parse(data), true);
					}
                    catch(Throwable t)
                    {
						Logger.logError("Invalid URL" + data, t);
					}
					// With a link present, false is returned when it could not be opened, so no
					// new window is created.
					return handled;
				}
				return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
			}

			@Override public boolean onConsoleMessage(ConsoleMessage message)
            {
				if(message != null)
                {
					// Console output is logged with the page URL and consumed by returning true.
					Logger.logInfo(String.format("%s[%s,ID=%s]%s", bankingWebView.getUrl(), message.messageLevel(), message.sourceId(), message.message()));
					return true;
				}

				return super.onConsoleMessage(message);
			}
		});

		if(savedWebAppState != null)
        {
			bankingWebView.restoreState(savedWebAppState);
		}
		bankingController = new BankingAppProcessor(bankingWebView, privateDataSubscription);
	}

	@SuppressLint("NewApi")
	private boolean handleUri(Uri uri, boolean forceExternal)
    {
		Set<String> names = null;
		try
        {
			// Opaque URIs such as mailto: are not hierarchical, and getQueryParameterNames throws
			// for them. names then stays null, and only forceExternal decides.
			if(uri.isHierarchical()) names = uri.getQueryParameterNames();
		}
        catch(Exception e)
        {
			Logger.logError("Failed to process " + uri, e);
		}
		if(names != null && names.contains(KEY_TARGET))
        {
			String target = uri.getQueryParameter(KEY_TARGET);
			if(StringUtils.equals(target.toLowerCase(), "internal"))
            {
				Logger.logInfo("WebViewFragment.shouldOverrideUrlLoading: detected instruction to open in modal dialog:" + uri);
				openUrlInNewFragment(uri.toString());
				return true;
			}
            else
            {
                Logger.logInfo("WebViewFragment.shouldOverrideUrlLoading: detected instruction to open in Browser application:" + uri);
				return openInExternalApp(uri);
			}
		}
        else if(forceExternal) return openInExternalApp(uri);


		return false;
	}

	/**
	 * The copy carries the link and the modal flag, and is added over the main instance rather
	 * than replacing it. Its back stack entry lets Back remove it.
	 */
	private void openUrlInNewFragment(String url)
    {
		Logger.logInfo("WebViewFragment.openUrlInNewFragment:" + url);
		WebViewFragment fragment = new WebViewFragment();
		Bundle b = new Bundle();
		b.putString(KEY_BANKING_LINK, url);
		b.putBoolean(KEY_IS_INTERNAL_DIALOG, true);
		fragment.setArguments(b);
		final FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();
		trx.addToBackStack(null);
		trx.add(R.id.fragment_holder, fragment, "WEB_VIEW_FRAGMENT_MODAL").commit();
	}

	/**
	 * Returns false when no activity can handle the intent. Demo builds also show a toast with the
	 * URI.
	 */
	private boolean openInExternalApp(Uri uri)
    {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if(AppUtils.isIntentResolvable(intent))
		{
			getActivity().startActivity(intent);
			return true;
		}
		else if(AppUtils.isDemo())
		{
			Toast.makeText(getActivity(), String.format("Not found Activity to open '%s'", uri), Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * A null ibKeyWebView means secure storage was not ready at view creation. Otherwise the IB
	 * key link loads behind SPLASH_LOAD_IB_KEY.
	 */
	private void loadIbKey()
    {
		if(ibKeyWebView == null)
        {
			Toast.makeText(getActivity(), R.string.IB_KEY_DISABLED, Toast.LENGTH_SHORT).show();
			return;
		}

		Bundle args = getArguments();
		String url = args != null ? args.getString(KEY_IB_KEY_LINK) : null;
		if(!TextUtils.isEmpty(url))
        {
			switchView(ContentType.SPLASH_LOAD_IB_KEY);
			ibKeyWebView.loadUrl(url);
			IbKeySubscription.getInstance().bind(this);
        }
        else
        {
			Toast.makeText(getActivity(), R.string.URL_IS_MISSING, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The main instance shows SPLASH_LOAD_BANKING until onPageFinished switches to BANKING, while
	 * a modal copy shows BANKING at once. The link is stored as the root_url tag that
	 * checkUpdatedBettingUrl compares against.
	 */
	private void loadBanking()
    {
		Bundle args = getArguments();
		String url = args == null ? null : args.getString(KEY_BANKING_LINK);
		if(!TextUtils.isEmpty(url))
        {
            switchView(isNewFragment() ? ContentType.BANKING : ContentType.SPLASH_LOAD_BANKING);
			bankingWebView.setTag(R.id.root_url, url);
			bankingWebView.loadUrl(url);
		}
        else
        {
			Toast.makeText(getActivity(), R.string.URL_IS_MISSING, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shared setup for both WebViews: a progress bar hidden at 100%, no cache, JavaScript and DOM
	 * storage.
	 */
	private static void configureWebView(final ProgressBar progressBar, WebView webView)
    {
		webView.setWebChromeClient(new WebChromeClient()
        {
			@Override public void onProgressChanged(WebView view, int newProgress)
            {
				if(progressBar != null)
				{
					AppUtils.setVisible(progressBar, newProgress < 100);
					progressBar.setProgress(newProgress);	
				}
			}
		});
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
	}

	public void switchView(ContentType contentType)
    {
		// This check comes before the equality test, so asking for IB_KEY without secure storage
		// shows the toast even if IB_KEY is current.
		if(contentType == ContentType.IB_KEY)
        {
			boolean isSecureStorageReady = AppUtils.isSecureStorageReady();
			if(!isSecureStorageReady)
            {
				Toast.makeText(getActivity(), R.string.IB_KEY_DISABLED, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Asking for the current pane does nothing, which also stops the nested switchView call
		// made from loadBanking.
		if(currentView == contentType) return;

		currentView = contentType;
		if(BankingPreferences.getInstance().isExtendedLog()) Logger.logInfo("WebViewFragment.switchView:" + currentView);
		// SPLASH, SPLASH_LOAD_IB_KEY and SPLASH_LOAD_BANKING keep the default isSplash of true and
		// all show the splash pane.
		if(currentView.isSplash())
        {
			if(ibKeyContainer != null) ibKeyContainer.setVisibility(View.GONE);
			bankingContainer.setVisibility(View.GONE);
			revealView(splashContainer);
		}
        else if(currentView == ContentType.IB_KEY)
        {
			if(ibKeyWebView == null) return;
			// A WebView with no URL has never loaded, so loadIbKey starts the load and the pane
			// becomes SPLASH_LOAD_IB_KEY.
			if(ibKeyWebView.getUrl() == null)
            {
				loadIbKey();
			}
            else
            {
				splashContainer.setVisibility(View.GONE);
				bankingContainer.setVisibility(View.GONE);
				revealView(ibKeyContainer);
			}
		}
        else if(currentView == ContentType.BANKING)
        {
			if(!bankingLoaded)
            {
				loadBanking();
			}
            else
            {
				revealView(bankingContainer);
				splashContainer.setVisibility(View.GONE);
				if(ibKeyContainer != null) ibKeyContainer.setVisibility(View.GONE);
				if(noInternetView != null) noInternetView.setVisibility(View.GONE);
			}
		}
        else if(currentView == ContentType.NO_INTERNET_CONNECTION)
        {
			// noInternetView exists only when secure storage was not ready at view creation.
			// reinitialize only asks for this state in that case; a restore asks for it when it was
			// the saved view.
			splashContainer.setVisibility(View.GONE);
			bankingContainer.setVisibility(View.GONE);
			noInternetView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Circular reveal from the center, growing from radius 0 to half the diagonal. For 1080x1920,
	 * cx=540, cy=960 and the radius is about 1101.5. A detached view is simply made visible, since
	 * a reveal needs an attached view.
	 */
	private static void revealView(View view)
    {
		if(!view.isAttachedToWindow())
        {
			view.setVisibility(View.VISIBLE);
        }
        else
        {
			int width = view.getWidth();
			int height = view.getHeight();
			// A view that has not been measured falls back to the display size for the center and
			// radius.
			if(width == 0 || height == 0)
            {
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager windowManager = (WindowManager) (BankingApp.getInstance().getSystemService(BankingApp.WINDOW_SERVICE));
				windowManager.getDefaultDisplay().getMetrics(metrics);

				width = metrics.widthPixels;
				height = metrics.heightPixels;
			}
			int cx = width / 2;
			int cy = height / 2;
			final Animator revealAnimator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, (float) Math.hypot(cx, cy));
			view.setVisibility(View.VISIBLE);
			revealAnimator.start();

		}

	}

	/**
	 * Push data goes to the subscription whenever present, and a non-empty session id is set on
	 * it.
	 */
	public void applyIbKeyArguments()
    {
		Bundle args = getArguments();
		Bundle ibKeyData = args != null ? args.getBundle(KEY_PUSH_IB_KEY_DATA) : null;
		// True when push data is present or the session id is non-empty. ibKeySubscription must
		// already be set, as onCreate does before calling this.
		boolean result = ibKeyData != null;
		if(ibKeyData != null) ibKeySubscription.onPushData(ibKeyData);

		String sessionId = args != null ? args.getString(KEY_SESSION_ID) : null;
		if(!TextUtils.isEmpty(sessionId))
        {
			ibKeySubscription.setSessionId(sessionId);
			result = true;
		}

		// Switches to IB_KEY only when the IB key WebView exists and push data or a session id was
		// given.
		if(ibKeyWebView != null && result) switchView(ContentType.IB_KEY);
	}

	/**
	 * Reloads the betting site only when the argument link differs from the stored root URL and
	 * its "feat" query value also differs. Example: old ?feat=a&x=1 and new ?feat=a&x=2 leaves the
	 * page and tag unchanged. A new ?feat=b reloads and updates the tag.
	 */
	public void checkUpdatedBettingUrl()
    {
		Bundle args = getArguments();
		String newURL = args != null ? args.getString(KEY_BANKING_LINK) : null;
		Object bankingWebSiteRootUrl = bankingWebView != null ? bankingWebView.getTag(R.id.root_url) : null;
		if(StringUtils.isNotEmpty(newURL) && !StringUtils.equals(bankingWebSiteRootUrl, newURL))
        {

			try
            {
				Uri newUri = Uri.parse(newURL);
				Uri oldUri = bankingWebSiteRootUrl != null ? Uri.parse(bankingWebSiteRootUrl.toString()) : null;

				String newFeat = newUri.isHierarchical() ? newUri.getQueryParameter("feat") : null;

				// With no stored root URL, oldFeat is null, so a new link without feat causes no
				// reload.
				String oldFeat = oldUri != null && oldUri.isHierarchical() ? oldUri.getQueryParameter("feat") : null;

				if(!StringUtils.equals(newFeat, oldFeat))//re-load
                {
					Logger.logInfo(String.format("WebViewFragment.checkUpdatedBettingUrl:\nold=%s\nnew=%s", bankingWebSiteRootUrl, newURL));
					bankingWebView.setTag(R.id.root_url, newURL);
					bankingWebView.loadUrl(newURL);
				}
			}
            catch(Throwable t)
            {
				Logger.logError(t);
			}
		}
	}

	/**
	 * Uses containsKey, so a present but empty session id counts here, while applyIbKeyArguments
	 * ignores it.
	 */
	private boolean hasIbKeyArguments()
    {
		Bundle args = getArguments();
		if(args == null) return false;

		return args.containsKey(KEY_PUSH_IB_KEY_DATA) || args.containsKey(KEY_SESSION_ID);
	}

	public boolean isBankingLinkAvailable()
    {
		Bundle args = getArguments();
		String url = args != null ? args.getString(KEY_BANKING_LINK) : null;
		if(StringUtils.isEmpty(url)) return false;

		Uri uri = Uri.parse(url);
		String schema = uri.getScheme();

		// Links that are not http or https count as available without a check, because && binds
		// tighter than ||. Only http and https links are probed with isUrlReachable.
		return !StringUtils.equals(schema, "http") && !StringUtils.equals(schema, "https") || AppUtils.isUrlReachable(url);
	}

	/**
	 * By default a pane counts as a splash and not as part of the IB key flow. IB_KEY, BANKING and
	 * NO_INTERNET_CONNECTION are not splashes, and IB_KEY and SPLASH_LOAD_IB_KEY are IB key flow.
	 */
	public enum ContentType
    {
		IB_KEY
                {
			@Override
			String getLabel()
            {
				return "IB_KEY";
			}

			@Override
			public boolean isSplash()
            {
				return false;
			}

			@Override
			public boolean isIbKeyFlow()
            {
				return true;
			}
		},
		BANKING
                {
			@Override
			String getLabel()
            {
				return "BANKING";
			}

			@Override
			public boolean isSplash()
            {
				return false;
			}
		},
		SPLASH
                {
			@Override
			String getLabel()
            {
				return "SPLASH";
			}
		},
		SPLASH_LOAD_IB_KEY
                {
			@Override
			String getLabel()
            {
				return "SPLASH_LOAD_IB_KEY";
			}

			@Override
			public boolean isIbKeyFlow() {
				return true;
			}
		},
		SPLASH_LOAD_BANKING
                {
			@Override
			String getLabel()
            {
				return "SPLASH_LOAD_BANKING";
			}
		},
        NO_INTERNET_CONNECTION {
            @Override
            String getLabel() {
                return "NO_INTERNET_CONNECTION";
            }

            @Override
            public boolean isSplash() {
                return false;
            }
        };

		/**
		 * Each label equals the constant's name, and is what gets saved and matched by fromLabel.
		 */
		abstract String getLabel();

		public static ContentType fromLabel(String label)
        {
			for(ContentType value : values())
            {
				if(TextUtils.equals(value.getLabel(), label)) return value;
			}
			return ContentType.SPLASH;
		}

		/**
		 * Log lines that print currentView show its label.
		 */
		@Override public String toString()
        {
			return getLabel();
		}

		public boolean isSplash()
        {
			return true;
		}

		public boolean isIbKeyFlow()
        {
			return false;
		}
	}

}
