/*
 * Describes one item of a kit as a bean that can hold a Product, a Discount or a TaxRate, with the
 * kit item type id saying which of them applies. It keeps three separate type ids: kit item type,
 * kit type and sales order line type, each with methods that convert between the id and a constant
 * or a name. Choices are an ArrayList of KitOption that can be replaced as a whole or grown with
 * addKitOption. The default, minimum and maximum quantities have no ordering enforced here.
 */
package com.dortevia.fbo.product;

import com.dortevia.fbo.Discount;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One item of a kit product: a product (with its choices), a discount or a tax rate, with the
 * quantities that may be sold and how the line shows on an order.
 */
public interface KitItem extends Serializable {

    int getID();

    void setID(int id);

    int getParentProductID();

    void setParentProductID(int parentProductID);

    String getDescription();

    void setDescription(String description);

    String getNote();

    void setNote(String note);

    int getSortOrder();

    void setSortOrder(int sortOrder);

    /** The kit item type id ({@code KitItemTypeConst}): product, discount or tax rate. */
    int getKitItemTypeID();

    void setKitItemTypeID(int kitItemTypeID);

    /** The kit type id ({@code KitTypeConst}). */
    int getKitTypeID();

    /**
     * setKitType, further down, writes this same id from a KitTypeConst; there is no getter that
     * returns the constant.
     */
    void setKitTypeID(int kitTypeID);

    /** The sales order line type id ({@code SOItemTypeConst}) the item is sold as. */
    int getSOItemTypeID();

    void setSOItemTypeID(int sOItemTypeID);

    Product getProduct();

    void setProduct(Product product);

    Discount getDiscount();

    void setDiscount(Discount discount);

    TaxRate getTaxRate();

    void setTaxRate(TaxRate taxRate);

    UOM getUOM();

    void setUOM(UOM uOM);

    Quantity getQtyDefault();

    void setQtyDefault(Quantity qtyDefault);

    Quantity getQtyMin();

    void setQtyMin(Quantity qtyMin);

    Quantity getQtyMax();

    void setQtyMax(Quantity qtyMax);

    /**
     * A Money amount on the item itself, kept apart from the price adjustment each KitOption
     * carries.
     */
    Money getQtyPriceAdjustment();

    void setQtyPriceAdjustment(Money qtyPriceAdjustment);

    ArrayList<KitOption> getKitOptionList();

    void setKitOptionList(ArrayList<KitOption> kitOptionList);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    Date getDateModified();

    void setDateModified(Date dateModified);

    /** The kit item type, from its id; null for an unknown id. */
    KitItemTypeConst getKitItemType();

    /** Sets the kit item type id from the type. */
    void setKitItemType(KitItemTypeConst kitItemType);

    /** Sets the kit type id from the type. */
    void setKitType(KitTypeConst kitType);

    /** The name of the sales order line type; null for an unknown type. */
    String getSOItemType();

    /** Sets the sales order line type by its name; an unknown name leaves no type (0). */
    void setSOItemType(String soItemTypeName);

    /** Adds a choice to the item. */
    void addKitOption(KitOption kitOption);
}
