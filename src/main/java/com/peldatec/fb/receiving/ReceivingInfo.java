package com.peldatec.fb.receiving;

import com.dortevia.fbdata.inventory.XoItemFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.tracking.Tracking;

/**
 * Holds the records gathered for one receipt line while it is received, with separate detail and
 * tracking for the stocked and rejected portions.
 */
public class ReceivingInfo {

    private ReceiptFpo receiptFpo = null;

    private ReceiptItemFpo receiptItemFpo = null;

    private Tag tag;

    private long tagID;

    private long tagNum;

    private int uomID;

    private ReceiptItemFpo stockDetailFPO = null;

    /**
     * Starts as an empty tracking object, so callers can read and fill stock tracking without a
     * null check unless a setter replaces it with null.
     */
    private Tracking stockTracking = new TrackingImpl(); // this will be a new instantiated object

    private ReceiptItemFpo rejectDetailFPO = null;

    /**
     * Starts as an empty tracking object for the same reason as stock tracking, so the reject path
     * never begins with null.
     */
    private Tracking rejectTracking = new TrackingImpl(); // this will be a new instantiated object

    private PartFpo partFpo = null;

    private PurchaseOrderItemFpo poItemFpo = null;

    private SalesOrderItemFpo salesOrderItemFpo = null;

    private XoItemFpo xoItemFpo = null;

    private int status = 0;

    /**
     * @return the receiptFpo
     */
    public ReceiptFpo getReceiptFpo() {
        return receiptFpo;
    }

    /**
     * @param receiptFpo the receiptFpo to set
     */
    public void setReceiptFpo(ReceiptFpo receiptFpo) {
        this.receiptFpo = receiptFpo;
    }

    /**
     * @return the receiptItemFpo
     */
    public ReceiptItemFpo getReceiptItemFpo() {
        return receiptItemFpo;
    }

    /**
     * @param receiptItemFpo the receiptItemFpo to set
     */
    public void setReceiptItemFpo(ReceiptItemFpo receiptItemFpo) {
        this.receiptItemFpo = receiptItemFpo;
    }

    /**
     * @return the tag
     */
    public Tag getTag() {
        return tag;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(Tag tag) {
        // Also copies the tag's ID and number into the separate fields; a null tag clears the tag
        // reference but leaves the previous ID and number in place.
        this.tag = tag;
        if (tag != null) {
            this.tagID = tag.getTagID();
            this.tagNum = tag.getNum();
        }
    }

    /**
     * @return the tagID
     */
    public long getTagID() {
        return tagID;
    }

    /**
     * @param tagID the tagID to set
     */
    public void setTagID(long tagID) {
        // Sets the ID alone, so it can drift from the stored tag until setTag is called again.
        this.tagID = tagID;
    }

    /**
     * @return the tagNum
     */
    public long getTagNum() {
        return tagNum;
    }

    /**
     * @param tagNum the tagNum to set
     */
    public void setTagNum(long tagNum) {
        // Sets the number alone, so it can drift from the stored tag until setTag is called again.
        this.tagNum = tagNum;
    }

    /**
     * @return the uomID
     */
    public int getUOMID() {
        return uomID;
    }

    /**
     * @param uomID the uomID to set
     */
    public void setUOMID(int uomID) {
        this.uomID = uomID;
    }

    /**
     * @return the stockDetailFPO
     */
    public ReceiptItemFpo getStockDetailFPO() {
        return stockDetailFPO;
    }

    /**
     * @param stockDetailFPO the stockDetailFPO to set
     */
    public void setStockDetailFPO(ReceiptItemFpo stockDetailFPO) {
        this.stockDetailFPO = stockDetailFPO;
    }

    /**
     * @return the stockTracking
     */
    public Tracking getStockTracking() {
        return stockTracking;
    }

    /**
     * @param stockTracking the stockTracking to set
     */
    public void setStockTracking(Tracking stockTracking) {
        this.stockTracking = stockTracking;
    }

    /**
     * @return the rejectDetailFPO
     */
    public ReceiptItemFpo getRejectDetailFPO() {
        return rejectDetailFPO;
    }

    /**
     * @param rejectDetailFPO the rejectDetailFPO to set
     */
    public void setRejectDetailFPO(ReceiptItemFpo rejectDetailFPO) {
        this.rejectDetailFPO = rejectDetailFPO;
    }

    /**
     * @return the rejectTracking
     */
    public Tracking getRejectTracking() {
        return rejectTracking;
    }

    /**
     * @param rejectTracking the rejectTracking to set
     */
    public void setRejectTracking(Tracking rejectTracking) {
        this.rejectTracking = rejectTracking;
    }


    /**
     * @return the part
     */
    public PartFpo getPartFpo() {
        return partFpo;
    }

    /**
     * @param part the part to set
     */
    public void setPartFpo(PartFpo part) {
        this.partFpo = part;
    }

    /**
     * @return the POItemRecord
     */
    public PurchaseOrderItemFpo getPOItemRecord() {
        return poItemFpo;
    }

    /**
     * @param poItemRecord the POItemRecord to set
     */
    public void setPOItemRecord(PurchaseOrderItemFpo poItemRecord) {
        this.poItemFpo = poItemRecord;
    }

    /**
     * @return the SOItemRecord
     */
    public SalesOrderItemFpo getSOItemFPO() {
        return salesOrderItemFpo;
    }

    /**
     * @param soItemFPO the SOItemRecord to set
     */
    public void setSOItemFPO(SalesOrderItemFpo soItemFPO) {
        this.salesOrderItemFpo = soItemFPO;
    }

    /**
     * @return the TOItemRecord
     */
    public XoItemFpo getTOItemFPO() {
        return xoItemFpo;
    }

    /**
     * @param toItemFpo the TOItemRecord to set
     */
    public void setTOItemRecord(XoItemFpo toItemFpo) {
        // Named for a record setter while the getter is getTOItemFPO; both read and write the same
        // field.
        this.xoItemFpo = toItemFpo;
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
        // Status starts at 0 and is stored as given with no range check.
        this.status = status;
    }


}
