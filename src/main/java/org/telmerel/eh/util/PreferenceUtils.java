/*
 * Static helpers that write, read and remove string entries in the default shared preferences,
 * logging the key, plus the value for writes and reads, while DEBUG is true.
 */
package org.telmerel.eh.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

public class PreferenceUtils {

    public static final String PREFERENCE_KEY_SHOULD_SHOW_ALERT =
            "org.telmerel.eh.util.PreferenceUtils.should_show_alert";

    private static final boolean DEBUG = true;
    private static final String TAG = PreferenceUtils.class.getSimpleName();

    public static void putString(final Context mContext, final String key, final String value) {
        if(DEBUG) Log.d(TAG,"putString() -> Key: "+key +" value: "+value );
        // apply() updates the in-memory preferences at once and saves to disk asynchronously, so a
        // later getString already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString(key, value).apply();

    }

    public static String getString(final Context mContext, final String key) {
        // A missing key returns null.
        String value = PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, null);
        if(DEBUG) Log.d(TAG,"getString() -> key: "+key+" value: "+value);
        return value;
    }

    public static void deleteValue(final Context mContext,final String key) {
        if(DEBUG) Log.d(TAG,"deleteValue() -> key: "+key);
        // Removing an absent key changes nothing.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove(key).apply();

    }

}
