/*
 * Holds one line of a kit product: the parent product id, text, sort position, the kit item, kit
 * and sales-order item types, and the component product with its discount, tax rate and unit. It
 * also holds default, minimum and maximum quantities, a price adjustment, an option list and
 * dates. The three types are stored only as int ids, and the typed accessors convert to and from
 * constants or names on each call, so an id and its typed form never disagree. Options are added
 * one at a time through addKitOption or replaced as a whole list.
 */
package com.dortevia.fbo.impl.product;

import com.dortevia.fbo.Discount;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.product.KitItem;
import com.dortevia.fbo.product.KitOption;
import com.dortevia.fbo.product.Product;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Date;

/**
 * The {@link KitItem} held in plain fields; it travels to clients by serialization.
 */
public class KitItemImpl implements KitItem {

    private static final long serialVersionUID = 1L;

    private int id;
    private int parentProductID;
    private String description;
    private String note;
    private int sortOrder;
    /**
     * Because only the id is stored, setKitItemType and setKitItemTypeID write the same field, and
     * the last call wins.
     */
    private int kitItemTypeID;
    private int kitTypeID;
    /**
     * The sOItemTypeID spelling gives getSOItemTypeID and setSOItemTypeID; default serialization
     * keys on field names, so renaming it changes the serialized form.
     */
    private int sOItemTypeID;
    private Product product;
    private Discount discount;
    private TaxRate taxRate;
    private UOM uOM;
    /**
     * The three quantities and the price adjustment start as null, unlike the option list, so
     * readers must allow for null.
     */
    private Quantity qtyDefault;
    private Quantity qtyMin;
    private Quantity qtyMax;
    private Money qtyPriceAdjustment;
    /**
     * Starts empty, but setKitOptionList can still store null, which addKitOption then replaces.
     */
    private ArrayList<KitOption> kitOptionList = new ArrayList<>();
    private Date dateCreated;
    private Date dateModified;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getParentProductID() {
        return parentProductID;
    }

    @Override
    public void setParentProductID(int parentProductID) {
        this.parentProductID = parentProductID;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getNote() {
        return note;
    }

    @Override
    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int getKitItemTypeID() {
        return kitItemTypeID;
    }

    @Override
    public void setKitItemTypeID(int kitItemTypeID) {
        this.kitItemTypeID = kitItemTypeID;
    }

    @Override
    public int getKitTypeID() {
        return kitTypeID;
    }

    @Override
    public void setKitTypeID(int kitTypeID) {
        this.kitTypeID = kitTypeID;
    }

    @Override
    public int getSOItemTypeID() {
        return sOItemTypeID;
    }

    @Override
    public void setSOItemTypeID(int sOItemTypeID) {
        this.sOItemTypeID = sOItemTypeID;
    }

    @Override
    public Product getProduct() {
        return product;
    }

    @Override
    public void setProduct(Product product) {
        this.product = product;
    }

    @Override
    public Discount getDiscount() {
        return discount;
    }

    @Override
    public void setDiscount(Discount discount) {
        this.discount = discount;
    }

    @Override
    public TaxRate getTaxRate() {
        return taxRate;
    }

    @Override
    public void setTaxRate(TaxRate taxRate) {
        this.taxRate = taxRate;
    }

    @Override
    public UOM getUOM() {
        return uOM;
    }

    @Override
    public void setUOM(UOM uOM) {
        this.uOM = uOM;
    }

    @Override
    public Quantity getQtyDefault() {
        return qtyDefault;
    }

    @Override
    public void setQtyDefault(Quantity qtyDefault) {
        this.qtyDefault = qtyDefault;
    }

    @Override
    public Quantity getQtyMin() {
        return qtyMin;
    }

    @Override
    public void setQtyMin(Quantity qtyMin) {
        this.qtyMin = qtyMin;
    }

    @Override
    public Quantity getQtyMax() {
        return qtyMax;
    }

    @Override
    public void setQtyMax(Quantity qtyMax) {
        this.qtyMax = qtyMax;
    }

    @Override
    public Money getQtyPriceAdjustment() {
        return qtyPriceAdjustment;
    }

    @Override
    public void setQtyPriceAdjustment(Money qtyPriceAdjustment) {
        this.qtyPriceAdjustment = qtyPriceAdjustment;
    }

    @Override
    public ArrayList<KitOption> getKitOptionList() {
        return kitOptionList;
    }

    @Override
    public void setKitOptionList(ArrayList<KitOption> kitOptionList) {
        this.kitOptionList = kitOptionList;
    }

    @Override
    public Date getDateCreated() {
        return dateCreated;
    }

    @Override
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateModified() {
        return dateModified;
    }

    @Override
    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    @Override
    public KitItemTypeConst getKitItemType() {
        // The constant is looked up from the stored id on each call, so an id set through
        // setKitItemTypeID shows here at once.
        return KitItemTypeConst.getConstant(kitItemTypeID);
    }

    @Override
    public void setKitItemType(KitItemTypeConst kitItemType) {
        // Null maps to 0, the same value a new item holds before any type is set.
        this.kitItemTypeID = kitItemType == null ? 0 : kitItemType.getId();
    }

    @Override
    public void setKitType(KitTypeConst kitType) {
        // There is only a typed setter for the kit type; it is read back as an id through
        // getKitTypeID.
        this.kitTypeID = kitType == null ? 0 : kitType.getId();
    }

    @Override
    public String getSOItemType() {
        // The name is derived from the stored id on each call, so it always matches the id set by
        // either setter.
        return SOItemTypeConst.getName(sOItemTypeID);
    }

    @Override
    public void setSOItemType(String soItemTypeName) {
        // The name is turned into an id at once, so the stored value is whatever SOItemTypeID
        // returns for that name.
        this.sOItemTypeID = SOItemTypeConst.getId(soItemTypeName);
    }

    @Override
    public void addKitOption(KitOption kitOption) {
        // Covers a null list left by setKitOptionList, so adding never throws
        // NullPointerException; in that case the new list holds only this option.
        if (kitOptionList == null) {
            kitOptionList = new ArrayList<>();
        }
        kitOptionList.add(kitOption);
    }
}
