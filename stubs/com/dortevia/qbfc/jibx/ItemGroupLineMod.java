/*
 * Stand-in for com.dortevia.qbfc.jibx.ItemGroupLineMod, one of the qbXML message objects of the
 * QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.jibx;

/**
 * A group line of a modified transaction.
 */
public class ItemGroupLineMod {
}
