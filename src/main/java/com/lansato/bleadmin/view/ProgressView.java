/*
 * Builds a vertical, centered column with an indeterminate spinner above white text on a dark
 * translucent background; setText changes only the text.
 */
package com.lansato.bleadmin.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a text under it, the content of LoginActivity's progress dialog.
 */
public class ProgressView extends LinearLayout {

    private TextView textView;

    public ProgressView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 16 dp in pixels: at density 2 the padding is 32 pixels on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(Color.parseColor("#cc000000"));
        addView(new ProgressBar(context));
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        addView(textView);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
