/*
 * Handles client calls for payment gateway setup, stored wallet payments and cards on file. Each
 * handler reads its input from the request event, makes one or two calls into the logic beans, and
 * returns a MSG_RESPONSE reply. The two list loaders first fetch the stored gateway and look up a
 * customer's entries only when a gateway exists. The save and delete handlers send back an empty
 * reply.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.payment.LogicCardOnFile;
import com.peldatec.eve.modules.logic.payment.LogicPaymentGateway;
import com.peldatec.eve.modules.logic.payment.LogicWallet;
import com.peldatec.eve.modules.logic.payment.PaymentGateway;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbdata.payment.WalletPaymentFpo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class PaymentGatewayModule extends BaseModule {

    @Autowired
    private LogicPaymentGateway logicPaymentGateway;

    @Autowired
    private LogicWallet logicWallet;

    @Autowired
    private LogicCardOnFile logicCardOnFile;

    public PaymentGatewayModule() {
        // Sets the module details that EVEModule reads; without them getModuleName would fail on a
        // null and getAccessList would return an empty array.
        this.setModuleDetails(Module.PAYMENT_GATEWAY);
    }

    /***************************************************************************************************************************************
     * WEBSOCKET METHODS
     **************************************************************************************************************************************/

    @ClientCalled(methodName = MethodConst.SETUP_GATEWAY)
    public EVEvent setupPaymentGateway(EVEvent request) {

        // The reply carries nothing back, so a client that wants the stored gateway after saving
        // must call loadPaymentGateway.
        PaymentGateway paymentGateway = request.getObject(KeyConst.PAYMENT_GATEWAY, PaymentGateway.class);

        this.logicPaymentGateway.savePaymentGateway(paymentGateway);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.REMOVE_GATEWAY)
    public EVEvent removePaymentGateway(EVEvent request) {

        // No id is read from the request; like getPaymentGateway, this works without any argument.
        this.logicPaymentGateway.removePaymentGateway();

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.LOAD_PAYMENT_GATEWAY)
    public EVEvent loadPaymentGateway(EVEvent request) {
        // Unlike the list loaders, this has no null check; whatever the logic returns is added
        // under KeyConst.PAYMENT_GATEWAY.
        PaymentGateway paymentGateway = this.logicPaymentGateway.getPaymentGateway();

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addObject(KeyConst.PAYMENT_GATEWAY, paymentGateway);

        return response;
    }

    @ClientCalled(methodName = MethodConst.LOAD_WALLET_PAYMENTS)
    public EVEvent loadWalletPayments(EVEvent request) {
        // The customer id is read even when no gateway exists, in which case it goes unused.
        int customerId = request.getInt(KeyConst.CUSTOMER_ID);
        PaymentGateway paymentGateway = this.logicPaymentGateway.getPaymentGateway();
        List<WalletPaymentFpo> walletPaymentList;

        // With no gateway, no wallet lookup is made and an empty list is sent, so the client still
        // finds a list under KeyConst.WALLET_PAYMENT.
        if (paymentGateway == null) {
            walletPaymentList = new ArrayList<>();
        } else {
            walletPaymentList = this.logicWallet.getAllWallets(paymentGateway, customerId);
        }

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addList(KeyConst.WALLET_PAYMENT, walletPaymentList);

        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_WALLET_PAYMENT)
    public EVEvent deleteWalletPayment(EVEvent request) {
        // The wallet payment is rebuilt from the request and passed on whole; the reply holds no
        // record.
        WalletPaymentFpo walletPayment = request.getObject(KeyConst.WALLET_PAYMENT, WalletPaymentFpo.class);

        this.logicWallet.deleteWalletProfile(walletPayment);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.LOAD_CARD_ON_FILE)
    public EVEvent loadCardOnFile(EVEvent request) {
        int customerId = request.getInt(KeyConst.CUSTOMER_ID);
        PaymentGateway paymentGateway = this.logicPaymentGateway.getPaymentGateway();
        List<CardOnFileFpo> cardOnFileList;

        // Cards are kept per gateway, so without a gateway there are none to show.
        if (paymentGateway == null) {
            cardOnFileList = new ArrayList<>();
        } else {
            cardOnFileList = this.logicCardOnFile.getAllCardsOnFile(paymentGateway, customerId);
        }

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addList(KeyConst.CARD_ON_FILE, cardOnFileList);

        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_CARD_ON_FILE)
    public EVEvent deleteCardOnFile(EVEvent request) {
        // As with wallet payments, the card comes from the request as the client sent it, and only
        // an empty reply goes back.
        CardOnFileFpo cardOnFile = request.getObject(KeyConst.CARD_ON_FILE, CardOnFileFpo.class);

        this.logicCardOnFile.deleteWalletProfile(cardOnFile);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }
}
