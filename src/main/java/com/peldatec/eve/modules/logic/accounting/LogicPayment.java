/*
 * Manages payment methods and point-of-sale payment transactions through repositories inherited
 * from ImplController, with each call run in a read-only or read-write transaction as its
 * annotation says. Saving a POS transaction through saveAndFire also tells LogicAccounting about
 * the payment, and savePostFpoForPosTransaction records a post entry pointing back to a stored
 * transaction.
 */
package com.peldatec.eve.modules.logic.accounting;

import com.peldatec.common.data.postransaction.POSTransactionDetails;
import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.transformers.sales.PaymentTransformer;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicPayment extends ImplController {
	@Autowired
	private LogicAccounting logicAccounting;

    @FbReadOnlyTransactional
	public boolean isPaymentInUse( int paymentMethodId ) {
		return getPOSTransactionRepository().isPaymentInUse(paymentMethodId);
	}

    @FbTransactional
	public void deletePaymentMethod(int paymentMethodId) {
		getPaymentMethodRepository().delete(paymentMethodId);
	}

    @FbReadOnlyTransactional
	public PaymentMethodFpo getPaymentMethod(String name) {
		return getPaymentMethodRepository().findByName(name);
	}

    @FbReadOnlyTransactional
	public PaymentMethodFpo getPaymentMethod(int paymentMethodId) {
		return getPaymentMethodRepository().findById(paymentMethodId);
	}

    @FbReadOnlyTransactional
	public List<PaymentMethodFpo> getPaymentMethods( boolean showInactive ) {
		return getPaymentMethodRepository().findAll(showInactive);
	}

    @FbTransactional
	public void savePaymentMethod(PaymentMethodFpo paymentMethodFpo) {
		getPaymentMethodRepository().save( paymentMethodFpo );
	}

    @FbTransactional
	public PosTransactionFpo saveAndFire(PosTransactionFpo posTransactionFpo) {
		PosTransactionFpo returnFpo = getPOSTransactionRepository().save( posTransactionFpo );
        // The event gets the id from the entity that save returned, so an id assigned during the
        // save is the one passed on.
        logicAccounting.onPaymentEvent( false, returnFpo.getId() );
		return returnFpo;
	}

    @FbReadOnlyTransactional
	public POSTransactionDetails getPOSTransaction( int soId ) {
		// The two lists run in parallel: paymentNames at a given index holds the method name for
		// the transaction at the same index.
		List<PosTransactionFpo> posTransactionFpoList = new ArrayList<>();
		List<String> paymentNames = new ArrayList<>();

        for (PaymentTransformer payment : getPOSTransactionRepository().findPosTransactionsBySoId(soId)) {
			// Fresh objects are filled from the transformer rows; the transaction's own id is not
			// copied, so only the listed fields are carried over.
			PosTransactionFpo posTransactionFpo = new PosTransactionFpo();
			posTransactionFpo.setDateTime(payment.getDateTime());
			posTransactionFpo.setSoId(payment.getSoId());
			posTransactionFpo.setPaymentMethodId(payment.getPaymentMethodId());
			posTransactionFpo.setAmount(payment.getAmount());
			posTransactionFpo.setChangeGiven(payment.getChangeGiven());
			posTransactionFpo.setInfo(payment.getInfo());
			posTransactionFpo.setConfirmation(payment.getConfirmation());
			posTransactionFpo.setTransactionId(payment.getTransactionId());
			posTransactionFpo.setAuthCode(payment.getAuthCode());
			posTransactionFpo.setMerchantActNum(payment.getMerchantActNum());
			posTransactionFpo.setExpDate(payment.getExpDate());
			posTransactionFpo.setDepositToAccountId(payment.getDepositToAccountId());
			posTransactionFpo.setUserId(payment.getUserId());
			posTransactionFpo.setCurrencyRate(payment.getCurrencyRate());
			posTransactionFpoList.add(posTransactionFpo);
			paymentNames.add(payment.getPaymentMethodName());
		}

		return new POSTransactionDetails(posTransactionFpoList, paymentNames);
	}

    @FbTransactional
	public void savePostFpoForPosTransaction(int id) {
		// The id must name a stored POS transaction, because its sales order id is read below.
		PosTransactionFpo posTransactionFpo = getPOSTransactionRepository().findById(id);
		PostFpo postFpo = new PostFpo();
		// The post starts as ENTERED against a sales order, and refId links it back to the POS
		// transaction.
		postFpo.setStatusId(PostStatusConst.ENTERED.getId());
		postFpo.setOrderTypeId(OrderTypeConst.SO.getId());
		postFpo.setOrderId(posTransactionFpo.getSoId());
		postFpo.setTypeId(40);
		postFpo.setRefId(id);
		getPostRepository().save(postFpo);
	}

}
