/*
 * Stand-in for com.dortevia.qbfc.jibx.currency.CurrencyAddRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.currency;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a currency add.
 */
public class CurrencyAddRs extends ResponseBase {
}
