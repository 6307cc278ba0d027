/*
 * Holds the tracking values of something tracked as a list of items, with at most one item per
 * part tracking and a single serial item shared by all serial part trackings. addTrackingItem,
 * through indexOf, enforces this by replacing an existing item instead of adding a duplicate. The
 * read helpers pick items by type or flag, and every serial method works through that one serial
 * item, creating it when serial numbers first arrive. Compatibility and the encoding both rest on
 * commonValues and encodeValue, which turn non-serial values into text that does not depend on the
 * locale. Blank and missing values count as the same. The display text orders values by the part
 * tracking's sort order.
 */
package com.dortevia.fbo.impl.tracking;

import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The {@link Tracking} held as a list of items; it travels to clients by serialization.
 */
public class TrackingImpl implements Tracking {

    private static final long serialVersionUID = 1L;

    /**
     * Kept free of nulls by the setter and by addTrackingItem, so the loops below call methods on
     * each item without a check.
     */
    private ArrayList<TrackingItem> trackingItemList = new ArrayList<>();

    @Override
    public ArrayList<TrackingItem> getTrackingItemList() {
        return trackingItemList;
    }

    @Override
    public void setTrackingItemList(List<TrackingItem> trackingItemList) {
        // A fresh list is always built, so the caller's list is never shared; nulls are dropped,
        // but duplicates in the given list are kept as they are, unlike with addTrackingItem.
        this.trackingItemList = new ArrayList<>();
        if (trackingItemList != null) {
            for (TrackingItem trackingItem : trackingItemList) {
                if (trackingItem != null) {
                    this.trackingItemList.add(trackingItem);
                }
            }
        }
    }

    @Override
    public void addTrackingItem(TrackingItem trackingItem) {
        if (trackingItem == null) {
            return;
        }
        // If the list holds lot item 3 with "A" and a lot item 3 with "B" is added, "B" takes the
        // same position, so the order of the list is kept.
        int index = indexOf(trackingItem);
        if (index >= 0) {
            trackingItemList.set(index, trackingItem);
        } else {
            trackingItemList.add(trackingItem);
        }
    }

    @Override
    public void replaceTrackingItems(List<TrackingItem> trackingItems) {
        if (trackingItems == null) {
            return;
        }
        for (TrackingItem trackingItem : trackingItems) {
            // This merges: items whose part tracking is not in the given list stay as they were.
            addTrackingItem(trackingItem);
        }
    }

