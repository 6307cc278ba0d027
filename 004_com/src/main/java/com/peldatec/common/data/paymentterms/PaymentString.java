/*
 * Builds a display string for a payment-terms record by choosing a MessageFormat pattern from the
 * terms type and from whether a discount and discount days are set. Types other than NET and MONTH
 * show only the type name.
 */
package com.peldatec.common.data.paymentterms;

import com.dortevia.fbdata.setup.PaymentTerms;

import java.text.MessageFormat;

public class PaymentString {
	private PaymentString() {
	}

	static public String getPaymentTermsString(PaymentTerms rec) {
		switch (rec.getType()) {
		case NET: {
			StringBuilder select = new StringBuilder();
			// Placeholders index this array: {0} is the discount, {1} the type name, {2} the net
			// days and {3} the discount days.
			Object values[] = { rec.getDiscount(), rec.getType().getName(), rec.getNetDays(), rec.getDiscountDays() };
			if (rec.getDiscount().isZero()) {
				return select.append(MessageFormat.format("{1} {2}", values)).toString();
			}
			if (rec.getDiscountDays() == 0) {
				return select.append(MessageFormat.format("{0} {1} {2}", values)).toString();
			}
			return select.append(MessageFormat.format("{0} {3} {1} {2}", values)).toString();
		}
		case MONTH: {
			StringBuilder select = new StringBuilder();
			// The indices differ from NET: {1} is net days and {2} is discount days, and none of
			// these patterns uses {3}.
			Object values[] = { rec.getDiscount(), rec.getNetDays(), rec.getDiscountDays(), rec.getNextMonth() };

			if (rec.getDiscount().isZero()) {
				return select.append(MessageFormat.format("Due the {1} of Month", values)).toString();
			}
			if (rec.getDiscountDays() == 0) {
				return select.append(MessageFormat.format("Due the {1} of Month", values)).toString();
			}
			return select.append(MessageFormat.format("{0} if by {2} due the {1} of Month", values)).toString();
		}
		default:
			return rec.getType().getName();
		}
	}
}
