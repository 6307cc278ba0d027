/*
 * Takes payments for a sales order at the point of sale and computes its subtotal, tax, total,
 * amount committed and remaining balance in either the home or the customer currency. Payments
 * entered now are kept in stepData, keyed by step. Each step is also an index into items, which
 * supplies that step's payment method. Earlier payments are folded into preTotal, either by
 * summing the order's shared payment info in the constructor or through addPreviousTransaction.
 * The committed and difference figures combine both sources. setItems must be called before
 * addTransaction, because the payment method is looked up by step.
 */
package com.peldatec.common.data.postransaction;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounting.PaymentSearch;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.util.PropertyUtil;
import com.jdc.components.DefaultListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class POSTransaction implements Serializable {
	private SO so;
	private boolean inSO;
	/**
	 * Payments recorded before this session. They count in getTotalCommitted but not in
	 * getTotalPaidNow, and they stay zero unless the constructor calculates them or
	 * addPreviousTransaction adds to them.
	 */
	private Money preTotal = Money.ZERO;
	private boolean isMultiCurrency = UtilCurrency.isMultiCurrency();
	private Object[] items;
	private boolean usedCash;
	/**
	 * Payments entered in this session, keyed by step, where the step is also the index into items
	 * that gives the payment method.
	 */
	private Map<Integer, PosTransactionFpo> stepData = new HashMap<Integer, PosTransactionFpo>();
	private Map<Integer, PosTransactionFpo> previousPayments = new HashMap<Integer, PosTransactionFpo>();
	private List<String> previousPaymentMethodNames;

	protected POSTransaction() {
	}

	public POSTransaction(boolean inSO, SO so, boolean calculatePreTotal) {
		this();
		this.so = so;
		this.inSO = inSO;
		// The pre-total is the sum of the amounts in the order's shared payment info.
		if (calculatePreTotal) {
			List<PaymentSearch> tempList = so.getSharedPaymentInfo(true);
			Money preTotal = Money.ZERO;
			for (PaymentSearch row : tempList) {
				preTotal = preTotal.add(row.getAmount());
			}
			this.preTotal = preTotal;
		}
	}

	protected Money getPreTotal() {
		return preTotal;
	}

	public SO getSo() {
		return so;
	}

	public void setSo(SO so) {
		this.so = so;
	}
	
	public Money getSubTotal(boolean useCurrency) {		
		if (useCurrency) {
			return so.getCurrencySubTotal();
		}
		
		// For an order in a foreign customer currency, where PropertyUtil.isAu is false, the home
		// subtotal is the converted rounded currency total minus the converted tax, so that
		// subtotal plus tax matches the converted total; for example, subtotal 10.00, tax 1.00 and
		// rate 1.5 give 16.50 minus 1.50, which is 15.00.
		if (isMultiCurrency && so.getSoFpo().getCurrencyId()>0 && so.getCustomerCurrency()!=null && !PropertyUtil.isAu()) {
			Money totalRounded = so.getCurrencySubTotal().add(so.getCurrencyTotalTax()).round();
			Money totalCurrencyRounded = totalRounded.multiply(so.getSoFpo().getCurrencyRate()).round();
			Money currencyTaxRounded = so.getCurrencyTotalTax().multiply(so.getSoFpo().getCurrencyRate()).round();
			return totalCurrencyRounded.subtract(currencyTaxRounded).round();
		}
		
		return so.getSubTotal();
	}

	public Money getTax(boolean useCurrency) {
		if (useCurrency) {
			return so.getCurrencyTotalTax();
		}
		
		if (isMultiCurrency && so.getSoFpo().getCurrencyId()>0 && so.getCustomerCurrency()!=null && !PropertyUtil.isAu()) {
			return so.getCurrencyTotalTax().multiply(getCurrencyRate()).round();  // use currency total
		}
		
		return so.getSoFpo().getTotalTax();
	}

	public Money getTotal(boolean useCurrency) {
		if (useCurrency) {
			return so.getTotalCurrencyPrice();
		}
		
		if (isMultiCurrency && so.getSoFpo().getCurrencyId()>0 && so.getCustomerCurrency()!=null && !PropertyUtil.isAu()) {
			return so.getTotalCurrencyPrice().multiply(so.getSoFpo().getCurrencyRate()).round();  // use currency total
		}
		
		return so.getTotalPrice();
	}

	public Money getDifference(boolean useCurrency) {
		if (useCurrency) {
			return getTotal(true).subtract(getTotalCommitted(true));
		}
		
		// Takes the balance in the customer currency first and converts it once; for example, a
		// total of 11.00 with 4.00 committed at rate 1.5 gives 10.50.
		if (isMultiCurrency && so.getSoFpo().getCurrencyId()>0 && so.getCustomerCurrency()!=null && !PropertyUtil.isAu()) {
			return getTotal(true).subtract(getTotalCommitted(true)).multiply(so.getSoFpo().getCurrencyRate()).round();
		}
		
		return getTotal(false).subtract(getTotalCommitted(false));
	}
	
	public Money getTotalCommitted(boolean useCurrency) {
		Money totalCommitted = Money.ZERO;

		for (PosTransactionFpo posTransactionFpo : stepData.values()) {
			totalCommitted = totalCommitted.add(posTransactionFpo.getAmount());  // current pos payment
		}
		
		totalCommitted = totalCommitted.add(preTotal); // previous payments
		
		// Committed amounts are held in the home currency, so dividing by the rate gives the
		// customer-currency figure; for example, 15.00 at rate 1.5 becomes 10.00.
		if (useCurrency && isMultiCurrency && so.getSoFpo().getCurrencyId()>0 && so.getCustomerCurrency()!=null) {  // convert to the customer's currency
			totalCommitted = totalCommitted.divide(getCurrencyRate());
		}

		return totalCommitted.round();
	}
	
	public Money getTotalPaidNow(boolean useCurrency) {
		Money totalPaid = Money.ZERO;
		
		for (PosTransactionFpo posTransactionFpo : stepData.values()) {
			totalPaid = totalPaid.add(posTransactionFpo.getAmount()); 
		}
		
		if (useCurrency && isMultiCurrency && so.getSoFpo().getCurrencyId()>0 && so.getCustomerCurrency()!=null) {  // convert to the customer's currency
			totalPaid = totalPaid.divide(getCurrencyRate());
		}
		
		return totalPaid.round();
	}

	public void setItems(Object[] items) {
		this.items = items;
	}

	public List<String> getPreviousPaymentMethodNames() {
		return previousPaymentMethodNames;
	}

	public void setPreviousPaymentMethodNames(List<String> previousPaymentMethodNames) {
		this.previousPaymentMethodNames = previousPaymentMethodNames;
	}

	public Map<Integer, PosTransactionFpo> getPreviousPayments() {
		return previousPayments;
	}

	public PaymentMethodFpo getPaymentMethod(int step) {
		// Needs setItems to have supplied DefaultListItem entries that wrap PaymentMethodFpo
		// values, with step used as the array index.
		DefaultListItem dfl = (DefaultListItem) items[step];
		return (PaymentMethodFpo) dfl.getValue();
	}

	public Map<Integer, PosTransactionFpo> getStepData() {
		return stepData;
	}

	/**
	 * Returns a new list, so changes to it do not touch stepData, whereas getStepData exposes the
	 * live map.
	 */
	public List<PosTransactionFpo> getTransactions() {
		return new ArrayList<PosTransactionFpo>(stepData.values());
	}

	public double getCurrencyRate() {
		return so.getSoFpo().getCurrencyRate();
	}

	/**
	 * A negative home-currency total marks the order as a refund.
	 */
	public boolean isRefund() {
		return getTotal(false).isNegative();
	}

	public boolean usedCash() {

		return usedCash;
	}

	public boolean inSO() {
		return inSO;
	}

	/**
	 * usedCash is not cleared here, so it stays true after a cash step is removed.
	 */
	public void removeTransaction(int step) {
		stepData.remove(step);
	}

	public void addTransaction(PosTransactionFpo transaction, int step) {

		// Stamps the order id on the payment before storing it; adding again for the same step
		// replaces the earlier payment.
		transaction.setSoId(so.getSoFpo().getId());
		stepData.put(step, transaction);
		if (getPaymentMethod(step).getTypeId() == PaymentTypeConst.CASH.getId()) {
			usedCash = true;
		}

	}

	public void addPreviousTransaction(PosTransactionFpo transaction, int step) {
		transaction.setSoId(so.getSoFpo().getId());
		previousPayments.put(step, transaction);
		// Adding to preTotal makes this payment count as committed while keeping it out of
		// getTotalPaidNow.
		preTotal = preTotal.add(transaction.getAmount());
	}

	/**
	 * Keeps the last four characters visible and replaces every earlier character with an
	 * asterisk, so 1234567890 becomes ******7890, and strings of four or fewer characters come
	 * back whole.
	 */
	public static String getMaskedNumber(String fullNumber) {
		if (Util.isEmpty(fullNumber)) {
			return "Number not stored";
		}
		String unmaskedNums = fullNumber.substring(Math.max(0, fullNumber.length() - 4));
		String maskedNums = fullNumber.substring(0, fullNumber.length() - unmaskedNums.length());
		return maskedNums.replaceAll(".", "*") + unmaskedNums;
	}

}
