/*
 * Holds a calendar date next to the timestamp it came from: year, a 1-based month, day, and a
 * weekday with 0 for Sunday. Dates can be compared by calendar day or by exact timestamp. Dates
 * built from a timestamp are split by one shared Calendar in the time zone it got when created.
 */
package com.transsion.aigallery.data;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class XDate {
    /**
     * Shared by all instances; Calendar is mutable, so the timestamp constructor locks on it while
     * reading fields.
     */
    private static final Calendar CALENDAR = Calendar.getInstance();

    public int year;
    public int month;
    public int day;
    public int weekday;//，表示周几，0代表星期天。
    public long timestamp = 0;
    private String label;

    public XDate(int year, int month, int day, int weekday, long timestamp) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.weekday = weekday;
        this.timestamp = timestamp;
    }

    public XDate(long timestamp) {
        // Example: a timestamp on a Sunday in March gives month 3, since MONTH counts from 0, and
        // weekday 0, since DAY_OF_WEEK runs 1 to 7. If anything throws, the date fields stay 0 but
        // timestamp is still set.
        synchronized (CALENDAR) {
            try {
                final Date date = new Date(timestamp);
                CALENDAR.setTime(date);
                this.year = CALENDAR.get(Calendar.YEAR);
                this.month = CALENDAR.get(Calendar.MONTH) + 1;
                this.day = CALENDAR.get(Calendar.DAY_OF_MONTH);
                this.weekday =CALENDAR.get(Calendar.DAY_OF_WEEK)-1;
            }catch(Exception ex){
                Log.e("AiGallery/XDate","<XDate>: [ERROR] timestamp="+timestamp+", Exception: "+ex);
                ex.printStackTrace();
            }
        }
        this.timestamp = timestamp;
    }

    public XDate(XDate date) {
        this.year = date.year;
        this.month = date.month;
        this.day = date.day;
        this.timestamp = date.timestamp;
        this.label = date.label;
        this.weekday = date.weekday;
    }

    /**
     * Ignores time of day, so two timestamps on the same calendar day compare as 0; returns -1, 0
     * or 1.
     */
    public static int compareDate(XDate date1, XDate date2) {
        if (date1.year == date2.year) {
            if (date1.month == date2.month) {
                if (date1.day == date2.day) {
                    return 0;
                } else if (date1.day < date2.day) {
                    return -1;
                } else {
                    return 1;
                }
            } else if (date1.month < date2.month) {
                return -1;
            } else {
                return 1;
            }
        } else if (date1.year < date2.year) {
            return -1;
        } else {
            return 1;
        }
    }

    public static int compareTimestamp(XDate date1, XDate date2) {
        if (date1.timestamp == date2.timestamp) {
            return 0;
        } else if (date1.timestamp < date2.timestamp) {
            return -1;
        } else {
            return 1;
        }
    }
}
