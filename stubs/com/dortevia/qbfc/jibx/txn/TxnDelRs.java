/*
 * Stand-in for com.dortevia.qbfc.jibx.txn.TxnDelRs, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx.txn;

import com.dortevia.qbfc.jibx.base.ResponseBase;

/**
 * The answer to a transaction delete.
 */
public class TxnDelRs extends ResponseBase {
}
