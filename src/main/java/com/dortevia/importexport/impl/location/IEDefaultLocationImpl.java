/*
 * Imports and exports each part's default location within a location group. importRow resolves the
 * part, the group and the location within that group by name, then creates, moves or deletes the
 * DefaultLocationFpo for that part and group. Export writes one row per record from
 * findDefaultPartLocationExport and leaves both location columns blank when a record has no
 * location name.
 */
package com.dortevia.importexport.impl.location;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.setup.DefaultLocationFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.transformers.part.DefaultPartLocationTransformer;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportDefaultLocations")
@FishbowlExport(name = "ExportDefaultLocations")
public class IEDefaultLocationImpl extends IEBaseImpl {

   public static final String COL_PART_NUM = "PartNum";
   public static final String COL_LOCATION = "Location";
   public static final String COL_LOCATION_GROUP = "LocationGroup";

   public static final String[] defaultHeader =
         new String[] {COL_PART_NUM, COL_LOCATION, COL_LOCATION_GROUP};

   private static final String defaultFilename = "DefaultLocations.csv";
   private static final String exportDescription = "Export the Default Locations.";
   private static final String importDescription = "Import Default Locations.";
   private static final String instructionFilename =
         "/importexport/location/importDefaultLocation.html";

   @Autowired
   private IEDefaultLocationImpl self;

   public IEDefaultLocationImpl() {
      super(defaultFilename, exportDescription, importDescription, instructionFilename);
   }

   @Override
   public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine)
         throws FBException {

      // Uses the plain row-by-row import keyed on the part number, handing over the self proxy so
      // each importRow call runs in its own new transaction.
      return doImport(data, args, COL_PART_NUM, defaultHeader, self, null, commitEachLine);
   }

   @Override
   @FbNewTransactional
   public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList)
         throws FBException {
      String partNum = row.getString(COL_PART_NUM);
      String locationName = row.getString(COL_LOCATION);
      String locationGroupName = row.getString(COL_LOCATION_GROUP);
      // A row with neither location nor group changes nothing, which also makes reimported export
      // rows with blank location columns no-ops.
      if (Util.isEmpty(locationGroupName) && Util.isEmpty(locationName)) {
         return;
      }
      PartFpo partFpo = getPartRepository().findByNum(partNum);
      if (partFpo == null) {
         throw new FBException("Unknown Part Number: " + partNum);
      }
      // The group is looked up first because the location is matched only inside that group, so
      // the same location name in another group is never picked.
      LocationGroupFpo locationGroupFpo =
            getLocationGroupRepository().findByName(locationGroupName);
      if (locationGroupFpo == null) {
         throw new FBException("Unknown Location Group: " + locationGroupName);
      }
      LocationFpo locationFpo = getLocationRepository()
            .findByNameLocationGroupId(locationName, locationGroupFpo.getId());
      // A blank location name is allowed and means no default location, leaving locationId at -1.
      if (locationFpo == null && !Util.isEmpty(locationName)) {
         throw new FBException("Unknown Location: " + locationName);
      }
      // Minus one marks that no default location should remain for this part and group.
      int locationId = -1;
      if (locationFpo != null) {
         locationId = locationFpo.getId();
      }

      DefaultLocationFpo defaultLocationFpo = getDefaultLocationRepository()
            .findByPartLocationGroup(partFpo.getId(), locationGroupFpo.getId());

      // No record plus a location creates one; no record plus -1 does nothing; an existing record
      // plus -1 is deleted; an existing record plus a location is moved there. For example, part
      // P1 with a blank location and group Main removes P1's default in Main.
      if (defaultLocationFpo == null) {
         if (locationId != -1) {
            defaultLocationFpo = new DefaultLocationFpo();
            defaultLocationFpo.setDefaultValues();
            defaultLocationFpo.setPartId(partFpo.getId());
            defaultLocationFpo.setLocationGroupId(locationGroupFpo.getId());
            defaultLocationFpo.setLocationId(locationId);
            getDefaultLocationRepository().save(defaultLocationFpo);
         }
      } else {
         if (locationId == -1) {
            getDefaultLocationRepository().delete(defaultLocationFpo);
         } else {
            defaultLocationFpo.setLocationId(locationId);
            getDefaultLocationRepository().save(defaultLocationFpo);
         }
      }
   }


   @Override
   public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
      StringRowData header = new StringRowData(defaultHeader);
      List<StringRowData> exportedData = new ArrayList<>();
      exportedData.add(header);
      for (DefaultPartLocationTransformer resultData : getPartRepository()
            .findDefaultPartLocationExport()) {
         StringRowData row = new StringRowData(header.size());
         row.setColumnNames(header);
         row.set(COL_PART_NUM, resultData.getPartNum());
         // Records without a location name leave the location and group columns blank, so
         // importing that row back skips it.
         if (resultData.getLocationName() != null) {
            row.set(COL_LOCATION, resultData.getLocationName());
            row.set(COL_LOCATION_GROUP, resultData.getLocationGroupName());
         }
         exportedData.add(row);
      }
      return exportedData;
   }

   @Override
   public List<StringRowData> getDefaultHeader(boolean isImport) {
      List<StringRowData> headerList = new ArrayList<>();
      // The same three-column header serves both import and export; isImport is not consulted.
      headerList.add(new StringRowData(defaultHeader));
      return headerList;
   }
}
