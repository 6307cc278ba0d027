/*
 * Queries locations, their group and their location tag by JPQL and by native SQL. Native searches
 * build one FROM/WHERE string while appending positional parameters to a list, each placeholder
 * numbered by the list size right after its value goes in; the same string and list then feed both
 * the page query and a COUNT(*) so totals match the rows. Raw rows are mapped to transformers by
 * column position through the ItemSearchSql helpers, so each SELECT column order and its
 * constructor call must change together. Lookups by tag read the tag's location id natively and
 * then load the entity by id.
 */
package com.dortevia.entity.setup;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.inventory.ConsignmentSearch;
import com.dortevia.fbdata.inventory.ConsignmentSearchImpl;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationSearch;
import com.dortevia.fbdata.setup.LocationSearchImpl;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.locations.LocationInfoTransformer;
import com.dortevia.fbdata.transformers.locations.LocationRowDataTransformer;
import com.dortevia.fbdata.transformers.locations.LocationSearchTransformer;
import com.dortevia.fbdata.transformers.locations.LocationTagTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

import static com.dortevia.entity.part.ItemSearchSql.addLike;
import static com.dortevia.entity.part.ItemSearchSql.page;
import static com.dortevia.entity.part.ItemSearchSql.toBoolean;
import static com.dortevia.entity.part.ItemSearchSql.toInt;
import static com.dortevia.entity.part.ItemSearchSql.toLong;

/**
 * Stores the locations (location). Each location has one location tag (a tag of type
 * TagTypeConst.LOCATION) whose number is the location's barcode; inventory is held in the other
 * tags of the location. Active filters take 1 for active only, 2 for inactive only and any other
 * value for all.
 */
@Repository
public class LocationRepository extends BaseRepository<LocationFpo> {

    /** The built-in admin user, who sees every location group. */
    private static final int ADMIN_USER_ID = 1;

    public LocationRepository() {
        super(LocationFpo.class);
    }

    public List<LocationFpo> findAllActive() {
        // Ordered by id, not sort order, unlike the per-group lists below.
        return find("SELECT l FROM LocationFpo l WHERE l.activeFlag = true ORDER BY l.id");
    }

    /**
     * @return the locations of the group, in sort order
     */
    public List<LocationFpo> findAllByGroupId(int locationGroupId) {
        // Ties in sort order are broken by id here and by name in findLocationsByGroupOrdered.
        return find("SELECT l FROM LocationFpo l WHERE l.locationGroupId = ?1 ORDER BY l.sortOrder, l.id", locationGroupId);
    }

    /**
     * @return the locations of the group, in sort order
     */
    public List<LocationFpo> findLocationsByGroupOrdered(int locationGroupId) {
        return find("SELECT l FROM LocationFpo l WHERE l.locationGroupId = ?1 ORDER BY l.sortOrder, l.name", locationGroupId);
    }

    /**
     * @return the locations of the type (a LocationTypeConst id) in the group, in sort order
     */
    public List<LocationFpo> findAllByType(int typeId, int locationGroupId) {
        return find("SELECT l FROM LocationFpo l WHERE l.typeId = ?1 AND l.locationGroupId = ?2 ORDER BY l.sortOrder, l.id",
                typeId, locationGroupId);
    }

    /**
     * @return the active locations of the type in the group, in sort order
     */
    public List<LocationFpo> findAllActiveByType(int typeId, int locationGroupId) {
        // Same as findAllByType, restricted to active locations.
        return find("SELECT l FROM LocationFpo l WHERE l.typeId = ?1 AND l.locationGroupId = ?2 AND l.activeFlag = true"
                + " ORDER BY l.sortOrder, l.id", typeId, locationGroupId);
    }

    /**
     * @return the locations of the group whose inventory counts as available (active and counted
     *         as available), in sort order
     */
    public List<LocationFpo> findAvailable(int locationGroupId) {
        // A location must be both active and counted as available to be listed.
        return find("SELECT l FROM LocationFpo l WHERE l.locationGroupId = ?1 AND l.activeFlag = true AND l.countedAsAvailable = true"
                + " ORDER BY l.sortOrder, l.id", locationGroupId);
    }

