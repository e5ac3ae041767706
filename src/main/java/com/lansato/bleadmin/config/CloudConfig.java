package com.lansato.bleadmin.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Account settings (key_logined, key_username, key_password) kept in one SharedPreferences file.
 */
public class CloudConfig {
    private static final String PREFS_NAME = "cloud_config";
    private static CloudConfig cloudConfig;

    private CloudConfig() {
    }

    public static synchronized CloudConfig getCloudConfig() {
        if (cloudConfig == null) {
            cloudConfig = new CloudConfig();
        }
        return cloudConfig;
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never stored.
     */
    public String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * Written with commit(): LoginActivity calls System.exit right after storing key_logined.
     */
    public void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * Returns false when the key was never stored.
     */
    public boolean getBoolean(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }
}
