/*
 * Holds one line being received: links to its receipt and to the order item it comes from, the
 * part and its unit of measure, quantities, costs in several forms, shipping and billing details,
 * dates, rejection data, tracking and linked receipts. Almost every member reads or writes one
 * field without checks. The few that compute something are addVendorPartNum, which skips null,
 * empty and duplicate part numbers, setPartTypeId, which maps an int to a PartTypeConst, and two
 * read-only helpers that substitute zero when quantity or part is missing.
 */
package com.dortevia.fbo.impl.receiving;

import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.impl.tracking.TrackingImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.receiving.ReceiveItem;
import com.dortevia.fbo.receiving.ReceivedReceipts;
import com.dortevia.fbo.rma.RMAItemLink;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.sdk.constants.PartTypeConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Date;

/**
 * The {@link ReceiveItem} held in plain fields; it travels to clients by serialization.
 */
public class ReceiveItemImpl implements ReceiveItem {

    /**
     * Fixed so serialized items still read back after a recompile; every object held here, such as
     * the part, tracking, receipts and links, must itself be serializable for the item to travel.
     */
    private static final long serialVersionUID = 1L;

    private int id;
    private int receiptId;
    private int orderTypeId;
    private String orderNum;
    private int lineNum;
    /**
     * poItemId, soItemId, xoItemId and shipItemId are independent ints set separately; nothing
     * here ties them to orderTypeId or checks that only one is non-zero.
     */
    private int poItemId;
    private int soItemId;
    private int xoItemId;
    private int shipItemId;
    /**
     * orderItemType, itemType and itemStatus are raw ints stored as given, with no range check.
     */
    private int orderItemType;
    private int itemType;
    private int itemStatus;
    private Part part;
    /**
     * Set either directly as a constant or from an id through setPartTypeId; there is a getter for
     * the constant but none for the id.
     */
    private PartTypeConst partType;
    private String itemNum;
    private String description;
    private String upc;
    /**
     * uomId, uomName and uomIntegral are three separate fields, so changing the id does not update
     * the name or the integral flag.
     */
    private int uomId;
    private String uomName;
    private boolean uomIntegral;
    /**
     * Quantity and Money fields start at ZERO rather than null, so a new item reports zero
     * quantity and zero costs until set.
     */
    private Quantity quantity = Quantity.ZERO;
    private Quantity originalQuantity = Quantity.ZERO;
    private Money originalUnitCost = Money.ZERO;
    /**
     * Unit and total costs, including the mc-prefixed totals, are stored side by side and never
     * derived from each other or from quantity; for example, setting billedUnitCost leaves
     * billedTotalCost as it was.
     */
    private Money mcOriginalTotalCost = Money.ZERO;
    private Money billedUnitCost = Money.ZERO;
    private Money billedTotalCost = Money.ZERO;
    private Money landedUnitCost = Money.ZERO;
    private Money landedTotalCost = Money.ZERO;
    private Money mcBilledTotalCost = Money.ZERO;
    private Money mcLandedTotalCost = Money.ZERO;
    private int customerId;
    private TaxRate taxRate;
    private int carrierId;
    private int carrierServiceId;
    private String trackingNum;
    /**
     * Starts at 1, so an item built without a package count reports one package rather than zero.
     */
    private int packageCount = 1;
    private String deliverTo;
    /**
     * Starts true, so a new item is marked to bill the vendor unless a caller clears it.
     */
    private boolean billVendorFlag = true;
    private String refNo;
    private Date billDate;
    private Date dateReceived;
    private Date dateReconciled;
    private Date dateScheduled;
    private Date dateLastModified;
    private int suggestedLocationId;
    /**
     * Starts with a new TrackingImpl, so each item has its own tracking object and a new item's
     * getTracking returns a non-null value.
     */
    private Tracking tracking = new TrackingImpl();
    private int rejectResponsibilityId;
    private String rejectReason;
    /**
     * Likewise, each new item gets its own ReceivedReceiptsImpl rather than a null.
     */
    private ReceivedReceipts receivedReceipts = new ReceivedReceiptsImpl();
    /**
     * Starts empty and has no setter; entries come only through addVendorPartNum or through the
     * list returned by getVendorPartNums.
     */
    private ArrayList<String> vendorPartNums = new ArrayList<>();
    /**
     * Starts empty; setLinks replaces it by reference.
     */
    private ArrayList<RMAItemLink> links = new ArrayList<>();

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getReceiptId() {
        return receiptId;
    }

    @Override
    public void setReceiptId(int receiptId) {
        this.receiptId = receiptId;
    }

    @Override
    public int getOrderTypeId() {
        return orderTypeId;
    }

    @Override
    public void setOrderTypeId(int orderTypeId) {
        this.orderTypeId = orderTypeId;
    }

