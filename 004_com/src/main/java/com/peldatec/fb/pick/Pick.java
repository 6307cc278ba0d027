/*
 * Finds sales orders that still have items to pick and builds the data needed to show a pick for
 * one of them. buildSOPickSelect assembles the order query, and getSOList runs it through DBUtil
 * to return one page of rows. getSODetails loads one order and rejects it if it is missing or its
 * status is too high. If a pick is already saved for the order, its rows are reloaded. Otherwise
 * createSOPickRequest turns each order item into a PartPicker request, and Picker.allocate tries
 * to place those requests, with shortage rows added when allocation fails.
 */
package com.peldatec.fb.pick;

import com.peldatec.common.data.pick.PartPicker;
import com.peldatec.common.data.pick.Picker;
import com.peldatec.common.tables.part.PartManager;
import com.peldatec.common.tables.part.PartRecord;
import com.peldatec.common.tables.pick.PickManager;
import com.peldatec.common.tables.pick.PickRecord;
import com.peldatec.common.tables.product.ProductManager;
import com.peldatec.common.tables.product.ProductRecord;
import com.peldatec.common.tables.so.SOManager;
import com.peldatec.common.tables.so.SORecord;
import com.peldatec.common.tables.soitem.SOItemManager;
import com.peldatec.common.tables.soitem.SOItemRecord;
import com.peldatec.common.tables.uomconversion.UOMConversionManager;
import com.peldatec.common.tables.uomconversion.UOMConversionRecord;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.UOMModule;
import com.peldatec.fb.util.DBUtil;
import com.peldatec.fb.util.FBException;
import com.peldatec.jdbm.DBManager;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SOStatusConst;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pick object: selects lists of sales orders for picking
 *
 */
public class Pick {
    private static final transient Log log = LogFactory.getLog(Pick.class);

    
    public static final int ERR_BASE = 2487361;
    /**
     * ERR_OVER_PICKED is ERR_BASE plus one.
     */
    public static final int ERR_OVER_PICKED = 2487362;
    
    private DBManager dbManager;
    private EVEModule eveModule;
    private UOMConversionManager uomConversionManager;
    
    public Pick(EVEModule eveModule) {
        this.eveModule = eveModule;
        this.dbManager = eveModule.getDBManager();
        // The same conversion manager is used by every createSOPickRequest call on this instance.
        this.uomConversionManager = new UOMConversionManager(dbManager);
    }

    /**
     * The joins through SOItem, Product and Part can yield several rows per order. Distinct on the
     * selected SO columns plus Pick.ID collapses them to one row per order, as long as that order
     * matches at least one qualifying item.
     */
    private SelectHelper buildSOPickSelect(String soNum, Object[] locGrpIDs) {
        SelectHelper helper = new SelectHelper(dbManager, "SO");
        helper.setDistinct(true);
        helper.addColumn("SO.num");
        helper.addColumn("SO.statusID");
        helper.addColumn("SO.dateIssued");
        helper.addColumn("SO.ID");
        helper.addColumn("Pick.ID");
        helper.addAlias("Pick.ID", "PickID");

        helper.addInnerJoin("SOItem", "SOID", "SO.ID");
        helper.addInnerJoin("Product", "ID", "SOItem.productID");
        helper.addInnerJoin("Part", "ID", "Product.partID");

        // A left join keeps orders with no pick; their PickID is null. Pick rows are matched on
        // SO.ID, the same key getSODetails uses when it looks up PickManager.
        helper.addLeftJoin("Pick", "ID", "SO.ID");

        // only SOs with a status above 10
        helper.andFilter("SO.statusID", Integer.valueOf(10), " > ");
        // product type (inventory or non-inventory)
        Object[] partTypes = new Object[] {
            PartTypeConst.INVENTORY.getId(),
            PartTypeConst.NON_INVENTORY.getId()
        };
        helper.orFilter("Part.typeID", partTypes);
        // only pickable SO items
        helper.andFilter("SOItem.typeID", Integer.valueOf(SOItemTypeConst.SALE.getId()));
        // The clause reduces to: status equals ENTERED, or status is in the half-open range from
        // BUILT up to but not including PICKED. Any item status outside both cases is excluded.
        String status = "SOItem.statusID";
        // items that are entered, or built but not yet picked
        String clause = "NOT ("+status+" <> "
            +SOItemStatusConst.ENTERED.getId()+" AND NOT "
            +"("+status+" >= "+SOItemStatusConst.BUILT.getId()+" AND "
            +status+" < " +SOItemStatusConst.PICKED.getId()
            +") )";
        helper.andFilter(clause, false);
        
        // A null or empty soNum adds no number filter, so orders of every number can match.
        if (soNum != null && soNum.length() > 0) {
            helper.likeClause("SO.num", soNum);
        }
        // A null or empty array adds no location-group filter, so orders from every group can
        // match.
        if (locGrpIDs != null && locGrpIDs.length > 0) {
            helper.orFilter("SO.locationGroupID", locGrpIDs);
        }
        return helper;
    }

    /**
     * Returns at most count rows starting at start. countVariable counts distinct order numbers,
     * so the total reflects orders, not joined item rows.
     */
    public ArrayList getSOList(String soNum, Object[] locGrpIDs, int start, int count) throws Exception {
        ArrayList list = new ArrayList();
        SelectHelper helper = buildSOPickSelect(soNum, locGrpIDs);

        // cols, types and convs are matched by index. A column added to one array must be added at
        // the same position in the other two, otherwise values are read or converted wrongly. Only
        // statusID is converted, through SOStatusConst.
        String[] cols = { "num", "statusID", "dateIssued", "PickID", "ID" };
        Class[] types = { String.class, Integer.class, Date.class, Integer.class, Integer.class };
        Object[] convs = { null,  new SOStatusConst(), null, null, null };
        String countVariable = "DISTINCT SO.num";
        DBUtil.fillWindowedList(
                dbManager,
                list,
                helper.getSelectClause(),
                helper.getMainClause(),
                cols,
                types,
                convs,
                start, count,
                countVariable);
        return list;
    }

