/*
 * Implements the same preference contract on the java.util.prefs user node for the FFPrefs
 * package. Each put syncs to the backing store at once, and a sync failure is printed and rethrown
 * unchecked.
 */
package com.zenlafen.ffef.impl;

import com.zenlafen.ffef.FFPrefs;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class FFPrefsStandard implements FFPrefs
{
    /**
     * Created when the class loads and shared by all instances.
     */
    private static Preferences prefs = Preferences.userNodeForPackage(FFPrefs.class);

    public long getLong(String prefName, long defaultValue)
    {
        return prefs.getLong(prefName, defaultValue);
    }

    public void putLong(String prefName, long longValue)
    {
        prefs.putLong(prefName, longValue);
        try
        {
            prefs.sync();
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace();
            // Wraps the checked exception so putLong keeps the FFPrefs signature.
            throw new RuntimeException(e);
        }
    }

    public String getString(String prefName, String defaultValue)
    {
        return prefs.get(prefName, defaultValue);
    }

    public void putString(String prefName, String stringValue)
    {
        prefs.put(prefName, stringValue);
        try
        {
            prefs.sync();
        }
        catch (BackingStoreException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
