/*
 * Stand-in for a data type of the Pipeline CRM web service client (generated from the service's
 * WSDL), which is not available; the service cannot be reached from here. Only the members the
 * program uses.
 */
package com.dortevia.pipeline;

/**
 * The accounts found.
 */
public class AccountListResponse {

    private AccountList accountList;

    public AccountList getAccountList() {
        return accountList;
    }

    public void setAccountList(AccountList accountList) {
        this.accountList = accountList;
    }
}
