/*
 * Reads tags through the base repository's JPQL and native helpers: single tags by number or
 * location, tag lists by part, location, location group or work order, and summed quantities. The
 * location-group and class filters share one rule. A null array adds no condition, an empty array
 * returns an empty list or zero without a query, and any other array becomes one IN parameter.
 * Location tags are told apart by their type id, and in the native map by part id 0. The quantity
 * methods all go through sumTags, which builds the native SQL and numbers each parameter as it is
 * appended.
 */
package com.dortevia.entity.inventory;

import com.dortevia.entity.BaseRepository;
import com.dortevia.entity.part.ItemSearchSql;
import com.dortevia.fbdata.inventory.TagFPO;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.peldatec.util.Quantity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * Stores the tags (tag). Every location has one location tag (type TagTypeConst.LOCATION, part 0)
 * whose number is the location's barcode; the other tags hold the inventory of one part at one
 * location, in the part's UOM. Tag numbers are unique.
 *
 * Quantities are sums over the inventory tags of a part. A location group list narrows them to the
 * locations of those groups and a QuickBooks class list to the locations whose group has one of
 * those classes; null means no narrowing, an empty list matches nothing.
 */
@Repository
public class TagRepository extends BaseRepository<TagFpo> {

    public TagRepository() {
        super(TagFpo.class);
    }

    /**
     * @return the tag with this number, or null
     */
    public TagFpo findByNum(long num) {
        // If several rows share the number, the one with the lowest id is returned.
        return findFirst("SELECT t FROM TagFpo t WHERE t.num = ?1 ORDER BY t.id", num);
    }

    /**
     * @return the number after the highest tag number in use (1 when there are no tags)
     */
    public long getNextTagNum() {
        // The maximum is read through count and one is added, e.g. a highest tag number of 1045
        // gives 1046.
        return count("SELECT MAX(t.num) FROM TagFpo t") + 1;
    }

    /**
     * @return whether no tag other than the one with this id has this number
     */
    public boolean isTagNumUnique(long tagId, long num) {
        // Leaving out the tag's own id lets a tag being edited keep its current number; only
        // another tag with the same number makes the result false.
        return count("SELECT COUNT(t) FROM TagFpo t WHERE t.num = ?1 AND t.id <> ?2", num, tagId) == 0;
    }

    /**
     * @return the location tag of the location, or null
     */
    public TagFpo findLocationTag(int locationId) {
        // When more than one location tag matches, the one with the lowest id is returned.
        return findFirst("SELECT t FROM TagFpo t WHERE t.locationId = ?1 AND t.typeId = ?2 ORDER BY t.id",
                locationId, TagTypeConst.LOCATION.getId());
    }

    /**
     * The location tags of the group's active shipping and receiving locations, shipping locations
     * first.
     */
    public List<TagFpo> findLocationTagByLocationGroupId(int locationGroupId) {
        // Two separate queries are joined so that all shipping tags come before all receiving
        // tags, each group in location sort order; inactive locations are left out.
        List<TagFpo> tags = findLocationTagsOfType(locationGroupId, LocationTypeConst.SHIPPING.getId());
        tags.addAll(findLocationTagsOfType(locationGroupId, LocationTypeConst.RECEIVING.getId()));
        return tags;
    }

    /**
     * The location tags of all locations of the group, active locations first.
     */
    public List<TagFpo> findAnyLocationTagByLocationGroupId(int locationGroupId) {
        // Sorting activeFlag descending puts active locations (true) before inactive ones, and
        // within each set by sort order and then location id.
        return find("SELECT t FROM TagFpo t, LocationFpo l WHERE l.id = t.locationId AND t.typeId = ?1"
                        + " AND l.locationGroupId = ?2 ORDER BY l.activeFlag DESC, l.sortOrder, l.id",
                TagTypeConst.LOCATION.getId(), locationGroupId);
    }

    /**
     * The tags of the part at the location; part 0 gives the location's location tag.
     */
    public List<TagFpo> findAllByPartAndLoc(int partId, int locationId) {
        return find("SELECT t FROM TagFpo t WHERE t.partId = ?1 AND t.locationId = ?2 ORDER BY t.id", partId, locationId);
    }

