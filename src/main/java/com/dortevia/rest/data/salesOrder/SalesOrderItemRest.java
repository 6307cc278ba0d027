/*
 * Carries one sales order line between the REST layer and a stored SalesOrderItemFpo. The
 * two-argument constructor copies a stored item into reply fields. The no-argument constructor and
 * the setters let a request body be filled field by field. Type and status ids become names
 * through SOItemTypeConst and SOItemStatusConst. The unit of measure and tax names come from
 * SalesOrderRestUtil.getName, so each of those names is null when its id is 0 or less or is not in
 * the cached list. The kit parent id is never read from the item; the caller passes it in with the
 * item.
 */
package com.dortevia.rest.data.salesOrder;

import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.rest.data.common.CustomFieldRest;
import com.dortevia.rest.data.common.ReferenceObjectAbbreviationRest;
import com.dortevia.rest.data.common.ReferenceObjectRest;
import com.dortevia.rest.data.tax.ReferenceObjectTaxRest;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.peldatec.common.CacheListType;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * An item of a sales order in a REST body. In a request the type is read by name (a sale when none
 * is given) and the product by id; misc, note and subtotal items take their text from the
 * product's description or name. Items are taken in line number order. A reply also gives the
 * status, the quantity fulfilled, the total, and the id of the kit item the item belongs to (0 for
 * none).
 */
public class SalesOrderItemRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored item id; an object made by the no-argument constructor keeps the int default of 0
     * until setId is called.
     */
    private int id;
    /**
     * Filled from getSoLineItem in the reply constructor.
     */
    private int lineNumber;
    /**
     * Keeps both the type id and its name, so a reply still carries the id when SOItemTypeConst
     * has no constant for it and the name is null.
     */
    private ReferenceObjectRest type;
    /**
     * Only the status name is kept, not the id, so a status id without a constant leaves nothing
     * in the reply but null.
     */
    private String statusName;
    /**
     * Built from the product id, the product number and the item's own description, so the text
     * here is the line's stored description rather than a lookup of the product.
     */
    private ReferenceObjectRest product;
    private Quantity qtyToFulfill;
    private Quantity qtyFulfilled;
    private ReferenceObjectAbbreviationRest uom;
    private Money unitPrice;
    private Money totalPrice;
    /**
     * Holds the tax id, a name read from the TAX cached list, and the rate stored on the item
     * itself.
     */
    private ReferenceObjectTaxRest taxRate;
    private Date dateScheduled;
    private String revision;
    private String customerPartNumber;
    private String note;
    /**
     * An int, so 0 is the only way to say the item has no kit parent.
     */
    private int kitItemParentId;
    /**
     * In a reply this is never null, because getCustomFieldList always returns a list; a request
     * that leaves it out keeps null.
     */
    private List<CustomFieldRest> customFieldList;

    /**
     * Leaves every field at its default, null or 0, so the object can be filled through the
     * setters.
     */
    public SalesOrderItemRest() {
    }

    /**
     * The reply form of a stored item.
     *
     * @param kitItemParentId the id of the kit item this item belongs to, 0 for none
     */
    public SalesOrderItemRest(SalesOrderItemFpo soItemFpo, int kitItemParentId) {
        this.id = soItemFpo.getId();
        this.lineNumber = soItemFpo.getSoLineItem();
        // getConstant can return null for an unknown type id; the id is still sent and only the
        // name is left null.
        SOItemTypeConst itemType = SOItemTypeConst.getConstant(soItemFpo.getTypeId());
        this.type = new ReferenceObjectRest(soItemFpo.getTypeId(), itemType == null ? null : itemType.getName());
        SOItemStatusConst status = SOItemStatusConst.getConstant(soItemFpo.getStatusId());
        this.statusName = status == null ? null : status.getName();
        this.product = new ReferenceObjectRest(soItemFpo.getProductId(), soItemFpo.getProductNum(), soItemFpo.getDescription());
        this.qtyToFulfill = soItemFpo.getQtyToFulfill();
        this.qtyFulfilled = soItemFpo.getQtyFulfilled();
        // Two lookups in the same UOM list by the same id, one for the name and one for the code;
        // an id of 0 or less gives null for both without reading the list.
        this.uom = new ReferenceObjectAbbreviationRest(soItemFpo.getUomId(),
                SalesOrderRestUtil.getName(CacheListType.UOM, soItemFpo.getUomId(), UomFpo::getName),
                SalesOrderRestUtil.getName(CacheListType.UOM, soItemFpo.getUomId(), UomFpo::getCode));
        this.unitPrice = soItemFpo.getUnitPrice();
        this.totalPrice = soItemFpo.getTotalPrice();
        // Only the tax name is looked up; the rate passed as the third argument comes from the
        // stored item.
        this.taxRate = new ReferenceObjectTaxRest(soItemFpo.getTaxId(),
                SalesOrderRestUtil.getName(CacheListType.TAX, soItemFpo.getTaxId(), TaxRateSearch::getName), soItemFpo.getTaxRate());
        this.dateScheduled = soItemFpo.getDateScheduledFulfillment();
        this.revision = soItemFpo.getRevLevel();
        this.customerPartNumber = soItemFpo.getCustomerPartNum();
        this.note = soItemFpo.getNote();
        // Taken from the argument; SalesOrderRest passes 0 when its pair has no kit parent.
        this.kitItemParentId = kitItemParentId;
        // Sorted by custom field id; an item with no custom field map gives an empty list.
        this.customFieldList = SalesOrderRestUtil.getCustomFieldList(soItemFpo.getCustomFieldMap());
    }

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

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public ReferenceObjectRest getProduct() {
        return product;
    }

    public void setProduct(ReferenceObjectRest product) {
        this.product = product;
    }

    public Quantity getQtyToFulfill() {
        return qtyToFulfill;
    }

    public void setQtyToFulfill(Quantity qtyToFulfill) {
        this.qtyToFulfill = qtyToFulfill;
    }

    public Quantity getQtyFulfilled() {
        return qtyFulfilled;
    }

    public void setQtyFulfilled(Quantity qtyFulfilled) {
        this.qtyFulfilled = qtyFulfilled;
    }

    public ReferenceObjectAbbreviationRest getUom() {
        return uom;
    }

    public void setUom(ReferenceObjectAbbreviationRest uom) {
        this.uom = uom;
    }

    public Money getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Money unitPrice) {
        this.unitPrice = unitPrice;
    }

    public Money getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Money totalPrice) {
        this.totalPrice = totalPrice;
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

    public String getCustomerPartNumber() {
        return customerPartNumber;
    }

    public void setCustomerPartNumber(String customerPartNumber) {
        this.customerPartNumber = customerPartNumber;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getKitItemParentId() {
        return kitItemParentId;
    }

    public void setKitItemParentId(int kitItemParentId) {
        this.kitItemParentId = kitItemParentId;
    }

    public List<CustomFieldRest> getCustomFieldList() {
        return customFieldList;
    }

    public void setCustomFieldList(List<CustomFieldRest> customFieldList) {
        this.customFieldList = customFieldList;
    }
}
