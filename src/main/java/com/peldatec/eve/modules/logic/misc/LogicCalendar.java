/*
 * Manages calendar events and categories by passing calls through to the event and category
 * repositories from the inherited controller. Writes run under FbTransactional and reads under
 * FbReadOnlyTransactional. Both save paths run attemptAutoMethods on the entity before it is
 * persisted. Deleting a category first re-homes its events and its direct child categories under
 * another parent, so the removed id is left with nothing pointing to it.
 */
package com.peldatec.eve.modules.logic.misc;

import com.peldatec.common.data.util.NameResolver;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.misc.CalCategoryFpo;
import com.dortevia.fbdata.misc.CalEventFpo;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Logic strictly for the Calendar
 */
@Service
public class LogicCalendar extends ImplController {
    /**
     * Saves CalEvent
     *
     * @param origCalEvent Cal Event to update
     * @return newly updated Cal Event
     */
    @FbTransactional
    public CalEventFpo saveCalEvent(CalEventFpo origCalEvent) {
        attemptAutoMethods(origCalEvent);

        return getCalEventRepository().save(origCalEvent);
    }

    @FbReadOnlyTransactional
    public CalEventFpo getCalEvent(int id) {
        return getCalEventRepository().findById(id);
    }

    @FbReadOnlyTransactional
    public List<CalEventFpo> getCalEvents(Date startDate, Date endDate) {
        return getCalEventRepository().getCalEvents(startDate, endDate);
    }

    @FbReadOnlyTransactional
    public List<CalEventFpo> searchCalEvents(String name, String location, Date specificDate) {
        return getCalEventRepository().searchCalEvents(name, location, specificDate);
    }

    @FbReadOnlyTransactional
    public List<CalCategoryFpo> getCalCategories() {
        return getCalCategoryRepository().findAll();
    }

    @FbTransactional
    public CalCategoryFpo saveCategory(CalCategoryFpo category) throws FBException {
        // Colons are rejected before any auto methods run or anything is saved, so a bad name
        // leaves the category untouched.
        if (category.getName().contains(":")) {
            throw new FBException("Calendar Category name cannot have a ':'");
        }

        attemptAutoMethods(category);

        return getCalCategoryRepository().save(category);
    }

    @FbTransactional
    public void deleteCalEvent(int calEventId) {
        getCalEventRepository().delete(calEventId);
    }

    @FbTransactional
    public void deleteCalCategory(int id, int parentId) {
        // Events move first, so none are left referencing the category deleted at the end.
        getCalEventRepository().moveEventsToParent(id, parentId);
        // The full list is loaded once and also given to the name resolver, so renamed children
        // are checked against every existing category.
        List<CalCategoryFpo> categories = getCalCategoryRepository().findAll();

        // fix children
        for (CalCategoryFpo cal : categories) {
            // The null check keeps a category without a parent from being unboxed in the
            // comparison with the int id.
            if (cal.getParentID() != null && cal.getParentID() == id) {
                cal.setParentID(parentId);
                // The name is recomputed against the new parent's siblings, passing the child's
                // own id along with it.
                cal.setName(NameResolver.getUniqueCategoryName(categories, cal.getName(), parentId, cal.getId()));
                getCalCategoryRepository().save(cal);
            }
        }

        // Removed only after its events and direct children point at parentId; grandchildren keep
        // their own parents.
        getCalCategoryRepository().delete(id);
    }
}
