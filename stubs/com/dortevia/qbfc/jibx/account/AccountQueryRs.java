/*
 * Stand-in for com.dortevia.qbfc.jibx.account.AccountQueryRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.account;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to an account query.
 */
public class AccountQueryRs extends ResponseRetCountBase {

    private final List<AccountRet> accountRetList = new ArrayList<>();

    public List<AccountRet> getAccountRetList() {
        return accountRetList;
    }

    /**
     * The element at the index, or null past the end of the list.
     */
    public AccountRet getAccountRet(int index) {
        return index < accountRetList.size() ? accountRetList.get(index) : null;
    }
}
