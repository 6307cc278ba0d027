/*
 * Stand-in for com.dortevia.qbfc.jibx.base.RequestBase, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves. It is the common type of every
 * request a qbXML message carries.
 */
package com.dortevia.qbfc.jibx.base;

/**
 * One request of a qbXML message (an *AddRq, *ModRq, *QueryRq or TxnDelRq element). A message
 * holds its requests in the order they were added, and QuickBooks answers them in that order.
 */
public abstract class RequestBase {
}
