/*
 * Maps the account to table account; its typeId column and accessors come from AccountFPO.
 */
package com.dortevia.fbdata.accounts;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * An account (table account); the fields are kept by AccountFPO.
 */
@Entity
@Table(name = "account")
public class AccountFpo extends AccountFPO {

    private static final long serialVersionUID = 1L;
}