    /**
     * Get the information necessary to show a Pick for the given SO (soID).  If Picking is in progress, then the information is
     * taken from the database.  Otherwise pick and short lists are generated and returned (not saved).
     *
     * @param soID The internal SO ID (DB)
     * @param locGrpIDs The location groups to allocate from
     * @return PickInfo object containing the appropriate stuff
     * @throws FBException
     */
    public PickInfo getSODetails(int soID, Object[] locGrpIDs) throws FBException {
        PickInfo pickInfo = new PickInfo();
        try {
            // get the sales order
            SORecord soRecord = SOManager.getInstance(dbManager).findByID(soID);
            // The record is stored before the null check, but a null order still ends in
            // FBException code 1.
            pickInfo.setSORecord(soRecord);
            if (soRecord == null) {
                throw new FBException(1);
            }
            // Orders whose status is above 25 are refused, and the actual status is passed as the
            // message argument.
            if (soRecord.getStatusID() > 25) {
                throw new FBException(13, new String[]{ Integer.toString(soRecord.getStatusID()) });
            }

            // The pick is looked up by the order's own ID, so a saved pick shares its ID with the
            // sales order.
            PickRecord pickRec = PickManager.getInstance(dbManager).findByID(soID);
            Picker picker = new Picker(eveModule, true);
            if (pickRec != null) {
                // load existing pick
                pickInfo.setPickID(pickRec.getID());
                pickInfo.addAll(picker.getPickTableData(pickRec));
                pickInfo.setPickStarted(true);
            } else {
                // create on the fly using picker
                pickInfo.setPickStarted(false);
                ArrayList pickRequest = createSOPickRequest(soID);
                // When allocation fails, the shortage rows are added first. The allocated rows are
                // added in either case, so a partial pick is still shown.
                if (!picker.allocate(pickRequest, 0, locGrpIDs)) {
                    // failed mainly because of shortage
                    pickInfo.addAllShort(picker.getShortTableData());
                }
                pickInfo.addAll(picker.getPickTableData());
            }
            return pickInfo;
        } catch (Exception e) {
            // Every exception raised in the block, including the FBExceptions thrown above, is
            // rewrapped here and logged.
            throw new FBException(e, log);
        }
    }

    /**
     * Builds one PartPicker for each order item that SOItemManager reports as still to pick.
     * Nothing is saved; the list is only passed to Picker.allocate.
     */
    public ArrayList createSOPickRequest(int soID) throws SQLException {
        ArrayList request = new ArrayList();
        // get the information from the db
        for (SOItemRecord soItemRec : SOItemManager.getInstance(dbManager).findAllBySOIDToPick(soID)) {

        	ProductRecord prodRecord = ProductManager.getInstance(dbManager).findByID(soItemRec.getProductID());
        	PartRecord partRecord = PartManager.getInstance(dbManager).findByID(prodRecord.getPartID());

            int partID = partRecord.getID();
            // The remaining quantity is to-fulfill minus picked minus fulfilled. For example, 10
            // to fulfill with 3 picked and 2 fulfilled gives 5 left to pick, in the UOM the item
            // was sold in.
            Quantity qtyInUOMSoldBy = soItemRec.getQtyToFulfill().subtract(soItemRec.getQtyPicked()).subtract(soItemRec.getQtyFulfilled());
            String num = partRecord.getNum();
            String desc = partRecord.getDescription();
            int woID = 0;
            int tagID = 0;

            int uomIDToPickIn = soItemRec.getUOMID();
            Quantity qtyToPick = qtyInUOMSoldBy;
            // Parts flagged to pick in their own UOM, and serialized parts, are picked in the
            // part's UOM. Their quantity is converted from the sold UOM. All other parts keep the
            // sold UOM.
            if (partRecord.isPickInUOMofPart() || partRecord.isSerializedFlag()) {
                qtyToPick = UOMModule.convertQty(qtyToPick, soItemRec.getUOMID(), partRecord.getUomID());
                uomIDToPickIn = partRecord.getUomID();
            }

            PartPicker pp = new PartPicker(partID, qtyToPick, 1, soItemRec.getID(), num, desc, woID, tagID);
            pp.setUomID(uomIDToPickIn);
            UOMConversionRecord uomConversionRecord = null;
			// A conversion is looked up only when the pick UOM differs from the part UOM. If the
			// lookup finds none, a warning is logged and the code falls through to the default
			// record below.
			if (uomIDToPickIn > 0 && uomIDToPickIn != partRecord.getUomID()) {
				uomConversionRecord = uomConversionManager.findConversion(uomIDToPickIn, partRecord.getUomID());
				if (uomConversionRecord == null) {
					log.warn("Could not find UOM conversion from " + uomIDToPickIn +" to " + partRecord.getUomID());
				}
			}
			if (uomConversionRecord == null) {
				// The default record is built from the part UOM alone. It is used both when the
				// UOMs match and when no conversion was found.
				uomConversionRecord = new UOMConversionRecord(partRecord.getUomID());
			}
			pp.setConversion(uomConversionRecord);
			request.add(pp);
        }
        return request;
    }
}
