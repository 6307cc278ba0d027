package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.data.accounting.QBCache;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Util;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.ListQuery;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodAdd;
import com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodAddRq;
import com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodAddRs;
import com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodQueryRq;
import com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodQueryRs;
import com.dortevia.qbfc.jibx.paymentmethod.PaymentMethodRet;
import com.dortevia.sdk.constants.quickbooks.QbStatusConst;
import com.dortevia.util.logging.AccountingLogger;

/**
 * This class determines if a payment method exists in quickbooks and then inserts it if it does not.
 */
public class LogicQbdPaymentMethod {
	private NexusConnectionManager nexus;
	private QBCache qbCache;

	public LogicQbdPaymentMethod(NexusConnectionManager nexus, QBCache qbCache) {
		super();
		this.nexus = nexus;
		this.qbCache = qbCache;
	}

	/**
	 * Ensures that the specified payment method exists within quickbooks. If there is no payment method in quickbooks
	 * with the given name, it will be created.
	 * 
	 * @param paymentMethodName
	 *            The name of the payment method to look up or create.
	 * @throws FBException
	 *             The message from the exception is designed to be sent back to the user. So you can display the
	 *             message without further consolidation.
	 */
	public void ensurePaymentMethodExists(String paymentMethodName) throws FBException {
		AccountingLogger.debug("Checking payment method - " + paymentMethodName);

		// Unlike items, an empty payment method name is an error, because a method with an empty
		// name cannot be created.
		if (Util.isEmpty(paymentMethodName)) {
			throw new FBException("Fishbowl is trying to create a Payment Method in QuickBooks using an empty string");
		}

		// Names already confirmed or created earlier are skipped, which avoids a QuickBooks round
		// trip for each repeat. The match is on the exact string.
		if (qbCache.getCachedPaymentMethod().contains(paymentMethodName)) {
			return;
		}

		PaymentMethodQueryRq paymentMethodQueryRq = new PaymentMethodQueryRq();
		QBXML request = new QBXML(paymentMethodQueryRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);
		ListQuery listQuery = new ListQuery();
		paymentMethodQueryRq.setListQuery(listQuery);
		// The lookup is by full name, so it matches one specific payment method.
		listQuery.addFullName(paymentMethodName);

		QBXML response = nexus.send(request);
		PaymentMethodQueryRs paymentMethodQueryRs = response.getResponse(PaymentMethodQueryRs.class);

		// A query status that is not success is taken to mean the method is missing, and it is
		// added.
		if (!QbStatusConst.isSuccess(paymentMethodQueryRs.getStatusCode())) {
			createPaymentMethod(paymentMethodName);
		}

		// The name is cached after the lookup or the add. It is only reached when
		// createPaymentMethod did not throw, so a name whose add threw is never cached.
		qbCache.getCachedPaymentMethod().add(paymentMethodName);
	}

	/**
	 * Handles adding the payment method to quickbooks and notifying the user on failure.
	 */
	private void createPaymentMethod(String paymentMethodName) throws FBException {
		AccountingLogger.debug("Creating payment method - " + paymentMethodName);
		PaymentMethodAddRq paymentMethodAddRq = new PaymentMethodAddRq();
		QBXML request = new QBXML(paymentMethodAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);

		PaymentMethodAdd paymentMethod = new PaymentMethodAdd();
		paymentMethodAddRq.setPaymentMethodAdd(paymentMethod);

		paymentMethod.setName(paymentMethodName);
		// New methods are always created active.
		paymentMethod.setActive(true);

		QBXML response = nexus.send(request);
		PaymentMethodAddRs paymentMethodAddRs = response.getResponse(PaymentMethodAddRs.class);

		PaymentMethodRet paymentMethodRet = paymentMethodAddRs.getPaymentMethodRet();
		if (paymentMethodRet != null
				&& QbStatusConst.isSuccess(paymentMethodAddRs.getStatusCode())
				|| paymentMethodAddRs.getStatusCode() != QbStatusConst.INVALID_VALUE.getId()) {
			return;
		}

		throw new FBException("Adding the payment method failed: \"" + paymentMethodName + "\n\n"
				+ paymentMethodAddRs.getStatusMessage());

	}
}
