/*
 * Wraps an AssociatedProduct as a table row, showing it as two columns: "number - description" and
 * the note. A row with an ID of zero or below gets a temporary ID of minus its sort order. The
 * constructor sets it, and setSortOrder refreshes it whenever the order changes. Equality compares
 * IDs only when both rows have positive IDs; otherwise it compares sort order.
 */
package com.peldatec.common.data.product;

import com.dortevia.fbo.product.AssociatedProduct;
import com.jdc.components.TableRowData;

import java.io.Serializable;

public class AssociatedProductRowData implements TableRowData, Serializable {
    private AssociatedProduct assocProduct;
    
    public AssociatedProductRowData(AssociatedProduct aProduct) {
        assocProduct = aProduct;
        
        // unsaved rows get a negative ID derived from their sort order
        if (assocProduct.getID() <= 0) {
            // For example, sort order 3 gives ID -3; a sort order of 0 leaves the ID at 0, which
            // is still not positive.
            assocProduct.setID(assocProduct.getSortOrder() * -1);
        }
    }
    
	public int getID() {
        return assocProduct.getID();
    }
    
    public void setID(int id) {
        assocProduct.setID(id);
    }
    
    /**
     * The product is read without a null check, so one must be attached; number "A100" and
     * description "Bolt" give "A100 - Bolt" in the first column.
     */
    public Object[] getData() {
        return new Object[]{assocProduct.getProduct().getNumber() + " - " +
       assocProduct.getProduct().getDescription(), assocProduct.getNote()};
    }
    
    /**
     * The row index is ignored because each row object supplies only its own values.
     */
    public Object[] getData(int row) {
        return getData();
    }
    
    public void setValueAt(int row, Object value) {
    }
    
    public void setValueAt(int view, int column, Object value) {
    }
    
    public AssociatedProduct getAssociatedProduct() {
        return assocProduct;
    }
    
    public void setAssociatedProduct(AssociatedProduct aProduct) {
        assocProduct = aProduct;
    }
    
    public int getSortOrder() {
        return assocProduct.getSortOrder();
    }
    
    public void setSortOrder(int sortOrder) {
        assocProduct.setSortOrder(sortOrder);
        
        // A row with a positive ID keeps it; a temporary ID follows the new sort order, so moving
        // such a row from position 2 to 5 changes its ID from -2 to -5.
        if (assocProduct.getID() <= 0) {
            assocProduct.setID(assocProduct.getSortOrder() * -1);
        }
    }
    
    public int getProductID() {
        // Returns 0 when no product is attached, unlike getData, which needs one.
        if (assocProduct.getProduct() == null) {
            return 0;
        } else {
            return assocProduct.getProduct().getID();
        }
    }
    
    public int hashCode() {
        return assocProduct != null ? assocProduct.hashCode() : 0;
    }
    
    public boolean equals(Object o) {
        if(!(o instanceof AssociatedProductRowData)) return false;
        
        AssociatedProductRowData aProduct = (AssociatedProductRowData)o;
        
        // Two unsaved rows with the same sort order count as equal even if they wrap different
        // products.
        if ((aProduct.getID() > 0) && (this.getID() > 0)) {
            return aProduct.getID() == this.getID();
        } else {
            return aProduct.getSortOrder() == this.getSortOrder();
        }
    }
    
}// AssociatedProductRowData
