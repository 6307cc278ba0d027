/*
 * Reads the non-serial tracking values of one tag or of several tags with a native SQL query and
 * copies each result row into a PartTrackingInfoTransformer. Both lookups append their own WHERE
 * and ORDER BY to the shared SELECT and pass it to findNative from BaseRepository. They hand the
 * raw rows to toTransformers, which reads them by the column order of that SELECT.
 */
package com.dortevia.entity.view;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.transformers.part.PartTrackingInfoTransformer;
import com.dortevia.fbdata.views.TagTrackingViewFpo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Reads the tagtrackingview view: the tracking values of the tags other than serial numbers,
 * each with its part tracking and whether that tracking is the primary one of the tag's part.
 *
 * @param <T> the view entity the repository reads
 */
@Repository
public class TagTrackingViewRepository<T extends TagTrackingViewFpo> extends BaseRepository<T> {

    /**
     * The column order here is the index order toTransformers reads (0 is the tag id, 9 the
     * primary flag), so a column that is added or moved must be matched there. The left join keeps
     * trackings that have no parttotracking row for the tag's part, and COALESCE turns their
     * missing primary flag into 0, which reads as false.
     */
    private static final String SELECT = "SELECT v.tagId, v.info, pt.id, pt.name, pt.abbr, pt.description, pt.sortOrder, pt.typeId,"
            + " pt.activeFlag, COALESCE(ptt.primaryFlag, 0)"
            + " FROM tagtrackingview v"
            + " JOIN parttracking pt ON pt.id = v.partTrackingId"
            + " JOIN tag t ON t.id = v.tagId"
            + " LEFT JOIN parttotracking ptt ON ptt.partId = t.partId AND ptt.partTrackingId = pt.id";

    @SuppressWarnings("unchecked")
    public TagTrackingViewRepository() {
        // The class literal is of TagTrackingViewFpo itself, so the cast to Class<T> is unchecked;
        // the lookups here read raw rows and never build T from them.
        super((Class<T>) TagTrackingViewFpo.class);
    }

    /**
     * @return the tracking values of the tag, in the sort order of the trackings
     */
    public List<PartTrackingInfoTransformer> getTrackingNoSerialByTagId(long tagId) {
        // pt.id follows the sort order so that trackings with the same sort order still come back
        // in a fixed order.
        return toTransformers(findNative(SELECT + " WHERE v.tagId = ?1 ORDER BY pt.sortOrder, pt.id", tagId));
    }

    /**
     * @return the tracking values of the tags, grouped by tag (tag by tag, each in the sort order
     *         of the trackings)
     */
    public List<PartTrackingInfoTransformer> getTrackingNoSerialByTagIds(List<Long> tagIds) {
        // A null or empty id list returns an empty list without running a query, because the IN
        // clause would have no values.
        if (tagIds == null || tagIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Sorting by tag id first keeps each tag's rows together, so a caller can split the list
        // wherever the tag id changes.
        return toTransformers(findNative(SELECT + " WHERE v.tagId IN (?1) ORDER BY v.tagId, pt.sortOrder, pt.id", tagIds));
    }

    private static List<PartTrackingInfoTransformer> toTransformers(List<Object[]> rows) {
        List<PartTrackingInfoTransformer> list = new ArrayList<>();
        for (Object[] row : rows) {
            PartTrackingInfoTransformer transformer = new PartTrackingInfoTransformer();
            transformer.setTagTrackingViewTagId(((Number) row[0]).longValue());
            transformer.setTagTrackingViewInfo(row[1] == null ? null : row[1].toString());
            transformer.setPartTrackingId(((Number) row[2]).intValue());
            transformer.setPartTrackingName((String) row[3]);
            transformer.setPartTrackingAbbr((String) row[4]);
            transformer.setPartTrackingDescription((String) row[5]);
            transformer.setPartTrackingSortOrder(((Number) row[6]).intValue());
            transformer.setPartTrackingTypeId(((Number) row[7]).intValue());
            transformer.setPartTrackingActiveFlag(toBoolean(row[8]));
            transformer.setPartToTrackingPrimaryFlag(toBoolean(row[9]));
            list.add(transformer);
        }
        return list;
    }

    /**
     * @return the flag a native query gives as a Boolean or a number (1 for true)
     */
    private static boolean toBoolean(Object value) {
        // A null or any value that is neither a Boolean nor a Number counts as false; for example,
        // 1 or 2 reads as true and 0 as false.
        if (value instanceof Boolean flag) {
            return flag;
        }
        return value instanceof Number number && number.intValue() != 0;
    }
}
