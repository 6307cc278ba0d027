/*
 * Runs a filtered, paged payment search on the view entity bound by the constructor. Each non-null
 * filter appends a condition and pushes its value onto a parameter list, numbering the placeholder
 * by the list size. The same WHERE text then drives a count query and a sorted page query, and
 * both get the whole list bound. The page comes back with the total of all matching rows.
 */
package com.dortevia.entity.view;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.views.PaymentViewFpo;
import com.peldatec.util.Money;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Reads the paymentview view: the payments received on sales orders.
 *
 * @param <T> the view entity the repository reads
 */
@Repository
public class PaymentViewRepository<T extends PaymentViewFpo> extends BaseRepository<T> {

    @SuppressWarnings("unchecked")
    public PaymentViewRepository() {
        // The cast only satisfies the generic type; the entity class passed is always
        // PaymentViewFpo, whatever T a caller names.
        super((Class<T>) PaymentViewFpo.class);
    }

    /**
     * Searches the payments; every filter that is null is left out.
     *
     * @param posted     the PostStatusConst id of the payment's posting
     * @param soNum      the sales order number, or a part of it unless exactSoNum
     * @param type       the PaymentTypeConst id of the payment method
     * @param start      the first payment of the page (0 for the first)
     * @param count      the number of payments on the page, 0 or less for all
     * @return the payments, the latest first
     */
    public SearchResultsTransformer<T> createPaymentSearch(Money lowerAmount, Money upperAmount, Integer customerId, Date startDate,
            Date endDate, Integer posted, String soNum, Integer type, boolean exactSoNum, int start, int count) {
        StringBuilder where = new StringBuilder(" FROM PaymentViewFpo v WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        // Both amount bounds are inclusive: 10 and 50 keep amounts from 10 through 50. With
        // lowerAmount given alone, its placeholder is ?1.
        if (lowerAmount != null) {
            params.add(lowerAmount);
            where.append(" AND v.amount >= ?").append(params.size());
        }
        if (upperAmount != null) {
            params.add(upperAmount);
            where.append(" AND v.amount <= ?").append(params.size());
        }
        if (customerId != null) {
            params.add(customerId);
            where.append(" AND v.customerId = ?").append(params.size());
        }
        // Both date bounds are inclusive of the exact instants passed.
        if (startDate != null) {
            params.add(startDate);
            where.append(" AND v.dateTime >= ?").append(params.size());
        }
        if (endDate != null) {
            params.add(endDate);
            where.append(" AND v.dateTime <= ?").append(params.size());
        }
        if (posted != null) {
            params.add(posted);
            where.append(" AND v.postedStatus = ?").append(params.size());
        }
        // An empty soNum adds no filter. Otherwise partial matching wraps it in % signs, so 12
        // matches 1120 and A12B, and any % or _ inside soNum still acts as a wildcard.
        if (soNum != null && !soNum.isEmpty()) {
            params.add(exactSoNum ? soNum : "%" + soNum + "%");
            where.append(exactSoNum ? " AND v.soNum = ?" : " AND v.soNum LIKE ?").append(params.size());
        }
        if (type != null) {
            params.add(type);
            where.append(" AND v.paymentTypeId = ?").append(params.size());
        }
        // The count is built from the same WHERE text as the page query, so the total covers
        // exactly the rows being paged, ignoring start and count.
        Query countQuery = getEntityManager().createQuery("SELECT COUNT(v)" + where);
        TypedQuery<T> query = getEntityManager().createQuery("SELECT v" + where + " ORDER BY v.dateTime DESC, v.posTransactionId DESC",
                getEntityClass());
        // Position i + 1 matches the ?n written when the value was added, because each condition
        // appended its number right after pushing its value.
        for (int i = 0; i < params.size(); i++) {
            countQuery.setParameter(i + 1, params.get(i));
            query.setParameter(i + 1, params.get(i));
        }
        // Start 50 with count 25 returns the 51st to 75th payments, latest first, with ties broken
        // by posTransactionId; non-positive values leave that bound off.
        if (start > 0) {
            query.setFirstResult(start);
        }
        if (count > 0) {
            query.setMaxResults(count);
        }
        // COUNT may come back as Long, so the result is read through Number and narrowed to int.
        int total = ((Number) countQuery.getSingleResult()).intValue();
        return new SearchResultsTransformer<>(total, query.getResultList());
    }
}
