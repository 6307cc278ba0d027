/*
 * Persisted currency with a conversion rate and a symbol stored as an int id, which getSymbolConst
 * and setSymbolConst translate to and from CurrencySymbolConst. getCurrencyDollar builds an
 * unstored home-currency fallback and is the only code here that sets homeCurrency. The creation
 * date and last-changed user come in through the FBDataAutoMethods setters and have no getters
 * here.
 */
package com.dortevia.fbdata.setup;

import com.dortevia.fbdata.FBDataAutoMethods;
import com.dortevia.fbdata.FbEntity;
import com.dortevia.sdk.constants.setup.CurrencySymbolConst;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

/**
 * A currency that orders, customers and vendors may use. Exactly one currency is the home
 * currency; the rate of any other converts its amounts to the home currency (home = amount * rate).
 * The symbol is stored as the id of its CurrencySymbolConst, which also gives the locale used to
 * format amounts.
 */
@Entity
@Table(name = "currency")
public class CurrencyFpo extends FbEntity<CurrencyFpo> implements Currency, FBDataAutoMethods {

    private static final long serialVersionUID = 1L;

    /**
     * Unique and non-null, so two currencies cannot share a name.
     */
    @Column(nullable = false, unique = true)
    private String name;

    private String code;

    /**
     * A new currency starts at rate 1.0, converting one to one: 50 in this currency is 50 in the
     * home currency until the rate is set.
     */
    @Column(nullable = false)
    private double rate = 1.0;

    /** The id of a CurrencySymbolConst. */
    @Column(nullable = false)
    private int symbol;

    @Column(nullable = false)
    private boolean homeCurrency;

    /** Keeps the rate when rates are updated from the accounting system. */
    @Column(nullable = false)
    private boolean excludeFromUpdate;

    @Column(nullable = false)
    private boolean activeFlag = true;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    @Column(nullable = false)
    private int lastChangedUserId;

    /**
     * The US dollar as the home currency at rate 1, for when no stored currency is marked as home.
     * It is not a stored record.
     */
    public static CurrencyFpo getCurrencyDollar() {
        // A new object on every call, so a caller may change it without affecting other callers.
        CurrencyFpo dollar = new CurrencyFpo();
        dollar.setName("US Dollar");
        dollar.setCode("USD");
        dollar.setSymbolConst(CurrencySymbolConst.UNITED_STATES);
        dollar.setRate(1.0);
        // Set on the field directly, as there is no setter for homeCurrency.
        dollar.homeCurrency = true;
        dollar.setActiveFlag(true);
        return dollar;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public Double getRate() {
        // Boxes the primitive field, so the result is never null.
        return rate;
    }

    @Override
    public void setRate(double rate) {
        this.rate = rate;
    }

    public void setSymbol(int symbol) {
        this.symbol = symbol;
    }

    /**
     * @return the constant whose id is stored as the symbol, or null when none has that id
     */
    @Override
    public CurrencySymbolConst getSymbolConst() {
        // Walks all constants on each call and returns the first whose id matches the stored
        // symbol.
        for (CurrencySymbolConst symbolConst : CurrencySymbolConst.values()) {
            if (symbolConst.getId() == symbol) {
                return symbolConst;
            }
        }
        return null;
    }

    public void setSymbolConst(CurrencySymbolConst symbolConst) {
        // Null is stored as 0; getSymbolConst then returns null unless some constant has id 0.
        this.symbol = symbolConst == null ? 0 : symbolConst.getId();
    }

    @Override
    public boolean isHomeCurrency() {
        return homeCurrency;
    }

    @Override
    public boolean isExcludeFromUpdate() {
        return excludeFromUpdate;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public void setLastChangedUserId(int lastChangedUserId) {
        this.lastChangedUserId = lastChangedUserId;
    }
}
