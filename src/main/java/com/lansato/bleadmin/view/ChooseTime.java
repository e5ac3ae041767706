/*
 * Shows a DatePicker in a focusable white popup that starts on the day of the given time in the
 * default time zone, and turns the picked day into a millisecond time for the broadcast.
 */
package com.lansato.bleadmin.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.lansato.bleadmin.R;

import java.util.Calendar;

/**
 * A date popup. Its confirm button broadcasts com.lansato.bleadmin.data.ACTION_SETTING_TIME with
 * the long extra set_time, the chosen day at 00:00 local time, and closes the popup.
 */
public class ChooseTime extends PopupWindow {

    public ChooseTime(final Activity activity, long millis) {
        super(LayoutInflater.from(activity).inflate(R.layout.view_choose_time, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background plus the outside-touchable flag lets a touch outside the popup close it.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);

        final DatePicker datePicker = (DatePicker) getContentView().findViewById(R.id.datePicker);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        getContentView().findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar day = Calendar.getInstance();
                // Clearing drops the current time of day and the milliseconds, so the result is
                // midnight local time rather than the moment of the tap.
                day.clear();
                day.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                Intent intent = new Intent("com.lansato.bleadmin.data.ACTION_SETTING_TIME");
                intent.putExtra("set_time", day.getTimeInMillis());
                activity.sendBroadcast(intent);
                dismiss();
            }
        });
    }
}
