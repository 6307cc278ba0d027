/*
 * Tests calendar events and categories through TestClient by saving fresh rows, then checking both
 * the replies and the stored rows through StoredRows. Event and category names end with a
 * per-instance base-36 stamp, and every date falls in March of a year picked from the clock, so
 * range queries and name searches see only these rows. The first test moves an event and deletes
 * it. The second deletes a category and checks that its event and sub-category pass to its parent.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.misc.CalCategoryFpo;
import com.dortevia.fbdata.misc.CalEventFpo;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Calendar events and categories: saved, found by date range and by search, moved, and deleted,
 * a deleted category handing its events and sub-categories to its parent.
 */
class CalendarModuleTest {

    /**
     * The nanosecond clock in base 36, appended to names so LIKE and name searches match only this
     * instance's rows.
     */
    private final String unique = Long.toString(System.nanoTime(), 36);
    /** A day in a year no other test uses, so the date searches see only these events. */
    private final int year = 2100 + (int) (System.nanoTime() % 500);

    @Test
    void eventsAreSavedFoundMovedAndDeleted() throws Exception {
        CalCategoryFpo category = saveCategory("Meetings " + unique, 0);
        CalEventFpo review = saveEvent(event("Review " + unique, "Room 1", day(3, 9), day(3, 10), category.getId()));
        CalEventFpo audit = saveEvent(event("Audit " + unique, "Warehouse", day(5, 8), day(6, 17), category.getId()));
        // The save records who last changed the event, and the test expects user 1.
        assertEquals(1, audit.getLastChangedUserId());

        EVEvent activities = TestClient.call(MethodConst.GET_CALENDAR_ACTIVITIES, request -> {
            request.addObject(CalendarModule.KEY_DATE_START, day(4, 0));
            request.addObject(CalendarModule.KEY_DATE_END, day(30, 0));
            request.add(CalendarModule.KEY_DISPLAY_SO, true);
            request.add(CalendarModule.KEY_DISPLAY_PO, true);
            request.add(CalendarModule.KEY_DISPLAY_WO, true);
        });
        assertFalse(activities.isMessageException(), activities.getErrorMessage());
        // The range starts on the 4th, so the review on the 3rd is left out and only the audit on
        // the 5th and 6th is returned.
        assertEquals(List.of(audit.getId()), ids(activities.getList(CalendarModule.KEY_EVENTS, CalEventFpo.class)));

        EVEvent found = TestClient.call(MethodConst.SEARCH_CALENDAR_EVENTS, request -> {
            request.add(KeyConst.NAME, unique);
            request.add(KeyConst.DATE_SPECIFIC, day(6, 12));
        });
        // A specific date matches an event whose span covers it: noon on the 6th lies between
        // 08:00 on the 5th and 17:00 on the 6th.
        assertEquals(List.of(audit.getId()), ids(found.getList(CalendarModule.KEY_EVENTS, CalEventFpo.class)), "the audit runs over the 6th");

        // dragged to another day in the calendar
        CalEventFpo read = TestClient.call(MethodConst.GET_CALENDAR_EVENT, request -> request.add(KeyConst.ID, review.getId()))
                .getObject(CalendarModule.KEY_EVENT, CalEventFpo.class);
        // Reads the stored event first and changes only its dates, so the move sends a complete
        // event.
        read.setDateStart(day(10, 9));
        read.setDateEnd(day(10, 10));
        EVEvent moved = TestClient.call(MethodConst.MOVE_CALENDAR_EVENTS, request -> request.addObject(KeyConst.CAL_EVENT, read));
        assertFalse(moved.isMessageException(), moved.getErrorMessage());
        // Equality holds because day() clears the seconds and milliseconds, giving the same Date
        // for the same day and hour.
        assertEquals(day(10, 9), moved.getObject(CalendarModule.KEY_EVENT, CalEventFpo.class).getDateStart());
        // Names ending in the stamp that start on or after the 4th: the audit on the 5th and the
        // moved review on the 10th, so 2.
        assertEquals(2L, StoredRows.value("SELECT COUNT(*) FROM calevent WHERE name LIKE ? AND dateStart >= ?", "%" + unique, day(4, 0)));

        assertFalse(TestClient.call(MethodConst.DELETE_CALENDAR_EVENT, request -> request.add(KeyConst.ID, review.getId())).isMessageException());
        // A deleted event comes back as no event object in the reply.
        assertNull(TestClient.call(MethodConst.GET_CALENDAR_EVENT, request -> request.add(KeyConst.ID, review.getId())).getObject(CalendarModule.KEY_EVENT));
    }

