/*
 * Pages the view rows of one part, limited to a set of location groups, and returns the full match
 * count along with the page. The count goes through BaseRepository's count helper. The page is
 * built on the EntityManager directly so first-result and max-results can be set. Both use the
 * same FROM and WHERE text, so the total matches the rows being paged.
 */
package com.dortevia.entity.view;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.views.NextOrderViewFpo;

import jakarta.persistence.TypedQuery;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Reads the nextorderview view: the open order lines that bring parts in.
 */
@Repository
public class NextOrderViewRepository extends BaseRepository<NextOrderViewFpo> {

    public NextOrderViewRepository() {
        super(NextOrderViewFpo.class);
    }

    /**
     * @param locationGroupIds the location groups whose orders count; empty or null for none
     * @param start            the first line of the page (0 for the first)
     * @param count            the number of lines on the page, 0 or less for all
     * @return the open lines of the part in the location groups, the soonest scheduled first
     */
    public SearchResultsTransformer<NextOrderViewFpo> findNextOrders(Integer partId, Integer[] locationGroupIds, int start, int count) {
        // A null part or no groups gives an empty result with total 0 without querying, which also
        // keeps an empty list out of the IN clause.
        if (partId == null || locationGroupIds == null || locationGroupIds.length == 0) {
            return new SearchResultsTransformer<>(0, List.of());
        }
        List<Integer> groups = Arrays.asList(locationGroupIds);
        String where = " FROM NextOrderViewFpo v WHERE v.partId = ?1 AND v.locationGroupId IN ?2";
        // The total ignores start and count, so it reports every matching line, not only the page.
        long total = count("SELECT COUNT(v)" + where, partId, groups);
        TypedQuery<NextOrderViewFpo> query = getEntityManager().createQuery("SELECT v" + where
                + " ORDER BY v.dateScheduledFulfillment, v.num, v.orderItemId", NextOrderViewFpo.class);
        query.setParameter(1, partId);
        query.setParameter(2, groups);
        if (start > 0) {
            query.setFirstResult(start);
        }
        if (count > 0) {
            query.setMaxResults(count);
        }
        return new SearchResultsTransformer<>((int) total, query.getResultList());
    }
}
