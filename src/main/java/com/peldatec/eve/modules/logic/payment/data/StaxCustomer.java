/*
 * Gson target that keeps only the customer's id, plus the success and error fields it inherits.
 */
package com.peldatec.eve.modules.logic.payment.data;

/**
 * A customer of the merchant at Stax, whom invoices and payment links are made out to.
 */
public class StaxCustomer extends StaxResponse {

    private String id;

    public String getId() {
        return id;
    }
}
