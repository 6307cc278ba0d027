/*
 * Gson target for one page of transactions. getData replaces a missing list with an immutable
 * empty one, so callers can loop without a null check but cannot add to it.
 */
package com.peldatec.eve.modules.logic.payment.data;

import java.util.List;

/**
 * One page of transactions listed by the Stax API.
 */
public class StaxTransactionResponse extends StaxResponse {

    private List<GatewayPaymentTransaction> data;

    /**
     * @return the transactions of the page; empty when there are none
     */
    public List<GatewayPaymentTransaction> getData() {
        return data == null ? List.of() : data;
    }
}
