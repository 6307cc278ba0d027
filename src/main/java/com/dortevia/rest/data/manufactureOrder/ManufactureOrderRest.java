/*
 * Carries a manufacture order for a REST request as a setter-filled bean: its number, status by
 * name, location group, class, schedule date, note, url, custom field values and a list of
 * configurations. Each ManufactureOrderConfigurationRest in that list carries either a bill of
 * materials reference or its own items, so the order's lines sit one level below the order and the
 * items another level below that.
 */
package com.dortevia.rest.data.manufactureOrder;

import com.dortevia.rest.data.common.CustomFieldRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A manufacture order in a REST body. Each configuration becomes a top-level item of the order: the
 * items of a bill of materials, or the items given for a custom configuration.
 */
public class ManufactureOrderRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    /**
     * The status is sent as its name text, not as an id.
     */
    private String statusName;
    private ReferenceObjectRest locationGroup;
    private ReferenceObjectRest qbClass;
    /**
     * The order's own schedule date, held apart from the dates each configuration carries.
     */
    private Date dateScheduled;
    private String note;
    private String url;
    /**
     * Both lists start null, not empty, so a reader must tell a list that was left out from an
     * empty one.
     */
    private List<CustomFieldRest> customFieldList;
    private List<ManufactureOrderConfigurationRest> configurationList;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public ReferenceObjectRest getLocationGroup() {
        return locationGroup;
    }

    public void setLocationGroup(ReferenceObjectRest locationGroup) {
        this.locationGroup = locationGroup;
    }

    public ReferenceObjectRest getQbClass() {
        return qbClass;
    }

    public void setQbClass(ReferenceObjectRest qbClass) {
        this.qbClass = qbClass;
    }

    public Date getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<CustomFieldRest> getCustomFieldList() {
        return customFieldList;
    }

    public void setCustomFieldList(List<CustomFieldRest> customFieldList) {
        this.customFieldList = customFieldList;
    }

    public List<ManufactureOrderConfigurationRest> getConfigurationList() {
        return configurationList;
    }

    public void setConfigurationList(List<ManufactureOrderConfigurationRest> configurationList) {
        this.configurationList = configurationList;
    }
}
