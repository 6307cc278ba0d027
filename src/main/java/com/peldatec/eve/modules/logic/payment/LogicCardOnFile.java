package com.peldatec.eve.modules.logic.payment;

import com.peldatec.eve.modules.ImplController;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicCardOnFile extends ImplController {

    @Autowired
    private LogicPaymentGateway logicPaymentGateway;

    @FbReadOnlyTransactional
    public WalletFpo getWallet(int customerId, String gatewayName) {
        return getWalletRepository().findByCustomerAndGateway(customerId, gatewayName);
    }

    /**
     * Save the customer's payment and contact info wallet along with their payment profile id.  If it is their first
     * time, we may need to save their contact info to the wallet.  Otherwise it may just require saving the payment
     * info.
     *
     * @param paymentProfile The payment profile data to save to the wallet.
     */
    @FbTransactional
    public void saveWalletProfile(PaymentProfile paymentProfile) {
        // The wallet is saved first so that a new wallet has an id before the card references it.
        WalletFpo walletFpo = getWalletRepository().save((FBData) paymentProfile.getWalletFpo());
        CardOnFileFpo cardOnFileFpo = paymentProfile.getCardOnFileFpo();
        cardOnFileFpo.setWalletId(walletFpo.getId());
        // Runs the auto methods on the card before it is persisted.
        super.attemptAutoMethods((FBData) cardOnFileFpo);
        getCardOnFileRepository().save((FBData) cardOnFileFpo);
    }

    /**
     * Gets all payment profiles for the wallet.
     *
     * @param walletFpo The wallet to get profiles for.
     * @return The list of payment profiles.
     */
    @FbReadOnlyTransactional
    public List<CardOnFileFpo> getCardsOnFile(WalletFpo walletFpo) {
        // A null wallet yields an empty list, for customers with no saved wallet.
        if (walletFpo == null) {
            return new ArrayList<>();
        }
        return getCardOnFileRepository().findByWallet(walletFpo.getId());
    }

    @FbReadOnlyTransactional
    public List<CardOnFileFpo> getAllCardsOnFile(PaymentGateway paymentGateway, int customerId) {
        return getCardOnFileRepository().findAllByGatewayAndCustomer(paymentGateway.getName(), customerId);
    }

    /**
     * Deletes the card on file and any wallets left without cards.
     */
    @FbTransactional
    public void deleteWalletProfile(CardOnFileFpo cardOnFileFpo) {
        WalletFpo walletFpo = getWalletRepository().findById(cardOnFileFpo.getWalletId());
        PaymentGateway paymentGateway = logicPaymentGateway.getPaymentGateway();
        if (paymentGateway != null) {
            paymentGateway.removeCardOnFile(new PaymentProfile(walletFpo, cardOnFileFpo));
        }
        getCardOnFileRepository().delete((FBData) cardOnFileFpo);
        // Removes every wallet left without cards, not just this card's wallet.
        getWalletRepository().deleteAllWithoutChildren();
    }

    /**
     * Deletes all saved cards on file, also at the current payment gateway when one is set.
     */
    @FbTransactional
    public void deleteAll() {
        PaymentGateway paymentGateway = logicPaymentGateway.getPaymentGateway();
        // Only cards of the current gateway are removed, both remotely and locally. Without a
        // gateway, every local card and wallet is cleared, whatever gateway they belong to.
        if (paymentGateway != null) {
            List<CardOnFileFpo> paymentList = getCardOnFileRepository().findAllByGateway(paymentGateway.getName());
            for (CardOnFileFpo cardOnFileFpo : paymentList) {
                this.deleteWalletProfile(cardOnFileFpo);
            }
        } else {
            // Delete all just from the database.
            getCardOnFileRepository().deleteAll();
            getWalletRepository().deleteAll();
        }
    }
}
