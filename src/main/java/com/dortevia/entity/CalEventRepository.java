/*
 * Queries calendar events by building JPQL conditions only for the filters given. Each parameter
 * is numbered by its place in the list, so the query text and the values stay in step. Results
 * always come sorted by start date, then id.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.misc.CalEventFpo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the calendar events.
 */
@Repository
public class CalEventRepository extends BaseRepository<CalEventFpo> {

    public CalEventRepository() {
        super(CalEventFpo.class);
    }

    /**
     * @return the events that take place (in part) between the dates; a missing date leaves that
     *         side open
     */
    public List<CalEventFpo> getCalEvents(Date startDate, Date endDate) {
        // The always-true 1 = 1 lets every filter begin with AND.
        StringBuilder jpql = new StringBuilder("SELECT e FROM CalEventFpo e WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        // This is an overlap test: an event counts when it starts no later than the range end and
        // ends no earlier than the range start. With only a start date, the single condition
        // becomes e.dateEnd >= ?1.
        if (endDate != null) {
            params.add(endDate);
            jpql.append(" AND e.dateStart <= ?").append(params.size());
        }
        if (startDate != null) {
            params.add(startDate);
            jpql.append(" AND e.dateEnd >= ?").append(params.size());
        }
        jpql.append(" ORDER BY e.dateStart, e.id");
        return find(jpql.toString(), params.toArray());
    }

    /**
     * @return the events whose name and location contain the given texts (empty texts match all)
     *         and, when a date is given, that take place on that day
     */
    public List<CalEventFpo> searchCalEvents(String name, String location, Date specificDate) {
        StringBuilder jpql = new StringBuilder("SELECT e FROM CalEventFpo e WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        if (name != null && !name.isEmpty()) {
            // Wrapping the text in % matches it anywhere in the field.
            params.add("%" + name + "%");
            jpql.append(" AND e.name LIKE ?").append(params.size());
        }
        if (location != null && !location.isEmpty()) {
            params.add("%" + location + "%");
            jpql.append(" AND e.location LIKE ?").append(params.size());
        }
        if (specificDate != null) {
            // Midnight is taken in the default time zone. For a date at 14:30, the window runs
            // from that day's 00:00 up to, but not including, 00:00 the next day. An event
            // overlaps when it starts before the next midnight and ends at or after this one.
            Calendar day = Calendar.getInstance();
            day.setTime(specificDate);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            Date dayStart = day.getTime();
            day.add(Calendar.DATE, 1);
            params.add(day.getTime());
            jpql.append(" AND e.dateStart < ?").append(params.size());
            params.add(dayStart);
            jpql.append(" AND e.dateEnd >= ?").append(params.size());
        }
        jpql.append(" ORDER BY e.dateStart, e.id");
        return find(jpql.toString(), params.toArray());
    }

    /**
     * Files the events of a category under another one, before the category is deleted.
     */
    @Transactional
    public void moveEventsToParent(int categoryId, int parentId) {
        // The new category id binds ?1 and the old one binds ?2, the reverse of the argument
        // order.
        execute("UPDATE CalEventFpo e SET e.categoryId = ?1 WHERE e.categoryId = ?2", parentId, categoryId);
    }
}
