/*
 * Stand-in for com.dortevia.qbfc.jibx.qbclass.ClassQueryRq, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.qbclass;

import com.dortevia.qbfc.jibx.ListFilter;
import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.base.RequestBase;

/**
 * The query of classes; without a list query of its own it returns every class.
 */
public class ClassQueryRq extends RequestBase {

    private ListQuery listQuery = new ListQuery(new ListFilter());

    public ListQuery getListQuery() {
        return listQuery;
    }

    public void setListQuery(ListQuery listQuery) {
        this.listQuery = listQuery;
    }

    /**
     * Limits the number of classes returned; the limit is part of the filter of the list query.
     */
    public void setMaxReturned(int maxReturned) {
        listQuery.getListFilter().setMaxReturned(maxReturned);
    }
}
