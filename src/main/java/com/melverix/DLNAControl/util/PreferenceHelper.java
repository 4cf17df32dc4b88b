/*
 * Wraps the private "config" SharedPreferences file behind one lazily created shared instance. Its
 * typed getters return the given default when a key is absent, and its putters write each value
 * with commit. Every caller in this code goes through getInstance, so they all read and write the
 * same file.
 */
package com.melverix.DLNAControl.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    static volatile PreferenceHelper instance;
    private Context context;
    private SharedPreferences prefs;

    public PreferenceHelper(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field creates the instance only once. The context
     * passed on later calls is ignored, so the first caller's context is the one kept.
     */
    public static PreferenceHelper getInstance(Context context) {
        if(PreferenceHelper.instance == null) {
            synchronized (PreferenceHelper.class) {
                if(PreferenceHelper.instance == null) {
                    PreferenceHelper.instance = new PreferenceHelper(context);
                }
            }
        }

        return PreferenceHelper.instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return this.prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // commit blocks the calling thread until the write is stored, and its boolean result is
        // dropped; the same holds for every putter below.
        this.prefs.edit().putBoolean(key, value).commit();
    }

    public String getString(String key, String defValue) {
        return this.prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        this.prefs.edit().putString(key, value).commit();
    }

    public Long getLong(String key, Long defValue) {
        return this.prefs.getLong(key, defValue);
    }

    public void putLong(String key, Long value) {
        this.prefs.edit().putLong(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return this.prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        this.prefs.edit().putInt(key, value).commit();
    }
}
