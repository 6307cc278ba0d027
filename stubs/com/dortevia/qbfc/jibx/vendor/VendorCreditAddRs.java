/*
 * Stand-in for com.dortevia.qbfc.jibx.vendor.VendorCreditAddRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.vendor;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a vendor credit add.
 */
public class VendorCreditAddRs extends ResponseBase {
}