    /**
     * The position of the item that the given item stands in for: the serial item for serial
     * numbers (all serial part trackings share one item), else the item of the same part tracking.
     */
    private int indexOf(TrackingItem trackingItem) {
        boolean serial = trackingItem.getPartTrackingType() == PartTrackingTypeConst.SERIAL_NUM;
        for (int i = 0; i < trackingItemList.size(); i++) {
            TrackingItem item = trackingItemList.get(i);
            if (serial) {
                if (item.getPartTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                    return i;
                }
            } else if (item.getPartTrackingID() == trackingItem.getPartTrackingID()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public TrackingItem getTrackingItem(int partTrackingId) {
        // Returns the first item with this id, or null; since the serial item is found by type
        // elsewhere, searching by a serial tracking id finds it only when the ids agree.
        for (TrackingItem trackingItem : trackingItemList) {
            if (trackingItem.getPartTrackingID() == partTrackingId) {
                return trackingItem;
            }
        }
        return null;
    }

    @Override
    public ArrayList<PartTracking> getPartTrackingList(boolean activeOnly) {
        ArrayList<PartTracking> partTrackingList = new ArrayList<>();
        for (TrackingItem trackingItem : trackingItemList) {
            PartTracking partTracking = trackingItem.getPartTracking();
            // With activeOnly false, inactive trackings are included; items without a part
            // tracking are always skipped.
            if (partTracking != null && (!activeOnly || partTracking.isActive())) {
                partTrackingList.add(partTracking);
            }
        }
        return partTrackingList;
    }

    @Override
    public ArrayList<TrackingItem> getExpirationDateItems() {
        ArrayList<TrackingItem> expirationItems = new ArrayList<>();
        for (TrackingItem trackingItem : trackingItemList) {
            // Only expiry items whose value really is a Date are returned, so a blank expiry is
            // left out.
            if (trackingItem.getPartTrackingType() == PartTrackingTypeConst.DATE_EXPIRE && trackingItem.getTracking() instanceof Date) {
                expirationItems.add(trackingItem);
            }
        }
        return expirationItems;
    }

    @Override
    public ArrayList<TrackingItem> getCommonTrackingItems() {
        ArrayList<TrackingItem> commonItems = new ArrayList<>();
        for (TrackingItem trackingItem : trackingItemList) {
            if (trackingItem.getPartTrackingType() != PartTrackingTypeConst.SERIAL_NUM) {
                // Callers get what TrackingItem.clone returns rather than the stored items.
                commonItems.add(trackingItem.clone());
            }
        }
        return commonItems;
    }

    @Override
    public TrackingItem getPrimaryTrackingItem() {
        for (TrackingItem trackingItem : trackingItemList) {
            // If several part trackings are flagged primary, the first in list order wins.
            if (trackingItem.getPartTracking() != null && trackingItem.getPartTracking().isPrimary()) {
                return trackingItem;
            }
        }
        return null;
    }

    @Override
    public TrackingItem getSerialTracking() {
        for (TrackingItem trackingItem : trackingItemList) {
            if (trackingItem.getPartTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                return trackingItem;
            }
        }
        return null;
    }

    @Override
    public ArrayList<SerialBox> getSerialList() {
        TrackingItem serialTracking = getSerialTracking();
        // Without a serial item this is a new empty list, never null.
        return serialTracking == null ? new ArrayList<>() : serialTracking.getSerialList();
    }

    @Override
    public ArrayList<SerialBox> getUncommittedSerialList() {
        ArrayList<SerialBox> uncommittedList = new ArrayList<>();
        for (SerialBox serialBox : getSerialList()) {
            if (!serialBox.isCommitted()) {
                uncommittedList.add(serialBox);
            }
        }
        return uncommittedList;
    }

    @Override
    public void setSerialList(Quantity quantity, List<SerialBox> serialList) {
        TrackingItem serialTracking = getSerialTracking();
        // When no serial item exists yet, one is made from the part tracking of the first serial
        // number supplied; if none carries a part tracking, for example an empty list, nothing is
        // stored and the call does nothing.
        if (serialTracking == null) {
            PartTracking partTracking = findSerialPartTracking(serialList);
            if (partTracking == null) {
                return;
            }
            serialTracking = new TrackingItemImpl();
            serialTracking.setPartTracking(partTracking);
            trackingItemList.add(serialTracking);
        }
        serialTracking.setSerialList(quantity, serialList);
    }

    /**
     * The part tracking of the first serial number in the boxes; null when they hold none.
     */
    private static PartTracking findSerialPartTracking(List<SerialBox> serialList) {
        if (serialList == null) {
            return null;
        }
        for (SerialBox serialBox : serialList) {
            // Null boxes are passed over, so they cannot stop the search.
            if (serialBox == null) {
                continue;
            }
            for (SerialNum serialNum : serialBox.getSerialList()) {
                if (serialNum.getPartTracking() != null) {
                    return serialNum.getPartTracking();
                }
            }
        }
        return null;
    }

    @Override
    public Tracking limitSerialNumbers(Quantity quantity, List<SerialBox> excludedSerialList) throws FBException {
        // The cut list is set on the clone's serial item, and the clone is what is returned.
        Tracking limited = clone();
        TrackingItem serialTracking = limited.getSerialTracking();
        if (serialTracking == null) {
            return limited;
        }
        // Fractions round up, so 2.5 asks for 3 boxes; a null quantity asks for 0, which leaves
        // the result with an empty serial list.
        int needed = quantity == null ? 0 : quantity.roundUp().intValue();
        ArrayList<SerialBox> serialList = new ArrayList<>();
        for (SerialBox serialBox : serialTracking.getSerialList()) {
            if (serialList.size() >= needed) {
                break;
            }
            // contains uses SerialBox equality by content, so an excluded box matches even when it
            // is a different object carrying the same numbers.
            if (serialBox.isCommitted() || (excludedSerialList != null && excludedSerialList.contains(serialBox))) {
                continue;
            }
            serialList.add(serialBox);
        }
        // If 3 are needed but only 2 boxes are neither committed nor excluded, this throws with
        // "Only 2 of the 3".
        if (serialList.size() < needed) {
            throw new FBException("Only " + serialList.size() + " of the " + needed
                    + " serial numbers needed are not committed or already used.");
        }
        // Exactly the needed number of boxes is stored, with the quantity set to match.
        serialTracking.setSerialList(new Quantity(serialList.size()), serialList);
        return limited;
    }

    @Override
    public boolean hasTrackingItem() {
        // True as soon as any item exists, even if all its values are blank; isTrackingSomething
        // checks the values.
        return !trackingItemList.isEmpty();
    }

    @Override
    public boolean isTrackingSomething() {
        for (TrackingItem trackingItem : trackingItemList) {
            if (trackingItem.getPartTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                // A serial item counts only if it has boxes; other items count only if their text
                // is not empty.
                if (!trackingItem.getSerialList().isEmpty()) {
                    return true;
                }
            } else if (!Util.isEmpty(trackingItem.getTrackingString())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isTrackingSN() {
        return !getSerialList().isEmpty();
    }

    /**
     * Compares the common values by part tracking; serial numbers are left out, as each unit has
     * its own. An item that one side lacks counts as a blank value.
     */
    @Override
    public boolean isCompatible(Tracking tracking) {
        // Two passes are made so that ids present on only one side are checked too. For this
        // {3:"A12"} against other {}, "A12" differs from the blank default and the result is
        // false; for {3:""} against {} the result is true.
        Map<Integer, String> values = commonValues(this);
        Map<Integer, String> otherValues = commonValues(tracking);
        for (Map.Entry<Integer, String> entry : values.entrySet()) {
            if (!entry.getValue().equals(otherValues.getOrDefault(entry.getKey(), ""))) {
                return false;
            }
        }
        for (Map.Entry<Integer, String> entry : otherValues.entrySet()) {
            if (!entry.getValue().equals(values.getOrDefault(entry.getKey(), ""))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The common values by part tracking id, as the encoding writes them.
     */
    private static Map<Integer, String> commonValues(Tracking tracking) {
        // The TreeMap's ascending id order is what gives getEncoding its fixed order.
        Map<Integer, String> values = new TreeMap<>();
        if (tracking == null) {
            return values;
        }
        for (TrackingItem trackingItem : tracking.getTrackingItemList()) {
            if (trackingItem.getPartTrackingType() != PartTrackingTypeConst.SERIAL_NUM) {
                // If two items share a part tracking id, the later one's value is kept.
                values.put(trackingItem.getPartTrackingID(), encodeValue(trackingItem.getTracking()));
            }
        }
        return values;
    }

    /**
     * A value in a form that does not depend on the locale or the display formats: dates as SQL
     * timestamps, numbers as plain decimals without trailing zeros, check boxes as 1 or 0.
     */
    private static String encodeValue(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return Util.format((Date) value, 4);
        }
        if (value instanceof Quantity) {
            // 2.50 and 2.5 both give "2.5"; toPlainString writes 100 as "100" even after
            // stripTrailingZeros.
            return ((Quantity) value).bigDecimalValue().stripTrailingZeros().toPlainString();
        }
        if (value instanceof Money) {
            return ((Money) value).bigDecimalValue().stripTrailingZeros().toPlainString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        // Trimming makes " A12 " and "A12" compare equal.
        return value.toString().trim();
    }

    /**
     * The common values ordered by part tracking id, each as "id=value" and separated by ";"
     * (a backslash escapes ";" and "\" within values), e.g. "3=A12;5=2025-05-31 00:00:00".
     */
    @Override
    public String getEncoding() {
        StringBuilder encoding = new StringBuilder();
        for (Map.Entry<Integer, String> entry : commonValues(this).entrySet()) {
            // Blank values are skipped, so a blank item and a missing item encode alike, as they
            // compare in isCompatible.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            if (encoding.length() > 0) {
                encoding.append(';');
            }
            // The backslash is doubled first so that the escapes added for ";" are not escaped
            // again: "a;b" is written as "a\;b".
            encoding.append(entry.getKey()).append('=')
                    .append(entry.getValue().replace("\\", "\\\\").replace(";", "\\;"));
        }
        return encoding.toString();
    }

    @Override
    public String trackingToString() {
        // Integer.MAX_VALUE as the length means the text is never cut.
        return trackingToStringWithSeparator(", ", Integer.MAX_VALUE, false);
    }

    @Override
    public String trackingToStringWithSeparator(String separator, int maxLength, boolean abbreviate) {
        List<TrackingItem> items = new ArrayList<>(trackingItemList);
        // A copy is sorted, leaving the stored order alone; the sort is stable, so items with
        // equal sort orders keep their list order, and items without a part tracking sort as 0.
        items.sort(Comparator.comparingInt(item -> item.getPartTracking() == null ? 0 : item.getPartTracking().getSortOrder()));
        StringBuilder text = new StringBuilder();
        for (TrackingItem trackingItem : items) {
            String value = trackingItem.getTrackingString();
            if (Util.isEmpty(value)) {
                continue;
            }
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(label(trackingItem.getPartTracking(), abbreviate)).append(": ").append(value);
        }
        // A negative maxLength means no limit; the cut can fall inside a label or value, so a
        // limit of 10 on "Lot: A12, Exp: ..." leaves "Lot: A12, ".
        if (maxLength >= 0 && text.length() > maxLength) {
            return text.substring(0, maxLength);
        }
        return text.toString();
    }

    private static String label(PartTracking partTracking, boolean abbreviate) {
        if (partTracking == null) {
            return "";
        }
        // Falls back to the full name when no abbreviation is set.
        if (abbreviate && !Util.isEmpty(partTracking.getAbbr())) {
            return partTracking.getAbbr();
        }
        return partTracking.getName();
    }

    @Override
    public Tracking clone() {
        return Util.cloneObject(this);
    }

    @Override
    public String toString() {
        // toString gives the same text as trackingToString.
        return trackingToString();
    }
}
