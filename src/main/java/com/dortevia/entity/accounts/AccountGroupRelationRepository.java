/*
 * Reads and deletes the links between accounts and customer groups, one row per account and group
 * pair, keyed by accountId and groupId.
 */
package com.dortevia.entity.accounts;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounts.AccountGroupRelationFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores which accounts are in which customer groups (accountgrouprelation).
 */
@Repository
public class AccountGroupRelationRepository extends BaseRepository<AccountGroupRelationFpo> {

    public AccountGroupRelationRepository() {
        super(AccountGroupRelationFpo.class);
    }

    public AccountGroupRelationFpo findByAccountAndGroupId(int accountId, int groupId) {
        // If the pair is stored more than once, the link with the lowest id is returned; with no
        // link, null.
        return findFirst("SELECT r FROM AccountGroupRelationFpo r WHERE r.accountId = ?1 AND r.groupId = ?2 ORDER BY r.id",
                accountId, groupId);
    }

    public List<AccountGroupRelationFpo> findByAccountId(int accountId) {
        return find("SELECT r FROM AccountGroupRelationFpo r WHERE r.accountId = ?1 ORDER BY r.id", accountId);
    }

    @Transactional
    public void deleteByAccountId(int accountId) {
        // Deletes only the links, taking the account out of every group; the account and the
        // groups stay.
        execute("DELETE FROM AccountGroupRelationFpo r WHERE r.accountId = ?1", accountId);
    }

    @Transactional
    public void deleteByGroupId(int groupId) {
        // Empties the group of all its accounts in one bulk statement; the group row is not
        // touched.
        execute("DELETE FROM AccountGroupRelationFpo r WHERE r.groupId = ?1", groupId);
    }
}
