/*
 * Stores and removes customers' wallet payment profiles. Saving persists the wallet first, then
 * links its payment entry to the wallet's new id, while profiles with only a card on file go to
 * LogicCardOnFile. Deleting an entry first asks the active payment gateway, if any, to remove it,
 * then deletes the entry and the wallets left empty. deleteAll repeats that for each entry of the
 * active gateway, or clears both tables when no gateway is active.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbdata.payment.WalletPaymentFpo;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicWallet extends ImplController {

    private @Autowired LogicPaymentGateway logicPaymentGateway;
    private @Autowired LogicCardOnFile logicCardOnFile;

    @FbReadOnlyTransactional
    public WalletFpo getWallet(int customerId, String gatewayName) {
        return getWalletRepository().findByCustomerAndGateway(customerId, gatewayName);
    }

    @FbTransactional
    public void saveWalletProfile(PaymentProfile paymentProfile) {
        // The card gateways send their stored card in the same request; it is kept with the cards on file.
        if (paymentProfile.getWalletPaymentFpo() == null && paymentProfile.getCardOnFileFpo() != null) {
            logicCardOnFile.saveWalletProfile(paymentProfile);
            return;
        }
        // The wallet must be saved before the entry so its id exists to set on the entry below.
        WalletFpo walletFpo = getWalletRepository().save(paymentProfile.getWalletFpo());

        WalletPaymentFpo walletPaymentFpo = paymentProfile.getWalletPaymentFpo();
        walletPaymentFpo.setWalletId(walletFpo.getId());
        // This runs before the entry is saved, so whatever it sets on the entry is persisted with
        // it.
        attemptAutoMethods(walletPaymentFpo);

        getWalletPaymentRepository().save(walletPaymentFpo);
    }

    @FbReadOnlyTransactional
    public List<WalletPaymentFpo> getWalletPayments(WalletFpo walletFpo) {
        // A missing wallet gives an empty list, not null, so callers can iterate without a check.
        if (walletFpo == null) {
            return new ArrayList<>();
        }

        return getWalletPaymentRepository().findByWallet(walletFpo.getId());
    }

    @FbReadOnlyTransactional
    public List<WalletPaymentFpo> getAllWallets(PaymentGateway paymentGateway, int customerId) {
        return getWalletPaymentRepository().findAllByGatewayAndCustomer(paymentGateway.getName(), customerId);
    }

    @FbTransactional
    public void deleteWalletProfile(WalletPaymentFpo walletPaymentFpo) {
        // The wallet is loaded so the gateway gets a profile holding both the wallet and the
        // entry.
        WalletFpo walletFpo = getWalletRepository().findById(walletPaymentFpo.getWalletId());


        PaymentGateway paymentGateway = logicPaymentGateway.getPaymentGateway();

        // With no active gateway only the local rows go and nothing outside is told.
        if (paymentGateway != null) {
            paymentGateway.removeWalletPayment(new PaymentProfile(walletFpo, walletPaymentFpo));
        }

        getWalletPaymentRepository().delete(walletPaymentFpo);
        // This cleans up empty wallets for all customers, not only this payment's wallet.
        getWalletRepository().deleteAllWithoutChildren();
    }

    @FbTransactional
    public void deleteAll() {
        PaymentGateway paymentGateway = logicPaymentGateway.getPaymentGateway();

        if (paymentGateway != null) {
            List<WalletPaymentFpo> paymentList = getWalletPaymentRepository().findAllByGateway(paymentGateway.getName());

            for (WalletPaymentFpo walletPaymentFpo : paymentList) {
                // Each call also runs the empty-wallet cleanup, so a wallet goes once its last
                // entry is gone.
                deleteWalletProfile(walletPaymentFpo);
            }
        } else {
            // Entries are removed before the wallets their walletId points to.
            getWalletPaymentRepository().deleteAll();
            getWalletRepository().deleteAll();
        }
    }
}
