/*
 * Carries one transfer order line as a serializable bean. It holds the part, quantity and unit of
 * measure, cost, scheduled date and note, plus the id and line number that say which stored line
 * it changes and where it sits.
 */
package com.dortevia.rest.data.transferOrder;

import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;

/**
 * An item of a transfer order in a REST body. The id names a stored item to change (0 for a new
 * one); items are taken in line number order.
 */
public class TransferOrderItemRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so a body that leaves the id out gets 0 and the item reads as a new one.
     */
    private int id;
    /**
     * The sort key among the order's items; it is also 0 when absent.
     */
    private int lineNumber;
    /**
     * The type is given as a reference object, unlike the order, which gives its type by name.
     */
    private ReferenceObjectRest type;
    private ReferenceObjectRest part;
    /**
     * Amounts are held as the library's Quantity and Money types, not as doubles.
     */
    private Quantity quantity;
    /**
     * The unit of the quantity, as a reference that also carries an abbreviation.
     */
    private ReferenceObjectAbbreviationRest uom;
    private Money unitCost;
    /**
     * A java.util.Date, so it holds an instant with a time of day; null leaves the date out.
     */
    private Date dateScheduled;
    private String note;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public ReferenceObjectRest getType() {
        return type;
    }

    public void setType(ReferenceObjectRest type) {
        this.type = type;
    }

    public ReferenceObjectRest getPart() {
        return part;
    }

    public void setPart(ReferenceObjectRest part) {
        this.part = part;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    public ReferenceObjectAbbreviationRest getUom() {
        return uom;
    }

    public void setUom(ReferenceObjectAbbreviationRest uom) {
        this.uom = uom;
    }

    public Money getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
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
}
