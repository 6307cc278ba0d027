/*
 * Bundles a memo with every way of naming the record it belongs to. Only the fields that suit the
 * chosen way need values, and this class checks neither that they are filled nor that they agree.
 */
package com.dortevia.fbo.impl.message.request;

import com.dortevia.fbo.Memo;

/**
 * A request to add a memo to a record. The record is named by its item type (Part, Product,
 * Customer, Vendor, SO, PO, TO, MO ...) and number or name, or directly by its record type id
 * (table id) and record id.
 */
public class AddMemoRequest extends RequestBaseImpl {

    private static final long serialVersionUID = 1L;

    /**
     * The text fields start null, while tableId and recordId start at 0. A reader can therefore
     * spot an unset name or number by null, but an unset id shows up as 0.
     */
    private Memo memo;
    private String itemType;
    private String partNum;
    private String productNum;
    private String customerName;
    /**
     * One orderNum field serves every order kind, so the number alone does not say which kind of
     * order it is; itemType has to be read with it.
     */
    private String vendorName;
    private String orderNum;
    private int tableId;
    private int recordId;

    public Memo getMemo() {
        return memo;
    }

    public void setMemo(Memo memo) {
        this.memo = memo;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getPartNum() {
        return partNum;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }

    public String getProductNum() {
        return productNum;
    }

    public void setProductNum(String productNum) {
        this.productNum = productNum;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }
}
