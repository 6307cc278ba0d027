/*
 * Gson target that keeps only the invoice id, plus the inherited success and error fields.
 */
package com.peldatec.eve.modules.logic.payment.data;

/**
 * The invoice the Stax API answers with when an invoice is created or updated; its id makes the
 * payment link.
 */
public class StaxInvoiceResponse extends StaxResponse {

    private String id;

    public String getId() {
        return id;
    }
}
