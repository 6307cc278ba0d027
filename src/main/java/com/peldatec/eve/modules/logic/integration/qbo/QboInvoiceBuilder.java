/*
 * Converts posted sales and purchase records into accounting entities from the com.intuit.ipp.data
 * model, and gathers balancing journal amounts into a map that the caller passes in. On the sales
 * path, buildSalesTransaction picks a CreditMemo, SalesReceipt or Invoice and fills in its header.
 * It builds each line through buildDescription and createSalesItemDetail, and the latter posts
 * cost amounts through buildJournalEntries. On the purchase path, buildPurchaseTransaction may
 * first unwind earlier receipt exports through removeOldReceipts. It then calls
 * populateLineItemsFromPostPoFpo, which drives the line, landed-cost, outsourced, account and
 * standard-cost variance helpers. Both public builders call setupDescriptionOptions first, because
 * the four description flags are instance fields that the description builders read.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.ui.EmailUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringUtil;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.ShipCartonFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.shipping.ShipItemFpo;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.integration.qbo.QboFbItemConst;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.POItemTypeConst;
import com.dortevia.sdk.constants.POTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.dortevia.sdk.constants.QboFbNumberConst;
import com.dortevia.sdk.constants.QboInvoiceCustomFieldConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.intuit.ipp.data.Bill;
import com.intuit.ipp.data.CreditMemo;
import com.intuit.ipp.data.CustomField;
import com.intuit.ipp.data.CustomFieldTypeEnum;
import com.intuit.ipp.data.DescriptionLineDetail;
import com.intuit.ipp.data.EmailAddress;
import com.intuit.ipp.data.GlobalTaxCalculationEnum;
import com.intuit.ipp.data.Invoice;
import com.intuit.ipp.data.ItemBasedExpenseLineDetail;
import com.intuit.ipp.data.Line;
import com.intuit.ipp.data.LineDetailTypeEnum;
import com.intuit.ipp.data.MemoRef;
import com.intuit.ipp.data.PhysicalAddress;
import com.intuit.ipp.data.PurchaseByVendor;
import com.intuit.ipp.data.ReferenceType;
import com.intuit.ipp.data.SalesItemLineDetail;
import com.intuit.ipp.data.SalesReceipt;
import com.intuit.ipp.data.SalesTransaction;
import com.intuit.ipp.data.TxnTaxDetail;
import com.intuit.ipp.data.VendorCredit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service whose repository getters (getSoRepository, getPostPoItemRepository and the rest)
 * are inherited rather than declared here; the entities it returns are built in memory and not
 * sent anywhere by this class.
 */
@Service
public class QboInvoiceBuilder extends ImplController {

	/**
	 * Length caps applied with Util.trimString before a value is placed on an entity; this one
	 * limits each invoice custom field string.
	 */
	private static final int MAX_LENGTH_CUSTOM = 31;
	/**
	 * Cap for the first non-empty carton tracking number copied onto a sales transaction.
	 */
	private static final int MAX_LENGTH_TRACKING = 30;
	/**
	 * Cap for the combined "carrier - service" ship method text, for example a 40-character result
	 * keeps its first 30 characters.
	 */
	private static final int MAX_LENGTH_SHIP_METHOD = 30;
	/**
	 * The email is trimmed to this length before validation, so it is the trimmed address that
	 * EmailUtil.validateEmail checks.
	 */
	private static final int MAX_LENGTH_EMAIL = 100;
	/**
	 * Applies only to sales line descriptions, after normalizeText; the purchase description
	 * builder does not use it.
	 */
	private static final int MAX_LENGTH_LINE_DESCRIPTION = 4000;
	/**
	 * Shared by the sales DocNumber (shipment number or sales order number) and the purchase
	 * DocNumber (external reference or PO number).
	 */
	private static final int MAX_LENGTH_ORDER_NUM = 21;

	/**
	 * The four flags are refreshed from system properties by setupDescriptionOptions at the start
	 * of each public build and then read by both buildDescription overloads and by the sales line
	 * merge step; appendTracking only affects sales lines.
	 */
	private boolean appendTracking;
	private boolean prefixNumber;
	private boolean appendUOM;
	private boolean addNotes;

	/**
	 * Used here only to fetch tracking for a ship item or receipt item in
	 * buildTrackingDescription.
	 */
	@Autowired
	private ObjectManager objectManager;

	/**
	 * Passed to QboUtil.buildPhysicalAddress for bill-to and ship-to addresses.
	 */
	@Autowired
	private LogicAddress logicAddress;

	/**
	 * Resolves accounting accounts (getAsAccount, getDefaultAccount) and reverses earlier receipt
	 * journal entries in removeOldReceipts.
	 */
	@Autowired
	private LogicQbo logicQbo;

	//------------------------------------------------
	/** GETTERS                            		   */
	//------------------------------------------------
	public ObjectManager getObjectManager() {
		return objectManager;
	}

	public LogicAddress getLogicAddress() {
		return logicAddress;
	}

	public LogicQbo getLogicQbo() {
		return logicQbo;
	}

