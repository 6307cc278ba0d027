/*
 * Stand-in for a data type of the Pipeline CRM web service client (generated from the service's
 * WSDL), which is not available; the service cannot be reached from here. Only the members the
 * program uses.
 */
package com.dortevia.pipeline;

/**
 * Finds the contacts of an account, and whether they are linked to the company's records.
 */
public class ContactListRequest {

    private Long accountNumber;
    private Boolean hasFishbowlId;

    public Long getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(Long accountNumber) {
        this.accountNumber = accountNumber;
    }

    public Boolean getHasFishbowlId() {
        return hasFishbowlId;
    }

    public void setHasFishbowlId(Boolean hasFishbowlId) {
        this.hasFishbowlId = hasFishbowlId;
    }
}
