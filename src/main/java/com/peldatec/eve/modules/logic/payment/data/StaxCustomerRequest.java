/*
 * Serialized as a body with a single company field, which the constructor sets once.
 */
package com.peldatec.eve.modules.logic.payment.data;

/**
 * Request body that creates a Stax customer for a company.
 */
public class StaxCustomerRequest {

    private String company;

    public StaxCustomerRequest(String company) {
        this.company = company;
    }
}