    @Override
    public String getOrderNum() {
        return orderNum;
    }

    @Override
    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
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
    public int getPoItemId() {
        return poItemId;
    }

    @Override
    public void setPoItemId(int poItemId) {
        this.poItemId = poItemId;
    }

    @Override
    public int getSoItemId() {
        return soItemId;
    }

    @Override
    public void setSoItemId(int soItemId) {
        this.soItemId = soItemId;
    }

    @Override
    public int getXoItemId() {
        return xoItemId;
    }

    @Override
    public void setXoItemId(int xoItemId) {
        this.xoItemId = xoItemId;
    }

    @Override
    public int getShipItemId() {
        return shipItemId;
    }

    @Override
    public void setShipItemId(int shipItemId) {
        this.shipItemId = shipItemId;
    }

    @Override
    public int getOrderItemType() {
        return orderItemType;
    }

    @Override
    public void setOrderItemType(int orderItemType) {
        this.orderItemType = orderItemType;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    @Override
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public int getItemStatus() {
        return itemStatus;
    }

    @Override
    public void setItemStatus(int itemStatus) {
        this.itemStatus = itemStatus;
    }

    @Override
    public Part getPart() {
        return part;
    }

    @Override
    public void setPart(Part part) {
        this.part = part;
    }

    @Override
    public PartTypeConst getPartType() {
        return partType;
    }

    @Override
    public void setPartType(PartTypeConst partType) {
        this.partType = partType;
    }

    @Override
    public String getItemNum() {
        return itemNum;
    }

    @Override
    public void setItemNum(String itemNum) {
        this.itemNum = itemNum;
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
    public String getUPC() {
        return upc;
    }

    @Override
    public void setUPC(String upc) {
        this.upc = upc;
    }

    @Override
    public int getUomId() {
        return uomId;
    }

    @Override
    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    @Override
    public String getUOMName() {
        return uomName;
    }

    @Override
    public void setUOMName(String uomName) {
        this.uomName = uomName;
    }

    @Override
    public boolean isUOMIntegral() {
        return uomIntegral;
    }

    @Override
    public void setUOMIntegral(boolean uomIntegral) {
        this.uomIntegral = uomIntegral;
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
    public Quantity getOriginalQuantity() {
        return originalQuantity;
    }

    @Override
    public void setOriginalQuantity(Quantity originalQuantity) {
        // Kept apart from quantity; getQuantityToReceive reads only quantity.
        this.originalQuantity = originalQuantity;
    }

    @Override
    public Money getOriginalUnitCost() {
        return originalUnitCost;
    }

    @Override
    public void setOriginalUnitCost(Money originalUnitCost) {
        this.originalUnitCost = originalUnitCost;
    }

    @Override
    public Money getMcOriginalTotalCost() {
        return mcOriginalTotalCost;
    }

    @Override
    public void setMcOriginalTotalCost(Money mcOriginalTotalCost) {
        this.mcOriginalTotalCost = mcOriginalTotalCost;
    }

    @Override
    public Money getBilledUnitCost() {
        return billedUnitCost;
    }

    @Override
    public void setBilledUnitCost(Money billedUnitCost) {
        this.billedUnitCost = billedUnitCost;
    }

    @Override
    public Money getBilledTotalCost() {
        return billedTotalCost;
    }

    @Override
    public void setBilledTotalCost(Money billedTotalCost) {
        this.billedTotalCost = billedTotalCost;
    }

    @Override
    public Money getLandedUnitCost() {
        return landedUnitCost;
    }

    @Override
    public void setLandedUnitCost(Money landedUnitCost) {
        this.landedUnitCost = landedUnitCost;
    }

    @Override
    public Money getLandedTotalCost() {
        return landedTotalCost;
    }

    @Override
    public void setLandedTotalCost(Money landedTotalCost) {
        this.landedTotalCost = landedTotalCost;
    }

    @Override
    public Money getMcBilledTotalCost() {
        return mcBilledTotalCost;
    }

    @Override
    public void setMcBilledTotalCost(Money mcBilledTotalCost) {
        this.mcBilledTotalCost = mcBilledTotalCost;
    }

    @Override
    public Money getMcLandedTotalCost() {
        return mcLandedTotalCost;
    }

    @Override
    public void setMcLandedTotalCost(Money mcLandedTotalCost) {
        this.mcLandedTotalCost = mcLandedTotalCost;
    }

    @Override
    public int getCustomerId() {
        return customerId;
    }

    @Override
    public void setCustomerId(int customerId) {
        this.customerId = customerId;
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
    public int getCarrierId() {
        return carrierId;
    }

    @Override
    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    @Override
    public int getCarrierServiceId() {
        return carrierServiceId;
    }

    @Override
    public void setCarrierServiceId(int carrierServiceId) {
        this.carrierServiceId = carrierServiceId;
    }

    @Override
    public String getTrackingNum() {
        return trackingNum;
    }

    @Override
    public void setTrackingNum(String trackingNum) {
        this.trackingNum = trackingNum;
    }

    @Override
    public int getPackageCount() {
        return packageCount;
    }

    @Override
    public void setPackageCount(int packageCount) {
        // Stored as given, so 0 or a negative count is accepted.
        this.packageCount = packageCount;
    }

    @Override
    public String getDeliverTo() {
        return deliverTo;
    }

    @Override
    public void setDeliverTo(String deliverTo) {
        this.deliverTo = deliverTo;
    }

    @Override
    public boolean getBillVendorFlag() {
        return billVendorFlag;
    }

    @Override
    public void setBillVendorFlag(boolean billVendorFlag) {
        this.billVendorFlag = billVendorFlag;
    }

    @Override
    public String getRefNo() {
        return refNo;
    }

    @Override
    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    @Override
    public Date getBillDate() {
        return billDate;
    }

    @Override
    public void setBillDate(Date billDate) {
        this.billDate = billDate;
    }

    @Override
    public Date getDateReceived() {
        return dateReceived;
    }

    @Override
    public void setDateReceived(Date dateReceived) {
        this.dateReceived = dateReceived;
    }

    @Override
    public Date getDateReconciled() {
        return dateReconciled;
    }

    @Override
    public void setDateReconciled(Date dateReconciled) {
        this.dateReconciled = dateReconciled;
    }

    @Override
    public Date getDateScheduled() {
        return dateScheduled;
    }

    @Override
    public void setDateScheduled(Date dateScheduled) {
        this.dateScheduled = dateScheduled;
    }

    @Override
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public int getSuggestedLocationId() {
        return suggestedLocationId;
    }

    @Override
    public void setSuggestedLocationId(int suggestedLocationId) {
        this.suggestedLocationId = suggestedLocationId;
    }

    @Override
    public Tracking getTracking() {
        return tracking;
    }

    @Override
    public void setTracking(Tracking tracking) {
        // Replaces the initial TrackingImpl; passing null makes getTracking return null.
        this.tracking = tracking;
    }

    @Override
    public int getRejectResponsibilityId() {
        return rejectResponsibilityId;
    }

    @Override
    public void setRejectResponsibilityId(int rejectResponsibilityId) {
        this.rejectResponsibilityId = rejectResponsibilityId;
    }

    @Override
    public String getRejectReason() {
        return rejectReason;
    }

    @Override
    public void setRejectReason(String rejectReason) {
        this.rejectReason = rejectReason;
    }

    @Override
    public ReceivedReceipts getReceivedReceipts() {
        return receivedReceipts;
    }

    @Override
    public void setReceivedReceipts(ReceivedReceipts receivedReceipts) {
        this.receivedReceipts = receivedReceipts;
    }

    @Override
    public ArrayList<String> getVendorPartNums() {
        // Returns the live list, so entries added through it bypass the null, empty and duplicate
        // checks in addVendorPartNum.
        return vendorPartNums;
    }

    @Override
    public ArrayList<RMAItemLink> getLinks() {
        return links;
    }

    @Override
    public void setLinks(ArrayList<RMAItemLink> links) {
        // The list given is kept, not copied, so later changes the caller makes to it show up in
        // this item.
        this.links = links;
    }

    @Override
    public void addVendorPartNum(String vendorPartNum) {
        // Adds only non-null, non-empty values not yet present, so the list keeps first-seen order
        // with no repeats; for example, adding "A", "B", "A" leaves [A, B]. The null test comes
        // first so isEmpty is never called on null, and contains scans the whole list on each add.
        if (vendorPartNum != null && !vendorPartNum.isEmpty() && !vendorPartNums.contains(vendorPartNum)) {
            vendorPartNums.add(vendorPartNum);
        }
    }

    @Override
    public void setPartTypeId(int partTypeId) {
        // Looks up the constant through PartTypeConst.getConstant and replaces partType with
        // whatever it returns, so the result for an unknown id depends on that method.
        this.partType = PartTypeConst.getConstant(partTypeId);
    }

    @Override
    public Quantity getQuantityToReceive() {
        // Falls back to Quantity.ZERO when quantity was set to null, so callers doing arithmetic
        // on the result get zero rather than null; getQuantity still returns the null.
        return quantity == null ? Quantity.ZERO : quantity;
    }

    @Override
    public int getPartTrackingSize() {
        // Returns 0 with no part set; otherwise the size comes from the part's own
        // getPartTrackingSize, not from this item's tracking field.
        return part == null ? 0 : part.getPartTrackingSize();
    }
}
