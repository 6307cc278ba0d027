/*
 * Names the three online invoice payment options, each as a pair of flags saying whether card and
 * ACH payment are offered, with an id lookup that never returns null.
 */
package com.dortevia.sdk.constants.payment;

import com.dortevia.sdk.constants.FBConst;

/**
 * Which payment methods an online invoice offers, stored by id in a system property.
 */
public enum FishbowlPaymentsInvoicePaymentTypeConst implements FBConst {
    CREDIT_CARD_AND_ACH(10, "Credit Card and ACH", true, true),
    CREDIT_CARD(20, "Credit Card", true, false),
    ACH(30, "ACH", false, true);

    private final int id;
    private final String name;
    /**
     * Together with ach, decides what an invoice offers; no constant has both false, so at least
     * one method is always offered.
     */
    private final boolean creditCard;
    private final boolean ach;

    FishbowlPaymentsInvoicePaymentTypeConst(int id, String name, boolean creditCard, boolean ach) {
        this.id = id;
        this.name = name;
        this.creditCard = creditCard;
        this.ach = ach;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isCreditCard() {
        return creditCard;
    }

    public boolean isAch() {
        return ach;
    }

    /**
     * Returns the option with the given id; an id that is no option's (such as an unset property)
     * gives CREDIT_CARD_AND_ACH, so that both methods stay offered.
     */
    public static FishbowlPaymentsInvoicePaymentTypeConst getConst(int id) {
        for (FishbowlPaymentsInvoicePaymentTypeConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        // E.g. id 0 or 40 gives CREDIT_CARD_AND_ACH.
        return CREDIT_CARD_AND_ACH;
    }
}
