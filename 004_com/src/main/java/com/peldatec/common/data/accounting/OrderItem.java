package com.peldatec.common.data.accounting;

import com.peldatec.common.tables.asaccount.ASAccountRecord;
import com.peldatec.common.tables.post.PostRecord;
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.PartTypeConst;

/**
 * Default class to represent an order item.
 * 
 */
public class OrderItem implements IOrderItem {

	/**
	 * Order item type code. recalculate and getTotal treat 1 as subtotal, 2 as amount discount and
	 * 3 as percentage discount.
	 */
	private int orderItemType = 0;

	/**
	 * The associated Part inventory number.
	 */
	private String name = null;

	/**
	 * Description of the OrderItem.
	 */
	private String description = null;

	/**
	 * Quantity of the OrderItem.
	 */
	private Quantity quantity = Quantity.quantityZero;

	/**
	 * UnitAmount of the OrderItem.
	 */
	private Money unitAmount = Money.moneyZero;

	/**
	 * Starts at zero like the other money fields, so getters never return null unless a caller
	 * sets null.
	 */
	private Money landedTotalCost = Money.moneyZero;

	/**
	 * Indicates if the OrderItem is Taxable
	 */
	private boolean taxable = false;

	/**
	 * Indicates the type of part (Inventory, Non-Inventory, Service, Freight...)
	 */
	private PartTypeConst partType = PartTypeConst.NON_INVENTORY;

	/**
	 * Cost of goods sold attributed to the OrderItem
	 */
	private Money costOfGoodsSold = Money.moneyZero;

	/**
	 * The COGS account associated with the OrderItem.
	 */
	private ASAccountRecord cogsAccount = null;

	/**
	 * The inventory account associated with the OrderItem.
	 */
	private ASAccountRecord inventoryAssetAccount = null;

	/**
	 * The income account associated with the OrderItem
	 */
	private ASAccountRecord incomeAccount = null;

	/**
	 * The variance account associated with the OrderItem
	 */
	private ASAccountRecord costVarianceAccount = null;

	/**
	 * String representing the class used.
	 */
	private String qbClass = null;

	/**
	 * Record used for committing PostRecords based on orderItems
	 */
	private PostRecord postRecord = null;

	/**
	 * The base record for the orderItem
	 */
	private BaseRecord baseRecord = null;

	/**
	 * Due to purchase or sales variance
	 */
	private Money totalVariance = Money.moneyZero;

	/**
	 * Set only by Order.recalculate or by callers. It is not derived from quantity and unit amount
	 * on read.
	 */
	private Money totalPrice = Money.moneyZero;

	private String txnLineID = null;

	private String editSequence = null;

	private String txnID = null;

	private String refNumber = null;

	private String uomName = null;
	private String uomCode = null;

	private String other1 = null;

	private String other2 = null;

	private String taxCode = null;

	private IEntity customer = null;

	public OrderItem() {
		// blank
	}

	/**
	 * Constructor that doesn't take in a QBClass.
	 * 
	 * @param description
	 * @param quantity
	 * @param unitAmount
	 * @param taxable
	 * @param partType
	 * @param costOfGoodsSold
	 * @param cogsAccount
	 * @param inventoryAccount
	 */
	public OrderItem(String description, Quantity quantity, Money unitAmount, boolean taxable, int partType, Money costOfGoodsSold,
			ASAccountRecord cogsAccount, ASAccountRecord inventoryAccount) {
		this.description = description;
		this.quantity = quantity;
		this.unitAmount = unitAmount;
		this.taxable = taxable;
		this.partType = PartTypeConst.getConstant(partType);

		if (this.partType == PartTypeConst.INVENTORY) {
			// An inventory line needs a nonzero cost; zero is rejected here instead of being
			// posted as free stock.
			if (costOfGoodsSold.equals(new Money(0L))) {
				throw new IllegalArgumentException("Since the Order item is describing an inventory item, " + "there must be a non-zero COGS value provide.");
			}
			this.costOfGoodsSold = costOfGoodsSold;
		}

		this.cogsAccount = cogsAccount;
		this.inventoryAssetAccount = inventoryAccount;
	}

