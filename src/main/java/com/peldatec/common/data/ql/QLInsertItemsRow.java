/*
 * Row model for a table of items that can be picked for insertion, exposing its values as column
 * arrays and accepting edits to the include flag and quantity. getData and setValueAt share column
 * positions, and the view argument is ignored in both.
 */
package com.peldatec.common.data.ql;

import com.peldatec.util.Quantity;
import com.jdc.components.TableRowData;

public class QLInsertItemsRow implements TableRowData {
    private int rowId;

    private Boolean includeItem;

    /**
     * Starts at Quantity.ZERO so a fresh row shows a quantity before any edit.
     */
    private Quantity itemQuantity = Quantity.ZERO;
    private String itemDescription;
    private String partNumber;
    private String custPartNumber;
    private int productId;

    /**
     * Columns are, in order, include flag, quantity, description, part number and customer part
     * number; productId and rowId are not part of the displayed data.
     */
    public Object[] getData() {
        Object[] data = new Object[6];
        data[0] = includeItem;
        data[1] = itemQuantity;
        data[2] = itemDescription;
        data[3] = partNumber;
        data[4] = custPartNumber;
        return data;
    }

    public Object[] getData(int view) {
        return getData();
    }

    /**
     * Returns rowId, the same value as getRowId.
     */
    public int getID() {
        return rowId;
    }

    /**
     * Only columns 0 and 1 are editable; other columns are silently ignored, and a value of the
     * wrong type throws ClassCastException.
     */
    @Override
    public void setValueAt(int column, Object data) {
        if (column == 0)
            includeItem = (Boolean) data;
        else if (column == 1)
            itemQuantity = (Quantity) data;
    }

    @Override
    public void setValueAt(int view, int column, Object data) {
        setValueAt(column, data);
    }

    public Boolean getIncludeItem() {
        return includeItem;
    }

    public void setIncludeItem(Boolean includeItem) {
        this.includeItem = includeItem;
    }

    public Quantity getItemQuantity() {
        return itemQuantity;
    }

    public void setItemQuantity(Quantity itemQuantity) {
        this.itemQuantity = itemQuantity;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public void setPartNumber(String partNumber) {
        this.partNumber = partNumber;
    }

    public String getCustPartNumber() {
        return custPartNumber;
    }

    public void setCustPartNumber(String custPartNumber) {
        this.custPartNumber = custPartNumber;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }
}