	/**
	 * Builds one sales entity from a PostSoFpo. isCreditMemo wins over everything, and postedTotal
	 * is used only to decide between a SalesReceipt and an Invoice. journalMap gains COGS and
	 * asset amounts for product lines. A posted row whose sales order item cannot be found aborts
	 * the whole build with an FbiException.
	 */
	public SalesTransaction buildSalesTransaction(PostSoFpo postSo, QboObjectCache qboObjectCache,
			Map<String, Money> journalMap, boolean isCreditMemo, Money postedTotal)
			throws FbiException {

		// Must run before the line loop, since buildDescription and the merge step read the flags
		// it sets.
		setupDescriptionOptions();

		List<PostSoItemFpo> postSoItemList = getPostSoItemRepository().findAllByPostSoId(postSo.getId());
		SalesOrderFpo soFpo = getSoRepository().findById(postSo.getSoId());
		SalesTransaction entity;

		if (isCreditMemo) {
			entity = new CreditMemo();
		}
		else if (isSalesReceipt(postSo, postedTotal)) {
			entity = new SalesReceipt();

			// isSalesReceipt has already required exactly one entered payment from this same
			// query, so the first element is that payment; its refId points at the POS
			// transaction.
			PostFpo postFpo = getPostRepository().findAllPaymentsForSoId(postSo.getSoId(), PostStatusConst.ENTERED).get(0);
			PosTransactionFpo posTransactionFpo = getPOSTransactionRepository().findById(postFpo.getRefId());
			// A deposit account id of 0 means none was chosen, so the undeposited funds account
			// from system properties is used instead.
			int depositToId = posTransactionFpo.getDepositToAccountId();
			if (posTransactionFpo.getDepositToAccountId() == 0) {
				depositToId = SystemPropertyConst.ACCOUNT_UNDEPOSITEDFUNDS_ID.getInt();
			}
			ReferenceType depositToAccountRef = new ReferenceType();
			// The local account's accounting id is what the reference carries, not the local id.
			depositToAccountRef.setValue(getAsAccountRepository().findById(depositToId).getAccountingId());
			entity.setDepositToAccountRef(depositToAccountRef);
			entity.setPaymentMethodRef(qboObjectCache.getPaymentMethod(posTransactionFpo.getPaymentMethodId()));
		}
		else {
			entity = new Invoice();
		}

		// Only in multi-currency mode are currency and exchange rate sent; the line loop then
		// switches amounts to the MC totals.
		if (UtilCurrency.isMultiCurrency()) {
			entity.setCurrencyRef(qboObjectCache.getCurrency(soFpo.getCurrencyId()));
			entity.setExchangeRate(BigDecimal.valueOf(soFpo.getCurrencyRate()));
		}

		entity.setCustomerRef(qboObjectCache.getCustomer(soFpo.getCustomerId()));
		// Bill-to always comes from the sales order, while this ship-to is replaced later by the
		// shipment's address when any posted row has a ship item.
		PhysicalAddress billToAddress = QboUtil.buildPhysicalAddress(getLogicAddress(), soFpo.getBillToName(),
				soFpo.getBillToAddress(), soFpo.getBillToCity(), soFpo.getBillToStateId(), soFpo.getBillToZip(),
				soFpo.getBillToCountryId());

		entity.setBillAddr(billToAddress);
		PhysicalAddress shipToAddress = QboUtil.buildPhysicalAddress(getLogicAddress(), soFpo.getShipToName(),
				soFpo.getShipToAddress(), soFpo.getShipToCity(), soFpo.getShipToStateId(), soFpo.getShipToZip(),
				soFpo.getShipToCountryId());
		entity.setShipAddr(shipToAddress);
		entity.setSalesTermRef(qboObjectCache.getPaymentTerm(soFpo.getPaymentTermsId()));

		EmailAddress billEmail = new EmailAddress();
		billEmail.setAddress(Util.trimString(soFpo.getEmail(), MAX_LENGTH_EMAIL));

		// An address that fails validation is left off entirely rather than sent half-formed; an
		// empty email on the order likewise sets no BillEmail.
		if (EmailUtil.validateEmail(billEmail.getAddress())) {
			entity.setBillEmail(billEmail);
		}

		entity.setClassRef(qboObjectCache.getClass(soFpo.getQbClassId()));

		List<CustomField> customFieldList = new ArrayList<>();

		// Up to three custom field slots. Each system property holds a QboInvoiceCustomFieldConst
		// id, and a value of 0 or less turns the slot off. The slot number (1, 2 or 3) becomes the
		// field's definition id.
		if (SystemPropertyConst.QBO_INVOICE_CUSTOM_1.getInt() > 0) {
			customFieldList.add(buildInvoiceCustomField(1,
					QboInvoiceCustomFieldConst.getConst(SystemPropertyConst.QBO_INVOICE_CUSTOM_1.getInt()), soFpo));
		}

		if (SystemPropertyConst.QBO_INVOICE_CUSTOM_2.getInt() > 0) {
			customFieldList.add(buildInvoiceCustomField(2,
					QboInvoiceCustomFieldConst.getConst(SystemPropertyConst.QBO_INVOICE_CUSTOM_2.getInt()), soFpo));
		}

		if (SystemPropertyConst.QBO_INVOICE_CUSTOM_3.getInt() > 0) {
			customFieldList.add(buildInvoiceCustomField(3,
					QboInvoiceCustomFieldConst.getConst(SystemPropertyConst.QBO_INVOICE_CUSTOM_3.getInt()), soFpo));
		}

		// CustomField is set only when at least one slot is configured, so an order with all slots
		// off carries no custom field list.
		if (!Util.isEmpty(customFieldList)) {
			entity.setCustomField(customFieldList);
		}

		// lineItemMap is keyed by sales order item id so that several posted rows for the same
		// item fold into one Line. lineItemList keeps the order in which items were first seen,
		// and only first-seen lines are appended to it.
		Map<Integer, Line> lineItemMap = new HashMap<>();
		List<Line> lineItemList = new ArrayList<>();
		entity.setLine(lineItemList);

		// Indexes every item of the sales order by id so each posted row can find its item in one
		// lookup.
		Map<Integer, SalesOrderItemFpo> soItemMap = new HashMap<>();
		for (SalesOrderItemFpo soItemFPO : getSoItemRepository().findAllBySOId(postSo.getSoId())) {
			soItemMap.put(soItemFPO.getId(), soItemFPO);
		}

		// Stays null until the first posted row with a shipment supplies a number; if none does,
		// the sales order number is used further down.
		String referenceNumber = null;
		// Sums base-currency totals of taxable rows only; it feeds the explicit tax amount
		// computed in the non-CA, non-AU branch.
		Money taxableAmount = Money.ZERO;

		//Last associated ShipItem, used for shipping info and tracking
		int shipItemId = 0;

		for (PostSoItemFpo postSoItem : postSoItemList) {
			// Overwritten on every shipped row, so after the loop it holds the last positive ship
			// item id seen.
			if (postSoItem.getShipItemId() > 0) {
				shipItemId = postSoItem.getShipItemId();
			}

			SalesOrderItemFpo soItem = soItemMap.get(postSoItem.getSoItemId());

			if (soItem == null) {
				throw new FbiException(FbiMessage.GENERAL, "Unable to create invoice.");
			}

			if (soItem.isTaxableFlag()) {
				taxableAmount = taxableAmount.add(postSoItem.getTotalPrice());
			}

			if (referenceNumber == null && postSoItem.getShipItemId() > 0) {
				ShipFpo shipFpo = getShipRepository().findByItemId(postSoItem.getShipItemId());
				if (shipFpo != null) {
					// Drops the first character of the shipment number, so a number such as
					// "S1234" becomes "1234".
					referenceNumber = shipFpo.getNum().substring(1); // remove leading prefix character
				}
			}

			Line lineItem = new Line();

			// Sanitizing comes before buildDescription so the description is built from the
			// cleaned item fields.
			QboUtil.sanitizeSoItem(soItem);
			lineItem.setDescription(buildDescription(soItem, postSoItem));
			SOItemTypeConst soItemType = SOItemTypeConst.getConstant(soItem.getTypeId());

			// Subtotal and note items become description-only lines with no item, quantity or
			// amount; all other types get a SalesItemLineDetail with a unit price and amount.
			switch (soItemType) {
				case SUBTOTAL :
				case NOTE :
					lineItem.setDescriptionLineDetail(new DescriptionLineDetail());
					lineItem.setDetailType(LineDetailTypeEnum.DESCRIPTION_ONLY);
					break;
				default :
					SalesItemLineDetail salesItemLineDetail = createSalesItemDetail(qboObjectCache, journalMap,
							postSoItem, soItem);
					lineItem.setSalesItemLineDetail(salesItemLineDetail);
					lineItem.setDetailType(LineDetailTypeEnum.SALES_ITEM_LINE_DETAIL);

					// price should only be the total for one, so calculate each item
					Money totalAmount = postSoItem.getTotalPrice();
					BigDecimal unitPrice;
					// A zero quantity would make the division fail, so the total stands in as the
					// unit price. For example, total 30.00 over qty 3 gives 10.00, while total
					// 5.00 over qty 0 gives unit price 5.00 and, below, amount 0.
					if (postSoItem.getQty().isZero()) {
						unitPrice = totalAmount.bigDecimalValue();
					}
					else {
						unitPrice = totalAmount.divide(postSoItem.getQty()).bigDecimalValue();
					}

					// In multi-currency mode the unit price and amount are recomputed from the
					// foreign-currency total, replacing the base-currency values worked out just
					// above.
					if (UtilCurrency.isMultiCurrency()) {
						totalAmount = postSoItem.getTotalPriceMc();
						if (postSoItem.getQty().isZero()) {
							unitPrice = totalAmount.bigDecimalValue();
						}
						else {
							unitPrice = totalAmount.divide(postSoItem.getQty()).bigDecimalValue();
						}
					}

					// Credit memos carry negated unit price and amount, so a 10.00 line becomes
					// -10.00.
					if (isCreditMemo) {
						unitPrice = unitPrice.negate();
						totalAmount = totalAmount.negate();
					}

					salesItemLineDetail.setUnitPrice(unitPrice);
					if (postSoItem.getQty().isZero()) { // zero quantity lines get a zero amount
						lineItem.setAmount(BigDecimal.ZERO);
					}
					else {
						lineItem.setAmount(totalAmount.bigDecimalValue());
					}

					break;
			}

			// A repeated sales order item is merged into its first Line: quantities and amounts
			// are added and the unit price is rederived. For example, 2 for 20.00 plus 3 for 30.00
			// gives qty 5, amount 50.00 and unit price 10. The later row adds only its tracking
			// text, and the merged Line is not appended again.
			if (lineItemMap.containsKey(postSoItem.getSoItemId())) {
				Line mapLineItem = lineItemMap.get(postSoItem.getSoItemId());
				mapLineItem.getSalesItemLineDetail().setQty(lineItem.getSalesItemLineDetail().getQty().add(
						mapLineItem.getSalesItemLineDetail().getQty()));
				mapLineItem.setAmount(lineItem.getAmount().add(mapLineItem.getAmount()));
				if (!mapLineItem.getSalesItemLineDetail().getQty().equals(BigDecimal.ZERO)) {
					mapLineItem.getSalesItemLineDetail().setUnitPrice(mapLineItem.getAmount().divide(mapLineItem.getSalesItemLineDetail().getQty(), 4));
				}
				if (appendTracking) {
					mapLineItem.setDescription(mapLineItem.getDescription() + buildTrackingDescription(postSoItem, soItemType));
				}
			}
			else {
				lineItemMap.put(postSoItem.getSoItemId(), lineItem);
				lineItemList.add(lineItem);
			}
		}

		//Set shipping method, ship-to address, and carrier tracking
		if (shipItemId > 0) {
			ShipItemFpo shipItemFpo = getShipItemRepository().findById(shipItemId);
			ShipFpo shipFpo = getShipRepository().findById(shipItemFpo.getShipId());

			// The carrier lookup is required, but the carrier service is optional; when present it
			// is appended as " - service".
			CarrierSearch carrierSearch = CacheListType.CARRIER.getFbData(shipFpo.getCarrierId());
			CarrierServiceFpo carrierServiceFpo = CacheListType.CARRIER_SERVICE.getFbData(shipFpo.getCarrierServiceId());

			String shipVia = carrierSearch.getName();

			if (carrierServiceFpo != null) {
				shipVia += " - " + carrierServiceFpo.getName();
			}
			ReferenceType shipMethodRef = new ReferenceType();
			shipMethodRef.setValue(Util.trimString(shipVia, MAX_LENGTH_SHIP_METHOD));

			entity.setShipMethodRef(shipMethodRef);

			// Replaces the sales order's ship-to with the address on the shipment itself.
			shipToAddress = QboUtil.buildPhysicalAddress(getLogicAddress(), shipFpo.getShipToName(),
					shipFpo.getShipToAddress(), shipFpo.getShipToCity(), shipFpo.getShipToStateId(),
					shipFpo.getShipToZip(), shipFpo.getShipToCountryId());
			entity.setShipAddr(shipToAddress);

			String trackingNum = "";

			// Takes the first carton that has a non-empty tracking number; when no carton has one,
			// the tracking number is set to an empty string.
			for (ShipCartonFpo shipCartonFpo : getShipCartonRepository().findAllByShipId(shipFpo.getId())) {
				String cartonTracking = shipCartonFpo.getTrackingNum();
				if (!Util.isEmpty(cartonTracking)) {
					trackingNum = shipCartonFpo.getTrackingNum();
					break;
				}
			}

			entity.setTrackingNum(Util.trimString(trackingNum, MAX_LENGTH_TRACKING));
		}

		// The post date serves as both transaction date and ship date.
		Date dateShipped = postSo.getPostDate();
		entity.setTxnDate(dateShipped);
		entity.setShipDate(dateShipped);

		// Canadian, international and Australian setups only set the global tax mode and leave tax
		// to the line tax codes; Australia is inclusive only when the order total includes tax.
		if (PropertyUtil.isCaOrInternational()) {
			entity.setGlobalTaxCalculation(GlobalTaxCalculationEnum.TAX_EXCLUDED);
		}
		else if (PropertyUtil.isAu()) {
			if (soFpo.isTotalIncludesTax()) {
				entity.setGlobalTaxCalculation(GlobalTaxCalculationEnum.TAX_INCLUSIVE);
			}
			else {
				entity.setGlobalTaxCalculation(GlobalTaxCalculationEnum.TAX_EXCLUDED);
			}
		}
		else {
			// All other setups send an explicit tax total: taxable amount times the order's tax
			// rate, divided by the currency rate in multi-currency mode. For example, 200.00 times
			// a rate of 0.08 gives 16.00, and with a currency rate of 0.5 that becomes 32.00.
			TxnTaxDetail taxDetail = new TxnTaxDetail();
			Money taxAmount = taxableAmount.multiply(soFpo.getTaxRate());
			if (UtilCurrency.isMultiCurrency()) {
				taxAmount = taxAmount.divide(soFpo.getCurrencyRate());
			}

			// Zero taxable amount forces zero tax, and credit memos negate the computed tax.
			if (taxableAmount.isZero()) {
				taxDetail.setTotalTax(BigDecimal.ZERO);
			}
			else if (isCreditMemo){
				taxDetail.setTotalTax(taxAmount.negate().bigDecimalValue());
			} else {
				taxDetail.setTotalTax(taxAmount.bigDecimalValue());
			}
			taxDetail.setTxnTaxCodeRef(qboObjectCache.getTaxCode(soFpo.getTaxRateId()));
			entity.setTxnTaxDetail(taxDetail);
		}

		// Without a shipment number the sales order number is used. When the property is on, the
		// post id is added, so order 1001 posted as id 57 becomes "1001-57".
		if (referenceNumber == null) {
			// use sales order number as document number
			referenceNumber = soFpo.getNum();

			if (SystemPropertyConst.ACCOUNTING_APPEND_UNIQUE_ID_TO_SO.getBoolean()) {
				referenceNumber += "-" + postSo.getId();
			}
		}

		// DocNumber is set only when this property is on, trimmed to 21 characters; otherwise this
		// method leaves it unset.
		if (SystemPropertyConst.QBO_USE_FISHBOWL_NUM.getBoolean()) {
			entity.setDocNumber(Util.trimString(referenceNumber, MAX_LENGTH_ORDER_NUM));
		}

		// customer memo
		if (SystemPropertyConst.QBO_INCLUDE_FISHBOWL_NUM.getInt() == QboFbNumberConst.INVOICE.getId()) {
			MemoRef memo = new MemoRef();
			memo.setValue("Fishbowl Invoice # " + referenceNumber);
			entity.setCustomerMemo(memo);
		}
		else if (SystemPropertyConst.QBO_INCLUDE_FISHBOWL_NUM.getInt() == QboFbNumberConst.STATEMENT.getId()) {
			entity.setPrivateNote("Fishbowl Invoice # " + referenceNumber);
		}

		// Runs last so it sees every field set above.
		QboUtil.sanitizeTransaction(entity);
		return entity;
	}

