/*
 * Turns a PaymentTerms entry into a short display label chosen by its type. NET and MONTH terms
 * are built with MessageFormat from the discount, day counts and type name, while any other type
 * yields only the type name.
 */
package com.peldatec.common.data.paymentterms;

import com.dortevia.fbo.impl.setup.PaymentTerms;

import java.text.MessageFormat;

/**
 * Builds a String representation of payment terms.
 */
public class PaymentString {
    /**
     * C'tor.
     */
    private PaymentString() {
        // Private, so the class is used only through its static method.
        super();
    }

    /**
     * Returns a String representation of a PaymentTerms entry.
     * @param paymentTerms   The PaymentTerms entry.
     * @return The String representation.
     */
    public static String getPaymentTermsString(PaymentTerms paymentTerms) {
        // Switching on a null type, or passing a null paymentTerms, throws NullPointerException.
        switch (paymentTerms.getType()) {
            case NET:
                {
                    StringBuilder select = new StringBuilder();

                    // Pattern indices map as {0} discount, {1} type name, {2} net days, {3}
                    // discount days; a zero discount with name Net and 30 net days gives "Net 30".
                    Object[] values = new Object[]{
                            paymentTerms.getDiscount(),
                            paymentTerms.getType().getName(),
                            paymentTerms.getNetDays(),
                            paymentTerms.getDiscountDays(),
                    };

                    if (paymentTerms.getDiscount().isZero()) {
                        return select.append(MessageFormat.format("{1} {2}", values)).toString();
                    } else {
                        // With a discount but no discount days, {3} is left out of the text.
                        if (paymentTerms.getDiscountDays().intValue() == 0) {
                            return select.append(MessageFormat.format("{0} {1} {2}", values)).toString();
                        } else {
                            return select.append(MessageFormat.format("{0} {3} {1} {2}", values)).toString();
                        }
                    }
                }

            case MONTH: {
                StringBuilder select = new StringBuilder();

                // Here {1} is the net days, read as the day of the month, and {2} the discount
                // days.
                Object[] values = new Object[]{
                        paymentTerms.getDiscount(),
                        paymentTerms.getNetDays(),
                        paymentTerms.getDiscountDays(),
                        paymentTerms.getNextMonth()
                };

                if (paymentTerms.getDiscount().isZero()) {
                    return select.append(MessageFormat.format("Due the {1} of Month", values)).toString();
                } else {
                    // Same text as the zero-discount case, so the discount appears only when
                    // discount days are nonzero.
                    if (paymentTerms.getDiscountDays().intValue() == 0) {
                        return select.append(MessageFormat.format("Due the {1} of Month", values)).toString();
                    } else {
                        return select.append(MessageFormat.format("{0} if by {2} due the {1} of Month", values)).toString();
                    }
                }
            }

            default:
                return paymentTerms.getType().getName();
        }
    }
}
