/*
 * The kinds a Xero address can have: post box, street or delivery.
 */
package com.dortevia.integration.xero.objects;

/**
 * The kind of a Xero address.
 */
public enum AddressType {
    POBOX,
    STREET,
    DELIVERY
}
