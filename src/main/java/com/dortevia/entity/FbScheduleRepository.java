/*
 * Finds scheduled tasks by name or by report, and stores them when given either as the entity or
 * as a general FBData record.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.setup.FbScheduleFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the scheduled tasks.
 */
@Repository
public class FbScheduleRepository extends BaseRepository<FbScheduleFpo> {

    public FbScheduleRepository() {
        super(FbScheduleFpo.class);
    }

    /**
     * @return the schedule with this name, or null
     */
    public FbScheduleFpo findByName(String name) {
        // Duplicate names resolve to the lowest id.
        return findFirst("SELECT s FROM FbScheduleFpo s WHERE s.name = ?1 ORDER BY s.id", name);
    }

    /**
     * @return the schedules that run the report
     */
    public List<FbScheduleFpo> findByReportId(int reportId) {
        return find("SELECT s FROM FbScheduleFpo s WHERE s.reportId = ?1 ORDER BY s.id", reportId);
    }

    /**
     * Stores a schedule given as a stored record; only a schedule entity (FbScheduleFpo) can be
     * stored.
     */
    @Transactional
    public FbScheduleFpo save(FBData schedule) {
        // The call inside resolves to the inherited save(FbScheduleFpo), so it stores through
        // BaseRepository without recursing. Any other record, or null, ends in the exception,
        // whose message shows the object in its string form.
        if (schedule instanceof FbScheduleFpo scheduleFpo) {
            return save(scheduleFpo);
        }
        throw new IllegalArgumentException("Only a schedule can be saved as a schedule: " + schedule);
    }
}
