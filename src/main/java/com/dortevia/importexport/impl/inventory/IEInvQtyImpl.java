/*
 * Records inventory quantities read from CSV rows and exports on-hand quantities in the same
 * column layout. Import hands each row, through the self proxy, to importRow in its own new
 * transaction. importRow resolves the part, location, quantity, unit of measure, cost, tracking,
 * serial numbers, class, date and note, then passes them to cycleByLocation. A serialized part's
 * row is followed by serial-number lines, which importRow takes from the shared iterator while
 * advancing the inherited lineNumber. Export writes one row per InvQty and, after a serialized
 * part, a serial header row plus one row per serial box, the same layout import reads back.
 */
package com.dortevia.importexport.impl.inventory;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.inventory.LogicInventory;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.inventory.InvQty;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.SerialBox;
import com.dortevia.fbo.tracking.SerialNum;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.fbo.tracking.TrackingItem;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CostingMethodConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportAddInventory")
@FishbowlExport(name = "ExportInventoryQuantities")
public class IEInvQtyImpl extends IEBaseImpl {

   public static final String COL_PART_NUMBER = "PartNumber";
   public static final String COL_PART_DESCRIPTION = "PartDescription";
   public static final String COL_LOCATION = "Location";
   public static final String COL_QTY = "Qty";
   public static final String COL_UOM = "UOM";
   public static final String COL_COST = "Cost";
   public static final String COL_QBCLASS = "QbClass";
   public static final String COL_DATE = "Date";
   public static final String COL_NOTE = "Note";

   /**
    * Base column order for import, export and the default header; IEUtil.getHeaderWithTracking
    * adds tracking columns after it, which export fills under "Tracking-" plus the tracking name.
    */
   public static final String[] HEADER_CYCLE_COUNT = {COL_PART_NUMBER, COL_PART_DESCRIPTION,
         COL_LOCATION, COL_QTY, COL_UOM, COL_COST, COL_QBCLASS, COL_DATE, COL_NOTE};

   private static final String defaultFilename = "InvQtys.csv";
   private static final String exportDescription = "Export Inventory Quantities.";
   private static final String importDescription = "Add Inventory Quantities based upon location.";
   private static final String instructionFilename =
         "/importexport/inventory/importInventoryQtys.html";

   @Autowired
   private CostManager costManager;

   @Autowired
   private ObjectManager objectManager;

   @Autowired
   private LogicInventory logicInventory;

   /**
    * The injected self reference is the Spring proxy, so importRow calls made through it pass
    * through the FbNewTransactional interceptor, which a plain call on this would bypass.
    */
   @Autowired
   private IEInvQtyImpl self;

   public IEInvQtyImpl() {
      super(defaultFilename, exportDescription, importDescription, instructionFilename);
   }

   public CostManager getCostManager() {
      return costManager;
   }

   public ObjectManager getObjectManager() {
      return objectManager;
   }

