/*
 * Builds the consume list for a work order entry and runs the paged work order search.
 * getConsumeItems is static and needs no instance state. It turns non-pickable raw goods and
 * finished pick items into ConsumeItems, then flags any whose pick is still partly unfinished as
 * short. getWOSearchList builds one SelectHelper query from the optional filters, adds the
 * session's location group restriction, runs it for all rows or for one page, and maps each row to
 * a WOSearch. The transaction manager supplies the database manager for that query, and the EVE
 * module supplies the session variables.
 */
package com.peldatec.eve.modules.logicImpl.manufacturing;

import com.peldatec.eve.modules.CustomFieldModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder;
import com.peldatec.fb.util.SearchResults;
import com.dortevia.fbdata.manufacture.WOSearch;
import com.dortevia.fbdata.manufacture.WOSearchImpl;
import com.dortevia.fbo.FBObjectFactory;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.picking.PickItem;
import com.dortevia.fbo.wo.ConsumeItem;
import com.dortevia.fbo.wo.WO;
import com.dortevia.fbo.wo.WOItem;
import com.dortevia.sdk.constants.wo.WOStatusConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of <code>com.peldatec.eve.modules.logic.manufacturing.LogicWorkOrder</code>
 */
public class LogicWorkOrderImpl implements LogicWorkOrder {
    /**
     * Source of the database manager that each search query runs against.
     */
    private EVETransactionManager transactionManager;
    /**
     * Read during searches for the session variable that limits results to the user's location
     * groups.
     */
    private EVEModule eve;
    private static Logger logger =  Logger.getLogger(LogicWorkOrder.class.getName());

    public LogicWorkOrderImpl(EVETransactionManager transactionManager, EVEModule eve) {
        this.transactionManager = transactionManager;
        this.eve = eve;
    }


    /**
     * Get ConsumeItems for WO Entry.
     * <p/>
     * Non-pickable raw goods of the work order and finished pick items each become a ConsumeItem.
     * ConsumeItems whose pick item also has an unfinished pick item for the same order item are marked short.
     *
     * @param wo work order from which entry will be created
     * @param pickItemList list of PickItem(s) picked for WOEntry
     * @return list of ConsumeItem that are processed to consume inventory
     */
    public static ArrayList<ConsumeItem> getConsumeItems(WO wo, ArrayList<PickItem> pickItemList) {
        // Shared counter across both loops, so IDs run on from raw goods to pick items: two
        // non-pickable raw goods take 1 and 2, and the first finished pick item takes 3.
        int id = 1;
        ArrayList<ConsumeItem> items = new ArrayList<ConsumeItem>();
        for (WOItem woItem : wo.getItemsRawGoods()) {
            // Only non-pickable raw goods are added here; pickable ones appear only through their
            // pick items below.
            if (!woItem.getPickItemType().isPickable()) {
                ConsumeItem consumeItem = FBObjectFactory.createConsumeItem();
                consumeItem.setID(id++);
                consumeItem.setWOItemID(woItem.getID());
                consumeItem.setPart(woItem.getPart());
                // Consumed and original quantities are two separate objects built from the same
                // quantity to fulfill, so changing one later does not change the other.
                UOMQuantity qtyConsume = FBObjectFactory.createUOMQuantity(woItem.getQtyToFulfill(), woItem.getUOM());
                UOMQuantity qtyOriginal = FBObjectFactory.createUOMQuantity(woItem.getQtyToFulfill(), woItem.getUOM());
                consumeItem.setUOMQuantity(qtyConsume);
                consumeItem.setOrignalUOMQuantity(qtyOriginal);
                items.add(consumeItem);
            }
        }

        // Holds order-item keys that still have an unfinished pick item; it is filled in the same
        // pass that creates ConsumeItems for finished picks.
        ArrayList<String> shortOrderItemID = new ArrayList<String>();
        for (PickItem pickItem : pickItemList) {
            if (pickItem.getStatus().isFinished()) {
                ConsumeItem consumeItem = FBObjectFactory.createConsumeItem();
                consumeItem.setID(id++);
                // The pick item's order item ID is used as the work order item ID here, while raw
                // goods above use the WOItem's own ID.
                consumeItem.setWOItemID(pickItem.getOrderItemID());
                consumeItem.setPart(pickItem.getPart());
                consumeItem.setPickItem(pickItem);
                // Tracking is rebuilt from the pick item's XML rather than sharing the pick item's
                // tracking object.
                consumeItem.setTracking(FBObjectFactory.createTracking(pickItem.getTracking().getXml()));
                UOMQuantity qtyConsume = FBObjectFactory.createUOMQuantity(pickItem.getQty(), pickItem.getUOM());
                consumeItem.setUOMQuantity(qtyConsume);
                items.add(consumeItem);
            } else {
               // Unfinished picks never become ConsumeItems; they only record their key so that
               // finished picks for the same order item can be marked short.
               shortOrderItemID.add(getPIString(pickItem));
            }

        }
        // update short ConsumeItem
        for (ConsumeItem item : items) {
            // Raw-good items have no pick item, so only pick-based items can be short. For
            // example, a line picked as finished 3 plus unfinished 2 gives one ConsumeItem of 3
            // marked short.
            if (item.getPickItem() != null && shortOrderItemID.contains(getPIString(item.getPickItem()))) {
                item.setShort(true);
            }
        }
        return items;
    }