	/**
	 * A sales receipt needs all of these: the no-sales-receipt property is off, there is exactly
	 * one entered payment, its rounded POS amount equals postedTotal, and the order is fulfilled.
	 * For example, one payment of 100.00 against a posted 100.00 on a fulfilled order qualifies,
	 * while two payments never do.
	 */
	private boolean isSalesReceipt(PostSoFpo postSo, Money postedTotal) {
		if (SystemPropertyConst.ACCOUNTING_NO_SALES_RECEIPT.getBoolean()) {
			return false;
		}
		List<PostFpo> postItemList = getPostRepository().findAllPaymentsForSoId(postSo.getSoId(), PostStatusConst.ENTERED);
		if (postItemList.size() != 1) {
			return false;
		}
		PostFpo postFpo = postItemList.get(0);

		PosTransactionFpo posTransactionFpo = getPOSTransactionRepository().findById(postFpo.getRefId());
		Money paymentAmount = posTransactionFpo.getAmount().round();
		SalesOrderFpo soFpo = getSoRepository().findById(postSo.getSoId());

		return paymentAmount.equals(postedTotal) && soFpo.getStatusId() == SOStatusConst.FULFILLED.getId();
	}

	/**
	 * The slot number becomes the definition id and the value is always a string. A constant
	 * outside the five handled cases yields an empty string, and every value is trimmed to 31
	 * characters.
	 */
	private CustomField buildInvoiceCustomField(int customFieldId, QboInvoiceCustomFieldConst customFieldConst, SalesOrderFpo soFpo) {
		CustomField customField = new CustomField();
		customField.setDefinitionId(String.valueOf(customFieldId));
		customField.setType(CustomFieldTypeEnum.STRING_TYPE);
		String data = "";

		switch (customFieldConst) {
			case CARRIER :
				CarrierSearch carrier = CacheListType.CARRIER.getFbData(soFpo.getCarrierId());
				data = carrier.getName();
				break;
			case CUSTOMER_PO :
				data = soFpo.getCustomerPO();
				break;
			case SALESPERSON :
				SysUserFpo sysUser = CacheListType.USER.getFbData(soFpo.getSalesmanId());
				data = sysUser.getDisplayName();
				break;
			case VENDOR_PO :
				data = soFpo.getVendorPO();
				break;
			case SO_NUMBER :
				data = soFpo.getNum();
				break;
			default :
				break;
		}

		customField.setStringValue(Util.trimString(data, MAX_LENGTH_CUSTOM));
		return customField;
	}

