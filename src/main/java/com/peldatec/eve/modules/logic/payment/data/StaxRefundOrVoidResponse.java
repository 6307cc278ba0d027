/*
 * Gson target that keeps only the id of the transaction from a refund or void answer.
 */
package com.peldatec.eve.modules.logic.payment.data;

/**
 * The transaction the Stax API answers a refund or a void with.
 */
public class StaxRefundOrVoidResponse extends StaxResponse {

    private String id;

    public String getId() {
        return id;
    }
}
