/*
 * Converts between epoch milliseconds and a year and month, using the default Calendar and time
 * zone.
 */
package com.alnoro.wrenda.commonlibrary.tools.support;

import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static Pair<Integer, Integer> getMonthAndYear (long timeInMills) {
        Date date = new Date (timeInMills);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January is 0 and the month in the pair ranges from 0 to
        // 11.
        int month = c.get(Calendar.MONTH);
        return new Pair<>(year, month);
    }

    public static Date calculateDateByYearAndMonth (int year, int month) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Builds text such as year-3-1, and MM parses 3 as March, so here the month is one-based.
        // A failed parse is logged and null is returned.
        String dateStr = String.format(Locale.ENGLISH, "%d-%d-%d", year, month, 1);
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }
}
