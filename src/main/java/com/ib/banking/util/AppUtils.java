/*
 * Static helpers for the Android client: bitmap downscaling and cropping, view visibility,
 * main-thread dispatch, task and URL checks, zero padding and byte-array chunking, plus demo-mode
 * detection, which also governs maskSensitive. The methods keep no state of their own. isDemo,
 * isSecureStorageReady, isIntentResolvable and runOnMainThread read app-wide singletons such as
 * BankingApp, DeviceInfo and BankingPreferences.
 */
package com.ib.banking.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.arch.core.util.Function;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Debug;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ib.banking.app.BankingApp;
import com.ib.banking.app.DeviceInfo;
import com.ib.banking.logging.Logger;
import com.ib.banking.persistent.BankingPreferences;
import com.ib.util.StringUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class AppUtils {

	
	/**
	 * Makes two passes over the same resource: the first reads only the dimensions into options,
	 * and the second decodes with the sample size derived from them, so the full-size bitmap is
	 * never allocated.
	 */
	public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

		// Calculate inSampleSize
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
	
	/**
	 * Returns the largest power of two that keeps both halved dimensions above the request.
	 * Example: 4000x3000 with 500x500 requested gives halves of 2000x1500. The loop doubles from 1
	 * to 2 and from 2 to 4, then stops because 500 is not above 500, so 4 is returned and the
	 * bitmap decodes at 1000x750. If either side is already within the request, 1 is returned.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;

		if (height > reqHeight && width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfWidth / inSampleSize) > reqWidth && (halfHeight / inSampleSize) > reqHeight) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
	
	/**
	 * ratio is width divided by height, and a 1% tolerance either way returns the same bitmap
	 * uncropped. Example: a 1000x1000 bitmap with ratio 2 counts as too tall, so irh=500 and the
	 * centred crop starts at row 250, giving 1000x500.
	 */
	public static Bitmap cropToRatio(Bitmap bm, double ratio) {
        double bw = bm.getWidth();
        double bh = bm.getHeight();
        double br = bw / bh;

        // if image is too tall
        if (ratio > br * 1.01) {
            double irh = bw / ratio;
            return Bitmap.createBitmap(bm, 0, (int) ((bh - irh) / 2), (int) bw, (int) irh);
            // if image is too wide
        } else if (ratio < br * 0.99) {
            double irw = ratio * bh;
            return Bitmap.createBitmap(bm, (int) ((bw - irw) / 2), 0, (int) irw, (int) bh);
        }

        return bm;
    }
	
	/**
	 * Update visiblity of given view according to requested status. If status is different, than set it to appropriate value. If view is null or status unchanged, then do nothing.
	 */
	public static void setVisible(View view, boolean visible) {
		if ( view != null ) {
			// Hiding uses GONE, so the view also gives up its layout space.
			final int status = visible ? View.VISIBLE : View.GONE; 
			if ( status != view.getVisibility() ) {
				view.setVisibility(status);
			}
		}
	}
	
	public static void logHeapSize() {
		Log.i("aBetting", "aTws Heap size:" + Debug.getNativeHeapSize());
        Log.i("aBetting", "aTws Heap free size:" + Debug.getNativeHeapFreeSize());
	}
	
	
	public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
	
	/**
	 * Runs inline when already on the main thread, in which case the caller waits for r; otherwise
	 * r is queued and the call returns before it runs.
	 */
	public static void runOnMainThread(Runnable r) {
		if ( isMainThread() ) {
			r.run();
		} else {
			BankingApp.postToMain(r);
		}
	}
	
	/**
	 * Checks whether a running task of this application holds more than one activity.
	 */
	public static boolean isAppInForeground(Activity activity) {
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Lists up to 600 tasks. Any task of this package with more than one activity makes the
		// result true.
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(600);
		boolean isForeground = false;
		if ( !runningTasks.isEmpty() ) {
			
			// Get package name for this application.
			String ourPackage = activity.getPackageName();
			
			Log.i("aBetting", "Scanning running tasks. size:" + runningTasks.size());
			for (ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
				if ( ourPackage.equals(taskInfo.baseActivity.getPackageName()) ) {
					Log.i("aBetting", "Mine task found. activities count:" + taskInfo.numActivities + " running activities count:" + taskInfo.numRunning + " topActivity:" + taskInfo.topActivity);
					isForeground |= taskInfo.numActivities > 1;
				}
			}
		}
		return isForeground;
	}
	
	/**
	 * Pads with zeros up to width and returns longer values whole. Example: padLeft(7, 3) gives
	 * "007", and padLeft(1234, 2) gives "1234".
	 */
	public static String padLeft(int number, int width) {
		String value = Integer.toString(number);
		int pad = width - value.length();
		if ( pad > 0 ) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < pad; i++) {
				sb.append('0');
			}
			sb.append(value);
			return sb.toString();
		}
		return value;
	}
	
	public static void hideKeyboard(Context context, IBinder token) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);        
    }
	
	/**
     * Creates Intent for viewing file
     */
    public static Intent createFileIntent(Context context, File pathToFile, String contentType) {
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws IllegalArgumentException; the read-grant flag lets the viewing app open the
        // content URI.
        Uri uri = FileProvider.getUriForFile(context, "ibanking.fileprovider", pathToFile);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setDataAndType(uri, contentType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
    
    /**
     * Returns a fixed string; isDemo compares the same literal.
     */
    public static String getVersion() {
    	return new StringBuilder().append("1.1.16").toString();
    }

    /**
     * Opens a blocking HTTP connection, so it must run off the main thread. A status from 200
     * through 399 counts as reachable, and any exception, including a timeout, is logged and gives
     * false.
     */
    public static boolean isUrlReachable(String urlString) {
        HttpURLConnection urlConnection = null;
        boolean reachable = false;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(1000);
            urlConnection.connect();
            int statusCode = urlConnection.getResponseCode();
            if (statusCode >= 200 && statusCode <= 399) {
                reachable = true;
            }
        } catch (Exception e) {
            Logger.logError("URL:" + urlString, e);
        } finally {
            // The connection is always released, and errors from disconnect are ignored so they
            // cannot change the result.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
        return reachable;
    }

    /**
     * Adjust the styling of the given message, detecting the first word between the beginning and the first space and then set it to bold.
     */
    public static Spannable boldFirstWord(String msg) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(msg);
        // If there is no space, nothing is bolded.
        int firstSpace = msg.indexOf(" ");
        if (firstSpace >= 0) {
            ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, firstSpace, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }
    
    /**
     * True when DeviceInfo reports a global restriction or when the fixed version string equals
     * the literal it is compared with.
     */
    public static boolean isDemo() {
    	return StringUtils.areEqual("1.1.16", "####") || DeviceInfo.isRestrictedGlobally();
    }
    
    /**
     * Requires both demo mode and an enabled IbKey preference.
     */
    public static boolean isSecureStorageReady() {
    	return isDemo() && BankingPreferences.getInstance().isIbKeyEnabled();
    }
    
    public static boolean isIntentResolvable(Intent intent) {
    	// A null intent gives false; otherwise the result is true when at least one activity can
    	// handle the intent.
    	return intent == null ? false : !BankingApp.getInstance().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * The last chunk is padded with zero bytes because copyOfRange fills past the end of data.
     * Example: 10 bytes with size 4 give 3 chunks, the last holding bytes 8 and 9 followed by two
     * zeros.
     */
    public static byte[][] splitIntoChunks(byte[] data, int size) {
        int numberOfChunks = (int) Math.ceil( ((double)data.length) / size);
        byte[][] chunks = new byte[numberOfChunks][size];
        int start = 0;
        for (int i = 0; i < chunks.length; i++) {
            int end = start + size;
            chunks[i] = Arrays.copyOfRange(data, start, end);
            start = end;
        }
        return chunks;
    }

    
    /**
     * Example: {1,0,2,0,0} becomes {1,0,2}. An all-zero array becomes empty, and null or empty
     * input is returned as is.
     */
    public static byte[] trimTrailingZeros(byte[] data) {
        if (data == null || data.length == 0) {
            return data;
        }
        int lastNotNull = data.length - 1;
        while (lastNotNull >= 0 && data[lastNotNull] == 0) {
        	lastNotNull--;
        }
        return Arrays.copyOf(data, lastNotNull + 1);
    }
    
    /**
     * Demo mode or empty input returns the value unmasked. Values shorter than 8 go to
     * StringUtils.mask, and if that throws, the per-index rule below is used instead. If that rule
     * also throws, the original value is returned.
     */
    public static String maskSensitive(String value) {
    	if (isDemo() || StringUtils.isEmpty(value)) {
    		return value;
		}
		if ( value.length() < 8 ) {
			try {
				return StringUtils.mask(value);
			} catch (Exception e) {
				Logger.logError(e);
			}
		}

		final String input = value;
		try {
			value = StringUtils.build(new Function<Integer, String>() {
				@Override
				public String apply(Integer t) {
					// For each index: null past the end, the first four and last four characters
					// kept, middle indices 4 to 9 turned into "*", and middle indices from 10 on
					// dropped. For a 14-character value, indices 0–3 and 10–13 stay and indices
					// 4–9 become six stars.
					return input == null || t >= input.length() ? null : (t >= 4 && t < input.length() - 4) ?
							(t > 0 && t < 10 ? "*" : "") : input.substring(t, t + 1);
				}
			});
		}catch(Throwable t){
			Logger.logError(t);
		}
		return value;
    }
}