	private SalesItemLineDetail createSalesItemDetail(QboObjectCache qboObjectCache, Map<String, Money> journalMap,
			PostSoItemFpo postSoItem, SalesOrderItemFpo soItem) {
		// Maps special sales item types to fixed item ids and all others to the item's product. An
		// id with no cached item falls back to the cache entry for -1. Journal entries are built
		// only for a positive product id.
		SalesItemLineDetail salesItemLineDetail = new SalesItemLineDetail();

		int productId;
		SOItemTypeConst soItemType = SOItemTypeConst.getConstant(soItem.getTypeId());
		switch (soItemType) {
			case DISCOUNT_AMOUNT :
			case DISCOUNT_PERCENTAGE :
				productId = QboFbItemConst.DISCOUNT.getId();
				break;
			case MISC_SALE :
			case MISC_CREDIT :
				productId = QboFbItemConst.MISC.getId();
				break;
			case ASSOC_PRICE :
				productId = QboFbItemConst.ASSOC_PRICE.getId();
				break;
			case TAX :
				productId = QboFbItemConst.SALES_TAX.getId();
				break;
			default :
				productId = soItem.getProductId();
		}

		ReferenceType itemRef = qboObjectCache.getProductItem(productId);
		if (itemRef == null) {
			itemRef = qboObjectCache.getProductItem(-1);
		}
		salesItemLineDetail.setItemRef(itemRef);

		salesItemLineDetail.setQty(postSoItem.getQty().bigDecimalValue());
		if (productId > 0) {
			ProductFpo productFpo = getProductRepository().findById(productId);
			PartFpo partFpo = getPartRepository().findById(productFpo.getPartId());
			// A product without a part gets a blank PartFpo, so buildJournalEntries still runs and
			// picks its accounts from that blank part.
			if (partFpo == null) {
				partFpo = new PartFpo();
			}
			buildJournalEntries(journalMap, postSoItem, partFpo, soItem);
		}

		salesItemLineDetail.setClassRef(qboObjectCache.getClass(soItem.getQbClassId()));

		// In the US each line carries the literal code "TAX" or "NON" chosen by the taxable flag;
		// elsewhere the item's own tax id is mapped through the cache.
		if (PropertyUtil.isUs()) {
			ReferenceType itemTaxCodeRef = getTaxItemCodeRef("NON");
			if (soItem.isTaxableFlag()) {
				itemTaxCodeRef = getTaxItemCodeRef("TAX");
			}
			salesItemLineDetail.setTaxCodeRef(itemTaxCodeRef);
		}
		else {
			salesItemLineDetail.setTaxCodeRef(qboObjectCache.getTaxCode(soItem.getTaxId()));
		}
		return salesItemLineDetail;
	}

