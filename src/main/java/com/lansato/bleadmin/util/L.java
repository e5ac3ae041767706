/*
 * Forwards error and warning messages, with their tag unchanged, to android.util.Log.
 */
package com.lansato.bleadmin.util;

import android.util.Log;

/**
 * Short names for android.util.Log.
 */
public class L {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
