/*
 * Keeps the chosen language code in default shared preferences, applies it to a context's
 * resources, reads translated UI strings from the database and reports text direction.
 * setApplicationLanguage writes the "language" key, and getApplicationLanguage and the log in
 * getText read it with en_US as default. applyApplicationLanguage turns the stored code into a
 * Locale, so a new language reaches a context's resources only once it is called after the code is
 * set. The previous entries language is kept under a separate key.
 */
package org.telmerel.eh.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

import java.util.Locale;

import org.telmerel.eh.R;
import org.telmerel.eh.dao.DatabaseHelper;

public class LanguageUtil {
    private static final String TAG = "LanguageUtil";
    private static final boolean DEBUG = true;

    /**
     * A missing or empty translation is logged with the current language but still returned, so
     * callers may get null, which string concatenation writes as "null".
     */
    public static String getText(Context ctx, String key) {
        String trans = DatabaseHelper.getHelper(ctx).getTranslationDao().getTranslation(key);
        if (trans == null || trans.isEmpty())
            Log.e(TAG, "Message " + key + " missing in language " + PreferenceManager.getDefaultSharedPreferences(ctx).getString("language", "en_US"));
        return trans;
    }

    public static String getApplicationLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("language", "en_US");
    }

    public static void setApplicationLanguage(Context context, String lang) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language", lang).apply();
    }

    public static void setEntriesPreviousLanguage(Context context, String lang) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("entriesPreviousLanguage", lang).apply();
    }

    /**
     * Has the same en_US default as the application language, but is stored under its own key.
     */
    public static String getEntriesPreviousLanguage(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("entriesPreviousLanguage", "en_US");
    }

    /**
     * Applies the stored application language to the context's resources.
     */
    public static void applyApplicationLanguage(Context context) {
        String strLanguage = getApplicationLanguage(context);
        // Stored codes such as en_US are split at "_" into language and country; ar_SA is reduced
        // to the language alone.
        strLanguage = strLanguage.replace("ar_SA", "ar");
        // Only the first two parts are used, so a code such as x_Y_Z gives language x and country
        // Y.
        String[] parts = strLanguage.split("_");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        // Also sets the JVM-wide default locale, which isRTL relies on below when it reads the
        // display name.
        Locale.setDefault(locale);
        // Works on a copy of the current configuration, so only the locale and layout direction
        // change.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }

        // From API 17 on, the layout direction follows the locale. Below that, right-to-left
        // languages only trigger the alert, and only when the alert flag is set and the context is
        // an Activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        } else if (isRTL(locale)
                && !TextUtils.isEmpty(
                PreferenceUtils.getString(context.getApplicationContext(),
                        PreferenceUtils.PREFERENCE_KEY_SHOULD_SHOW_ALERT))
                && context instanceof Activity) {
            // currently in pre-JB-MR1 devices no RTL languages are supported
            // show a warning the first time
            PreferenceUtils.deleteValue(context.getApplicationContext(),
                    PreferenceUtils.PREFERENCE_KEY_SHOULD_SHOW_ALERT);
            // The flag is deleted before the dialog is shown, so the dialog appears at most once
            // until the flag is set again.
            new AlertDialog.Builder(context)
                    .setMessage(context.getString(R.string.error_orientation_not_supported))
                    .setPositiveButton(context.getString(android.R.string.ok), (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .setCancelable(false)
                    .create()
                    .show();

        }

        context.getResources().updateConfiguration(configuration, null);
    }

    /**
     * Helper code for determining whether a given {@link java.util.Locale} is
     * Right-to-Left or Left-To-Right. This uses the directionality of the locale
     * name, computed using Java Character direction.
     */
    public static boolean isRTL(Locale locale) {
        // Only the first character of the display name is tested, and that name is written in the
        // default locale. Because applyApplicationLanguage sets the default to this locale first,
        // an Arabic locale is named in Arabic script and counts as right-to-left.
        final int directionality = Character
                .getDirectionality(locale.getDisplayName().charAt(0));
        final boolean rtl = (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC);
        if (DEBUG) {
            Log.d(TAG, "isRTL() -> " + locale.getDisplayLanguage()
                    + " directionality: " + directionality + " is RTL: " +
                    rtl
            );
        }
        return rtl;
    }

    // check if locale is RTL or LTR base on layout direction
    public static boolean isRTL(Context context) {
        // Below API 17 this always returns false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                context.getResources().getConfiguration().getLayoutDirection()
                        == View.LAYOUT_DIRECTION_RTL;
    }

    // check if view from context is RTL or LTR base on layout direction
    public static boolean isRTL(View view) {
        // A null view counts as left-to-right.
        return view != null &&
                ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }
}