	private void buildJournalEntries(Map<String, Money> journalMap, PostSoItemFpo postSoItem, PartFpo partFpo,
			SalesOrderItemFpo soItemFpo) {
		// Nothing is posted when the rounded cost is zero or the item is a drop ship. Otherwise
		// the COGS account gets +cost and the asset-side account gets -cost under the item's
		// class, so a 12.00 cost adds 12.00 to COGS and -12.00 to the asset account.
		Money roundedTotalCost = postSoItem.getPostedTotalCost().round();
		if (roundedTotalCost.isZero()) {
			return;
		}

		if (SOItemTypeConst.getConstant(soItemFpo.getTypeId()) != SOItemTypeConst.DROP_SHIP) {

			AsAccountFpo cogsAccount;
			AsAccountFpo assetAccount;

			// Inventory parts use their COGS and inventory accounts, and shipping parts use COGS
			// and their adjustment account, with the named system properties passed as fallbacks.
			// Anything else uses the default accounts, where true selects the COGS side.
			if (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()) {
				cogsAccount = getLogicQbo().getAsAccount(partFpo.getCogsAccountId(), SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Part");
				assetAccount = getLogicQbo().getAsAccount(partFpo.getInventoryAccountId(),
						SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(), "Part");
			}
			else if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
				cogsAccount = getLogicQbo().getAsAccount(partFpo.getCogsAccountId(), SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Part");
				assetAccount = getLogicQbo().getAsAccount(partFpo.getAdjustmentAccountId(),
						SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
			}
			else {
				// use default account for non-inventory items
				cogsAccount = getLogicQbo().getDefaultAccount(partFpo, true, "Non-inventory Item");
				assetAccount = getLogicQbo().getDefaultAccount(partFpo, false, "Non-inventory Item");
			}

			LogicQbo.addAmountToAccount(journalMap, cogsAccount.getAccountingId(), roundedTotalCost, soItemFpo.getQbClassId());

			LogicQbo.addAmountToAccount(journalMap,
					assetAccount.getAccountingId(), roundedTotalCost.negate(), soItemFpo.getQbClassId());
		}
	}

	private ReferenceType getTaxItemCodeRef(String code) {
		// These are the US only itemTaxCodeRef
		ReferenceType itemTaxCodeRef = new ReferenceType();
		// The literal code itself is the reference value, with no lookup.
		itemTaxCodeRef.setValue(code);
		return itemTaxCodeRef;
	}

	/**
	 * This is where the Description can be manipulated before sending it to Quickbooks.
	 */
	private String buildDescription(SalesOrderItemFpo soItem, PostSoItemFpo postSoItem) {
		// Product lines are built as [num - ]description[ (UOM = code)][ tracking][ - (Customer
		// Part # x)][ - Note: text], with each bracket controlled by its flag or by non-empty
		// data. Discounts show only the number, subtotals add two spaces and the total, and tax
		// shows "Tax: " plus the number. Other items run the number and description together and
		// always append the UOM name.
		SOItemTypeConst soItemType = SOItemTypeConst.getConstant(soItem.getTypeId());
		StringBuilder description = new StringBuilder();

		if (soItem.getProductId() > 0) {
			if (prefixNumber) {
				description.append(soItem.getProductNum()).append(" - ");
			}

			description.append(soItem.getDescription());

			if (appendUOM) {
				description.append(" (UOM = ").append(UOMUtil.getUomCode(soItem.getUomId())).append(")");
			}

			if (appendTracking) {
				description.append(buildTrackingDescription(postSoItem, soItemType));
			}

			// The customer part number is added only when it is non-empty and differs from the
			// product number.
			if (soItem.getCustomerPartNum().length() > 0 && !soItem.getCustomerPartNum().equals(soItem.getProductNum())) {
				description.append(" - (Customer Part # ").append(soItem.getCustomerPartNum()).append(")");
			}

			if (addNotes && !Util.isEmpty(soItem.getNote())) {
				description.append(" - Note: ").append(soItem.getNote());
			}
		}
		else if (soItemType == SOItemTypeConst.DISCOUNT_AMOUNT) {
			description.append(soItem.getProductNum());
		}
		else if (soItemType == SOItemTypeConst.DISCOUNT_PERCENTAGE) {
			description.append(soItem.getProductNum());
		}
		else if (soItemType == SOItemTypeConst.NOTE) {
			description.append(soItem.getDescription());
		}
		else if (soItemType == SOItemTypeConst.SUBTOTAL) {
			description.append(soItem.getDescription());
			description.append("  ").append(soItem.getTotalPrice());
		}
		else if (soItemType == SOItemTypeConst.TAX) {
			description.append("Tax: ");
			description.append(soItem.getProductNum());
		}
		else { // typically have universal or custom items

			if (!Util.isEmpty(soItem.getProductNum())) {
				description.append(soItem.getProductNum());
				description.append(soItem.getDescription());
			}
			else {
				description.append(soItem.getDescription());
			}

			description.append("  (UOM = ").append(UOMUtil.getUomName(soItem.getUomId())).append(")");
		}

		// Normalizing happens before trimming, so the 4000-character cap applies to the normalized
		// text.
		String descriptionString = StringUtil.normalizeText(description.toString());
		return Util.trimString(descriptionString, MAX_LENGTH_LINE_DESCRIPTION);
	}

	/**
	 * Retrieves the tracking info as appropriate for a shipped item or a received item and formats it.
	 * @param postSoItem the info on the Shipped Item to retrieve tracking info for
	 * @param soItemType the type of soItem to help determine if there are tracking info
	 * @return formatted string of tracking info for an SO line
	 */
	private String buildTrackingDescription(PostSoItemFpo postSoItem, SOItemTypeConst soItemType) {
		StringBuilder description = new StringBuilder();

		// Credit returns and drop ships take tracking from the receipt item, and all other types
		// from the ship item. The result always starts with two spaces, even when the tracking
		// text is empty.
		if(soItemType == SOItemTypeConst.CREDIT_RETURN || soItemType == SOItemTypeConst.DROP_SHIP) {
			description.append("  ").append(getObjectManager().getTracking(RecordTypeConst.RECEIPT_ITEM, postSoItem.getReceiptItemId()).trackingToStringWithSeparator(" ", 4095, false));
		}
		else {
			description.append("  ").append(getObjectManager().getTracking(RecordTypeConst.SHIP_ITEM, postSoItem.getShipItemId()).trackingToStringWithSeparator(" ", 4095, false));
		}

		return description.toString();
	}

	/**
	 * Rereads the four properties on each build, so a property change takes effect on the next
	 * transaction built.
	 */
	private void setupDescriptionOptions() {
		appendTracking = SystemPropertyConst.ACCOUNTING_EXPORT_TRACKING_TO_QB.getBoolean();
		prefixNumber = SystemPropertyConst.ACCOUNTING_DESC_NUMBER.getBoolean();
		appendUOM = SystemPropertyConst.ACCOUNTING_DESC_UOM.getBoolean();
		addNotes = SystemPropertyConst.ACCOUNTING_EXPORT_ORDER_ITEM_NOTE.getBoolean();
	}

	/**
	 * Builds a VendorCredit or a Bill, and only a Bill gets payment terms. A header that already
	 * has an external transaction id first has its earlier receipt exports reversed, and the saved
	 * copy replaces the argument. The DocNumber is the external reference number, or the PO number
	 * when that is empty.
	 */
	public PurchaseByVendor buildPurchaseTransaction(PurchaseOrderFpo poFpo, PostPoFpo postPoFpo,
			QboObjectCache qboObjectCache, Map<String, Money> journalMap, boolean isVendorCredit)
			throws FbiException, QboApiException {

		if (!Util.isEmpty(postPoFpo.getExtTxnId())) {
			postPoFpo = removeOldReceipts(postPoFpo);
		}

		setupDescriptionOptions();

		PurchaseByVendor entity;
		if (isVendorCredit) {
			entity = new VendorCredit();
		}
		else {
			entity = new Bill();
			((Bill)entity).setSalesTermRef(qboObjectCache.getPaymentTerm(poFpo.getPaymentTermsId()));
		}

		String refNum = postPoFpo.getExtRefNumber();
		if (Util.isEmpty(refNum)) {
			refNum = poFpo.getNum();
		}

		entity.setDocNumber(Util.trimString(refNum, MAX_LENGTH_ORDER_NUM));

		// add note to show fishbowl PO #
		String note = "Fishbowl PO # " + poFpo.getNum();
		if (!Util.isEmpty(poFpo.getCustomerSO())) {
			note += "\nPO Customer SO # " + poFpo.getCustomerSO();
		}

		entity.setPrivateNote(note);

		entity.setVendorRef(qboObjectCache.getVendor(poFpo.getVendorId()));
		if (UtilCurrency.isMultiCurrency()) {
			entity.setCurrencyRef(qboObjectCache.getCurrency(poFpo.getCurrencyId()));
			entity.setExchangeRate(BigDecimal.valueOf(poFpo.getCurrencyRate()));
		}

		List<Line> lineItemList = new ArrayList<>();
		entity.setLine(lineItemList);

		// build the bill lines and any journal adjustments
		populateLineItemsFromPostPoFpo(lineItemList, postPoFpo, poFpo, qboObjectCache, journalMap, isVendorCredit);

		// Only Canadian, international and Australian setups set a tax mode; the US branch sets
		// none and sends no tax code on purchase lines.
		if (PropertyUtil.isCaOrInternational()) {
			entity.setGlobalTaxCalculation(GlobalTaxCalculationEnum.TAX_EXCLUDED);
		}
		else if (PropertyUtil.isAu()) {
			if (poFpo.isTotalIncludesTax()) {
				entity.setGlobalTaxCalculation(GlobalTaxCalculationEnum.TAX_INCLUSIVE);
			}
			else {
				entity.setGlobalTaxCalculation(GlobalTaxCalculationEnum.TAX_EXCLUDED);
			}
		}

		entity.setTxnDate(postPoFpo.getPostDate());
		return entity;
	}

	/**
	 * Keeps only items that already carry an external transaction id, reverses their receipt
	 * journal entries, then clears that id on each item and on the header and saves them.
	 * Reversing first matters because the list is selected by those ids, and clearing them
	 * afterwards keeps the items from being reversed again.
	 */
	private PostPoFpo removeOldReceipts(PostPoFpo postPoFpo) throws QboApiException {

		List<PostPoItemFpo> postedReceiptItems = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());

		// get rid of those not booked yet
		postedReceiptItems.removeIf(postPoItemFpo -> Util.isEmpty(postPoItemFpo.getExtTxnId()));

		// reverse the journal entries
		getLogicQbo().reverseItemReceiptJournalEntries(postPoFpo, postedReceiptItems, "Reconciled PO#");

		for (PostPoItemFpo postPOItemFpo : postedReceiptItems) {
			postPOItemFpo.setExtTxnId(null);
			getPostPoItemRepository().save(postPOItemFpo);
		}

		postPoFpo.setExtTxnId(null);
		postPoFpo = getPostPoRepository().save(postPoFpo);

		return postPoFpo;
	}

	/**
	 * Each posted item becomes one bill line, built from its receipt item or, when it has no
	 * receipt id, from the ship item path. A receipt id that resolves to nothing throws. The type
	 * string only labels error messages as "bill" or "vendor credit".
	 */
	private void populateLineItemsFromPostPoFpo(List<Line> lineItemList, PostPoFpo postPoFpo, PurchaseOrderFpo poFpo,
			QboObjectCache qboObjectCache, Map<String, Money> journalMap, boolean isVendorCredit)
			throws FbiException {

		CostingMethodConst costingMethodId = CostManager.getCostingMethod();

		String type = "bill";
		if (isVendorCredit) {
			type = "vendor credit";
		}
		// create a map for all the purchase order items
		Map<Integer, PurchaseOrderItemFpo> poItemMap = new HashMap<>();
		for (PurchaseOrderItemFpo poItem : getPoItemRepository().findAllByPOId(postPoFpo.getPoId())) {
			poItemMap.put(poItem.getId(), poItem);
		}

		// loop through each item
		List<PostPoItemFpo> postPoItemList = getPostPoItemRepository().findAllByPostPoId(postPoFpo.getId());
		for (PostPoItemFpo postPoItem : postPoItemList) {
			boolean useShipItem = false;
			ReceiptItemFpo receiptItemFpo = null;
			if (postPoItem.getReceiptItemId() > 0) {
				receiptItemFpo = getReceiptItemRepository().findById(postPoItem.getReceiptItemId());
			}
			else {
				useShipItem = true;
			}
			if (receiptItemFpo == null && !useShipItem) {
				throw new FbiException(FbiMessage.GENERAL, "Unable to create " + type + ". Item receipt missing.");
			}

			PurchaseOrderItemFpo poItem;

			// A posted item without a PO item gets one built from its receipt. When there is no
			// receipt either, that returns null and the check below throws.
			if (postPoItem.getPoItemId() == 0) {
				// no PO item, so build one from the receipt
				poItem = buildPoItemFromReceipt(receiptItemFpo, poFpo.getQbClassId());
			}
			else {
				poItem = poItemMap.get(postPoItem.getPoItemId());
				// Copies the receipt's tax id onto the PO item object from poItemMap before it is
				// used for the tax code.
				if (receiptItemFpo != null) {
					poItem.setTaxId(receiptItemFpo.getTaxId());
				}
			}

			if (poItem == null) {
				throw new FbiException(FbiMessage.GENERAL, "Unable to create bill. Missing PO Item.");
			}

			int customerId;
			// Credit returns bill to the PO item's customer and received items to the receipt's
			// customer; with neither, the id 0 is passed to the cache lookup.
			if (POItemTypeConst.CREDIT_RETURN.getId() == poItem.getTypeId()) {
				customerId = poItem.getCustomerId();
			}
			else if (receiptItemFpo != null) {
				customerId = receiptItemFpo.getCustomerId();
			}
			else {
				// ship item without a receipt has no customer association
				customerId = 0;
			}

			ItemBasedExpenseLineDetail itemBasedExpenseLineDetail = createPurchaseItemDetail(qboObjectCache, postPoItem,
					poItem, customerId);
			// The unit price is the posted total cost divided by quantity, so 50.00 for qty 4
			// gives 12.50. Multi-currency mode uses the MC total instead, and vendor credits
			// negate both values.
			BigDecimal unitPrice = postPoItem.getPostedTotalCost().divide(postPoItem.getQty()).bigDecimalValue();
			Money totalAmount = postPoItem.getPostedTotalCost();

			if (UtilCurrency.isMultiCurrency()) {
				totalAmount = postPoItem.getMcPostedTotalCost();
				unitPrice = totalAmount.divide(postPoItem.getQty()).bigDecimalValue();
			}
			
			if(isVendorCredit) {
				totalAmount = totalAmount.negate();
				unitPrice = unitPrice.negate();
			}
			
			// Sanitizing must come before buildBillLineItem, which builds the description from
			// these fields.
			QboUtil.sanitizePoItem(poItem);
			itemBasedExpenseLineDetail.setUnitPrice(unitPrice);
			Line lineItem = buildBillLineItem(poItem, itemBasedExpenseLineDetail, totalAmount);

			lineItemList.add(lineItem);

			// landed cost adjustments
			if (!useShipItem) {
				handleLandedCostAdjustments(poFpo, journalMap, receiptItemFpo);
			}

			// Outsourced adjustments need a receipt, an outsourced item type and an outsourced
			// part that differs from the item's part.
			if (receiptItemFpo != null && poItem.getTypeId() == POItemTypeConst.OUT_SOURCED.getId() && poItem.getPartId() != poItem.getOutsourcedPartId()) {
				handleOutsourcedCostAdjustments(poItem, journalMap, receiptItemFpo);
			}

			// Lines without a part, such as miscellaneous ones, stop here and get no account entry
			// or variance.
			if (poItem.getPartId() <= 0) {
				continue;
			}

			PartFpo partFpo = getPartRepository().findById(poItem.getPartId());
			// May remove the line just added (an unbilled shipping receipt) and returns the
			// account the variance logic treats as the part's account.
			AsAccountFpo asAccountFpo = handleAccountEntry(lineItemList, poFpo, journalMap, receiptItemFpo, lineItem,
					partFpo);

			Quantity qty = postPoItem.getQty();

			managePartItemCosts(poFpo, journalMap, costingMethodId, type, postPoItem,
					receiptItemFpo, poItem, totalAmount, partFpo, asAccountFpo, qty);
		}
	}

	/**
	 * Under standard costing, for inventory parts on non-drop-ship POs, compares landed cost with
	 * standard cost and posts the variance. Otherwise, an inventory credit return posts the gap
	 * between the returned cost and the current cost to COGS. Any other combination posts nothing.
	 */
	private void managePartItemCosts(PurchaseOrderFpo poFpo, Map<String, Money> journalMap, CostingMethodConst costingMethodId,
									 String type, PostPoItemFpo postPoItem, ReceiptItemFpo receiptItemFpo,
									 PurchaseOrderItemFpo poItemFpo, Money totalAmount, PartFpo partFpo,
									 AsAccountFpo asAccountFpo, Quantity qty) throws FbiException {

		if (costingMethodId == CostingMethodConst.CM_STANDARD && partFpo.getTypeId() == PartTypeConst.INVENTORY.getId() &&
				poFpo.getTypeId() != POTypeConst.DROP_SHIP.getId()) {

			Money landedUnitCost = Money.ZERO;
			Money landedTotalCost = Money.ZERO;

			// Without a receipt, the landed cost comes from the ship item's total cost; with one,
			// it comes from the receipt's landed total. Both are divided by qty to get a unit
			// cost.
			if (receiptItemFpo == null && postPoItem.getShipItemId() > 0) {
				ShipItemFpo shipItem = getShipItemRepository().findById(postPoItem.getShipItemId());
				landedUnitCost = shipItem.getTotalCost().divide(qty);
				landedTotalCost = shipItem.getTotalCost();
			}
			else if (receiptItemFpo != null) {
				landedUnitCost = receiptItemFpo.getLandedTotalCost().divide(qty);
				landedTotalCost = receiptItemFpo.getLandedTotalCost();
			}

			boolean isCredit = poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId() ||
					poItemFpo.getTypeId() == POItemTypeConst.MISC_CREDIT.getId();

			if (isCredit) {
				landedUnitCost = landedUnitCost.negate();
			}

			// for inventory part items we need to consider pricing / std cost changes
			boolean diffPartUom = poItemFpo.getUomId() != partFpo.getUomId();
			// When the PO item's UOM differs from the part's, the unit cost is restated in the
			// part's UOM, and a missing conversion (null) aborts the build.
			if (diffPartUom) {
				// restate price in the part's UOM
				landedUnitCost = UOMUtil.convertMoney(landedUnitCost, poItemFpo.getUomId(), partFpo.getUomId(), true);
				if (landedUnitCost == null) {
					throw new FbiException(FbiMessage.GENERAL, "Unable to create " + type + ". Item missing UOM conversion.");
				}
			}

			// landed unit cost could be negative, so use its absolute value
			// for the standard costing calculation
			landedUnitCost = landedUnitCost.abs();

			AsAccountFpo varianceAccount = getLogicQbo().getAsAccount(partFpo.getVarianceAccountId(), SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "Part");

			// Outsourced items post (outsourced part std cost - part std cost - landed unit cost)
			// × qty, moving it between the outsourced part's variance and inventory accounts. For
			// example, std costs of 8.00 and 5.00 with a landed unit cost of 2.00 and qty 10 give
			// 10.00.
			if (poItemFpo.getTypeId() == POItemTypeConst.OUT_SOURCED.getId()) {
				// create a variance on any outsourced item
				// negative outsourced difference means decrease cost
				// positive = increase cost for materials
				PartFpo outsourcedPart = getPartRepository().findById(poItemFpo.getOutsourcedPartId());
				Money outsourcedVariance = outsourcedPart.getStdCost().subtract(partFpo.getStdCost());

				// outsourced price per qty received and standard cost subtract received costs
				Money varianceUnitCost = outsourcedVariance.subtract(landedUnitCost);
				AsAccountFpo outsourcedVarianceAccount = getLogicQbo().getAsAccount(outsourcedPart.getVarianceAccountId(),
						SystemPropertyConst.ACCOUNT_COST_VARIANCE_ID.getName(), "Part");

				AsAccountFpo outsourcedAccount = getLogicQbo().getAsAccount(outsourcedPart.getInventoryAccountId(),
						SystemPropertyConst.ACCOUNT_INVENTORY_ASSET_ID.getName(), "Part");

				createVarianceJournalEntry(journalMap, outsourcedVarianceAccount, outsourcedAccount, varianceUnitCost.multiply(qty));
			}
			else if (!landedUnitCost.equals(postPoItem.getStdCost())) { // landed cost differs from standard cost

				// Standard cost is taken per part UOM, so qty is converted too before the total is
				// formed. For example, a std cost of 5.00 times qty 10 gives 50.00, and a landed
				// total of 46.00 leaves a variance of 4.00. Credits add the landed total instead
				// of subtracting it.
				Quantity q1 = qty;
				if (diffPartUom) {
					// get qty in part UOM to restate standard cost
					q1 = UOMUtil.convertQty(q1, poItemFpo.getUomId(), partFpo.getUomId(), true);
				}

				Money totalStandardCost = postPoItem.getStdCost().multiply(q1.doubleValue());

				// variance calculation is different for credits
				Money variance;
				if (isCredit) {
					variance = totalStandardCost.add(landedTotalCost);
				}
				else {
					variance = totalStandardCost.subtract(landedTotalCost);
				}

				createVarianceJournalEntry(journalMap, varianceAccount, asAccountFpo, variance);
			}
		}
		else if (poItemFpo.getTypeId() == POItemTypeConst.CREDIT_RETURN.getId() &&
				partFpo.getTypeId() == PartTypeConst.INVENTORY.getId()) {
			// create variance if return price differs from purchasing price
			Money curTotalCostForQty = totalAmount;
			if (postPoItem.getShipItemId() > 0) {
				ShipItemFpo shipItem = getShipItemRepository().findById(postPoItem.getShipItemId());
				curTotalCostForQty = shipItem.getTotalCost();
			}

			Money totalCostReturned = poItemFpo.getUnitCost().multiply(postPoItem.getQty());
			totalCostReturned = totalCostReturned.abs();
			if (!totalCostReturned.equals(curTotalCostForQty)) {
				AsAccountFpo cogsAccount = getLogicQbo().getAsAccount(partFpo.getCogsAccountId(), SystemPropertyConst.ACCOUNT_COGS_ID.getName(), "Part return");
				Money variance = curTotalCostForQty.subtract(totalCostReturned);
				createVarianceJournalEntry(journalMap, cogsAccount, asAccountFpo, variance);
			}
		}
	}

	private AsAccountFpo handleAccountEntry(List<Line> lineItemList, PurchaseOrderFpo poFpo, Map<String, Money> journalMap,
			ReceiptItemFpo receiptItemFpo, Line lineItem, PartFpo partFpo) throws FbiException {

		// Starts from the part's non-COGS default account, and in most cases that is the result.
		AsAccountFpo asAccountFpo = getLogicQbo().getDefaultAccount(partFpo, false, "Part");

		// Inventory parts on a drop-ship PO switch to the COGS account and move the receipt's
		// billed total out of the asset account into COGS.
		if (partFpo.getTypeId() == PartTypeConst.INVENTORY.getId() && poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()) {
			asAccountFpo = getLogicQbo().getDefaultAccount(partFpo, true, "Part");
			AsAccountFpo inventoryAssetAccount = getLogicQbo().getDefaultAccount(partFpo, false, "Part");
			// debit expense / credit inventory asset to reflect increase to the expense account
			createVarianceJournalEntry(journalMap, inventoryAssetAccount, asAccountFpo, receiptItemFpo.getBilledTotalCost());
		}
		else if (partFpo.getTypeId() == PartTypeConst.SHIPPING.getId()) {
			AsAccountFpo shippingAccrualAccount = getLogicQbo().getAsAccount(partFpo.getAdjustmentAccountId(),
					SystemPropertyConst.ACCOUNT_SHIPPING_ACCRUAL_ID.getName(), "Non-inventory Item");
			// A shipping receipt not billed to the vendor has its bill line removed, and its
			// billed total is moved from the shipping accrual account to the part account instead.
			if (!receiptItemFpo.isBillVendorFlag()) {
				lineItemList.remove(lineItem);
				// debit expense / credit shipping accrual to reflect increase to the expense account
				createVarianceJournalEntry(journalMap, shippingAccrualAccount, asAccountFpo, receiptItemFpo.getBilledTotalCost());
			}
		}
		return asAccountFpo;
	}

	private Line buildBillLineItem(PurchaseOrderItemFpo poItem,
			ItemBasedExpenseLineDetail itemBasedExpenseLineDetail, Money totalAmount) {
		// The amount is the already signed total (negative for vendor credits), while the unit
		// price was set on the detail by the caller.
		Line lineItem = new Line();
		lineItem.setDescription(buildDescription(poItem));
		lineItem.setItemBasedExpenseLineDetail(itemBasedExpenseLineDetail);
		lineItem.setDetailType(LineDetailTypeEnum.ITEM_BASED_EXPENSE_LINE_DETAIL);
		lineItem.setAmount(totalAmount.bigDecimalValue());
		return lineItem;
	}

	private void handleLandedCostAdjustments(PurchaseOrderFpo poFpo, Map<String, Money> journalMap,
			ReceiptItemFpo receiptItemFpo) {

		// add landedCosts that differ
		Money difference = receiptItemFpo.getLandedTotalCost().subtract(receiptItemFpo.getBilledTotalCost());

		if (difference.isZero()) {
			return;
		}

		PartFpo partFpo = getPartRepository().findById(receiptItemFpo.getPartId());
		AsAccountFpo partAccount;

		// Drop-ship receipts tied to a PO item land on the COGS side, and all others on the part's
		// default asset side.
		if (receiptItemFpo.getPoItemId() > 0 && poFpo.getTypeId() == POTypeConst.DROP_SHIP.getId()) {
			// drop ship items use the COGS account
			partAccount = getLogicQbo().getDefaultAccount(partFpo, true, "Part");
		}
		else {
			partAccount = getLogicQbo().getDefaultAccount(partFpo, false, "Part");
		}

		LogicQbo.addAmountToAccount(journalMap, partAccount.getAccountingId(), difference, -1);
	}

	private void handleOutsourcedCostAdjustments(PurchaseOrderItemFpo poItem, Map<String, Money> journalMap,
			ReceiptItemFpo receiptItemFpo) {
		// Moves the receipt's outsourced cost out of the item's part account and into the
		// outsourced part's account as equal and opposite amounts; zero posts nothing.
		Money outsourcedCost = receiptItemFpo.getOutsourcedCost();

		if (outsourcedCost.isZero()) {
			return;
		}

		// move the outsourced cost out of the part's account
		PartFpo partFpo = getPartRepository().findById(poItem.getPartId());
		AsAccountFpo partAccount = getLogicQbo().getDefaultAccount(partFpo, false, "Part");
		LogicQbo.addAmountToAccount(journalMap, partAccount.getAccountingId(), outsourcedCost.negate(), -1);

		// and into the outsourced part's account
		PartFpo outsourcedPartFpo = getPartRepository().findById(poItem.getOutsourcedPartId());
		AsAccountFpo outsourcedAccount = getLogicQbo().getDefaultAccount(outsourcedPartFpo, false, "Part");
		LogicQbo.addAmountToAccount(journalMap, outsourcedAccount.getAccountingId(), outsourcedCost, -1);
	}

	/**
	 * Builds a purchase-type PO item from the cached part and the receipt's tax id. A null receipt
	 * yields null, which the caller turns into a "Missing PO Item" error.
	 */
	private PurchaseOrderItemFpo buildPoItemFromReceipt(ReceiptItemFpo receiptItemFpo, int qbClassId) {
		if (receiptItemFpo == null) {
			return null;
		}

		PartSearchImpl part = CacheListType.PART.getFbData(receiptItemFpo.getPartId());
		PurchaseOrderItemFpo poItem = new PurchaseOrderItemFpo();
		poItem.setPartId(part.getId());
		poItem.setPartNum(part.getNumber());
		poItem.setUomId(part.getUOMId());
		poItem.setDescription(part.getDescription());
		poItem.setQbClassId(qbClassId);
		poItem.setTypeId(POItemTypeConst.PURCHASE.getId());
		poItem.setTaxId(receiptItemFpo.getTaxId());
		return poItem;
	}

	private void createVarianceJournalEntry(Map<String, Money> journalMap, AsAccountFpo debitAccount,
			AsAccountFpo creditAccount, Money varianceAmount) throws FbiException {

		// The first account receives the negated amount and the second the amount itself, both
		// with class -1, so each call nets to zero; a variance of 4.00 gives -4.00 and +4.00.
		LogicQbo.addAmountToAccount(journalMap, debitAccount.getAccountingId(), varianceAmount.negate(), -1);
		LogicQbo.addAmountToAccount(journalMap, creditAccount.getAccountingId(), varianceAmount, -1);
	}

	private ItemBasedExpenseLineDetail createPurchaseItemDetail(QboObjectCache qboObjectCache, PostPoItemFpo postPoItem,
			PurchaseOrderItemFpo poItem, int receiptCustomerId) {
		ItemBasedExpenseLineDetail itemBasedExpenseLineDetail = new ItemBasedExpenseLineDetail();

		// Miscellaneous purchase and credit items map to the MISC item, and a part with no cached
		// item also falls back to MISC.
		int partId;
		POItemTypeConst poItemType = POItemTypeConst.getConstant(poItem.getTypeId());

		switch (poItemType) {
			case MISC_PURCHASE :
			case MISC_CREDIT :
				partId = QboFbItemConst.MISC.getId();
				break;
			default :
				partId = poItem.getPartId();
		}

		ReferenceType itemRef = qboObjectCache.getPartItem(partId);
		if (itemRef == null) {
			itemRef = qboObjectCache.getPartItem(QboFbItemConst.MISC.getId());
		}

		itemBasedExpenseLineDetail.setItemRef(itemRef);

		// Tax codes go on purchase lines only outside the US.
		if (!PropertyUtil.isUs()) {
			itemBasedExpenseLineDetail.setTaxCodeRef(qboObjectCache.getTaxCode(poItem.getTaxId()));
		}

		itemBasedExpenseLineDetail.setClassRef(qboObjectCache.getClass(poItem.getQbClassId()));

		// The customer id may be 0 when a ship item has no receipt; the reference is whatever the
		// cache returns for that id.
		ReferenceType customerRef = qboObjectCache.getCustomer(receiptCustomerId);

		itemBasedExpenseLineDetail.setCustomerRef(customerRef);
		itemBasedExpenseLineDetail.setQty(postPoItem.getQty().bigDecimalValue());

		return itemBasedExpenseLineDetail;
	}

	/**
	 * This is where the Description can be manipulated before sending it to Quickbooks.
	 */
	private String buildDescription(PurchaseOrderItemFpo poItem) {
		// Follows the sales product layout minus tracking. The vendor part number is shown only
		// when non-empty and different from the part number, and the text is returned as built,
		// without the normalizing and 4000-character trim the sales overload applies.
		StringBuilder description = new StringBuilder();

		if (prefixNumber) {
			description.append(poItem.getPartNum()).append(" - ");
		}

		description.append(poItem.getDescription());

		if (appendUOM) {
			description.append(" (UOM = ").append(UOMUtil.getUomCode(poItem.getUomId())).append(")");
		}

		if (poItem.getVendorPartNum().length() > 0 && !poItem.getVendorPartNum().equals(poItem.getPartNum())) {
			description.append(" - (Customer Part # ").append(poItem.getVendorPartNum()).append(")");
		}

		if (addNotes && !Util.isEmpty(poItem.getNote())) {
			description.append(" - Note: ").append(poItem.getNote());
		}

		return description.toString();
	}
}
