/*
 * Maps one UPS shipper account row of table upsaccount, holding its account number and a default
 * flag on top of what FbEntity supplies.
 */
package com.dortevia.fbdata.shipping;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A UPS shipper account registered for the carrier integration. The default account is the one
 * shipments are rated and sent with.
 */
@Entity
@Table(name = "upsaccount")
public class UpsAccountFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * The column length caps the account number at 10 characters.
     */
    @Column(name = "accountNumber", length = 10)
    private String accountNumber;

    /**
     * This class does not clear the flag on other accounts when one account is set as default.
     */
    @Column(name = "defaultFlag")
    private boolean defaultFlag;

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }
}
