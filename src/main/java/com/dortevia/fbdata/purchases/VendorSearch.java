/*
 * Declares the vendor summary that clients cache: name, account number, active flag, minimum order
 * amount, default currency and its rate, lead time and tax rate id, with setters so the server can
 * fill it.
 */
package com.dortevia.fbdata.purchases;

import com.dortevia.fbdata.FBData;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * The cached summary of a vendor that clients list and look up by id. A currency rate of zero
 * means the rate of the vendor's currency record applies.
 */
public interface VendorSearch extends FBData<VendorSearch>, Serializable {

    /**
     * Only the setter is declared here; the id getter comes from FBData, as the overriding getId
     * in VendorSearchImpl shows.
     */
    void setId(int id);

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);

    boolean isActive();

    void setActive(boolean active);

    Money getMinOrderAmount();

    void setMinOrderAmount(Money minOrderAmount);

    int getCurrencyDefault();

    void setCurrencyDefault(int currencyDefault);

    Quantity getCurrencyRate();

    void setCurrencyRate(Quantity currencyRate);

    int getLeadTime();

    void setLeadTime(int leadTime);

    int getTaxRateId();

    void setTaxRateId(int taxRateId);
}
