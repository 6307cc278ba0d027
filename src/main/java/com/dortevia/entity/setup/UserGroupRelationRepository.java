/*
 * Keeps the rows that link users to user groups, one user id and one group id per row. Reads go by
 * user or by the user and group pair, and the bulk deletes clear every membership of one user or
 * of one group.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.UserGroupRelationFpo;
import com.dortevia.fbdata.transformers.user.UserGroupTransformer;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the memberships of users in user groups (usergrouprel).
 */
@Repository
public class UserGroupRelationRepository extends BaseRepository<UserGroupRelationFpo> {

    public UserGroupRelationRepository() {
        super(UserGroupRelationFpo.class);
    }

    public List<UserGroupRelationFpo> findAllByUserId(int userId) {
        return find("SELECT r FROM UserGroupRelationFpo r WHERE r.userId = ?1 ORDER BY r.id", userId);
    }

    public UserGroupRelationFpo findByUserAndGroupId(int userId, int groupId) {
        // The ORDER BY on id fixes which row is returned if the same pair was stored twice.
        return findFirst("SELECT r FROM UserGroupRelationFpo r WHERE r.userId = ?1 AND r.groupId = ?2 ORDER BY r.id",
                userId, groupId);
    }

    public boolean doesRelationshipExist(int userId, int groupId) {
        return count("SELECT COUNT(r) FROM UserGroupRelationFpo r WHERE r.userId = ?1 AND r.groupId = ?2", userId, groupId) > 0;
    }

    /**
     * The groups the user belongs to, with the id of each membership, ordered by group name.
     */
    public List<UserGroupTransformer> findUserGroupsByUser(int userId) {
        // The constructor gets the membership id, the group id and the group name in that order; a
        // membership whose group row is missing is left out by the join.
        return findValues("SELECT new com.dortevia.fbdata.transformers.user.UserGroupTransformer(r.id, g.id, g.name)"
                + " FROM UserGroupRelationFpo r, UserGroupFpo g WHERE r.groupId = g.id AND r.userId = ?1 ORDER BY g.name",
                UserGroupTransformer.class, userId);
    }

    @Transactional
    public void deleteByUserId(int userId) {
        // Removes every membership of the user in one statement.
        execute("DELETE FROM UserGroupRelationFpo r WHERE r.userId = ?1", userId);
    }

    @Transactional
    public void deleteByGroupId(int groupId) {
        execute("DELETE FROM UserGroupRelationFpo r WHERE r.groupId = ?1", groupId);
    }
}
