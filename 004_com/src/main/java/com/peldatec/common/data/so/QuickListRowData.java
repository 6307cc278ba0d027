/*
 * Holds one quick-list entry as a table row. It copies the record's IDs, quantity and customer
 * part number, and takes the part number, description and availability from the caller. getData
 * exposes six columns: selected, quantity, description, part number, customer part number and
 * unavailable. Only column 0 (selection) and column 1 (quantity) can be edited, and the view
 * argument is ignored throughout. Rows marked unavailable refuse to become selected.
 */
package com.peldatec.common.data.so;

import com.peldatec.common.tables.quicklistitem.QuickListItemRecord;
import com.peldatec.util.Quantity;
import com.jdc.components.TableRowData;

import java.io.Serializable;

public class QuickListRowData implements TableRowData, Serializable
{

    private int iD;
    private int qlID;
    private int productID;
    private Boolean selected;
    private Quantity quantity;
    private String description;
    private String partNum;
    private String customerPartNum;
    private Boolean unavailable;

    /**
     * Construct a new instance setting the fields from the QuickListItemRecord
     * and adding the part data.
     * @param refRecord QuickListItemRecord
     * @param partNum String -- Part number to display
     * @param partDescription String -- Part description to display
     * @param isActive boolean -- false marks the row unavailable
     */
    public QuickListRowData(QuickListItemRecord refRecord, String partNum, String partDescription, boolean isActive)
    {
        this.iD = refRecord.getID();
        this.qlID = refRecord.getQlistID();
        this.productID = refRecord.getProductID();
        // Every row starts unselected, whatever the record holds.
        this.selected = false;
        this.quantity = refRecord.getQuantity();
        this.partNum = partNum;
        this.description = partDescription;
        this.customerPartNum = refRecord.getCustomerPartNum();
        // An inactive part yields an unavailable row, which blocks selection in setSelected.
        this.unavailable = !isActive;
    }

    public Object[] getData()
    {
        Object[] data = new Object[6];
        data[0] = selected;
        data[1] = quantity;
        data[2] = description;
        data[3] = partNum;
        data[4] = customerPartNum;
        data[5] = unavailable;
        return data;
    }

    public Object[] getData(int view)
    {
        return getData();
    }

    public int getID()
    {
        return iD;
    }

    public Boolean getSelected()
    {
        return selected;
    }

    public void setSelected(Boolean newValue)
    {
        // The unavailable flag is unboxed here, so setUnavailable must not be given null. Marking
        // a row unavailable later does not clear a selection that was already made.
        if (!unavailable)
            selected = newValue;
    }

    public Quantity getQuantity()
    {
        return quantity;
    }

    public String getPartNum()
    {
        return partNum;
    }

    public String getCustomerPartNum()
    {
        return customerPartNum;
    }

    public void setCustomerPartNum(String customerPartNum)
    {
        this.customerPartNum = customerPartNum;
    }

    public int getQlID()
    {
        return qlID;
    }

    public String toString()
    {
        StringBuilder rv = new StringBuilder("ID:");
        rv.append(iD);
        rv.append(" qlID:").append(qlID);
        rv.append(" qty:").append(quantity);
        rv.append(" description:").append(description);
        rv.append(" partnum:").append(partNum);
        // The selection is compared by identity with Boolean.TRUE, so a null selection prints as
        // "false".
        rv.append(" selected:").append((selected == Boolean.TRUE) ? "true" : "false");
        return rv.toString();
    }

    /**
     * Column 0 sets the selection, column 1 the quantity.
     *
     * @param column
     * @param data
     */
    public void setValueAt(int column, Object data)
    {
        // Any other column is ignored. The data must be a Boolean for column 0 and a Quantity for
        // column 1, or the cast throws.
        if (column == 0)
        {
            setSelected((Boolean) data);
        }
        else if (column == 1)
        {
            setQuantity((Quantity) data);
        }
    }

    public void setValueAt(int view, int column, Object data)
    {
        // The view is ignored, and the edit goes to the same column handling.
        setValueAt(column, data);
    }

    public int getProductID()
    {
        return productID;
    }

    public Boolean getUnavailable()
    {
        return unavailable;
    }

    public void setUnavailable(Boolean unavailable)
    {
        this.unavailable = unavailable;
    }

    public void setQuantity(Quantity quantity)
    {
        this.quantity = quantity;
    }
}
