package com.lansato.bleadmin.view.pulltorefresh;

import android.content.Context;

/**
 * Keeps the last refresh time text in SharedPreferences, so it is kept across runs.
 */
public class RefreshTime {

    private static final String PREF_NAME = "refresh_time";
    private static final String KEY_TIME = "time";

    public static String getRefreshTime(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(KEY_TIME, "");
    }

    public static void setRefreshTime(Context context, String time) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(KEY_TIME, time).apply();
    }
}
