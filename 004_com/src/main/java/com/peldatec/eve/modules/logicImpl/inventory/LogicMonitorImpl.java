/*
 * Manages per-user inventory watches, which are monitors on a part's quantities. Callers can save
 * a watch after checking that its part is an inventory part, list a user's watches with fresh
 * quantity figures, delete watches, and auto-create watches from part reorder points. Quantity
 * figures come from an InventoryModule obtained through the module given to setModuleForSAPI, so
 * that setter must run before getWatches, getQtyInfo, deleteAllWatches() or autoCreateWatches.
 * Loaded or created Watch objects are kept in a static map keyed by watch ID, shared by every
 * instance, and deleteAllWatches() reads its IDs from that map. Each writing method commits, and
 * on some failures rolls back, the shared transaction manager itself.
 */
package com.peldatec.eve.modules.logicImpl.inventory;

import com.peldatec.common.data.monitor.Watch;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.partreorder.PartReorderManager;
import com.peldatec.common.tables.partreorder.PartReorderRecord;
import com.peldatec.common.tables.tag.TagRecord;
import com.peldatec.common.tables.watch.WatchManager;
import com.peldatec.common.tables.watch.WatchRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.InventoryModule;
import com.peldatec.eve.modules.logic.inventory.LogicMonitor;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.LGSumTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.UOMConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LogicMonitorImpl implements LogicMonitor {

    /**
     * Caps a single auto-create run. Because numCreated is incremented before the >= test, the
     * 50th qualifying reorder record already returns null, so at most 49 watches are created per
     * run.
     */
    private static final int MAX_CREATEABLE = 50;
    /**
     * Static cache filled by getWatches and createWatchFromReorderRecord, keyed by watch ID;
     * deleteAllWatches() picks the current user's entries from it.
     */
    private static Map<Integer, Watch> watchHashMap = new HashMap<Integer, Watch>();
    private EVETransactionManager eveTransactionManager;
    private PartManager partManager;
    private WatchManager watchManager;
    private EVEModule module;
    /**
     * Reset to zero at the start of autoCreateWatches and counts every reorder record that
     * qualifies for a watch, including ones past the limit.
     */
    private int numCreated;

    /**
     * Both managers are taken from the database manager of the same transaction manager that later
     * saves, deletes, commits and rolls back.
     */
    public LogicMonitorImpl(EVETransactionManager eveTransactionManager) {
        this.eveTransactionManager = eveTransactionManager;
        this.partManager = PartManager.getInstance(eveTransactionManager.getDBManager());
        this.watchManager = WatchManager.getInstance(eveTransactionManager.getDBManager());
    }

    /**
     * Source of the InventoryModule instance, the current user ID and the session variables; the
     * methods that use them fail with a NullPointerException if this was never called.
     */
    public void setModuleForSAPI(EVEModule module) {
        this.module = module;
    }

    /**
     * Saves a watch.
     *
     * @param watchRecordCore The watch to be saved.
     */
    public WatchRecord saveWatch(RecordCore watchRecordCore) {
        WatchRecord watchRecord;
        try {
            // Resolves the generic record core into a watch record; a lookup failure is reported
            // as a WATCH not-found error.
            watchRecord = watchManager.getRecord(watchRecordCore);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.WATCH, CodeErrorConst.DB_UNABLE_TO_FIND, e);
        }
        PartRecord partRecord;
        try {
            partRecord = partManager.findByID(watchRecord.getItemID());
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_UNABLE_TO_FIND, e);
        }
        // Only inventory-type parts can be watched; the check runs before any write, so a rejected
        // watch leaves the database untouched.
        if (partRecord.getTypeID() != PartTypeConst.INVENTORY.getId())
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.NOT_INVENTORY);

        // An ID of zero or less marks a record not yet stored, so only new records are connected
        // before saving.
        if (watchRecord.getID() <= 0)
            watchManager.connect(watchRecord);

        try {
            // A failed save rolls back before rethrowing, and the commit below only runs after a
            // successful save.
            eveTransactionManager.save(watchRecord);
        } catch (SQLException e) {
            e.printStackTrace();
            eveTransactionManager.rollback();
            throw new ExceptionMainFree(CodeObjectConst.WATCH, CodeErrorConst.DB_SAVE, e);
        }
        eveTransactionManager.commit();
        
        return watchRecord;
    }

    /**
     * Gets a list of the user's watches.
     *
     * @param userID The user ID drawing watches.
     * @return The list of the user's watches.
     */
    public List<Watch> getWatches(int userID) {
        Collection<WatchRecord> watchRecords;
        
        // Reads the user's watch rows straight from the database rather than from the static
        // cache.
        watchRecords = watchManager.findAllByUserID(userID);

        // Watches whose part no longer exists are deleted instead of returned.
        List<Watch> watches = new ArrayList<Watch>(watchRecords.size());

        for (WatchRecord record : watchRecords) {
            WatchRecord watchRecord = record;
            PartRecord partRecord;
            try {
                partRecord = partManager.findByID(watchRecord.getItemID());
            } catch (SQLException e) {
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_RETRIEVE, e);
            }

            if (partRecord == null) {   // Null if the part associated to this watch has been purged
                try {
                    // Each orphaned watch is deleted and committed on its own, so earlier
                    // deletions persist even if a later part lookup throws.
                    eveTransactionManager.delete(watchRecord); // delete watch associated with deleted part
                } catch(SQLException sqle) {
                    sqle.printStackTrace();
                    eveTransactionManager.rollback();
                    throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_DELETE, sqle);
                }
                eveTransactionManager.commit();
                continue;
            }
            Watch watch = new Watch(watchRecord);
            watches.add(watch);

            // Quantity data comes from the module's InventoryModule instance; this needs
            // setModuleForSAPI to have been called.
            InventoryModule module = (InventoryModule) this.module.getInstance(InventoryModule.class);
            Map<String, Object> returnVal = getQtyInfo(watchRecord, module);
            // Discards whatever uncommitted work the quantity lookup left behind; the orphan
            // deletes above were already committed, so they are not undone.
            eveTransactionManager.rollback();

            // The InventoryModule map is expected to hold these six keys; a missing key simply
            // sets null on the watch.
            watch.setQtyOnHand((Quantity) returnVal.get("QuantityOnHand"));
            watch.setQtyAllocated((Quantity) returnVal.get("QuantityAllocated"));
            watch.setQtyAvailable((Quantity) returnVal.get("QuantityAvailable"));
            watch.setQtyNotAvailable((Quantity) returnVal.get("QuantityNotAvailable"));
            watch.setQtyCommitted((Quantity) returnVal.get("QuantityCommitted"));
            watch.setQtyOnOrder((Quantity) returnVal.get("QuantityOnOrder"));

            // Refreshes the shared cache with the watch just built, replacing any older entry for
            // the same ID.
            watchHashMap.put(watchRecord.getID(), watch);
        }

        return watches;
    }


    /**
     * Deletes a list of watches.
     *
     * @param watchIDs The list of watch IDs.
     */
    public void deleteWatches(List<Integer> watchIDs) {
        // Unlike the private int[] overload, which silently returns, an absent or empty list is
        // reported as missing information.
        if (watchIDs == null || watchIDs.size() == 0)
            throw new ExceptionMainFree(CodeObjectConst.WATCH, CodeErrorConst.MISSING_INFORMATION);

        int[] iWatchIDs = new int[watchIDs.size()];
        Iterator iter = watchIDs.iterator();
        int i=0;
        while (iter.hasNext()) {
            // Unboxing each element means a null ID in the list throws NullPointerException before
            // anything is deleted.
            iWatchIDs[i++] = (Integer) iter.next();
        }
        deleteWatches(iWatchIDs);
    }

    public void deleteAllWatches() {
        // The array is sized to the whole cache but only filled with the current user's IDs, so
        // with three cached watches of which one is this user's, it ends as {id, 0, 0}.
        int[] iWatchIDs = new int[watchHashMap.size()];
        int i=0;
        Collection<Watch> watches = watchHashMap.values();
        int userID = module.getUserID();
        for (Watch watch : watches) {
            if (watch.getSysUserID() != userID) continue;
            iWatchIDs[i++] = watch.getID();
        }
        deleteWatches(iWatchIDs);
    }

    /**
     * Unlike the public no-argument version, this takes the IDs from the database for the given
     * user, not from the cache.
     */
    private void deleteAllWatches(int userID) {
        Collection<WatchRecord> watchRecords = watchManager.findAllByUserID(userID);
        int[] iWatchIDs = new int[watchRecords.size()];
        int i=0;
        for (WatchRecord watchRecord : watchRecords) {
            iWatchIDs[i++] = watchRecord.getID();
        }
        deleteWatches(iWatchIDs);
    }

    public void deleteWatchesAllUsers() throws ExceptionMainFree {
        try {
            // Removes every row in the watch table for all users in one statement, bypassing the
            // record-level delete and leaving the static cache as it is.
            eveTransactionManager.getDBManager().update("DELETE FROM watch");
            eveTransactionManager.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            // This wrap does not pass the SQLException on as a cause, unlike the other handlers.
            throw new ExceptionMainFree(CodeObjectConst.WATCH,CodeErrorConst.DB_DELETE);
        }
    }

    /**
     * Get a watch that corresponds to the given ID. Throws an exception if the lookup fails.
     *
     * @param id The ID to get watch for.
     * @return The Watch.
     */
    public WatchRecord getWatch(int id) {
        try {
            // Returns whatever the manager returns for the ID; only an SQLException is turned into
            // an error.
            WatchRecord watchRecord = watchManager.findByID(id);
            return watchRecord;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.WATCH, CodeErrorConst.DB_UNABLE_TO_FIND, e);
        }
    }

    /**
     * Retrieve Quantity Information for a single Watch.
     *
     * @param watchRecord The watch
     * @return A hashmap of the quantity information.
     */
    public Map<String, Object> getQtyInfo(WatchRecord watchRecord) {
        InventoryModule inventoryModule = (InventoryModule) module.getInstance(InventoryModule.class);
        Map<String, Object> returnVal = getQtyInfo(watchRecord, inventoryModule);
        // The map must contain a Boolean under "booleanflag", or unboxing throws; when it is
        // false, the location-group breakdown is removed before returning.
        if (!(Boolean) returnVal.get("booleanflag"))
            returnVal.remove("QuantityLGList");
        return returnVal;   
    }

    /**
     * Auto-creates a list of watches.
     *
     * @param userID The user ID to create watches for.
     * @param autoCreateType A constant specifying which reorder level makes a part get a watch.
     * @param deleteFlag Whether or not to delete current monitors before creating the new one.
     * @param sessionEvent The working session event
     * @param sumType Whether to create watch for selected location group or not.
     * @return A list of the created Watches.
     */
    public List<Watch> autoCreateWatches(int userID, int autoCreateType, boolean deleteFlag, EVEvent sessionEvent, int sumType) {
        List<Watch> watches = new ArrayList<Watch>();
        // Existing watches are deleted and committed inside deleteWatches before any are created,
        // so they stay deleted even if creation later fails.
        if (deleteFlag) deleteAllWatches(userID);
        PartManager partManager=PartManager.getInstance(eveTransactionManager.getDBManager());
        PartReorderManager reorderManager=PartReorderManager.getInstance(eveTransactionManager.getDBManager());
        // The counter is per call, so the limit applies to each run, not to the total number of
        // watches stored.
        numCreated=0;
        List<PartRecord> partRecordList;
        try {
            partRecordList = partManager.findAll();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.PART, CodeErrorConst.DB_RETRIEVE, e);
        }
        for (PartRecord partRecord : partRecordList) {
            // Inactive parts and non-inventory parts are skipped before any reorder records are
            // read.
            if (!partRecord.isActiveFlag() ||
                    partRecord.getTypeID() != PartTypeConst.INVENTORY.getId()) continue; // only inventory
            // Each reorder record is a separate candidate, so a part with reorder points in
            // several location groups can receive several watches.
            for (PartReorderRecord reorderRecord : reorderManager.findAllByPartID(partRecord.getID())) {
                Watch watch = null;

                // For the SELECTED sum type only reorder records in the session's location group
                // are considered; any other sum type considers every reorder record.
                if (sumType == LGSumTypeConst.SELECTED.getId()) {
                    // If the reorder record lgID is the same as selected, then create watch.
                    int lgID = sessionEvent.getInt("locationGroupID");
                    if (reorderRecord.getLocationGroupID() == lgID) {
                        watch = createWatchFromReorderRecord(reorderRecord, partRecord, autoCreateType,
                                userID, sessionEvent, sumType);
                    }
                } else {
                    watch = createWatchFromReorderRecord(reorderRecord, partRecord, autoCreateType,
                            userID, sessionEvent, sumType);
                }

                if (watch != null)
                    watches.add(watch); // null when no watch was created
            }
        }
        // A single commit covers all watch records saved during the loop; a save failure inside
        // createWatchFromReorderRecord throws without rolling back.
        eveTransactionManager.commit();

        return watches;
    }

    private Watch createWatchFromReorderRecord(PartReorderRecord reorderRec, PartRecord partRecord,
                                               int autoCreateType, int userID, EVEvent sessionEvent, int sumType) {
        Watch watch = null;
        EVEvent qtyEvent = EVEventUtil.createEvent();
        if (reorderRec != null) {
            Quantity alertLevel=reorderRec.getReorderPoint();
            // The critical level is half the reorder point; for example, a reorder point of 10
            // gives alert 10 and critical 5.
            Quantity criticalLevel=alertLevel.divide(2.0);
            // For parts measured in EACH, both levels are rounded with Quantity.round, so a
            // reorder point of 7 leaves alert 7 and rounds critical 3.5.
            if (partRecord.getUomID() == UOMConst.EACH.getId()) {
                alertLevel = alertLevel.round();
                criticalLevel=criticalLevel.round();
            }
            InventoryModule inventoryModule = (InventoryModule) this.module.getInstance(InventoryModule.class);
            Quantity quantityOnHand;
            try {
                // A positive location group ID limits on-hand to that group; otherwise null is
                // passed, the same argument getQtyInfo uses for the ALL sum type.
                if (reorderRec.getLocationGroupID()>0){
                    quantityOnHand = inventoryModule.getQtyOnHand(partRecord.getID(),new Object[] {reorderRec.getLocationGroupID()});
                }
                else{
                    quantityOnHand = inventoryModule.getQtyOnHand(partRecord.getID(),null);
                }

            } catch (SQLException e) {
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.INVENTORY, CodeErrorConst.DB_RETRIEVE, e);
            }

            boolean createWatch = false;
            // Type 0 compares on-hand with the alert level, 1 with the critical level, and 2
            // always creates a watch. With reorder 10 and on-hand 6, type 0 qualifies (6 <= 10)
            // but type 1 does not (6 > 5). Any other type creates nothing.
            switch (autoCreateType) {
                case 0:
                    if (quantityOnHand.lessThanOrEqualTo(alertLevel))
                        createWatch = true;
                    break;
                case 1:
                    if (quantityOnHand.lessThanOrEqualTo(criticalLevel))
                        createWatch = true;
                    break;
                case 2:
                    createWatch = true;
                    break;
            }
            if (createWatch) {
                // The counter rises before the check, so every qualifying record past the limit
                // also returns null.
                if (++numCreated >= MAX_CREATEABLE) 
                    return null; // limit on the watches that can be created at a time
                WatchRecord watchRecord = watchManager.getNewRecord();
                watchRecord.setSysUserID(userID);
                watchRecord.setItemID(partRecord.getID());
                watchRecord.setStrID(partRecord.getNum());
                watchRecord.setItemDesc(partRecord.getDescription());
                watchRecord.setAlertLevel(alertLevel);
                watchRecord.setCriticalLevel(criticalLevel);
                // Auto-created watches always track QtyOnHand with comparison 1, matching the
                // less-than-or-equal tests above.
                watchRecord.setTypeID(1);
                watchRecord.setColumnName("QtyOnHand");
                watchRecord.setComparison(1); // Only created for <= values
                watchRecord.setCurrentValue(quantityOnHand);
                watchRecord.setTableID(TagRecord.RECORD_TYPE);
                watchRecord.setLgSumTypeID(sumType);
                // The location group is stored only for SELECTED, which is the case where the
                // private getQtyInfo reads it back from the record.
                if (sumType == LGSumTypeConst.SELECTED.getId()) {
                    int lgID=sessionEvent.getInt("locationGroupID");
                    watchRecord.setLocationGroupID(lgID);
                }
                // TODO: What about bin inventory?
                watch = new Watch(watchRecord);
                qtyEvent.add("Part ID", watchRecord.getItemID());
                // Runs before the save and reads the fields just set, so the sum type and location
                // group must already be on the record here.
                Map<String, Object> qtyInfo = getQtyInfo(watchRecord);
                watch.setQtyOnHand((Quantity) qtyInfo.get("QuantityOnHand"));
                watch.setQtyAllocated((Quantity) qtyInfo.get("QuantityAllocated"));
                watch.setQtyAvailable((Quantity) qtyInfo.get("QuantityAvailable"));
                watch.setQtyNotAvailable((Quantity) qtyInfo.get("QuantityNotAvailable"));
                watch.setQtyCommitted((Quantity) qtyInfo.get("QuantityCommitted"));
                watch.setQtyOnOrder((Quantity) qtyInfo.get("QuantityOnOrder"));
                try {
                    eveTransactionManager.save(watchRecord);
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new ExceptionMainFree(CodeObjectConst.WATCH, CodeErrorConst.DB_SAVE, e);
                }

                // Cached after the save, under the ID the record holds once saved.
                watchHashMap.put(watchRecord.getID(), watch);
            }
        }

        // Null when the reorder record is null, when the quantity does not qualify, or when the
        // run limit was reached.
        return watch;
    }

    /**
     * Deletes a list of watches.
     *
     * @param iWatchIDs The array of watch IDs to be retrieved and deleted.
     */
    private void deleteWatches(int[] iWatchIDs) {
        // Null or empty input is a silent no-op, which also covers callers whose user had no
        // watches.
        if (iWatchIDs == null || iWatchIDs.length < 1) return;

        List<WatchRecord> watchRecords;
        try {
            watchRecords = watchManager.getRecords(iWatchIDs, 0, -1);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.WATCH, CodeErrorConst.DB_UNABLE_TO_FIND, e);
        }

        for (WatchRecord watchRecord : watchRecords) {
            try {
                // The first failed delete rolls back the deletions made so far in this call and
                // rethrows; the others are committed together after the loop.
                eveTransactionManager.delete(watchRecord);
            } catch (SQLException e) {
                e.printStackTrace();
                eveTransactionManager.rollback();
                throw new ExceptionMainFree(CodeObjectConst.WATCH, CodeErrorConst.DB_DELETE, e);
            }
        }
        eveTransactionManager.commit();
    }

    /**
     * Private helper method to acquire quantity info for Watch records.
     *
     * @param watchRecord The record
     * @param inventoryModule The inventory module
     * @return A hashmap of quantity information.
     */
    private Map<String,Object> getQtyInfo(WatchRecord watchRecord, InventoryModule inventoryModule) {
        Map<String,Object> returnVal;

        // The stored sum type picks the location groups: ALL passes null, SELECTED passes only the
        // watch's own group, and any other value uses the session's "userLocationGroups" variable.
        LGSumTypeConst sumTypeConst = LGSumTypeConst.getConstant(watchRecord.getLgSumTypeID());
        switch (sumTypeConst) {
            case ALL:
                try {
                    // The third argument is false in all three branches, so the choice of branch
                    // only changes which location groups are queried.
                    returnVal = inventoryModule.getQtyInfo(watchRecord.getItemID(), null, false);
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new ExceptionMainFree(CodeObjectConst.INVENTORY, CodeErrorConst.DB_RETRIEVE, e);
                }
                break;
            case SELECTED:
                Object[] lgIDs = new Object[] { watchRecord.getLocationGroupID() };
                try {
                    returnVal = inventoryModule.getQtyInfo(watchRecord.getItemID(), lgIDs, false);
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new ExceptionMainFree(CodeObjectConst.INVENTORY, CodeErrorConst.DB_RETRIEVE, e);
                }
                break;
            default:
                // The session variable is cast to Object[], so it must have been stored as an
                // array; a null value is passed on unchanged.
                lgIDs = (Object[]) module.getSession().getVariable("userLocationGroups");
                try {
                    returnVal = inventoryModule.getQtyInfo(watchRecord.getItemID(), lgIDs, false);
                } catch (SQLException e) {
                    e.printStackTrace();
                    throw new ExceptionMainFree(CodeObjectConst.INVENTORY, CodeErrorConst.DB_RETRIEVE, e);
                }
                break;
        }
        return returnVal;
    }
}
