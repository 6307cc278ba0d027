/*
 * Declares a vendor as a serializable bean that partly mirrors Customer. It has ids, accounting id
 * and hash, a credit limit, dates, a note, status, default terms, currency and an ArrayList of
 * AddressFpo addresses. Unlike Customer, it adds a minimum order amount and keeps the default
 * carrier as an int id rather than a name. It also has no addAddress, so addresses are set as a
 * whole through setAddresses.
 */
package com.dortevia.fbo;

import com.dortevia.fbdata.accounts.AddressFpo;
import com.peldatec.util.Money;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A vendor as handed to clients and saved from them, with its addresses; terms and status are held
 * by name.
 */
public interface Vendor extends Serializable {

    int getID();

    void setID(int id);

    int getAccountID();

    void setAccountID(int accountID);

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);

    boolean isActive();

    void setActive(boolean active);

    String getAccountingID();

    void setAccountingID(String accountingID);

    String getAccountingHash();

    void setAccountingHash(String accountingHash);

    Money getCreditLimit();

    void setCreditLimit(Money creditLimit);

    Money getMinOrderAmount();

    void setMinOrderAmount(Money minOrderAmount);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    /** The date of the last change (the getter keeps its historical spelling). */
    Date getDateModifed();

    /**
     * The getter and setter spell the name differently. JavaBeans introspection therefore sees a
     * read-only dateModifed and a write-only dateModified, not one property.
     */
    void setDateModified(Date dateModified);

    String getLastChangeUser();

    void setLastChangeUser(String lastChangeUser);

    String getNote();

    void setNote(String note);

    String getStatus();

    void setStatus(String status);

    String getDefaultPaymentTerms();

    void setDefaultPaymentTerms(String defaultPaymentTerms);

    String getDefaultShipTerms();

    void setDefaultShipTerms(String defaultShipTerms);

    /** The id of the vendor's default carrier. */
    int getDefaultCarrier();

    void setDefaultCarrier(int defaultCarrier);

    int getCurrencyId();

    void setCurrencyId(int currencyId);

    String getCurrencyName();

    void setCurrencyName(String currencyName);

    /** The exchange rate of the vendor's currency; null when none was given. */
    Double getCurrencyRate();

    void setCurrencyRate(Double currencyRate);

    ArrayList<AddressFpo> getAddresses();

    void setAddresses(ArrayList<AddressFpo> addresses);
}
