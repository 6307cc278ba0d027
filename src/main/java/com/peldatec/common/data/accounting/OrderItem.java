/*
 * OrderItem is a mutable holder for one order line as it is posted to accounting, carrying
 * quantity, unit amount, part type, cost of goods sold, the ledger accounts it posts to, and
 * transaction identifiers. The full constructor checks one rule: an inventory part must have a
 * non-zero COGS. The setters do not recheck it. Line totals are computed on demand from unit
 * amount times quantity and are then rounded. Two pairs of accessors share one backing field, so a
 * value written through one name is read back through the other.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.sdk.constants.PartTypeConst;

public class OrderItem implements IOrderItem {

    /**
     * Defaults to 0, the lowest value that setOrderItemType accepts; that setter is the only place
     * the 0 to 7 range is enforced.
     */
    private int orderItemType = 0;
    private String name;
    private String description;
    /**
     * Quantity and unit amount start at ZERO rather than null, so getTotal on a bare instance
     * returns a ZERO total rather than failing.
     */
    private Quantity quantity = Quantity.ZERO;
    private Money unitAmount = Money.ZERO;
    private Money landedTotalCost = Money.ZERO;
    private boolean taxable;

    /**
     * A no-arg instance stays NON_INVENTORY, so isInventory is false until setPartType or the full
     * constructor selects INVENTORY.
     */
    private PartTypeConst partType = PartTypeConst.NON_INVENTORY;
    /**
     * Stays ZERO for any non-inventory item built by the full constructor, because that
     * constructor copies the COGS argument only for INVENTORY parts.
     */
    private Money costOfGoodsSold = Money.ZERO;

    private AsAccountFpo cogsAccount;

    /**
     * This field backs both the inventory-asset-account and the expense-account accessors; writing
     * through either one replaces the value read by the other.
     */
    private AsAccountFpo inventoryAssetAccount; // OFFSET ACCOUNT...
    private AsAccountFpo incomeAccount;
    /**
     * This field backs both the cost-variance-account and the shipping-accrual-account accessors,
     * and setTotalVariance writes it too.
     */
    private AsAccountFpo costVarianceAccount;
    private String qbClass;
    private Money totalVariance = Money.ZERO;
    private Money totalPrice = Money.ZERO;
    private String txnLineID;
    private String editSequence;
    private String txnID;
    private String refNumber;
    private String uomName;
    private String uomCode;
    private String other1;
    private String other2;
    private String taxCode;
    private IEntity customer;
    private int taxId;
    private PostPoItemFpo postPoItemFpo;
    private PostSoItemFpo postSoItemFpo;
    private Percent adjustPercent;
    private int soItemId;

    /**
     * The outsourced name, description, amount and account are kept apart from the line's own
     * name, description, unit amount and accounts; no method here combines them.
     */
    private String outsourcedName;
    private String outsourcedDescription;
    private Money outsourcedAmount = Money.ZERO;
    private AsAccountFpo outsourcedAccount;

    /**
     * Every field keeps its declared default: the Money and Quantity fields are ZERO, the part
     * type is NON_INVENTORY, and the names and accounts are null.
     */
    public OrderItem() {
        super();
    }

    /**
     * @param description
     * @param quantity
     * @param unitAmount
     * @param partType
     * @throws IllegalArgumentException
     *             if the partType is for an inventory item while COGS value is 0.
     */
    public OrderItem(String description, Quantity quantity, Money unitAmount, boolean taxable, int partType, Money costOfGoodsSold, AsAccountFpo cogsAccount,
            AsAccountFpo inventoryAssetAccount) {
        // Name, order item type, income account, tax data and identifiers are not set here and
        // keep their defaults.
        super();
        this.description = description;
        this.quantity = quantity;
        this.unitAmount = unitAmount;
        this.taxable = taxable;

        // The int code is mapped through PartTypeConst.getConstant, and the result is compared by
        // identity with INVENTORY.
        this.partType = PartTypeConst.getConstant(partType);
        if (this.partType == PartTypeConst.INVENTORY) {
            // A COGS equal to new Money(0L) is rejected before any field past partType changes, so
            // the half-built object is never returned.
            if (costOfGoodsSold.equals(new Money(0L))) {
                throw new IllegalArgumentException("Since the Order item is describing an inventory item, there must be a non-zero COGS value provide.");
            }
            // For other part types the COGS argument is dropped. For example, NON_INVENTORY with a
            // COGS of 5.00 leaves getCostOfGoodsSold returning ZERO.
            this.costOfGoodsSold = costOfGoodsSold;
        }

        this.cogsAccount = cogsAccount;
        this.inventoryAssetAccount = inventoryAssetAccount;
    }

    public int getOrderItemType() {
        return orderItemType;
    }

    public void setOrderItemType(int orderItemType) {
        // valid order item types range from 0 to 7
        if (orderItemType >= 0 && orderItemType <= 7) {
            this.orderItemType = orderItemType;
        } else {
            throw new IllegalArgumentException("Trying to set the OrderItemType to an invalid type.");
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.peldatec.common.data.accounting.IOrderItem#getQuantity()
     */
    public Quantity getQuantity() {
        return quantity;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.peldatec.common.data.accounting.IOrderItem#setQuantity(com.peldatec.util.Quantity)
     */
    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.peldatec.common.data.accounting.IOrderItem#getUnitAmount()
     */
    public Money getUnitAmount() {
        return unitAmount;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.peldatec.common.data.accounting.IOrderItem#setUnitAmount(com.peldatec.util.Money)
     */
    public void setUnitAmount(Money unitAmount) {
        this.unitAmount = unitAmount;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.peldatec.common.data.accounting.IOrderItem#isTaxable()
     */
    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    /* (non-Javadoc)
    * @see com.peldatec.common.data.accounting.IOrderItem#isInventory()
    */
    public boolean isInventory() {
        // This is true only when the field holds the INVENTORY constant itself; a null part type
        // gives false.
        return partType == PartTypeConst.INVENTORY;
    }

    public PartTypeConst getPartType() {
        return partType;
    }

    /**
     * Unlike the full constructor, this setter does not check COGS, so an INVENTORY item with a
     * ZERO COGS can be produced here.
     */
    public void setPartType(PartTypeConst partType) {
        this.partType = partType;
    }

    public Money getCostOfGoodsSold() {
        return costOfGoodsSold;
    }

    public void setCostOfGoodsSold(Money costOfGoodsSold) {
        this.costOfGoodsSold = costOfGoodsSold;
    }

    public AsAccountFpo getCogsAccount() {
        return cogsAccount;
    }

    public void setCogsAccount(AsAccountFpo cogsAccount) {
        this.cogsAccount = cogsAccount;
    }

    public AsAccountFpo getInventoryAssetAccount() {
        return inventoryAssetAccount;
    }

    public void setInventoryAssetAccount(AsAccountFpo inventoryAssetAccount) {
        this.inventoryAssetAccount = inventoryAssetAccount;
    }

    /**
     * Returns the same object as getInventoryAssetAccount.
     */
    public AsAccountFpo getExpenseAccount() {
        return inventoryAssetAccount;
    }

    public void setExpenseAccount(AsAccountFpo expenseAccount) {
        this.inventoryAssetAccount = expenseAccount;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IOrderItem#getPostPoItemFpo()
     */
    public PostPoItemFpo getPostPoItemFpo() {
        return postPoItemFpo;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IOrderItem#setPostPoItemFpo(com.dortevia.fbdata.accounting.PostPoItemFpo)
     */
    public void setPostPoItemFpo(PostPoItemFpo postPoItemFpo) {
        this.postPoItemFpo = postPoItemFpo;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IOrderItem#getPostSoItemFpo()
     */
    public PostSoItemFpo getPostSoItemFpo() {
        return postSoItemFpo;
    }

    /* (non-Javadoc)
     * @see com.peldatec.common.data.accounting.IOrderItem#setPostSoItemFpo(com.dortevia.fbdata.accounting.PostSoItemFpo)
     */
    public void setPostSoItemFpo(PostSoItemFpo postSoItemFpo) {
        this.postSoItemFpo = postSoItemFpo;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.peldatec.common.data.accounting.IOrderItem#getAdjustPercent()
     */
    public Percent getAdjustPercent() {
        return adjustPercent;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.peldatec.common.data.accounting.IOrderItem#setAdjustPercent(com.peldatec.util.Percent)
     */
    public void setAdjustPercent(Percent adjustPercent) {
        this.adjustPercent = adjustPercent;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.peldatec.common.data.accounting.IOrderItem#getSoItemId()
     */
    public int getSoItemId() {
        return soItemId;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.peldatec.common.data.accounting.IOrderItem#setSoItemId(int)
     */
    public void setSoItemId(int soItemId) {
        this.soItemId = soItemId;
    }

    public String getQbClass() {
        return qbClass;
    }

    public void setQbClass(String qbClass) {
        // An empty string is stored as null, so readers see either null or a non-empty name. Null
        // passes through unchanged, and a value such as a single space is kept because its length
        // is 1.
        if (qbClass != null && qbClass.length() <= 0) {
            qbClass = null;
        }
        this.qbClass = qbClass;
    }

    /**
     * Rounds off the total value
     */
    public Money getTotal() {
        Money total;
        // The total is unit amount times quantity, then rounded. For example, 2.50 times 3 gives
        // 7.50. It ignores the stored totalPrice, so the two values can differ.
        total = this.getUnitAmount().multiply(this.getQuantity());
        total = total.round();
        return total;
    }

    public Money getCurrencyTotal(Quantity currencyRate) {
        Money total;
        // The product is divided by the rate before rounding, so rounding applies to the converted
        // amount. For example, 10.00 times 2 divided by 2 gives 10.00.
        total = this.getUnitAmount().multiply(this.getQuantity()).divide(currencyRate);
        total = total.round();
        return total;
    }

    public AsAccountFpo getIncomeAsAccount() {
        return incomeAccount;
    }

    public void setIncomeAsAccount(AsAccountFpo asAccountFpo) {
        this.incomeAccount = asAccountFpo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Holds only what setTotalPrice stored; it is not derived from getTotal.
     */
    public Money getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(Money totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setTxnLineID(String value) {
        this.txnLineID = value;
    }

    public String getTxnLineID() {
        return txnLineID;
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
        return editSequence;
    }

    public void setRefNumber(String value) {
        this.refNumber = value;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public Money getTotalVariance() {
        return totalVariance;
    }

    /**
     * The variance amount and its account are set together. Only setShippingAccrualAccount writes
     * the account alone, and it overwrites the one given here.
     */
    public void setTotalVariance(Money totalVariance, AsAccountFpo costVarianceAccount) {
        this.totalVariance = totalVariance;
        this.costVarianceAccount = costVarianceAccount;
    }

    public AsAccountFpo getCostVarianceAccount() {
        return costVarianceAccount;
    }

    /**
     * Returns the same object as getCostVarianceAccount.
     */
    public AsAccountFpo getShippingAccrualAccount() {
        return costVarianceAccount;
    }

    /**
     * Replaces the account that getCostVarianceAccount returns, while leaving totalVariance as it
     * was.
     */
    public void setShippingAccrualAccount(AsAccountFpo shippingAccrualAccount) {
        this.costVarianceAccount = shippingAccrualAccount;
    }

    /**
     * @return the landedTotalCost
     */
    public Money getLandedTotalCost() {
        return landedTotalCost;
    }

    /**
     * @param landedTotalCost
     *            the landedTotalCost to set
     */
    public void setLandedTotalCost(Money landedTotalCost) {
        this.landedTotalCost = landedTotalCost;
    }

    /**
     * The unit-of-measure name and code are stored separately, and nothing here keeps them in
     * step.
     */
    public String getUOMName() {
        return uomName;
    }

    public void setUOMName(String value) {
        this.uomName = value;
    }

    public String getUOMCode() {
        return uomCode;
    }

    public void setUOMCode(String value) {
        this.uomCode = value;
    }

    public String getOther1() {
        return other1;
    }

    public void setOther1(String value) {
        this.other1 = value;
    }

    public String getOther2() {
        return other2;
    }

    public void setOther2(String value) {
        this.other2 = value;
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

    public int getTaxId() {
        return taxId;
    }

    public void setTaxId(int taxId) {
        this.taxId = taxId;
    }

    /**
     * Plain stored value with no validation; it stays null until it is set.
     */
    public String getOutsourcedName() {
        return outsourcedName;
    }

    public void setOutsourcedName(String outsourcedName) {
        this.outsourcedName = outsourcedName;
    }

    public String getOutsourcedDescription() {
        return outsourcedDescription;
    }

    public void setOutsourcedDescription(String outsourcedDescription) {
        this.outsourcedDescription = outsourcedDescription;
    }

    public Money getOutsourcedAmount() {
        return outsourcedAmount;
    }

    /**
     * Starts at ZERO, so a caller that reads it before any set gets ZERO rather than null.
     */
    public void setOutsourcedAmount(Money outsourcedAmount) {
        this.outsourcedAmount = outsourcedAmount;
    }

    public AsAccountFpo getOutsourcedAccount() {
        return outsourcedAccount;
    }

    public void setOutsourcedAccount(AsAccountFpo outsourcedAccount) {
        this.outsourcedAccount = outsourcedAccount;
    }
}
