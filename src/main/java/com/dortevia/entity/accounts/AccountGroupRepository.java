/*
 * Looks up customer groups by name without regard to case. Lists an account's groups through the
 * AccountGroupRelationFpo links, and checks a name for uniqueness before a group is saved.
 */
package com.dortevia.entity.accounts;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounts.AccountGroupFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the customer groups (accountgroup).
 */
@Repository
public class AccountGroupRepository extends BaseRepository<AccountGroupFpo> {

    public AccountGroupRepository() {
        super(AccountGroupFpo.class);
    }

    /**
     * @return the group with the name, whatever its case, or null
     */
    public AccountGroupFpo findByNameInsensitive(String name) {
        if (name == null) {
            return null;
        }
        // Both sides are lowered, the column in the query and the argument with toLowerCase, so
        // Retail and RETAIL match.
        return findFirst("SELECT g FROM AccountGroupFpo g WHERE LOWER(g.name) = ?1 ORDER BY g.id", name.toLowerCase());
    }

    /**
     * @return the groups the account is in, by name
     */
    public List<AccountGroupFpo> getAccountGroupsByAccountId(int accountId) {
        return find("SELECT g FROM AccountGroupFpo g WHERE g.id IN (SELECT r.groupId FROM AccountGroupRelationFpo r WHERE r.accountId = ?1)"
                + " ORDER BY g.name, g.id", accountId);
    }

    /**
     * @return true when no other group has the name (ignoring case)
     */
    public boolean isAccountGroupNameUnique(int groupId, String name) {
        // A null name counts as unique without a query.
        if (name == null) {
            return true;
        }
        // The group's own id is left out, so keeping a group's current name still counts as
        // unique. A new group can pass an id that no group has.
        return count("SELECT COUNT(g) FROM AccountGroupFpo g WHERE LOWER(g.name) = ?1 AND g.id <> ?2",
                name.toLowerCase(), groupId) == 0;
    }
}
