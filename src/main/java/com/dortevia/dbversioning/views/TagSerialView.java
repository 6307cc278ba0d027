/*
 * Gives the SQL view of serial numbers by tag, with one row per serial number joined to its serial
 * box and to the part tracking it belongs to. getViewName and getSelectStatement supply the view's
 * name and body.
 */
package com.dortevia.dbversioning.views;

/**
 * The serial numbers on the tags: each serial box of a tag with its numbers, one per serial
 * tracking of the part, and that tracking's definition.
 */
public class TagSerialView extends FishbowlView {

    @Override
    public String getViewName() {
        return "tagserialview";
    }

    @Override
    public String getSelectStatement() {
        // Inner joins leave out serial boxes that have no numbers, and numbers with no matching
        // tracking row. The aliases give each column its name in the view.
        return "SELECT sn.id AS serialNumId, s.id AS serialId, s.tagId AS tagId, s.committedFlag AS committedFlag,"
                + " sn.serialNum AS serialNum, pt.id AS partTrackingId, pt.name AS name, pt.abbr AS abbr,"
                + " pt.description AS description, pt.sortOrder AS sortOrder, pt.typeId AS typeId,"
                + " pt.activeFlag AS activeFlag"
                + " FROM serial s"
                + " JOIN serialnum sn ON sn.serialId = s.id"
                + " JOIN parttracking pt ON pt.id = sn.partTrackingId";
    }
}
