/*
 * Stores one client module as a row of the module table. Its name is unique and it points at a
 * default report by id, with 0 meaning none.
 */
package com.dortevia.fbdata.misc;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A client module as known to the reports: its name and the report that it prints by default (0
 * for none). Reports are listed in a module through the report's module links.
 */
@Entity
@Table(name = "module")
public class ModuleFpo extends FbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Unique and not nullable, so two modules cannot share a name.
     */
    @Column(nullable = false, unique = true)
    private String name;

    /**
     * A primitive int, so "no default report" is stored as 0 rather than null.
     */
    @Column(nullable = false)
    private int defaultReportId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDefaultReportId() {
        return defaultReportId;
    }

    public void setDefaultReportId(int defaultReportId) {
        this.defaultReportId = defaultReportId;
    }
}
