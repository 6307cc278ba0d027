/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorAdd, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

/**
 * A new vendor.
 */
public class VendorAdd extends VendorBase {
}
