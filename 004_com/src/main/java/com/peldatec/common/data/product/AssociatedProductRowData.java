/*
 * Wraps an AssociatedProduct so it can be shown as a table row with two columns: the product
 * number and description joined by " - ", and the note. Edits made through the table are
 * discarded, so changes go through the setters or the wrapped object instead. A row that is not
 * yet saved (ID zero or below) is given an ID equal to its negated sort order, both when it is
 * built and whenever its sort order changes. That keeps unsaved rows apart by ID, which is what
 * equals relies on.
 */
package com.peldatec.common.data.product;

import com.dortevia.fbo.product.AssociatedProduct;
import com.jdc.components.TableRowData;

import java.io.Serializable;

public class AssociatedProductRowData implements TableRowData, Serializable
{
    AssociatedProduct assocProduct;

    public AssociatedProductRowData(AssociatedProduct aProduct)
    {
        assocProduct = aProduct;
        // Sort order 3 gives ID -3. Sort order 0 gives ID 0, which still counts as unsaved.
        if (assocProduct.getID() <= 0)
        {
            assocProduct.setID(assocProduct.getSortOrder() * -1);
        }
    }

    public int getID()
    {
        return assocProduct.getID();
    }

    public void setID(int id)
    {
        assocProduct.setID(id);
    }

    public Object[] getData()
    {
        // Unlike getProductID, this does not check for a missing product, so a product must be set
        // before the row is displayed.
        return new Object[]{assocProduct.getProduct().getNumber() + " - " + assocProduct.getProduct().getDescription(),
                            assocProduct.getNote(),};
    }

    public Object[] getData(int view)
    {
        return getData();
    }

    /**
     * Both setValueAt overloads ignore the edit, so the table cannot change the wrapped object.
     */
    public void setValueAt(int column, Object data)
    {
    }

    public void setValueAt(int view, int column, Object data)
    {
    }

    public AssociatedProduct getAssociatedProduct()
    {
        return assocProduct;
    }

    public void setAssociatedProduct(AssociatedProduct aProduct)
    {
        this.assocProduct = aProduct;
    }

    public int getSortOrder()
    {
        return assocProduct.getSortOrder();
    }

    public void setSortOrder(int sortOrder)
    {
        assocProduct.setSortOrder(sortOrder);
        // Once a row has a positive, saved ID, changing its sort order leaves that ID alone.
        if (assocProduct.getID() <= 0)
        {
            assocProduct.setID(assocProduct.getSortOrder() * -1);
        }
    }

    public int getProductID()
    {
        if (assocProduct.getProduct() == null)
        {
            return 0;
        }
        else
        {
            return assocProduct.getProduct().getID();
        }
    }

    public int hashCode()
    {
        return assocProduct!=null?assocProduct.hashCode():0;
    }

    //saved rows compare by ID, unsaved rows by sort order
    public boolean equals(Object o)
    {
        boolean rv=false;
        if(!(o instanceof AssociatedProductRowData))
        {
            rv=false;
        }else
        {
            AssociatedProductRowData aProduct=(AssociatedProductRowData)o;
            // A saved row with ID 12 and sort order 2, compared with an unsaved row whose sort
            // order is also 2, falls through to the sort-order test and compares equal.
            if(aProduct.getID()>0&&getID()>0)
            {
                rv=(aProduct.getID()==getID());
            }else
            {
                rv=(aProduct.getSortOrder()==getSortOrder());
            }
        }
        return rv;
    }
}
