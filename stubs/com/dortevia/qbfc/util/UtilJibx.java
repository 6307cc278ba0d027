/*
 * Stand-in for com.dortevia.qbfc.util.UtilJibx, the helper class of the qbXML message objects of
 * the QuickBooks desktop connector library, which no registry serves.
 */
package com.dortevia.qbfc.util;

import com.dortevia.qbfc.jibx.ItemLineAdd;
import com.dortevia.qbfc.jibx.ListFilter;
import com.dortevia.qbfc.jibx.itemreceipt.ItemReceiptAdd;

/**
 * Helpers for building qbXML requests.
 */
public final class UtilJibx {

    private UtilJibx() {
    }

    /**
     * Makes the list filter return only records whose name sorts at or after the given name, so a
     * query in chunks can go on from the last name of the previous chunk.
     */
    public static void addNameRangeFilter(ListFilter listFilter, String fromName) {
        listFilter.setFromName(fromName);
    }

    /**
     * Adds a new, empty item line after the item lines of the receipt and returns it for filling.
     */
    public static ItemLineAdd appendItemLineAdd(ItemReceiptAdd itemReceiptAdd) {
        ItemLineAdd itemLineAdd = new ItemLineAdd();
        itemReceiptAdd.addItemLineAdd(itemLineAdd);
        return itemLineAdd;
    }

    /**
     * Cuts the text to at most maxLength characters, the length a qbXML field allows. Null stays
     * null.
     */
    public static String limitString(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }
}
