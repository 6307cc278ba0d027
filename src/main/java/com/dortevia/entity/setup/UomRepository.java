/*
 * Looks up units of measure by code or name, checks both for uniqueness, builds combo box entries
 * and runs a paged search. The search puts its filter values in one array whose order matches ?1
 * to ?5, and that array binds both the page query and the count query, so a new filter needs its
 * value at the matching position.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.uom.UomComboTransformer;

import jakarta.persistence.TypedQuery;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the units of measure (uom).
 */
@Repository
public class UomRepository extends BaseRepository<UomFpo> {

    public UomRepository() {
        super(UomFpo.class);
    }

    public UomFpo findByCode(String code) {
        return findFirst("SELECT u FROM UomFpo u WHERE u.code = ?1 ORDER BY u.id", code);
    }

    public UomFpo findByName(String name) {
        return findFirst("SELECT u FROM UomFpo u WHERE u.name = ?1 ORDER BY u.id", name);
    }

    /**
     * @return whether no other unit has the code
     */
    public boolean isCodeUnique(int uomId, String code) {
        // The unit with the given id is left out, so a unit being edited keeps its own code.
        return count("SELECT COUNT(u) FROM UomFpo u WHERE u.code = ?1 AND u.id <> ?2", code, uomId) == 0;
    }

    /**
     * @return whether no other unit has the name
     */
    public boolean isNameUnique(int uomId, String name) {
        return count("SELECT COUNT(u) FROM UomFpo u WHERE u.name = ?1 AND u.id <> ?2", name, uomId) == 0;
    }

    /**
     * @return every unit as a combo box entry "Name (code)", by code
     */
    public List<UomComboTransformer> getComboData() {
        // JPQL needs the full class name in the constructor expression. Example: name "Each" and
        // code "ea" give "Each (ea)".
        return findValues("SELECT new com.dortevia.fbdata.transformers.uom.UomComboTransformer(u.id, CONCAT(u.name, ' (', u.code, ')'))"
                + " FROM UomFpo u ORDER BY u.code", UomComboTransformer.class);
    }

    /**
     * Searches the units. Name, code and description match any part of the field (a null or empty
     * text matches all); a type above 0 picks the units of that UOMTypeConst; an active text of
     * "true" or "false" picks active or inactive units and an empty one all. The page starts at
     * start and holds up to count rows (all when count is 0 or less), by name; the count of the
     * result is the number of all matches.
     */
    public SearchResultsTransformer<UomFpo> getUOMSearchList(int start, int count, String name, String code, String description,
                                                            int uomType, String active) {
        // COALESCE turns a null description into '', so units without a description still match
        // the "%%" of an empty filter; a uomType of 0 or less makes the type test true for every
        // row.
        StringBuilder where = new StringBuilder(" FROM UomFpo u WHERE u.name LIKE ?1 AND u.code LIKE ?2"
                + " AND COALESCE(u.description, '') LIKE ?3 AND (?4 <= 0 OR u.uomType = ?4)");
        boolean filterActive = active != null && !active.isEmpty();
        if (filterActive) {
            where.append(" AND u.activeFlag = ?5");
        }
        // Boolean.parseBoolean reads the active text, so "TRUE" picks active units and any other
        // non-empty text, such as "no" or "yes", picks inactive ones.
        Object[] params = filterActive
                ? new Object[] {like(name), like(code), like(description), uomType, Boolean.parseBoolean(active)}
                : new Object[] {like(name), like(code), like(description), uomType};
        TypedQuery<UomFpo> query = getEntityManager().createQuery("SELECT u" + where + " ORDER BY u.name", UomFpo.class);
        for (int i = 0; i < params.length; i++) {
            // JPQL positional parameters start at 1, so array index i binds ?(i + 1).
            query.setParameter(i + 1, params[i]);
        }
        if (count > 0) {
            query.setFirstResult(Math.max(start, 0)).setMaxResults(count);
        }
        // The count gets the same array, so with an active filter ?5 is bound there too.
        long total = count("SELECT COUNT(u)" + where, params);
        return new SearchResultsTransformer<>((int) total, query.getResultList());
    }

    private static String like(String text) {
        // A null text becomes "%%"; a % or _ in the text works as a wildcard.
        return "%" + (text == null ? "" : text) + "%";
    }
}
