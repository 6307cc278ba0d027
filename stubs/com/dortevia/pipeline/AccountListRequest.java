/*
 * Stand-in for a data type of the Pipeline CRM web service client (generated from the service's
 * WSDL), which is not available; the service cannot be reached from here. Only the members the
 * program uses.
 */
package com.dortevia.pipeline;

/**
 * Finds accounts by name, status, active and sync flags, and whether they are linked to the
 * company's records.
 */
public class AccountListRequest {

    private String accountName;
    private String status;
    private Boolean active;
    private Boolean sync;
    private Boolean hasFishbowlId;

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getSync() {
        return sync;
    }

    public void setSync(Boolean sync) {
        this.sync = sync;
    }

    public Boolean getHasFishbowlId() {
        return hasFishbowlId;
    }

    public void setHasFishbowlId(Boolean hasFishbowlId) {
        this.hasFishbowlId = hasFishbowlId;
    }
}
