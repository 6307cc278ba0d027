/*
 * Turns orders, payments and journal lines into qbXML add, modify, query and delete requests,
 * sends them through the connection manager, and copies the returned transaction ids, edit
 * sequences and reference numbers back onto the domain objects. For invoices, sales receipts and
 * credit memos, each item line is built together with its cost journal groups. Groups with equal
 * account and class pairs are merged, appended as one journal entry after the main request, and
 * later matched back to their items by the same hash key. When such an export throws an
 * FBException after sending, rollbackTransaction deletes the main transaction and the journal
 * entries found in the response. The two collaborators are the shared state: the driver supplies
 * the tax and class flags, the customer and account caches and the error code, and the connection
 * manager must be set through setQbConnectionManager before any method that sends is called.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.accounting.IOrder;
import com.peldatec.common.data.accounting.IOrderItem;
import com.peldatec.common.data.accounting.IPayment;
import com.peldatec.common.data.accounting.JournalEntry;
import com.peldatec.common.data.accounting.JournalLine;
import com.peldatec.common.data.accounting.Payment;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.modules.AccountingModule;
import com.peldatec.eve.modules.logic.setup.LogicCurrency;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.AddressData;
import com.dortevia.qbfc.jibx.AppliedToTxnAdd;
import com.dortevia.qbfc.jibx.AppliedToTxnMod;
import com.dortevia.qbfc.jibx.BillableStatusConst;
import com.dortevia.qbfc.jibx.CustomerOrderItem;
import com.dortevia.qbfc.jibx.ItemLineMod;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.account.AccountRet;
import com.dortevia.qbfc.jibx.base.ResponseBase;
import com.dortevia.qbfc.jibx.bill.BillMod;
import com.dortevia.qbfc.jibx.bill.BillModRq;
import com.dortevia.qbfc.jibx.bill.BillModRs;
import com.dortevia.qbfc.jibx.bill.BillRet;
import com.dortevia.qbfc.jibx.creditmemo.CreditMemoAdd;
import com.dortevia.qbfc.jibx.creditmemo.CreditMemoAddRq;
import com.dortevia.qbfc.jibx.creditmemo.CreditMemoAddRs;
import com.dortevia.qbfc.jibx.creditmemo.CreditMemoLineAdd;
import com.dortevia.qbfc.jibx.creditmemo.CreditMemoRet;
import com.dortevia.qbfc.jibx.expenseline.ExpenseLineMod;
import com.dortevia.qbfc.jibx.invoice.InvoiceAdd;
import com.dortevia.qbfc.jibx.invoice.InvoiceAddRq;
import com.dortevia.qbfc.jibx.invoice.InvoiceAddRs;
import com.dortevia.qbfc.jibx.invoice.InvoiceLineAdd;
import com.dortevia.qbfc.jibx.invoice.InvoiceRet;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptMod;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptModRq;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptModRs;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptRet;
import com.dortevia.qbfc.jibx.journal.DebitCreditGroup;
import com.dortevia.qbfc.jibx.journal.JournalCreditLine;
import com.dortevia.qbfc.jibx.journal.JournalDebitLine;
import com.dortevia.qbfc.jibx.journal.JournalEntryAdd;
import com.dortevia.qbfc.jibx.journal.JournalEntryAddRq;
import com.dortevia.qbfc.jibx.journal.JournalEntryAddRs;
import com.dortevia.qbfc.jibx.journal.JournalEntryMod;
import com.dortevia.qbfc.jibx.journal.JournalEntryModRq;
import com.dortevia.qbfc.jibx.journal.JournalEntryModRs;
import com.dortevia.qbfc.jibx.journal.JournalEntryQueryRq;
import com.dortevia.qbfc.jibx.journal.JournalEntryQueryRs;
import com.dortevia.qbfc.jibx.journal.JournalEntryRet;
import com.dortevia.qbfc.jibx.journal.JournalLineBase;
import com.dortevia.qbfc.jibx.journal.JournalLineMod;
import com.dortevia.qbfc.jibx.journal.JournalLineTypeConst;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentAdd;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentAddRq;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentAddRs;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentMod;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentModRq;
import com.dortevia.qbfc.jibx.payment.ReceivePaymentRet;
import com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptAdd;
import com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptAddRq;
import com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptAddRs;
import com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptLineAdd;
import com.dortevia.qbfc.jibx.salesreceipt.SalesReceiptRet;
import com.dortevia.qbfc.jibx.txn.TxnCoreMod;
import com.dortevia.qbfc.jibx.txn.TxnDelRq;
import com.dortevia.qbfc.jibx.txn.TxnDelRs;
import com.dortevia.qbfc.jibx.txn.TxnLineCorePriceLevel;
import com.dortevia.qbfc.jibx.txn.TxnLineCorePriceLevelAdd;
import com.dortevia.qbfc.jibx.txn.TxnQuery;
import com.dortevia.qbfc.jibx.txn.TxnTypeConst;
import com.dortevia.sdk.constants.ASAccountTypeConst;
import com.dortevia.sdk.constants.AccountingConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TaxRateTypeConst;
import com.dortevia.sdk.constants.quickbooks.QbOrderNumTypeConst;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps no per-export state beyond its two collaborators, so each export method builds its
 * request, its result maps and its error text locally.
 */
public class QBExport implements AccountingConst {

	/**
	 * Reference numbers on invoices, sales receipts and credit memos are passed through
	 * Util.trimString with this limit of 11 characters; the invoice trims its own ref number,
	 * while the other two trim the order number.
	 */
	private static final int LENGTH_INVOICE_NUM = 11;
	/**
	 * Supplies the sales tax and class tracking flags, the taxable and non-taxable tax code names,
	 * the cached customer and account list ids, account lookups, the same-account check for
	 * journal groups, and the place where delete failures record their status code.
	 */
	private QuickBooksDriver quickBooksDriver;
	/**
	 * Not set by the constructor; every method that sends calls send on this field, so
	 * setQbConnectionManager has to run first or the call fails with a NullPointerException.
	 */
	private NexusConnectionManager qbConnectionManager;

	/**
	 * Only the driver is stored here; the connection manager arrives later through its setter.
	 */
	public QBExport(QuickBooksDriver quickBooksDriver) {
		this.quickBooksDriver = quickBooksDriver;
	}

	/**
	 * Read afresh for each invoice, sales receipt and credit memo and passed to
	 * addJournalEntryRequests, where true keeps journal groups whose debit and credit hit the same
	 * account. Being protected, it can be overridden to force either behavior.
	 */
	protected boolean getAlwaysExportFlag() {
		return SystemPropertyConst.ACCOUNTING_ALWAYS_EXPORT_ORDER_SUMMARY.getBoolean();
	}