    /**
     * @return the available locations of the type in the group, in sort order
     */
    public List<LocationFpo> findAvailableByType(int typeId, int locationGroupId) {
        // Combines the type filter of findAllByType with the availability filter of findAvailable.
        return find("SELECT l FROM LocationFpo l WHERE l.typeId = ?1 AND l.locationGroupId = ?2 AND l.activeFlag = true"
                + " AND l.countedAsAvailable = true ORDER BY l.sortOrder, l.id", typeId, locationGroupId);
    }

    /**
     * @return the default location of the type in the group, or null
     */
    public LocationFpo findDefaultLocationByType(int typeId, int locationGroupId) {
        // If several locations of the type carry the default flag, an active one is preferred,
        // then the lowest id.
        return findFirst("SELECT l FROM LocationFpo l WHERE l.typeId = ?1 AND l.locationGroupId = ?2 AND l.defaultFlag = true"
                + " ORDER BY l.activeFlag DESC, l.id", typeId, locationGroupId);
    }

    public LocationFpo findByNameLocationGroupId(String name, int locationGroupId) {
        // Lowest id wins if the name occurs more than once in the group.
        return findFirst("SELECT l FROM LocationFpo l WHERE l.name = ?1 AND l.locationGroupId = ?2 ORDER BY l.id",
                name, locationGroupId);
    }

    /**
     * @return whether no other location of the group has the name
     */
    public boolean isLocationUnique(int locationId, String name, int locationGroupId) {
        // The location's own id is excluded so saving it under its current name still counts as
        // unique.
        return count("SELECT COUNT(l) FROM LocationFpo l WHERE l.name = ?1 AND l.locationGroupId = ?2 AND l.id <> ?3",
                name, locationGroupId, locationId) == 0;
    }

    /**
     * @return the id of the location's group, or 0 when there is no such location
     */
    public int getLocationGroupId(int locationId) {
        // Reads the one column rather than loading the entity.
        List<Integer> ids = findValues("SELECT l.locationGroupId FROM LocationFpo l WHERE l.id = ?1", Integer.class, locationId);
        return ids.isEmpty() ? 0 : ids.get(0);
    }

    /**
     * @return the highest sort order used in the group, or 0 when it has no locations
     */
    public int getNextSortOrder(int locationGroupId) {
        List<Integer> max = findValues("SELECT MAX(l.sortOrder) FROM LocationFpo l WHERE l.locationGroupId = ?1",
                Integer.class, locationGroupId);
        // MAX over no rows yields a single null, which is mapped to 0 along with an empty result.
        return max.isEmpty() || max.get(0) == null ? 0 : max.get(0);
    }

    /**
     * @return the location that holds the tag with this id, or null
     */
    public LocationFpo findByTagId(long tagId) {
        // firstLocation turns the tag's location id into the entity; a missing tag or a tag with
        // no location gives null.
        return firstLocation(findNative("SELECT t.locationId FROM tag t WHERE t.id = ?1", tagId));
    }

    /**
     * @return the location that holds the tag with this number, or null
     */
    public LocationFpo findByTagNum(long tagNum) {
        // When several tags share the number, the boolean sort puts a location tag (type equal to
        // ?2) first, then the lowest tag id. For example, a stock tag and a location tag both
        // numbered 500 resolve to the location tag's location.
        return firstLocation(findNative("SELECT t.locationId FROM tag t WHERE t.num = ?1 ORDER BY t.typeId = ?2 DESC, t.id",
                tagNum, TagTypeConst.LOCATION.getId()));
    }

