/*
 * Stand-in for a data type of the Pipeline CRM web service client (generated from the service's
 * WSDL), which is not available; the service cannot be reached from here. Only the members the
 * program uses.
 */
package com.dortevia.pipeline;

/**
 * An account found by an account list request.
 */
public class AccountListItem {

    private Long accountNumber;
    private String accountName;

    public Long getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(Long accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