	/**
	 * @return the orderItem type (standard, discount, subtotal, or comment)
	 */
	public int getOrderItemType() {
		return orderItemType;
	}

	/**
	 * Set the OrderItemType
	 * 
	 * @param orderItemType
	 */
	public void setOrderItemType(int orderItemType) {
		// Accepts codes 0 through 7 inclusive. Anything else throws, leaving the old type in
		// place.
		if ((orderItemType >= 0) && (orderItemType <= 7)) {
			this.orderItemType = orderItemType;
		} else {
			throw new IllegalArgumentException("Trying to set the OrderItemType to an invalid type.");
		}
	}

	/**
	 * Description accessor method for the OrderItem.
	 * 
	 * @return The description for the item.
	 */
	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Quantity accessor method for the OrderItem.
	 * 
	 * @return The quantity for the item.
	 */
	public Quantity getQuantity() {
		return this.quantity;
	}

	/**
	 * Percentage discount lines use quantity as the rate fraction instead of a count.
	 */
	public void setQuantity(Quantity quantity) {
		this.quantity = quantity;
	}

	/**
	 * UnitAmount accessor method for the OrderItem.
	 * 
	 * @return The retail value of a unit for the item.
	 */
	public Money getUnitAmount() {
		return this.unitAmount;
	}

	/**
	 * recalculate overwrites this on percentage discount lines with the negated discount.
	 */
	public void setUnitAmount(Money unitAmount) {
		this.unitAmount = unitAmount;
	}

	/**
	 * Indicates if the OrderItem is Taxable
	 * 
	 * @return The taxable boolean indicate for the item.
	 */
	public boolean isTaxable() {
		return this.taxable;
	}

	public void setTaxable(boolean taxable) {
		this.taxable = taxable;
	}

	/**
	 * Indicates if the OrderItem is Inventory Item
	 * 
	 * @return True if the OrderItem is Inventory Item and False if it is not.
	 */
	public boolean isInventory() {
		return this.partType == PartTypeConst.INVENTORY;
	}

	/**
	 * Indicates the type of part (Inventory, Non-Inventory, Service, Freight...)
	 * 
	 * @return The FBI.Constants.PartTypeConst value or Non-Inventory if it was not an inventory item.
	 */
	public PartTypeConst getPartType() {
		return this.partType;
	}

	public void setPartType(PartTypeConst partType) {
		this.partType = partType;
	}

	/**
	 * Cost of goods sold attributed to the OrderItem
	 * 
	 * @return The cost attributed or 0.00 if it is a NonInventory or Other PartType
	 */
	public Money getCostOfGoodsSold() {
		return costOfGoodsSold;
	}

	public void setCostOfGoodsSold(Money costOfGoodsSold) {
		this.costOfGoodsSold = costOfGoodsSold;
	}

	/**
	 * The Cost of Goods Sold account associated with the OrderItem.
	 * 
	 * @return The ASAccountRecord representing the COGS account or null if it is a Non-Inventory or Other part
	 *         type.
	 */
	public ASAccountRecord getCogsAccount() {
		return cogsAccount;
	}

	public void setCogsAccount(ASAccountRecord cogsAccount) {
		this.cogsAccount = cogsAccount;
	}

	public ASAccountRecord getInventoryAssetAccount() {
		return inventoryAssetAccount;
	}

	public void setInventoryAssetAccount(ASAccountRecord inventoryAssetAccount) {
		this.inventoryAssetAccount = inventoryAssetAccount;
	}

	/**
	 * Expense and inventory asset accounts share one field, so setting either one replaces the
	 * other.
	 */
	public ASAccountRecord getExpenseAccount() {
		return inventoryAssetAccount;
	}

	public void setExpenseAccount(ASAccountRecord expenseAccount) {
		this.inventoryAssetAccount = expenseAccount;
	}

	/**
	 * @return PostRecord
	 */
	public PostRecord getPostRecord() {
		return postRecord;
	}

	/**
	 * @param postRecord
	 */
	public void setPostRecord(PostRecord postRecord) {
		this.postRecord = postRecord;
	}

