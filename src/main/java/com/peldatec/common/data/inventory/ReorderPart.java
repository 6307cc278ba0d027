package com.peldatec.common.data.inventory;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.Serializable;

/**
 * Reorder line for one part in one location group from one vendor. All fields start null, ids
 * included, since they are boxed types with no defaults.
 */
public class ReorderPart implements Serializable {

	private Integer vendorId;
	private String vendorName;

	private Integer locationGroupId;
	private String locationGroupName;

	private Integer partId;
	private String partName;
	private String partDesc;
	private Quantity onHand;
	private Quantity onOrder;
	private Quantity onDemand;

	/**
	 * These quantities are in the stocked-in unit of measure; reorderQty below comes with its own
	 * unit id and name, which can differ.
	 */
	private Quantity orderUpToLevel;
	private Quantity qtyNeeded;
	private Integer stockedInUomId;
	private String stockedInUomName;

	private Quantity reorderQty;
	private Integer reorderUomId;
	private String reorderInUomName;
	private String note;

	private Money unitCost;

	private String poNumber;

	/**
	 * @return the vendorId
	 */
	public Integer getVendorId() {
		return vendorId;
	}

	/**
	 * @param vendorId
	 *            the vendorId to set
	 */
	public void setVendorId(Integer vendorId) {
		this.vendorId = vendorId;
	}

	/**
	 * @return the vendorName
	 */
	public String getVendorName() {
		return vendorName;
	}

	/**
	 * @param vendorName
	 *            the vendorName to set
	 */
	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	/**
	 * @return the locationGroupId
	 */
	public Integer getLocationGroupId() {
		return locationGroupId;
	}

	/**
	 * @param locationGroupId
	 *            the locationGroupId to set
	 */
	public void setLocationGroupId(Integer locationGroupId) {
		this.locationGroupId = locationGroupId;
	}

	/**
	 * @return the locationGroupName
	 */
	public String getLocationGroupName() {
		return locationGroupName;
	}

	/**
	 * @param locationGroupName
	 *            the locationGroupName to set
	 */
	public void setLocationGroupName(String locationGroupName) {
		this.locationGroupName = locationGroupName;
	}

	/**
	 * @return the partId
	 */
	public Integer getPartId() {
		return partId;
	}

	/**
	 * @param partId
	 *            the partId to set
	 */
	public void setPartId(Integer partId) {
		this.partId = partId;
	}

	/**
	 * @return the partName
	 */
	public String getPartNum() {
		return partName;
	}

	/**
	 * @param partName
	 *            the partName to set
	 */
	public void setPartName(String partName) {
		this.partName = partName;
	}

	/**
	 * @return the partDesc
	 */
	public String getPartDesc() {
		return partDesc;
	}

	/**
	 * @param partDesc
	 *            the partDesc to set
	 */
	public void setPartDesc(String partDesc) {
		this.partDesc = partDesc;
	}

	/**
	 * @return the onHand
	 */
	public Quantity getOnHand() {
		return onHand;
	}

	/**
	 * @param onHand
	 *            the onHand to set
	 */
	public void setOnHand(Quantity onHand) {
		this.onHand = onHand;
	}

	/**
	 * @return the onOrder
	 */
	public Quantity getOnOrder() {
		return onOrder;
	}

	/**
	 * @param onOrder
	 *            the onOrder to set
	 */
	public void setOnOrder(Quantity onOrder) {
		this.onOrder = onOrder;
	}

	/**
	 * @return the onDemand
	 */
	public Quantity getOnDemand() {
		return onDemand;
	}

	/**
	 * @param onDemand
	 *            the onDemand to set
	 */
	public void setOnDemand(Quantity onDemand) {
		this.onDemand = onDemand;
	}

	/**
	 * @return the orderUpToLevel
	 */
	public Quantity getOrderUpToLevel() {
		return orderUpToLevel;
	}

	/**
	 * @param orderUpToLevel
	 *            the orderUpToLevel to set
	 */
	public void setOrderUpToLevel(Quantity orderUpToLevel) {
		this.orderUpToLevel = orderUpToLevel;
	}

	/**
	 * @return the qtyNeeded
	 */
	public Quantity getQtyNeeded() {
		return qtyNeeded;
	}

	/**
	 * @param qtyNeeded
	 *            the qtyNeeded to set
	 */
	public void setQtyNeeded(Quantity qtyNeeded) {
		this.qtyNeeded = qtyNeeded;
	}

	/**
	 * @return the stockedInUomId
	 */
	public Integer getStockedInUomId() {
		return stockedInUomId;
	}

	/**
	 * @param stockedInUomId
	 *            the stockedInUomId to set
	 */
	public void setStockedInUomId(Integer stockedInUomId) {
		this.stockedInUomId = stockedInUomId;
	}

	/**
	 * @return the stockedInUomName
	 */
	public String getStockedInUomName() {
		return stockedInUomName;
	}

	/**
	 * @param stockedInUomName
	 *            the stockedInUomName to set
	 */
	public void setStockedInUomName(String stockedInUomName) {
		this.stockedInUomName = stockedInUomName;
	}

	/**
	 * @return the reorderQty
	 */
	public Quantity getReorderQty() {
		return reorderQty;
	}

	/**
	 * @param reorderQty
	 *            the reorderQty to set
	 */
	public void setReorderQty(Quantity reorderQty) {
		this.reorderQty = reorderQty;
	}

	/**
	 * @return the reorderUomId
	 */
	public Integer getReorderUomId() {
		return reorderUomId;
	}

	/**
	 * @param reorderUomId
	 *            the reorderUomId to set
	 */
	public void setReorderUomId(Integer reorderUomId) {
		this.reorderUomId = reorderUomId;
	}

	/**
	 * @return the reorderInUomName
	 */
	public String getReorderInUomName() {
		return reorderInUomName;
	}

	/**
	 * @param reorderInUomName
	 *            the reorderInUomName to set
	 */
	public void setReorderInUomName(String reorderInUomName) {
		this.reorderInUomName = reorderInUomName;
	}

	/**
	 * @return the note
	 */
	public String getNote() {
		return note;
	}

	/**
	 * @param note
	 *            the note to set
	 */
	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * @return the unitCost
	 */
	public Money getUnitCost() {
		return unitCost;
	}

	/**
	 * @param unitCost
	 *            the unitCost to set
	 */
	public void setUnitCost(Money unitCost) {
		this.unitCost = unitCost;
	}

	/**
	 * @return the poNumber
	 */
	public String getPoNumber() {
		return poNumber;
	}

	/**
	 * @param poNumber
	 *            the poNumber to set
	 */
	public void setPoNumber(String poNumber) {
		this.poNumber = poNumber;
	}
}
