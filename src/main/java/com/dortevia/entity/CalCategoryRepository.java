/*
 * Resolves calendar categories by their full path. Every category is loaded once and the path is
 * walked in memory level by level, with isChildOf matching each level against the category found
 * at the level before.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.misc.CalCategoryFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the calendar categories.
 */
@Repository
public class CalCategoryRepository extends BaseRepository<CalCategoryFpo> {

    /** Separates the names of a category and its parents in a full category name. */
    private static final String NAME_SEPARATOR = ":";

    public CalCategoryRepository() {
        super(CalCategoryFpo.class);
    }

    /**
     * Finds a category by its full name, the names from the top category down joined with ':'
     * (e.g. "Production:Line 1"); a name without ':' is a top category. Names are compared
     * ignoring case.
     *
     * @return the category, or null when there is none by that name
     */
    public CalCategoryFpo findByName(String fullName) {
        if (fullName == null || fullName.isEmpty()) {
            return null;
        }
        List<CalCategoryFpo> categories = findAll();
        CalCategoryFpo found = null;
        for (String name : fullName.split(NAME_SEPARATOR, -1)) {
            Integer parentId = found == null ? null : found.getId();
            found = null;
            for (CalCategoryFpo category : categories) {
                if (isChildOf(category, parentId) && name.trim().equalsIgnoreCase(category.getName())) {
                    found = category;
                    break;
                }
            }
            // A missing level ends the search. When a level has duplicate names, the first one in
            // id order wins.
            if (found == null) {
                return null;
            }
        }
        return found;
    }

    /**
     * @return whether the category sits under the parent; a null parent stands for the top
     */
    private static boolean isChildOf(CalCategoryFpo category, Integer parentId) {
        Integer categoryParent = category.getParentID();
        // A parent id that is null or below 1, such as 0, marks a top category.
        boolean top = categoryParent == null || categoryParent < 1;
        return parentId == null ? top : !top && categoryParent.intValue() == parentId.intValue();
    }
}
