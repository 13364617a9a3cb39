/*
 * Carries JSON messages both ways between a WebView page and native code. The constructor exposes
 * the instance to the page as the JavaScript object native, and sendToNativeApp receives each
 * message, parses it on the main thread and hands it to the subclass's handleNativeMessage.
 * Replies go back as window.Adaptor.fromNativeApp or fromNativeAppError script calls. Each is
 * built from an AuthRequest with every string argument escaped, then evaluated on the main thread.
 * Log lines get a copy of the payload with user names and secret values masked, while the page
 * receives the original.
 */
package com.ib.banking.ui;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.ib.banking.logging.Logger;
import com.ib.banking.util.AppUtils;
import com.ib.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebAppProcessor {

	/**
	 * The values are written into the error script as bare numbers, so the page sees them as
	 * JavaScript numbers from 0 for SILENT up to 3 for APP_ERROR.
	 */
	public enum ErrorSeverity {

		SILENT {
			@Override
			public int getValue() {
				return 0;
			}
		},
		RECOVERABLE {
			@Override
			public int getValue() {
				return 1;
			}
		},
		FATAL {
			@Override
			public int getValue() {
				return 2;
			}
		},
		APP_ERROR {
			@Override
			public int getValue() {
				return 3;
			}
		};


		public abstract int getValue();

	}

	private static String fromNativeFormat = "window.Adaptor.fromNativeApp('%s','%s','%s')";

	/**
	 * Script template for reporting an error to the web app. Parameters are:
	 * <ul>
	 *     <li>request id</li>
	 *     <li>operation string</li>
	 *     <li>An int representing the severity of an error, c.f. ErrorSeverity</li>
	 *     <li>an int representing the error code</li>
	 * </ul>
	 */
	private static String fromNativeErrorFormat = "window.Adaptor.fromNativeAppError('%s','%s',%s,%s)";

	private final WebView webView;

	protected WebView getWebView() {
		return webView;
	}


	protected BaseWebAppProcessor(final WebView webView) {
		this.webView = webView;
		// addJavascriptInterface applies to pages loaded after this call, so the WebView has to
		// load its page only once this constructor has run.
		webView.addJavascriptInterface(this, "native");
	}

	public abstract void onWebAppReady();

	public void sendToWebApp(final AuthRequest request, final String text2Return) {
		sendToWebAppSecured(request, text2Return, false);
	}

	public void sendToWebAppSecured(final AuthRequest request, final String text2Return, final boolean isHidePassword) {

		final String text2Print;
		// Only the log line uses the masked copy; the script below always carries the unmasked
		// text2Return.
		if (isHidePassword) {
			text2Print = maskSensitiveData(text2Return, isHidePassword);
		} else {
			text2Print = sanitizeForLog(text2Return);
		}

		Logger.logDebug("WebAppProcessor.sendToWebApp " + String.format(fromNativeFormat, request.getRequestId(), request.getType(), StringUtils.notNull(text2Print)));

		final String script = String.format(fromNativeFormat,
				escapeForScript(request.getRequestId()), escapeForScript(request.getType()),
				escapeForScript(StringUtils.notNull(text2Return)));

		// WebView.evaluateJavascript has to be called on the UI thread; the script string is
		// finished before posting, so the Runnable only evaluates it.
		AppUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					evaluateScript(script);
				}
			});

	}
	
	/**
	 * Escapes a value for use inside a quoted JavaScript string literal: a backslash or either
	 * quote gets a backslash in front and CR and LF get their short escapes, e.g. it's becomes
	 * it\'s.
	 */
	private static String escapeForScript(final String value) {
		// A null value stays null, which String.format writes into the script as the text null.
		if (value == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			final char c = value.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\'') {
				sb.append("\\'");
			} else if (c == '"') {
				sb.append("\\\"");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void evaluateScript(final String script) {
		if (script != null) {
			webView.evaluateJavascript(script, new ValueCallback<String>() {
				@SuppressWarnings("EmptyMethod")
				@Override
				public void onReceiveValue(String s) {
					// the script result is ignored
				}
			});
		}
	}

	public void sendErrorToWebApp(final AuthRequest request) {
		Integer errCode = request.getErrorCode();
		// A request with no error code is reported with code 24.
		int errorCode = (errCode != null) ? errCode : 24;

		// Severity and code are placed unquoted, so only the id and the type need escaping.
		final String script = String.format(fromNativeErrorFormat,
				escapeForScript(request.getRequestId()), escapeForScript(request.getType()), request.getErrorLevel().getValue(), errorCode);

		AppUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					evaluateScript(script);
				}
			});
	}

	@JavascriptInterface
	public void sendToNativeApp(final String data) {
		// JavaScript interface methods are called on a WebView background thread; a null message
		// is only logged.
		if (data == null) {
			Logger.logError("WebAppProcessor.sendToNativeApp: incoming data is null");
		} else {
			Logger.logInfo("WebAppProcessor.sendToNativeApp:" + sanitizeForLog(data));
			// Parsing and handling run on the main thread, so handleNativeMessage may touch views;
			// malformed JSON or a JSONException from the handler is logged and the message
			// dropped.
			AppUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject json = new JSONObject(data);
							handleNativeMessage(json);
						} catch (JSONException e) {
							Logger.logError("WebAppProcessor.sendToNativeApp failed", e);
						}
					}
				});
		}
	}

	protected abstract void handleNativeMessage(JSONObject json) throws JSONException;

	public enum LogLevel {
		ERROR("ERROR"),
		WARN("WARN"),
		INFO("INFO"),
		DEBUG("DEBUG");

		private final String code;

		LogLevel(final String code) {
			this.code = code;
		}

		/**
		 * Matches without regard to case by upper-casing the code, e.g. warn gives WARN; an
		 * unknown code is logged and treated as INFO.
		 */
		public static LogLevel fromCode(final String logLevelCode) {
			for (LogLevel e : values()) {
				if (TextUtils.equals(e.code, StringUtils.notNull(logLevelCode).toUpperCase())) {
					return e;
				}
			}
			Logger.logError("WebAppProcessor.LogLevel.findLogLevel: failed to find LogLevel by code=" + logLevelCode);
			return INFO;
		}

	}
	
	public static String sanitizeForLog(final String text) {
		return maskSensitiveData(text, false);
	}

	public static String maskSensitiveData(final String str, final boolean isHidePassword) {
		// In demo mode, or for null or empty text, the text comes back unmasked.
		if (AppUtils.isDemo() || StringUtils.isEmpty(str)) {
			return str;
		}
		JSONObject retObj = null;
		try {
			JSONObject json = new JSONObject(str);
			// With a data object the masking applies inside it, otherwise to the top level; a data
			// value that is not an object throws, and the original string is returned.
			JSONObject dataJson = (json.has("data")) ? json.getJSONObject("data") : null;
			final JSONObject objToChange = (dataJson != null) ? dataJson : json;
			if (objToChange != null) {
				// A username is masked and then nothing else is; value is masked only when there
				// is no username key and either the caller asked for it or isSecure is set.
				if (objToChange.has("username")) {
					String userName = objToChange.optString("username");
					if (StringUtils.isNotEmpty(userName)) {
						objToChange.put("username", StringUtils.mask(userName));
					}
				} else if (isHidePassword || isFlagSet("isSecure", objToChange)) {
					String value = objToChange.optString("value");
					if (StringUtils.isNotEmpty(value)) {
						objToChange.put("value", AppUtils.maskSensitive(value));
					}
				}
			}
			retObj = json;
		} catch (JSONException e) {
			Logger.logError(e);
		}
		return (retObj != null) ? retObj.toString() : str;
	}

	/**
	 * Accepts true, "true" or the number 1, e.g. isSecure:1 makes getBoolean throw and optInt then
	 * yields 1; a missing key gives false.
	 */
	public static boolean isFlagSet(String flagName, JSONObject object) {
		try {
			return object.getBoolean(flagName);
		} catch (Exception e) {
			return StringUtils.areEqual(object.optInt(flagName, 0), 1);
		}
	}

}
