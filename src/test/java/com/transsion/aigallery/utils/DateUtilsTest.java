/*
 * Checks DateUtils.formatDate's day headers: null for today, "0" for another day this week, and a
 * locale-ordered date for an old day.
 */
package com.transsion.aigallery.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.transsion.aigallery.data.XDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Day headers of the Pictures tab: today, a day of this week, else a date. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    @Test
    public void headerTextIsNullForTodayZeroThisWeekAndADateOtherwise() {
        long now = System.currentTimeMillis();
        assertNull(DateUtils.formatDate(new XDate(now), "en"));

        Calendar sameWeek = Calendar.getInstance();
        // Picks Sunday, or Monday when today is Sunday, so the day is in this Calendar week but is
        // not today.
        sameWeek.set(Calendar.DAY_OF_WEEK, sameWeek.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                ? Calendar.MONDAY : Calendar.SUNDAY);
        // Only checked when that day is in the current month.
        if (sameWeek.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)) {
            assertEquals("0", DateUtils.formatDate(new XDate(sameWeek.getTimeInMillis()), "en"));
        }

        long old = new GregorianCalendar(2001, Calendar.MARCH, 4, 12, 0).getTimeInMillis();
        // English orders month/day/year, Chinese year/month/day.
        assertEquals("03/04/2001", DateUtils.formatDate(new XDate(old), "en"));
        assertEquals("2001/03/04", DateUtils.formatDate(new XDate(old), "zh"));
    }
}
