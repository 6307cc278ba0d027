/*
 * Makes the payment fields of POSTransactionFPO a JPA entity in the postransaction table and adds
 * nothing else.
 */
package com.dortevia.fbdata.sales;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A payment received on a sales order (cash, check, card through a payment gateway ...). A
 * negative amount is a refund.
 */
@Entity
@Table(name = "postransaction")
public class PosTransactionFpo extends POSTransactionFPO {

    private static final long serialVersionUID = 1L;
}
