/*
 * Adds only the entity and paymentterms table mapping to PaymentTermsFPO. No code here works out a
 * due date or a discount, so this class does not enforce the NET and MONTH rules described below.
 */
package com.dortevia.fbdata.setup;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * Payment terms of orders and customers. For NET terms (PaymentTermsTypeConst) payment is due net
 * days after the order, with the discount given when paid within the discount days. For MONTH terms
 * the net days and discount days are days of the month, and nextMonth is the number of days before
 * the due day within which the payment moves to the next month. One active term may be the
 * default; read-only terms cannot be deleted.
 */
@Entity
@Table(name = "paymentterms")
public class PaymentTermsFpo extends PaymentTermsFPO {

    private static final long serialVersionUID = 1L;
}
