package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.RmaFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.sales.RMASearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.RMAStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the RMAs (rma). RMA numbers are unique. Saving an RMA stamps its last-modified date,
 * which saves from clients are checked against.
 */
@Repository
public class RmaRepository extends BaseRepository<RmaFpo> {

    /** The type of the links (objecttoobject) from an RMA line to the order it returns. */
    private static final int LINK_TYPE_RMA_ITEM = 20;

    public RmaRepository() {
        super(RmaFpo.class);
    }

    @Override
    @Transactional
    public RmaFpo save(RmaFpo rmaFpo) {
        rmaFpo.setDateLastModified(new Date());
        return super.save(rmaFpo);
    }

    public RmaFpo findByNum(String num) {
        return findFirst("SELECT r FROM RmaFpo r WHERE r.num = ?1 ORDER BY r.id", num);
    }

    /**
     * @return the RMA of the line, or null
     */
    public RmaFpo findByItemId(int rmaItemId) {
        return findFirst("SELECT r FROM RmaFpo r, RmaItemFpo i WHERE i.id = ?1 AND r.id = i.rmaId", rmaItemId);
    }

    /**
     * @return true when no RMA has the number yet
     */
    public boolean isNumValid(String num) {
        return count("SELECT COUNT(r) FROM RmaFpo r WHERE r.num = ?1", num) == 0;
    }

    /**
     * Searches the RMAs of the user's location groups. The number, linked sales order number and
     * linked customer PO match any part ("*" stands for any text); a line type, issue or
     * resolution keeps the RMAs with such a line; empty texts, null dates and ids of 0 or less
     * leave a condition out. The page starts at start and holds up to count rows (all when count
     * is 0 or less), by number.
     */
    public SearchResultsTransformer<RMASearchTransformer> getRmaSearchList(int start, int count, String rmaNum, int typeId, int issueId,
            int resolutionId, int customerId, RMAStatusConst status, int locationGroupId, Date dateCreatedBegin, Date dateCreatedEnd,
            Date dateExpiresBegin, Date dateExpiresEnd, Integer[] locationGroupIds, List<CustomField> customFields, String soLinkNum,
            String customerPo) {
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return new SearchResultsTransformer<>(0, new ArrayList<>());
        }
        List<Object> params = new ArrayList<>();
        params.add(Arrays.asList(locationGroupIds));
        StringBuilder from = new StringBuilder(" FROM rma r LEFT JOIN customer c ON c.id = r.customerId WHERE r.locationGroupId IN (?1)");
        like(from, params, "r.num", rmaNum);
        itemFilter(from, params, "typeId", typeId);
        itemFilter(from, params, "issueId", issueId);
        itemFilter(from, params, "resolutionId", resolutionId);
        if (customerId > 0) {
            params.add(customerId);
            from.append(" AND r.customerId = ?").append(params.size());
        }
        if (status != null) {
            params.add(status.getId());
            from.append(" AND r.statusId = ?").append(params.size());
        }
        if (locationGroupId > 0) {
            params.add(locationGroupId);
            from.append(" AND r.locationGroupId = ?").append(params.size());
        }
        dateRange(from, params, "r.dateCreated", dateCreatedBegin, dateCreatedEnd);
        dateRange(from, params, "r.dateExpires", dateExpiresBegin, dateExpiresEnd);
        if (!isBlank(soLinkNum) || !isBlank(customerPo)) {
            StringBuilder order = new StringBuilder();
            like(order, params, "s.num", soLinkNum);
            like(order, params, "s.customerPO", customerPo);
            params.add(LINK_TYPE_RMA_ITEM);
            int type = params.size();
            params.add(RecordTypeConst.RMA_ITEM.getId());
            int rmaItemTable = params.size();
            params.add(RecordTypeConst.SO.getId());
            int soTable = params.size();
            params.add(RecordTypeConst.SO_ITEM.getId());
            int soItemTable = params.size();
            from.append(" AND EXISTS (SELECT 1 FROM rmaitem i JOIN objecttoobject l ON l.typeId = ?").append(type)
                    .append(" AND l.tableId1 = ?").append(rmaItemTable).append(" AND l.recordId1 = i.id")
                    .append(" LEFT JOIN soitem si ON l.tableId2 = ?").append(soItemTable).append(" AND si.id = l.recordId2")
                    .append(" JOIN so s ON (l.tableId2 = ?").append(soTable).append(" AND s.id = l.recordId2) OR s.id = si.soId")
                    .append(" WHERE i.rmaId = r.id").append(order).append(')');
        }
        addCustomFieldConditions(from, params, "r", customFields);

