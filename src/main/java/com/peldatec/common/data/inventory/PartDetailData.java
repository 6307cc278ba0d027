/*
 * Holds the details of one part: its number, description and id, the unit of measure name and id,
 * a serialized flag, five cost figures and custom fields keyed by integer. The constructor calls
 * clearData, so a new instance starts with empty strings, zero ids, Money.ZERO costs and an empty
 * map instead of nulls. clearData can also be called later to reset an instance for reuse. Setters
 * store values as given, without checks.
 */
package com.peldatec.common.data.inventory;

import com.peldatec.util.Money;
import com.dortevia.fbdata.JsonCustomField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * ! Bean used to store results from a Get Part Details request
 */
public class PartDetailData implements Serializable
{
    private String  partNumber;
    private String  partDescription;
    private Money   totalCost;
    private Money   averageCost;
    private Money   fifoCost;
    private Money   lifoCost;
    private Money   standardCost;
    private String  uom;
    private int     uomID;
    private int     partID;
    private boolean serialized;
    /**
     * Replaced as a whole by clearData and by setCustomFieldMap, never emptied in place.
     */
    private Map<Integer,JsonCustomField>    customFieldMap;
    
    public PartDetailData() 
    {
        // Because of this call, every getter on a fresh instance returns a non-null value until a
        // setter is given null.
        clearData();    
    }
    
    /**
     * ! Clear all data for this Bean
     */
    public void clearData()
    {
        partNumber = "";    
        partDescription = "";
        totalCost = Money.ZERO;
        averageCost = Money.ZERO;
        fifoCost = Money.ZERO;
        lifoCost = Money.ZERO;
        standardCost = Money.ZERO;
        uom = "";
        uomID = 0;
        partID = 0;
        serialized = false;
        // A new map is made rather than clearing the old one, so a map the caller already holds
        // keeps its entries and is no longer tied to this bean.
        customFieldMap = new HashMap<>();
    }
    
    public String getPartNumber()
    {
        return partNumber;
    }

    public void setPartNumber( String partNumber )
    {
        this.partNumber = partNumber;
    }

    public String getPartDescription()
    {
        return partDescription;
    }

    public void setPartDescription( String partDescription )
    {
        this.partDescription = partDescription;
    }

    public Money getTotalCost()
    {
        return totalCost;
    }

    public void setTotalCost( Money totalCost )
    {
        this.totalCost = totalCost;
    }

    public Money getAverageCost()
    {
        return averageCost;
    }

    public void setAverageCost( Money averageCost )
    {
        this.averageCost = averageCost;
    }
    
    public Money getFIFOCost()
    {
        return fifoCost;
    }

    public void setFIFOCost( Money fifoCost )
    {
        this.fifoCost = fifoCost;
    }

    public Money getLIFOCost()
    {
        return lifoCost;
    }

    public void setLIFOCost( Money lifoCost )
    {
        this.lifoCost = lifoCost;
    }

    public Money getStandardCost()
    {
        return standardCost;
    }

    public void setStandardCost( Money standardCost )
    {
        this.standardCost = standardCost;
    }
    
    public String getUOM()
    {
        return uom;
    }

    public void setUOM( String uom )
    {
        this.uom = uom;
    }
    
    public int getUOMID()
    {
        return uomID;
    }

    public void setUOMID( int uomID )
    {
        this.uomID = uomID;
    }
    
    public int getPartID()
    {
        return partID;
    }

    public void setPartID( int partID )
    {
        this.partID = partID;
    }
    
    public boolean isSerialized()
    {
        return serialized;
    }

    public void setSerialized( boolean serialized )
    {
        this.serialized = serialized;
    }

    public Map<Integer, JsonCustomField> getCustomFieldMap()
    {
        // Returns the stored map itself, so entries the caller adds or removes show up in this
        // bean.
        return customFieldMap;
    }

    public void setCustomFieldMap( Map<Integer, JsonCustomField> customFieldMap )
    {
        // Stores the reference as given; passing null makes getCustomFieldMap return null until
        // clearData runs again.
        this.customFieldMap = customFieldMap;
    }
}
