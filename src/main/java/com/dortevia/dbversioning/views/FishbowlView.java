/*
 * Subclasses supply a view name and a SELECT, and getCreateStatement joins them into one CREATE OR
 * REPLACE VIEW. inPartUom builds a shared SQL expression that converts order-line quantities into
 * the part's UOM.
 */
package com.dortevia.dbversioning.views;

/**
 * A database view of the company database, defined in code: its name and the SELECT it shows.
 * Every view the program reads has a subclass here with a public no-argument constructor; a new
 * database is given each of them through {@link #getCreateStatement()}.
 */
public abstract class FishbowlView {

    /**
     * @return the name of the view, in lower case
     */
    public abstract String getViewName();

    /**
     * @return the SELECT statement whose rows the view shows
     */
    public abstract String getSelectStatement();

    /**
     * @return the statement that creates the view, or replaces an older definition of it
     */
    public String getCreateStatement() {
        return "CREATE OR REPLACE VIEW " + getViewName() + " AS " + getSelectStatement();
    }

    /**
     * @return SQL that gives a quantity of an order line in the part's UOM: unchanged when the
     *         line uses the part's UOM, else converted through a conversion from the line's UOM to
     *         the part's (times multiply, divided by factor) or, failing that, one the other way
     *         round; a quantity without a conversion is taken as it is
     */
    protected static String inPartUom(String quantity, String itemUomId, String partUomId) {
        // The arguments are pasted in as SQL text, so they must be column expressions. Example: a
        // quantity of 3 on a line whose UOM has no direct conversion to the part's UOM, but that
        // has one from the part's UOM with multiply 1 and factor 12, gives 3 × 12 / 1 = 36. With
        // neither conversion the 3 stays as it is.
        return "(CASE WHEN " + itemUomId + " = " + partUomId + " THEN " + quantity
                + " ELSE " + quantity + " * COALESCE("
                + "(SELECT c.multiply / c.factor FROM uomconversion c WHERE c.fromUomId = " + itemUomId
                + " AND c.toUomId = " + partUomId + " LIMIT 1), "
                + "(SELECT c.factor / c.multiply FROM uomconversion c WHERE c.fromUomId = " + partUomId
                + " AND c.toUomId = " + itemUomId + " LIMIT 1), 1) END)";
    }
}
