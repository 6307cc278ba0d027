/*
 * Stand-in for com.dortevia.qbfc.jibx.currency.CurrencyModRs, one of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.currency;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a currency modify.
 */
public class CurrencyModRs extends ResponseBase {
}