        List<Object> pageParams = new ArrayList<>(params);
        String sql = "SELECT r.id, r.num, r.customerId, c.name, r.statusId, r.dateCreated" + from + " ORDER BY r.num, r.id"
                + page(pageParams, start, count);
        List<Object[]> rows = findNative(sql, pageParams.toArray());
        List<RMASearchTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            RMAStatusConst rowStatus = RMAStatusConst.getConstant(toInt(row[4]));
            list.add(new RMASearchTransformer(toInt(row[0]), (String) row[1], toInt(row[2]), (String) row[3],
                    rowStatus == null ? "" : rowStatus.getName(), toDate(row[5])));
        }
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), list);
    }

    /**
     * Keeps the RMAs that have a line with the value in the rmaitem column, when it is above 0.
     */
    private static void itemFilter(StringBuilder where, List<Object> params, String column, int value) {
        if (value > 0) {
            params.add(value);
            where.append(" AND EXISTS (SELECT 1 FROM rmaitem i WHERE i.rmaId = r.id AND i.").append(column).append(" = ?")
                    .append(params.size()).append(')');
        }
    }

    /**
     * Adds the custom field conditions of a search: the customFields column holds one JSON object
     * keyed by custom field id, each value under "value". A checkbox matches its stored "true" or
     * "false" (searched as 1/true or 0/false, an unset box counting as false); any other field
     * matches when its value contains the search text. Fields searched with an empty value add no
     * condition.
     */
    private static void addCustomFieldConditions(StringBuilder where, List<Object> params, String alias, List<CustomField> customFields) {
        if (customFields == null) {
            return;
        }
        for (CustomField customField : customFields) {
            String info = customField.getInfo();
            if (info == null || info.trim().isEmpty()) {
                continue;
            }
            params.add("$.\"" + customField.getID() + "\".value");
            String value = "JSON_UNQUOTE(JSON_EXTRACT(" + alias + ".customFields, ?" + params.size() + "))";
            if (customField.getTypeID() == CustomFieldTypeConst.CHECKBOX.getId()) {
                boolean checked = "1".equals(info.trim()) || Boolean.parseBoolean(info.trim());
                if (checked) {
                    where.append(" AND ").append(value).append(" = 'true'");
                } else {
                    where.append(" AND (").append(value).append(" IS NULL OR ").append(value).append(" <> 'true')");
                }
            } else {
                params.add("%" + info.trim() + "%");
                where.append(" AND ").append(value).append(" LIKE ?").append(params.size());
            }
        }
    }

    private static void like(StringBuilder where, List<Object> params, String column, String value) {
        if (!isBlank(value)) {
            params.add(likePattern(value));
            where.append(" AND ").append(column).append(" LIKE ?").append(params.size());
        }
    }

    private static void dateRange(StringBuilder where, List<Object> params, String column, Date from, Date to) {
        if (from != null) {
            params.add(from);
            where.append(" AND ").append(column).append(" >= ?").append(params.size());
        }
        if (to != null) {
            params.add(to);
            where.append(" AND ").append(column).append(" <= ?").append(params.size());
        }
    }

    /**
     * A text without wildcards matches anywhere; "*" stands for any text.
     */
    private static String likePattern(String value) {
        String pattern = value.trim().replace('*', '%');
        return pattern.contains("%") ? pattern : "%" + pattern + "%";
    }

    /**
     * @return the LIMIT/OFFSET clause of a page, with its parameters added; empty for all rows
     */
    private static String page(List<Object> params, int start, int count) {
        if (count <= 0) {
            return "";
        }
        params.add(count);
        String limit = " LIMIT ?" + params.size();
        params.add(Math.max(start, 0));
        return limit + " OFFSET ?" + params.size();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static int toInt(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    /**
     * A date of a native query row, which Hibernate gives as a java.time value.
     */
    private static Date toDate(Object value) {
        if (value instanceof LocalDateTime dateTime) {
            return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDate date) {
            return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        return (Date) value;
    }
}
