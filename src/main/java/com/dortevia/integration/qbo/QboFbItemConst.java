/*
 * Maps fixed negative ids to the names of QuickBooks items for non-product order lines.
 * getConstant turns an id from the item cache back into its item.
 */
package com.dortevia.integration.qbo;

/**
 * The items that the program keeps in QuickBooks Online for order lines that are no product:
 * discounts, miscellaneous sales and credits, associated prices and sales tax. Their ids stand in
 * for a product id in the item cache, so they are negative and never those of a product.
 */
public enum QboFbItemConst {
    MISC(-1, "Miscellaneous"),
    DISCOUNT(-2, "Discount"),
    ASSOC_PRICE(-3, "Associated Price"),
    SALES_TAX(-4, "Sales Tax");

    /**
     * The ids must stay distinct, because getConstant returns the first match.
     */
    private final int id;
    private final String name;

    QboFbItemConst(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the name of the item in QuickBooks Online
     */
    public String getName() {
        return name;
    }

    /**
     * @return the item with the id, or null when the id is none of theirs
     */
    public static QboFbItemConst getConstant(int id) {
        // Searches all four values in turn: -2 yields DISCOUNT, while 5 or 0 yields null.
        for (QboFbItemConst value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
