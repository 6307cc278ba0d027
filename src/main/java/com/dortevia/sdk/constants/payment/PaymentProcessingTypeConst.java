/*
 * The five gateway operations, held by constant only, with no id or display name.
 */
package com.dortevia.sdk.constants.payment;

/**
 * What a payment gateway is asked to do with a card or bank payment.
 */
public enum PaymentProcessingTypeConst {
    SALE,
    AUTHORIZATION,
    CAPTURE,
    REFUND,
    VOID
}
