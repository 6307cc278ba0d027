/*
 * Wraps a KitItem as a read-only table row with six columns: kit item type name, description,
 * default quantity, unit-of-measure code, sales-order item type and note. As with other row
 * wrappers, an unsaved item (ID zero or below) gets the negated sort order as its ID when built
 * and on each sort-order change. Equality compares IDs or sort orders, depending on the other
 * row's ID.
 */
package com.peldatec.common.data.product;

import com.dortevia.fbo.product.KitItem;
import com.jdc.components.TableRowData;

import java.io.Serializable;

public class KitItemRowData implements TableRowData, Serializable
{
    KitItem kitItem;

    public KitItemRowData(KitItem kitItem)
    {
        this.kitItem = kitItem;
        if (kitItem.getID() <= 0)
        {
            kitItem.setID(kitItem.getSortOrder() * -1);
        }
    }

    public int getID()
    {
        return kitItem.getID();
    }

    public void setID(int id)
    {
        kitItem.setID(id);
    }

    public Object[] getData()
    {
        // The kit item type and UOM must be set, because their names and codes are read directly.
        return new Object[]{kitItem.getKitItemType().getName(),
                            kitItem.getDescription(),
                            kitItem.getQtyDefault(),
                            kitItem.getUOM().getCode(),
                            kitItem.getSOItemType(),
                            kitItem.getNote(),};
    }

    public Object[] getData(int view)
    {
        return getData();
    }

    /**
     * Both setValueAt overloads discard the edit.
     */
    public void setValueAt(int column, Object data)
    {

    }

    public void setValueAt(int view, int column, Object data)
    {

    }

    public KitItem getKitItem()
    {
        return kitItem;
    }

    public void setKitItem(KitItem kitItem)
    {
        this.kitItem = kitItem;
    }

    public int getSortOrder()
    {
        return kitItem.getSortOrder();
    }

    public void setSortOrder(int sortOrder)
    {
        kitItem.setSortOrder(sortOrder);
        if (kitItem.getID() <= 0)
        {
            kitItem.setID(kitItem.getSortOrder() * -1);
        }
    }

    public boolean equals(Object o)
    {
        boolean rv=false;
        if(!(o instanceof KitItemRowData))
        {
            rv=false;
        }else
        {
            KitItemRowData kitItem=(KitItemRowData) o;
            // Only the other row's ID is checked. If the other row has ID 5 and this row has ID
            // -2, the IDs are compared and the result is false, even when the sort orders match.
            if(kitItem.getID()>0)
            {
                    rv=(kitItem.getID()==getID());
            }
            else
            {
                rv=(kitItem.getSortOrder()==getSortOrder());
            }
        }
        return rv;
    }

    public int hashCode()
    {
        return kitItem!=null?kitItem.hashCode():0;
    }
}
