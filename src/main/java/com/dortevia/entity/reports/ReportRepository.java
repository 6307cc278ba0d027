/*
 * Looks up reports by name, folder, module and search text. A null folder id means the top of the
 * report tree, which needs IS NULL rather than = ?. The search builds its query and parameter list
 * together and adds the activity condition only when one is asked for.
 */
package com.dortevia.entity.reports;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.sdk.constants.ActiveConst;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the reports.
 */
@Repository
public class ReportRepository extends BaseRepository<ReportFpo> {

    /** The report opened for users who may not open the report they asked for. */
    private static final String NO_RIGHTS_REPORT_NAME = "No Rights";

    public ReportRepository() {
        super(ReportFpo.class);
    }

    /**
     * @return the report of the folder with this name, or null
     */
    public ReportFpo findReportByNameAndTreeId(String name, Integer reportTreeId) {
        // A JPQL = with a null parameter never matches, so top-level reports need their own IS
        // NULL query.
        if (reportTreeId == null) {
            return findFirst("SELECT r FROM ReportFpo r WHERE r.name = ?1 AND r.reportTreeId IS NULL ORDER BY r.id", name);
        }
        return findFirst("SELECT r FROM ReportFpo r WHERE r.name = ?1 AND r.reportTreeId = ?2 ORDER BY r.id", name, reportTreeId);
    }

    /**
     * @return the "No Rights" report, or null
     */
    public ReportFpo findNoRightsReport() {
        // Matches the name in any folder; with several matches, the lowest id wins.
        return findFirst("SELECT r FROM ReportFpo r WHERE r.name = ?1 ORDER BY r.id", NO_RIGHTS_REPORT_NAME);
    }

    /**
     * @return the default report of the module with this name, or null when it has none
     */
    public ReportFpo findByModule(String moduleName) {
        // Joins module to report through the module's defaultReportId; a missing module, or a
        // default id that names no report, gives null.
        return findFirst("SELECT r FROM ReportFpo r, ModuleFpo m WHERE m.name = ?1 AND r.id = m.defaultReportId", moduleName);
    }

    /**
     * @return the reports of the report tree folder, by name
     */
    public List<ReportFpo> findListByParentId(Integer reportTreeId) {
        if (reportTreeId == null) {
            // Id after name keeps equal names in a fixed order.
            return find("SELECT r FROM ReportFpo r WHERE r.reportTreeId IS NULL ORDER BY r.name, r.id");
        }
        return find("SELECT r FROM ReportFpo r WHERE r.reportTreeId = ?1 ORDER BY r.name, r.id", reportTreeId);
    }

    /**
     * @return the reports that are shared or belong to the user, whose name and description
     *         contain the given texts (empty texts match all), of the given activity (null or ALL
     *         for all), by name
     */
    public List<ReportFpo> searchReports(String name, String description, ActiveConst active, int userId) {
        // COALESCE turns a missing description into an empty string, so the match-all % pattern
        // still keeps such reports; a null userId marks a shared report.
        StringBuilder jpql = new StringBuilder("SELECT r FROM ReportFpo r WHERE r.name LIKE ?1"
                + " AND COALESCE(r.description, '') LIKE ?2 AND (r.userId IS NULL OR r.userId = ?3)");
        List<Object> params = new ArrayList<>();
        params.add(like(name));
        params.add(like(description));
        params.add(userId);
        // A null activeFlag counts as active; null or ALL adds no condition.
        if (active == ActiveConst.ACTIVE) {
            jpql.append(" AND (r.activeFlag IS NULL OR r.activeFlag = true)");
        } else if (active == ActiveConst.INACTIVE) {
            jpql.append(" AND r.activeFlag = false");
        }
        jpql.append(" ORDER BY r.name, r.id");
        return find(jpql.toString(), params.toArray());
    }

    private static String like(String text) {
        // Null and empty both match everything; other text is wrapped in % so it matches anywhere,
        // and any % or _ in it keeps its LIKE meaning.
        return text == null || text.isEmpty() ? "%" : "%" + text + "%";
    }
}
