/*
 * Field-backed CustomField that either starts blank or copies a stored CustomFieldFpo definition;
 * the caller then fills in the value and the list. The type is held twice, as a
 * CustomFieldTypeConst and as its int id, and every path that writes one also writes the other.
 * compareTo gives the display order used when fields are sorted.
 */
package com.dortevia.fbo.impl;

import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.CustomList;
import com.dortevia.sdk.constants.CustomFieldTypeConst;

/**
 * The {@link CustomField} held in plain fields; it travels to clients by serialization.
 */
public class CustomFieldImpl implements CustomField {

    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    private String info;
    private CustomFieldTypeConst type;
    private int typeID;
    private int sortOrder;
    private boolean active;
    private boolean required;
    private boolean accessRight;
    /**
     * The list stays null after either constructor until setCustomList is called.
     */
    private CustomList customList;

    /**
     * A blank field has a null type and a typeID of 0, which matches what setType(null) leaves.
     */
    public CustomFieldImpl() {
    }

    /**
     * Copies the definition of a stored custom field; the value (info) and the list are left
     * empty.
     */
    public CustomFieldImpl(CustomFieldFpo customFieldFpo) {
        this.id = customFieldFpo.getId();
        this.name = customFieldFpo.getName();
        this.description = customFieldFpo.getDescription();
        // Both values come from the same id, so the pair agrees from construction, as it would
        // after setTypeID.
        this.typeID = customFieldFpo.getCustomFieldTypeId();
        this.type = CustomFieldTypeConst.getConstant(customFieldFpo.getCustomFieldTypeId());
        this.sortOrder = customFieldFpo.getSortOrder();
        this.active = customFieldFpo.isActiveFlag();
        this.required = customFieldFpo.isRequired();
        this.accessRight = customFieldFpo.isAccessRight();
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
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
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public CustomFieldTypeConst getType() {
        return type;
    }

    /**
     * The type and its id are one value: setting either sets both.
     */
    @Override
    public void setType(CustomFieldTypeConst type) {
        this.type = type;
        // A null type stores 0 as the id, so setType(null) leaves the same id as a new blank
        // field.
        this.typeID = type == null ? 0 : type.getId();
    }

    @Override
    public int getTypeID() {
        return typeID;
    }

    @Override
    public void setTypeID(int typeID) {
        this.typeID = typeID;
        // Uses the same lookup as the CustomFieldFpo constructor, so whatever getConstant returns
        // for the id becomes the type.
        this.type = CustomFieldTypeConst.getConstant(typeID);
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public void setRequired(boolean required) {
        this.required = required;
    }

    @Override
    public boolean isAccessRight() {
        return accessRight;
    }

    @Override
    public void setAccessRight(boolean accessRight) {
        this.accessRight = accessRight;
    }

    @Override
    public CustomList getCustomList() {
        return customList;
    }

    @Override
    public void setCustomList(CustomList customList) {
        this.customList = customList;
    }

    /**
     * Lower sort order first; fields with the same sort order go by name, ignoring case.
     */
    @Override
    public int compareTo(CustomField other) {
        // Integer.compare cannot overflow, whereas subtraction would: Integer.MIN_VALUE minus 1
        // wraps to a positive number and gives the wrong sign. Sorted sets will treat two fields
        // with the same sort order and the same name, ignoring case, as duplicates.
        int compare = Integer.compare(sortOrder, other.getSortOrder());
        if (compare != 0) {
            return compare;
        }
        // Null names are replaced before comparing, so neither side throws NullPointerException.
        // The comparison ignores case: "apple" sorts before "Banana", whereas plain compareTo
        // would put "Banana" first because uppercase letters sort lower.
        String otherName = other.getName() == null ? "" : other.getName();
        return (name == null ? "" : name).compareToIgnoreCase(otherName);
    }
}