    @Test
    void deletedCategoryHandsOnItsEventsAndSubCategories() throws Exception {
        CalCategoryFpo parent = saveCategory("Plant " + unique, 0);
        CalCategoryFpo line = saveCategory("Line " + unique, parent.getId());
        // Its name has no stamp, so it can clash with the sibling created next.
        CalCategoryFpo shift = saveCategory("Shift", line.getId());
        // The parent already has a "Shift", so the one moved up from the deleted line must be
        // renamed.
        saveCategory("Shift", parent.getId());
        CalEventFpo service = saveEvent(event("Service " + unique, "Line 2", day(12, 8), day(12, 9), line.getId()));

        EVEvent categories = TestClient.call(MethodConst.GET_CALENDAR_CATEGORIES, request -> { });
        assertFalse(categories.isMessageException(), categories.getErrorMessage());
        assertTrue(categories.getList(CalendarModule.KEY_CATEGORIES, CalCategoryFpo.class).stream().anyMatch(c -> c.getId() == shift.getId()));

        assertFalse(TestClient.call(MethodConst.DELETE_CALENDAR_CATEGORY, request -> {
            request.add(KeyConst.ID, line.getId());
            // The category to receive the deleted category's children is named in the request.
            request.add(CalendarModule.KEY_PARENT_ID, parent.getId());
        }).isMessageException());
        assertEquals(parent.getId(), StoredRows.value("SELECT categoryId FROM calevent WHERE id = ?", service.getId()));
        assertEquals(parent.getId(), StoredRows.value("SELECT parentID FROM calcategory WHERE id = ?", shift.getId()));
        // Moved beside an existing "Shift", the child becomes "Shift (2)".
        assertEquals("Shift (2)", StoredRows.value("SELECT name FROM calcategory WHERE id = ?", shift.getId()), "renamed beside its new sibling");
        assertEquals(0L, StoredRows.value("SELECT COUNT(*) FROM calcategory WHERE id = ?", line.getId()));

        CalCategoryFpo colon = category("Bad: name " + unique, 0);
        // A name containing a colon is refused.
        assertTrue(TestClient.call(MethodConst.SAVE_CALENDAR_CATEGORY, request -> request.addObject(CalendarModule.KEY_CATEGORY, colon)).isMessageException());
    }

    private static List<Integer> ids(List<CalEventFpo> events) {
        return events.stream().map(CalEventFpo::getId).toList();
    }

    /**
     * Clearing the calendar first leaves no leftover time fields, so each date is exactly the
     * given hour of that March day in the chosen year.
     */
    private Date day(int dayOfMonth, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, Calendar.MARCH, dayOfMonth, hour, 0);
        return calendar.getTime();
    }

    /**
     * Saves an event, fails the test on an error reply, and returns the stored copy with its ID.
     */
    private static CalEventFpo saveEvent(CalEventFpo event) throws Exception {
        EVEvent reply = TestClient.call(MethodConst.SAVE_CALENDAR_EVENT, request -> request.addObject(KeyConst.CAL_EVENT, event));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getObject(KeyConst.CAL_EVENT, CalEventFpo.class);
    }

    /**
     * Saves a category under the given parent and returns the stored copy; the tests pass 0 as the
     * parent for a top-level category.
     */
    private static CalCategoryFpo saveCategory(String name, int parentId) throws Exception {
        EVEvent reply = TestClient.call(MethodConst.SAVE_CALENDAR_CATEGORY, request -> request.addObject(CalendarModule.KEY_CATEGORY, category(name, parentId)));
        assertFalse(reply.isMessageException(), reply.getErrorMessage());
        return reply.getObject(CalendarModule.KEY_CATEGORY, CalCategoryFpo.class);
    }

    private static CalCategoryFpo category(String name, int parentId) {
        CalCategoryFpo category = new CalCategoryFpo();
        category.setName(name);
        category.setParentID(parentId);
        return category;
    }

    private static CalEventFpo event(String name, String location, Date start, Date end, int categoryId) {
        CalEventFpo event = new CalEventFpo();
        event.setName(name);
        event.setLocation(location);
        event.setDateStart(start);
        event.setDateEnd(end);
        event.setCategoryId(categoryId);
        return event;
    }
}
