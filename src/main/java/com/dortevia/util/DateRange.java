/*
 * Holds an immutable pair of dates, copied on the way in and out so callers cannot change a stored
 * range; either end may be null. getFirstDate and getLastDate build new boundary dates on each
 * call, in the JVM's default time zone.
 */
package com.dortevia.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A span of dates, from a start to an end date (both included), e.g. the date tracking values a
 * search accepts. The first and last dates bound a span that is open at either end; both lie
 * within the dates the database can store.
 */
public class DateRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Date startDate;
    private final Date endDate;

    public DateRange(Date startDate, Date endDate) {
        // Copying here means later changes to the caller's Date objects do not move the range.
        this.startDate = startDate == null ? null : new Date(startDate.getTime());
        this.endDate = endDate == null ? null : new Date(endDate.getTime());
    }

    public Date getStartDate() {
        return startDate == null ? null : new Date(startDate.getTime());
    }

    public Date getEndDate() {
        return endDate == null ? null : new Date(endDate.getTime());
    }

    /**
     * The start of a span with no start: January 1, 1000, 00:00.
     */
    public static Date getFirstDate() {
        // Uses the default time zone, so the resulting instant depends on where the JVM runs; a
        // new Date is returned on each call.
        Calendar calendar = new GregorianCalendar(1000, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The end of a span with no end: December 31, 3999, 23:59:59.999.
     */
    public static Date getLastDate() {
        Calendar calendar = new GregorianCalendar(3999, Calendar.DECEMBER, 31, 23, 59, 59);
        // Setting the milliseconds to 999 makes the bound cover the whole last second, so a value
        // at 23:59:59.500 still falls inside.
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
}
