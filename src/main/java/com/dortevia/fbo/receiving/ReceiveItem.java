/*
 * Describes one receipt line as a bean of paired getters and setters covering order identity, part
 * and unit of measure, quantities, cost figures, carrier and bill details, dates and rejection
 * data. The item type and status codes tell whether the line receives, rejects or is done. The
 * split of the line into locations and tags lives in the ReceivedReceipts it holds, where each
 * ReceivedReceipt carries its own quantity, location, tag and Tracking. The held Part feeds
 * getPartTrackingSize. The vendor part number list has no setter and grows through
 * addVendorPartNum, which drops blank and repeated numbers.
 */
package com.dortevia.fbo.receiving;

import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.PartTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * One line of a receipt: a quantity of an order item to receive, reject or reconcile, with its
 * costs and where it goes.
 */
public interface ReceiveItem extends Serializable {

    int getID();
    void setID(int id);

    int getReceiptId();
    /**
     * Ties the line to its receipt; every line of one receipt carries the same receipt id.
     */
    void setReceiptId(int receiptId);

    int getOrderTypeId();
    void setOrderTypeId(int orderTypeId);

    String getOrderNum();
    void setOrderNum(String orderNum);

    /** The line number of the order item. */
    int getLineNum();
    void setLineNum(int lineNum);

    /**
     * The three item ids, one per kind of order item, sit side by side. Nothing here says which
     * one is filled for a given order type id, so read them together with getOrderTypeId.
     */
    int getPoItemId();
    void setPoItemId(int poItemId);

    int getSoItemId();
    void setSoItemId(int soItemId);

    int getXoItemId();
    void setXoItemId(int xoItemId);

    /** The ship item the items come from (transfer and outsourced purchase orders). */
    int getShipItemId();
    void setShipItemId(int shipItemId);

    /** The type id of the order item. */
    int getOrderItemType();
    void setOrderItemType(int orderItemType);

    /** The type of the receipt item: 10 to receive, 20 to reject. */
    int getItemType();
    /**
     * The same 10 and 20 codes appear on each ReceivedReceipt, so a single line can record its
     * received and rejected amounts as separate receipts.
     */
    void setItemType(int itemType);

    /** The status of the receipt item: 30 and above is received. */
    int getItemStatus();
    /**
     * A received check compares with greater than or equal, so every code from 30 up counts, not
     * 30 alone.
     */
    void setItemStatus(int itemStatus);

    Part getPart();
    void setPart(Part part);

    PartTypeConst getPartType();
    void setPartType(PartTypeConst partType);

    String getItemNum();
    void setItemNum(String itemNum);

    String getDescription();
    void setDescription(String description);

    String getUPC();
    void setUPC(String upc);

    int getUomId();
    void setUomId(int uomId);

    String getUOMName();
    void setUOMName(String uomName);

    boolean isUOMIntegral();
    void setUOMIntegral(boolean uomIntegral);

    Quantity getQuantity();
    /**
     * getQuantityToReceive returns this same value, so setting it changes what the receipt will
     * receive, reject or reconcile.
     */
    void setQuantity(Quantity quantity);

    /** The quantity of the stored item before this receipt. */
    Quantity getOriginalQuantity();
    void setOriginalQuantity(Quantity originalQuantity);

    Money getOriginalUnitCost();
    void setOriginalUnitCost(Money originalUnitCost);

    Money getMcOriginalTotalCost();
    void setMcOriginalTotalCost(Money mcOriginalTotalCost);

    /**
     * Billed and landed costs each come as a unit and a total figure, with the Mc-prefixed totals
     * as further separate values. This interface derives none from another, so each setter changes
     * only its own figure.
     */
    Money getBilledUnitCost();
    void setBilledUnitCost(Money billedUnitCost);

    Money getBilledTotalCost();
    void setBilledTotalCost(Money billedTotalCost);

    Money getLandedUnitCost();
    void setLandedUnitCost(Money landedUnitCost);

    Money getLandedTotalCost();
    void setLandedTotalCost(Money landedTotalCost);

    Money getMcBilledTotalCost();
    void setMcBilledTotalCost(Money mcBilledTotalCost);

    Money getMcLandedTotalCost();
    void setMcLandedTotalCost(Money mcLandedTotalCost);

    int getCustomerId();
    void setCustomerId(int customerId);

    TaxRate getTaxRate();
    void setTaxRate(TaxRate taxRate);

    int getCarrierId();
    void setCarrierId(int carrierId);

    int getCarrierServiceId();
    void setCarrierServiceId(int carrierServiceId);

    /** The carrier's tracking number of the delivery. */
    String getTrackingNum();
    void setTrackingNum(String trackingNum);

    int getPackageCount();
    void setPackageCount(int packageCount);

    String getDeliverTo();
    void setDeliverTo(String deliverTo);

    boolean getBillVendorFlag();
    void setBillVendorFlag(boolean billVendorFlag);

    String getRefNo();
    void setRefNo(String refNo);

    Date getBillDate();
    void setBillDate(Date billDate);

    Date getDateReceived();
    void setDateReceived(Date dateReceived);

    Date getDateReconciled();
    void setDateReconciled(Date dateReconciled);

    Date getDateScheduled();
    void setDateScheduled(Date dateScheduled);

    Date getDateLastModified();
    void setDateLastModified(Date dateLastModified);

    /** The location to receive into. */
    int getSuggestedLocationId();
    void setSuggestedLocationId(int suggestedLocationId);

    Tracking getTracking();
    /**
     * The line's tracking values, which can include serial boxes through its serial number item.
     */
    void setTracking(Tracking tracking);

    int getRejectResponsibilityId();
    /**
     * Rejection data for the line as a whole; each ReceivedReceipt also carries its own
     * responsibility and reason.
     */
    void setRejectResponsibilityId(int rejectResponsibilityId);

    String getRejectReason();
    void setRejectReason(String rejectReason);

    ReceivedReceipts getReceivedReceipts();
    /**
     * Holds the per-location and per-tag receipts of this line; use hasReceivingReceipts to tell
     * whether any exist before reading the list.
     */
    void setReceivedReceipts(ReceivedReceipts receivedReceipts);

    /** The vendor's part numbers of the item's part. */
    ArrayList<String> getVendorPartNums();

    /** The RMA items the item is linked to. */
    ArrayList<RMAItemLink> getLinks();
    /**
     * Each RMAItemLink names the linked order's type, number and status as display strings.
     */
    void setLinks(ArrayList<RMAItemLink> links);

    /** Adds a vendor part number; blank and repeated numbers are left out. */
    void addVendorPartNum(String vendorPartNum);

    /** Sets the part type by its id. */
    void setPartTypeId(int partTypeId);

    /** The quantity this receipt receives, rejects or reconciles: the item's quantity. */
    Quantity getQuantityToReceive();

    /** The number of trackings of the item's part; 0 without a part. */
    int getPartTrackingSize();
}
