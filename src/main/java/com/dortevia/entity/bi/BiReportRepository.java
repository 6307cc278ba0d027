/*
 * Looks up, counts and pages BI reports through the inherited find, findFirst, count and delete
 * helpers, each taking positional JPQL parameters. getReportSearch builds one WHERE fragment with
 * numbered parameters and shares it between a count query and a page query, so the total covers
 * every match while the list holds only the requested page. Users other than the administrator,
 * and other than ids of 0 or less, see only reports that one of their groups can reach at a level
 * other than none.
 */
package com.dortevia.entity.bi;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.bi.BiReportFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.sdk.constants.bi.AccessLevelConst;

import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the BI reports.
 */
@Repository
public class BiReportRepository extends BaseRepository<BiReportFpo> {

    /** The administrator, who sees every report. */
    private static final int ADMIN_USER_ID = 1;

    /**
     * Hands the entity class to BaseRepository.
     */
    public BiReportRepository() {
        super(BiReportFpo.class);
    }

    /**
     * @return the report with this name, or null
     */
    public BiReportFpo findByName(String name) {
        return findFirst("SELECT r FROM BiReportFpo r WHERE r.name = ?1", name);
    }

    /**
     * @return the reports of the page script
     */
    public List<BiReportFpo> findByBiScript(int biScriptId) {
        return find("SELECT r FROM BiReportFpo r WHERE r.biScriptId = ?1 ORDER BY r.id", biScriptId);
    }

    public long countByBiScriptId(int biScriptId) {
        return count("SELECT COUNT(r) FROM BiReportFpo r WHERE r.biScriptId = ?1", biScriptId);
    }

    /**
     * @return whether no report other than the one with the id has the name
     */
    public boolean isNameUnique(int id, String name) {
        // Leaving out the report's own id lets a report that is saved again keep its name.
        return count("SELECT COUNT(r) FROM BiReportFpo r WHERE r.name = ?1 AND r.id <> ?2", name, id) == 0;
    }

    /**
     * Deletes the reports of the page script; their access rows are deleted first by the caller.
     */
    @Transactional
    public void deleteByBiScript(int biScriptId) {
        // Loads the reports of the script first and then deletes each loaded entity inside the one
        // transaction.
        for (BiReportFpo report : findByBiScript(biScriptId)) {
            delete(report);
        }
    }

    /**
     * Searches the reports the user may see: reports one of the user's groups has access to
     * (other than none); for the administrator, or a user id of 0 or less, all reports.
     *
     * @param name        text the name contains; null or empty for any
     * @param description text the description contains; null or empty for any
     * @param gadgetFlag  only widgets (true) or only other reports (false); null for both
     * @param start       the first report of the page (0 for the first)
     * @param count       the number of reports on the page, 0 or less for all
     */
    public SearchResultsTransformer<BiReportFpo> getReportSearch(String name, String description, Boolean gadgetFlag, int start,
            int count, int userId) {
        // ?1 and ?2 are always present because like() turns a missing text into "%". COALESCE lets
        // a null description still match "%", since NULL LIKE '%' is not true.
        StringBuilder where = new StringBuilder(" FROM BiReportFpo r WHERE r.name LIKE ?1 AND COALESCE(r.description, '') LIKE ?2");
        List<Object> params = new ArrayList<>();
        params.add(like(name));
        params.add(like(description));
        if (gadgetFlag != null) {
            // Each placeholder number is the list size after the add, so ?n is params.get(n - 1).
            // With a gadget flag it is ?3, the user ?4 and the none level ?5; without the flag the
            // user is ?3 and the none level ?4.
            params.add(gadgetFlag);
            where.append(" AND r.widget = ?").append(params.size());
        }
        // A user id of 0 or less, and the administrator, skip the access check and see every
        // report.
        if (userId > 0 && userId != ADMIN_USER_ID) {
            params.add(userId);
            // The user's number is kept before the access level is added, so the two placeholders
            // in the subquery get different numbers.
            int userParam = params.size();
            params.add(AccessLevelConst.NONE.getId());
            where.append(" AND EXISTS (SELECT a FROM BiReportAccessFpo a, UserGroupRelationFpo g WHERE a.biReportId = r.id")
                    .append(" AND g.groupId = a.userGroupId AND g.userId = ?").append(userParam)
                    .append(" AND a.accessLevelId <> ?").append(params.size()).append(")");
        }
        // Both queries use the same fragment, so the count always matches the list's filter.
        Query countQuery = getEntityManager().createQuery("SELECT COUNT(r)" + where);
        TypedQuery<BiReportFpo> query = getEntityManager().createQuery("SELECT r" + where + " ORDER BY r.name, r.id", BiReportFpo.class);
        // Binds the same values to both queries at the same positions.
        for (int i = 0; i < params.size(); i++) {
            countQuery.setParameter(i + 1, params.get(i));
            query.setParameter(i + 1, params.get(i));
        }
        // Paging is set only on the list query; the count still covers every match.
        if (start > 0) {
            query.setFirstResult(start);
        }
        if (count > 0) {
            query.setMaxResults(count);
        }
        // total is the full number of matches, e.g. 42 while a page of count 10 holds 10.
        int total = ((Number) countQuery.getSingleResult()).intValue();
        return new SearchResultsTransformer<>(total, query.getResultList());
    }

    /**
     * Null or empty becomes "%", which matches any value; otherwise the text is matched anywhere,
     * e.g. "ab" becomes "%ab%".
     */
    private static String like(String text) {
        return text == null || text.isEmpty() ? "%" : "%" + text + "%";
    }
}
