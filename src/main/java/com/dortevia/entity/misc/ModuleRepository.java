/*
 * Reads the modules by name and the reports each module lists for a user, both through JPQL on the
 * BaseRepository helpers.
 */
package com.dortevia.entity.misc;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.misc.ModuleFpo;
import com.dortevia.fbdata.reports.ReportFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the client modules as the reports know them: their default reports and the reports they
 * list.
 */
@Repository
public class ModuleRepository extends BaseRepository<ModuleFpo> {

    public ModuleRepository() {
        super(ModuleFpo.class);
    }

    /**
     * @param onlyModules true for only the modules that have a default report, false for all
     * @return the modules by name
     */
    public List<ModuleFpo> findModules(boolean onlyModules) {
        if (onlyModules) {
            // A defaultReportId of 0 or less counts as having no default report.
            return find("SELECT m FROM ModuleFpo m WHERE m.defaultReportId > 0 ORDER BY m.name");
        }
        return find("SELECT m FROM ModuleFpo m ORDER BY m.name");
    }

    /**
     * @return the active reports the module lists that are shared or belong to the user, by name
     */
    public List<ReportFpo> findModuleReports(int userId, String moduleName) {
        // A null active flag counts as active and a null owner counts as shared. DISTINCT keeps a
        // report only once, even when it joins more than one module row with that name.
        return findValues("SELECT DISTINCT r FROM ReportFpo r JOIN r.modules m WHERE m.name = ?1"
                + " AND (r.activeFlag IS NULL OR r.activeFlag = true) AND (r.userId IS NULL OR r.userId = ?2)"
                + " ORDER BY r.name", ReportFpo.class, moduleName, userId);
    }
}
