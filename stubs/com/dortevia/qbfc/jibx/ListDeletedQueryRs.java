/*
 * Stand-in for com.dortevia.qbfc.jibx.ListDeletedQueryRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import com.dortevia.qbfc.jibx.base.ResponseRetCountBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a deleted-list query.
 */
public class ListDeletedQueryRs extends ResponseRetCountBase {

    private final List<ListDeletedRet> listDeletedRetList = new ArrayList<>();

    public List<ListDeletedRet> getListDeletedRetList() {
        return listDeletedRetList;
    }
}
