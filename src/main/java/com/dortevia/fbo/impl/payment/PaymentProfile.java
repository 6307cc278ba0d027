/*
 * Pairs a customer's wallet with one stored payment source, either a card on file or a wallet
 * payment, and the constructor used decides which. The other source stays null, so a reader tells
 * the kind by which getter returns non-null.
 */
package com.dortevia.fbo.impl.payment;

import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbdata.payment.WalletPaymentFpo;

import java.io.Serializable;

/**
 * A customer's stored payment method at a gateway: the customer's wallet with either a card on
 * file or a wallet payment (e.g. a bank account).
 */
public class PaymentProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Default serialization needs every non-null object referenced here to be Serializable itself,
     * or writing this profile throws NotSerializableException.
     */
    private WalletFpo walletFpo;
    private CardOnFileFpo cardOnFileFpo;
    private WalletPaymentFpo walletPaymentFpo;

    /**
     * Card variant: walletPaymentFpo stays null.
     */
    public PaymentProfile(WalletFpo walletFpo, CardOnFileFpo cardOnFileFpo) {
        this.walletFpo = walletFpo;
        this.cardOnFileFpo = cardOnFileFpo;
    }

    /**
     * Wallet-payment variant: cardOnFileFpo stays null.
     */
    public PaymentProfile(WalletFpo walletFpo, WalletPaymentFpo walletPaymentFpo) {
        this.walletFpo = walletFpo;
        this.walletPaymentFpo = walletPaymentFpo;
    }

    public WalletFpo getWalletFpo() {
        return walletFpo;
    }

    public void setWalletFpo(WalletFpo walletFpo) {
        this.walletFpo = walletFpo;
    }

    public CardOnFileFpo getCardOnFileFpo() {
        return cardOnFileFpo;
    }

    public void setCardOnFileFpo(CardOnFileFpo cardOnFileFpo) {
        this.cardOnFileFpo = cardOnFileFpo;
    }

    public WalletPaymentFpo getWalletPaymentFpo() {
        return walletPaymentFpo;
    }

    public void setWalletPaymentFpo(WalletPaymentFpo walletPaymentFpo) {
        this.walletPaymentFpo = walletPaymentFpo;
    }
}