   @Override
   public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine)
         throws FBException {
      // Part number is the key column, and self rather than this is handed over so that each row
      // gets its own transaction; commitEachLine is forwarded unchanged.
      return doImportIterator(data, args, COL_PART_NUMBER,
            IEUtil.getHeaderWithTracking(objectManager, HEADER_CYCLE_COUNT).toArray(), self, null,
            commitEachLine);
   }

   @Override
   @FbNewTransactional
   public void importRow(ListIterator<StringRowData> iterator, StringRowData rowData, Map args,
         StringRowData header, List<CustomFieldFpo> customFieldFpoList) throws FBException {
      // --- part ---
      String partNum = rowData.get(COL_PART_NUMBER);
      Part part;
      try {
         part = getObjectManager().getPart(partNum);
      } catch (FbiException e) {
         throw new FBException("Part '" + partNum + "' not found.", e);
      }
      // Only inventory-type parts can hold stock here, so any other type stops the row with its
      // type name in the message.
      if (part.getType() != com.dortevia.sdk.constants.PartTypeConst.INVENTORY) {
         throw new FBException("Part '" + partNum + "' is a " + part.getType().getName()
               + " type part.  You can only import inventory type parts.");
      }
      // --- location ---
      String locationName = rowData.get(COL_LOCATION);
      Location location;
      try {
         location = getObjectManager().getLocation(locationName);
      } catch (FbiException e) {
         throw new FBException("Location '" + locationName + "' not found.", e);
      }
      // Access is checked on the location's group for the current user before the quantity is even
      // parsed, so a row for a forbidden group fails whatever its other columns hold.
      boolean hasAccess = getUserToLgRepository()
            .userHasAccessToLocGrpId(getEveModule().getUserID(), location.getLocationGroupID());
      if (!hasAccess) {
         throw new FBException(
               "User does not have access to location group '" + location.getLocationGroupName()
                     + "'.");
      }
      // --- qty ---
      Quantity qty = rowData.getQuantity(COL_QTY);
      if (qty == null) {
         throw new FBException("The quantity is required.");
      }
      if (qty.lessThan(0)) {
         throw new FBException("The quantity cannot be negative.");
      }
      // A zero quantity ends the row quietly with no inventory change, before the UOM, cost,
      // tracking and class columns are checked.
      if (qty.isZero()) {
         return;
      }
      // --- uom ---
      UOM uom = part.getUOM();
      // The UOM column is optional; when it is absent or blank the quantity and cost are taken to
      // be in the part's own UOM.
      if (rowData.containsColumn(COL_UOM) && !Util.isEmpty(rowData.get(COL_UOM))) {
         try {
            uom = getObjectManager().getUom(rowData.get(COL_UOM));
         } catch (FbiException e) {
            throw new FBException(e);
         }
      }
      // make sure the uom is valid for the part
      UOMQuantity uomQty = new UOMQuantityImpl(qty, uom);
      try {
         UOMUtil.testQuantityWithUOM(uomQty);
      } catch (FbiException e) {
         throw new FBException(e.getMessage(), e);
      }
      qty = uomQty.getQuantity(part.getUOM());
      if (qty == null) {
         throw new FBException("Missing part UOM conversion.");
      }
      // --- cost ---
      Money cost = rowData.getMoney(COL_COST);
      if (cost == null) {
         throw new FBException("The cost is required.");
      }
      if (cost.lessThan(0)) {
         throw new FBException("The cost cannot be negative.");
      }
      // Under standard costing the row cost must still be present and not negative, but the part's
      // current unit cost replaces it; otherwise the row cost is per row UOM and is converted to
      // per part UOM.
      if (CostManager.getCostingMethod() == CostingMethodConst.CM_STANDARD) {
         cost = getCostManager().getCurrentUnitCost(part.getID());
      } else {
         // convert the cost to the part uom
         cost = UOMUtil.convertMoney(cost, uom.getUomId(), part.getUomID(), true);
      }
      // --- tracking ---
      IEUtil.testRequiredData(rowData, part.getPartTrackingList(), lineNumber);
      Tracking tracking = IEUtil.getCommonTracking(rowData, part.getPartTrackingList());
      // --- serial ---
      if (part.isSerialized() && qty.greaterThan(0)) {
         ArrayList<PartTracking> snTrackingList = new ArrayList<>();
         for (PartTracking partTracking : part.getPartTrackingList()) {
            if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
               snTrackingList.add(partTracking);
            }
         }
         // Reads the serial-number lines that follow this row from the shared iterator into
         // tracking and returns how many it consumed; adding that to lineNumber keeps later error
         // messages aligned with the file.
         int linesRead = IEUtil.getSerialNums(iterator, qty, lineNumber, snTrackingList, tracking);
         lineNumber += linesRead;
      }
      // --- qb class ---
      String qbClass = rowData.getString(COL_QBCLASS);
      // Zero stands for no class when the column is blank; a class name that is given must exist.
      int qbClassId = 0;
      if (!Util.isEmpty(qbClass)) {
         QbClassFpo classFpo = getQbClassRepository().findByName(qbClass);
         if (classFpo == null) {
            throw new FBException("Unable to find class.");
         }
         qbClassId = classFpo.getId();
      }
      // --- date ---
      Date cycleDate = rowData.getDate(COL_DATE);
      if (cycleDate == null) {
         // A missing date defaults to the moment of import.
         cycleDate = new Date();
      }
      // --- note ---
      String note = rowData.getString(COL_NOTE);
      if (note == null) {
         note = "Inventory quantities import.";
      }
      // all done, finally cycle to the exact required quantity
      logicInventory.cycleByLocation(cycleDate, qty, cost, location.getLocationID(), part.getID(),
            tracking, note, 0, qbClassId, true, null, false, null);
   }

   @Override
   public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
      // The header row comes first so that every data row below is read against it.
      List<StringRowData> exportedData = new ArrayList<>();
      StringRowData headerData = IEUtil.getHeaderWithTracking(getObjectManager(), HEADER_CYCLE_COUNT);
      exportedData.add(headerData);

      // 触发全量库存加载
      List<InvQty> invQtyList;
      try {
         // If loading fails, the error is logged and only the header row is returned.
         invQtyList = logicInventory.getQtyInfoForAllLocationGroups();
      } catch (FbiException e) {
         FBLogger.error(e.getMessage(), e);
         return exportedData;
      }

      for (InvQty invQty : invQtyList) {
         StringRowData rowData = new StringRowData(headerData.size());
         rowData.setColumnNames(headerData);
         // --- part number ---
         rowData.set(COL_PART_NUMBER, invQty.getPart().getNum());
         // --- part description ---
         rowData.set(COL_PART_DESCRIPTION, invQty.getPart().getDescription());
         // --- location ---
         rowData.set(COL_LOCATION, invQty.getLocation().getDisplayName());
         // --- qty ---
         rowData.set(COL_QTY, invQty.getQtyOnHand().toStringNoGrouping());
         // --- uom ---
         rowData.set(COL_UOM, invQty.getPart().getUOM().getCode());
         // --- cost ---
         Money currentCost = getCostManager().getCurrentUnitCost(invQty.getPart().getID());
         rowData.set(COL_COST, currentCost.toFullStringNoSymbolNoGrouping());
         // --- tracking ---
         ArrayList<PartTracking> partTrackingList =
               invQty.getTracking().getPartTrackingList(false);
         // Serial tracking is skipped here because serial numbers are written as their own rows
         // after the main row.
         for (PartTracking partTracking : partTrackingList) {
            if (partTracking.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
               continue;
            }
            TrackingItem trackingItem = invQty.getTracking().getTrackingItem(partTracking.getID());
            // Date and expiry values are formatted with Util.format; every other tracking type
            // uses its tracking string.
            if (partTracking.getTrackingType() == PartTrackingTypeConst.DATE
                  || partTracking.getTrackingType() == PartTrackingTypeConst.DATE_EXPIRE) {
               Date date = (Date) trackingItem.getTracking();
               rowData.set("Tracking-" + partTracking.getName(), Util.format(date));
            } else {
               rowData.set("Tracking-" + partTracking.getName(), trackingItem.getTrackingString());
            }
         }
         // The main row is added before its serial rows so that serial lines follow their part
         // row, the order import expects.
         exportedData.add(rowData);
         // --- serial ---
         if (invQty.getPart().isSerialized() && !invQty.getTracking().getSerialList().isEmpty()) {
            ArrayList<String> serialHeader = new ArrayList<>();
            ArrayList<SerialBox> serialBoxList = invQty.getTracking().getSerialList();
            // The serial header is built from the first box alone, so every box is taken to have
            // the same serial tracking types in the same order. An empty box list writes no serial
            // rows.
            for (SerialNum serialNum : serialBoxList.get(0).getSerialList()) {
               serialHeader.add(serialNum.getPartTracking().getName());
            }
            exportedData.add(new StringRowData(serialHeader.toArray()));
            // Each box becomes one row whose values follow the order of the serial header above.
            for (SerialBox serialBox : serialBoxList) {
               ArrayList<String> serialList = new ArrayList<>();
               for (SerialNum serialNum : serialBox.getSerialList()) {
                  serialList.add(serialNum.getSerialNum());
               }
               exportedData.add(new StringRowData(serialList.toArray()));
            }
         }
      }
      return exportedData;
   }

   @Override
   public List<StringRowData> getDefaultHeader(boolean isImport) {
      List<StringRowData> headerList = new ArrayList<>();
      // The same tracking-extended header is returned for import and export; isImport is not
      // consulted.
      headerList.add(IEUtil.getHeaderWithTracking(getObjectManager(), HEADER_CYCLE_COUNT));
      return headerList;
   }
}
