/*
 * Declares a serializable, comparable custom field: its definition, plus the value it holds on one
 * record in info. The type is exposed both as a CustomFieldTypeConst and as an int id through
 * separate setters. A value list is reachable through getCustomList.
 */
package com.dortevia.fbo;

import com.dortevia.sdk.constants.CustomFieldTypeConst;

import java.io.Serializable;

/**
 * A custom field defined for a record type, with the value (info) it holds on one record. Fields
 * sort by their sort order, then by name.
 */
public interface CustomField extends Serializable, Comparable<CustomField> {

    int getID();

    void setID(int id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getInfo();

    void setInfo(String info);

    /**
     * The typed constant and getTypeID describe the same type, and nothing in this interface keeps
     * the two in step when only one setter is called.
     */
    CustomFieldTypeConst getType();

    void setType(CustomFieldTypeConst type);

    int getTypeID();

    void setTypeID(int typeID);

    int getSortOrder();

    void setSortOrder(int sortOrder);

    boolean isActive();

    void setActive(boolean active);

    boolean isRequired();

    void setRequired(boolean required);

    boolean isAccessRight();

    void setAccessRight(boolean accessRight);

    /**
     * The list attached to the field, exposed as a CustomList.
     */
    CustomList getCustomList();

    void setCustomList(CustomList customList);
}
