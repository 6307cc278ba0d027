/*
 * Looks up user groups by name, pages through groups whose name contains a text, and lists a
 * group's active members. The group search binds one pattern to both the page query and a count
 * query with the same condition, so the total covers every match rather than only the page.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.UserGroupFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.user.UserGroupItemTransformer;

import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the user groups (usergroup).
 */
@Repository
public class UserGroupRepository extends BaseRepository<UserGroupFpo> {

    public UserGroupRepository() {
        super(UserGroupFpo.class);
    }

    public UserGroupFpo findByName(String name) {
        return findFirst("SELECT g FROM UserGroupFpo g WHERE g.name = ?1 ORDER BY g.id", name);
    }

    /**
     * Searches the groups whose name contains the text (all groups for a null or empty text),
     * ordered by name. The page starts at start and holds up to count groups (all when count is 0
     * or less); the count of the result is the number of all matches.
     */
    public SearchResultsTransformer<UserGroupFpo> findGroupList(String groupName, int start, int count) {
        // A null name becomes "%%", matching every non-null group name.
        String pattern = "%" + (groupName == null ? "" : groupName) + "%";
        TypedQuery<UserGroupFpo> query = getEntityManager()
                .createQuery("SELECT g FROM UserGroupFpo g WHERE g.name LIKE ?1 ORDER BY g.name", UserGroupFpo.class)
                .setParameter(1, pattern);
        if (count > 0) {
            // Example: start 40 and count 20 return matches 41 to 60; a negative start is read as
            // 0.
            query.setFirstResult(Math.max(start, 0)).setMaxResults(count);
        }
        long total = count("SELECT COUNT(g) FROM UserGroupFpo g WHERE g.name LIKE ?1", pattern);
        return new SearchResultsTransformer<>((int) total, query.getResultList());
    }

    /**
     * The active users who are members of the group, with the id of each membership, ordered by
     * user name.
     */
    public List<UserGroupItemTransformer> findActiveUsersForGroup(int groupId) {
        // Inactive users are skipped, so a group can list fewer members than it has membership
        // rows; each entry holds the membership id, then the user id and user name.
        return findValues("SELECT new com.dortevia.fbdata.transformers.user.UserGroupItemTransformer(r.id, u.id, u.userName)"
                + " FROM UserGroupRelationFpo r, SysUserFpo u"
                + " WHERE r.userId = u.id AND r.groupId = ?1 AND u.activeFlag = true ORDER BY u.userName",
                UserGroupItemTransformer.class, groupId);
    }
}
