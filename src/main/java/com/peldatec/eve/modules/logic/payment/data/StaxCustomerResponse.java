/*
 * Gson target for a page of customer search results. data stays null when the answer has no list.
 */
package com.peldatec.eve.modules.logic.payment.data;

import java.util.List;

/**
 * One page of customers found by the Stax API.
 */
public class StaxCustomerResponse extends StaxResponse {

    private List<StaxCustomer> data;

    public List<StaxCustomer> getData() {
        return data;
    }
}
