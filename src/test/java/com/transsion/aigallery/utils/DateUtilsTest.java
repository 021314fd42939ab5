package com.transsion.aigallery.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.transsion.aigallery.data.XDate;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** The day headers of the picture grid: today, a day of this week, a date of this year, an older date. */
public class DateUtilsTest {

    private static XDate day(Calendar calendar) {
        return new XDate(calendar.getTimeInMillis());
    }

    @Test
    public void todayAndThisWeekAreNamedOtherDaysDated() {
        Calendar today = Calendar.getInstance();
        assertNull(DateUtils.formatDate(day(today), "en"));

        // another day of this week (Sunday to Saturday) in this month gives "0": the weekday is shown
        Calendar other = (Calendar) today.clone();
        other.add(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 1 : -1);
        if (other.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
            assertEquals("0", DateUtils.formatDate(day(other), "en"));
            assertEquals(other.get(Calendar.DAY_OF_WEEK) - 1, DateUtils.hourOfDay);
        }

        // a day of this year outside this week: month and day
        Calendar earlier = (Calendar) today.clone();
        earlier.add(Calendar.DAY_OF_MONTH, -8);
        if (earlier.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            assertEquals(new SimpleDateFormat("MM/dd").format(earlier.getTime()), DateUtils.formatDate(day(earlier), "en"));
        }

        // another year: with the year, first in Chinese
        Calendar old = (Calendar) today.clone();
        old.add(Calendar.YEAR, -1);
        assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(old.getTime()), DateUtils.formatDate(day(old), "en"));
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(old.getTime()), DateUtils.formatDate(day(old), "zh"));
    }
}
