/*
 * Answers which location groups a user is linked to and whether the user may use a given group.
 * Each usertolg row links one user to one group and may mark that group as the user's default or
 * as read-only. The lookups, access checks and bulk delete all query those rows through the base
 * repository's find, findFirst, findValues, count and execute helpers.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.fbdata.transformers.user.LocationGroupForUserTransformer;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores which location groups each user may use (usertolg). A user has access to a group when a
 * link exists; a read-only link counts only where read-only access is asked for.
 */
@Repository
public class UserToLgRepository extends BaseRepository<UserToLgFpo> {

    public UserToLgRepository() {
        super(UserToLgFpo.class);
    }

    /**
     * @return the user's links, in a list the caller may change
     */
    public List<UserToLgFpo> findAllByUserId(int userId) {
        return new ArrayList<>(find("SELECT l FROM UserToLgFpo l WHERE l.userId = ?1 ORDER BY l.id", userId));
    }

    public List<UserToLgFpo> findAllByLocationGroupId(int locationGroupId) {
        return find("SELECT l FROM UserToLgFpo l WHERE l.locationGroupId = ?1 ORDER BY l.id", locationGroupId);
    }

    public UserToLgFpo findByUserAndGroupId(int userId, int locationGroupId) {
        // Ordering by id fixes the result when duplicate links exist: the oldest link is returned.
        return findFirst("SELECT l FROM UserToLgFpo l WHERE l.userId = ?1 AND l.locationGroupId = ?2 ORDER BY l.id",
                userId, locationGroupId);
    }

    /**
     * @return the link to the user's default location group, or null when the user has none
     */
    public UserToLgFpo findDefaultByUser(int userId) {
        return findFirst("SELECT l FROM UserToLgFpo l WHERE l.userId = ?1 AND l.defaultFlag = true ORDER BY l.id", userId);
    }

    /**
     * @return the id of the user's default location group, or -1 when the user has none
     */
    public int findLocationGroupIdByUserId(int userId) {
        UserToLgFpo link = findDefaultByUser(userId);
        // A missing default becomes -1, so callers get a plain int instead of a null link.
        return link == null ? -1 : link.getLocationGroupId();
    }

    /**
     * The location groups of the user with the id of each link, the default group first and then
     * by name.
     */
    public List<LocationGroupForUserTransformer> getLocationGroupsForUser(int userId) {
        // Each transformer is built inside the query from a join of the link and its group.
        // Sorting defaultFlag descending puts the default row first, and the rest follow by group
        // name.
        return findValues("SELECT new com.dortevia.fbdata.transformers.user.LocationGroupForUserTransformer(l.id, g.id, g.name, l.defaultFlag, l.readOnly)"
                + " FROM UserToLgFpo l, LocationGroupFpo g WHERE l.locationGroupId = g.id AND l.userId = ?1"
                + " ORDER BY l.defaultFlag DESC, g.name", LocationGroupForUserTransformer.class, userId);
    }

    /**
     * @return whether the user may change records of the location group; true for no group (id
     * below 1), as for an item without a tag
     */
    public boolean userHasAccess(int locationGroupId, int userId) {
        // A group id of 0 or less returns true without querying. Any other id needs a link that is
        // not read-only.
        return locationGroupId < 1 || userHasAccessToLocGrpId(userId, locationGroupId, false);
    }

    /**
     * @return whether the user may change records of the location group
     */
    public boolean userHasAccessToLocGrpId(int userId, int locationGroupId) {
        return userHasAccessToLocGrpId(userId, locationGroupId, false);
    }

    /**
     * @param includeReadOnly whether a read-only link is enough, as when the records are only viewed
     * @return whether the user has access to the location group
     */
    public boolean userHasAccessToLocGrpId(int userId, int locationGroupId, boolean includeReadOnly) {
        if (includeReadOnly) {
            // Any link counts here, whether read-only or not.
            return count("SELECT COUNT(l) FROM UserToLgFpo l WHERE l.userId = ?1 AND l.locationGroupId = ?2",
                    userId, locationGroupId) > 0;
        }
        // Without includeReadOnly, a user whose only link to the group is read-only gets false.
        return count("SELECT COUNT(l) FROM UserToLgFpo l WHERE l.userId = ?1 AND l.locationGroupId = ?2 AND l.readOnly = false",
                userId, locationGroupId) > 0;
    }

    @Transactional
    public void deleteByUserId(int userId) {
        // A bulk JPQL delete removes every link of the user in one statement without loading the
        // entities. It runs in the transaction that the annotation opens or joins.
        execute("DELETE FROM UserToLgFpo l WHERE l.userId = ?1", userId);
    }
}
