/*
 * Looks up serial boxes by tag, by part and by serial number, joining box, number and tag rows.
 * The id-list methods first flatten the given SerialBox objects into a distinct list of non-empty
 * numbers with serialNumbers. When that list is empty they return without touching the database;
 * otherwise the numbers are bound as one IN parameter.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.SerialFpo;
import com.dortevia.fbdata.transformers.inventory.SerialTransformer;
import com.dortevia.fbo.Tag;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Stores the serial boxes (serial): one unit of a serialized part on a tag, whose serial numbers
 * (one per serial tracking of the part) are serialnum rows. Serial numbers are compared as the
 * database collation compares them, without regard to case.
 */
@Repository
public class SerialRepository extends BaseRepository<SerialFpo> {

    public SerialRepository() {
        super(SerialFpo.class);
    }

    /**
     * The serial boxes on the tag.
     */
    public List<SerialFpo> findAllByTag(long tagId) {
        return find("SELECT s FROM SerialFpo s WHERE s.tagId = ?1 ORDER BY s.id", tagId);
    }

    /**
     * The serial boxes on all tags of the part.
     */
    public List<SerialFpo> findAllByPart(int partId) {
        return find("SELECT s FROM SerialFpo s WHERE s.tagId IN (SELECT t.id FROM TagFpo t WHERE t.partId = ?1) ORDER BY s.id", partId);
    }

    /**
     * @return the serial box of the part holding this serial number of the part tracking, or null
     */
    public SerialFpo findByNumberPartAndType(String serialNum, int partId, int partTrackingId) {
        // Parameters are bound by position, so the number is ?1 even though it appears last; when
        // several boxes match, the one with the lowest box id is returned.
        return findFirst("SELECT s FROM SerialFpo s, SerialNumFpo n, TagFpo t WHERE n.serialId = s.id AND t.id = s.tagId"
                + " AND t.partId = ?2 AND n.partTrackingId = ?3 AND n.serialNum = ?1 ORDER BY s.id", serialNum, partId, partTrackingId);
    }

    /**
     * The ids of the part's serial boxes that hold any of the serial numbers of the given boxes.
     */
    public List<Long> findIdListBySerialNumbersAndPartId(List<SerialBox> serialBoxList, int partId) {
        // A null list gives the range 0 to 0, so no numbers are collected and an empty list is
        // returned.
        List<String> numbers = serialNumbers(serialBoxList, 0, serialBoxList == null ? 0 : serialBoxList.size());
        if (numbers.isEmpty()) {
            return new ArrayList<>();
        }
        return findValues("SELECT DISTINCT s.id FROM SerialFpo s, SerialNumFpo n, TagFpo t WHERE n.serialId = s.id"
                + " AND t.id = s.tagId AND t.partId = ?1 AND n.serialNum IN ?2 ORDER BY s.id", Long.class, partId, numbers);
    }

    /**
     * The ids of the part's tags that hold any of the serial numbers of the boxes from startIndex up
     * to (not including) endIndex of the list.
     */
    public List<Long> findTagsBySerialNumHelper(int partId, List<SerialBox> serialBoxList, int startIndex, int endIndex) {
        // serialNumbers clamps the range, so an endIndex past the end of the list simply stops at
        // the last box.
        List<String> numbers = serialNumbers(serialBoxList, startIndex, endIndex);
        if (numbers.isEmpty()) {
            return new ArrayList<>();
        }
        return findValues("SELECT DISTINCT s.tagId FROM SerialFpo s, SerialNumFpo n, TagFpo t WHERE n.serialId = s.id"
                + " AND t.id = s.tagId AND t.partId = ?1 AND n.serialNum IN ?2 ORDER BY s.tagId", Long.class, partId, numbers);
    }

    /**
     * The serial numbers of the tag's part that lie on other tags, with the number of the tag that
     * holds each, ordered by tag number.
     */
    public List<SerialTransformer> findSerialNumbersNotInTag(Tag tag) {
        // The query's constructor expression builds each row straight into a SerialTransformer;
        // only the given tag id is excluded, so numbers on every other tag of the same part are
        // returned.
        return findValues("SELECT new com.dortevia.fbdata.transformers.inventory.SerialTransformer(t.num, n.partTrackingId, n.serialNum)"
                + " FROM SerialFpo s, SerialNumFpo n, TagFpo t WHERE n.serialId = s.id AND t.id = s.tagId"
                + " AND t.partId = ?1 AND t.id <> ?2 ORDER BY t.num, n.serialId, n.id", SerialTransformer.class, tag.getPartID(), tag.getTagID());
    }

    /**
     * A LinkedHashSet passes a number shared by two boxes only once and keeps the order in which
     * numbers are first seen.
     */
    private static List<String> serialNumbers(List<SerialBox> serialBoxList, int startIndex, int endIndex) {
        Set<String> numbers = new LinkedHashSet<>();
        if (serialBoxList == null) {
            return new ArrayList<>();
        }
        // The bounds are clamped to the list: with four boxes, startIndex -2 and endIndex 10 visit
        // indexes 0 to 3.
        for (int i = Math.max(startIndex, 0); i < Math.min(endIndex, serialBoxList.size()); i++) {
            SerialBox serialBox = serialBoxList.get(i);
            // Null boxes and boxes without a number list are skipped instead of failing the whole
            // lookup.
            if (serialBox == null || serialBox.getSerialList() == null) {
                continue;
            }
            for (Object serial : serialBox.getSerialList()) {
                String number = ((SerialNum) serial).getSerialNum();
                // Null and empty numbers are dropped so they never reach the IN list.
                if (number != null && !number.isEmpty()) {
                    numbers.add(number);
                }
            }
        }
        return new ArrayList<>(numbers);
    }
}
