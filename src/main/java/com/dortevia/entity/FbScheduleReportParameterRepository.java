/*
 * Looks up and removes the report parameter values of a schedule, keyed by schedule id and
 * parameter name.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.setup.FbScheduleReportParameterFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the report parameter values that scheduled report runs use.
 */
@Repository
public class FbScheduleReportParameterRepository extends BaseRepository<FbScheduleReportParameterFpo> {

    public FbScheduleReportParameterRepository() {
        super(FbScheduleReportParameterFpo.class);
    }

    public List<FbScheduleReportParameterFpo> findAllByScheduleId(int scheduleId) {
        // An unknown schedule id gives an empty list.
        return find("SELECT p FROM FbScheduleReportParameterFpo p WHERE p.scheduleId = ?1 ORDER BY p.id", scheduleId);
    }

    /**
     * @return the schedule's value of the parameter, or null
     */
    public FbScheduleReportParameterFpo findByNameAndScheduleId(int scheduleId, String name) {
        // Takes the schedule id first and the name second, unlike the order in the method name.
        // Duplicate names resolve to the lowest id.
        return findFirst("SELECT p FROM FbScheduleReportParameterFpo p WHERE p.scheduleId = ?1 AND p.name = ?2 ORDER BY p.id",
                scheduleId, name);
    }

    @Transactional
    public void deleteAllByScheduleId(int scheduleId) {
        // A single bulk delete removes all of the schedule's values without loading them.
        execute("DELETE FROM FbScheduleReportParameterFpo p WHERE p.scheduleId = ?1", scheduleId);
    }
}
