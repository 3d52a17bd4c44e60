package com.pelvitec.client.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The Class PreferenceStore.
 */
public final class PreferenceStore {

    /** The instance. */
    private static PreferenceStore instance;

    /** The preferences. */
    private SharedPreferences preferences;

    /**
     * Instantiates a new preference store.
     * 
     * @param context the context
     */
    private PreferenceStore(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Gets the single instance of PreferenceStore.
     * 
     * @return single instance of PreferenceStore
     */
    private static PreferenceStore getInstance() {
        if (instance == null)
            instance = new PreferenceStore(AppContext.appContext);
        return instance;
    }

    /**
     * Gets the int.
     * 
     * @param preference the preference
     * @param defValue the def value
     * @return the int
     */
    public static Integer getInt(String preference, Integer defValue) {
        return getInstance().preferences.getInt(preference, defValue);
    }

    /**
     * Gets the long.
     * 
     * @param preference the preference
     * @param defValue the def value
     * @return the long
     */
    public static Long getLong(String preference, Long defValue) {
        return getInstance().preferences.getLong(preference, defValue);
    }

    /**
     * Gets the string.
     * 
     * @param preference the preference
     * @param defValue the def value
     * @return the string
     */
    public static String getString(String preference, String defValue) {
        return getInstance().preferences.getString(preference, defValue);
    }

    /**
     * Put boolean.
     * 
     * @param preference the preference
     * @param value the value
     */
    public static void putBoolean(String preference, boolean value) {
        SharedPreferences.Editor editor = getInstance().preferences.edit();
        editor.putBoolean(preference, value);
        editor.commit();
    }

    /**
     * Gets the boolean.
     * 
     * @param preference the preference
     * @return the boolean
     */
    public static boolean getBoolean(String preference) {
        return getInstance().preferences.getBoolean(preference, false);
    }

    /**
     * Put long.
     * 
     * @param preference the preference
     * @param value the value
     */
    public static void putLong(String preference, Long value) {
        SharedPreferences.Editor editor = getInstance().preferences.edit();
        editor.putLong(preference, value);
        editor.commit();
    }

    /**
     * Put string.
     * 
     * @param preference the preference
     * @param value the value
     */
    public static void putString(String preference, String value) {
        SharedPreferences.Editor editor = getInstance().preferences.edit();
        editor.putString(preference, value);
        editor.commit();
    }

}