    /**
     * The tags of the part at the location that were made for items of the work order.
     */
    public List<TagFpo> findAllByPartAndLocAndWoId(int partId, int locationId, int woId) {
        // The subquery matches tags whose woItemId is any item of the work order, so tags without
        // a work order item never match.
        return find("SELECT t FROM TagFpo t WHERE t.partId = ?1 AND t.locationId = ?2"
                + " AND t.woItemId IN (SELECT w.id FROM WorkOrderItemFpo w WHERE w.woId = ?3) ORDER BY t.id", partId, locationId, woId);
    }

    /**
     * The tags of the part at the location that were made for items of the work order, created at
     * or after the given date (any date when it is null).
     */
    public List<TagFpo> findAllByPartAndWoId(int partId, int locationId, int woId, Date dateCreated) {
        // A null date means no date limit, so the unfiltered query is reused instead of binding a
        // null parameter.
        if (dateCreated == null) {
            return findAllByPartAndLocAndWoId(partId, locationId, woId);
        }
        // The bound is inclusive: a tag created exactly at dateCreated is returned.
        return find("SELECT t FROM TagFpo t WHERE t.partId = ?1 AND t.locationId = ?2"
                        + " AND t.woItemId IN (SELECT w.id FROM WorkOrderItemFpo w WHERE w.woId = ?3) AND t.dateCreated >= ?4 ORDER BY t.id",
                partId, locationId, woId, dateCreated);
    }

    /**
     * The inventory tags of the part that hold stock at the location, by tag number.
     */
    public List<TagFpo> findTagDataForPartLocation(int partId, int locationId) {
        List<TagFpo> result = new ArrayList<>();
        // The query already leaves out the location tag; the quantity test below runs in Java on
        // each loaded tag.
        for (TagFpo tag : find("SELECT t FROM TagFpo t WHERE t.partId = ?1 AND t.locationId = ?2 AND t.typeId <> ?3 ORDER BY t.num",
                partId, locationId, TagTypeConst.LOCATION.getId())) {
            // Tags whose quantity is null, zero or negative are dropped, so only tags holding
            // stock remain.
            if (tag.getQty() != null && tag.getQty().greaterThan(Quantity.ZERO)) {
                result.add(tag);
            }
        }
        return result;
    }

    /**
     * All tags of the part, by id.
     */
    public List<TagFpo> findAllByPartId(int partId) {
        return find("SELECT t FROM TagFpo t WHERE t.partId = ?1 ORDER BY t.id", partId);
    }

    /**
     * The tags of the part in the locations of the groups.
     */
    public List<TagFpo> findAllByPartId(int partId, Integer[] locationGroupIds) {
        // Null means every location, so the unnarrowed query is used; an empty array is answered
        // below without a query.
        if (locationGroupIds == null) {
            return findAllByPartId(partId);
        }
        if (locationGroupIds.length == 0) {
            return new ArrayList<>();
        }
        return find("SELECT t FROM TagFpo t, LocationFpo l WHERE l.id = t.locationId AND t.partId = ?1"
                + " AND l.locationGroupId IN ?2 ORDER BY t.id", partId, Arrays.asList(locationGroupIds));
    }

    /**
     * The tags of the part in the locations of the groups, ordered by location group, location and
     * tag number.
     */
    public List<TagFpo> findAllByPartIdOrderedByLocation(int partId, Integer[] locationGroupIds) {
        if (locationGroupIds == null) {
            // Both branches use the same ordering: by location group, then location sort order and
            // name, then tag number.
            return find("SELECT t FROM TagFpo t, LocationFpo l WHERE l.id = t.locationId AND t.partId = ?1"
                    + " ORDER BY l.locationGroupId, l.sortOrder, l.name, t.num", partId);
        }
        if (locationGroupIds.length == 0) {
            return new ArrayList<>();
        }
        return find("SELECT t FROM TagFpo t, LocationFpo l WHERE l.id = t.locationId AND t.partId = ?1"
                + " AND l.locationGroupId IN ?2 ORDER BY l.locationGroupId, l.sortOrder, l.name, t.num", partId, Arrays.asList(locationGroupIds));
    }

