/*
 * Stand-in for com.dortevia.qbfc.jibx.account.AccountMod, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.account;

import com.dortevia.qbfc.jibx.ListCoreMod;

/**
 * Changes to an account.
 */
public class AccountMod {

    private ListCoreMod listCoreMod;
    private String desc;

    public void setListCoreMod(ListCoreMod listCoreMod) {
        this.listCoreMod = listCoreMod;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
