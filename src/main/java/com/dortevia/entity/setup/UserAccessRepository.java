/*
 * Reads and removes the access rights held by user groups, each row pairing a group id with a
 * right name. userHasAccess joins through group memberships to answer for one user and, unlike
 * SysUserRepository.findModuleAccess, gives the admin user no special case.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.UserAccessFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the access rights of the user groups (useraccess).
 */
@Repository
public class UserAccessRepository extends BaseRepository<UserAccessFpo> {

    public UserAccessRepository() {
        super(UserAccessFpo.class);
    }

    public List<UserAccessFpo> findAllByGroupId(int groupId) {
        return find("SELECT a FROM UserAccessFpo a WHERE a.groupId = ?1 ORDER BY a.id", groupId);
    }

    /**
     * @return the rows of every group that holds the right
     */
    public List<UserAccessFpo> findAllByName(String moduleName) {
        return find("SELECT a FROM UserAccessFpo a WHERE a.moduleName = ?1 ORDER BY a.id", moduleName);
    }

    public boolean containsAccessRight(Integer groupId, String moduleName) {
        // Any count above zero means the group holds the right, so duplicate rows for the pair
        // still read as one right.
        return count("SELECT COUNT(a) FROM UserAccessFpo a WHERE a.groupId = ?1 AND a.moduleName = ?2", groupId, moduleName) > 0;
    }

    /**
     * @return whether a group the user belongs to holds the right
     */
    public boolean userHasAccess(int userId, String moduleName) {
        // A user with no group memberships never matches, since the join needs a membership row.
        return count("SELECT COUNT(a) FROM UserAccessFpo a, UserGroupRelationFpo r"
                + " WHERE a.groupId = r.groupId AND r.userId = ?1 AND a.moduleName = ?2", userId, moduleName) > 0;
    }

    @Transactional
    public void deleteByGroupId(int groupId) {
        execute("DELETE FROM UserAccessFpo a WHERE a.groupId = ?1", groupId);
    }

    /**
     * Removes the right from every group.
     */
    @Transactional
    public void deleteByModuleName(String moduleName) {
        execute("DELETE FROM UserAccessFpo a WHERE a.moduleName = ?1", moduleName);
    }
}
