/*
 * Base for the search request types, which add their own filters; it holds the paging and turns it
 * into a row offset.
 */
package com.dortevia.rest.data.common;

import java.io.Serializable;

/**
 * The paging of a REST search: the page to read (counted from 1) and the number of rows on a page.
 */
public abstract class SearchParamsRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pageNumber = 1;
    /**
     * These defaults apply when a request leaves paging out: page 1 of 100 rows.
     */
    private int pageSize = 100;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * The index of the first row of the page, e.g. 200 for page 3 of 100 rows; a page number of 0
     * or less reads the first page.
     */
    public int getStartCount() {
        // Pages 1 and below both give 0, and a page size of 0 gives 0 for every page.
        return pageNumber > 1 ? (pageNumber - 1) * pageSize : 0;
    }
}
