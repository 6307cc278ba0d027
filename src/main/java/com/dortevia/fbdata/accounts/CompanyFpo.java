/*
 * Maps the company row to table company, adding its name, account id, default flag, default
 * carrier id, EAN.UCC prefix and ABN to the custom field support of CustomFieldEntity. The account
 * id is a plain int with no linked object. defaultFlag is a Boolean that stays null until
 * setDefaultValues or setDefaultFlag sets it, so readers may get null.
 */
package com.dortevia.fbdata.accounts;

import com.dortevia.fbdata.system.CustomFieldEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The company that owns the database. Its addresses hang off its account; the default company is
 * the one the program prints on documents and uses for defaults such as the carrier. Its custom
 * fields are kept by the base class.
 */
@Entity
@Table(name = "company")
public class CompanyFpo extends CustomFieldEntity<CompanyFpo> {

    private static final long serialVersionUID = 1L;

    @Column(length = 60)
    private String name;

    private int accountId;

    private Boolean defaultFlag;

    /**
     * Boxed so that null means no default carrier; getDefaultCarrier and setDefaultCarrier carry
     * only this id, not a carrier object.
     */
    private Integer defaultCarrierId;

    @Column(name = "eanUccPrefix", length = 15)
    private String eanUccPrefix;

    @Column(length = 30)
    private String abn;

    /**
     * Makes this a new company that is not yet the default one.
     */
    public void setDefaultValues() {
        // Only the flag is set here; the name, account and carrier are left for the caller.
        defaultFlag = Boolean.FALSE;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public Boolean getDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(Boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    /**
     * @return the id of the default carrier, null when none is set
     */
    public Integer getDefaultCarrier() {
        return defaultCarrierId;
    }

    public void setDefaultCarrier(Integer defaultCarrierId) {
        this.defaultCarrierId = defaultCarrierId;
    }

    /**
     * @return the company prefix of the EAN.UCC (GS1) numbers printed on shipping labels
     */
    public String getEANUCCPrefix() {
        return eanUccPrefix;
    }

    public void setEANUCCPrefix(String eanUccPrefix) {
        this.eanUccPrefix = eanUccPrefix;
    }

    /**
     * @return the Australian business number
     */
    public String getAbn() {
        return abn;
    }

    public void setAbn(String abn) {
        this.abn = abn;
    }
}
