/*
 * Records sales order payments and payment methods through the payment viewer requests and checks
 * the postransaction and paymentmethod rows they leave. A payment points at its order through soId
 * and at its payment method through the method's id. Methods are therefore created first with
 * paymentMethod, which saves by name and reads the method back to learn its id. When a gateway is
 * set, deleting a card payment goes to the card processor client. CardConnectClient records the
 * requests it was sent, so the test can inspect them.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.postransaction.POSTransactionDetails;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.CardConnectGateway;
import com.peldatec.eve.modules.logic.payment.PaymentGatewayCredentials;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.dortevia.fbdata.accounting.PaymentSearch;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbdata.payment.WalletPaymentFpo;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbdata.accounting.PaymentMethodFpo;
import com.dortevia.integration.cardconnect.CardConnectClient;
import com.dortevia.sdk.constants.PaymentTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.SalesData.call;
import static com.peldatec.eve.modules.SalesData.ok;
import static com.peldatec.eve.modules.SalesData.unique;
import static com.peldatec.eve.modules.SalesData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The payment viewer (job 7.35) and the payments of a sales order (job 7.43) as the point of
 * sale screens record them.
 */
class PaymentViewerModuleTest {

    @Test
    void paymentMethodsAreSavedFoundAndDeleted() throws Exception {
        PaymentMethodFpo method = paymentMethod(unique("Voucher "), PaymentTypeConst.CHECK);
        List<PaymentMethodFpo> methods = ok(MethodConst.GET_PAYMENT_VIEWER_METHODS, request -> request.add(KeyConst.ACTIVE_FLAG, false))
                .getList(KeyConst.PAYMENT_METHOD, PaymentMethodFpo.class);
        assertTrue(methods.stream().anyMatch(m -> m.getId() == method.getId()));

        // A method with no payments can be deleted outright.
        ok(MethodConst.DELETE_PAYMENT_VIEWER_METHOD, request -> request.add(KeyConst.ID, method.getId()));
        assertEquals(0L, value("SELECT COUNT(*) FROM paymentmethod WHERE id = ?", method.getId()));
    }

    @Test
    void orderPaymentsAreRecordedSearchedAndAVoidGoesToTheProcessor() throws Exception {
        PaymentMethodFpo cash = paymentMethod(unique("Cash "), PaymentTypeConst.CASH);
        PaymentMethodFpo card = paymentMethod(unique("Card "), PaymentTypeConst.CREDIT_CARD);
        CustomerFpo customer = SalesData.customer(unique("Paying Customer "));
        SO so = SalesData.save(SalesData.order(customer, SalesData.stockedProduct(unique("PP"), 20.00, 5), 2), true);
        int soId = so.getSoFpo().getId();

        ArrayList<PosTransactionFpo> payments = new ArrayList<>(List.of(
                payment(soId, cash, "15.00", ""), payment(soId, card, "25.00", "RETREF-" + soId)));
        // The save drops the confirmation of a card payment, so the stored value is empty.
        payments.get(1).setConfirmation("visible only for other payment types");
        ok(MethodConst.SAVE_PAYMENTS, request -> request.addList(SOModule.KEY_POSTRANSACTION, payments));
        assertEquals(2L, value("SELECT COUNT(*) FROM postransaction WHERE soId = ?", soId));
        assertEquals("", value("SELECT confirmation FROM postransaction WHERE soId = ? AND paymentMethodId = ?", soId, card.getId()));

        POSTransactionDetails details = ok(MethodConst.GET_POSTTRANSACTION_DETAILS_PAYMENT_VIEWER, request -> request.add(KeyConst.SO_ID, soId))
                .getObject(KeyConst.POSTRANSACTION, POSTransactionDetails.class);
        assertEquals(2, details.getPosTransactionFpoList().size());
        // A method that payments use is refused with message type 201, and the method stays.
        assertEquals(201, call(MethodConst.DELETE_PAYMENT_VIEWER_METHOD, request -> request.add(KeyConst.ID, cash.getId())).getMessageType());

        EVEvent search = ok(MethodConst.SEARCH_PAYMENT_VIEWER, request -> {
            request.add(KeyConst.SO_NUM, so.getSoFpo().getNum());
            // Exact match on the order number, with a page large enough to hold both payments.
            request.add(KeyConst.SO_EXACT, true);
            request.add(KeyConst.RECORD_COUNT, 50);
        });
        List<PaymentSearch> found = search.getList(KeyConst.SEARCH_RESULTS, PaymentSearch.class);
        assertEquals(2, found.size());
        // The card payment is found by its amount, 25.00, which only it has.
        int cardPaymentId = found.stream().filter(p -> p.getAmount().equals(new Money("25.00"))).findFirst().orElseThrow().getId();

        EVEvent loaded = ok(MethodConst.LOAD_PAYMENT_VIEWER, request -> request.add(PaymentViewerModule.KEY_POS_TRANSACTION_ID, cardPaymentId));
        assertEquals(customer.getId(), loaded.getObject("customer", CustomerFpo.class).getId());
        // GET_PAYMENT_VIEWER takes the payment's id under TRANSACTION_ID and returns the payment
        // with the reference stored at save.
        assertEquals("RETREF-" + soId, ok(MethodConst.GET_PAYMENT_VIEWER, request -> request.add(KeyConst.TRANSACTION_ID, cardPaymentId))
                .getObject(KeyConst.POSTRANSACTION, PosTransactionFpo.class).getTransactionId());

        // with a card processor set up, deleting the card payment voids it there first; the
        // processor here refuses, so the payment stays
        CardConnectGateway gateway = new CardConnectGateway(new PaymentGatewayCredentials("api:secret", "MERCHANT-1", "processor.test"));
        // Setting up the gateway is what sends the delete of a card payment to the processor.
        ok(MethodConst.SETUP_GATEWAY, request -> request.addObject(KeyConst.PAYMENT_GATEWAY, gateway));
        try {
            // Clears requests recorded by earlier calls, so the single void can be counted.
            CardConnectClient.clearRequests();
            EVEvent refused = call(MethodConst.DELETE_PAYMENT_VIEWER, request -> {
                request.add(PaymentViewerModule.KEY_POS_TRANSACTION_ID, cardPaymentId);
                request.add(KeyConst.MERCHANT_ID, "MERCHANT-1");
            });
            // The processor's refusal comes back as message type 201, and the payment row stays.
            assertEquals(201, refused.getMessageType());
            List<Map<String, String>> sent = CardConnectClient.getRequests();
            assertEquals(1, sent.size());
            assertEquals("void", sent.get(0).get(CardConnectClient.OPERATION));
            // The void carries the stored transaction id as retref.
            assertEquals("RETREF-" + soId, sent.get(0).get("retref"));
            assertEquals(1L, value("SELECT COUNT(*) FROM postransaction WHERE id = ?", cardPaymentId));
        } finally {
            // Removes the gateway even when an assert fails, so other tests see no processor set
            // up.
            ok(MethodConst.REMOVE_GATEWAY, request -> { });
        }

        int cashPaymentId = found.stream().filter(p -> p.getAmount().equals(new Money("15.00"))).findFirst().orElseThrow().getId();
        // With no gateway set and a cash payment, the row is deleted directly.
        ok(MethodConst.DELETE_PAYMENT_VIEWER, request -> request.add(PaymentViewerModule.KEY_POS_TRANSACTION_ID, cashPaymentId));
        assertEquals(0L, value("SELECT COUNT(*) FROM postransaction WHERE id = ?", cashPaymentId));
    }

