/*
 * Maps one access row to table bireportaccess, with a long id from FbEntityLong and three required
 * int columns: report id, group id and access level id. The report and group objects are
 * transient. setBiReport and setUserGroup copy their ids into the stored columns, while setting an
 * id directly leaves the objects as they are. The access level is read and written as an
 * AccessLevelConst, falling back to NONE for a null or unmatched level.
 */
package com.dortevia.fbdata.bi;

import com.dortevia.fbdata.FbEntityLong;
import com.dortevia.fbdata.setup.UserGroupFpo;
import com.dortevia.sdk.constants.bi.AccessLevelConst;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

/**
 * The access a user group has to a BI report (AccessLevelConst). A group without a row has no
 * access. The group and report objects are only carried for the caller and are not stored; the
 * ids tie the row to them, and setting an object sets its id.
 */
@Entity
@Table(name = "bireportaccess")
public class BiReportAccessFpo extends FbEntityLong {

    private static final long serialVersionUID = 1L;

    @Column(nullable = false)
    private int biReportId;

    @Column(nullable = false)
    private int userGroupId;

    /** The id of an AccessLevelConst. */
    @Column(nullable = false)
    private int accessLevelId;

    @Transient
    private BiReportFpo biReport;

    @Transient
    private UserGroupFpo userGroup;

    public BiReportAccessFpo() {
    }

    /**
     * A new row (not stored yet) with the report, group and access of the given one.
     */
    public BiReportAccessFpo(BiReportAccessFpo access) {
        // Copies every stored column except the id, so the copy starts unsaved; the report and
        // group objects are shared with the original, not copied.
        this.biReportId = access.biReportId;
        this.userGroupId = access.userGroupId;
        this.accessLevelId = access.accessLevelId;
        this.biReport = access.biReport;
        this.userGroup = access.userGroup;
    }

    /**
     * @return the row's id; rows that are not stored yet have 0 or a negative id
     */
    public long getLongId() {
        // Returns the same value as getId, under a name for callers that want the long id
        // explicitly.
        return getId();
    }

    public void setLongId(long id) {
        setId(id);
    }

    public int getBiReportId() {
        return biReportId;
    }

    public void setBiReportId(int biReportId) {
        this.biReportId = biReportId;
    }

    public int getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(int userGroupId) {
        this.userGroupId = userGroupId;
    }

    public AccessLevelConst getAccessLevel() {
        AccessLevelConst level = AccessLevelConst.getConst(accessLevelId);
        // An id that getConst cannot match reads as NONE rather than null, so callers never get
        // null here.
        return level == null ? AccessLevelConst.NONE : level;
    }

    public void setAccessLevel(AccessLevelConst accessLevel) {
        // A null level stores NONE's id, so the column always holds a level id.
        this.accessLevelId = accessLevel == null ? AccessLevelConst.NONE.getId() : accessLevel.getId();
    }

    public BiReportFpo getBiReport() {
        return biReport;
    }

    public void setBiReport(BiReportFpo biReport) {
        this.biReport = biReport;
        // A null report clears only the object; biReportId keeps its previous value.
        if (biReport != null) {
            biReportId = biReport.getId();
        }
    }

    public UserGroupFpo getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroupFpo userGroup) {
        this.userGroup = userGroup;
        // A null group clears only the object; userGroupId keeps its previous value.
        if (userGroup != null) {
            userGroupId = userGroup.getId();
        }
    }
}
