/*
 * Wraps a KitItem as a six-column table row and gives unsaved items a temporary ID of minus their
 * sort order, kept in step with sort order changes. Equality uses IDs when the other row's ID is
 * positive and sort order otherwise.
 */
package com.peldatec.common.data.product;

import com.dortevia.fbo.product.KitItem;
import com.jdc.components.TableRowData;

import java.io.Serializable;

public class KitItemRowData implements TableRowData, Serializable {
    private KitItem kitItem;
    
    public KitItemRowData(KitItem kitItem) {
        this.kitItem = kitItem;
        
        // unsaved rows get a negative ID derived from their sort order
        if (kitItem.getID() <= 0) {
            // Sort order 4 yields ID -4; an item that already has a positive ID keeps it.
            kitItem.setID(kitItem.getSortOrder() * -1);
        }
    }
    
	public int getID() {
        return kitItem.getID();
    }
    
    public void setID(int id) {
        kitItem.setID(id);
    }
    
    /**
     * The columns are type name, description, default quantity, UOM code, sales-order item type
     * and note; type and UOM are dereferenced without checks, so both must be set.
     */
    public Object[] getData() {
        return new Object[]{kitItem.getKitItemType().getName(),
		                        kitItem.getDescription(), kitItem.getQtyDefault(),
		                        kitItem.getUOM().getCode(), kitItem.getSOItemType(),
		                        kitItem.getNote()};
    }
    
    /**
     * The row index is ignored; the row object holds a single item.
     */
    public Object[] getData(int row) {
        return getData();
    }
    
    public void setValueAt(int row, Object value) {
    }
    
    public void setValueAt(int view, int column, Object value) {
    }
    
    public KitItem getKitItem() {
        return kitItem;
    }
    
    public void setKitItem(KitItem kitItem) {
        this.kitItem = kitItem;
    }
    
    public int getSortOrder() {
        return kitItem.getSortOrder();
    }
    
    public void setSortOrder(int sortOrder) {
        kitItem.setSortOrder(sortOrder);
        
        if (kitItem.getID() <= 0) {
            // Recomputed after the new sort order is stored, so the temporary ID always matches
            // the current position.
            kitItem.setID(kitItem.getSortOrder() * -1);
        }
    }
    
    public boolean equals(Object o) {
        if(!(o instanceof KitItemRowData)) return false;
        
        KitItemRowData kitItem = (KitItemRowData)o;
        
        // Only the other row's ID is tested; for example, another row with ID -2 and sort order 2
        // equals this row whenever this row's sort order is also 2.
        if (kitItem.getID() > 0) {
            return kitItem.getID() == this.getID();
        } else {
            return kitItem.getSortOrder() == this.getSortOrder();
        }
    }
    
    public int hashCode() {
        return kitItem != null ? kitItem.hashCode() : 0;
    }
    
}// KitItemRowData