    /**
     * The inventory tags at the location (its location tag is left out), by tag number.
     */
    public List<TagFpo> findAllByLocationId(int locationId) {
        return find("SELECT t FROM TagFpo t WHERE t.locationId = ?1 AND t.typeId <> ?2 ORDER BY t.num",
                locationId, TagTypeConst.LOCATION.getId());
    }

    /**
     * The inventory tags in the locations of the groups, ordered by location and tag number.
     */
    public List<TagFpo> findAllByLocationGroups(Integer[] locationGroupIds) {
        if (locationGroupIds == null) {
            // With no group list, every inventory tag in every location is returned.
            return find("SELECT t FROM TagFpo t, LocationFpo l WHERE l.id = t.locationId AND t.typeId <> ?1"
                    + " ORDER BY l.locationGroupId, l.sortOrder, l.name, t.num", TagTypeConst.LOCATION.getId());
        }
        if (locationGroupIds.length == 0) {
            return new ArrayList<>();
        }
        return find("SELECT t FROM TagFpo t, LocationFpo l WHERE l.id = t.locationId AND t.typeId <> ?1"
                        + " AND l.locationGroupId IN ?2 ORDER BY l.locationGroupId, l.sortOrder, l.name, t.num",
                TagTypeConst.LOCATION.getId(), Arrays.asList(locationGroupIds));
    }

    /**
     * The inventory tags in the locations of the groups, as the tag export reads them.
     */
    public List<TagFPO> findAll(Integer[] locationGroupIds) {
        // Copies the group-filtered inventory tags into a new list of the export's element type;
        // null and empty arrays behave as in findAllByLocationGroups.
        return new ArrayList<>(findAllByLocationGroups(locationGroupIds));
    }

    /**
     * @return the number of inventory tags at the location
     */
    public int countTagsInLocation(int locationId) {
        // The count is cast to int, and location tags are not counted.
        return (int) count("SELECT COUNT(t) FROM TagFpo t WHERE t.locationId = ?1 AND t.typeId <> ?2",
                locationId, TagTypeConst.LOCATION.getId());
    }

    /**
     * @return the quantity of the part on hand
     */
    public Quantity getQtyOnHand(int partId, Integer[] qbClassIds, Integer[] locationGroupIds) {
        // No extra location condition is passed, so every location in the matching groups and
        // classes counts, available or not.
        return sumTags("t.qty", partId, qbClassIds, locationGroupIds, null);
    }

    /**
     * @return the quantity of the part committed to picks
     */
    public Quantity getQtyCommitted(int partId, Integer[] locationGroupIds) {
        // The committed quantity is narrowed only by location group, never by class.
        return sumTags("t.qtyCommitted", partId, null, locationGroupIds, null);
    }

    /**
     * @return the quantity of the part on hand in locations that do not count as available
     */
    public Quantity getQtyNotAvailable(int partId, Integer[] qbClassIds, Integer[] locationGroupIds) {
        // Sums the same column as on hand but keeps only locations flagged as not counted as
        // available; sumTags appends the condition to the SQL exactly as written.
        return sumTags("t.qty", partId, qbClassIds, locationGroupIds, "l.countedAsAvailable = 0");
    }

    /**
     * @return the quantity of the part on hand in locations that cannot be picked from
     */
    public Quantity getQtyNotAvailableToPick(int partId, Integer[] qbClassIds, Integer[] locationGroupIds) {
        return sumTags("t.qty", partId, qbClassIds, locationGroupIds, "l.pickable = 0");
    }

