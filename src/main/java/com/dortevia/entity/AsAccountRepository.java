/*
 * Repository for accounting-system accounts built on BaseRepository. Lookups by name, accounting
 * id and active flag run JPQL through its find helpers. Writes go through its save and execute
 * inside a transaction.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.accounting.AsAccountFPO;
import com.dortevia.fbdata.accounting.AsAccountFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the accounts of the accounting system the company is linked to.
 */
@Repository
public class AsAccountRepository extends BaseRepository<AsAccountFpo> {

    public AsAccountRepository() {
        super(AsAccountFpo.class);
    }

    /**
     * Stores an account given as AsAccountFPO; only an account entity (AsAccountFpo) can be
     * stored.
     */
    @Transactional
    public AsAccountFpo save(AsAccountFPO account) {
        // The call inside resolves to the inherited save(AsAccountFpo), the more specific
        // overload, so it stores through BaseRepository and does not recurse. Any other object,
        // null included, ends in the exception below, which shows the account's name or null.
        if (account instanceof AsAccountFpo asAccountFpo) {
            return save(asAccountFpo);
        }
        throw new IllegalArgumentException("Only a stored account record can be saved: " + (account == null ? null : account.getName()));
    }

    /**
     * @return the account with this name, or null
     */
    public AsAccountFpo findByName(String name) {
        // Ordering by id makes duplicate names resolve to the lowest id.
        return findFirst("SELECT a FROM AsAccountFpo a WHERE a.name = ?1 ORDER BY a.id", name);
    }

    /**
     * @return the account the accounting system knows by this id, or null
     */
    public AsAccountFpo findByAccountingId(String accountingId) {
        return findFirst("SELECT a FROM AsAccountFpo a WHERE a.accountingId = ?1 ORDER BY a.id", accountingId);
    }

    /**
     * @return the accounts that are active, or inactive, by their active flag
     */
    public List<AsAccountFpo> findAllByActiveFlag(boolean activeFlag) {
        // A literal true or false selects this primitive overload and returns entities. A Boolean
        // variable selects the overload below, which returns only ids.
        return find("SELECT a FROM AsAccountFpo a WHERE a.activeFlag = ?1 ORDER BY a.id", activeFlag);
    }

    /**
     * @return the ids of the accounts that are active, or inactive, by their active flag
     */
    public List<Integer> findAllByActiveFlag(Boolean activeFlag) {
        return findValues("SELECT a.id FROM AsAccountFpo a WHERE a.activeFlag = ?1 ORDER BY a.id", Integer.class, activeFlag);
    }

    /**
     * Removes every account, when the company is unlinked from its accounting system. The records
     * that pointed at accounts are cleared first by the caller.
     */
    @Transactional
    public void clearAccounts() {
        // A bulk JPQL delete runs directly in the database and removes every row without loading
        // the entities.
        execute("DELETE FROM AsAccountFpo a");
    }
}
