/*
 * Serves the payment screens: it loads one POS transaction with its sales order, customer and post
 * record, fetches a single transaction, deletes one, and pages through a search of payment views.
 * Reads run in read-only transactions. Deletion runs in a writable one and, after removing the
 * transaction and its unposted post record, asks the configured payment gateway to void the
 * charge. Post records are found by type code 40 together with the transaction id and the sales
 * order, and loadTransaction and deleteTransaction use the same lookup.
 */
package com.peldatec.eve.modules.logic.accounting;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.payment.LogicPaymentGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.PaymentSearch;
import com.dortevia.fbdata.accounting.PaymentSearchImpl;
import com.dortevia.fbdata.accounting.PostFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.views.PaymentViewFpo;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.sdk.constants.PostStatusConst;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicPaymentViewer extends ImplController
{
    @Autowired
    private LogicPayment logicPayment;
    @Autowired
    private LogicPaymentGateway logicPaymentGateway;

    @FbReadOnlyTransactional
    public Map<String, Object> loadTransaction(int transId)
    {
        PosTransactionFpo transactionFpo = getPosTransactionRepository().findById(transId);
        // For card-type payment methods the confirmation on the returned transaction is blanked
        // before it goes into the map; other methods keep it.
        if (logicPayment.getPaymentMethod(transactionFpo.getPaymentMethodId()).isCreditCardType())
            transactionFpo.setConfirmation("");
        SalesOrderFpo soFpo = getSoRepository().findById(transactionFpo.getSoId());
        CustomerFpo customerFpo = getCustomerRepository().findById(soFpo.getCustomerId());
        // The post record can come back null, and it is then stored under "post record" as null.
        PostFpo postFpo = getPostRepository().findByTypeRefOrder(40, transId, OrderTypeConst.SO.getId(), soFpo.getId());

        Map<String, Object> retValues = new HashMap<>();
        retValues.put("customer", customerFpo);
        retValues.put(KeyConst.SO_RECORD.getString(), soFpo);
        retValues.put("pos record", transactionFpo);
        retValues.put("post record", postFpo);
        return retValues;
    }

    @FbReadOnlyTransactional
    public PosTransactionFpo getPosTransaction(int transactionId)
    {
        return getPosTransactionRepository().findById(transactionId);
    }

    @FbTransactional
    public void deleteTransaction(int transactionId, String merchantId) throws FBException
    {
        PosTransactionFpo transactionFpo = getPosTransactionRepository().findById(transactionId);
        // The sales order id is read before the delete because it is needed for the post lookup
        // and for loading the order handed to the gateway.
        int soId = transactionFpo.getSoId();
        // The transaction is deleted before the post record is checked, so a missing or
        // already-posted post record raises FBException after that delete has been issued.
        getPosTransactionRepository().delete(transactionFpo);
        PostFpo postFpo = getPostRepository().findByTypeRefOrder(40, transactionId, OrderTypeConst.SO.getId(), soId);
        if (postFpo == null)
            throw new FBException("Missing Post record.");
        if (postFpo.getStatusId() == PostStatusConst.POSTED.getId())
            throw new FBException("Transaction already posted to the accounting system.");
        getPostRepository().delete(postFpo);
        PaymentGateway paymentGateway = logicPaymentGateway.getPaymentGateway();
        // A void is only sent when the transaction has a non-empty gateway transaction id and a
        // gateway is configured.
        if (!Util.isEmpty(transactionFpo.getTransactionId()) && paymentGateway != null)
            paymentGateway.processCreditCard(null, transactionFpo.getTransactionId(), merchantId, PaymentProcessingTypeConst.VOID, LogicSalesOrder.loadSO(soId, getEveModule()));
    }

    /**
     * Note the parameter order: endDate comes before startDate here, while the repository receives
     * startDate and then endDate. start and count page the results, and exactSoNum is passed
     * through to control how soNum is matched.
     */
    @FbReadOnlyTransactional
    public SearchResults<PaymentSearch> transactionSearch(Money lowerAmount, Money upperAmount, Integer customerId, Date endDate, Date startDate,
                                                          Integer posted, String soNum, Integer type, int start, int count, boolean exactSoNum)
    {
        SearchResultsTransformer<PaymentViewFpo> posTransactionData = getPaymentViewRepository().createPaymentSearch(lowerAmount, upperAmount, customerId, startDate, endDate,
                posted, soNum, type, exactSoNum, start, count);
        List<PaymentSearch> searchResults = new ArrayList<>();
        for (PaymentViewFpo paymentView : posTransactionData.getResultList())
        {
            PaymentSearch search = new PaymentSearchImpl();
            search.setId(paymentView.getPosTransactionId());
            search.setAmount(paymentView.getAmount());
            search.setCustomerName(paymentView.getCustomerName());
            search.setDate(paymentView.getDateTime());
            search.setSoNum(paymentView.getSoNum());
            // The stored posted-status value is turned back into its PostStatusConst constant.
            search.setStatus(PostStatusConst.getConstant(paymentView.getPostedStatus()));
            search.setMethodName(paymentView.getMethodName());
            searchResults.add(search);
        }
        // The reported count comes from the transformer, not from the size of this list.
        return new SearchResults<>(posTransactionData.getCount(), searchResults);
    }
}
