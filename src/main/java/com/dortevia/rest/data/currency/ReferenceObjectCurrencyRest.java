/*
 * Adds an exchange rate to the reference fields that ReferenceObjectRest holds, so one currency
 * reference in a REST body names the currency and carries its rate together.
 */
package com.dortevia.rest.data.currency;

import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.peldatec.util.Quantity;

/**
 * The currency of an order and its exchange rate to the home currency (null keeps the order's
 * rate; the home currency's rate is 1).
 */
public class ReferenceObjectCurrencyRest extends ReferenceObjectRest {

    private static final long serialVersionUID = 1L;

    private Quantity rate;

    /**
     * Leaves rate null, the state the setter-based filling of a request body starts from.
     */
    public ReferenceObjectCurrencyRest() {
    }

    /**
     * Hands id and name to the parent constructor and stores rate as given, so a null rate passed
     * here stays null.
     */
    public ReferenceObjectCurrencyRest(int id, String name, Quantity rate) {
        super(id, name);
        this.rate = rate;
    }

    public Quantity getRate() {
        return rate;
    }

    public void setRate(Quantity rate) {
        this.rate = rate;
    }
}
