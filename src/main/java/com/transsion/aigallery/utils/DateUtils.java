/*
 * Turns an XDate into a short label relative to today, and formats timestamps as full date-time
 * text. formatDate copies the date's fields into static fields and gets the day-of-month bounds of
 * the current week through getDayOfMonth. It then picks the label by comparing the date with the
 * current calendar. Because the results live in shared statics, concurrent calls overwrite each
 * other.
 */
package com.transsion.aigallery.utils;

import android.content.Context;

import com.transsion.aigallery.data.XDate;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static int year;
    public static int month;
    public static int day;
    public static int hourOfDay;
    private static int weekStartDay = Calendar.SUNDAY;
    private static int weekEndDay = Calendar.SATURDAY;
    private static int weekStartDate;
    private static int weekEndDate;
    private static String dateText;
    /**
     * Uses fixed medium date and time styles with Locale.CHINA conventions, whatever the device
     * language; used by formatDateTime.
     */
    private static final DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.CHINA);
    public static long timestamp = 0L;

    public static String formatDate(XDate date, String currentLanguage) {
        timestamp = date.timestamp;
        year = date.year;
        month = date.month;
        day = date.day;
        hourOfDay = date.weekday;
        // Both bounds are days of the month within the current week, so they can come from
        // adjacent months, e.g. start 29 and end 4 when the week crosses a month boundary.
        weekStartDate = getDayOfMonth(weekStartDay);
        weekEndDate = getDayOfMonth(weekEndDay);

        Calendar cal=Calendar.getInstance();
        int curYear = cal.get(Calendar.YEAR);
        int curMonth = cal.get(Calendar.MONTH) + 1;
        int curDay = cal.get(Calendar.DAY_OF_MONTH);

        // Today yields null, another date in the current week yields "0", and other dates this
        // year yield MM/dd text.
        if (curYear == year) {
            if (curMonth == month && day == curDay) {
                dateText = null;
            } else if (curMonth == month) { //in week
                // Within the same month, a day between the two bounds is in this week; with start
                // 12 and end 18, day 15 gives "0".
                if (day >= weekStartDate && day <= weekEndDate) {
                    dateText = "0";
                } else if (weekEndDate < weekStartDate) {
                    // the current week spans two months
                    if (day >= weekStartDate) {
                        // With start 29 and end 4, days 29 to 31 and days 1 to 4 both count as
                        // this week, while day 10 falls through to MM/dd.
                        dateText = "0";
                    } else if (day <= weekEndDate && day <= weekStartDate){
                        dateText = "0";
                    } else {
                        dateText = new SimpleDateFormat("MM/dd").format(timestamp);
                    }
                } else {
                    dateText = new SimpleDateFormat("MM/dd").format(timestamp);
                }
            } else {
                dateText = new SimpleDateFormat("MM/dd").format(timestamp);
            }
        } else if (curYear != year) {
            // Dates in other years include the year: yyyy/MM/dd when the language code is exactly
            // "zh", and MM/dd/yyyy otherwise, including for a null language.
            if (currentLanguage != null && currentLanguage.equals("zh")) {
                dateText = new SimpleDateFormat("yyyy/MM/dd").format(timestamp);
            } else {
                dateText = new SimpleDateFormat("MM/dd/yyyy").format(timestamp);
            }
        }


        return dateText;
    }
    public static int getDayOfMonth(int DayOfWeek) {
        // Moves a calendar for now to the given weekday within the current week; setting
        // DAY_OF_WEEK can cross into the previous or next month. Example: today is Wednesday the
        // 15th with a Sunday week start, so SUNDAY gives 12 and SATURDAY gives 18.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        int thisWeek = cal.get(Calendar.WEEK_OF_MONTH);
        cal.set(Calendar.WEEK_OF_MONTH, thisWeek);
        cal.set(Calendar.DAY_OF_WEEK, DayOfWeek);
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public static String formatDateTime(long timeInMillis) {
        return dateTimeFormat.format(new Date(timeInMillis));
    }

    public static String formatFullDateTime(Context context, XDate date) {
        // Uses the LONG date and MEDIUM time styles in the context's configured locale, unlike the
        // fixed locale of formatDateTime.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM,
                context.getResources().getConfiguration().locale).format(
                new Date(date.timestamp));
    }
}
