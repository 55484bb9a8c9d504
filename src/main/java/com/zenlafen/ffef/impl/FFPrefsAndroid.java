/*
 * Reads and writes long and string preferences in the app-private SharedPreferences file
 * "com.zenlafen.ffef". The Context is static and starts as null, so setContext must run before any
 * get or put. Each put commits synchronously before returning.
 */
package com.zenlafen.ffef.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlafen.ffef.FFPrefs;

public class FFPrefsAndroid implements FFPrefs
{
    /**
     * Shared by every instance, so one setContext call serves them all.
     */
    private static Context context = null;

    public static void setContext(Context appContext)
    {
        context = appContext;
    }

    public long getLong(String prefName, long defaultValue)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.zenlafen.ffef", Context.MODE_PRIVATE);
        return prefs.getLong(prefName, defaultValue);
    }

    public void putLong(String prefName, long longValue)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.zenlafen.ffef", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(prefName, longValue);
        // commit writes to disk before returning, rather than applying in the background.
        editor.commit();
    }

    public String getString(String prefName, String defaultValue)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.zenlafen.ffef", Context.MODE_PRIVATE);
        return prefs.getString(prefName, defaultValue);
    }

    public void putString(String prefName, String stringValue)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.zenlafen.ffef", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(prefName, stringValue);
        editor.commit();
    }
}
