/*
 * Imports inventory moves from CSV rows. Each row moves a quantity of one inventory part from a
 * begin location to an end location. doImport walks the rows with a single iterator, using either
 * the file's own header row or a default header. It checks each row's part, both locations, the
 * user's access and the quantity. It then gathers tracking, pulling any serial-number rows from
 * the same iterator, and performs the move. All moves share one transaction that is committed
 * after the last row, and any exception rolls back the whole file.
 */
package com.dortevia.importexport.impl.inventory;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.InventoryManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.fb.util.TrackingUtil;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.dortevia.fbo.Location;
import com.dortevia.fbo.UOMQuantity;
import com.dortevia.fbo.impl.UOMQuantityImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.fbo.tracking.Tracking;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.tracking.PartTrackingTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name= "ImportInventoryMove")
public class IEInvMoveImpl extends IEBaseImpl {

  private static final String DESCRIPTION_IMPORT  =
      "Import to move inventory from one location to another location.";
  private static final String INSTRUCTION_FILE_IMPORT =
          "/importexport/inventory/importInvMove.html";

  private static final Logger LOGGER = FBLogger.getLogger(IEInvMoveImpl.class);

  public IEInvMoveImpl() {
    super("InvMove.csv", "", DESCRIPTION_IMPORT, INSTRUCTION_FILE_IMPORT);
  }

  public static final String COL_PART_NUMBER = "PartNumber";
  public static final String COL_BEGIN_LOCATION = "BeginLocation";
  public static final String COL_QTY = "Qty";
  public static final String COL_END_LOCATION = "EndLocation";
  public static final String COL_NOTE = "Note";

  /**
   * Column set used to build the header with IEUtil.getHeaderWithTracking, both for files without
   * a header row and for the default template.
   */
  public static final String[] HEADER_CYCLE_COUNT = {
      COL_PART_NUMBER, COL_BEGIN_LOCATION, COL_QTY, COL_END_LOCATION, COL_NOTE };


  @Autowired
  private InventoryManager inventoryManager;

  @Autowired
  private ObjectManager objectManager;

  public InventoryManager getInventoryManager() {
    return inventoryManager;
  }

  public ObjectManager getObjectManager() {
    return objectManager;
  }

