/*
 * Maps one BI script row to the biscript table, with each change copied to biscript_aud. A few
 * rules live in code here. A persistence callback stamps the modification time on every insert and
 * update. clone() turns a script into an unstored copy that is no longer tied to a shipped script.
 * The type is kept as an int id, and getType and setType convert it to and from BiScriptTypeConst.
 * The default access list lives only in memory, so a script loaded from the database has an empty
 * list until a caller fills it.
 */
package com.dortevia.fbdata.bi;

import com.dortevia.fbdata.FbEntity;
import com.dortevia.sdk.constants.bi.BiScriptTypeConst;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.envers.AuditTable;
import org.hibernate.envers.Audited;

/**
 * A BI script: a page, a script or a style (BiScriptTypeConst) whose data other scripts can
 * include by type and name ("#include page Name"). A published page is shown as a BI report.
 * Scripts that come with the program carry their shipped name and version (fbName, fbVersion);
 * a user's edit of such a script is saved as a new script of the user's own. Every change is kept
 * in the script's audit history.
 */
@Entity
@Table(name = "biscript")
@Audited
@AuditTable("biscript_aud")
public class BiScriptFpo extends FbEntity implements Cloneable {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private String name;

    @Column(length = 1024)
    private String description;

    /** The id of a BiScriptTypeConst. */
    @Column(nullable = false)
    private int typeId;

    @Column(length = 100)
    private String code;

    @Column(length = 1024)
    private String note;

    /** Named as a long text so that the audit history, too, keeps the whole script. */
    @Lob
    @Column(columnDefinition = "longtext")
    private String data;

    /**
     * Starts true, so a newly built script is active until setActive(false). The accessors are
     * named isActive and setActive, not after the field.
     */
    @Column(nullable = false)
    private boolean activeFlag = true;

    /**
     * False by default, so a new page is not shown as a report until it is set published.
     */
    @Column(nullable = false)
    private boolean published;

    /** The name of the shipped script this script was loaded from; null for a user's script. */
    @Column(length = 100)
    private String fbName;

    /** The version of the shipped script this script holds; null for a user's script. */
    private Integer fbVersion;

    /**
     * Overwritten by stampDateLastModified before each insert and update, so a value set through
     * setDateLastModified does not survive being stored.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateLastModified;

    /**
     * The access a shipped page gives when it is first published, each as "GroupName-AccessLevel";
     * read with the shipped script, not stored.
     */
    @Transient
    private List<String> defaultAccessList = new ArrayList<>();

    /** Every stored change moves the modification date, kept to whole seconds. */
    @PrePersist
    @PreUpdate
    protected void stampDateLastModified() {
        // Integer division drops the milliseconds before multiplying back. For example, 12 345 ms
        // becomes 12, then 12 000. The value kept in memory therefore has whole seconds only.
        dateLastModified = new Date(System.currentTimeMillis() / 1000 * 1000);
    }

    /**
     * @return a copy that is not stored yet, of the user's own (no shipped name or version)
     */
    @Override
    public BiScriptFpo clone() {
        try {
            // super.clone() copies fields shallowly. The strings and the Integer are shared, which
            // cannot cause trouble because they are immutable. The list would also be shared, so
            // it is replaced below.
            BiScriptFpo copy = (BiScriptFpo) super.clone();
            // The id is reset so the copy does not carry the source's row id.
            copy.setId(0);
            // Clearing the shipped name and version makes the copy a user's own script, no longer
            // linked to the shipped script it came from.
            copy.fbName = null;
            copy.fbVersion = null;
            // Left null so the copy gets a fresh date when first stored, not the source's.
            copy.dateLastModified = null;
            // A new list with the same entries, so later changes to one script's list do not show
            // on the other. It goes through the getter so that a null list on the source yields an
            // empty copy instead of a NullPointerException.
            copy.defaultAccessList = new ArrayList<>(getDefaultAccessList());
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable. Wrapping the exception unchecked
            // keeps clone() free of a throws clause.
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

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public BiScriptTypeConst getType() {
        // Resolves the stored id through BiScriptTypeConst.getConst. What comes back for an
        // unknown id such as 0 depends on that method.
        return BiScriptTypeConst.getConst(typeId);
    }

    public void setType(BiScriptTypeConst type) {
        // A null type is stored as 0 instead of throwing.
        this.typeId = type == null ? 0 : type.getId();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isActive() {
        return activeFlag;
    }

    public void setActive(boolean active) {
        this.activeFlag = active;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public String getFbName() {
        return fbName;
    }

    public void setFbName(String fbName) {
        this.fbName = fbName;
    }

    public Integer getFbVersion() {
        return fbVersion;
    }

    public void setFbVersion(Integer fbVersion) {
        this.fbVersion = fbVersion;
    }

    public Date getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public List<String> getDefaultAccessList() {
        // Guards against a null given to setDefaultAccessList, so callers can always add to the
        // result. The list itself is returned, not a copy, so changes made through it change this
        // script.
        if (defaultAccessList == null) {
            defaultAccessList = new ArrayList<>();
        }
        return defaultAccessList;
    }

    public void setDefaultAccessList(List<String> defaultAccessList) {
        this.defaultAccessList = defaultAccessList;
    }
}
