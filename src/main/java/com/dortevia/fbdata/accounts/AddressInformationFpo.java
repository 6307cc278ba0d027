/*
 * Maps one contact entry to table contact, tied to an account and optionally to an address. The
 * account is kept as an id plus a read-only, eagerly loaded object that the setters keep in step.
 * The address is only a nullable id, which is the column the address's contact list joins on. Two
 * columns have other names: name is stored as contactName and data as datus.
 */
package com.dortevia.fbdata.accounts;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.sdk.constants.accounts.AddressInformationTypeConst;

import jakarta.persistence.Column;
import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * A contact entry of an address (a phone or fax number, an email or web address ...), named by the
 * person or purpose it is for. The type is an AddressInformationTypeConst; one entry per type can
 * be the default of its address.
 */
@Entity
@Table(name = "contact")
public class AddressInformationFpo extends FbEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    private int accountId;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "accountId", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @NotFound(action = NotFoundAction.IGNORE)
    private AccountFpo account;

    /**
     * Null means no address; setAddressId and setAddress store null for ids below 1, and
     * getAddressId reports null as 0.
     */
    private Integer addressId;

    @Column(name = "contactName", length = 60)
    private String name;

    @Column(name = "datus", length = 255)
    private String data;

    private int typeId;

    private boolean defaultFlag;

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
        // Drops the loaded account when the new id differs, as AddressFpo does.
        if (account != null && account.getId() != accountId) {
            account = null;
        }
    }

    public AccountFpo getAccountFPO() {
        return account;
    }

    public void setAccountFPO(AccountFpo account) {
        this.account = account;
        // A null account stores id 0.
        this.accountId = account == null ? 0 : account.getId();
    }

    /**
     * @return the id of the address this entry belongs to, 0 for none
     */
    public int getAddressId() {
        return addressId == null ? 0 : addressId;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId > 0 ? addressId : null;
    }

    /**
     * Puts this entry on the given (stored) address.
     */
    public void setAddress(AddressFpo address) {
        // An address that is not saved yet (id below 1) stores no id, so the address has to be
        // saved before entries are attached to it.
        this.addressId = address == null || address.getId() < 1 ? null : address.getId();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public AddressInformationTypeConst getType() {
        return AddressInformationTypeConst.getConstant(typeId);
    }

    public void setType(AddressInformationTypeConst type) {
        // A null type stores 0.
        this.typeId = type == null ? 0 : type.getId();
    }

    public boolean isDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    /**
     * @return a copy of this entry that is not tied to the persistence context
     */
    @Override
    public AddressInformationFpo clone() {
        try {
            // Object.clone makes a shallow copy: the id is copied as well, and the account object
            // is shared with the original.
            return (AddressInformationFpo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable; it is wrapped unchecked so that
            // callers need no catch.
            throw new IllegalStateException(e);
        }
    }
}
