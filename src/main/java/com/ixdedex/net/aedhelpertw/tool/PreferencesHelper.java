/*
 * Wraps the default SharedPreferences for the proxy switch, host and port, the background-update
 * switch and the last data and news update times. Every setter commits before returning.
 */
package com.ixdedex.net.aedhelpertw.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixdedex.net.aedhelpertw.activity.NewSettingsActivity;

public class PreferencesHelper {
    public static final String PREF_LAST_UPDATE_TIME = "PREF_LAST_UPDATE_TIME";
    public static final String PREF_LAST_UPDATE_NEWS_TIME = "PREF_LAST_UPDATE_NEWS_TIME";
    // the time (UTC, yyyyMMddHHmmss) up to which the shipped database holds the data
    public static final String SHIPPED_DATA_TIME = "20140601000000";

    private final SharedPreferences preferences;

    public PreferencesHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean loadPreferencesAutoUpdate() {
        // Background updating defaults to on, and proxy use (below) defaults to off.
        return preferences.getBoolean(NewSettingsActivity.KEY_PREF_UPDATE_IN_BACKGROUND, true);
    }

    public boolean loadPreferencesSetProxy() {
        return preferences.getBoolean(NewSettingsActivity.KEY_PREF_PROXY, false);
    }

    public String loadPreferencesproxyHost() {
        // Host and port are kept as strings, empty until set; nothing here parses or checks the
        // port.
        return preferences.getString(NewSettingsActivity.PREF_PROXY_HOST, "");
    }

    public void setPreferencesproxyHost(String host) {
        // commit() writes to disk synchronously, so calling a setter on the UI thread blocks it
        // for the write.
        preferences.edit().putString(NewSettingsActivity.PREF_PROXY_HOST, host).commit();
    }

    public String loadPreferencesproxyPort() {
        return preferences.getString(NewSettingsActivity.PREF_PROXY_PORT, "");
    }

    public void setPreferencesproxyPort(String port) {
        preferences.edit().putString(NewSettingsActivity.PREF_PROXY_PORT, port).commit();
    }

    public String loadPreferencesLastUpdateTime() {
        // A key never written gives SHIPPED_DATA_TIME, the point the shipped database reaches; the
        // news time defaults the same way.
        return preferences.getString(PREF_LAST_UPDATE_TIME, SHIPPED_DATA_TIME);
    }

    public void setPreferencesLastUpdateTime(String time) {
        preferences.edit().putString(PREF_LAST_UPDATE_TIME, time).commit();
    }

    public String loadPreferencesLastUpdateNewsTime() {
        return preferences.getString(PREF_LAST_UPDATE_NEWS_TIME, SHIPPED_DATA_TIME);
    }

    public void setPreferencesLastUpdateNewsTime(String time) {
        preferences.edit().putString(PREF_LAST_UPDATE_NEWS_TIME, time).commit();
    }
}
