/*
 * Read-only contract for a payment method, giving its id, name and type id plus a yes-or-no test
 * for card payments.
 */
package com.dortevia.fbdata.accounting;

/**
 * A way of paying (cash, check, a card type ...) as the payment imports and exports read it.
 */
public interface PaymentMethod {

    int getId();

    String getName();

    /**
     * @return the id of the method's PaymentTypeConst
     */
    int getTypeId();

    /**
     * @return true when payments of this method are card payments
     */
    boolean isCreditCardType();
}