    @Test
    void storedCardsOfAllCustomersAreDeleted() throws Exception {
        CustomerFpo customer = SalesData.customer(unique("Card Customer "));
        WalletPaymentFpo card = new WalletPaymentFpo();
        card.setGatewayPaymentId("PROFILE-9/1");
        card.setInfo("Visa - 1111");
        card.setExpDate(new Date());
        ok(MethodConst.SAVE_CUSTOMER_WALLET, request -> request.addObject(KeyConst.PAYMENT_PROFILE,
                new PaymentProfile(new WalletFpo(CardConnectGateway.NAME, "PROFILE-9", customer.getId()), card)));
        assertEquals(1, ok(MethodConst.GET_CUSTOMER_WALLET_PAYMENTS, request -> {
            request.add(KeyConst.CUSTOMER_ID, customer.getId());
            request.add(KeyConst.PAYMENT_GATEWAY, CardConnectGateway.NAME);
        }).getList(KeyConst.WALLET_PAYMENT, WalletPaymentFpo.class).size());

        // Clears the stored cards of every customer, not only this one. Afterwards this customer's
        // wallet and every walletpayment row are gone, including stored payments saved by any
        // other test in the same database.
        ok(MethodConst.DELETE_ALL_CC_NUMBERS_PAYMENT_VIEWER, request -> { });
        assertEquals(0L, value("SELECT COUNT(*) FROM wallet WHERE customerId = ?", customer.getId()));
        assertEquals(0L, value("SELECT COUNT(*) FROM walletpayment"));
    }

    /**
     * Saves the method, then reads it back by name to get its database id, so names must differ
     * between calls, which unique provides.
     */
    private static PaymentMethodFpo paymentMethod(String name, PaymentTypeConst type) throws Exception {
        PaymentMethodFpo method = new PaymentMethodFpo();
        method.setName(name);
        method.setTypeId(type.getId());
        ok(MethodConst.SAVE_PAYMENT_VIEWER_METHOD, request -> request.addObject(KeyConst.PAYMENT_METHOD, method));
        return ok(MethodConst.GET_PAYMENT_VIEWER_METHOD, request -> request.add(KeyConst.PAYMENT_METHOD_NAME, name))
                .getObject(KeyConst.PAYMENT_METHOD, PaymentMethodFpo.class);
    }

    /**
     * Builds an unsaved payment for the order, dated now, with the amount parsed from text into
     * Money.
     */
    private static PosTransactionFpo payment(int soId, PaymentMethodFpo method, String amount, String transactionId) {
        PosTransactionFpo payment = new PosTransactionFpo();
        payment.setSoId(soId);
        payment.setPaymentMethodId(method.getId());
        payment.setAmount(new Money(amount));
        payment.setTransactionId(transactionId);
        payment.setDateTime(new Date());
        return payment;
    }
}
