/*
 * Declares the accessors for one reorder report row, which groups a vendor, a location group and a
 * part with stock quantities, units of measure, a note, a unit cost and a purchase order number.
 * Extending Serializable marks every implementation as serializable, but writing one out succeeds
 * only if the Quantity and Money values it holds can also be serialized.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * Reorder report data transfer object
 */
public interface IReorderReportDTO extends Serializable
{
    public Integer getVendorID();

    public void setVendorID( Integer vendorID );

    public String getVendorName();

    public void setVendorName( String vendorName );

    public Integer getLocationGroupID();

    public void setLocationGroupID( Integer locationGroupID );

    public String getLocationGroupName();

    public void setLocationGroupName( String locationGroupName );

    public Integer getPartID();

    public void setPartID( Integer partID );

    public String getPartName();

    public void setPartName( String partName );

    public String getPartDesc();

    public void setPartDesc( String partDesc );

    /**
     * Each stock figure is a Quantity object, not a primitive number.
     */
    public Quantity getOnHand();

    public void setOnHand( Quantity onHand );

    public Quantity getOnOrder();

    public void setOnOrder( Quantity onOrder );

    public Quantity getOnDemand();

    public void setOnDemand( Quantity onDemand );

    public Quantity getOrderUptoLevel();

    public void setOrderUptoLevel( Quantity orderUptoLevel );

    public Quantity getQtyNeeded();

    public void setQtyNeeded( Quantity qtyNeeded );

    public Integer getStockedInUOMID();

    public void setStockedInUOMID( Integer stockedInUOMID );

    public String getStockedInUOMName();

    public void setStockedInUOMName( String stockedInUOMName );

    public Quantity getReorderQty();

    public void setReorderQty( Quantity reorderQty );

    /**
     * The reorder unit pairs getReorderUOMID with getReorderInUOMName, so these names differ in
     * form and callers must use them exactly.
     */
    public Integer getReorderUOMID();

    public void setReorderUOMID( Integer reorderUOMID );

    public String getReorderInUOMName();

    public void setReorderInUOMName( String reorderInUOMName );

    public String getNote();

    public void setNote( String note );

    /**
     * Unit cost is a Money value, not a raw number.
     */
    public void setUnitCost( Money unitCost );
    public Money getUnitCost();

    public void setPoNumber(String poNumber);
    public String getPoNumber();
}
