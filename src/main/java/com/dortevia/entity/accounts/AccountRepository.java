/*
 * Gives the account entity the plain lookups and saves of BaseRepository, bound to AccountFpo by
 * the constructor, with no queries of its own.
 */
package com.dortevia.entity.accounts;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.accounts.AccountFpo;

import org.springframework.stereotype.Repository;

/**
 * Stores the accounts (account) that customers, vendors and the company keep their addresses,
 * contacts and groups under.
 */
@Repository
public class AccountRepository extends BaseRepository<AccountFpo> {

    public AccountRepository() {
        super(AccountFpo.class);
    }
}
