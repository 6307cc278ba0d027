/*
 * Maps the customer table with every column inherited from CustomerFPO and none of its own.
 */
package com.dortevia.fbdata.customer;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A customer (table customer); the fields are kept by CustomerFPO.
 */
@Entity
@Table(name = "customer")
public class CustomerFpo extends CustomerFPO {

    private static final long serialVersionUID = 1L;
}
