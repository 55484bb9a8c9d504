package com.zenlafen.ffef;

/**
 * Named preference values, kept by FFPrefsStandard on the desktop and FFPrefsAndroid on Android.
 */
public interface FFPrefs {
    long getLong(String prefName, long defaultValue);

    void putLong(String prefName, long longValue);

    String getString(String prefName, String defaultValue);

    void putString(String prefName, String stringValue);
}
