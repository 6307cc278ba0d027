/*
 * Stand-in for a data type of the Pipeline CRM web service client (generated from the service's
 * WSDL), which is not available; the service cannot be reached from here. Only the members the
 * program uses.
 */
package com.dortevia.pipeline;

/**
 * Reads an account by its number.
 */
public class AccountGetRequest {

    private Long accountNumber;

    public Long getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(Long accountNumber) {
        this.accountNumber = accountNumber;
    }
}
