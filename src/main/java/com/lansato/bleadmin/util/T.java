package com.lansato.bleadmin.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short name for a short Toast.
 */
public class T {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
