/*
 * Checks that both preference stores, the standard one and the Android one backed by the
 * Robolectric application context, return the long and string values put into them and return the
 * supplied default for a key never written. Keys get a nanoTime suffix, so values left by earlier
 * runs cannot satisfy the checks.
 */
package com.zenlafen.ffef.impl;

import static org.junit.Assert.assertEquals;

import com.zenlafen.ffef.FFPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FFPrefsTest {

    private static void putThenGet(FFPrefs prefs) {
        String name = "test." + System.nanoTime();
        prefs.putLong(name + ".long", 42L);
        prefs.putString(name + ".string", "value");
        assertEquals(42L, prefs.getLong(name + ".long", -1L));
        assertEquals("value", prefs.getString(name + ".string", "none"));
        assertEquals(-1L, prefs.getLong(name + ".never", -1L));
        assertEquals("none", prefs.getString(name + ".never", "none"));
    }

    @Test
    public void standardPrefsGiveBackWhatWasPut() {
        putThenGet(new FFPrefsStandard());
    }

    @Test
    public void androidPrefsGiveBackWhatWasPut() {
        FFPrefsAndroid.setContext(RuntimeEnvironment.getApplication());
        putThenGet(new FFPrefsAndroid());
    }
}
