/*
 * Manages discounts stored as ItemAdjust records. It converts SDK Discount objects to records,
 * saves them with a uniqueness check, and deletes them only when no pre-delete trigger listener
 * objects. It also lists active discounts for pick lists. Saves and deletes commit on success, and
 * a failed save rolls back. setModuleForSAPI must be called before getSDKDiscount, because that
 * method builds its object manager from the stored module.
 */
package com.peldatec.eve.modules.logicImpl.sales;

import com.peldatec.common.tables.itemadjust.ItemAdjustManager;
import com.peldatec.common.tables.itemadjust.ItemAdjustRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.DiscountModule;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.logic.sales.LogicDiscount;
import com.peldatec.fb.util.DBUtil;
import com.dortevia.fbo.Discount;
import com.dortevia.sapi.ObjectManager;
import com.dortevia.sapi.SapiException;
import com.dortevia.sapi.SapiFactory;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.jdc.components.DefaultListItem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LogicDiscountImpl implements LogicDiscount {
    private EVETransactionManager eveTransactionManager;
    /**
     * Record manager obtained for the transaction manager's database, used for lookups, new
     * records and uniqueness checks.
     */
    private ItemAdjustManager manager;
    /**
     * Null until setModuleForSAPI is called; getSDKDiscount needs it to create the SAPI object
     * manager.
     */
    private EVEModule module;

    public LogicDiscountImpl(EVETransactionManager eveTransactionManager) {
        this.eveTransactionManager = eveTransactionManager;
        this.manager = ItemAdjustManager.getInstance(eveTransactionManager.getDBManager());
    }

    @Override
    public void setModuleForSAPI(EVEModule module) {
        this.module = module;
    }


    @Override
    public void saveDiscount(Discount discount) {
        // The conversion either loads the existing record when the discount has a positive ID or
        // starts a new one, then overwrites its fields.
        ItemAdjustRecord itemAdjustRecord = discountToItemAdjustRecord(discount);
        try {
            eveTransactionManager.save(itemAdjustRecord);
        } catch (SQLException e) {
            eveTransactionManager.rollback();
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_SAVE, e);
        }
        // Reached only when the save succeeded; a failure rolls back and throws instead.
        eveTransactionManager.commit();
    }

    @Override
    public ItemAdjustRecord saveDiscount(ItemAdjustRecord itemAdjustRecord) {
        if (itemAdjustRecord == null)
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_NULL);

        // The record is attached to the manager before the uniqueness check.
        itemAdjustRecord = (ItemAdjustRecord) manager.connect(itemAdjustRecord);
        // A duplicate throws DB_DUPLICATE without saving anything. On success, the record is
        // re-read by its ID, so the caller gets what was stored.
        if (manager.isUnique(itemAdjustRecord)) {
            try {
                eveTransactionManager.save(itemAdjustRecord);
                eveTransactionManager.commit();
                return getDiscount(itemAdjustRecord.getID());
            } catch (SQLException e) {
                eveTransactionManager.rollback();
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_SAVE, e);
            }
        } else {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_DUPLICATE);
        }
    }

    @Override
    public void deleteDiscount(int id) {
        // IDs of zero or below, and IDs with no record, both report DB_UNABLE_TO_FIND.
        if (id <= 0) {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_UNABLE_TO_FIND);
        }
        ItemAdjustRecord itemAdjustRecord = getDiscount(id);
        if (itemAdjustRecord == null) {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_UNABLE_TO_FIND);
        }
        // If any pre-delete trigger listener objects, the delete is refused with DB_DEPENDENCIES
        // and nothing is removed.
        boolean canDelete = canDiscountBeDeleted(id);
        if (canDelete) {
            try {
                eveTransactionManager.delete(itemAdjustRecord);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_DELETE, e);
            }
            eveTransactionManager.commit();
        } else {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_DEPENDENCIES);
        }
    }

    @Override
    public List<DefaultListItem> getDiscountItemList() {
        List<DefaultListItem> result = new ArrayList<DefaultListItem>();
        SelectHelper helper = createDiscountItemListQuery();
        ResultSet r = null;
        try {
            r = helper.runSelect();
            while (r.next()) {
                // Only ID and name are selected, and the query limits rows to active discounts.
                String name = r.getString("name");
                int id = r.getInt("ID");
                result.add(new DefaultListItem(id, name));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_RETRIEVE, e);
        } finally {
            // Closed in finally, so the result set is released even when reading fails.
            DBUtil.closeResultSet(r);
        }

        return result;
    }

    @Override
    public List<ItemAdjustRecord> getAllDiscounts(boolean showAll) {

        // With showAll, the manager's list is returned as is; otherwise a new list holds only
        // records with the active flag set.
        List<ItemAdjustRecord> all = manager.findAll();
        if (showAll) {
            return all;
        } else {
            List<ItemAdjustRecord> actives = new ArrayList<ItemAdjustRecord>();
            for (ItemAdjustRecord iar : all) {
                if (iar.isActiveFlag()) {
                    actives.add(iar);
                }
            }
            return actives;
        }
    }

    @Override
    public Discount getSDKDiscount(int discountID) {
        ObjectManager objectManager;
        try {
            // Uses the module stored by setModuleForSAPI; a SapiException is rethrown with unknown
            // object and error codes.
            objectManager = SapiFactory.createSapiCreator(module).createObjectManager();
        } catch (SapiException e) {
            e.printStackTrace();
            throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.UNKNOWN, e);
        }

        return objectManager.getDiscount(discountID);
    }

    @Override
    public ItemAdjustRecord getDiscount(int id) {
        try {
            return manager.findByID(id);
        } catch (SQLException e) {
            e.printStackTrace();
            // A database failure is wrapped, while a missing ID returns whatever findByID gives
            // for it.
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_UNABLE_TO_FIND, e);
        }
    }

    private ItemAdjustRecord discountToItemAdjustRecord(Discount discount) {
        ItemAdjustRecord itemAdjustRecord;
        if (discount.getID() > 0) {
            try {
                itemAdjustRecord = manager.findByID(discount.getID());
            } catch (SQLException e) {
                e.printStackTrace();
                throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_RETRIEVE, e);
            }
        } else {
            // Discounts without a positive ID are treated as new, so saving them adds a record.
            itemAdjustRecord = manager.getNewRecord();
        }
        itemAdjustRecord.setName(discount.getName());
        itemAdjustRecord.setDescription(discount.getDescription());
        itemAdjustRecord.setAmount(discount.getAmount());
        itemAdjustRecord.setTypeID(discount.getTypeID());
        itemAdjustRecord.setPercentage(discount.getPercentage());
        itemAdjustRecord.setExpenseAsAccountID(discount.getExpenseAccountID());
        itemAdjustRecord.setIncomeAsAccountID(discount.getIncomeAccountID());
        itemAdjustRecord.setTaxableFlag(discount.isTaxable());
        itemAdjustRecord.setActiveFlag(discount.isActive());
        return itemAdjustRecord;
    }

    private boolean canDiscountBeDeleted(int discountID) {
        EVEvent deleteEvent = EVEventUtil.createEvent(null, null, 0, 0);
        deleteEvent.add("keyDiscountID", discountID);
        // Fires the pre-delete trigger with the discount ID under keyDiscountID. A zero result
        // means no listener objected, so the discount may be deleted.
        return eveTransactionManager.getBroadcaster().fireTrigger(DiscountModule.TRIGGER_DELETE_PRE, deleteEvent) == 0;
    }

    private SelectHelper createDiscountItemListQuery() {
        SelectHelper helper = new SelectHelper(eveTransactionManager.getDBManager(), "ItemAdjust");

        helper.addColumn("ItemAdjust.ID");
        helper.addColumn("ItemAdjust.name");

        // Only active discounts appear in the item list.
        helper.andFilter("ItemAdjust.activeFlag", Boolean.TRUE);
        helper.orderBy(new String[]{"Name", "ItemAdjust.name"});

        return helper;
    }

}
