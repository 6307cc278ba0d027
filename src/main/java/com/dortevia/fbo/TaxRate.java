/*
 * Declares a tax rate as a serializable bean. Its type is held both as a TaxRateTypeConst and as
 * an int id, and that type decides whether the percentage from getRate or the flat Money unit cost
 * is meant. The tax account and order type are boxed Integers so they can be null. Accounting id
 * and hash are kept as on Customer and Vendor.
 */
package com.dortevia.fbo;

import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.Date;

/**
 * A tax rate: a percentage or a flat amount (by type), the agency (vendor) it is paid to and the
 * orders it is used on.
 */
public interface TaxRate extends Serializable {

    int getID();

    void setID(int id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getTaxCode();

    void setTaxCode(String taxCode);

    /** The rate as a fraction (0.07 for 7%). */
    double getRate();

    void setRate(double rate);

    Money getUnitCost();

    void setUnitCost(Money unitCost);

    TaxRateTypeConst getType();

    void setType(TaxRateTypeConst type);

    int getTypeID();

    void setTypeID(int typeID);

    int getVendorID();

    void setVendorID(int vendorID);

    /** The account the tax is posted to; null when none is set. */
    Integer getTaxAccountID();

    void setTaxAccountID(Integer taxAccountID);

    /** The order type ({@code OrderTypeConst}) the rate is used on; null when not limited. */
    Integer getOrderTypeID();

    void setOrderTypeID(Integer orderTypeID);

    /**
     * isActive pairs with setActiveFlag and isDefault pairs with setDefaultFlag, so the getter and
     * setter names do not match here.
     */
    boolean isActive();

    void setActiveFlag(boolean active);

    boolean isDefault();

    void setDefaultFlag(boolean defaultFlag);

    String getAccountingID();

    void setAccountingID(String accountingID);

    String getAccountingHash();

    void setAccountingHash(String accountingHash);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);
}