    /**
     * Key joining order type, order and order item IDs with colons, for example 2, 15 and 40 give
     * "2:15:40". It groups split pick items that belong to one order line.
     */
    private static String getPIString(PickItem item) {
        return item.getOrderTypeID()+":"+item.getOrderID()+":"+item.getOrderItemID();
    }

    /**
     * Searches for all work orders that satisfy the given filters and fills <code>WOSearch</code> objects with
     * minimal information.
     */
    @Override
    public SearchResults<WOSearch> getWOSearchList
            (
                int startRecord, int recordCount,
                String woNum, String moNum, String bomNum, String woStatus, String bomType, String locGroup,
                Date startStarted, Date endStarted, Date startScheduled, Date endScheduled, Date startFinished, Date endFinished,
                List customFields, String sortBy
            )
    {
        // The quoted pattern wraps each timestamp in literal single quotes, so it can be placed
        // straight into the BETWEEN text below.
        SimpleDateFormat df = new SimpleDateFormat("''yyyy-MM-dd HH:mm:ss''");

        SelectHelper helper = new SelectHelper(transactionManager.getDBManager(), "WO", true);
        // Inner joins drop work orders that lack a type, status, MO item or MO. BOM is
        // left-joined, so BOM columns may be null.
        helper.addInnerJoin("CustomListItem", "ID", "WO.typeID");
        helper.addInnerJoin("WOStatus", "ID", "WO.statusID");
        helper.addInnerJoin("MOItem", "ID", "WO.moItemID");
        helper.addInnerJoin("MO", "ID", "MOItem.moID");
        helper.addLeftJoin("BOM", "ID", "MOItem.bomID");
        
        helper.addAlias("WO.ID", "WOID");
        helper.addAlias("WO.num", "WONum");
        helper.addAlias("CustomListItem.name", "WOType");
        helper.addAlias("MO.ID", "MOID");
        helper.addAlias("MO.num", "MONum");
        helper.addAlias("WOStatus.name", "WOStatus");
        helper.addAlias("WO.dateScheduled", "dateExpected");
        helper.addAlias("BOM.num", "BOMNum");
        helper.addAlias("BOM.ID", "BOMID");

        // Empty or null text filters are skipped; number filters use a partial match through
        // likeClause.
        if (woNum != null && woNum.length() > 0)
            helper.likeClause("WO.num", woNum);

        if (moNum != null && moNum.length() > 0)
            helper.likeClause("MO.num", moNum);

        if (bomNum != null && bomNum.length() > 0)
            helper.likeClause("BOM.num", bomNum);

        if (woStatus != null && woStatus.length() > 0)
        {
            try
            {
                // A numeric status is read as a status ID: ALL adds no filter, ALL_OPEN matches
                // the set of open IDs, and any other status matches exactly.
                WOStatusConst status = WOStatusConst.getConst(Integer.parseInt(woStatus));
                switch (status)
                {
                    case ALL:
                        break;
                    case ALL_OPEN:
                        helper.inClause("WO.statusID", WOStatusConst.getAllOpenIDs());
                        break;
                    default:
                        helper.andFilter("WO.statusID", status.getId());
                        break;
                }
            }
            catch (NumberFormatException nfe)
            {
                // A non-numeric status is matched by name, but only ALL_OPEN, ENTERED, STARTED and
                // FULFILLED are recognised; any other name adds no filter.
                if (woStatus.equals(WOStatusConst.ALL_OPEN.getName()))
                    helper.inClause("WO.statusID", WOStatusConst.getAllOpenIDs());
                else
                {
                    for (WOStatusConst status : new WOStatusConst[] {WOStatusConst.ENTERED, WOStatusConst.STARTED, WOStatusConst.FULFILLED})
                    {
                        if (woStatus.equals(status.getName()))
                            helper.andFilter("WO.statusID", status.getId());
                    }
                }
            }
        }

        if (bomType != null && bomType.length() > 0)
        {
            try
            {
                // A numeric BOM type filters on BOM.typeID only when it is positive, so 0 means no
                // filter.
                int bomTypeID = Integer.parseInt(bomType);
                if (bomTypeID > 0)
                    helper.andFilter("BOM.typeID", bomTypeID);
            }
            catch (NumberFormatException nfe)
            {
              // A non-numeric value filters on the work order type name from CustomListItem,
              // except "All", which adds no filter.
              if (!bomType.equals("All"))  
                helper.andFilter("CustomListItem.name", bomType);
            }
        }

        if (locGroup != null && locGroup.length() > 0)
        {
            try
            {
                // A positive numeric value filters by location group ID. Text adds a join to
                // LocationGroup and a partial match on its name.
                int locGroupNameID = Integer.parseInt(locGroup);
                if (locGroupNameID > 0)
                    helper.andFilter("WO.locationGroupID", locGroupNameID);
            }
            catch (NumberFormatException nfe)
            {
                helper.addInnerJoin("LocationGroup", "ID", "WO.locationGroupID");
                helper.likeClause("LocationGroup.name", locGroup);
            }
        }

        // Each date range applies only when both ends are given; if one end is null, that range
        // adds no filter.
        if (startStarted != null && endStarted != null)
        {
            java.util.Calendar calStart = java.util.Calendar.getInstance();
            calStart.setTime(startStarted);
            java.util.Calendar calEnd = java.util.Calendar.getInstance();
            calEnd.setTime(endStarted);

            if (calStart.get(java.util.Calendar.YEAR) > 1901 || calEnd.get(java.util.Calendar.YEAR) < 2700)
            {
                String sDate = df.format(calStart.getTime());
                String eDate = df.format(calEnd.getTime());
                helper.andFilter("(WO.dateStarted BETWEEN " + sDate + " AND " + eDate + ")", false);
            }
        }

        if (startScheduled != null && endScheduled != null)
        {
            java.util.Calendar calStart = java.util.Calendar.getInstance();
            calStart.setTime(startScheduled);
            java.util.Calendar calEnd = java.util.Calendar.getInstance();
            calEnd.setTime(endScheduled);

            if (calStart.get(java.util.Calendar.YEAR) > 1901 || calEnd.get(java.util.Calendar.YEAR) < 2700)
            {
                String sDate = df.format(calStart.getTime());
                String eDate = df.format(calEnd.getTime());
                helper.andFilter("(WO.dateScheduled BETWEEN " + sDate + " AND " + eDate + ")", false);
            }
        }

        if (startFinished != null && endFinished != null)
        {
            java.util.Calendar calStart = java.util.Calendar.getInstance();
            calStart.setTime(startFinished);
            java.util.Calendar calEnd = java.util.Calendar.getInstance();
            calEnd.setTime(endFinished);

            if (calStart.get(java.util.Calendar.YEAR) > 1901 || calEnd.get(java.util.Calendar.YEAR) < 2700)
            {
                String sDate = df.format(calStart.getTime());
                String eDate = df.format(calEnd.getTime());
                helper.andFilter("(WO.dateFinished BETWEEN " + sDate + " AND " + eDate + ")", false);
            }
        }

        // A non-empty userLocationGroups session array restricts results to work orders in any of
        // those groups.
        Object[] locGrpIDs = (Object[]) eve.getSession().getVariable("userLocationGroups");
        if (locGrpIDs != null && locGrpIDs.length > 0)
        {
            helper.orFilter("WO.locationGroupID", locGrpIDs);
        }

        // A blank sort falls back to the scheduled date and then the work order number.
        if ((sortBy != null) && (sortBy.trim().length() > 0))
            helper.orderBy(sortBy);
        else
            helper.orderBy("WO.dateScheduled,WO.num");

        CustomFieldModule.addCustomFieldFilters(helper, customFields, "WO");

        try
        {
            ArrayList<WOSearch> list = new ArrayList<WOSearch>();
            ResultSet rs;

            // Zero start and zero count together mean fetch every row; otherwise only the
            // requested page is selected.
            if ((startRecord == 0) && (recordCount == 0))
                rs = helper.runSelect();
            else
                rs = helper.runSelect(startRecord, recordCount);

            while (rs.next())
            {
                WOSearch wo = new WOSearchImpl();
                wo.setId(rs.getInt("WOID"));
                wo.setWONum(rs.getString("WONum"));
                wo.setMONum(rs.getString("MONum"));
                wo.setMOID(rs.getInt("MOID"));
                wo.setBOMNum(rs.getString("BOMNum"));
                // With the left join, a work order without a BOM has a null BOM.ID, which getInt
                // returns as 0.
                wo.setBOMID(rs.getInt("BOMID"));
                wo.setType(rs.getString("WOType"));
                wo.setStatus(rs.getString("WOStatus"));
                wo.setDateScheduledFulfillment(rs.getDate("dateExpected"));

                list.add(wo);
            }

            rs.close();

            int resultCount = list.size();
            // A second count query runs only when the page may not hold the full total. For
            // example, start 0 with count 50 returning 12 rows gives a total of 12, but 50 rows,
            // or any later page, triggers the count.
            if ((resultCount == recordCount) || (startRecord > 0))
                resultCount = helper.getSelectCount();

            return new SearchResults<WOSearch>(resultCount, list);
        }
        catch (SQLException se)
        {
            // Database failures are logged and rethrown as a work order retrieval error, so
            // callers never see the SQLException.
            logger.log(Level.SEVERE,se.getMessage(),se);
            throw new ExceptionMainFree(CodeObjectConst.WORK_ORDER, CodeErrorConst.DB_RETRIEVE, se);
        }
    }

}