	/**
	 * @return BaseRecord
	 */
	public BaseRecord getBaseRecord() {
		return baseRecord;
	}

	/**
	 * @param baseRecord
	 */
	public void setBaseRecord(BaseRecord baseRecord) {
		this.baseRecord = baseRecord;
	}

	/**
	 * @return String qbClass
	 */
	public String getQbClass() {
		return qbClass;
	}

	/**
	 * @param qbClass
	 */
	public void setQbClass(String qbClass) {
		// An empty string is stored as null, so callers only have to check for null.
		if ((qbClass != null) && (qbClass.length() <= 0)) {
			qbClass = null;
		}
		this.qbClass = qbClass;
	}

	/**
	 * @return The total for this orderItem, UnitPrice times Quantity.
	 */
	public Money getTotal() {
		Money total = getUnitAmount().multiply(getQuantity());
		total = total.round();
		return total;
	}

	/**
	 * The income account to use (in case it is different than the part) for the OrderItem.
	 * 
	 * @return The ASAccountRecord representing the Income account.
	 */
	public ASAccountRecord getIncomeASAccountRecord() {
		return this.incomeAccount;
	}

	/**
	 * Sets the Income account associated with the OrderItem.
	 */
	public void setIncomeASAccountRecord(ASAccountRecord asAccountRecord) {
		this.incomeAccount = asAccountRecord;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Money getTotalPrice() {
		return this.totalPrice;
	}

	public void setTotalPrice(Money totalPrice) {
		this.totalPrice = totalPrice;
	}

	public void setTxnLineID(String value) {
		this.txnLineID = value;
	}

	public String getTxnLineID() {
		return this.txnLineID;
	}

	public void setTxnID(String value) {
		this.txnID = value;
	}

	public String getTxnID() {
		return txnID;
	}

	public void setEditSequence(String value) {
		this.editSequence = value;
	}

	public String getEditSequence() {
		return this.editSequence;
	}

	public void setRefNumber(String value) {
		this.refNumber = value;
	}

	public String getRefNumber() {
		return this.refNumber;
	}

	public Money getTotalVariance() {
		return this.totalVariance;
	}

	/**
	 * The variance amount and its account are set together. The account field is also the shipping
	 * accrual account.
	 */
	public void setTotalVariance(Money totalVariance, ASAccountRecord costVarianceAccount) {
		this.totalVariance = totalVariance;
		this.costVarianceAccount = costVarianceAccount;
	}

	public ASAccountRecord getCostVarianceAccount() {
		return costVarianceAccount;
	}

	/**
	 * Reads the same field as getCostVarianceAccount.
	 */
	public ASAccountRecord getShippingAccrualAccount() {
		return costVarianceAccount;
	}

	/**
	 * Overwrites the cost variance account.
	 */
	public void setShippingAccrualAccount(ASAccountRecord shippingAccrualAccount) {
		costVarianceAccount = shippingAccrualAccount;
	}

	public Money getLandedTotalCost() {
		return landedTotalCost;
	}

	public void setLandedTotalCost(Money landedTotalCost) {
		this.landedTotalCost = landedTotalCost;
	}

	public String getUOMName() {
		return uomName;
	}

	public void setUOMName(String uomName) {
		this.uomName = uomName;
	}

	/**
	 * @return the uomCode
	 */
	public String getUOMCode() {
		return uomCode;
	}

	/**
	 * @param uomCode
	 *            the uomCode to set
	 */
	public void setUOMCode(String uomCode) {
		this.uomCode = uomCode;
	}

	public String getOther1() {
		return other1;
	}

	public void setOther1(String value) {
		other1 = value;
	}

	public String getOther2() {
		return other2;
	}

	public void setOther2(String value) {
		other2 = value;
	}

	public IEntity getCustomer() {
		return customer;
	}

	public void setCustomer(IEntity customer) {
		this.customer = customer;
	}

	public String getTaxCode() {
		return taxCode;
	}

	public void setTaxCode(String taxCode) {
		this.taxCode = taxCode;
	}
}
