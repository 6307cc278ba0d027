/*
 * Stand-in for a data type of the Pipeline CRM web service client (generated from the service's
 * WSDL), which is not available; the service cannot be reached from here. Only the members the
 * program uses.
 */
package com.dortevia.pipeline;

import java.util.ArrayList;
import java.util.List;

/**
 * The accounts found by an account list request.
 */
public class AccountList {

    private final List<AccountListItem> accountListItemList = new ArrayList<>();

    public List<AccountListItem> getAccountListItemList() {
        return accountListItemList;
    }
}