  @Override
  public boolean doImport(Object data, Map args, Integer[] locGrpIDs, boolean commitEachLine) throws FBException {

    List<StringRowData> rows = getRowList(data);

    try {
      // lineNumber is an inherited field, reset here so numbering restarts for each import; it
      // counts every row read, including the header and consumed serial rows.
      lineNumber = 0;
      StringRowData data0 = null;
      // Serial number rows follow their part row and are consumed from this same iterator
      Iterator<StringRowData> iterator = rows.iterator();
      while (iterator.hasNext()) {
        StringRowData sd = iterator.next();
        lineNumber++;
        // Only the first row is tested as a header. If its first cell equals PartNumber (case
        // ignored), it becomes the column-name row and is skipped. Otherwise a default header is
        // built and this first row is processed as data.
        if ((lineNumber) == 1) {

          if (sd.get(0).equalsIgnoreCase(COL_PART_NUMBER)) {
            data0 = sd;
            continue;
          }
          data0 = IEUtil.getHeaderWithTracking(getObjectManager(), HEADER_CYCLE_COUNT);
        }
        // Binding the header lets later lookups find cells by column name instead of position.
        sd.setColumnNames(data0);

        String note = "";
        Quantity qty = null;
        Part part = null;
        Location locEnd = null;
        Location locBegin = null;

        // PART NUMBER
        String num = sd.get(COL_PART_NUMBER);
        try {
          part = getObjectManager().getPart(num);
        } catch (FbiException e) {
          throw new FBException("Part '" + num + "' not found.", e);
        }

        // Any part type other than inventory is rejected before locations are read.
        if (part.getType() != PartTypeConst.INVENTORY) {
          throw new FBException("Part '" + num + "' is a "
              + part.getType().getName() + " type part.  You can only move inventory "
              + "type parts.");
        }

        //BEGIN LOCATION
        num = sd.get(COL_BEGIN_LOCATION);
        try {
          locBegin = getObjectManager().getLocation(num);
        } catch (FbiException e) {
          throw new FBException("Begin location '" + num + "' not found.",  e);
        }

        // The user must have access to the location groups of both the begin and end locations,
        // each checked against the current user ID.
        boolean hasAccess = getUserToLgRepository().userHasAccessToLocGrpId(
            getEveModule().getUserID(), locBegin.getLocationGroupID());
        if (!hasAccess) {
          throw new FBException("User does not have access to location group '"
              + locBegin.getLocationGroupName() + "'.");
        }

        // QUANTITY REQUIRED
        qty = sd.getQuantity(COL_QTY);
        if (qty == null) {
          throw new FBException("The quantity is required.");
        }

        // Zero is accepted; a zero quantity also skips the serial-number block below, since that
        // requires a quantity greater than zero.
        if (qty.lessThan(0)) {
          throw new FBException("The quantity cannot be negative.");
        }

        UOMQuantity q = new UOMQuantityImpl(qty, part.getUOM());
        // Errors from the unit-of-measure check are rewrapped with their original message.
        try {
          UOMUtil.testQuantityWithUOM(q);
        } catch (FbiException e) {
          throw new FBException(e.getMessage(), e);
        }

        //END LOCATION
        num = sd.get(COL_END_LOCATION);
        try {
          locEnd = getObjectManager().getLocation(num);
        } catch (FbiException e) {
          throw new FBException("End location '" + num + "' not found.",  e);
        }

        hasAccess = getUserToLgRepository().userHasAccessToLocGrpId(
            getEveModule().getUserID(), locEnd.getLocationGroupID());
        if (!hasAccess) {
          throw new FBException("User does not have access to location group '"
              + locEnd.getLocationGroupName() + "'.");
        }

        // Required tracking values are tested first, then the values shared by the row are
        // collected into track.
        IEUtil.testRequiredData(sd, part.getPartTrackingList(), lineNumber);
        Tracking track = IEUtil.getCommonTracking(sd, part.getPartTrackingList());

        // For serialized parts, the serial rows that follow this row are read from the same
        // iterator into track, using only the part's serial-number tracking entries. lineNumber is
        // advanced by the count returned, so those rows are never treated as part rows by the
        // loop.
        if (part.isSerialized()) {
          // get the serial numbers
          if (qty.greaterThan(0)) {
            ArrayList<PartTracking> serialPartTracking = new ArrayList<>();
            for (PartTracking pt : part.getPartTrackingList()) {
              if (pt.getTrackingType() == PartTrackingTypeConst.SERIAL_NUM) {
                serialPartTracking.add(pt);
              }
            }
            int linesRead = IEUtil.getSerialNums(iterator, qty, lineNumber,
                serialPartTracking, track);
            lineNumber += linesRead;
          }
        }

        if (TrackingUtil.hasDuplicates(track)) {
          throw new FBException("The list of serial numbers for part '"
              + part.getNum() + "' contains duplicates.");
        }

        // NOTE
        note = sd.getString(COL_NOTE);
        // A null note from getString is replaced with a default move note.
        if (note == null) {
          note = "Move inventory import.";
        }

        getInventoryManager().move(locBegin, locEnd, part, qty, track, note, -1, null);
      } // while
      // A single commit after all rows means one failing row rejects the whole file.
      getTransactionRepository().commit();

      return true;

    } catch (Exception e) {
      // Every failure, including the FBExceptions thrown above, is rolled back, logged and
      // rethrown wrapped in a new FBException.
      getTransactionRepository().rollback();
      LOGGER.log(Level.ERROR, e.getMessage(), e);
      throw new FBException(e);
    }
  }

  @Override
  protected List<StringRowData> doExport(Map args, Integer[] locGrpIDs) {
    // No export is offered; it always returns an empty list.
    return new ArrayList<>();
  }

  @Override
  public List<StringRowData> getDefaultHeader(boolean isImport) {
    // The template holds just one header row, built the same way as the fallback header used on
    // import.
    List<StringRowData> result = new ArrayList<>();
    StringRowData header = IEUtil.getHeaderWithTracking(getObjectManager(),
        HEADER_CYCLE_COUNT);
    result.add(header);
    return result;
  }

}
