/*
 * Maps the paymentview database view as a read-only Hibernate entity with one row per payment
 * transaction, exposed through getters only. The order number, customer name and method name are
 * carried on the row itself, so no further lookup is needed to list them. Unlike NextOrderViewFpo,
 * no getter here replaces a null value.
 */
package com.dortevia.fbdata.views;

import com.peldatec.util.Money;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.annotations.Immutable;

/**
 * A row of the paymentview view: a payment received on a sales order, with the order, customer,
 * payment method and whether the payment has been posted to the accounting system (a
 * PostStatusConst id).
 */
@Entity
@Immutable
@Table(name = "paymentview")
public class PaymentViewFpo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by the payment transaction, so an order paid in two parts appears as two rows with the
     * same soId.
     */
    @Id
    private int posTransactionId;

    private int soId;

    @Column(length = 25)
    private String soNum;

    private int customerId;

    private String customerName;

    private Money amount;

    /**
     * TIMESTAMP keeps the time of day, so two payments on one day stay distinct and ordered.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateTime;

    private int paymentMethodId;

    /**
     * The name is held as text on the row, next to paymentMethodId and paymentTypeId.
     */
    private String methodName;

    /** The PaymentTypeConst id of the payment method. */
    private int paymentTypeId;

    /** The PostStatusConst id of the payment's posting. */
    private int postedStatus;

    public int getPosTransactionId() {
        return posTransactionId;
    }

    public int getSoId() {
        return soId;
    }

    public String getSoNum() {
        return soNum;
    }

    public int getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public Money getAmount() {
        return amount;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public int getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getMethodName() {
        return methodName;
    }

    public int getPaymentTypeId() {
        return paymentTypeId;
    }

    public int getPostedStatus() {
        return postedStatus;
    }
}
