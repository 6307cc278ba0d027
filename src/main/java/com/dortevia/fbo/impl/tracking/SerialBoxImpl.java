/*
 * Groups the serial numbers that identify one unit, together with the unit's serial id, tag id and
 * committed state. The list of numbers is never null, because the setter replaces null with an
 * empty list and copies any list it is given. Equality compares the numbers as a set, so their
 * order does not matter. hashCode is an order-free sum, consistent with that comparison, which
 * lets TrackingImpl and TagImpl find boxes by content with contains and containsAll.
 */
package com.dortevia.fbo.impl.tracking;

import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringJoiner;

/**
 * The {@link SerialBox} held in plain fields; it travels to clients by serialization.
 */
public class SerialBoxImpl implements SerialBox {

    private static final long serialVersionUID = 1L;

    private long serialId;
    private long tagId;
    /**
     * Committed boxes are left out by TrackingImpl.getUncommittedSerialList and skipped by
     * limitSerialNumbers.
     */
    private boolean committed;
    private ArrayList<SerialNum> serialList = new ArrayList<>();

    @Override
    public long getSerialID() {
        return serialId;
    }

    @Override
    public void setSerialID(long serialId) {
        this.serialId = serialId;
    }

    @Override
    public long getTagID() {
        return tagId;
    }

    @Override
    public void setTagID(long tagId) {
        this.tagId = tagId;
    }

    @Override
    public boolean isCommitted() {
        return committed;
    }

    @Override
    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    @Override
    public ArrayList<SerialNum> getSerialList() {
        // Returns the live list, which addSerialNum also appends to.
        return serialList;
    }

    @Override
    public void setSerialList(List<SerialNum> serialList) {
        // The copy keeps later changes to the caller's list from reaching this box.
        this.serialList = serialList == null ? new ArrayList<>() : new ArrayList<>(serialList);
    }

    @Override
    public void addSerialNum(SerialNum serialNum) {
        serialList.add(serialNum);
    }

    @Override
    public SerialNum getSerialNum(int index) {
        // An index outside the list throws IndexOutOfBoundsException.
        return serialList.get(index);
    }

    @Override
    public SerialNum getSerialNumByTrackingID(int partTrackingId) {
        for (SerialNum serialNum : serialList) {
            // Returns the first match; with SerialNumImpl, a number without a part tracking
            // reports id 0, so searching for 0 finds it.
            if (serialNum.getPartTrackingID() == partTrackingId) {
                return serialNum;
            }
        }
        return null;
    }

    /**
     * Boxes are matched by their serial numbers, not by their ids: a box sent by a client or read
     * from another record equals the stored box that carries the same numbers.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SerialBox)) {
            return false;
        }
        List<SerialNum> otherList = ((SerialBox) obj).getSerialList();
        // The size check catches lists that collapse to the same set: [A, B] and [A, B, B] both
        // give {A, B}, but their sizes of 2 and 3 make them unequal.
        if (otherList == null || otherList.size() != serialList.size()) {
            return false;
        }
        // The sets use SerialNum's equals and hashCode; with SerialNumImpl, "sn1" and "SN1" of the
        // same part tracking match.
        return new HashSet<>(serialList).equals(new HashSet<>(otherList));
    }

    @Override
    public int hashCode() {
        // The sum does not depend on order, matching the set comparison in equals: hashes 7 and 11
        // give 18 either way, and a null entry adds 0.
        int hash = 0;
        for (SerialNum serialNum : serialList) {
            hash += serialNum == null ? 0 : serialNum.hashCode();
        }
        return hash;
    }

    /**
     * The serial numbers of the box, e.g. "SN1001, 00:1B:44:11:3A:B7".
     */
    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(", ");
        for (SerialNum serialNum : serialList) {
            joiner.add(String.valueOf(serialNum));
        }
        return joiner.toString();
    }
}
