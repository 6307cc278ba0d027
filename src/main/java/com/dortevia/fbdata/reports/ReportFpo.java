/*
 * Persists a report row, together with its parameter list and its links to modules. Parameters
 * point back to the report, and the report keeps a lazily built name index over them, which is
 * reset whenever the list is replaced or copied. prepareForMarshalling must run before the report
 * is copied or sent, and finishAfterMarshalling must run on the received copy, so that parameters,
 * modules and the index match the object they belong to. Insert and update callbacks keep the
 * modification date current.
 */
package com.dortevia.fbdata.reports;

import com.dortevia.fbdata.FBDataAutoMethods;
import com.dortevia.fbdata.FbEntity;
import com.dortevia.fbdata.misc.ModuleFpo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A report: a compiled report file in a folder of the report tree, with the parameter values saved
 * for it and the modules whose report lists show it. A report without a user id is shared and is
 * opened with the access right {@link #getReportRightName()}; one with a user id belongs to that
 * user. Read-only reports come with the program and cannot be deleted.
 * <p>
 * The parameters are saved on their own (through the report parameter repository), not through
 * the report; {@link #getParameterMap()} gives them by name.
 */
@Entity
@Table(name = "report")
public class ReportFpo extends FbEntity implements Report, FBDataAutoMethods {

    private static final long serialVersionUID = 1L;

    /** Access rights of reports start with this text; the report id follows. */
    public static final String RIGHT_NAME_PREFIX = "Report-";

    @Column(nullable = false)
    private String name;

    @Column(length = 1024)
    private String description;

    /** The compiled report file, e.g. "../reports/Custom/Labels.jasper". */
    @Column(length = 1024)
    private String path;

    /**
     * Folder of the report tree that holds the report; it may be null.
     */
    private Integer reportTreeId;

    /**
     * Null marks a shared report; a value makes the report private to that user.
     */
    private Integer userId;

    /**
     * The Boolean wrappers may come back null from the database; isActiveFlag and isReadOnly map
     * null to true and to false respectively.
     */
    private Boolean activeFlag = Boolean.TRUE;

    private Boolean readOnly = Boolean.FALSE;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastModified;

    /**
     * Must be set before every save, because the column does not accept null.
     */
    @Column(nullable = false)
    private int lastChangedUserId;

    /**
     * The parameter side owns this link through its report field, so adding to this list alone
     * does not store the link; addParameter also sets the back reference.
     */
    @OneToMany(mappedBy = "report", fetch = FetchType.EAGER)
    private List<ReportParameterFpo> parameters = new ArrayList<>();

    /**
     * This side owns the reporttomodule join rows, so the contents of the set when the report is
     * saved decide which links exist.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "reporttomodule", joinColumns = @JoinColumn(name = "reportId"),
            inverseJoinColumns = @JoinColumn(name = "moduleId"))
    private Set<ModuleFpo> modules = new HashSet<>();

    /** The parameters by name, built from the parameter list when first asked for. */
    @Transient
    private Map<String, ReportParameterFpo> parameterMap;

    /** Every stored change moves the modification date, kept to whole seconds. */
    @PrePersist
    @PreUpdate
    protected void stampDateLastModified() {
        // Keeps whole seconds only, so 1,234,567 ms becomes 1,234,000 ms.
        dateLastModified = new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    @Override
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

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getReportTreeId() {
        return reportTreeId;
    }

    public void setReportTreeId(Integer reportTreeId) {
        this.reportTreeId = reportTreeId;
    }

    /**
     * @return the user the report belongs to, or null for a shared report
     */
    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public boolean isActiveFlag() {
        return activeFlag == null || activeFlag;
    }

    public void setActiveFlag(Boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    public boolean isReadOnly() {
        return readOnly != null && readOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public int getLastChangedUserId() {
        return lastChangedUserId;
    }

    @Override
    public void setLastChangedUserId(int lastChangedUserId) {
        this.lastChangedUserId = lastChangedUserId;
    }

    /**
     * @return the access right that opens this report, "Report-" followed by the report id
     */
    public String getReportRightName() {
        // A report with id 42 gives "Report-42".
        return RIGHT_NAME_PREFIX + getId();
    }

    public List<ReportParameterFpo> getParameters() {
        // Replaces a null list so callers can add to the result without a null check.
        if (parameters == null) {
            parameters = new ArrayList<>();
        }
        return parameters;
    }

    /**
     * Replaces the parameter list; null empties it. The parameter map is rebuilt on next use.
     */
    public void setParameters(List<ReportParameterFpo> parameters) {
        this.parameters = parameters == null ? new ArrayList<>() : parameters;
        // Dropping the map makes the next getParameterMap call index the new list instead of
        // keeping the old parameters.
        parameterMap = null;
    }

    /**
     * Adds a parameter to the report, or replaces the one of the same name in the map.
     */
    public void addParameter(ReportParameterFpo parameter) {
        // Sets the back reference first, because the parameter's report is what stores the link.
        parameter.setReport(this);
        // Adding to the list before touching the map means a first-time map build already includes
        // the new parameter. The list keeps every parameter added, even ones with the same name.
        getParameters().add(parameter);
        getParameterMap().put(parameter.getName(), parameter);
    }

    /**
     * @return the parameters by name, in list order. The map is filled from the parameter list
     *         whenever it is empty, so clearing it and asking again rebuilds it from the list.
     */
    public Map<String, ReportParameterFpo> getParameterMap() {
        if (parameterMap == null) {
            parameterMap = new LinkedHashMap<>();
        }
        // Rebuilds whenever the map is empty, so a report with no parameters scans its empty list
        // on every call. With a list [a, b, a'] where a' has a's name, the result is {a: a', b}:
        // the later entry wins and keeps a's position.
        if (parameterMap.isEmpty()) {
            for (ReportParameterFpo parameter : getParameters()) {
                // Null entries in the list are skipped rather than indexed.
                if (parameter != null) {
                    parameterMap.put(parameter.getName(), parameter);
                }
            }
        }
        return parameterMap;
    }

    public Set<ModuleFpo> getModules() {
        if (modules == null) {
            modules = new HashSet<>();
        }
        return modules;
    }

    /**
     * Makes the given modules the ones that list this report; null leaves it in no module's list,
     * which removes its links when the report is saved or deleted.
     */
    public void addModulesToList(Collection<ModuleFpo> moduleList) {
        // Clears the set before copying, so passing this report's own module set leaves it empty.
        getModules().clear();
        if (moduleList != null) {
            getModules().addAll(moduleList);
        }
    }

    /**
     * Puts the parameters and modules into plain collections, so that the report can be copied
     * or sent without the persistence context it was loaded in.
     */
    public void prepareForMarshalling() {
        // Copying into ArrayList and HashSet replaces any collections the persistence provider put
        // in place, so the copy no longer depends on the context it was loaded in.
        parameters = new ArrayList<>(getParameters());
        modules = new HashSet<>(getModules());
        // The index is dropped because it may point into the old collections; it is rebuilt on
        // next use.
        parameterMap = null;
    }

    /**
     * Ties the parameters of a copied report back to the copy and rebuilds the parameter map.
     */
    public void finishAfterMarshalling() {
        for (ReportParameterFpo parameter : getParameters()) {
            // After a copy, each parameter still points at the report it came from; pointing it
            // back here makes saving the copy link the parameters to the copy.
            parameter.setReport(this);
        }
        parameterMap = null;
    }
}
