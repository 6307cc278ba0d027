/*
 * Stand-in for com.dortevia.qbfc.jibx.customer.CustomerAdd, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.customer;

/**
 * A new customer.
 */
public class CustomerAdd extends CustomerBase {
}
