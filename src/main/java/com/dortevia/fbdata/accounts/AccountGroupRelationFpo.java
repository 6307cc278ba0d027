/*
 * Maps one membership row to table accountgrouprelation, pairing an account id with a group id.
 * Both are plain ints with no linked objects and no checks, so an account that is in several
 * groups takes one row per group.
 */
package com.dortevia.fbdata.accounts;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Puts an account into a customer group.
 */
@Entity
@Table(name = "accountgrouprelation")
public class AccountGroupRelationFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    private int accountId;

    private int groupId;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
