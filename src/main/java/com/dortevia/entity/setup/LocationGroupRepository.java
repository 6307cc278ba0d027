/*
 * Queries location groups as entities or as LocationGroupTransformer rows built in JPQL
 * constructor expressions. A user id chooses between two query shapes: from 0 up, groups are
 * joined to the user's UserToLgFpo links and carry the link's default flag; below 0, every group
 * is read with the flag false. The paged search builds one FROM clause and reuses it with the same
 * parameters for both the page and its COUNT, so the total and the rows always agree.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.locations.LocationGroupTransformer;

import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the location groups (locationgroup). Active filters take 1 for active only, 2 for
 * inactive only and any other value for all.
 */
@Repository
public class LocationGroupRepository extends BaseRepository<LocationGroupFpo> {

    public LocationGroupRepository() {
        super(LocationGroupFpo.class);
    }

    public LocationGroupFpo findByName(String name) {
        return findFirst("SELECT g FROM LocationGroupFpo g WHERE g.name = ?1 ORDER BY g.id", name);
    }

    /**
     * @return the group whose name starts with the text, the shortest such name first (so an exact
     *         match wins), or null
     */
    public LocationGroupFpo findByStartsWith(String nameStart) {
        // With the text "Main", a group named "Main" (length 4) comes before "Main Store" (length
        // 10); ties in length fall back to name order.
        return findFirst("SELECT g FROM LocationGroupFpo g WHERE g.name LIKE CONCAT(?1, '%') ORDER BY LENGTH(g.name), g.name",
                nameStart);
    }

    /**
     * @return the active groups when activeOnly is set, else all groups, by name
     */
    public List<LocationGroupFpo> findActiveLocationGroups(boolean activeOnly) {
        if (activeOnly) {
            return find("SELECT g FROM LocationGroupFpo g WHERE g.activeFlag = true ORDER BY g.name");
        }
        return find("SELECT g FROM LocationGroupFpo g ORDER BY g.name");
    }

    /**
     * @return the groups with the active flag among the given ids (among all groups when no ids are
     *         given), by name
     */
    public List<LocationGroupFpo> findAllByActiveFlag(boolean activeFlag, Integer[] locationGroupIds) {
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            // No ids means no id filter, unlike getUserLocationGroupsById, where no ids gives no
            // groups.
            return find("SELECT g FROM LocationGroupFpo g WHERE g.activeFlag = ?1 ORDER BY g.name", activeFlag);
        }
        // The array is wrapped as a list to bind it as the IN parameter.
        return find("SELECT g FROM LocationGroupFpo g WHERE g.activeFlag = ?1 AND g.id IN ?2 ORDER BY g.name",
                activeFlag, Arrays.asList(locationGroupIds));
    }

    /**
     * @return the groups with the given ids, by name
     */
    public List<LocationGroupFpo> getUserLocationGroupsById(Integer[] locationGroupIds) {
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            // Returns early so no query with an empty IN list is run.
            return new ArrayList<>();
        }
        return find("SELECT g FROM LocationGroupFpo g WHERE g.id IN ?1 ORDER BY g.name", Arrays.asList(locationGroupIds));
    }

    public List<LocationGroupFpo> findAllByQBClassId(int qbClassId) {
        return find("SELECT g FROM LocationGroupFpo g WHERE g.qbClassId = ?1 ORDER BY g.id", qbClassId);
    }

    public int getCountOfLocationGroups() {
        return (int) count("SELECT COUNT(g) FROM LocationGroupFpo g");
    }

    /**
     * @return whether no other group has the name
     */
    public boolean isNameUnique(int locationGroupId, String name) {
        // The group's own id is excluded so that renaming a group to its current name still counts
        // as unique.
        return count("SELECT COUNT(g) FROM LocationGroupFpo g WHERE g.name = ?1 AND g.id <> ?2", name, locationGroupId) == 0;
    }

    /**
     * The location groups of the user, the default group first and then by name, each with the
     * user's default flag. For a user id below 0, every group by name with the flag unset.
     */
    public List<LocationGroupTransformer> findLocationGroups(int userId) {
        // Below 0 is the only all-groups case; a user id of 0 goes through the user join.
        if (userId < 0) {
            return findValues("SELECT new com.dortevia.fbdata.transformers.locations.LocationGroupTransformer(g.id, g.name, g.activeFlag,"
                    + " g.qbClassId, false) FROM LocationGroupFpo g ORDER BY g.name", LocationGroupTransformer.class);
        }
        // Only groups with a UserToLgFpo row for the user are returned; sorting the default flag
        // descending puts the default group (true) first.
        return findValues("SELECT new com.dortevia.fbdata.transformers.locations.LocationGroupTransformer(g.id, g.name, g.activeFlag,"
                + " g.qbClassId, l.defaultFlag) FROM LocationGroupFpo g, UserToLgFpo l"
                + " WHERE l.locationGroupId = g.id AND l.userId = ?1 ORDER BY l.defaultFlag DESC, g.name",
                LocationGroupTransformer.class, userId);
    }

    /**
     * Searches the location groups whose name contains the text. For a user id of 0 or more only
     * the user's groups are searched, the default group first, each with the user's default flag;
     * otherwise all groups, by name. The page starts at start and holds up to count rows (all when
     * count is 0 or less); the count of the result is the number of all matches.
     */
    public SearchResultsTransformer<LocationGroupTransformer> getLocationGroupList(String name, int userId, int activeFlagFilter,
                                                                                int start, int count) {
        // A null name becomes "%%", so the name filter matches every group with a name.
        String pattern = "%" + (name == null ? "" : name) + "%";
        String active = "";
        // The filter values follow the class rule; any value other than 1 or 2 adds nothing.
        if (activeFlagFilter == 1) {
            active = " AND g.activeFlag = true";
        } else if (activeFlagFilter == 2) {
            active = " AND g.activeFlag = false";
        }
        TypedQuery<LocationGroupTransformer> query;
        long total;
        if (userId >= 0) {
            // Placeholder ?1 is always the pattern and ?2 the user id, matching the set order
            // below and the count call.
            String from = " FROM LocationGroupFpo g, UserToLgFpo l WHERE l.locationGroupId = g.id AND l.userId = ?2"
                    + " AND g.name LIKE ?1" + active;
            query = getEntityManager().createQuery("SELECT new com.dortevia.fbdata.transformers.locations.LocationGroupTransformer("
                    + "g.id, g.name, g.activeFlag, g.qbClassId, l.defaultFlag)" + from + " ORDER BY l.defaultFlag DESC, g.name",
                    LocationGroupTransformer.class).setParameter(1, pattern).setParameter(2, userId);
            // The count runs on the same FROM and filters without paging, so total is every match,
            // not just this page.
            total = count("SELECT COUNT(g)" + from, pattern, userId);
        } else {
            // Only ?1 is used here, so the count gets the pattern alone.
            String from = " FROM LocationGroupFpo g WHERE g.name LIKE ?1" + active;
            query = getEntityManager().createQuery("SELECT new com.dortevia.fbdata.transformers.locations.LocationGroupTransformer("
                    + "g.id, g.name, g.activeFlag, g.qbClassId, false)" + from + " ORDER BY g.name",
                    LocationGroupTransformer.class).setParameter(1, pattern);
            total = count("SELECT COUNT(g)" + from, pattern);
        }
        if (count > 0) {
            // A negative start is clamped to 0; the page is only applied when count is above 0.
            query.setFirstResult(Math.max(start, 0)).setMaxResults(count);
        }
        // The long total is narrowed to int for the result.
        return new SearchResultsTransformer<>((int) total, query.getResultList());
    }
}
