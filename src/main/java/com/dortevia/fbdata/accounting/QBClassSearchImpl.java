/*
 * A plain mutable holder behind QBClassSearch: each accessor reads or writes one field with no
 * checks, and fullName is stored as given rather than built from the name and the parent.
 */
package com.dortevia.fbdata.accounting;

public class QBClassSearchImpl implements QBClassSearch {

    private static final long serialVersionUID = 1L;

    private int id;

    private String name;

    private int parentId;

    private boolean activeFlag;

    private String fullName;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getParentId() {
        return parentId;
    }

    @Override
    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    @Override
    public boolean isActiveFlag() {
        return activeFlag;
    }

    @Override
    public void setActiveFlag(boolean activeFlag) {
        this.activeFlag = activeFlag;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public String toString() {
        // Falls back to the name when no full name was set. For example, name West with a null
        // fullName prints West, fullName Region:West prints Region:West, and if both are null the
        // result is null.
        return fullName == null ? name : fullName;
    }
}
