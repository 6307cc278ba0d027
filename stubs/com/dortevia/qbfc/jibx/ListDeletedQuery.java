/*
 * Stand-in for com.dortevia.qbfc.jibx.ListDeletedQuery, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks which list records of the given kinds were deleted.
 */
public class ListDeletedQuery {

    private List<ListDelTypeConst> listDelTypeList = new ArrayList<>();
    private DeletedDateRangeFilter deletedDateRangeFilter;

    public void setListDelTypeList(List<ListDelTypeConst> listDelTypeList) {
        this.listDelTypeList = listDelTypeList;
    }

    public void setDeletedDateRangeFilter(DeletedDateRangeFilter deletedDateRangeFilter) {
        this.deletedDateRangeFilter = deletedDateRangeFilter;
    }
}
