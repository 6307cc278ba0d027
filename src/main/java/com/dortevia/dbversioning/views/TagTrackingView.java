/*
 * Defines a view that merges the four typed tracking tables into one text column per tag and
 * tracking, so callers read every non-serial value the same way.
 */
package com.dortevia.dbversioning.views;

/**
 * The tracking values of the tags other than serial numbers, each as text: text values as they
 * are, dates as "yyyy-MM-dd HH:mm:ss", decimals and integers as their number. The dates and
 * numbers are made text by DATE_FORMAT and CONCAT, whose results take the collation of the text
 * column, so the view works whatever collation the database was made with.
 */
public class TagTrackingView extends FishbowlView {

    @Override
    public String getViewName() {
        return "tagtrackingview";
    }

    @Override
    public String getSelectStatement() {
        // Column names come only from the first SELECT, and the other three line up by position,
        // so their columns must stay in the order tagId, partTrackingId, info. UNION ALL keeps
        // duplicate rows rather than removing them.
        return "SELECT t.tagId AS tagId, t.partTrackingId AS partTrackingId, t.info AS info FROM trackingtext t"
                + " UNION ALL SELECT d.tagId, d.partTrackingId, DATE_FORMAT(d.info, '%Y-%m-%d %H:%i:%s') FROM trackingdate d"
                + " UNION ALL SELECT n.tagId, n.partTrackingId, CONCAT(n.info) FROM trackingdecimal n"
                + " UNION ALL SELECT i.tagId, i.partTrackingId, CONCAT(i.info) FROM trackinginteger i";
    }
}
