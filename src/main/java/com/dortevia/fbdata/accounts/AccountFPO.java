/*
 * Holds the only stored column of an account, its type id, with a plain getter and setter; the
 * account's own id comes from FbEntity, and addresses and contact entries refer to the account by
 * that id.
 */
package com.dortevia.fbdata.accounts;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.MappedSuperclass;

/**
 * The account that a customer, vendor or the company holds its addresses, contacts and groups
 * under.
 *
 * AccountFpo is the entity; this class also serves the callers that still name the account record
 * AccountFPO.
 */
@MappedSuperclass
public class AccountFPO extends FbEntity {

    private static final long serialVersionUID = 1L;

    private int typeId;

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }
}
