/*
 * Declares the contract for one line of a purchase or sales order as accounting sees it. That
 * covers its item type, quantity and unit amount, taxability and part type, and the ledger
 * accounts for cost of goods, inventory, expense, income, variance, accrual and outsourcing. Each
 * line can also carry the posted purchase or sales item record, a customer entity, a tax code and
 * external transaction identifiers. Only accessors are declared, so how totals, variance and
 * landed cost are computed is left to implementations.
 */
package com.peldatec.common.data.accounting;

import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.sdk.constants.PartTypeConst;

public interface IOrderItem {

  /** Normal item **/
  int NORMAL = 0;
  /** Subtotal item **/
  int SUBTOTAL = NORMAL + 1;
  /** Discount amount item **/
  int DISCOUNT_AMOUNT = SUBTOTAL + 1;
  /** Discount percentage item **/
  int DISCOUNT_PERCENTAGE = DISCOUNT_AMOUNT + 1;
  /** Credit item **/
  int CREDIT = DISCOUNT_PERCENTAGE + 1;
  /** Tax item **/
  int TAX = CREDIT + 1;
  /** Accrual item **/
  int ACCRUAL = TAX + 1;
  /** Drop ship item **/
  int DROP_SHIP = ACCRUAL + 1;

  /** Highest order item type **/
  int ORDER_ITEM_TYPE_MAX = DROP_SHIP;

  /**
   * Each type code above is one more than the previous, so NORMAL is 0, SUBTOTAL 1,
   * DISCOUNT_AMOUNT 2, DISCOUNT_PERCENTAGE 3, CREDIT 4, TAX 5, ACCRUAL 6 and DROP_SHIP 7, with
   * ORDER_ITEM_TYPE_MAX also 7. A type added after DROP_SHIP needs ORDER_ITEM_TYPE_MAX moved to
   * it.
   */
  int getOrderItemType();

  String getName();

  void setOrderItemType(int orderItemType);

  String getDescription();

  void setDescription(String description);

  Quantity getQuantity();

  void setQuantity(Quantity quantity);

  Money getUnitAmount();

  void setUnitAmount(Money unitAmount);

  boolean isTaxable();

  void setTaxable(boolean taxable);

  boolean isInventory();

  PartTypeConst getPartType();

  void setPartType(PartTypeConst partType);

  Money getCostOfGoodsSold();

  void setCostOfGoodsSold(Money costOfGoodsSold);

  AsAccountFpo getCogsAccount();

  void setCogsAccount(AsAccountFpo cogsAccount);

  AsAccountFpo getInventoryAssetAccount();

  void setInventoryAssetAccount(AsAccountFpo invAcctID);

  AsAccountFpo getExpenseAccount();

  void setExpenseAccount(AsAccountFpo expAcctID);

  AsAccountFpo getIncomeAsAccount();

  void setIncomeAsAccount(AsAccountFpo incAcctID);

  PostPoItemFpo getPostPoItemFpo();

  void setPostPoItemFpo(PostPoItemFpo postPoItemFpo);

  PostSoItemFpo getPostSoItemFpo();

  void setPostSoItemFpo(PostSoItemFpo postSoItemFpo);

	/**
	 * @return the adjust percentage of this item.
	 */
	public Percent getAdjustPercent();

	/**
	 * @param adjustPercent The adjust percentage.
	 */
	public void setAdjustPercent(Percent adjustPercent);

	public int getSoItemId();

	public void setSoItemId(int soItemId);

  String getQbClass();


  Money getTotal();

  Money getTotalPrice();

  void setTxnLineID(String txnLineID);

  String getTxnLineID();

  void setTxnID(String domTxnID);

  String getTxnID();

  void setEditSequence(String editSequence);

  String getEditSequence();

  void setRefNumber(String number);

  String getRefNumber();

  Money getTotalVariance();

  /**
   * The variance amount and its account are supplied together in one call, and the interface
   * declares no separate setter for the account that getCostVarianceAccount returns.
   */
  void setTotalVariance(Money totalVariance, AsAccountFpo varianceAccount);

  public AsAccountFpo getCostVarianceAccount();

  public AsAccountFpo getShippingAccrualAccount();

  public void setShippingAccrualAccount(AsAccountFpo shBridgeAcctID);

  Money getLandedTotalCost();

  void setLandedTotalCost(Money money);

  public String getUOMName();

  public void setUOMName(String name);

  /**
   * Only a reader is declared for the unit-of-measure code, unlike the name, which also has a
   * setter.
   */
  public String getUOMCode();

  public String getOther1();

  public void setOther1(String other1);

  public String getOther2();

  public void setOther2(String other2);

  IEntity getCustomer();

  void setCustomer(IEntity customer);

  String getTaxCode();

  void setTaxCode(String taxCode);

  int getTaxId();

  void setTaxId(int taxId);

  String getOutsourcedName();

  void setOutsourcedName(String outsourcedName);

  String getOutsourcedDescription();

  void setOutsourcedDescription(String outsourcedDescription);

	public Money getOutsourcedAmount();

	public void setOutsourcedAmount(Money outsourcedAmount);

	public AsAccountFpo getOutsourcedAccount();

	public void setOutsourcedAccount(AsAccountFpo outsourcedAccount);

}
