/*
 * Holds one page of a paged listing; comparing page with totalPages tells a caller whether more
 * pages remain to fetch.
 */
package com.dortevia.integration.pinchpayments.rest.objects.responses;

import java.util.List;

/**
 * One page of processed Pinch payments.
 */
public class PinchPaymentsTransactionsResponse {

    private int page;
    private int totalPages;
    /**
     * Nothing initializes this list, so it is null when the answer carries none.
     */
    private List<PinchPaymentsProcessedPayment> data;

    public int getPage() {
        return page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public List<PinchPaymentsProcessedPayment> getData() {
        return data;
    }
}