    /**
     * Every location with its group and location tag, as loaded into the location cache.
     */
    public List<LocationTagTransformer> findAllLocationTags() {
        // The LEFT JOIN keeps locations that have no location tag, with null tag columns; the tag
        // type is fixed as ?1 in the join so other tags never join.
        List<Object[]> rows = findNative("SELECT l.id, l.name, l.description, l.locationGroupId, g.name, l.typeId,"
                + " t.id, t.num, l.activeFlag, l.receivable FROM location l"
                + " JOIN locationgroup g ON g.id = l.locationGroupId"
                + " LEFT JOIN tag t ON t.locationId = l.id AND t.typeId = ?1 ORDER BY l.id", TagTypeConst.LOCATION.getId());
        List<LocationTagTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Columns map by position: id, name, description, group id, group name, type, tag id,
            // tag number, active, receivable.
            list.add(new LocationTagTransformer(toInt(row[0]), (String) row[1], (String) row[2], toInt(row[3]), (String) row[4],
                    toInt(row[5]), toLong(row[6]), toLong(row[7]), toBoolean(row[8]), toBoolean(row[9])));
        }
        return list;
    }

    /**
     * @return the location as kept in the location cache, or null when there is no such location
     */
    public LocationSearch getLocationSearch(int locationId) {
        // Unlike findAllLocationTags, the tag number comes before the tag id here, so the
        // constructor below takes them in that order.
        List<Object[]> rows = findNative("SELECT l.id, l.name, l.description, g.name, l.locationGroupId, t.num, t.id,"
                + " l.typeId, l.activeFlag, l.receivable FROM location l"
                + " JOIN locationgroup g ON g.id = l.locationGroupId"
                + " LEFT JOIN tag t ON t.locationId = l.id AND t.typeId = ?1 WHERE l.id = ?2 ORDER BY t.id",
                TagTypeConst.LOCATION.getId(), locationId);
        // No row means no location with that id; a location without a tag still returns one row.
        if (rows.isEmpty()) {
            return null;
        }
        Object[] row = rows.get(0);
        // Only the first row is used; ordering by tag id makes that the lowest location tag when
        // several exist.
        return new LocationSearchImpl(toInt(row[0]), (String) row[1], (String) row[2], (String) row[3], toInt(row[4]),
                toLong(row[5]), toLong(row[6]), toInt(row[7]), toBoolean(row[8]), toBoolean(row[9]));
    }

    /**
     * Searches the locations. Name, description and tag number match any part of the field; a
     * location group above 0 limits the search to that group; users other than the admin user see
     * only their own location groups. The page starts at start and holds up to count rows (all when
     * count is 0 or less), ordered by group and location name.
     */
    public SearchResultsTransformer<LocationSearchTransformer> getLocationListSearch(int locationGroupId, String name, String description,
                                                                                  String tagNum, Integer[] userLocationGroups,
                                                                                  int activeFlagFilter, int userId,
                                                                                  List<CustomField> customFieldList, int start, int count) {
        List<Object> params = new ArrayList<>();
        // The tag type is added first because the join text below hard-codes it as ?1.
        params.add(TagTypeConst.LOCATION.getId());
        StringBuilder from = new StringBuilder(" FROM location l JOIN locationgroup g ON g.id = l.locationGroupId"
                + " LEFT JOIN tag t ON t.locationId = l.id AND t.typeId = ?1 WHERE 1 = 1");
        addLike(from, params, "l.name", name);
        addLike(from, params, "l.description", description);
        // The tag number is cast to text so a partial number can match.
        addLike(from, params, "CAST(t.num AS CHAR)", tagNum);
        if (locationGroupId > 0) {
            params.add(locationGroupId);
            from.append(" AND l.locationGroupId = ?").append(params.size());
        }
        // The admin user skips the group limit; any other user with no groups gets an empty result
        // with total 0 and no query.
        if (userId != ADMIN_USER_ID) {
            if (userLocationGroups == null || userLocationGroups.length == 0) {
                return new SearchResultsTransformer<>(0, new ArrayList<>());
            }
            // The group list is bound as one parameter inside the IN parentheses.
            params.add(Arrays.asList(userLocationGroups));
            from.append(" AND l.locationGroupId IN (?").append(params.size()).append(")");
        }
        // This filter adds literals, not parameters, so the numbering is unchanged.
        addActiveFilter(from, "l.activeFlag", activeFlagFilter);
        // The custom field conditions are numbered after all parameters added so far.
        CustomFieldSqlFilter.addConditions(from, params, "l", customFieldList);

        // page is given a copy, so anything it adds for paging stays out of params, which the
        // COUNT query below reuses.
        List<Object> pageParams = new ArrayList<>(params);
        // The page clause comes after ORDER BY so it limits the sorted rows.
        String sql = "SELECT l.id, l.name, l.description, l.locationGroupId, g.name, t.num" + from
                + " ORDER BY g.name, l.name" + page(pageParams, start, count);
        List<Object[]> rows = findNative(sql, pageParams.toArray());
        List<LocationSearchTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            list.add(new LocationSearchTransformer(toInt(row[0]), (String) row[1], (String) row[2], toInt(row[3]),
                    (String) row[4], toLong(row[5])));
        }
        // COUNT(*) returns exactly one row, so reading the first element is always possible.
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), list);
    }

    /**
     * The locations of the group (of all groups when the id is 0 or less) with their group and
     * location tag, by group name and sort order.
     */
    public List<LocationRowDataTransformer> getLocationRowData(int locationGroupId, int activeFlagFilter) {
        List<Object> params = new ArrayList<>();
        // As in the search, the tag type must be parameter 1 to match ?1 in the join.
        params.add(TagTypeConst.LOCATION.getId());
        StringBuilder sql = new StringBuilder("SELECT l.id, l.name, l.locationGroupId, g.name, t.id FROM location l"
                + " JOIN locationgroup g ON g.id = l.locationGroupId"
                + " LEFT JOIN tag t ON t.locationId = l.id AND t.typeId = ?1 WHERE 1 = 1");
        // A group id of 0 or less leaves all groups in.
        if (locationGroupId > 0) {
            params.add(locationGroupId);
            sql.append(" AND l.locationGroupId = ?").append(params.size());
        }
        addActiveFilter(sql, "l.activeFlag", activeFlagFilter);
        // Unlike the search, rows are sorted by sort order within each group.
        sql.append(" ORDER BY g.name, l.sortOrder, l.name");
        List<Object[]> rows = findNative(sql.toString(), params.toArray());
        List<LocationRowDataTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Columns map by position: location id, name, group id, group name, location tag id.
            list.add(new LocationRowDataTransformer(toInt(row[0]), (String) row[1], toInt(row[2]), (String) row[3], toLong(row[4])));
        }
        return list;
    }

    /**
     * The tags holding the part that a pick can take from, with their location and group, in
     * location sort order. A tag qualifies when it lies in one of the groups and either has
     * uncommitted quantity in an active pickable location or is one of the given tags (those already
     * committed to the pick). A location id above 0 limits the rows to that location, which then
     * need not be pickable.
     */
    public List<LocationInfoTransformer> findLocationListForPickItems(int partId, Integer[] locationGroupIds, List<Long> tagIdList,
                                                                      int locationId) {
        // No groups means nothing can be picked; returning early also avoids an empty IN list.
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return new ArrayList<>();
        }
        List<Object> params = new ArrayList<>();
        params.add(partId);
        // Part id and group list are always ?1 and ?2, so the text below uses fixed numbers for
        // them.
        params.add(Arrays.asList(locationGroupIds));
        StringBuilder sql = new StringBuilder("SELECT t.id, l.id, l.name, l.sortOrder, g.id, g.name FROM tag t"
                + " JOIN location l ON l.id = t.locationId JOIN locationgroup g ON g.id = l.locationGroupId"
                + " WHERE t.partId = ?1 AND l.locationGroupId IN (?2)");
        // With a location id, only uncommitted quantity is required; without one, the location
        // must also be active and pickable. A tag with qty 10 and qtyCommitted 10 fails both and
        // is kept only if listed in tagIdList.
        String available = locationId > 0 ? "t.qty > t.qtyCommitted"
                : "l.activeFlag = 1 AND l.pickable = 1 AND t.qty > t.qtyCommitted";
        if (tagIdList == null || tagIdList.isEmpty()) {
            sql.append(" AND ").append(available);
        } else {
            params.add(tagIdList);
            // The OR is wrapped so the part and group conditions still apply to the listed tags.
            sql.append(" AND ((").append(available).append(") OR t.id IN (?").append(params.size()).append("))");
        }
        if (locationId > 0) {
            params.add(locationId);
            // Added last, so it limits both the available tags and the listed ones.
            sql.append(" AND l.id = ?").append(params.size());
        }
        // Location id and tag id break ties so the order is fixed.
        sql.append(" ORDER BY l.sortOrder, l.id, t.id");
        List<Object[]> rows = findNative(sql.toString(), params.toArray());
        List<LocationInfoTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Columns map by position: tag id, location id, location name, sort order, group id,
            // group name.
            list.add(new LocationInfoTransformer(toLong(row[0]), toInt(row[1]), (String) row[2], toInt(row[3]), toInt(row[4]),
                    (String) row[5]));
        }
        return list;
    }

    /**
     * Searches the consignment locations in the user's location groups. Name and description match
     * any part of the field; a location group above 0 and a tag number above 0 narrow the search.
     * The page starts at startRecord and holds up to recordCount rows (all when 0 or less), ordered
     * by location name.
     */
    public List<ConsignmentSearch> findConsignmentLocations(int userId, int locationGroupId, String name, String description, long tagNum,
                                                            int startRecord, int recordCount) {
        List<Object> params = new ArrayList<>();
        // Fresh params per call; consignmentFrom fills them in placeholder order, then page may
        // add its own.
        String from = consignmentFrom(params, userId, locationGroupId, name, description, tagNum);
        String sql = "SELECT l.id, l.name, l.description, g.name" + from + " ORDER BY l.name" + page(params, startRecord, recordCount);
        List<Object[]> rows = findNative(sql, params.toArray());
        List<ConsignmentSearch> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            ConsignmentSearchImpl consignment = new ConsignmentSearchImpl();
            // Only the four selected columns are set on each result.
            consignment.setId(toInt(row[0]));
            consignment.setName((String) row[1]);
            consignment.setDescription((String) row[2]);
            consignment.setLocationGroup((String) row[3]);
            list.add(consignment);
        }
        return list;
    }

    /**
     * @return the number of all matches of findConsignmentLocations
     */
    public int countConsignmentLocations(int userId, int locationGroupId, String name, String description, long tagNum) {
        List<Object> params = new ArrayList<>();
        // Built by the same helper as findConsignmentLocations, so the count matches its filters
        // without paging.
        String from = consignmentFrom(params, userId, locationGroupId, name, description, tagNum);
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return total.get(0).intValue();
    }

    private String consignmentFrom(List<Object> params, int userId, int locationGroupId, String name, String description, long tagNum) {
        // Consignment type and user id are always ?1 and ?2, as the fixed text below expects.
        params.add(LocationTypeConst.CONSIGNMENT.getId());
        params.add(userId);
        StringBuilder from = new StringBuilder(" FROM location l JOIN locationgroup g ON g.id = l.locationGroupId"
                + " WHERE l.typeId = ?1 AND EXISTS (SELECT 1 FROM usertolg u WHERE u.locationGroupId = l.locationGroupId AND u.userId = ?2)");
        // A group id of 0 or less leaves all of the user's groups in.
        if (locationGroupId > 0) {
            params.add(locationGroupId);
            from.append(" AND l.locationGroupId = ?").append(params.size());
        }
        addLike(from, params, "l.name", name);
        addLike(from, params, "l.description", description);
        // A tag number of 0 or less adds no tag filter; EXISTS keeps one row per location however
        // many tags match.
        if (tagNum > 0) {
            params.add(tagNum);
            from.append(" AND EXISTS (SELECT 1 FROM tag t WHERE t.locationId = l.id AND t.num = ?").append(params.size()).append(")");
        }
        return from.toString();
    }

    private LocationFpo firstLocation(List<Object> locationIds) {
        // An empty result or a null location id both mean no location.
        if (locationIds.isEmpty() || locationIds.get(0) == null) {
            return null;
        }
        // Native queries may return any numeric type, so the id goes through Number.
        return findById(((Number) locationIds.get(0)).intValue());
    }

    /**
     * Literals 1 and 0 compare the native flag column; any filter value other than 1 or 2 adds
     * nothing.
     */
    private static void addActiveFilter(StringBuilder where, String column, int activeFlagFilter) {
        if (activeFlagFilter == 1) {
            where.append(" AND ").append(column).append(" = 1");
        } else if (activeFlagFilter == 2) {
            where.append(" AND ").append(column).append(" = 0");
        }
    }
}
