package com.peldatec.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Date helpers: comparing, counting elapsed time, day boundaries and parsing.
 */
public final class DateUtil {

    public static final int MINUTES_IN_A_DAY = 24 * 60;

    private DateUtil() {
    }

    /**
     * True when both dates are null, or both are set and fall in the same second. Dates read back
     * from the database carry no milliseconds, so a date is compared to the second.
     */
    public static boolean isEqual(Date first, Date second) {
        if (first == null || second == null) {
            return first == second;
        }
        return Math.floorDiv(first.getTime(), 1000L) == Math.floorDiv(second.getTime(), 1000L);
    }

    /**
     * True when both dates are null, or both are set and read the same in the given format, e.g.
     * with a date-only format two times of the same day are equal.
     */
    public static boolean isEqual(Date first, Date second, DateFormat format) {
        if (first == null || second == null) {
            return first == second;
        }
        return format.format(first).equals(format.format(second));
    }

    /**
     * Whole units of the given Calendar field from start to end, counted on the calendar: for
     * {@link Calendar#DAY_OF_MONTH} the number of midnights passed, so two times of the same day
     * give 0 and today to tomorrow gives 1 whatever the hours. Negative when end is before start.
     *
     * @param field a Calendar field: YEAR, MONTH, WEEK_OF_YEAR, DAY_OF_MONTH (or DATE,
     *              DAY_OF_YEAR, DAY_OF_WEEK), HOUR_OF_DAY (or HOUR), MINUTE, SECOND or MILLISECOND
     */
    public static int elapsed(Date start, Date end, int field) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDateTime from = LocalDateTime.ofInstant(start.toInstant(), zone);
        LocalDateTime to = LocalDateTime.ofInstant(end.toInstant(), zone);
        switch (field) {
            case Calendar.YEAR:
                return (int) ChronoUnit.YEARS.between(from.toLocalDate().withDayOfYear(1), to.toLocalDate().withDayOfYear(1));
            case Calendar.MONTH:
                return (int) ChronoUnit.MONTHS.between(from.toLocalDate().withDayOfMonth(1), to.toLocalDate().withDayOfMonth(1));
            case Calendar.WEEK_OF_YEAR:
            case Calendar.WEEK_OF_MONTH:
                return (int) (ChronoUnit.DAYS.between(from.toLocalDate(), to.toLocalDate()) / 7);
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_YEAR:
            case Calendar.DAY_OF_WEEK:
            case Calendar.DAY_OF_WEEK_IN_MONTH:
                return (int) ChronoUnit.DAYS.between(from.toLocalDate(), to.toLocalDate());
            case Calendar.HOUR:
            case Calendar.HOUR_OF_DAY:
                return (int) ChronoUnit.HOURS.between(from.truncatedTo(ChronoUnit.HOURS), to.truncatedTo(ChronoUnit.HOURS));
            case Calendar.MINUTE:
                return (int) ChronoUnit.MINUTES.between(from.truncatedTo(ChronoUnit.MINUTES), to.truncatedTo(ChronoUnit.MINUTES));
            case Calendar.SECOND:
                return (int) ChronoUnit.SECONDS.between(from.truncatedTo(ChronoUnit.SECONDS), to.truncatedTo(ChronoUnit.SECONDS));
            case Calendar.MILLISECOND:
                return (int) (end.getTime() - start.getTime());
            default:
                throw new IllegalArgumentException("Unsupported calendar field: " + field);
        }
    }

    /**
     * As {@link #elapsed(Date, Date, int)}, for calendars.
     */
    public static int elapsed(Calendar start, Calendar end, int field) {
        return elapsed(start.getTime(), end.getTime(), field);
    }

    /**
     * Midnight at the start of the date's day.
     */
    public static Date getStartOfDay(Date date) {
        LocalDate day = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate();
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The last millisecond of the date's day (23:59:59.999), so that a search up to this date
     * includes the whole day. Null gives null, for a search without that bound.
     */
    public static Date getEndOfDay(Date date) {
        if (date == null) {
            return null;
        }
        LocalDate day = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toLocalDate();
        return new Date(day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1);
    }

    /**
     * Sets the calendar to midnight at the start of its day.
     */
    public static void setMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Reads a date as a SQL date: "yyyy-MM-dd", or else any text {@link Util#parse(String)}
     * accepts.
     *
     * @throws ParseException when the text is not a date
     */
    public static java.sql.Date parseSqlDate(String text) throws ParseException {
        String value = text == null ? "" : text.trim();
        try {
            return java.sql.Date.valueOf(value);
        }
        catch (IllegalArgumentException e) {
            return new java.sql.Date(Util.parse(value).getTime());
        }
    }

    /**
     * Parses the text with the format; empty when the text is null, blank or not in the format.
     */
    public static Optional<Date> tryParseDate(FastDateFormat format, String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(format.parse(text.trim()));
        }
        catch (ParseException e) {
            return Optional.empty();
        }
    }

    /**
     * The date in the format; null for a null date.
     */
    public static String formatDate(FastDateFormat format, Date date) {
        return date == null ? null : format.format(date);
    }
}
