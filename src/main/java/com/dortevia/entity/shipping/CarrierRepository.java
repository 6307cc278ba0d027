/*
 * Looks up carriers by name and status, pages a filtered carrier list, and checks name uniqueness.
 * findCarrierList builds one WHERE clause and shares it between the row query and the count query,
 * so the total reports every match while the list holds one page. getExportCarrierList reads
 * postings rather than carriers to find the carriers whose freight awaits export.
 */
package com.dortevia.entity.shipping;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.sdk.constants.PostStatusConst;

import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.stereotype.Repository;

import static com.dortevia.entity.part.ItemSearchSql.likePattern;

/**
 * Stores the carriers (carrier). Carrier names are unique; MariaDB compares them without regard
 * to case.
 */
@Repository
public class CarrierRepository extends BaseRepository<CarrierFpo> {

    /** The post type of the carton freight of a shipment; its refItemId is the carrier. */
    private static final int POST_TYPE_CARTON_FREIGHT = 20;

    public CarrierRepository() {
        super(CarrierFpo.class);
    }

    public CarrierFpo findByName(String name) {
        return findFirst("SELECT c FROM CarrierFpo c WHERE c.name = ?1 ORDER BY c.id", name);
    }

    /**
     * @return the carriers that are active (or inactive), by name
     */
    public List<CarrierFpo> findByStatus(Boolean active) {
        return find("SELECT c FROM CarrierFpo c WHERE c.activeFlag = ?1 ORDER BY c.name", active);
    }

    /**
     * Lists the carriers whose name matches (a name without wildcards matches anywhere, "*" is any
     * text); activeFlagFilter 1 gives the active carriers only, 2 the inactive ones only, any
     * other value all. The page starts at start and holds up to count rows (all when count is 0
     * or less), by name.
     */
    public SearchResultsTransformer<CarrierFpo> findCarrierList(String name, int activeFlagFilter, int start, int count) {
        // The always-true start lets every optional condition below be appended with AND,
        // whichever ones are left out.
        StringBuilder where = new StringBuilder(" WHERE 1 = 1");
        String pattern = null;
        // A null or blank name adds no condition, so all names match.
        if (name != null && !name.trim().isEmpty()) {
            pattern = likePattern(name);
            where.append(" AND c.name LIKE :name");
        }
        // Any filter value other than 1 or 2, such as 0, leaves the active flag unchecked.
        if (activeFlagFilter == 1) {
            where.append(" AND c.activeFlag = true");
        } else if (activeFlagFilter == 2) {
            where.append(" AND c.activeFlag = false");
        }

        TypedQuery<CarrierFpo> query = getEntityManager().createQuery("SELECT c FROM CarrierFpo c" + where + " ORDER BY c.name, c.id",
                CarrierFpo.class);
        // The count uses the same WHERE text without ORDER BY or paging, so it gives the size of
        // the whole match.
        TypedQuery<Long> total = getEntityManager().createQuery("SELECT COUNT(c) FROM CarrierFpo c" + where, Long.class);
        // Both queries contain the :name placeholder only when a pattern was built, so the
        // parameter is set on both or on neither.
        if (pattern != null) {
            query.setParameter("name", pattern);
            total.setParameter("name", pattern);
        }
        if (count > 0) {
            // A negative start is raised to 0; for example, start -5 with count 20 returns the
            // first 20 carriers. With count 0 or less no limit is set and start is ignored.
            query.setFirstResult(Math.max(start, 0)).setMaxResults(count);
        }
        return new SearchResultsTransformer<>(total.getSingleResult().intValue(), query.getResultList());
    }

    /**
     * @return the carriers of the carton freight postings that wait to be sent to the accounting
     *         system
     */
    public List<Integer> getExportCarrierList() {
        // DISTINCT returns each carrier once however many postings name it, and refItemId > 0
        // drops postings without a carrier.
        return findValues("SELECT DISTINCT p.refItemId FROM PostFpo p WHERE p.typeId = ?1 AND p.statusId = ?2 AND p.refItemId > 0",
                Integer.class, POST_TYPE_CARTON_FREIGHT, PostStatusConst.ENTERED.getId());
    }

    /**
     * @return true when no carrier has the name
     */
    public boolean isNameUnique(String name) {
        return count("SELECT COUNT(c) FROM CarrierFpo c WHERE c.name = ?1", name) == 0;
    }
}
