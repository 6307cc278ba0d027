/*
 * Wraps one page of search results with the counts a client needs to page on. Both constructors
 * leave results as a list, never null, but setResults stores whatever it is given, null included.
 */
package com.dortevia.rest.data.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a REST search: the rows of the page, the number of rows the whole search matches,
 * and the page number and size the rows were read with.
 *
 * @param <T> the row type
 */
public class SearchResultsRest<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Counts every match, not just this page, so a client can work out the number of pages, e.g.
     * 250 matches at 100 per page make 3 pages.
     */
    private int totalCount;
    private int pageNumber;
    private int pageSize;
    private List<T> results;

    public SearchResultsRest() {
        results = new ArrayList<>();
    }

    public SearchResultsRest(int totalCount, int pageNumber, int pageSize, List<T> results) {
        this.totalCount = totalCount;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        // A null list becomes an empty one, so callers can loop over the results without a null
        // check.
        this.results = results == null ? new ArrayList<>() : results;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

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

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }
}
