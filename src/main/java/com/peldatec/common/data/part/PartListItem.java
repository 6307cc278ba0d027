/*
 * Holds one part's identity and display fields so it can serve as both a list entry and a
 * read-only table row. The list methods map the ID onto partID and the value onto partNum, which
 * toString also shows; as a table row it exposes number, description and ID, and rejects every
 * edit.
 */
package com.peldatec.common.data.part;

import com.dortevia.sdk.constants.PartTypeConst;
import com.jdc.components.ListItem;
import com.jdc.components.TableRowData;

import java.io.Serializable;

public class PartListItem implements ListItem, Serializable, TableRowData
{
  private int partID;
  private String partNum;
  private String partDesc;
  private int uomID;
  private PartTypeConst type;
  private String upc;
  private int defaultTaxRateId;

  public PartListItem()
  {
  }

  /**
   * getID and setID read and write partID, so list code and part code see the same number.
   */
  public int getID()
  { return getPartID(); }
  public void setID(int id)
  {
    setPartID(id);
  }

  public int getDefaultTaxRateId()
  {
    return defaultTaxRateId;
  }

  public void setDefaultTaxRateId(int defaultTaxRateId)
  {
    this.defaultTaxRateId = defaultTaxRateId;
  }

  public Object getValue()
  { return getPartNum(); }
  public void setValue(Object value)
  {
    // The cast throws ClassCastException for any non-String value; null is stored as is.
    setPartNum((String) value);
  }
  public String toString()
  {
    return getPartNum();
  }


  public int getPartID()
  {
    return partID;
  }

  public void setPartID(int partID)
  {
    this.partID = partID;
  }

  public String getPartNum()
  {
    return partNum;
  }

  public void setPartNum(String partNum)
  {
    this.partNum = partNum;
  }

  public String getPartDesc()
  {
    return partDesc;
  }

  public void setPartDesc(String partDesc)
  {
    this.partDesc = partDesc;
  }

  public int getUomID()
  {
    return uomID;
  }

  public void setUomID(int uomID)
  {
    this.uomID = uomID;
  }

  public PartTypeConst getType()
  {
    return type;
  }

  public void setType(PartTypeConst typeID)
  {
    this.type = typeID;
  }
  
  public String getUpc()
  {
    return upc;
  }

  public void setUpc(String upc)
  {
    this.upc = upc;
  }

  /**
   * Columns are fixed as number, description, then ID boxed to Integer; UOM, type, UPC and tax
   * rate are not shown.
   */
  public Object[] getData()
  {
    return new Object[]{partNum, partDesc, partID};
  }

  /**
   * The index is ignored, so every index returns the same columns for this item.
   */
  public Object[] getData(int index)
  {
    return getData();
  }

  public void setValueAt(int row, Object value)
  {
    throw new IllegalArgumentException("Not editable");
  }

  /**
   * The column is passed on as the row argument, so this overload also always throws
   * IllegalArgumentException.
   */
  public void setValueAt(int row, int column, Object value)
  {
    setValueAt(column, value);
  }
}
