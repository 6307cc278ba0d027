/*
 * Looks up payment terms by name or by the default flag, checks names for uniqueness and runs a
 * paged name search, each by handing JPQL with positional parameters to the BaseRepository
 * helpers. The search builds one WHERE text and runs it twice, once for the page of rows and once
 * for the total, so both agree on which rows match.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;

import jakarta.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

/**
 * Stores the payment terms (paymentterms). Active filters take 1 for active only, 2 for inactive
 * only and any other value for all.
 */
@Repository
public class PaymentTermsRepository extends BaseRepository<PaymentTermsFpo> {

    public PaymentTermsRepository() {
        super(PaymentTermsFpo.class);
    }

    public PaymentTermsFpo findByName(String name) {
        // The ORDER BY on id fixes which row comes back when several payment terms share a name.
        return findFirst("SELECT p FROM PaymentTermsFpo p WHERE p.name = ?1 ORDER BY p.id", name);
    }

    /**
     * @return the default payment terms, or null when none is the default
     */
    public PaymentTermsFpo findDefault() {
        return findFirst("SELECT p FROM PaymentTermsFpo p WHERE p.defaultTerm = true ORDER BY p.id");
    }

    /**
     * @return whether no other payment terms have the name
     */
    public boolean isNameUnique(int paymentTermsId, String name) {
        // The row with the given id is left out, so a record being renamed is not counted against
        // itself.
        return count("SELECT COUNT(p) FROM PaymentTermsFpo p WHERE p.name = ?1 AND p.id <> ?2", name, paymentTermsId) == 0;
    }

    /**
     * Searches the payment terms whose name contains the text (all for a null or empty text), by
     * name. The page starts at start and holds up to count rows (all when count is 0 or less); the
     * count of the result is the number of all matches.
     */
    public SearchResultsTransformer<PaymentTermsFpo> findPaymentTermByNameAndActiveFlag(String name, int activeFlagFilter, int start,
                                                                                        int count) {
        String where = " FROM PaymentTermsFpo p WHERE p.name LIKE ?1";
        // Example: a filter of 1 adds activeFlag = true, 2 adds activeFlag = false, and 0 or 3
        // adds nothing.
        if (activeFlagFilter == 1) {
            where += " AND p.activeFlag = true";
        } else if (activeFlagFilter == 2) {
            where += " AND p.activeFlag = false";
        }
        // A null name becomes "%%", which matches every non-null name; a % or _ in the text works
        // as a wildcard.
        String pattern = "%" + (name == null ? "" : name) + "%";
        TypedQuery<PaymentTermsFpo> query = getEntityManager()
                .createQuery("SELECT p" + where + " ORDER BY p.name", PaymentTermsFpo.class).setParameter(1, pattern);
        if (count > 0) {
            // Example: start 20 and count 10 return matches 21 to 30 in name order; a negative
            // start is read as 0.
            query.setFirstResult(Math.max(start, 0)).setMaxResults(count);
        }
        // The count reuses the WHERE text without ORDER BY or paging, so the total covers every
        // match and not just the page.
        long total = count("SELECT COUNT(p)" + where, pattern);
        return new SearchResultsTransformer<>((int) total, query.getResultList());
    }
}
