/*
 * Holds one RMA line: which product comes back and how many, why, how it was resolved, the
 * shipping and return flags, the vendor return details, tracking, and links to other records.
 * Quantity starts at one, unlike the zero used for receipt lines, so a new line stands for a
 * single unit until set. Tracking and the link list start non-null and belong to each instance;
 * UOM and the line type start null. Setters replace any field by reference without checks.
 */
package com.dortevia.fbo.impl.rma;

import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.rma.RMAItem;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.RMAItemTypeConst;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Date;

/**
 * The {@link RMAItem} held in plain fields; it travels to clients by serialization.
 */
public class RMAItemImpl implements RMAItem {

    private static final long serialVersionUID = 1L;

    private int rmaItemID;
    private int lineNum;
    /**
     * The line type is an enum that is null on a new line, so a switch on it throws unless the
     * unset case is handled first.
     */
    private RMAItemTypeConst rmaType;
    private String note;
    /**
     * The product is kept both by ID and by number; the setters do not keep the two in step, so
     * callers set both.
     */
    private int productID;
    private String productNum;
    private Quantity quantity = Quantity.ONE;
    private UOM uom;
    private String returnIssue;
    private String resolution;
    /**
     * dateResolved stays null until set and is separate from the resolution text; setResolution
     * does not touch it.
     */
    private Date dateResolved;
    /**
     * The substitute product is likewise an ID and a text pair that nothing here ties together;
     * they are 0 and null when unset.
     */
    private int productSubstitutionID;
    private String productSubstitution;
    /**
     * Three independent flags, each false until set; setting one never changes another.
     */
    private boolean crossShipped;
    private boolean shipped;
    private boolean returned;
    /**
     * The vendor fields are plain text, held apart from any vendor ID.
     */
    private String vendorName;
    private String vendorRMA;
    private Tracking tracking = new TrackingImpl();
    /**
     * Links from this line to other records, each an RMAItemLink naming the table and record at
     * both ends.
     */
    private ArrayList<RMAItemLink> rmaLinksList = new ArrayList<>();

    @Override
    public int getRMAItemID() {
        return rmaItemID;
    }

    @Override
    public void setRMAItemID(int rmaItemID) {
        this.rmaItemID = rmaItemID;
    }

    @Override
    public int getLineNum() {
        return lineNum;
    }

    @Override
    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    @Override
    public RMAItemTypeConst getRMAType() {
        return rmaType;
    }

    @Override
    public void setRMAType(RMAItemTypeConst rmaType) {
        this.rmaType = rmaType;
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
    public int getProductID() {
        return productID;
    }

    @Override
    public void setProductID(int productID) {
        this.productID = productID;
    }

    @Override
    public String getProductNum() {
        return productNum;
    }

    @Override
    public void setProductNum(String productNum) {
        this.productNum = productNum;
    }

    @Override
    public Quantity getQuantity() {
        return quantity;
    }

    @Override
    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    @Override
    public UOM getUOM() {
        return uom;
    }

    @Override
    public void setUOM(UOM uom) {
        this.uom = uom;
    }

    @Override
    public String getReturnIssue() {
        return returnIssue;
    }

    @Override
    public void setReturnIssue(String returnIssue) {
        this.returnIssue = returnIssue;
    }

    @Override
    public String getResolution() {
        return resolution;
    }

    @Override
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    @Override
    public Date getDateResolved() {
        return dateResolved;
    }

    @Override
    public void setDateResolved(Date dateResolved) {
        this.dateResolved = dateResolved;
    }

    @Override
    public int getProductSubstitutionID() {
        return productSubstitutionID;
    }

    @Override
    public void setProductSubstitutionID(int productSubstitutionID) {
        this.productSubstitutionID = productSubstitutionID;
    }

    @Override
    public String getProductSubstitution() {
        return productSubstitution;
    }

    @Override
    public void setProductSubstitution(String productSubstitution) {
        this.productSubstitution = productSubstitution;
    }

    @Override
    public boolean isCrossShipped() {
        return crossShipped;
    }

    @Override
    public void setCrossShipped(boolean crossShipped) {
        this.crossShipped = crossShipped;
    }

    @Override
    public boolean isShipped() {
        return shipped;
    }

    @Override
    public void setShipped(boolean shipped) {
        this.shipped = shipped;
    }

    @Override
    public boolean isReturned() {
        return returned;
    }

    @Override
    public void setReturned(boolean returned) {
        this.returned = returned;
    }

    @Override
    public String getVendorName() {
        return vendorName;
    }

    @Override
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    @Override
    public String getVendorRMA() {
        return vendorRMA;
    }

    @Override
    public void setVendorRMA(String vendorRMA) {
        this.vendorRMA = vendorRMA;
    }

    @Override
    public Tracking getTracking() {
        return tracking;
    }

    @Override
    public void setTracking(Tracking tracking) {
        this.tracking = tracking;
    }

    @Override
    public ArrayList<RMAItemLink> getRMALinksList() {
        // Returns the live list, so adding to it changes this line directly.
        return rmaLinksList;
    }

    @Override
    public void setRMALinksList(ArrayList<RMAItemLink> rmaLinksList) {
        this.rmaLinksList = rmaLinksList;
    }

}
