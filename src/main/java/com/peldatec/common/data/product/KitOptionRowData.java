/*
 * Wraps a KitOption as a five-column table row: product number, description, default flag, price
 * adjustment and UOM code. Unlike the other row types, it has no ID of its own and no temporary-ID
 * scheme.
 */
package com.peldatec.common.data.product;

import com.dortevia.fbo.product.KitOption;
import com.jdc.components.TableRowData;

import java.io.Serializable;

public class KitOptionRowData implements TableRowData, Serializable {
    private KitOption kitOption;
    
    public KitOptionRowData(KitOption kitOption) {
        this.kitOption = kitOption;
    }
    
	public int getID() {
        // The row's ID is the option's product ID, so the option must have a product attached.
        return kitOption.getProduct().getID();
    }
    
    /**
     * The default flag read and written here is also the third column of getData.
     */
    public boolean isDefault() {
        return kitOption.isDefault();
    }
    
    public void setDefault(boolean isDefault) {
        kitOption.setDefault(isDefault);
    }
    
    public KitOption getKitOption() {
        return kitOption;
    }
    
    public Object[] getData() {
        return new Object[]{
		     kitOption.getProduct().getNumber(), kitOption.getProduct().getDescription(),
		     kitOption.isDefault(), kitOption.getPriceAdjustment(),
		     kitOption.getProduct().getUOM().getCode()};
    }
    
    /**
     * The row index is ignored; each row returns its own single option.
     */
    public Object[] getData(int row) {
        return getData();
    }
    
    public void setValueAt(int row, Object value) {
    }
    
    public void setValueAt(int view, int column, Object value) {
    }
    
}// KitOptionRowData
