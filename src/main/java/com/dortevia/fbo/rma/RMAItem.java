/*
 * Describes one returned product line of an RMA as a bean: the product, quantity and unit of
 * measure, issue and resolution names, an optional substitute product, and shipping state flags.
 * It also holds vendor return details, tracking values and the RMAItemLink list to orders made for
 * it.
 */
package com.dortevia.fbo.rma;

import com.dortevia.fbo.UOM;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.RMAItemTypeConst;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One product of an RMA: the quantity returned, the issue, its resolution and the orders it is
 * linked to.
 */
public interface RMAItem extends Serializable {

    int getRMAItemID();
    void setRMAItemID(int rmaItemID);

    int getLineNum();
    void setLineNum(int lineNum);

    RMAItemTypeConst getRMAType();
    /**
     * The item's RMA type, held as an RMAItemTypeConst.
     */
    void setRMAType(RMAItemTypeConst rmaType);

    String getNote();
    void setNote(String note);

    int getProductID();
    void setProductID(int productID);

    String getProductNum();
    void setProductNum(String productNum);

    Quantity getQuantity();
    void setQuantity(Quantity quantity);

    UOM getUOM();
    void setUOM(UOM uom);

    /** The name of the return issue. */
    String getReturnIssue();
    void setReturnIssue(String returnIssue);

    /** The name of the resolution. */
    String getResolution();
    void setResolution(String resolution);

    Date getDateResolved();
    void setDateResolved(Date dateResolved);

    /** The id of the product sent in place of the returned one; 0 when none. */
    int getProductSubstitutionID();
    /**
     * Pairs with getProductSubstitution: the id and the number describe the same substitute, and
     * an id of 0 means there is none.
     */
    void setProductSubstitutionID(int productSubstitutionID);

    /** The number of the product sent in place of the returned one. */
    String getProductSubstitution();
    void setProductSubstitution(String productSubstitution);

    boolean isCrossShipped();
    /**
     * Cross shipped, shipped and returned are three separate flags. Nothing here ties one to
     * another, so each setter changes only its own flag.
     */
    void setCrossShipped(boolean crossShipped);

    boolean isShipped();
    void setShipped(boolean shipped);

    boolean isReturned();
    void setReturned(boolean returned);

    String getVendorName();
    void setVendorName(String vendorName);

    /** The vendor's RMA number. */
    String getVendorRMA();
    void setVendorRMA(String vendorRMA);

    Tracking getTracking();
    /**
     * The tracking values of the returned units, such as a lot or serial boxes.
     */
    void setTracking(Tracking tracking);

    ArrayList<RMAItemLink> getRMALinksList();
    /**
     * The same link type that ReceiveItem.getLinks returns, so receipt lines and RMA items can
     * point at the same orders.
     */
    void setRMALinksList(ArrayList<RMAItemLink> rmaLinksList);
}
