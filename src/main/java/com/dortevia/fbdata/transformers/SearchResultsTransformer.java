/*
 * Pairs one page of search rows with the total match count, so a caller can show the page and also
 * work out how many pages exist.
 */
package com.dortevia.fbdata.transformers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a search: the rows of the page and the number of rows the whole search matches.
 *
 * @param <T> the row type
 */
public class SearchResultsTransformer<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Total across all pages, not the size of resultList; 45 matches shown 20 per page give count
     * 45 with 20 rows.
     */
    private final int count;

    private final List<T> resultList;

    public SearchResultsTransformer(int count, List<T> resultList) {
        this.count = count;
        // Null becomes an empty ArrayList so getResultList never returns null; a non-null list is
        // kept by reference.
        this.resultList = resultList == null ? new ArrayList<>() : resultList;
    }

    /**
     * @return the number of rows the whole search matches
     */
    public int getCount() {
        return count;
    }

    public List<T> getResultList() {
        return resultList;
    }
}
