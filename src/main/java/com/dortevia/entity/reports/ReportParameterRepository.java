/*
 * Reads and deletes the parameter values saved for one report, always matching on the report's id.
 */
package com.dortevia.entity.reports;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportParameterFpo;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the parameter values saved for the reports.
 */
@Repository
public class ReportParameterRepository extends BaseRepository<ReportParameterFpo> {

    public ReportParameterRepository() {
        super(ReportParameterFpo.class);
    }

    public List<ReportParameterFpo> findByReport(ReportFpo report) {
        // The report must not be null; values come back in id order.
        return find("SELECT p FROM ReportParameterFpo p WHERE p.report.id = ?1 ORDER BY p.id", report.getId());
    }

    @Transactional
    public void deleteByReport(ReportFpo report) {
        // A bulk delete runs straight in the database, so parameter entities already loaded are
        // not updated by it.
        execute("DELETE FROM ReportParameterFpo p WHERE p.report.id = ?1", report.getId());
    }
}
