/*
 * Maps the customfield table, inheriting every column from CustomFieldFPO. It adds a copy
 * constructor that builds a new definition from another.
 */
package com.dortevia.fbdata.custom;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * The definition of a custom field of one record type: its name (unique within the record type),
 * type, list, place in the order of the record type's fields, and whether it is required. The
 * values live on the records (see com.dortevia.fbdata.system.CustomFieldEntity), keyed by this
 * field's id.
 */
@Entity
@Table(name = "customfield")
public class CustomFieldFpo extends CustomFieldFPO {

    private static final long serialVersionUID = 1L;

    public CustomFieldFpo() {
    }

    /**
     * A new field (not stored yet) with the definition of the given one.
     */
    public CustomFieldFpo(CustomFieldFPO customField) {
        // Copies all nine definition fields through the setters. The id is not copied, so the new
        // field is not tied to the source's row. A null argument throws a NullPointerException
        // here.
        setName(customField.getName());
        setDescription(customField.getDescription());
        setTableId(customField.getTableId());
        setCustomFieldTypeId(customField.getCustomFieldTypeId());
        setListId(customField.getListId());
        setSortOrder(customField.getSortOrder());
        setRequired(customField.isRequired());
        setActiveFlag(customField.isActiveFlag());
        setAccessRight(customField.isAccessRight());
    }
}
