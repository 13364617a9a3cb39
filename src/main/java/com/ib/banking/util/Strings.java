/*
 * Holds the application Resources for static string lookup. init must run first; it keeps the
 * first Resources it receives, and later calls change nothing.
 */
package com.ib.banking.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.ib.banking.app.BankingApp;

public class Strings {
	
	private static Resources resources;
	
	public static void init(Context context) {
		Log.d("aBetting", "L.initInstance()");
		if ( resources == null ) {
			resources = context.getResources();
		}
	}
	
	public static String getString(int id) {
		if (resources == null) {
            // Before init, a lookup returns an empty string while the app restores from a kill and
            // throws IllegalStateException otherwise.
            if (!BankingApp.getInstance().isRestoreFromKill()) {
                throwNotInitialized("L.getString()");
            }
            return "";
        }
		return resources.getString(id);
	}
	
	protected static void throwNotInitialized(String source) {
		IllegalStateException e = new IllegalStateException("Resources are not initilized.");
		Log.e("aBetting", source + ": not initialized", e);
		throw e;		
	}
}
