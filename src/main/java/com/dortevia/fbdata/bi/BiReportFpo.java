/*
 * Maps a BI report to table bireport. Its saved parameter values live in table bireportparameters
 * as name and value pairs, loaded eagerly with the report. The access set is transient and only
 * carries BiReportAccessFpo objects that callers load and store on their own. getParams and
 * getBiReportAccessSet never return null, because they recreate an empty collection when needed,
 * and setParams replaces the contents of the existing map rather than the map itself.
 */
package com.dortevia.fbdata.bi;

import com.dortevia.fbdata.FbEntity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A BI report: the report made of a published BI page script, with its own name (unique among
 * reports), whether it is a widget (gadget) for the dashboard, the data it keeps for its page and
 * the parameter values saved for it. Which user groups see it is kept in its access rows; the
 * access set here only carries them to the caller.
 */
@Entity
@Table(name = "bireport")
public class BiReportFpo extends FbEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false, unique = true)
    private String name;

    @Column(length = 1024)
    private String description;

    /**
     * Id of the BiScriptFpo page this report runs; the column is required.
     */
    @Column(nullable = false)
    private int biScriptId;

    @Column(nullable = false)
    private boolean widget;

    /**
     * Marked Lob, so the page data has no length cap, unlike description at 1024 characters.
     */
    @Lob
    private String data;

    /**
     * Keyed by parameter name; each value is capped at 4096 characters.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "bireportparameters", joinColumns = @JoinColumn(name = "biReportId"))
    @MapKeyColumn(name = "name")
    @Column(name = "value", length = 4096)
    private Map<String, String> params = new HashMap<>();

    @Transient
    private Set<BiReportAccessFpo> biReportAccessSet = new HashSet<>();

    public BiReportFpo() {
    }

    /**
     * The report of a published page: named and described as the page.
     */
    public BiReportFpo(BiScriptFpo script) {
        // Copies only the script's id, name and description; widget stays false and params stay
        // empty, and the name must still be unique among reports for the save to succeed.
        this.biScriptId = script.getId();
        this.name = script.getName();
        this.description = script.getDescription();
    }

    /**
     * @return a copy that is not stored yet, with its own parameter values and without access
     *         rows
     */
    @Override
    public BiReportFpo clone() {
        try {
            BiReportFpo copy = (BiReportFpo) super.clone();
            // Resetting the id to 0 makes the copy save as a new row.
            copy.setId(0);
            // Object.clone is shallow, so without a new map the copy would share the original's
            // parameter map and edits to one would show in the other.
            copy.params = new HashMap<>(getParams());
            // Access rows belong to the original, so the copy starts with none.
            copy.biReportAccessSet = new HashSet<>();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getBiScriptId() {
        return biScriptId;
    }

    public void setBiScriptId(int biScriptId) {
        this.biScriptId = biScriptId;
    }

    public boolean isWidget() {
        return widget;
    }

    public void setWidget(boolean widget) {
        this.widget = widget;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Map<String, String> getParams() {
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    /**
     * Replaces the saved parameter values; null clears them.
     */
    public void setParams(Map<String, String> params) {
        // Clears and refills the same map instead of assigning the argument, so the mapped
        // collection stays in place and later edits to the passed map do not reach the report.
        getParams().clear();
        if (params != null) {
            getParams().putAll(params);
        }
    }

    public Set<BiReportAccessFpo> getBiReportAccessSet() {
        if (biReportAccessSet == null) {
            biReportAccessSet = new HashSet<>();
        }
        return biReportAccessSet;
    }

    public void setBiReportAccessSet(Set<BiReportAccessFpo> biReportAccessSet) {
        // Stores the given set itself, which may be null; getBiReportAccessSet then replaces null
        // with an empty set.
        this.biReportAccessSet = biReportAccessSet;
    }
}
