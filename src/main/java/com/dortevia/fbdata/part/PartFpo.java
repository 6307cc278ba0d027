/*
 * Makes the part table an entity on top of PartFPO and adds copying: clone returns a shallow copy
 * with id 0 and a custom field map of its own.
 */
package com.dortevia.fbdata.part;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.TreeMap;

/**
 * A part: something the company stocks, buys, makes or uses, with its UOM, type, costing and
 * accounting accounts, tracking flags and custom fields. Products sell parts.
 */
@Entity
@Table(name = "part")
public class PartFpo extends PartFPO implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * A copy of this part that is not stored yet (id 0), with a custom field map of its own, so
     * that saving it adds a new part.
     */
    @Override
    public PartFpo clone() {
        try {
            // Object.clone copies fields by reference, so the Quantity, Money and Date fields of
            // the copy still point at the original's objects; only the custom field map is
            // replaced.
            PartFpo copy = (PartFpo) super.clone();
            copy.setId(0);
            if (getCustomFieldMap() != null) {
                copy.setCustomFieldMap(new TreeMap<>(getCustomFieldMap()));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so the exception is not expected; wrapping it
            // unchecked lets clone drop the throws clause.
            throw new IllegalStateException(e);
        }
    }
}
