/*
 * Describes one line of a custom manufacture order configuration in a REST body. The type goes by
 * a name string rather than a reference, next to a part reference, a description and the quantity
 * with its unit. It is a setter-filled bean: id is the only primitive and reads 0 when unset,
 * while every other field reads null.
 */
package com.dortevia.rest.data.manufactureOrder;

import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * One item of a custom configuration: its type (a bill of materials item type name, such as
 * "Finished Good" or "Raw Good"), the part, a description, the quantity and its unit of measure.
 */
public class ManufactureOrderConfigurationItemRest implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    /**
     * The type goes by its name text, so a spelling that matches no item type is not caught in
     * this class.
     */
    private String typeName;
    private ReferenceObjectRest part;
    private String description;
    /**
     * Held beside uom as two separate fields; nothing here converts between units.
     */
    private Quantity qtyToFulfill;
    private ReferenceObjectAbbreviationRest uom;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public ReferenceObjectRest getPart() {
        return part;
    }

    public void setPart(ReferenceObjectRest part) {
        this.part = part;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    public void setQtyToFulfill(Quantity qtyToFulfill) {
        this.qtyToFulfill = qtyToFulfill;
    }

    public ReferenceObjectAbbreviationRest getUom() {
        return uom;
    }

    public void setUom(ReferenceObjectAbbreviationRest uom) {
        this.uom = uom;
    }
}
