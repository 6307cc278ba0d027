/*
 * Reads and removes the run history of one schedule at a time, selected by schedule id.
 */
package com.dortevia.entity;

import com.dortevia.fbdata.setup.FbScheduleHistoryFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the run history of the scheduled tasks.
 */
@Repository
public class FbScheduleHistoryRepository extends BaseRepository<FbScheduleHistoryFpo> {

    public FbScheduleHistoryRepository() {
        super(FbScheduleHistoryFpo.class);
    }

    /**
     * @return the runs of the schedule, the latest first
     */
    public List<FbScheduleHistoryFpo> findAllByScheduleId(int scheduleId) {
        // Runs with the same last run time are ordered by descending id, so the highest id comes
        // first.
        return find("SELECT h FROM FbScheduleHistoryFpo h WHERE h.scheduleId = ?1 ORDER BY h.lastRunTime DESC, h.id DESC",
                scheduleId);
    }

    @Transactional
    public void deleteAllByScheduleId(int scheduleId) {
        // A bulk delete removes the rows in one statement without loading them.
        execute("DELETE FROM FbScheduleHistoryFpo h WHERE h.scheduleId = ?1", scheduleId);
    }
}
