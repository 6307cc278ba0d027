/*
 * Describes one purchase order line in a REST body as a setter-filled bean. It holds identity and
 * ordering by id and line number, what is bought through type, part and outsourced part references
 * with the vendor part number, quantity and unit, and three money amounts. It also carries a tax
 * rate, date, revision, class, customer, note and custom field values. Primitive id and lineNumber
 * read 0 when unset, all other fields null, and PurchaseOrderRest holds these objects in its
 * poItemList.
 */
package com.dortevia.rest.data.purchaseOrder;

import com.dortevia.rest.data.common.CustomFieldRest;
import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.tax.ReferenceObjectTaxRest;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An item of a purchase order in a REST body. The id names a stored item to change (0 for a new
 * one); items are taken in line number order. Costs are totals: the unit cost is kept only when it
 * matches the total.
 */
public class PurchaseOrderItemRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Plain int, so an item sent without an id reads the same 0 as one sent with 0.
     */
    private int id;
    /**
     * Plain int, 0 when not set; two items may carry the same number, since nothing here keeps
     * them unique.
     */
    private int lineNumber;
    /**
     * The line type is a reference by id and name like part; which combination of type and part is
     * allowed is not checked here.
     */
    private ReferenceObjectRest type;
    private ReferenceObjectRest part;
    /**
     * A second part reference beside part; both can be set at once, since this class does not
     * relate them.
     */
    private ReferenceObjectRest outsourcedPart;
    private String vendorPartNumber;
    private ReferenceObjectAbbreviationRest uom;
    private Quantity qtyToFulfill;
    /**
     * Three Money amounts are held side by side; for example, with a quantity of 4 and a total of
     * 10.00, a unit cost of 2.50 is the one that multiplies back to the total.
     */
    private Money unitCost;
    private Money totalCost;
    /**
     * mcTotalCost is a further total beside totalCost; this class does no conversion between them.
     */
    private Money mcTotalCost;
    /**
     * Uses the same ReferenceObjectTaxRest type as the order-level rate in PurchaseOrderRest, so a
     * line can name a rate of its own apart from the order's.
     */
    private ReferenceObjectTaxRest taxRate;
    private Date dateScheduled;
    private String revision;
    private ReferenceObjectRest qbClass;
    private ReferenceObjectRest customer;
    private String note;
    /**
     * Null unless set, unlike the lists of InventorySearchParamsRest, which start empty.
     */
    private List<CustomFieldRest> customFieldList;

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

    public ReferenceObjectRest getOutsourcedPart() {
        return outsourcedPart;
    }

    public void setOutsourcedPart(ReferenceObjectRest outsourcedPart) {
        this.outsourcedPart = outsourcedPart;
    }

    public String getVendorPartNumber() {
        return vendorPartNumber;
    }

    public void setVendorPartNumber(String vendorPartNumber) {
        this.vendorPartNumber = vendorPartNumber;
    }

    public ReferenceObjectAbbreviationRest getUom() {
        return uom;
    }

    public void setUom(ReferenceObjectAbbreviationRest uom) {
        this.uom = uom;
    }

    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    public void setQtyToFulfill(Quantity qtyToFulfill) {
        this.qtyToFulfill = qtyToFulfill;
    }

    public Money getUnitCost() {
        return unitCost;
    }

    public void setUnitCost(Money unitCost) {
        this.unitCost = unitCost;
    }

    public Money getTotalCost() {
        return totalCost;
    }

    public void setTotalCost(Money totalCost) {
        this.totalCost = totalCost;
    }

    public Money getMcTotalCost() {
        return mcTotalCost;
    }

    public void setMcTotalCost(Money mcTotalCost) {
        this.mcTotalCost = mcTotalCost;
    }

    public ReferenceObjectTaxRest getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(ReferenceObjectTaxRest taxRate) {
        this.taxRate = taxRate;
    }

    public Date getDateScheduled() {
        return dateScheduled;
    }

    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public ReferenceObjectRest getQbClass() {
        return qbClass;
    }

    public void setQbClass(ReferenceObjectRest qbClass) {
        this.qbClass = qbClass;
    }

    public ReferenceObjectRest getCustomer() {
        return customer;
    }

    public void setCustomer(ReferenceObjectRest customer) {
        this.customer = customer;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<CustomFieldRest> getCustomFieldList() {
        return customFieldList;
    }

    public void setCustomFieldList(List<CustomFieldRest> customFieldList) {
        this.customFieldList = customFieldList;
    }
}
