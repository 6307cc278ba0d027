/*
 * Maps a named customer group to table accountgroup. The name is capped at 30 characters, and
 * toString returns it, so a display shows the group name, or null when the group has none.
 */
package com.dortevia.fbdata.accounts;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A customer group; accounts join groups through AccountGroupRelationFpo rows.
 */
@Entity
@Table(name = "accountgroup")
public class AccountGroupFpo extends FbEntity<AccountGroupFpo> {

    private static final long serialVersionUID = 1L;

    @Column(length = 30)
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
