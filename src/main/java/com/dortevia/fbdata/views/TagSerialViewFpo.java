/*
 * Maps the tagserialview database view as a read-only Hibernate entity with one row per serial
 * number. Each row repeats the name, abbreviation, description, sort order, type and active flag
 * of the part tracking that the number belongs to. The class has getters only and is filled solely
 * by the persistence provider.
 */
package com.dortevia.fbdata.views;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.Immutable;

/**
 * A row of the tagserialview view: one serial number of a serial box on a tag, with the part
 * tracking it is the number of.
 */
@Entity
@Immutable
@Table(name = "tagserialview")
public class TagSerialViewFpo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by the serial number, so a serial box holding several numbers yields several rows that
     * share serialId and tagId.
     */
    @Id
    private long serialNumId;

    private long serialId;

    private long tagId;

    private boolean committedFlag;

    /**
     * Serial number text of up to 256 characters.
     */
    @Column(length = 256)
    private String serialNum;

    /**
     * This and the fields below describe the tracking, not the number, so every row of the same
     * tracking carries identical values in them.
     */
    private int partTrackingId;

    private String name;

    private String abbr;

    private String description;

    /**
     * Sort order of the tracking, for ordering trackings in a list.
     */
    private int sortOrder;

    /** The PartTrackingTypeConst id of the tracking. */
    private int typeId;

    private boolean activeFlag;

    public long getSerialNumId() {
        return serialNumId;
    }

    public long getSerialId() {
        return serialId;
    }

    public long getTagId() {
        return tagId;
    }

    public boolean isCommittedFlag() {
        return committedFlag;
    }

    public String getSerialNum() {
        return serialNum;
    }

    public int getPartTrackingId() {
        return partTrackingId;
    }

    public String getName() {
        return name;
    }

    public String getAbbr() {
        return abbr;
    }

    public String getDescription() {
        return description;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public int getTypeId() {
        return typeId;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }
}
