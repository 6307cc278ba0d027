/*
 * Groups the serial numbers of one unit and finds the one for a given part tracking by a linear
 * scan of its list.
 */
package com.dortevia.rest.data.tracking;

import java.io.Serializable;
import java.util.List;

/**
 * The serial numbers of one unit: one number for each serial tracking of the part.
 */
public class SerialNumberRest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * May be null or hold null entries; the lookup below allows for both.
     */
    private List<NumberRest> numberList;

    public List<NumberRest> getNumberList() {
        return numberList;
    }

    public void setNumberList(List<NumberRest> numberList) {
        this.numberList = numberList;
    }

    /**
     * @return the number for the given part tracking, or null when the unit has none for it
     */
    public NumberRest getNumberRest(int partTrackingId) {
        // A unit with no list at all answers null, the same as a list without a match.
        if (numberList == null) {
            return null;
        }
        // Scans in list order and returns the first match, so among duplicate ids a later entry is
        // never returned. With ids 3 and 5 in the list, asking for 5 returns the second entry.
        for (NumberRest numberRest : numberList) {
            if (numberRest != null && numberRest.getPartTrackingId() == partTrackingId) {
                return numberRest;
            }
        }
        return null;
    }
}
