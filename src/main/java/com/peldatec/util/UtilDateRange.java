/*
 * Turns a range name into its first and last day, counted from today, and then into java.util.Date
 * instants in the system default time zone. Both public methods call getRange with a fresh
 * LocalDate.now(). A pair of calls made across midnight can therefore describe two different days.
 * getRange does all the calendar arithmetic and returns a two-element array of first and last day,
 * or null.
 */
package com.peldatec.util;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The dates of the named date ranges that report parameters offer, counted from today: "Today",
 * "Yesterday", "This Week", "Last Week", "Week to Date", "This Month", "Last Month", "Month to
 * Date", "This Quarter", "Last Quarter", "Quarter to Date", "This Year", "Last Year", "Year to
 * Date" and "Last N Days" (e.g. "Last 30 Days", today included). Names are matched ignoring
 * letter case and spaces. A range starts at midnight of its first day and ends at the last
 * millisecond of its last day. Weeks start on the first day of the week of the default locale.
 * <p>
 * "All", an empty name and unknown names have no dates: both methods return null, and the caller
 * uses its own widest range.
 */
public final class UtilDateRange {

    /**
     * This is matched against the name after spaces are removed and the name is lower-cased, so
     * "Last 7 Days" becomes "last7days". The final s is optional, so "last1day" matches too.
     */
    private static final Pattern LAST_DAYS = Pattern.compile("last(\\d+)days?");

    private UtilDateRange() {
    }

    /**
     * The first instant of the named range; null when the name has no dates.
     */
    public static Date getFromDate(String rangeName) {
        LocalDate[] range = getRange(rangeName, LocalDate.now());
        return range == null ? null : toDate(range[0], LocalTime.MIDNIGHT);
    }

    /**
     * The last instant of the named range; null when the name has no dates.
     */
    public static Date getToDate(String rangeName) {
        LocalDate[] range = getRange(rangeName, LocalDate.now());
        return range == null ? null : toDate(range[1], LocalTime.MAX);
    }

    /**
     * LocalTime.MAX is 23:59:59.999999999. Date.from keeps only whole milliseconds, so the end
     * instant becomes the last millisecond of the day.
     */
    private static Date toDate(LocalDate day, LocalTime time) {
        return Date.from(day.atTime(time).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The first and last day of the named range.
     */
    private static LocalDate[] getRange(String rangeName, LocalDate today) {
        if (rangeName == null) {
            return null;
        }
        // Removing all whitespace before the switch lets "This  Week", "this week" and "THISWEEK"
        // reach the same case.
        String name = rangeName.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
        // previousOrSame keeps today when today already is the locale's first day of the week.
        // Otherwise it steps back to the most recent such day.
        DayOfWeek firstDay = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
        LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(firstDay));
        LocalDate monthStart = today.withDayOfMonth(1);
        // Integer division maps months 1–3 to 1, 4–6 to 4, 7–9 to 7 and 10–12 to 10. For example,
        // in August (8 - 1) / 3 = 2 and 2 * 3 + 1 = 7, so the quarter starts on 1 July.
        LocalDate quarterStart = today.withMonth(((today.getMonthValue() - 1) / 3) * 3 + 1).withDayOfMonth(1);
        LocalDate yearStart = today.withDayOfYear(1);
        switch (name) {
            case "today":
                return new LocalDate[]{today, today};
            case "yesterday":
                return new LocalDate[]{today.minusDays(1), today.minusDays(1)};
            case "thisweek":
                return new LocalDate[]{weekStart, weekStart.plusDays(6)};
            case "lastweek":
                // Last week runs from one week before this week's start to the day before it,
                // which is always seven days.
                return new LocalDate[]{weekStart.minusWeeks(1), weekStart.minusDays(1)};
            case "weektodate":
                return new LocalDate[]{weekStart, today};
            case "thismonth":
                // The month end is taken as the day before the next month's first day. This
                // handles 28-, 29-, 30- and 31-day months alike, so a leap February ends on the
                // 29th.
                return new LocalDate[]{monthStart, monthStart.plusMonths(1).minusDays(1)};
            case "lastmonth":
                return new LocalDate[]{monthStart.minusMonths(1), monthStart.minusDays(1)};
            case "monthtodate":
                return new LocalDate[]{monthStart, today};
            case "thisquarter":
                return new LocalDate[]{quarterStart, quarterStart.plusMonths(3).minusDays(1)};
            case "lastquarter":
                // Going back three months from a quarter start stays on the 1st. In January's
                // quarter this gives 1 October to 31 December of the previous year.
                return new LocalDate[]{quarterStart.minusMonths(3), quarterStart.minusDays(1)};
            case "quartertodate":
                return new LocalDate[]{quarterStart, today};
            case "thisyear":
                return new LocalDate[]{yearStart, yearStart.plusYears(1).minusDays(1)};
            case "lastyear":
                return new LocalDate[]{yearStart.minusYears(1), yearStart.minusDays(1)};
            case "yeartodate":
                return new LocalDate[]{yearStart, today};
            default:
                Matcher lastDays = LAST_DAYS.matcher(name);
                if (lastDays.matches()) {
                    int days = Integer.parseInt(lastDays.group(1));
                    // Zero days gives null, the same as an unknown name.
                    if (days > 0) {
                        // Today counts as one of the N days, so "Last 30 Days" starts 29 days back
                        // and "Last 1 Day" is today alone.
                        return new LocalDate[]{today.minusDays(days - 1L), today};
                    }
                }
                return null;
        }
    }
}
