package com.lansato.bleadmin.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Formats date with a SimpleDateFormat pattern, e.g. "yyyy年MM月dd日".
     */
    public static String convert(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return format.format(date);
    }
}
