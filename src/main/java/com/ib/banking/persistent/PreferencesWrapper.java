/*
 * Wraps one SharedPreferences file with typed getters and synchronous setters, and holds the
 * process-wide BankingPreferences instance. initialize must run before getInstance, which
 * otherwise returns null; a second initialize call is logged and ignored. Each put or remove opens
 * its own editor and calls commit. Every write therefore reaches storage before the call returns,
 * and separate writes are never batched.
 */
package com.ib.banking.persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ib.banking.logging.Logger;

public class PreferencesWrapper {

    /**
     * Holds the subclass instance, set once by initialize and then shared by all callers of
     * getInstance.
     */
    private static BankingPreferences sharedInstance;

    private final SharedPreferences preferences;
    private final Context context;

    public static BankingPreferences getInstance() {
        return sharedInstance;
    }

    public static void initialize(Context context) {
        if(sharedInstance == null){
            sharedInstance = new BankingPreferences(context);
        }else {
            Logger.logError("PreferencesWrapper already initialized");
        }
    }

    /**
     * A null name selects the context's default shared preferences; any other name opens that
     * named file instead.
     */
    public PreferencesWrapper(String name, Context context) {
        this.context = context;
        this.preferences = (name == null) ?
                PreferenceManager.getDefaultSharedPreferences(this.context) :
                this.context.getSharedPreferences(name, Context.MODE_APPEND);
    }

    public String getStringOrNull(String key) {
        return this.preferences.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return this.preferences.getString(key, defaultValue);
    }

    /**
     * Flags read false when their key is absent.
     */
    public boolean getFlag(String key) {
        return getBoolean(key, false);
    }

    public boolean contains(String key){ return this.preferences.contains(key);}
    public boolean getBoolean(String key, boolean defaultValue) {
        return this.preferences.getBoolean(key, defaultValue);
    }

    /**
     * Returns 0 when the key is absent.
     */
    public int getIntOrZero(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return this.preferences.getInt(key, defaultValue);
    }

    private SharedPreferences.Editor openEditor() {
        return this.preferences.edit();
    }

    /**
     * commit blocks the calling thread until the write completes, and its boolean result is
     * ignored.
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = openEditor();
        editor.putString(key, value);
        editor.commit();
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = openEditor();
        editor.remove(key);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = openEditor();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = openEditor();
        editor.putInt(key, value);
        editor.commit();
    }

}
