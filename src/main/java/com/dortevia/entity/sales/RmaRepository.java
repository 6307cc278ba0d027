/*
 * Reads, checks and saves RMAs, and runs the paged RMA search. The search builds a native SQL
 * FROM/WHERE clause and a params list step by step, using the shared ItemSearchSql helpers for
 * text, date and custom field conditions. Each placeholder is numbered from the list's size right
 * after its value is added. The same clause then drives a page query and an unpaged count query,
 * so the returned total covers all matches.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.RmaFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.sales.RMASearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.sdk.constants.RMAStatusConst;
import com.dortevia.sdk.constants.RecordTypeConst;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import static com.dortevia.entity.part.ItemSearchSql.addCustomFieldConditions;
import static com.dortevia.entity.part.ItemSearchSql.dateRange;
import static com.dortevia.entity.part.ItemSearchSql.isBlank;
import static com.dortevia.entity.part.ItemSearchSql.like;
import static com.dortevia.entity.part.ItemSearchSql.likePattern;
import static com.dortevia.entity.part.ItemSearchSql.page;
import static com.dortevia.entity.part.ItemSearchSql.toDate;
import static com.dortevia.entity.part.ItemSearchSql.toInt;

/**
 * Stores the RMAs (rma). RMA numbers are unique. Saving an RMA stamps its last-modified date,
 * which saves from clients are checked against.
 */
@Repository
public class RmaRepository extends BaseRepository<RmaFpo> {

    /** The type of the links (objecttoobject) from an RMA line to the order it returns. */
    private static final int LINK_TYPE_RMA_ITEM = 20;

    /**
     * Passes the entity class to BaseRepository for its generic helpers.
     */
    public RmaRepository() {
        super(RmaFpo.class);
    }

    @Override
    @Transactional
    public RmaFpo save(RmaFpo rmaFpo) {
        // Stamps the time on every save, replacing any date the caller set.
        rmaFpo.setDateLastModified(new Date());
        return super.save(rmaFpo);
    }

    public RmaFpo findByNum(String num) {
        // The ORDER BY makes the lowest id win if a number appears more than once.
        return findFirst("SELECT r FROM RmaFpo r WHERE r.num = ?1 ORDER BY r.id", num);
    }

    /**
     * @return the RMA of the line, or null
     */
    public RmaFpo findByItemId(int rmaItemId) {
        // Reaches the RMA through the line's rmaId; a line id with no row gives no RMA.
        return findFirst("SELECT r FROM RmaFpo r, RmaItemFpo i WHERE i.id = ?1 AND r.id = i.rmaId", rmaItemId);
    }

    /**
     * @return true when no RMA has the number yet
     */
    public boolean isNumValid(String num) {
        // Unlike the other uniqueness checks, no id is left out here, so an existing RMA's own
        // number counts as taken.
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
        // With no location groups nothing is visible, so an empty page with a total of 0 is
        // returned without a query.
        if (locationGroupIds == null || locationGroupIds.length == 0) {
            return new SearchResultsTransformer<>(0, new ArrayList<>());
        }
        List<Object> params = new ArrayList<>();
        // The group list is always parameter 1, matching the ?1 written into the clause; every
        // later condition numbers from 2.
        params.add(Arrays.asList(locationGroupIds));
        StringBuilder from = new StringBuilder(" FROM rma r LEFT JOIN customer c ON c.id = r.customerId WHERE r.locationGroupId IN (?1)");
        like(from, params, "r.num", rmaNum);
        // Each line filter is its own EXISTS, so typeId, issueId and resolutionId can match on
        // different lines of the same RMA.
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
        // The linked order filter runs only when an order number or customer PO is given; the
        // order conditions go into their own buffer so they can be placed inside the EXISTS, after
        // its joins.
        if (!isBlank(soLinkNum) || !isBlank(customerPo)) {
            StringBuilder order = new StringBuilder();
            like(order, params, "s.num", soLinkNum);
            like(order, params, "s.customerPO", customerPo);
            // The link and table ids are parameters numbered from params.size() after each add,
            // because the like calls above may already have added values; the text order inside
            // the EXISTS does not matter, since each placeholder names its own number.
            params.add(LINK_TYPE_RMA_ITEM);
            int type = params.size();
            params.add(RecordTypeConst.RMA_ITEM.getId());
            int rmaItemTable = params.size();
            params.add(RecordTypeConst.SO.getId());
            int soTable = params.size();
            params.add(RecordTypeConst.SO_ITEM.getId());
            int soItemTable = params.size();
            // The link's second record is either an order (when tableId2 is the SO table) or an
            // order line, whose soId leads to the order through the LEFT JOIN on soitem.
            from.append(" AND EXISTS (SELECT 1 FROM rmaitem i JOIN objecttoobject l ON l.typeId = ?").append(type)
                    .append(" AND l.tableId1 = ?").append(rmaItemTable).append(" AND l.recordId1 = i.id")
                    .append(" LEFT JOIN soitem si ON l.tableId2 = ?").append(soItemTable).append(" AND si.id = l.recordId2")
                    .append(" JOIN so s ON (l.tableId2 = ?").append(soTable).append(" AND s.id = l.recordId2) OR s.id = si.soId")
                    .append(" WHERE i.rmaId = r.id").append(order).append(')');
        }
        addCustomFieldConditions(from, params, "r", customFields);

        // page receives a copy, so whatever it adds for paging is bound only to the page query;
        // the count query below uses params without it.
        List<Object> pageParams = new ArrayList<>(params);
        String sql = "SELECT r.id, r.num, r.customerId, c.name, r.statusId, r.dateCreated" + from + " ORDER BY r.num, r.id"
                + page(pageParams, start, count);
        List<Object[]> rows = findNative(sql, pageParams.toArray());
        List<RMASearchTransformer> list = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // An unknown status id gives an empty status name instead of failing.
            RMAStatusConst rowStatus = RMAStatusConst.getConstant(toInt(row[4]));
            list.add(new RMASearchTransformer(toInt(row[0]), (String) row[1], toInt(row[2]), (String) row[3],
                    rowStatus == null ? "" : rowStatus.getName(), toDate(row[5])));
        }
        // Counts over the same FROM clause and parameters, without paging.
        List<Number> total = findNative("SELECT COUNT(*)" + from, params.toArray());
        return new SearchResultsTransformer<>(total.get(0).intValue(), list);
    }

    /**
     * Keeps the RMAs that have a line with the value in the rmaitem column, when it is above 0.
     */
    private static void itemFilter(StringBuilder where, List<Object> params, String column, int value) {
        if (value > 0) {
            // The column name is appended as text, so callers pass only the fixed rmaitem column
            // names used above.
            params.add(value);
            where.append(" AND EXISTS (SELECT 1 FROM rmaitem i WHERE i.rmaId = r.id AND i.").append(column).append(" = ?")
                    .append(params.size()).append(')');
        }
    }
}