	/**
	 * Builds one InvoiceAdd with a line per order item plus an optional journal entry, sends them
	 * in one request, and returns the collected error text, which is empty when everything
	 * succeeded. After a successful invoice, every payment in paymentList whose id has a posted
	 * record in postPaymentMap is modified to apply to the new invoice; payment errors are added
	 * to the text but do not undo the invoice.
	 */
	public String createInvoice(IOrder order, List<PosTransactionFpo> paymentList, Map<Integer, PostFpo> postPaymentMap) {
		FBLogger.debug("Entering createInvoice() for invoice " + order.getRefNumber());
		StringBuilder errorMessages = new StringBuilder();
		// Declared outside the try so the catch block can hand it to rollbackTransaction; it stays
		// null until send returns, which tells the rollback that nothing reached the accounting
		// file.
		QBXML response = null;
		try {
			//Prevent missing taxes
			if (!quickBooksDriver.curTrackingSalesTax
					&& !"None".equalsIgnoreCase(order.getSalesTaxRef())) {
				// Thrown before any request is built, so the rollback in the catch receives a null
				// response and does nothing. An order whose tax ref is "None", in any letter case,
				// passes even when the driver does not track tax.
				throw new FBException("Fishbowl is tracking sales tax and QuickBooks is not.");
			}
			InvoiceAddRq invoiceAddRq = new InvoiceAddRq();
			// STOP_ON_ERROR: if the invoice add fails, the journal entry request appended later is
			// not processed.
			QBXML request = new QBXML(invoiceAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
			InvoiceAdd invoice = new InvoiceAdd();
			invoiceAddRq.setInvoiceAdd(invoice);

			if (!Util.isEmpty(order.getMemo())) {
				invoice.setMemo(order.getMemo());
			}

			// Independent of the RefNumber choice below, so with both settings on, the same order
			// reference appears in the Other field and, trimmed, in the reference number.
			if (SystemPropertyConst.ACCOUNTING_EXPORT_SO_NUM_TO_OTHER.getBoolean()) {
				invoice.setOther(order.getRefNumber());
			}

			// The order number is sent only when the setting is not "use the QuickBooks number";
			// it is cut to LENGTH_INVOICE_NUM (11) characters.
			if (QbOrderNumTypeConst.QB_NUM.getId() != SystemPropertyConst.ACCOUNTING_EXPORT_FB_ORDER_NUM.getInt()) {
				invoice.setRefNumber(Util.trimString(order.getRefNumber(), LENGTH_INVOICE_NUM));
			}

			// The rate is sent only on multi-currency, non-Australian files; the same rate is
			// later passed to setInvoiceItemRate to convert each line's money values.
			setInvoiceAddExchangeRate(invoice, order.getCurrencyRate());
			invoice.setTxnDate(QBUtil.DateToQBDate(order.getDate()));
			invoice.setToBePrinted(SystemPropertyConst.ACCOUNTING_TO_BE_PRINTED.getBoolean());
			invoice.setToBeEmailed(SystemPropertyConst.ACCOUNTING_TO_BE_EMAILED.getBoolean());

			CustomerFpo customerFpo = order.getCustomerFPO();
			String customerName = Util.trimAroundColon(customerFpo.getName());
			// Even when every invoice is mapped to the shared FB_Customer, the order's own
			// customer name must be non-empty after Util.trimAroundColon, or the export stops
			// here.
			if (Util.isEmpty(customerName)) {
				throw new FBException("Sales order must have a customer. (" + order.getMemo() + ")");
			}
			if (quickBooksDriver.isMapCustomersToFbCustomer()) {
				invoice.setCustomerRefFullName("FB_Customer");
			} else {
				// The ListID comes from the cache keyed by the customer's id; a customer missing
				// from the cache gives a null ListID on the invoice.
				invoice.setCustomerRefListID(quickBooksDriver.getQBCache().getCachedCustomerMap().get(customerFpo.getId()));
			}

			// A fresh AddressData is attached first and then handed to loadAddress to fill in, so
			// the filled object is the one the invoice sends.
			invoice.setBillAddress(new AddressData());
			QBUtil.loadAddress(invoice.getBillAddress(), order.getBillToAddress());
			invoice.setShipAddress(new AddressData());
			QBUtil.loadAddress(invoice.getShipAddress(), order.getShipToAddress());

			String paymentTermName = order.getPaymentTerm();
			if (!Util.isEmpty(paymentTermName)) {
				invoice.setTermsRefFullName(paymentTermName);
			}

			if (!Util.isEmpty(order.getCustomerPONumber())) {
				invoice.setPONumber(order.getCustomerPONumber());
			}

			// Sets the A/R account only on single-currency or Australian files; an account name
			// unknown to QuickBooks makes checkAccountExists throw, which aborts the export.
			setInvoiceArAccountRef(order.getAccountsReceivable(), invoice);

			if (!Util.isEmpty(order.getCarrier())) {
				invoice.setShipMethodRefFullName(order.getCarrier());
			}
			if (!Util.isEmpty(order.getFOBPoint())) {
				invoice.setFOB(order.getFOBPoint());
			}
			// The document-level customer tax code and sales tax item are sent only when the
			// driver tracks tax and PropertyUtil.isCaOrInternational is false.
			if (quickBooksDriver.curTrackingSalesTax && !PropertyUtil.isCaOrInternational()) {
				invoice.setCustomerSalesTaxCodeRefFullName(order.getCustomerSalesTaxRef());
				invoice.setItemSalesTaxRefFullName(order.getSalesTaxRef());
			}
			if (!Util.isEmpty(order.getSalesRepInitials())) {
				invoice.setSalesRepRefFullName(order.getSalesRepInitials());
			}

			if (quickBooksDriver.trackingClasses && order.getQbClass() != null) {
				invoice.setClassRefFullName(order.getQbClass());
			}

			// The list is attached to the invoice before it is filled, so each choice added in the
			// loop becomes part of the request.
			List<InvoiceAdd.Choice> itemList = new ArrayList<InvoiceAdd.Choice>();
			invoice.setChoiceList(itemList);

			List<IOrderItem> orderItemList = order.getItemList();
			if (orderItemList.isEmpty()) {
				throw new FBException("Invoice doesn't contain any items.");
			}
			// Both maps use the key from createJournalEntryHashCode: journalEntryMap keeps one
			// merged debit/credit group per key and orderItemsMap keeps the items that fed it, so
			// handleJournalEntries can later stamp the returned journal ids onto those items.
			Map<Integer, DebitCreditGroup> journalEntryMap = new HashMap<Integer, DebitCreditGroup>();
			Map<Integer, List<IOrderItem>> orderItemsMap = new HashMap<Integer, List<IOrderItem>>();
			for (IOrderItem orderItem : orderItemList) {
				// For discount lines (types 2 and 3) on an order with a positive total, the income
				// and expense accounts are swapped. This changes the order item itself, so a
				// second call on the same item swaps them back.
				if ((orderItem.getOrderItemType() == 2 || orderItem.getOrderItemType() == 3)
						&& order.getTotal().isPositive()) {
					AsAccountFpo incomeAccount = orderItem.getIncomeAsAccount();
					orderItem.setIncomeAsAccount(orderItem.getExpenseAccount());
					orderItem.setExpenseAccount(incomeAccount);
				}

				InvoiceAdd.Choice invoiceAddChoice = new InvoiceAdd.Choice();
				itemList.add(invoiceAddChoice);

				InvoiceLineAdd invoiceLine = new InvoiceLineAdd();
				invoiceAddChoice.setInvoiceLineAdd(invoiceLine);

				// Other1 and Other2 are copied only when non-empty and are left unset otherwise.
				addOtherToCustomerOrderItem(invoiceLine, orderItem);

				// checkAccountExists fills the account's accounting id from the cache, or from one
				// lookup, before the next lines read it; an unknown account throws and aborts the
				// whole invoice.
				if (orderItem.getIncomeAsAccount() != null) {
					AsAccountFpo asAccountFpo = orderItem.getIncomeAsAccount();
					checkAccountExists(asAccountFpo);
					invoiceLine.setOverrideItemAccountRefListID(asAccountFpo.getAccountingId());
				}
				// Type 1 lines get no sales tax code. US files use the driver's taxable or
				// non-taxable codes; other locales use the item's own code.
				if (order.isTrackingSalesTax() && orderItem.getOrderItemType() != 1) {
					if (PropertyUtil.isUs()) {
						if (orderItem.isTaxable()) {
							invoiceLine.setSalesTaxCodeRefFullName(quickBooksDriver.taxableSalesTaxCodeRef);
						} else {
							invoiceLine.setSalesTaxCodeRefFullName(quickBooksDriver.nonTaxableSalesTaxCodeRef);
						}
					} else {
						invoiceLine.setSalesTaxCodeRefFullName(orderItem.getTaxCode());
					}
				}
				// When the order does not track tax, discount lines still need an explicit
				// non-taxable code.
				if (orderItem.getOrderItemType() == 2 && !order.isTrackingSalesTax()) {
					invoiceLine.setSalesTaxCodeRefFullName(quickBooksDriver.nonTaxableSalesTaxCodeRef);
				}

				// A new price-level block per line; setInvoiceItemRate reads it back from the
				// line, so it must be attached before that call.
				TxnLineCorePriceLevel qbProductInfo = new TxnLineCorePriceLevel();
				invoiceLine.setTxnLineCorePriceLevelAdd(qbProductInfo);

				if (quickBooksDriver.trackingClasses && orderItem.getQbClass() != null && orderItem.getOrderItemType() != 1) {
					qbProductInfo.setClassRefFullName(orderItem.getQbClass());
				}

				// orderItemToQBItem maps the line type to a fixed item name, or to the tax item's
				// own name for type 5, and throws for any type it does not list.
				qbProductInfo.setItemRefFullName(orderItemToQBItem(orderItem));
				qbProductInfo.setDesc(orderItem.getDescription());

				setInvoiceItemRate(invoiceLine, orderItem, order.getCurrencyRate());

				// Adds zero, one or two cost groups for this item (shipping variance and cost of
				// goods) to the two maps; an unknown account throws here, before anything is sent.
				createJournalEntriesForOrders(order, orderItem, journalEntryMap, orderItemsMap);

			}

			//Australian invoices get a closing subtotal line
			if (PropertyUtil.isAu()) {
				addSubtotalToEndOfOrder(itemList);
			}

			if (!journalEntryMap.isEmpty()) {
				// Appends at most one JournalEntryAddRq after the invoice request, so the journal
				// response, when present, follows the invoice response.
				addJournalEntryRequests(journalEntryMap, request, order, getAlwaysExportFlag());
			}

			response = qbConnectionManager.send(request);

			// getResponse with a class picks the invoice's response out of the combined reply; the
			// journal entry response is read later by handleJournalEntries.
			InvoiceAddRs invoiceAddRs = response.getResponse(InvoiceAddRs.class);

			if (QbStatusConst.isSuccess(invoiceAddRs.getStatusCode())) {
				InvoiceRet invoiceRet = invoiceAddRs.getInvoiceRet();
				// The order takes the reference number QuickBooks returned, overwriting its own,
				// along with the txn id, edit sequence, txn number and creation time.
				updateQbPostedInfo(order, invoiceRet.getRefNumber(), invoiceRet.getTxnCore().getTxnID(),
						invoiceRet.getTxnCore().getEditSequence(), invoiceRet.getTxnCore().getTxnNumber(),
						invoiceRet.getTxnCore().getTimeCreated());

				// Journal entry results are recorded only after the invoice succeeds; an exception
				// thrown here reaches the catch, which rolls back the invoice as well.
				handleJournalEntries(response, orderItemsMap);
				// Runs only after the invoice has a TxnID, since exportModifiedPayment applies
				// each payment to that id; payments that belong to other orders return empty text
				// and add nothing.
				for (PosTransactionFpo payment : paymentList) {
					PostFpo postPayment = postPaymentMap.get(payment.getId());
					if (postPayment != null) {
						String errorMessage = exportModifiedPayment(payment, order, postPayment);
						if (!Util.isEmpty(errorMessage)) {
							errorMessages.append(errorMessage).append("\n\n");
						}
					}
				}
			} else {
				// The invoice itself failed: the order is marked unposted and the method returns
				// at once, without calling rollbackTransaction.
				order.setPosted(false);
				String errorMessage = invoiceAddRs.getStatusMessage() + "\nAn error occurred creating the invoice (" + order.getMemo()
						+ ").\nThe invoice has a customer of \n" + order.getCustomerFPO().getName();
				errorMessages.append(errorMessage).append("\n\n");
				FBException e = new FBException(errorMessage);
				FBLogger.error(buildExceptionMessage(errorMessages, e, order.getMemo() + "\n\n"), e);
				return errorMessages.toString();
			}
		} catch (FBException e) {
			// Reached for any FBException, including an unknown account, an empty item list or a
			// failed journal entry after a successful invoice.
			FBLogger.error(buildExceptionMessage(errorMessages, e, order.getMemo() + "\n\n"), e);
			errorMessages.append(e.getMessage()).append("\n\n");
			// Transaction type 2 is invoice, per the table in rollbackTransaction. A null
			// response, meaning the failure happened before sending, makes the rollback a no-op.
			rollbackTransaction(order, response, 2);
		}
		FBLogger.debug("Leaving createInvoice for invoice " + order.getRefNumber());
		return errorMessages.toString();
	}
	
	/**
	 * Logs the text and also adds it to AccountingModule's shared error text, which is how the
	 * delete and query methods below, which return only a boolean or a list, pass the reason on.
	 */
	private void appendErrorMessage(String errorMessage) {
		FBLogger.error(errorMessage);
		AccountingModule.appendErrorMessage(errorMessage);
	}

	/**
	 * Fills the price fields of the price-level block already attached to the line, so it must run
	 * after setTxnLineCorePriceLevelAdd; currencyRate is applied to every money value through
	 * LogicCurrency.convertToCurrency.
	 */
	protected void setInvoiceItemRate(InvoiceLineAdd invoiceLine, IOrderItem orderItem, double currencyRate) {
		TxnLineCorePriceLevelAdd qbProductInfo = invoiceLine.getTxnLineCorePriceLevelAdd();
		// Types 0, 4 and 7 are quantity lines, type 2 a fixed discount, type 3 a percent discount
		// and type 5 a tax line. Other types, such as subtotal, send no price.
		switch (orderItem.getOrderItemType()) {
			case 0:
			case 4:
			case 7:
				qbProductInfo.setQuantity(QBUtil.QuantityToQBQuantype(orderItem.getQuantity()));
				Money amount = LogicCurrency.convertToCurrency(orderItem.getTotalPrice(), currencyRate);
				// The amount is rounded while the rate is not, so QuickBooks receives the exact
				// unit rate with a line total to the cent.
				qbProductInfo.setAmount(QBUtil.MoneyToQBPriceType(amount.round()));
				Money rate = LogicCurrency.convertToCurrency(orderItem.getUnitAmount(), currencyRate);
				qbProductInfo.setRate(QBUtil.MoneyToQBPriceType(rate));
			break;
			case 2:
				// A fixed discount sends only a converted rate, with no quantity or amount.
				rate = LogicCurrency.convertToCurrency(orderItem.getUnitAmount(), currencyRate);
				qbProductInfo.setRate(QBUtil.MoneyToQBPriceType(rate));
			break;
			case 3:
				// The quantity of a percentage discount is a fraction; times 100 gives QuickBooks'
				// percent. Example: 0.15 sends "15".
				Quantity percent = orderItem.getQuantity().multiply(100.0);
				// toStringNoGrouping keeps thousands separators out of the percent text.
				qbProductInfo.setRatePercent(percent.toStringNoGrouping());
			break;
			case 5:
				String salesTaxRef = orderItem.getName();
				// The tax rate is found in the cached tax list by the line's name, ignoring letter
				// case, and only its type is used below.
				TaxRateSearch taxRate = CacheListType.TAX.getByPropertyIgnoreCase(salesTaxRef, TaxRateSearch::getName);
				// Only a flat-rate tax sends a fixed amount; percentage taxes are left for
				// QuickBooks to compute.
				if (taxRate.getType() == TaxRateTypeConst.FLAT_RATE) {
					amount = LogicCurrency.convertToCurrency(orderItem.getUnitAmount(), currencyRate);
					qbProductInfo.setAmount(QBUtil.MoneyToQBPriceType(amount.round()));
				}
				// Falls through to default, which does nothing.
				invoiceLine.setSalesTaxCodeRef(null);
			default:
		}
	}

	/**
	 * Takes the shared CustomerOrderItem type so the same copy works for invoice, sales receipt
	 * and credit memo lines.
	 */
	protected void addOtherToCustomerOrderItem(CustomerOrderItem qbItem, IOrderItem fbItem) {
		if (!Util.isEmpty(fbItem.getOther1())) {
			qbItem.setOther1(fbItem.getOther1());
		}
		if (!Util.isEmpty(fbItem.getOther2())) {
			qbItem.setOther2(fbItem.getOther2());
		}
	}

	/**
	 * Appends a line that names only the FB_Subtotal item and a description, with no amount, after
	 * every item line already in the list.
	 */
	protected void addSubtotalToEndOfOrder(List<InvoiceAdd.Choice> lineItemList) {
		InvoiceLineAdd subtotalLineAdd = new InvoiceLineAdd();

		TxnLineCorePriceLevelAdd qbSubtotalInfo = new TxnLineCorePriceLevel();
		subtotalLineAdd.setTxnLineCorePriceLevelAdd(qbSubtotalInfo);
		qbSubtotalInfo.setItemRefFullName("FB_Subtotal");
		qbSubtotalInfo.setDesc("Subtotal");

		InvoiceAdd.Choice subtotalChoice = new InvoiceAdd.Choice();
		subtotalChoice.setInvoiceLineAdd(subtotalLineAdd);
		lineItemList.add(subtotalChoice);
	}

	/**
	 * On return the account's accounting id holds the cached ListID, which callers read next. The
	 * cache is keyed by account name, so two accounts with the same name share one ListID, and a
	 * name found once is not looked up again.
	 */
	public void checkAccountExists(AsAccountFpo asAccountFpo) throws FBException {
		String accountName = asAccountFpo.getName();
		Map<String, String> cachedAccountMap = quickBooksDriver.getQBCache().getCachedAccountMap();

		// Accounts missing from the cache are looked up once in QuickBooks and cached by name. An
		// unknown account aborts the export.
		if (!cachedAccountMap.containsKey(accountName)) {
			AccountRet qbAccount = quickBooksDriver.getAccount(accountName, false);
			if (qbAccount == null) {
				throw new FBException("Account '" + accountName + "' doesn't exist in QuickBooks.");
			} else {
				cachedAccountMap.put(accountName, qbAccount.getListCore().getListID());
			}
		}
		asAccountFpo.setAccountingId(cachedAccountMap.get(accountName));
	}

	/**
	 * Reuses an already posted payment, identified by the posted record's txn id and edit
	 * sequence, and adds one applied-to entry pointing at this invoice's TxnID. Returns the status
	 * message or exception text on failure, and an empty string on success or when the payment
	 * belongs to another order.
	 */
	private String exportModifiedPayment(PosTransactionFpo payment, IOrder invoice,
			PostFpo postedPayment) {
		FBLogger.debug("Entering exportModifiedPayment()");

		// Only payments for this invoice are modified; any other payment returns an empty message,
		// meaning no error.
		if (payment.getSoId() != invoice.getId()) {
			FBLogger.debug("Leaving exportModifiedPayment");
			return "";
		}

		ReceivePaymentModRq receivePaymentModRq = new ReceivePaymentModRq();
		QBXML request = new QBXML(receivePaymentModRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		ReceivePaymentMod paymentMod = new ReceivePaymentMod();
		receivePaymentModRq.setReceivePaymentMod(paymentMod);

		TxnCoreMod transactionCore = new TxnCoreMod();
		transactionCore.setEditSequence(postedPayment.getEditSequence());
		transactionCore.setTxnID(postedPayment.getTxnId());
		paymentMod.setTxnCoreMod(transactionCore);

		Money total;
		if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu() && invoice.getCurrencyId() > 0) {
			total = invoice.getCurrencyTotal();
		} else {
			total = invoice.getTotal();
		}

		Money paymentAmount;
		// The applied amount is capped at the invoice total. A multi-currency, non-Australian
		// invoice with a currency uses its foreign-currency total.
		if (payment.getAmount().lessThanOrEqualTo(total)) {
			paymentAmount = payment.getAmount();
		} else {
			paymentAmount = total;
		}

		// The cap is applied before conversion, and the capped amount is then converted with the
		// payment's own currency rate, not the invoice's.
		paymentAmount = LogicCurrency.convertToCurrency(paymentAmount, payment.getCurrencyRate());
		AppliedToTxnMod applyTo = new AppliedToTxnMod();
		applyTo.setTxnID(invoice.getTxnID());
		// Written without currency symbol or grouping separators.
		applyTo.setPaymentAmount(paymentAmount.toStringNoSymbolNoGrouping());
		paymentMod.addAppliedToTxnMod(applyTo);

		try {
			QBXML response = qbConnectionManager.send(request);
			ResponseBase responseBase = response.getResponse(ResponseBase.class);
			// A missing response is treated like a failed status, with a fallback message naming
			// the posted txn id.
			if (responseBase == null || !QbStatusConst.isSuccess(responseBase.getStatusCode())) {
				String errorMessage = responseBase != null ? responseBase.getStatusMessage()
						: "Unable to modify payment: txnID = " + postedPayment.getTxnId();
				FBLogger.error(errorMessage);
				return errorMessage;
			}
			return "";
		} catch (Exception e) {
			FBLogger.error(e.getMessage(), e);
			return e.getMessage();
		}
	}

	/**
	 * Builds the key that both addJournalEntryToMap and handleJournalEntries use. Example: credit
	 * ListID A with class "Retail" and debit ListID B with no class gives the same key as A with
	 * "RETAIL" and B with "", because null becomes empty and names are upper-cased first. The
	 * ListIDs are hashed as given, so a null ListID throws a NullPointerException.
	 */
	protected int createJournalEntryHashCode(String creditLineListId, String creditClassName, String debitLineListId, String debitClassName) {
		if (creditClassName == null) {
			creditClassName = "";
		}
		if (debitClassName == null) {
			debitClassName = "";
		}
		// Class names are compared case-insensitively, and null is treated like an empty name, so
		// that returned class names still match the keys built when sending.
		creditClassName = creditClassName.toUpperCase(Locale.US);
		debitClassName = debitClassName.toUpperCase(Locale.US);
		// The usual 31-multiplier hash; two different account pairs could produce the same int and
		// would then be merged.
		int hash = 17;
		hash = 31 * hash + creditLineListId.hashCode();
		hash = 31 * hash + creditClassName.hashCode();
		hash = 31 * hash + debitLineListId.hashCode();
		hash = 31 * hash + debitClassName.hashCode();
		return hash;
	}

	/**
	 * Reads both lines of a group just built; class names count only when class tracking is on,
	 * through getClassRefName.
	 */
	protected int createJournalEntryHashCode(DebitCreditGroup journalGroup) {
		JournalCreditLine journalCreditLine = journalGroup.getCredit();
		JournalDebitLine journalDebitLine = journalGroup.getDebit();
		String creditJournalName = getClassRefName(journalCreditLine);
		String debitJournalName = getClassRefName(journalDebitLine);
		return createJournalEntryHashCode(journalCreditLine.getAccountRef().getListID(), creditJournalName,
				journalDebitLine.getAccountRef().getListID(), debitJournalName);
	}

	/**
	 * Returns an empty name unless the class tracking system property is on and the line has a
	 * class with a full name, so keys built with tracking off ignore classes entirely. It checks
	 * the system property, not the driver's trackingClasses flag that decides whether a class is
	 * written.
	 */
	protected String getClassRefName(JournalLineBase journalLine) {
		String name = "";
		if (SystemPropertyConst.CLASS_ACCOUNT_TRACKING_CLASSES.getBoolean()
				&& journalLine.getClassRef() != null
				&& journalLine.getClassRef().getFullName() != null) {
			name = journalLine.getClassRef().getFullName();
		}
		return name;
	}

	/**
	 * Adds a group to the map or merges it into the group with the same key, and in both cases
	 * records the item under that key, so one returned journal pair can be stamped onto every item
	 * that fed it.
	 */
	protected void addJournalEntryToMap(DebitCreditGroup journalGroup, Map<Integer, DebitCreditGroup> journalGroupMap,
			IOrderItem orderItem, Map<Integer, List<IOrderItem>> orderItemsMap) {
		FBLogger.debug("Entering addJournalEntryToMap()");
		// Groups with the same credit account, credit class, debit account and debit class share a
		// key, so one order's lines with equal account pairs collapse into a single debit/credit
		// pair.
		Integer key = createJournalEntryHashCode(journalGroup);

		List<IOrderItem> orderItems;
		if (journalGroupMap.containsKey(key)) {
			DebitCreditGroup exitingGroup = journalGroupMap.get(key);
			JournalCreditLine prevJournalCreditLine = exitingGroup.getCredit();
			JournalDebitLine prevJournalDebitLine = exitingGroup.getDebit();

			// Merging adds the new amount onto the existing group and writes the same rounded
			// total to both its lines, so the merged group stays balanced. Example: 10.00 plus
			// 5.25 sets both lines to 15.25.
			Money amount = new Money(prevJournalDebitLine.getAmount());
			// The new group's credit amount is used; createJournalEntryGroup gives both of its
			// lines the same rounded value, so the debit would give the same sum.
			Money newAmount = new Money(journalGroup.getCredit().getAmount());
			amount = amount.add(newAmount);

			prevJournalCreditLine.setAmount(QBUtil.MoneyToQBAmtType(amount.round()));
			prevJournalDebitLine.setAmount(QBUtil.MoneyToQBAmtType(amount.round()));
			// The key is present here, because both maps gain a key together in the else branch.
			orderItems = orderItemsMap.get(key);
		} else {
			journalGroupMap.put(key, journalGroup);
			orderItems = new ArrayList<IOrderItem>();
			orderItemsMap.put(key, orderItems);
		}
		orderItems.add(orderItem);
		FBLogger.debug("Leaving addJournalEntryToMap");
	}

	/**
	 * Walks the merged groups in HashMap order and writes each kept group as a debit line followed
	 * by its credit line. Nothing is appended when every group is filtered out, so the request
	 * then holds only the main transaction.
	 */
	protected void addJournalEntryRequests(Map<Integer, DebitCreditGroup> journalGroupMap, QBXML request,
			IOrder order, boolean alwaysExport) {
		FBLogger.debug("Entering addJournalEntryRequests()");
		JournalEntryAdd journalEntry = null;

		for (DebitCreditGroup journalGroup : journalGroupMap.values()) {
			// Unless the always-export setting is on, groups whose debit and credit hit the same
			// account are dropped.
			if (!alwaysExport && !quickBooksDriver.isJournalEntryAffectingDifferentAccounts(journalGroup.getDebit(), journalGroup.getCredit())) {
				continue;
			}
			// All groups go into one journal entry request; the order's request count goes up only
			// once.
			if (journalEntry == null) {
				//add only one journal entry
				JournalEntryAddRq journalEntryAddRq = new JournalEntryAddRq();
				request.addRequest(journalEntryAddRq);
				journalEntry = new JournalEntryAdd();
				journalEntryAddRq.setJournalEntryAdd(journalEntry);
				// Counts one extra request on the order, and only when a journal entry is actually
				// added.
				order.incNumOfRequests();
			}
			JournalEntryAdd.Choice choiceDebit = new JournalEntryAdd.Choice();
			choiceDebit.setJournalDebitLine(journalGroup.getDebit());
			journalEntry.addChoice(choiceDebit);

			JournalEntryAdd.Choice choiceCredit = new JournalEntryAdd.Choice();
			choiceCredit.setJournalCreditLine(journalGroup.getCredit());
			journalEntry.addChoice(choiceCredit);
			// The date is the order date each time, so setting it inside the loop gives the same
			// result as setting it once.
			journalEntry.setTxnDate(QBUtil.DateToQBDate(order.getDate()));
		}

		FBLogger.debug("Leaving addJournalEntryRequests");
	}

	/**
	 * Marks the order posted and stores the identifiers QuickBooks returned; the txn id stored
	 * here is the one rollbackTransaction later deletes.
	 */
	protected void updateQbPostedInfo(IOrder order, String refNumber, String txnId, String editSequence, int txnNumber,
			String datePosted) {
		order.setPosted(true);
		order.setRefNumber(refNumber);
		order.setTxnID(txnId);
		order.setEditSequence(editSequence);
		order.setTxnNumber(txnNumber);
		order.setDatePosted(QBUtil.qbDateTimeToDate(datePosted));
	}

	/**
	 * Returns the exception message followed by a blank line and the user text, and also appends
	 * that message to errorMessages, adding a blank-line separator first when it already holds
	 * text. Example: an exception "Bad account" with text "Memo 7" returns "Bad account", a blank
	 * line, then "Memo 7". A null exception message is left out.
	 */
	private String buildExceptionMessage(StringBuilder errorMessages, Exception exception, String userReadableMessage) {
		StringBuilder message = new StringBuilder();
		if (exception.getMessage() != null) {
			message.append(exception.getMessage());
		}
		if (userReadableMessage != null) {
			message.append("\n\n").append(userReadableMessage);
		}
		if (errorMessages.length() != 0) {
			errorMessages.append("\n\n");
		}
		errorMessages.append(message);
		return message.toString();
	}

	/**
	 * Works like createInvoice for a sales receipt, with the payment method, check number and
	 * deposit account taken from the order's payment. A batch receipt sends no reference number,
	 * payment method or check number. Returns the collected error text, empty when the receipt and
	 * its journal entry both succeeded.
	 */
	public String createSalesReceipt(IOrder order, boolean isBatch) {
		StringBuilder errorMessages = new StringBuilder();
		QBXML response = null;
		try {
			//Prevent missing taxes
			if (!quickBooksDriver.curTrackingSalesTax
					&& !"None".equalsIgnoreCase(order.getSalesTaxRef())) {
				throw new FBException("Fishbowl is tracking sales tax and QuickBooks is not.");
			}

			SalesReceiptAddRq salesReceiptAddRq = new SalesReceiptAddRq();
			QBXML request = new QBXML(salesReceiptAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
			SalesReceiptAdd salesReceipt = new SalesReceiptAdd();
			salesReceiptAddRq.setSalesReceiptAdd(salesReceipt);

			if (!Util.isEmpty(order.getMemo())) {
				salesReceipt.setMemo(order.getMemo());
			}

			if (SystemPropertyConst.ACCOUNTING_EXPORT_SO_NUM_TO_OTHER.getBoolean()) {
				salesReceipt.setOther((order.getRefNumber()));
			}

			// Batch receipts never send a reference number, so QuickBooks assigns one.
			if (QbOrderNumTypeConst.QB_NUM.getId() != SystemPropertyConst.ACCOUNTING_EXPORT_FB_ORDER_NUM.getInt() && !isBatch) {
				salesReceipt.setRefNumber(Util.trimString(order.getNum(), LENGTH_INVOICE_NUM));
			}
			salesReceipt.setTxnDate(QBUtil.DateToQBDate(order.getDate()));
			// Always marked to be printed, unlike the invoice, which reads the setting.
			salesReceipt.setToBePrinted(true);
			setExchangeRate(salesReceipt, order.getCurrencyRate());
			salesReceipt.setToBeEmailed(SystemPropertyConst.ACCOUNTING_TO_BE_EMAILED.getBoolean());

			CustomerFpo customerFpo = order.getCustomerFPO();
			String customerName = Util.trimAroundColon(customerFpo.getName());
			if (Util.isEmpty(customerName)) {
				throw new FBException("Sales order must have a customer.");
			} else {
				if (quickBooksDriver.isMapCustomersToFbCustomer()) {
					salesReceipt.setCustomerRefFullName("FB_Customer");
				} else {
					String accountingId = quickBooksDriver.getQBCache().getCachedCustomerMap().get(customerFpo.getId());
					salesReceipt.setCustomerRefListID(accountingId);
				}
			}

			salesReceipt.setBillAddress(new AddressData());
			QBUtil.loadAddress(salesReceipt.getBillAddress(), order.getBillToAddress());
			salesReceipt.setShipAddress(new AddressData());
			QBUtil.loadAddress(salesReceipt.getShipAddress(), order.getShipToAddress());

			IPayment payment = order.getPayment();
			String paymentMethod = payment.getPaymentMethod();

			if (!isBatch) {
				salesReceipt.setPaymentMethodRefFullName(paymentMethod);
				salesReceipt.setCheckNumber(payment.getCheckNumber());
			}

			// The deposit account is sent only when its name is non-empty; otherwise the receipt
			// carries no deposit account reference.
			if (!Util.isEmpty(payment.getDepositToAccount().getName())) {
				checkAccountExists(payment.getDepositToAccount());
				salesReceipt.setDepositToAccountRefListID(payment.getDepositToAccount().getAccountingId());
			}

			if (!Util.isEmpty(order.getCarrier())) {
				salesReceipt.setShipMethodRefFullName(order.getCarrier());
			}

			if (!Util.isEmpty(order.getFOBPoint())) {
				salesReceipt.setFOB(order.getFOBPoint());
			}

			if (quickBooksDriver.curTrackingSalesTax && !PropertyUtil.isCaOrInternational()) {
				salesReceipt.setCustomerSalesTaxCodeRefFullName(order.getCustomerSalesTaxRef());
				salesReceipt.setItemSalesTaxRefFullName(order.getSalesTaxRef());
			}

			if (!Util.isEmpty(order.getSalesRepInitials())) {
				salesReceipt.setSalesRepRefFullName(order.getSalesRepInitials());
			}

			if (quickBooksDriver.trackingClasses && order.getQbClass() != null) {
				salesReceipt.setClassRefFullName(order.getQbClass());
			}

			List<IOrderItem> itemList = order.getItemList();
			if (itemList.isEmpty()) {
				throw new FBException("Sales receipt doesn't contain any items.");
			}
			ArrayList<SalesReceiptAdd.Choice> choiceList = new ArrayList<SalesReceiptAdd.Choice>();
			salesReceipt.setChoiceList(choiceList);

			Map<Integer, DebitCreditGroup> journalEntryMap = new HashMap<Integer, DebitCreditGroup>();
			Map<Integer, List<IOrderItem>> orderItemsMap = new HashMap<Integer, List<IOrderItem>>();
			for (IOrderItem orderItem : itemList) {
				// Swaps discount accounts exactly as createInvoice does, changing the item in
				// place.
				if ((orderItem.getOrderItemType() == 2 || orderItem.getOrderItemType() == 3)
						&& order.getTotal().isPositive()) {
					AsAccountFpo incomeAccount = orderItem.getIncomeAsAccount();
					orderItem.setIncomeAsAccount(orderItem.getExpenseAccount());
					orderItem.setExpenseAccount(incomeAccount);
				}

				SalesReceiptAdd.Choice choice = new SalesReceiptAdd.Choice();
				SalesReceiptLineAdd lineItem = new SalesReceiptLineAdd();
				choice.setSalesReceiptLineAdd(lineItem);
				choiceList.add(choice);
				// A marker line still gets an empty receipt line added before it is skipped, so
				// output positions stay aligned with the input items.
				if (("Skip me I'm blank".equals(orderItem.getDescription())) && orderItem.getPartType() == null && orderItem.getQuantity().equals(-1)) {
					continue;
				}
				// Comes after the marker check, so a skipped line gets no item, price or journal
				// entry.
				lineItem.setTxnLineCorePriceLevelItemRefFullName(orderItemToQBItem(orderItem));
				addOtherToCustomerOrderItem(lineItem, orderItem);
				// Sends an income account override only when the item has an income account.
				setASAccountRefListId(orderItem.getIncomeAsAccount(), lineItem);
				if (order.isTrackingSalesTax() && orderItem.getOrderItemType() != 1) {
					if (PropertyUtil.isUs()) {
						if (orderItem.isTaxable()) {
							lineItem.setSalesTaxCodeRefFullName(quickBooksDriver.taxableSalesTaxCodeRef);
						} else {
							lineItem.setSalesTaxCodeRefFullName(quickBooksDriver.nonTaxableSalesTaxCodeRef);
						}
					} else {
						lineItem.setSalesTaxCodeRefFullName(orderItem.getTaxCode());
					}
				}
				if (quickBooksDriver.trackingClasses && orderItem.getQbClass() != null && orderItem.getOrderItemType() != 1) {
					lineItem.setTxnLineCorePriceLevelClassRefFullName(orderItem.getQbClass());
				}
				lineItem.getTxnLineCorePriceLevelAdd().setDesc(orderItem.getDescription());
				// Uses the sales-receipt rate rules, which differ from the invoice's: quantity
				// lines send no line amount.
				setSalesReceiptItemRate(lineItem, orderItem, order.getCurrencyRate());
				createJournalEntriesForOrders(order, orderItem, journalEntryMap, orderItemsMap);
			}

			if (!journalEntryMap.isEmpty()) {
				addJournalEntryRequests(journalEntryMap, request, order, getAlwaysExportFlag());
			}

			response = qbConnectionManager.send(request);

			SalesReceiptAddRs salesReceiptAddRs = response.getResponse(SalesReceiptAddRs.class);
			if (QbStatusConst.isSuccess(salesReceiptAddRs.getStatusCode())) {
				SalesReceiptRet salesReceiptRet = salesReceiptAddRs.getSalesReceiptRet();
				updateQbPostedInfo(order, salesReceiptRet.getRefNumber(), salesReceiptRet.getTxnCore().getTxnID(),
						salesReceiptRet.getTxnCore().getEditSequence(), salesReceiptRet.getTxnCore().getTxnNumber(),
						salesReceiptRet.getTxnCore().getTimeCreated());

				handleJournalEntries(response, orderItemsMap);
			} else {
				// The receipt itself failed: the order is marked unposted and the error logged; no
				// rollback runs, and the method falls through to return the text.
				order.setPosted(false);
				String errorMessage = salesReceiptAddRs.getStatusMessage() + "\nAn error occurred creating the sales receipt (" + order.getMemo()
						+ ").\nThe sales receipt has a customer of \n" + order.getCustomerFPO().getName();

				FBException e = new FBException(errorMessage);
				FBLogger.error(buildExceptionMessage(errorMessages, e, order.getMemo() + "\n\n"), e);
			}
		} catch (FBException e) {
			// Type 5 is sales receipt.
			rollbackTransaction(order, response, 5);
			// Unlike createInvoice, the rollback runs before the error is logged and recorded.
			FBLogger.error(buildExceptionMessage(errorMessages, e, order.getMemo() + "\n\n"), e);
		}
		return errorMessages.toString();
	}

	/**
	 * The receipt's exchange rate is sent as a double, and only on multi-currency, non-Australian
	 * files.
	 */
	protected void setExchangeRate(SalesReceiptAdd salesReceiptAdd, double currencyRate) {
		if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu()) {
			salesReceiptAdd.setExchangeRate(currencyRate);
		}
	}

	/**
	 * Subtotal lines get nothing, and every type other than 1, 2, 3 and 5 is treated as a quantity
	 * line with quantity and converted rate. For type 3 the percent is built with plain doubles,
	 * so 0.25 becomes "25.0".
	 */
	protected void setSalesReceiptItemRate(SalesReceiptLineAdd lineItem, IOrderItem orderItem, double currencyRate) {
		switch (orderItem.getOrderItemType()) {
			case 1:
				break;
			case 2:
				Money rate = LogicCurrency.convertToCurrency(orderItem.getUnitAmount(), currencyRate);
				lineItem.getTxnLineCorePriceLevelAdd().setRate(QBUtil.MoneyToQBPriceType(rate));
				break;
			case 3:
				double percent = orderItem.getQuantity().doubleValue() * 100;
				lineItem.getTxnLineCorePriceLevelAdd().setRatePercent(Double.toString(percent));
				break;
			case 5:
				String salesTaxName = orderItem.getName();
				TaxRateSearch taxRate = CacheListType.TAX.getByPropertyIgnoreCase(salesTaxName, TaxRateSearch::getName);
				if (taxRate.getType() == TaxRateTypeConst.FLAT_RATE) {
					Money amount = LogicCurrency.convertToCurrency(orderItem.getUnitAmount(), currencyRate);
					lineItem.getTxnLineCorePriceLevelAdd().setAmount(QBUtil.MoneyToQBPriceType(amount.round()));
				}
				// Clears the tax code createSalesReceipt set on this line before calling here.
				lineItem.setSalesTaxCodeRef(null);
				break;
			default:
				lineItem.getTxnLineCorePriceLevelAdd().setQuantity(QBUtil.QuantityToQBQuantype(orderItem.getQuantity()));
				Money qbrate = LogicCurrency.convertToCurrency(orderItem.getUnitAmount(), currencyRate);
				lineItem.getTxnLineCorePriceLevelAdd().setRate(QBUtil.MoneyToQBPriceType(qbrate));
		}
	}

	/**
	 * A null account sends no override and skips the existence check.
	 */
	protected void setASAccountRefListId(AsAccountFpo asAccountFpo, SalesReceiptLineAdd lineItem) throws FBException {
		if (asAccountFpo != null) {
			checkAccountExists(asAccountFpo);
			lineItem.setOverrideItemAccountRefListID(asAccountFpo.getAccountingId());
		}
	}

	/**
	 * Adds up to two cost groups for one item, each through createJournalEntryGroup and
	 * addJournalEntryToMap; each needed account is checked and its ListID filled before the group
	 * is built, so an unknown account throws before anything is sent.
	 */
	protected void createJournalEntriesForOrders(IOrder order, IOrderItem orderItem, Map<Integer, DebitCreditGroup> journalEntryMap,
			Map<Integer, List<IOrderItem>> orderItemsMap) throws FBException {
		FBLogger.debug("Entering createJournalEntriesForOrders() " + order.getRefNumber() + " item " + orderItem.getName());
		PartTypeConst partType = orderItem.getPartType();

		// A shipping line whose variance rounds to non-zero posts COGS against shipping accrual.
		if (partType == PartTypeConst.SHIPPING && !orderItem.getTotalVariance().round().isZero()) {
			checkAccountExists(orderItem.getCogsAccount());
			String debitAccountingId = orderItem.getCogsAccount().getAccountingId();
			checkAccountExists(orderItem.getShippingAccrualAccount());
			String creditAccountingId = orderItem.getShippingAccrualAccount().getAccountingId();
			// The unrounded variance is passed on; createJournalEntryGroup rounds it when writing
			// the lines.
			Money amount = orderItem.getTotalVariance();

			DebitCreditGroup group = createJournalEntryGroup(debitAccountingId, creditAccountingId, amount, order, orderItem);
			addJournalEntryToMap(group, journalEntryMap, orderItem, orderItemsMap);
		}

		// Inventory parts always get a COGS/asset entry, even one that rounds to zero; type 7 and
		// shipping lines never do here.
		if ((!orderItem.getCostOfGoodsSold().round().isZero() || partType == PartTypeConst.INVENTORY)
				&& orderItem.getOrderItemType() != 7 && partType != PartTypeConst.SHIPPING) {
			checkAccountExists(orderItem.getCogsAccount());
			String debitAccountingId = orderItem.getCogsAccount().getAccountingId();
			checkAccountExists(orderItem.getInventoryAssetAccount());
			String creditAccountingId = orderItem.getInventoryAssetAccount().getAccountingId();
			Money amount = orderItem.getCostOfGoodsSold();

			DebitCreditGroup group = createJournalEntryGroup(debitAccountingId, creditAccountingId, amount, order, orderItem);
			addJournalEntryToMap(group, journalEntryMap, orderItem, orderItemsMap);
		}
		FBLogger.debug("Leaving createJournalEntriesForOrders");
	}

	/**
	 * Builds one balanced debit/credit pair with the same rounded amount on both lines. Example:
	 * -12.50 with debit COGS and credit inventory asset becomes 12.50 debited to the asset and
	 * credited to COGS. The lines are not yet in any journal entry; addJournalEntryRequests places
	 * them later.
	 */
	protected DebitCreditGroup createJournalEntryGroup(String debitAccountingId, String creditAccountingId,
			Money amount, IOrder order, IOrderItem orderItem) {
		// A negative amount swaps the debit and credit accounts and uses the absolute value, so
		// journal lines are always non-negative.
		if (amount.isNegative()) {
			amount = amount.abs();
			String tempAccountingId = debitAccountingId;
			debitAccountingId = creditAccountingId;
			creditAccountingId = tempAccountingId;
		}
		boolean customerHasCurrency = hasMultiCurrency(order.getCustomerFPO().getCurrencyId());

		String memo = order.getMemo();
		if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu() && customerHasCurrency) {
			// In multi-currency, non-Australian files, a foreign-currency customer's name is
			// appended to the memo with no separator between them.
			memo = memo + "FB: Customer Name - " + order.getCustomerFPO().getName();
		}

		String fullClassName = orderItem.getQbClass();
		if (!Util.isEmpty(fullClassName)) {
			fullClassName = fullClassName.trim();
		}
		// createJournalLine is given no journal entry, so the choice it makes is discarded and
		// only the line is kept.
		JournalDebitLine journalDebitLine = (JournalDebitLine) createJournalLine(amount.round(),
				debitAccountingId, null, memo, fullClassName, true);
		JournalCreditLine journalCreditLine = (JournalCreditLine) createJournalLine(amount.round(),
				creditAccountingId, null, memo, fullClassName, false);

		// Customer references follow the same three-way choice as the payment journal entry: the
		// shared customer when mapping, a currency placeholder for foreign-currency customers,
		// otherwise the cached ListID.
		if (SystemPropertyConst.ACCOUNTING_ADD_CUSTOMER_REF_TO_INVENTORY_JE.getBoolean()) {
			if (quickBooksDriver.isMapCustomersToFbCustomer()) {
				journalDebitLine.setEntityRefFullName("FB_Customer");
				journalCreditLine.setEntityRefFullName("FB_Customer");
			} else if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu() && customerHasCurrency) {
				journalDebitLine.setEntityRefFullName("FB_Customer_Currency");
				journalCreditLine.setEntityRefFullName("FB_Customer_Currency");
			} else {
				String customerListId = quickBooksDriver.getQBCache().getCachedCustomerMap().get(order.getCustomerFPO().getId());
				journalDebitLine.setEntityRefListID(customerListId);
				journalCreditLine.setEntityRefListID(customerListId);
			}
		}
		return new DebitCreditGroup(journalDebitLine, journalCreditLine);
	}

	/**
	 * True only for a positive id that differs from the home currency's id; without a home
	 * currency the result is false. Example: home id 1 and customer id 3 give true, while customer
	 * id 0 gives false.
	 */
	protected boolean hasMultiCurrency(int currencyId) {
		CurrencyFpo homeCurrency = UtilCurrency.getHomeCurrency();
		return currencyId > 0 && homeCurrency != null && homeCurrency.getId() != currencyId;
	}

	/**
	 * Copies the id of the single journal entry created with an order onto the items that produced
	 * each returned pair. A failed journal status throws FBException, which the export's catch
	 * turns into a rollback of the main transaction as well.
	 */
	private void handleJournalEntries(QBXML qbResponse, Map<Integer, List<IOrderItem>> orderItemsMap) throws FBException {
		FBLogger.debug("Entering handleJournalEntries()");
		// Response 0 is the main transaction; a journal entry exists only when a second response
		// came back.
		if (qbResponse.getResponseSize() <= 1) {
			return;
		}
		// Index 1 assumes addJournalEntryRequests added exactly one journal entry request after
		// the main request.
		JournalEntryAddRs journalEntryAddRs = qbResponse.getResponse(1, JournalEntryAddRs.class);

		// Compares the status with 0 directly instead of using QbStatusConst.isSuccess.
		if (journalEntryAddRs.getStatusCode() != 0) {
			throw new FBException(journalEntryAddRs.getStatusMessage());
		}

		JournalEntryRet journalEntryRet = journalEntryAddRs.getJournalEntryRet();
		// Journal lines come back in debit/credit pairs, so the loop steps by two; the pair may
		// arrive credit first or debit first, and the code below handles both orders.
		for (int i = 0; i < journalEntryRet.sizeChoiceList(); i += 2) {
			JournalEntryRet.Choice choice = journalEntryRet.getChoice(i);
			// Reads the partner line at i + 1, so the returned list is expected to hold an even
			// number of lines.
			JournalEntryRet.Choice secondChoice = journalEntryRet.getChoice(i + 1);
			// Zero is recognised only by the exact text "0.00", since amounts are compared as
			// strings.
			String stringZero = "0.00";
			boolean isAuZeroDollarDebit = PropertyUtil.isAu()
					&& choice.getJournalDebitLine() != null
					&& choice.getJournalDebitLine().getAmount().equalsIgnoreCase(stringZero);
			// On Australian files a zero-amount debit pair is skipped. If the next line carries a
			// real amount, the pairing is shifted by one so that line starts the next pair.
			if (isAuZeroDollarDebit) {
				JournalDebitLine secondDebitLine = secondChoice.getJournalDebitLine();
				JournalCreditLine secondCreditLine = secondChoice.getJournalCreditLine();
				boolean isSkipOneLine = secondDebitLine != null && !secondDebitLine.getAmount().equalsIgnoreCase(stringZero)
						|| secondCreditLine != null && !secondCreditLine.getAmount().equalsIgnoreCase(stringZero);
				if (isSkipOneLine) {
					// Together with the loop's i += 2 this advances by only one line.
					i--;
				}
				continue;
			}
			JournalDebitLine debitJournalDebitLine = choice.getJournalDebitLine();
			// Despite its name this holds the credit line. If the first choice is a debit, the
			// credit comes from the second choice; if the first is not a debit, it supplies the
			// credit and the second supplies the debit.
			JournalCreditLine creditJournalDebitLine = null;
			if (debitJournalDebitLine == null) {
				creditJournalDebitLine = choice.getJournalCreditLine();
			}
			if (creditJournalDebitLine == null) {
				creditJournalDebitLine = secondChoice.getJournalCreditLine();
			} else {
				debitJournalDebitLine = secondChoice.getJournalDebitLine();
			}

			String creditJournalName = getClassRefName(creditJournalDebitLine);
			String debitJournalName = getClassRefName(debitJournalDebitLine);

			//the debit line may be missing
			String debitLineListId = "";
			// Stays null when no debit line was found, and that null is then stored as every
			// matched item's line id.
			String debitTxnLineId = null;
			if (debitJournalDebitLine != null) {
				debitLineListId = debitJournalDebitLine.getAccountRef().getListID();
				debitTxnLineId = debitJournalDebitLine.getTxnLineID();
			}

			// The key is rebuilt from the returned account ListIDs and class names the same way
			// addJournalEntryToMap built it, so returned lines can be matched to the order items
			// that produced them.
			int key = createJournalEntryHashCode(creditJournalDebitLine.getAccountRef().getListID(), creditJournalName,
					debitLineListId, debitJournalName);
			List<IOrderItem> orderItemList = orderItemsMap.get(key);
			// A missing key means the returned lines cannot be matched to any grouped items; this
			// fails the export instead of leaving items without a transaction id.
			if (orderItemList == null) {
				throw new FBException("Unable to find order items.");
			}
			for (IOrderItem orderItem : orderItemList) {
				// Every item under the key gets the same journal txn id, edit sequence, reference
				// number and debit line id.
				orderItem.setTxnID(journalEntryRet.getTxnCore().getTxnID());
				orderItem.setEditSequence(journalEntryRet.getTxnCore().getEditSequence());
				orderItem.setRefNumber(journalEntryRet.getRefNumber());
				orderItem.setTxnLineID(debitTxnLineId);
			}
		}
		FBLogger.debug("Leaving handleJournalEntries");
	}

	/**
	 * Builds a CreditMemoAdd with reversed line signs, plus the same merged cost journal entry as
	 * an invoice, and returns the collected error text, empty on success. Unlike the invoice and
	 * sales receipt, discount lines keep their accounts, and line tax codes follow the driver's
	 * tax flag rather than the order's.
	 */
	public String createCreditMemo(IOrder order) {
		FBLogger.debug("Entering createCreditMemo()");
		StringBuilder errorMessages = new StringBuilder();
		QBXML response = null;
		try {
			if (!quickBooksDriver.curTrackingSalesTax
					&& !"None".equalsIgnoreCase(order.getSalesTaxRef())) {
				throw new FBException("Fishbowl is tracking sales tax and QuickBooks is not.");
			}

			CreditMemoAddRq creditMemoAddRq = new CreditMemoAddRq();
			CreditMemoAdd creditMemoAdd = new CreditMemoAdd();
			creditMemoAddRq.setCreditMemoAdd(creditMemoAdd);
			QBXML request = new QBXML(creditMemoAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);

			CustomerFpo customerFpo = order.getCustomerFPO();
			String customerName = Util.trimAroundColon(customerFpo.getName());
			if (Util.isEmpty(customerName)) {
				throw new FBException("Sales order must have a customer.");
			} else {
				if (quickBooksDriver.isMapCustomersToFbCustomer()) {
					creditMemoAdd.setCustomerRefFullName("FB_Customer");
				} else {
					String accountingId = quickBooksDriver.getQBCache().getCachedCustomerMap().get(customerFpo.getId());
					creditMemoAdd.setCustomerRefListID(accountingId);
				}
			}

			creditMemoAdd.setBillAddress(new AddressData());
			QBUtil.loadAddress(creditMemoAdd.getBillAddress(), order.getBillToAddress());
			creditMemoAdd.setShipAddress(new AddressData());
			QBUtil.loadAddress(creditMemoAdd.getShipAddress(), order.getShipToAddress());
			creditMemoAdd.setTxnDate(QBUtil.DateToQBDate(order.getDate()));
			creditMemoAdd.setMemo(order.getMemo());
			// Always marked to be printed, like the sales receipt.
			creditMemoAdd.setToBePrinted(true);
			setCreditMemoAddExchangeRate(creditMemoAdd, order.getCurrencyRate());

			if (SystemPropertyConst.ACCOUNTING_EXPORT_SO_NUM_TO_OTHER.getBoolean()) {
				creditMemoAdd.setOther(order.getRefNumber());
			}

			if (QbOrderNumTypeConst.QB_NUM.getId() != SystemPropertyConst.ACCOUNTING_EXPORT_FB_ORDER_NUM.getInt()) {
				creditMemoAdd.setRefNumber(Util.trimString(order.getNum(), LENGTH_INVOICE_NUM));
			}

			creditMemoAdd.setToBeEmailed(SystemPropertyConst.ACCOUNTING_TO_BE_EMAILED.getBoolean());

			if (!Util.isEmpty(order.getCustomerPONumber())) {
				creditMemoAdd.setPONumber(order.getCustomerPONumber());
			}

			String paymentTermsName = order.getPaymentTerm();
			if (!Util.isEmpty(paymentTermsName)) {
				creditMemoAdd.setTermsRefFullName(paymentTermsName);
			}

			setCreditMemoArAccountRef(order.getAccountsReceivable(), creditMemoAdd);

			if (!Util.isEmpty(order.getSalesRepInitials())) {
				creditMemoAdd.setSalesRepRefFullName(order.getSalesRepInitials());
			}

			if (quickBooksDriver.trackingClasses && order.getQbClass() != null) {
				creditMemoAdd.setClassRefFullName(order.getQbClass());
			}

			List<IOrderItem> itemList = order.getItemList();

			// An empty credit memo returns a message without logging or rollback, unlike the other
			// exports, which throw.
			if (itemList.isEmpty()) {
				// Returned before anything is sent, so there is nothing to roll back.
				return "There are no items on order: " + order.getNum();
			}

			List<CreditMemoAdd.Choice> choiceList = new ArrayList<CreditMemoAdd.Choice>();
			creditMemoAdd.setChoiceList(choiceList);
			Map<Integer, DebitCreditGroup> journalEntryMap = new HashMap<Integer, DebitCreditGroup>();
			Map<Integer, List<IOrderItem>> orderItemsMap = new HashMap<Integer, List<IOrderItem>>();
			for (IOrderItem orderItem : itemList) {
				CreditMemoAdd.Choice choice = new CreditMemoAdd.Choice();
				CreditMemoLineAdd lineItem = new CreditMemoLineAdd();
				choice.setCreditMemoLineAdd(lineItem);
				choiceList.add(choice);
				lineItem.setTxnLineCorePriceLevelItemRefFullName(orderItemToQBItem(orderItem));
				addOtherToCustomerOrderItem(lineItem, orderItem);

				if (orderItem.getIncomeAsAccount() != null) {
					AsAccountFpo asAccountFpo = orderItem.getIncomeAsAccount();
					checkAccountExists(asAccountFpo);
					lineItem.setOverrideItemAccountRefListID(asAccountFpo.getAccountingId());
				}

				if (quickBooksDriver.curTrackingSalesTax && orderItem.getOrderItemType() != 1) {
					if (PropertyUtil.isUs()) {
						if (orderItem.isTaxable()) {
							lineItem.setSalesTaxCodeRefFullName(quickBooksDriver.taxableSalesTaxCodeRef);
						} else {
							lineItem.setSalesTaxCodeRefFullName(quickBooksDriver.nonTaxableSalesTaxCodeRef);
						}
					} else {
						lineItem.setSalesTaxCodeRefFullName(orderItem.getTaxCode());
					}
				}
				if (quickBooksDriver.trackingClasses && orderItem.getQbClass() != null && orderItem.getOrderItemType() != 1) {
					lineItem.setTxnLineCorePriceLevelClassRefFullName(orderItem.getQbClass());
				}

				lineItem.getTxnLineCorePriceLevelAdd().setDesc(orderItem.getDescription());

				// Runs after the item name is set above, because the fixed-discount case renames
				// that item.
				setCreditMemoItemRate(order, orderItem, lineItem);

				createJournalEntriesForOrders(order, orderItem, journalEntryMap, orderItemsMap);
			}

			if (!journalEntryMap.isEmpty()) {
				addJournalEntryRequests(journalEntryMap, request, order, getAlwaysExportFlag());
			}

			// Tax references are set after the lines; this still happens before sending, so the
			// order has no effect on the request.
			if (quickBooksDriver.curTrackingSalesTax && !PropertyUtil.isCaOrInternational()) {
				creditMemoAdd.setCustomerSalesTaxCodeRefFullName(order.getCustomerSalesTaxRef());
				creditMemoAdd.setItemSalesTaxRefFullName(order.getSalesTaxRef());
			}

			response = qbConnectionManager.send(request);

			CreditMemoAddRs creditMemoAddRs = response.getResponse(CreditMemoAddRs.class);

			if (QbStatusConst.isSuccess(creditMemoAddRs.getStatusCode())) {
				CreditMemoRet creditMemoRet = creditMemoAddRs.getCreditMemoRet();
				updateQbPostedInfo(order, creditMemoRet.getRefNumber(), creditMemoRet.getTxnCore().getTxnID(),
						creditMemoRet.getTxnCore().getEditSequence(), creditMemoRet.getTxnCore().getTxnNumber(),
						creditMemoRet.getTxnCore().getTimeCreated());

				handleJournalEntries(response, orderItemsMap);
			} else {
				order.setPosted(false);
				String errorMessage = creditMemoAddRs.getStatusMessage() + "\nAn error occurred creating the credit memo ("
						+ order.getMemo() + ").\nThe credit memo has a customer of \n" + order.getCustomerFPO().getName();

				FBException e = new FBException(errorMessage);
				FBLogger.error(buildExceptionMessage(errorMessages, e, order.getMemo() + "\n\n"), e);
			}
		} catch (FBException e) {
			FBLogger.error(buildExceptionMessage(errorMessages, e, order.getMemo() + "\n\n"), e);
			// Type 3 is credit memo.
			rollbackTransaction(order, response, 3);
		}
		FBLogger.debug("Leaving createCreditMemo()");
		return errorMessages.toString();
	}

	/**
	 * Sets the credit memo's price fields from the order's currency rate; unlike the invoice and
	 * sales receipt, subtotal lines also get a rate here.
	 */
	protected void setCreditMemoItemRate(IOrder order, IOrderItem orderItem, CreditMemoLineAdd lineItem) {
		switch (orderItem.getOrderItemType()) {
			case 1:
				// On credit memos, item and subtotal rates are negated and discount rates made
				// positive and rebased on FB_Item, reversing the signs used on an invoice.
				Money rate = LogicCurrency.convertToCurrency(orderItem.getUnitAmount().negate(), order.getCurrencyRate());
				lineItem.getTxnLineCorePriceLevelAdd().setRate(QBUtil.MoneyToQBPriceType(rate));
			break;
			case 2:
				rate = LogicCurrency.convertToCurrency(orderItem.getUnitAmount().abs(), order.getCurrencyRate());
				lineItem.getTxnLineCorePriceLevelAdd().setRate(QBUtil.MoneyToQBPriceType(rate));
				// Replaces the FB_Discount_Expense item that orderItemToQBItem set earlier, so a
				// fixed discount is sent as a positive FB_Item line.
				lineItem.getTxnLineCorePriceLevelAdd().getItemRef().setFullName("FB_Item");
			break;
			case 3:
				// The fraction is scaled to a percent and read with doubleDisplayValue before
				// Double.toString, so 0.25 gives "25.0".
				double percent = orderItem.getQuantity().multiply(100.0).doubleDisplayValue();
				lineItem.getTxnLineCorePriceLevelAdd().setRatePercent(Double.toString(percent));
			break;
			case 5:
				String salesTaxName = orderItem.getName();
				TaxRateSearch taxRate = CacheListType.TAX.getByPropertyIgnoreCase(salesTaxName, TaxRateSearch::getName);
				if (taxRate.getType() == TaxRateTypeConst.FLAT_RATE) {
					Money currencyCost = LogicCurrency.convertToCurrency(orderItem.getUnitAmount(), order.getCurrencyRate());
					// A flat-rate tax amount is rounded and then negated for the credit.
					lineItem.getTxnLineCorePriceLevelAdd().setAmount(QBUtil.MoneyToQBPriceType(currencyCost.round().negate()));
				}
				// Clears the line tax code set in createCreditMemo.
				lineItem.setSalesTaxCodeRef(null);
			break;
			default:
				// Quantity lines, and any type not listed, send the quantity and the negated,
				// converted unit rate.
				lineItem.getTxnLineCorePriceLevelAdd().setQuantity(QBUtil.QuantityToQBQuantype(orderItem.getQuantity()));
				rate = LogicCurrency.convertToCurrency(orderItem.getUnitAmount().negate(), order.getCurrencyRate());
				lineItem.getTxnLineCorePriceLevelAdd().setRate(QBUtil.MoneyToQBPriceType(rate));
		}
	}

	/**
	 * Like setInvoiceArAccountRef, sends the A/R account only when it has a name and the file is
	 * single-currency or Australian; an unknown account throws FBException.
	 */
	private void setCreditMemoArAccountRef(AsAccountFpo arAccount, CreditMemoAdd creditMemoAdd) throws FBException {
		// The A/R account is set only in single-currency or Australian files.
		if (arAccount != null && !Util.isEmpty(arAccount.getName())
				&& (!UtilCurrency.isMultiCurrency() || PropertyUtil.isAu())) {
			checkAccountExists(arAccount);
			creditMemoAdd.setARAccountRefListID(arAccount.getAccountingId());
		}
	}

	private void setInvoiceArAccountRef(AsAccountFpo arAccount, InvoiceAdd invoiceAdd) throws FBException {
		if (arAccount != null && !Util.isEmpty(arAccount.getName())
				&& (!UtilCurrency.isMultiCurrency() || PropertyUtil.isAu())) {
			checkAccountExists(arAccount);
			invoiceAdd.setARAccountRefListID(arAccount.getAccountingId());
		}
	}

	protected void setCreditMemoAddExchangeRate(CreditMemoAdd creditMemoAdd, double currencyRate) {
		if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu()) {
			creditMemoAdd.setExchangeRate(currencyRate);
		}
	}

	/**
	 * The exchange rate is sent only on multi-currency, non-Australian files.
	 */
	protected void setInvoiceAddExchangeRate(InvoiceAdd invoiceAdd, double currencyRate) {
		// The invoice takes the rate as text made by Double.toString, while the other transaction
		// types take the double itself.
		if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu()) {
			invoiceAdd.setExchangeRate(Double.toString(currencyRate));
		}
	}

	/**
	 * Does nothing unless the system property to add customer refs to inventory journal entries is
	 * on; the line then gets the customer's ListID, and is marked not billable when notBillable is
	 * true.
	 */
	public void addCustomerToJournalEntry(JournalLineBase journalLine, String customerId, boolean notBillable) {

		if (!SystemPropertyConst.ACCOUNTING_ADD_CUSTOMER_REF_TO_INVENTORY_JE.getBoolean()) {
			return;
		}
		journalLine.setEntityRefListID(customerId);
		if (notBillable) {
			journalLine.setBillableStatus(BillableStatusConst.NOT_BILLABLE);
		}
	}

	private QBXML getJournalEntryFromPaymentRequest(IPayment payment) {
		FBLogger.debug("Entering appendJournalEntryFromPayment()");
		JournalEntryAddRq journalAddRq = getJournalEntryAddRqFromPayment(payment);

		// Wraps the single journal entry in its own request, so a negative payment is sent apart
		// from any other payment.
		return new QBXML(journalAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
	}

	/**
	 * Records a negative payment as a journal entry that debits the A/R account and credits the
	 * deposit account, both lines carrying the absolute amount; a payment of -25.00 puts 25.00 on
	 * each side. The account ids are read as already set on the payment's accounts, since
	 * checkAccountExists is not called here, and the amount is not rounded.
	 */
	protected JournalEntryAddRq getJournalEntryAddRqFromPayment(IPayment payment) {
		JournalEntryAddRq journalAddRq = new JournalEntryAddRq();
		JournalEntryAdd journalEntry = new JournalEntryAdd();
		journalAddRq.setJournalEntryAdd(journalEntry);
		journalEntry.setTxnDate(QBUtil.DateToQBDate(payment.getDate()));
		String memo = payment.getMemo();

		boolean customerHasCurrency = hasMultiCurrency(payment.getCustomerFpo().getCurrencyId());

		if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu() && customerHasCurrency) {
			memo = memo + "FB: Customer Name - " + payment.getCustomerFpo().getName();
		}

		Money amount = payment.getAmount();
		String fullClassName = payment.getQbClass();
		if (!Util.isEmpty(fullClassName)) {
			fullClassName = fullClassName.trim();
		}
		String accountReceivableId = payment.getAccountsReceivable().getAccountingId();
		String depositAccountId = payment.getDepositToAccount().getAccountingId();

		JournalDebitLine journalDebitLine = (JournalDebitLine) createJournalLine(amount, accountReceivableId, journalEntry, memo, fullClassName, true);
		JournalCreditLine journalCreditLine = (JournalCreditLine) createJournalLine(amount, depositAccountId, journalEntry, memo, fullClassName, false);

		if (quickBooksDriver.isMapCustomersToFbCustomer()) {
			journalDebitLine.setEntityRefFullName("FB_Customer");
			journalCreditLine.setEntityRefFullName("FB_Customer");
		} else if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu() && customerHasCurrency) {
			journalDebitLine.setEntityRefFullName("FB_Customer_Currency");
			journalCreditLine.setEntityRefFullName("FB_Customer_Currency");
		} else {
			String customerListId = quickBooksDriver.getQBCache().getCachedCustomerMap().get(payment.getCustomerFpo().getId());
			journalDebitLine.setEntityRefListID(customerListId);
			journalCreditLine.setEntityRefListID(customerListId);
		}
		return journalAddRq;
	}

	/**
	 * Makes one debit or credit line and its choice; the choice is added to journalEntry only when
	 * one is given. The amount is always sent as an absolute value, so the side comes only from
	 * isDebit and the account the caller passes.
	 */
	private JournalLineBase createJournalLine(Money amount, String accountingId, JournalEntryAdd journalEntry,
			String memo, String className, boolean isDebit) {
		JournalEntryAdd.Choice journalChoice = new JournalEntryAdd.Choice();
		if (journalEntry != null) {
			journalEntry.addChoice(journalChoice);
		}
		JournalLineBase journalLine;
		if (isDebit) {
			journalLine = new JournalDebitLine();
			journalChoice.setJournalDebitLine((JournalDebitLine) journalLine);
		} else {
			journalLine = new JournalCreditLine();
			journalChoice.setJournalCreditLine((JournalCreditLine) journalLine);
		}
		journalLine.setAccountRefListID(accountingId);
		journalLine.setAmount(QBUtil.MoneyToQBAmtType(amount.abs()));

		journalLine.setMemo(memo);
		if (quickBooksDriver.trackingClasses && !Util.isEmpty(className)) {
			journalLine.setClassRefFullName(className);
		}
		return journalLine;
	}

	/**
	 * Single-payment form of createPayments, with the same return value.
	 */
	public String createPayment(IPayment payment) {
		List<IPayment> payments = new ArrayList<IPayment>();
		payments.add(payment);
		return createPayments(payments);
	}

	/**
	 * Sends each payment in its own request and records the returned ids on the payment's posted
	 * record. Returns null for an empty list, otherwise the collected error text, empty when all
	 * succeeded.
	 */
	public String createPayments(List<IPayment> payments) {
		if (Util.isEmpty(payments)) {
			return null;
		}
		boolean applyToTxn = true;
		StringBuilder errorMessages = new StringBuilder();
		for (int index = 0; index < payments.size(); index++) {
			IPayment payment = payments.get(index);
			try {
				QBXML request;
				// Negative payments cannot be received payments, so they are posted as a journal
				// entry between the A/R account and the deposit account.
				if (payment.getAmount().isNegative()) {
					request = getJournalEntryFromPaymentRequest(payment);
				} else {
					request = getPaymentRequest(applyToTxn, payment);
				}

				QBXML response = qbConnectionManager.send(request);

				// ResponseBase reads the status of the single response, whichever request type was
				// sent.
				ResponseBase responseBase = response.getResponse(ResponseBase.class);
				int statusCode = responseBase.getStatusCode();
				String statusMessage = responseBase.getStatusMessage();
				if (QbStatusConst.isSuccess(statusCode)) {
					payment.setPosted(true);
					// The cast assumes every posted IPayment here is a Payment.
					PostFpo paymentPostFpo = ((Payment) payment).getPostFpo();
					if (payment.getAmount().isNegative()) {
						JournalEntryAddRs journalEntryAddRs = response.getResponse(JournalEntryAddRs.class);
						JournalEntryRet journalEntryRet = journalEntryAddRs.getJournalEntryRet();
						// The first returned line is the debit written by
						// getJournalEntryAddRqFromPayment, but a choice check still guards which
						// kind it is.
						JournalEntryRet.Choice choice = journalEntryRet.getChoice(0);
						paymentPostFpo.setTxnId(journalEntryRet.getTxnCore().getTxnID());
						paymentPostFpo.setEditSequence(journalEntryRet.getTxnCore().getEditSequence());
						paymentPostFpo.setRefNumber(journalEntryRet.getRefNumber());
						if (choice.ifJournalDebitLine()) {
							paymentPostFpo.setTxnLineId(choice.getJournalDebitLine().getTxnLineID());
						} else {
							paymentPostFpo.setTxnLineId(choice.getJournalCreditLine().getTxnLineID());
						}
					} else {
						ReceivePaymentAddRs receivePaymentAddRs = response.getResponse(ReceivePaymentAddRs.class);
						ReceivePaymentRet paymentResponse = receivePaymentAddRs.getReceivePaymentRet();
						// For a received payment only the txn id and edit sequence are kept; the
						// journal path also keeps a reference number and line id.
						paymentPostFpo.setTxnId(paymentResponse.getTxnID());
						paymentPostFpo.setEditSequence(paymentResponse.getEditSequence());
					}
				} else {
					// If applying the payment to a specific transaction fails because the target
					// is missing or invalid, the same payment is retried once with applyToTxn off,
					// which auto-applies it instead. index-- repeats this element.
					if (applyToTxn && (statusCode == QbStatusConst.OBJECT_NOT_FOUND.getId() || statusCode == QbStatusConst.INVALID_VALUE.getId())
							&& payment.getAmount().isPositive()) {
						applyToTxn = false;
						index--;
						continue;
					}
					payment.setPosted(false);
					if (!Util.isEmpty(errorMessages)) {
						errorMessages.append("\n\n");
					}
					errorMessages.append(statusMessage)
							.append("\nAn error occurred creating a payment for the invoice (").append(payment.getMemo()).append(").\n\n");
				}
			} catch (FBException e) {
				// An FBException from building the request, such as a payment without a customer,
				// is logged and added to the text, and the loop moves on to the next payment.
				FBLogger.error(buildExceptionMessage(errorMessages, e, payment.toString()), e);
			}
			// The flag is restored so every payment first tries an explicit apply.
			applyToTxn = true;
		}

		return errorMessages.toString();
	}

	/**
	 * Builds a ReceivePaymentAdd whose total is the converted, rounded payment amount. With
	 * applyToTxn and an external txn id it applies an explicit amount to that transaction;
	 * otherwise it asks for auto-apply. Throws FBException when the customer name is empty.
	 */
	protected QBXML getPaymentRequest(boolean applyToTxn, IPayment payment) throws FBException {
		ReceivePaymentAddRq paymentAddRq = new ReceivePaymentAddRq();
		QBXML request = new QBXML(paymentAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
		ReceivePaymentAdd receivePaymentAdd = new ReceivePaymentAdd();
		paymentAddRq.setReceivePaymentAdd(receivePaymentAdd);

		CustomerFpo customerFpo = payment.getCustomerFpo();
		String customerName = Util.trimAroundColon(customerFpo.getName());
		if (Util.isEmpty(customerName)) {
			throw new FBException("Payment must have a customer.");
		} else {
			if (quickBooksDriver.isMapCustomersToFbCustomer()) {
				receivePaymentAdd.setCustomerRefFullName("FB_Customer");
			} else {
				String accountingId = quickBooksDriver.getQBCache().getCachedCustomerMap().get(payment.getCustomerFpo().getId());
				receivePaymentAdd.setCustomerRefListID(accountingId);
			}
		}

		receivePaymentAdd.setTxnDate(QBUtil.DateToQBDate(payment.getDate()));
		setPaymentRequestExchangeRate(receivePaymentAdd, payment.getExchangeRate());
		// Despite the name this is the converted payment total, rounded before it is sent.
		Money rate = LogicCurrency.convertToCurrency(payment.getAmount(), payment.getExchangeRate());
		receivePaymentAdd.setTotalAmount(QBUtil.MoneyToQBAmtType(rate.round()));
		setPaymentRequestARAccount(receivePaymentAdd, payment.getAccountsReceivable().getAccountingId());
		receivePaymentAdd.setDepositToAccountRefListID(payment.getDepositToAccount().getAccountingId());
		receivePaymentAdd.setPaymentMethodRefFullName(payment.getPaymentMethod());

		if (!Util.isEmpty(payment.getMemo())) {
			receivePaymentAdd.setMemo(payment.getMemo());
		}

		// An explicit apply is sent only when the external txn id is non-empty; a null or empty
		// id falls back to auto-apply.
		if (applyToTxn && (payment.getExtTxnID() != null && !payment.getExtTxnID().isEmpty())) {
			AppliedToTxnAdd appliedToTxnAdd = new AppliedToTxnAdd();
			appliedToTxnAdd.setTxnIDString(payment.getExtTxnID());
			Money amountToApply = payment.getAmount();
			// The applied amount is capped at the order total before currency conversion, so
			// QuickBooks is never asked to apply more than the order is worth.
			if (amountToApply.greaterThan(payment.getOrderTotal())) {
				amountToApply = payment.getOrderTotal();
			}
			amountToApply = LogicCurrency.convertToCurrency(amountToApply, payment.getExchangeRate());
			appliedToTxnAdd.setPaymentAmount(QBUtil.MoneyToQBAmtType(amountToApply));
			receivePaymentAdd.addAppliedToTxnAdd(appliedToTxnAdd);
		} else {
			receivePaymentAdd.setAutoApply(true);
		}

		// A check payment with a check number uses that number as the payment's reference number.
		if (payment.getPaymentType().isCheck() && !Util.isEmpty(payment.getCheckNumber())) {
			receivePaymentAdd.setRefNumber(payment.getCheckNumber());
		}

		return request;
	}

	protected void setPaymentRequestARAccount(ReceivePaymentAdd receivePaymentAdd, String accountingId) {
		if (!UtilCurrency.isMultiCurrency() || PropertyUtil.isAu()) {
			receivePaymentAdd.setARAccountRefListID(accountingId);
		}
	}

	protected void setPaymentRequestExchangeRate(ReceivePaymentAdd receivePaymentAdd, double exchangeRate) {
		if (UtilCurrency.isMultiCurrency() && !PropertyUtil.isAu()) {
			receivePaymentAdd.setExchangeRate(exchangeRate);
		}
	}

	protected String orderItemToQBItem(IOrderItem orderItem) {
		FBLogger.debug("Entering orderItemToQBItem()");
		String itemName;
		// This must agree with the item names that exist in QuickBooks; any type not listed
		// throws.
		switch (orderItem.getOrderItemType()) {
			case 0:
			case 4:
			case 7:
				itemName = "FB_Item";
			break;
			case 1:
				itemName = "FB_Subtotal";
			break;
			case 2:
			case 3:
				itemName = "FB_Discount_Expense";
			break;
			case 5:
				itemName = orderItem.getName();
			break;
			default:
				throw new ExceptionMainFree(CodeObjectConst.ORDER_ITEM_TYPE, CodeErrorConst.NOT_FOUND);
		}
		return itemName;
	}

	/**
	 * Sends each journal entry as its own JournalEntryAddRq inside one request and marks each
	 * posted or not from its response. Returns null when the list is empty or every entry was
	 * skipped, the same-account message when any entry is rejected, and otherwise the text from
	 * processJournalResponse, empty when all succeeded.
	 */
	public String createJournalEntries(List<JournalEntry> journalEntryList) {
		FBLogger.debug("Entering createJournalEntries()");
		if (Util.isEmpty(journalEntryList)) {
			return null;
		}
		// Stays null until the first entry with a non-zero debit; the early return below covers
		// the case where no entry had one.
		QBXML request = null;
		boolean firstTime = true;
		List<JournalEntry> triedEntryList = new ArrayList<JournalEntry>();
		for (JournalEntry myJournalEntry : journalEntryList) {
			JournalLine debitJournalLine = myJournalEntry.getDebitLine();
			JournalLine creditJournalLine = myJournalEntry.getCreditLine();
			// Entries whose debit is zero are skipped and get no response slot.
			if (debitJournalLine.getAmount().isZero()) {
				continue;
			}
			JournalEntryAdd.Choice debitChoice = new JournalEntryAdd.Choice();
			JournalDebitLine journalDebitLine = new JournalDebitLine();
			debitChoice.setJournalDebitLine(journalDebitLine);
			populateJournalLineBase(debitJournalLine, journalDebitLine);

			JournalEntryAdd.Choice creditChoice = new JournalEntryAdd.Choice();
			JournalCreditLine journalCreditLine = new JournalCreditLine();
			creditChoice.setJournalCreditLine(journalCreditLine);
			populateJournalLineBase(creditJournalLine, journalCreditLine);

			// One entry with matching accounts aborts the whole batch before anything is sent.
			if (!quickBooksDriver.isJournalEntryAffectingDifferentAccounts(journalDebitLine, journalCreditLine)) {
				String errorMessage = "Unable to create Journal Entry, accounts are the same.";
				FBLogger.error(errorMessage);
				return errorMessage;
			}
			JournalEntryAddRq journalEntryAddRq = new JournalEntryAddRq();
			// Each entry is its own request with CONTINUE_ON_ERROR, so responses line up
			// one-to-one with triedEntryList.
			if (firstTime) {
				request = new QBXML(journalEntryAddRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
				firstTime = false;
			} else {
				request.addRequest(journalEntryAddRq);
			}
			JournalEntryAdd journalEntry = new JournalEntryAdd();
			journalEntryAddRq.setJournalEntryAdd(journalEntry);
			journalEntry.setTxnDate(QBUtil.DateToQBDate(myJournalEntry.getDate()));
			journalEntry.addChoice(debitChoice);
			journalEntry.addChoice(creditChoice);

			// Only entries that became requests are listed, in request order, so
			// processJournalResponse can match them to responses by position.
			triedEntryList.add(myJournalEntry);
		}
		if (Util.isEmpty(triedEntryList)) {
			return null;
		}

		QBXML response = qbConnectionManager.send(request);

		String errorMessage = processJournalResponse(triedEntryList, response);
		FBLogger.debug("Leaving createJournalEntries");
		return errorMessage;
	}

	/**
	 * Copies account, amount, memo, entity and class onto a request line; the amount is sent as
	 * given, not made absolute as in createJournalLine.
	 */
	private void populateJournalLineBase(JournalLine journalLine, JournalLineBase journalLineBase) {
		journalLineBase.setAccountRefListID(journalLine.getAccount().getAccountingId());
		journalLineBase.setAmount(QBUtil.MoneyToQBAmtType(journalLine.getAmount()));
		journalLineBase.setMemo(journalLine.getMemo());
		if (!Util.isEmpty(journalLine.getEntityRef())) {
			journalLineBase.setEntityRefFullName(journalLine.getEntityRef());
		}
		String fullClassName = journalLine.getQbClass();
		if (fullClassName != null) {
			fullClassName = fullClassName.trim();
		}
		if (quickBooksDriver.trackingClasses && !Util.isEmpty(fullClassName)) {
			journalLineBase.setClassRefFullName(fullClassName);
		}
	}

	/**
	 * Builds one journal entry from many signed lines, positive as debits and negative as credits,
	 * skipping zero lines. Returns null on success or when no line is left, and otherwise the
	 * status message or a fallback text.
	 */
	public String createJournalEntry(List<JournalLine> journalLineList) {
		if (Util.isEmpty(journalLineList)) {
			return null;
		}
		JournalEntryAddRq journalEntryAddRq = new JournalEntryAddRq();
		QBXML request = new QBXML(journalEntryAddRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		JournalEntryAdd journalEntryAdd = new JournalEntryAdd();
		journalEntryAddRq.setJournalEntryAdd(journalEntryAdd);

		List<JournalLine> exportedLines = new ArrayList<JournalLine>();
		for (JournalLine journalLine : journalLineList) {
			if (journalLine.getAmount().isZero()) {
				continue;
			}

			exportedLines.add(journalLine);
			// Set for every exported line, so the entry takes the date of the last non-zero line.
			journalEntryAdd.setTxnDate(QBUtil.DateToQBDate(journalLine.getDate()));

			String fullClassName = null;
			if (quickBooksDriver.trackingClasses && !Util.isEmpty(journalLine.getQbClass())) {
				fullClassName = journalLine.getQbClass();
			}

			JournalEntryAdd.Choice journalEntryAddChoice = new JournalEntryAdd.Choice();
			journalEntryAdd.addChoice(journalEntryAddChoice);

			// An empty ListID means setJournalBaseData adds no customer reference.
			String customerListId = "";
			if (journalLine.getCustomer() != null) {
				customerListId = journalLine.getCustomer().getAccountingID();
			}
			// The sign of the line chooses debit or credit; the absolute amount is sent.
			if (journalLine.getAmount().isPositive()) {
				JournalDebitLine journalDebitLine = new JournalDebitLine();
				journalEntryAddChoice.setJournalDebitLine(journalDebitLine);
				setJournalBaseData(journalLine, fullClassName, customerListId, journalDebitLine);
			} else {
				JournalCreditLine journalCreditLine = new JournalCreditLine();
				journalEntryAddChoice.setJournalCreditLine(journalCreditLine);
				setJournalBaseData(journalLine, fullClassName, customerListId, journalCreditLine);
			}
		}
		// This runs even when no lines remain; the send happens only if some line was exported.
		checkTransactionBalance(journalEntryAdd);

		if (exportedLines.isEmpty()) {
			return null;
		}

		QBXML response = qbConnectionManager.send(request);
		JournalEntryAddRs journalEntryAddRs = response.getResponse(JournalEntryAddRs.class);

		if (journalEntryAddRs == null || !QbStatusConst.isSuccess(journalEntryAddRs.getStatusCode())) {
			if (journalEntryAddRs != null) {
				return journalEntryAddRs.getStatusMessage();
			} else {
				return "Unable to add a journal entry.";
			}
		}

		JournalEntryRet journalEntryRet = journalEntryAddRs.getJournalEntryRet();
		int i = 0;

		// Returned choices are assumed to be in the same order as the non-zero lines added.
		for (JournalLine exportedJournalLine : exportedLines) {
			// i walks the returned lines; a zero-amount input line has no counterpart because it
			// was never added.
			JournalEntryRet.Choice journalEntryRetChoice = journalEntryRet.getChoice(i++);
			exportedJournalLine.setTxnID(journalEntryRet.getTxnCore().getTxnID());
			exportedJournalLine.setEditSequence(journalEntryRet.getTxnCore().getEditSequence());
			exportedJournalLine.setRefNumber(journalEntryRet.getRefNumber());

			if (journalEntryRetChoice.getJournalDebitLine() != null) {
				exportedJournalLine.setTxnLineID(journalEntryRetChoice.getJournalDebitLine().getTxnLineID());
			} else {
				exportedJournalLine.setTxnLineID(journalEntryRetChoice.getJournalCreditLine().getTxnLineID());
			}
		}
		return null;
	}

	/**
	 * Adds the customer when a ListID is present, marking the line not billable unless its account
	 * is a cost of goods sold account; a COGS line with a customer gets no billable status.
	 * addCustomerToJournalEntry skips all of this when its property is off.
	 */
	private void setJournalBaseData(JournalLine journalLine, String fullClassName, String customerListId,
			JournalLineBase journalLineBase) {
		if (!Util.isEmpty(customerListId)) {
			addCustomerToJournalEntry(journalLineBase, customerListId,
					journalLine.getAccount().getTypeId() != ASAccountTypeConst.COSTOFGOODSSOLD.getId());
		}
		journalLineBase.setAccountRefListID(journalLine.getAccount().getAccountingId());
		journalLineBase.setAmount(QBUtil.MoneyToQBAmtType(journalLine.getAmount().abs()));
		if (!Util.isEmpty(journalLine.getMemo())) {
			journalLineBase.setMemo(journalLine.getMemo());
		} else {
			// An empty memo is cleared explicitly, so empty text is never sent.
			journalLineBase.setMemo(null);
		}
		if (quickBooksDriver.trackingClasses && !Util.isEmpty(fullClassName)) {
			journalLineBase.setClassRefFullName(fullClassName);
		}
		if (!Util.isEmpty(journalLine.getEntityRef())) {
			journalLineBase.setEntityRefFullName(journalLine.getEntityRef());
		}
	}

	/**
	 * Marks every entry unposted first, then deletes each of its posted records. Keeps going after
	 * a failed delete and returns false if any failed; the reasons go through appendErrorMessage.
	 */
	public boolean rollbackJournalEntry(List<JournalEntry> journalEntryList) {
		boolean retValue = true;
		for (JournalEntry journalEntry : journalEntryList) {
			journalEntry.setPosted(false);
			for (PostFpo postFpo : journalEntry.getPostFpoList()) {
				if (!deleteJournalEntry(postFpo.getTxnId())) {
					retValue = false;
				}
			}
		}
		return retValue;
	}

	/**
	 * The type parameter is the order being rolled back, and transactionType picks which delete
	 * runs. A null response returns true without touching the order; otherwise the order is marked
	 * unposted, the journal entries in the response are deleted, and the main transaction is
	 * deleted by the TxnID stored on the order. An unknown type returns false without doing
	 * either.
	 */
	public boolean rollbackTransaction(IOrder type, QBXML response, int transactionType) {
		if (response == null) {
			return true;
		}
		FBLogger.debug("Entering rollbackTransaction()");
		boolean retValue;
		// 1 bill, 2 invoice, 3 credit memo, 4 item receipt, 5 sales receipt
		switch (transactionType) {
			case 1:
				IOrder order = handleOrder(type, response);
				retValue = deleteBill(order.getTxnID());
			break;
			case 2:
				order = handleOrder(type, response);
				retValue = deleteInvoice(order.getTxnID(), null);
			break;
			case 3:
				order = handleOrder(type, response);
				retValue = deleteCreditMemo(order.getTxnID(), null);
			break;
			case 4:
				order = handleOrder(type, response);
				retValue = deleteItemReceipt(order.getTxnID());
			break;
			case 5:
				order = handleOrder(type, response);
				retValue = deleteSalesReceipt(order.getTxnID(), null);
			break;
			default:
				retValue = false;
		}
		FBLogger.debug("Leaving rollbackTransaction");
		return retValue;
	}

	/**
	 * Shared by every rollback case: marks the order unposted and deletes the journal entries in
	 * the response before the caller deletes the main transaction.
	 */
	private IOrder handleOrder(IOrder order, QBXML response) {
		order.setPosted(false);
		rollBackJournalEntries(response);
		return order;
	}

	/**
	 * Deletes each journal entry created in the same request as the main transaction; the
	 * individual delete results are ignored, though failures still reach the error text through
	 * deleteTransaction.
	 */
	private void rollBackJournalEntries(QBXML response) {
		FBLogger.debug("Entering rollBackJournalEntries()");
		if (response == null) {
			return;
		}

		if (response.getResponseSize() <= 1) {
			FBLogger.debug("Leaving rollBackJournalEntries");
			return;
		}

		// Index 0 is the main transaction; only the journal entry responses after it are deleted
		// here.
		for (int index = 1; index < response.getResponseSize(); index++) {
			ResponseBase responseBase = response.getResponse(index, ResponseBase.class);
			if (responseBase instanceof JournalEntryAddRs) {
				JournalEntryAddRs journalEntryResponse = (JournalEntryAddRs) responseBase;
				JournalEntryRet journalEntryRet = journalEntryResponse.getJournalEntryRet();
				if (journalEntryRet != null) {
					deleteJournalEntry(journalEntryRet.getTxnCore().getTxnID());
				}
			}
		}
		FBLogger.debug("Leaving rollBackJournalEntries");
	}

	/**
	 * The delete helpers below differ only in the transaction type they pass on; the invoice,
	 * credit memo and sales receipt forms can also delete a list of journal entries in the same
	 * request.
	 */
	public boolean deleteJournalEntry(String txnId) {
		return deleteTransaction(txnId, TxnTypeConst.JOURNAL_ENTRY, null);
	}

	public boolean deleteItemReceipt(String txnId) {
		return deleteTransaction(txnId, TxnTypeConst.ITEM_RECEIPT, null);
	}

	public boolean deleteBill(String txnId) {
		return deleteTransaction(txnId, TxnTypeConst.BILL, null);
	}

	public boolean deleteInvoice(String txnId, List<String> journalEntryTxnIdList) {
		return deleteTransaction(txnId, TxnTypeConst.INVOICE, journalEntryTxnIdList);
	}

	public boolean deleteCreditMemo(String txnId, List<String> journalEntryTxnIdList) {
		return deleteTransaction(txnId, TxnTypeConst.CREDIT_MEMO, journalEntryTxnIdList);
	}

	public boolean deleteSalesReceipt(String txnId, List<String> journalEntryTxnIdList) {
		return deleteTransaction(txnId, TxnTypeConst.SALES_RECEIPT, journalEntryTxnIdList);
	}

	/**
	 * Sends one TxnDelRq for the main transaction, then one more per journal entry id, all under
	 * STOP_ON_ERROR. Returns true on success; on failure the status message, or a closing-date
	 * message, goes to appendErrorMessage and the status code to the driver.
	 */
	protected boolean deleteTransaction(String txnId, TxnTypeConst txnType, List<String> journalEntryTxnIdList) {
		FBLogger.debug("Entering deleteTransaction()");
		TxnDelRq txnDelRq = new TxnDelRq();
		QBXML request = new QBXML(txnDelRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
		txnDelRq.getTxnDel().setTxnID(txnId);
		txnDelRq.getTxnDel().setTxnType(txnType);

		if (!Util.isEmpty(journalEntryTxnIdList)) {
			boolean firstTime = false;
			// Because firstTime is never true here, every id, the first included, gets its own new
			// TxnDelRq, so the main transaction's delete is not overwritten.
			for (String journalEntryTxnId : journalEntryTxnIdList) {
				if (!firstTime) {
					txnDelRq = new TxnDelRq();
					request.addRequest(txnDelRq);
				}
				txnDelRq.getTxnDel().setTxnID(journalEntryTxnId);
				txnDelRq.getTxnDel().setTxnType(TxnTypeConst.JOURNAL_ENTRY);
				firstTime = false;
			}
		}

		QBXML response = qbConnectionManager.send(request);

		// Only the first response is checked.
		TxnDelRs txnDelRs = response.getResponse(TxnDelRs.class);

		if (txnDelRs == null || !QbStatusConst.isSuccess(txnDelRs.getStatusCode())) {
			if (txnDelRs != null) {
				if (txnDelRs.getStatusCode() == QbStatusConst.OBJECT_NOT_FOUND.getId()) {
					appendErrorMessage(txnDelRs.getStatusMessage());
				} else if (txnDelRs.getStatusCode() == QbStatusConst.COULD_NOT_DELETE.getId()) {
					appendErrorMessage(txnDelRs.getStatusMessage());
				} else if (txnDelRs.getStatusCode() == QbStatusConst.COULD_NOT_DELETE_CLOSING_DATE.getId()) {
					// The closing-date case replaces the returned message with a fixed
					// explanation.
					appendErrorMessage("Cannot modify a transaction on or before the QuickBooks' closing date.");
				} else {
					appendErrorMessage(txnDelRs.getStatusMessage());
				}
				quickBooksDriver.setErrorCode(txnDelRs.getStatusCode());
			} else {
				appendErrorMessage("Unable to delete accounting object: txnID = " + txnId);
			}
			return false;
		}

		return true;
	}

	/**
	 * Sends an ItemReceiptMod that names the given expense and item line ids, with only their
	 * TxnLineID set. editSequence is both input and output: it supplies the current sequence and,
	 * on success, is replaced with the new one. On failure the reason goes to appendErrorMessage,
	 * a code may be set on the driver, and false is returned.
	 */
	public boolean deleteItemReceiptLines(String txnId, StringBuilder editSequence, List<String> expenseIdList,
			List<String> itemLineIdList) {
		FBLogger.debug("Entering deleteItemReceiptLines()");

		ItemReceiptModRq itemReceiptModRq = new ItemReceiptModRq();
		QBXML request = new QBXML(itemReceiptModRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);

		ItemReceiptMod itemReceiptMod = itemReceiptModRq.getItemReceiptMod();
		// The mod and its core are each created only when the new request does not already hold
		// one.
		if (itemReceiptMod == null) {
			itemReceiptMod = new ItemReceiptMod();
			itemReceiptModRq.setItemReceiptMod(itemReceiptMod);
		}

		TxnCoreMod coreMod = itemReceiptMod.getTxnCoreMod();
		if (coreMod == null) {
			coreMod = new TxnCoreMod();
			itemReceiptMod.setTxnCoreMod(coreMod);
		}

		coreMod.setTxnID(txnId);
		itemReceiptMod.getTxnCoreMod().setEditSequence(editSequence.toString());

		for (String txnLineId : expenseIdList) {
			ExpenseLineMod expenseLineMod = new ExpenseLineMod();
			expenseLineMod.setTxnLineID(txnLineId);
			itemReceiptMod.addExpenseLineMod(expenseLineMod);
		}

		for (String txnLineId : itemLineIdList) {
			ItemLineMod itemLineMod = new ItemLineMod();
			itemLineMod.setTxnLineID(txnLineId);
			ItemReceiptMod.Choice itemReceiptModChoice = new ItemReceiptMod.Choice();
			itemReceiptModChoice.setItemLineMod(itemLineMod);
			itemReceiptMod.addChoice(itemReceiptModChoice);
		}

		QBXML response = qbConnectionManager.send(request);

		ItemReceiptModRs itemReceiptModRs = response.getResponse(ItemReceiptModRs.class);

		if (itemReceiptModRs == null || !QbStatusConst.isSuccess(itemReceiptModRs.getStatusCode())) {
			StringBuilder errorMessages = new StringBuilder();
			if (itemReceiptModRs != null) {
				if (itemReceiptModRs.getStatusCode() == QbStatusConst.OBJECT_NOT_FOUND.getId()) {
					// Codes 20 and 10 are passed to the driver as they stand.
					quickBooksDriver.setErrorCode(20);
				}
				errorMessages.append(itemReceiptModRs.getStatusMessage());
				if (itemReceiptModRs.getStatusCode() == QbStatusConst.OUT_OF_DATE.getId()) {
					quickBooksDriver.setErrorCode(10);
					errorMessages.append("\nThe item receipt has been modified in QuickBooks. "
							+ "Fishbowl can no longer make changes to it.\n");
					if (itemReceiptModRs.getItemReceiptRet() != null && itemReceiptModRs.getItemReceiptRet().getMemo() != null) {
						String memo = itemReceiptModRs.getItemReceiptRet().getMemo();
						errorMessages.append(memo).append("\n\n");
					} else {
						errorMessages.append("Unable to delete Item Receipt line items: txnID = ").append(txnId);
					}
				}
			} else {
				errorMessages.append("Unable to delete Item Receipt line items: txnID = ").append(txnId);
			}
			appendErrorMessage(errorMessages.toString());
			return false;
		}
		ItemReceiptRet itemReceiptRet = itemReceiptModRs.getItemReceiptRet();
		// On success the caller's edit sequence is replaced in place so the next modification uses
		// it.
		editSequence.delete(0, editSequence.length());
		editSequence.append(itemReceiptRet.getTxnCore().getEditSequence());
		return true;
	}

	/**
	 * Same pattern as deleteItemReceiptLines for a bill, but a failure only returns false: nothing
	 * goes to appendErrorMessage and no error code is set.
	 */
	public boolean deleteBillLines(String txnId, StringBuilder editSequence, List<String> expenseIdList,
			List<String> itemLineIdList) {
		FBLogger.debug("Entering deleteBillLines()");
		StringBuilder errorMessages = new StringBuilder();
		BillModRq billModRq = new BillModRq();
		QBXML request = new QBXML(billModRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		BillMod billMod = new BillMod();
		billModRq.setBillMod(billMod);
		billMod.setTxnCoreMod(new TxnCoreMod());
		billMod.getTxnCoreMod().setTxnID(txnId);
		billMod.getTxnCoreMod().setEditSequence(editSequence.toString());

		for (String txnLineId : expenseIdList) {
			ExpenseLineMod expenseLineMod = new ExpenseLineMod();
			expenseLineMod.setTxnLineID(txnLineId);
			billMod.addExpenseLineMod(expenseLineMod);
		}

		for (String txnLineId : itemLineIdList) {
			ItemLineMod itemLineMod = new ItemLineMod();
			itemLineMod.setTxnLineID(txnLineId);
			BillMod.Choice billModChoice = new BillMod.Choice();
			billModChoice.setItemLineMod(itemLineMod);
			// The choice carries only the item line, with no group line.
			billModChoice.setItemGroupLineMod(null);
			billMod.addChoice(billModChoice);
		}

		QBXML response = qbConnectionManager.send(request);

		BillModRs billModRs = response.getResponse(BillModRs.class);

		if (billModRs == null || !QbStatusConst.isSuccess(billModRs.getStatusCode())) {
			if (billModRs != null) {
				errorMessages.append(billModRs.getStatusMessage());
			} else {
				errorMessages.append("Unable to delete line items: txnID = ").append(txnId);
			}
			return false;
		}

		BillRet billRet = billModRs.getBillRet();
		// The edit sequence is refreshed the same way; the collected error text is not returned.
		editSequence.delete(0, editSequence.length());
		editSequence.append(billRet.getTxnCore().getEditSequence());
		return true;
	}

	/**
	 * Fetches the current entry, lists every line pair as a line mod by TxnLineID, and writes a
	 * new amount only on the pair that contains txnLineId. With isAmountDiff the amount is a
	 * change to the old debit; otherwise it is the new amount. Returns null on success and error
	 * text otherwise.
	 */
	public String editJournalEntry(String txnId, String txnHash, String txnLineId, Money amount, boolean isAmountDiff) {
		FBLogger.debug("Entering editJournalEntry()");
		StringBuilder errorMessages = new StringBuilder();
		JournalEntryModRq journalEntryModRq = new JournalEntryModRq();
		QBXML request = new QBXML(journalEntryModRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		JournalEntryMod journalEntryMod = new JournalEntryMod();
		journalEntryModRq.setJournalEntryMod(journalEntryMod);
		journalEntryMod.setTxnCoreModTxnID(txnId);
		journalEntryMod.setAdjustment(true);

		try {
			List<JournalEntryRet> entryList = getJournalEntryRet(txnId);
			if (Util.isEmpty(entryList)) {
				throw new FBException("The original journal entry was not found.  txnID = " + txnId);
			}
			JournalEntryRet journalEntryRet = entryList.get(0);
			String curHash = journalEntryRet.getTxnCore().getEditSequence();
			// The edit sequence is always replaced by the current one, so edits overwrite any
			// QuickBooks changes made since.
			if (!txnHash.equals(curHash)) {
				txnHash = curHash;
			}
			journalEntryMod.setTxnCoreModEditSequence(txnHash);

			List<JournalEntryRet.Choice> entryChoiceList = journalEntryRet.getChoiceList();
			JournalDebitLine journalDebitLine;
			JournalCreditLine journalCreditLine;
			// Lines are read two at a time as debit/credit pairs.
			for (int i = 0; i < entryChoiceList.size(); i += 2) {
				try {
					journalDebitLine = entryChoiceList.get(i).getJournalDebitLine();
					journalCreditLine = entryChoiceList.get(i + 1).getJournalCreditLine();
				} catch (IndexOutOfBoundsException e) {
					FBLogger.error(e.getMessage(), e);
					errorMessages.append("Unable to edit journal entry: txnID = ").append(txnId).append("\n");
					break;
				}
				JournalLineMod journalDebitLineMod = new JournalLineMod();
				JournalLineMod journalCreditLineMod = new JournalLineMod();

				// If the first line in the pair is a credit, both lookups return null; the roles
				// are swapped and the mods are added credit first to keep line order.
				if (journalDebitLine == null && journalCreditLine == null) {
					// credit line comes first in this pair
					journalDebitLine = entryChoiceList.get(i + 1).getJournalDebitLine();
					journalCreditLine = entryChoiceList.get(i).getJournalCreditLine();
					journalEntryMod.addJournalLineMod(journalCreditLineMod);
					journalEntryMod.addJournalLineMod(journalDebitLineMod);
				} else {
					// debit line comes first in this pair
					journalEntryMod.addJournalLineMod(journalDebitLineMod);
					journalEntryMod.addJournalLineMod(journalCreditLineMod);
				}

				if (journalDebitLine != null) {
					journalDebitLineMod.setTxnLineID(journalDebitLine.getTxnLineID());
				}
				if (journalCreditLine != null) {
					journalCreditLineMod.setTxnLineID(journalCreditLine.getTxnLineID());
				} else {
					// If the second line is a debit, its id stands in as the credit line.
					JournalDebitLine journalFakeCreditLine = entryChoiceList.get(i + 1).getJournalDebitLine();
					journalCreditLineMod.setTxnLineID(journalFakeCreditLine.getTxnLineID());
				}
				// A pair without both ids stops the loop; the mods built so far are still sent.
				if (journalDebitLineMod.getTxnLineID() == null || journalCreditLineMod.getTxnLineID() == null) {
					errorMessages.append("Unable to edit journal entry. "
							+ "Missing transaction line IDs: txnID = ").append(txnId).append("\n");
					break;
				}

				// Only the pair holding txnLineId gets an amount and line types; every other pair
				// is sent with just its line ids.
				if ((journalDebitLine != null && journalDebitLine.getTxnLineID().equals(txnLineId))
						|| (journalCreditLine != null && journalCreditLine.getTxnLineID().equals(txnLineId))) {
					Money newAmount;

					// In diff mode the change is added to the old debit amount and made positive.
					// Example: 50.00 plus -70.00 gives 20.00.
					if (isAmountDiff) {
						Money oldAmount = Money.ZERO;
						if (journalDebitLine != null) {
							oldAmount = new Money(journalDebitLine.getAmount());
						}

						newAmount = oldAmount.add(amount);
						newAmount = newAmount.abs();
					} else {
						newAmount = amount;
					}

					// Both sides get the same amount so the pair stays balanced.
					journalDebitLineMod.setAmount(QBUtil.MoneyToQBAmtType(newAmount));
					journalDebitLineMod.setJournalLineType(JournalLineTypeConst.DEBIT);

					journalCreditLineMod.setAmount(QBUtil.MoneyToQBAmtType(newAmount));
					journalCreditLineMod.setJournalLineType(JournalLineTypeConst.CREDIT);
				}
			}

			QBXML response = qbConnectionManager.send(request);
			JournalEntryModRs journalEntryModRs = response.getResponse(JournalEntryModRs.class);

			if (journalEntryModRs == null || !QbStatusConst.isSuccess(journalEntryModRs.getStatusCode())) {
				if (journalEntryModRs != null) {
					errorMessages.append(journalEntryModRs.getStatusMessage()).append("\n");
					if (journalEntryModRs.getJournalEntryRet() != null) {
						errorMessages.append("Trying to update Journal Entry No: ")
								.append(journalEntryModRs.getJournalEntryRet().getRefNumber());
					}
				} else {
					errorMessages.append("Unable to edit journal entry: txnID = ").append(txnId);
				}
			} else {
				return null;
			}
		} catch (FBException e) {
			errorMessages.append("Unable to edit journal entry: txnID = ").append(txnId).append("\n").append(e.getMessage());
		} finally {
			FBLogger.debug("Leaving editJournalEntry");
		}
		return errorMessages.toString();
	}

	/**
	 * Queries one journal entry by txn id, including its lines. On failure the reason goes to
	 * appendErrorMessage and an empty list is returned, which editJournalEntry treats as not
	 * found.
	 */
	protected List<JournalEntryRet> getJournalEntryRet(String txnId) {
		FBLogger.debug("Entering getJournalEntryRet()");
		StringBuilder errorMessages = new StringBuilder();
		JournalEntryQueryRq journalEntryQueryRq = new JournalEntryQueryRq();
		QBXML request = new QBXML(journalEntryQueryRq, QBXMLMsgsRq.OnError.CONTINUE_ON_ERROR);
		TxnQuery txnQuery = new TxnQuery();
		journalEntryQueryRq.setTxnQuery(txnQuery);
		txnQuery.addTxnID(txnId);
		txnQuery.setIncludeLineItems(true);

		QBXML response = qbConnectionManager.send(request);

		JournalEntryQueryRs journalEntryQueryRs = response.getResponse(JournalEntryQueryRs.class);

		if (journalEntryQueryRs == null || !QbStatusConst.isSuccess(journalEntryQueryRs.getStatusCode())) {
			if (journalEntryQueryRs != null) {
				errorMessages.append(journalEntryQueryRs.getStatusMessage());
			} else {
				errorMessages.append("Unable to find journal entry: txnID = ").append(txnId);
			}
			appendErrorMessage(errorMessages.toString());
			return new ArrayList<JournalEntryRet>();
		}
		return journalEntryQueryRs.getJournalEntryRetList();
	}

	/**
	 * Matches responses to the tried entries by position: a success marks the entry posted and
	 * stores the txn id, edit sequence and reference number, and a failure marks it unposted and
	 * adds its message. Returns the collected text, empty when all succeeded.
	 */
	private String processJournalResponse(List<JournalEntry> journalEntryList, QBXML response) {
		FBLogger.debug("Entering processJournalResponse()");
		int numOfResponses = response.getResponseSize();
		// Status is matched by position, so a count mismatch would mark the wrong entries; this
		// returns early instead.
		if (numOfResponses != journalEntryList.size()) {
			String errorMessage = "Number of Responses does not match the number given to me.";
			FBLogger.error(errorMessage);
			return errorMessage;
		}
		int i = 0;
		StringBuilder errorMessages = new StringBuilder();
		for (JournalEntry journalEntry : journalEntryList) {
			// The response index advances with each entry, so entry n reads response n.
			JournalEntryAddRs journalEntryAddRs = response.getResponse(i++, JournalEntryAddRs.class);
			if (QbStatusConst.isSuccess(journalEntryAddRs.getStatusCode())) {
				journalEntry.setPosted(true);
				journalEntry.setExtTxnID(journalEntryAddRs.getJournalEntryRet().getTxnCore().getTxnID());
				journalEntry.setExtTxnHash(journalEntryAddRs.getJournalEntryRet().getTxnCore().getEditSequence());
				journalEntry.setExtRefNumber(journalEntryAddRs.getJournalEntryRet().getRefNumber());
			} else {
				journalEntry.setPosted(false);
				String errorMessage = journalEntryAddRs.getStatusMessage() + "\nAn error occurred creating the journal entry ("
						+ journalEntry.toString() + ").";
				FBLogger.error(errorMessage);
				errorMessages.append(errorMessage).append("\n\n");
			}
		}
		return errorMessages.toString();
	}

	/**
	 * Provides the connection every send goes through; nothing else in this class sets it.
	 */
	public void setQbConnectionManager(NexusConnectionManager qbConnectionManager) {
		this.qbConnectionManager = qbConnectionManager;
	}

	/**
	 * Totals the credit and debit lines of an entry still being built and corrects a one-cent gap;
	 * createJournalEntry calls it just before sending.
	 */
	public void checkTransactionBalance(JournalEntryAdd journalEntryAdd) {
		List<JournalEntryAdd.Choice> choiceList = journalEntryAdd.getChoiceList();

		Money creditAmount = Money.ZERO;
		Money debitAmount = Money.ZERO;

		// Each choice is counted once, as a credit if it has a credit line, otherwise as a debit.
		for (JournalEntryAdd.Choice choice : choiceList) {
			if (choice.getJournalCreditLine() != null) {
				creditAmount = creditAmount.add(new Money(choice.getJournalCreditLine().getAmount()));
			} else if (choice.getJournalDebitLine() != null) {
				debitAmount = debitAmount.add(new Money(choice.getJournalDebitLine().getAmount()));
			}
		}

		Money diff = creditAmount.subtract(debitAmount);
		// A one-cent gap between credit and debit totals is folded into the first debit line so
		// the entry balances; any larger gap is left as is and goes to QuickBooks unbalanced.
		// Example: credits 100.00, debits 99.99 gives diff 0.01, and the first debit becomes its
		// old amount plus 0.01.
		if (diff.abs().equals(new Money(0.01))) {
			for (JournalEntryAdd.Choice choice : choiceList) {
				if (choice.getJournalDebitLine() != null) {
					Money amount = new Money(choice.getJournalDebitLine().getAmount());
					// The corrected amount is written back as text without symbol or grouping.
					choice.getJournalDebitLine().setAmount(amount.add(diff).toStringNoSymbolNoGrouping());
					break;
				}
			}
		}
	}
}