    /**
     * The quantities on hand of all parts in the locations of the groups, one entry per part and
     * group keyed "partId-locationGroupId", e.g. "12-3".
     */
    public Map<String, Quantity> getQtyOnHand(Integer[] locationGroupIds) {
        // An empty group array returns an empty map without a query, and null adds no group
        // condition.
        Map<String, Quantity> qtyMap = new HashMap<>();
        if (locationGroupIds != null && locationGroupIds.length == 0) {
            return qtyMap;
        }
        List<Object> params = new ArrayList<>();
        // Native SQL on the tag and location tables; t.partId > 0 leaves out location tags, which
        // carry part 0.
        StringBuilder sql = new StringBuilder("SELECT t.partId, l.locationGroupId, SUM(t.qty) FROM tag t"
                + " JOIN location l ON l.id = t.locationId WHERE t.partId > 0");
        if (locationGroupIds != null) {
            params.add(Arrays.asList(locationGroupIds));
            // The placeholder number is the parameter's position in params, here always ?1 because
            // it is the only parameter.
            sql.append(" AND l.locationGroupId IN (?").append(params.size()).append(")");
        }
        sql.append(" GROUP BY t.partId, l.locationGroupId");
        List<Object[]> rows = findNative(sql.toString(), params.toArray());
        for (Object[] row : rows) {
            // Each row holds part id, group id and the sum, e.g. part 12 in group 3 with tags of 5
            // and 7 gives key "12-3" mapped to 12, converted by ItemSearchSql.toQuantity.
            qtyMap.put(((Number) row[0]).intValue() + "-" + ((Number) row[1]).intValue(), ItemSearchSql.toQuantity(row[2]));
        }
        return qtyMap;
    }

    /**
    /**
     * The location tags of the group's active locations of the type, in location sort order.
     */
    private List<TagFpo> findLocationTagsOfType(int locationGroupId, int locationTypeId) {
        // The result is copied into a new ArrayList so the caller can append the receiving tags to
        // the shipping ones.
        return new ArrayList<>(find("SELECT t FROM TagFpo t, LocationFpo l WHERE l.id = t.locationId AND t.typeId = ?1"
                        + " AND l.locationGroupId = ?2 AND l.activeFlag = true AND l.typeId = ?3 ORDER BY l.sortOrder, l.id",
                TagTypeConst.LOCATION.getId(), locationGroupId, locationTypeId));
    }

    /**
     * Sums a quantity column over the part's tags joined to their locations (alias l) and location
     * groups (alias g), narrowed by the class and group lists and an optional location condition.
     */
    private Quantity sumTags(String column, int partId, Integer[] qbClassIds, Integer[] locationGroupIds, String locationCondition) {
        // An empty class or group array matches nothing, so zero is returned before any SQL is
        // built.
        if ((qbClassIds != null && qbClassIds.length == 0) || (locationGroupIds != null && locationGroupIds.length == 0)) {
            return Quantity.ZERO;
        }
        List<Object> params = new ArrayList<>();
        // The part id is always ?1; each filter added below takes its number from params.size()
        // after its value is added.
        params.add(partId);
        StringBuilder sql = new StringBuilder("SELECT COALESCE(SUM(").append(column).append("), 0) FROM tag t"
                + " JOIN location l ON l.id = t.locationId JOIN locationgroup g ON g.id = l.locationGroupId WHERE t.partId = ?1");
        if (locationGroupIds != null) {
            params.add(Arrays.asList(locationGroupIds));
            sql.append(" AND l.locationGroupId IN (?").append(params.size()).append(")");
        }
        if (qbClassIds != null) {
            params.add(Arrays.asList(qbClassIds));
            // With both arrays given, the groups are ?2 and the classes ?3; with only classes
            // given, the classes are ?2.
            sql.append(" AND g.qbClassId IN (?").append(params.size()).append(")");
        }
        if (locationCondition != null) {
            // The condition is appended as raw SQL and may use the aliases t, l and g.
            sql.append(" AND ").append(locationCondition);
        }
        List<Object> result = findNative(sql.toString(), params.toArray());
        // COALESCE turns a sum over no tags into 0, so a part with no matching tags gives zero
        // rather than null.
        return result.isEmpty() ? Quantity.ZERO : ItemSearchSql.toQuantity(result.get(0));
    }
}
