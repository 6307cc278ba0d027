/*
 * Declares a pricing rule as a serializable bean. Its settings fall into sections, and each
 * section has its own applies flag: pa, rnd, date, qty and spc. Products and customers are each
 * held in four forms: a type id, a single id, a string and a list of ids. getProductInclType and
 * getCustomerInclType turn the type ids into constants. isValid uses the inclusion and limit
 * settings to decide whether the rule covers a sale. getCalculatedPrice receives every candidate
 * base amount as an argument (average cost, default vendor's cost, last cost, product price,
 * standard cost, list price and the customer's last price), so the caller must supply them all.
 */
package com.dortevia.fbo;

import com.dortevia.sdk.constants.CustomerInclTypeConst;
import com.dortevia.sdk.constants.PABaseAmountTypeConst;
import com.dortevia.sdk.constants.PATypeConst;
import com.dortevia.sdk.constants.ProductInclTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A pricing rule: which products and customers it covers, when and for which quantities it is
 * valid, and how it works out a price (adjust a base amount, round, and give free units).
 */
public interface PricingRule extends Serializable {

    int getId();

    void setId(int id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    boolean isActive();

    void setActive(boolean active);

    boolean isTier2();

    void setTier2(boolean tier2);

    boolean isAutoApply();

    void setAutoApply(boolean autoApply);

    /**
     * This is the raw inclusion type id; getProductInclType gives it as a constant.
     * getProductInclID, getProductInclStr and getProductInclIDs are the other forms in which the
     * product side is held.
     */
    int getProductInclTypeID();

    void setProductInclTypeID(int productInclTypeID);

    int getProductInclID();

    void setProductInclID(int productInclID);

    String getProductInclStr();

    void setProductInclStr(String productInclStr);

    /** The ids of the products the rule covers (for product and product tree rules). */
    List<Integer> getProductInclIDs();

    void setProductInclIDs(List<Integer> productInclIDs);

    /**
     * The customer side mirrors the product side: a type id, a single id, a string and an id list,
     * with getCustomerInclType returning the constant.
     */
    int getCustomerInclTypeID();

    void setCustomerInclTypeID(int customerInclTypeID);

    int getCustomerInclID();

    void setCustomerInclID(int customerInclID);

    String getCustomerInclStr();

    void setCustomerInclStr(String customerInclStr);

    /** The ids of the customers the rule covers (for customer and customer group rules). */
    List<Integer> getCustomerInclIDs();

    void setCustomerInclIDs(List<Integer> customerInclIDs);

    /**
     * Applies flag for the pa settings: a PATypeConst, a PABaseAmountTypeConst, a Percent and a
     * Money amount.
     */
    boolean isPaApplies();

    void setPaApplies(boolean paApplies);

    PATypeConst getPaTypeID();

    void setPaTypeID(PATypeConst paTypeID);

    PABaseAmountTypeConst getPaBaseAmountType();

    void setPaBaseAmountType(PABaseAmountTypeConst paBaseAmountType);

    Percent getPaPercent();

    void setPaPercent(Percent paPercent);

    Money getPaAmount();

    void setPaAmount(Money paAmount);

    /**
     * Applies flag for the rnd settings. Unlike the pa type, rndTypeID is a raw int with no
     * accessor that returns a constant.
     */
    boolean isRndApplies();

    void setRndApplies(boolean rndApplies);

    int getRndTypeID();

    void setRndTypeID(int rndTypeID);

    Money getRndToAmount();

    void setRndToAmount(Money rndToAmount);

    boolean isRndIsMinus();

    void setRndIsMinus(boolean rndIsMinus);

    Money getRndPMAmount();

    void setRndPMAmount(Money rndPMAmount);

    /**
     * The date limit and the qty limit each have their own applies flag. Begin and end are Dates
     * and min and max are Quantities, matching the date and qty arguments of isValid.
     */
    boolean isDateApplies();

    void setDateApplies(boolean dateApplies);

    Date getDateBegin();

    void setDateBegin(Date dateBegin);

    Date getDateEnd();

    void setDateEnd(Date dateEnd);

    boolean isQtyApplies();

    void setQtyApplies(boolean qtyApplies);

    Quantity getQtyMin();

    void setQtyMin(Quantity qtyMin);

    Quantity getQtyMax();

    void setQtyMax(Quantity qtyMax);

    /**
     * Applies flag for the spc settings, which hold buy X and get Y free as Quantity values.
     */
    boolean isSpcApplies();

    void setSpcApplies(boolean spcApplies);

    Quantity getSpcBuyX();

    void setSpcBuyX(Quantity spcBuyX);

    Quantity getSpcGetYFree();

    void setSpcGetYFree(Quantity spcGetYFree);

    /**
     * A user id and name are stored with the created and last modified dates below.
     */
    int getUserID();

    void setUserID(int userID);

    String getUsername();

    void setUsername(String username);

    Date getDateCreated();

    void setDateCreated(Date dateCreated);

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    /** The products the rule covers, from its product inclusion type id; null for an unknown id. */
    ProductInclTypeConst getProductInclType();

    /** The customers the rule covers, from its customer inclusion type id; null for an unknown id. */
    CustomerInclTypeConst getCustomerInclType();

    /**
     * True when the rule is active and covers the product, the customer, the quantity and the
     * date.
     */
    boolean isValid(int productID, int customerID, Quantity qty, Date date);

    /**
     * The price the rule gives: the base amount it starts from (the list price when it adjusts
     * nothing), adjusted by percentage or amount or replaced by a fixed price, then rounded, then
     * reduced for the free units of a buy X get Y free offer.
     */
    Money getCalculatedPrice(int productID, Quantity qty, Date date, Money avgCost, Money defaultVendorsCost,
            Money lastCost, Money productPrice, Money stdCost, Money listPrice, Money customerLastPrice);
}
