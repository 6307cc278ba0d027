/*
 * Exports every location except In Transit ones as rows of location group, current name and an
 * empty new-name column, and imports such rows back to rename locations. On import each row finds
 * its group by name, then the location by its old name within that group. The new name is checked
 * before the location is saved. The saved location is then re-added to two server cache lists.
 */
package com.dortevia.importexport.impl.location;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handles the Import and Export of Location renaming.
 */
@FishbowlImport(name = "ImportLocationRenaming")
@FishbowlExport(name = "ExportLocationRenaming")
public class IELocationRenamingImpl extends IEBaseImpl {

  // Location Header Columns
  public final static String COL_LOCATION_GROUP = "LocationGroup";
  public final static String COL_OLD_LOCATION_NAME = "OldLocationName";
  public final static String COL_NEW_LOCATION_NAME = "NewLocationName";

  /**
   * Column order for both the exported header row and the header handed to the base import; rows
   * are read and written by these names.
   */
  public final static String[] defaultHeader = {COL_LOCATION_GROUP, COL_OLD_LOCATION_NAME, COL_NEW_LOCATION_NAME};

  protected static final String INSTRUCTION_PATH = "/importexport/location/locationRenaming.html";

  /**
   * Default Constructor.
   */
  public IELocationRenamingImpl() {
    super("LocationRenaming.csv", "Rename locations.","Rename locations.", INSTRUCTION_PATH);
  }

  @Override
  protected List<StringRowData> doExport(@SuppressWarnings("rawtypes") final Map args, final Integer[] locationGroupIds) {
    // All locations are loaded; args and locationGroupIds do not narrow the list, and In Transit
    // locations are dropped later in getExportData.
    final List<LocationFpo> list = getLocationRepository().findAll();
    final StringRowData header = new StringRowData(defaultHeader);
    return getExportData(header, list);
  }

  protected List<StringRowData> getExportData(StringRowData header, List<LocationFpo> locationList) {
    List<StringRowData> exportedData = new ArrayList<>();
    StringRowData row;

    exportedData.add(header);
    for (final LocationFpo locationFpo : locationList) {
      // In Transit locations are left out because importRow rejects them, so an exported file
      // re-imports without those errors.
      if(locationFpo.getTypeId() == LocationTypeConst.IN_TRANSIT.getId())
        continue;

      // One group lookup per exported location; the result is used directly, so each location's
      // group id is expected to resolve.
      LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(locationFpo.getLocationGroupId());

      row = new StringRowData(header.size());
      row.setColumnNames(header);
      row.set(COL_LOCATION_GROUP, locationGroupFpo.getName());
      row.set(COL_OLD_LOCATION_NAME, locationFpo.getName());
      // Left blank so that re-importing an untouched export changes nothing, since importRow only
      // renames when this column is non-empty.
      row.set(COL_NEW_LOCATION_NAME, "");

      exportedData.add(row);
    }

    return exportedData;
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected boolean doImport(final Object data, final Map args, final Integer[] locationGroupIds, final boolean commitEachLine) throws FBException {
    // Passes the group column and default header to the base doImport overload, which drives the
    // row-by-row import.
    return doImport(data, args, IELocationRenamingImpl.COL_LOCATION_GROUP, defaultHeader, null, commitEachLine);
  }

  @Override
  @FbNewTransactional
  public void importRow(final StringRowData row,  final Map args, final List<CustomFieldFpo> customFieldFpoList) throws FBException {// Import Location Rows

    String group = row.getString(COL_LOCATION_GROUP);
    String oldName = row.getString(COL_OLD_LOCATION_NAME);
    String newName = row.getString(COL_NEW_LOCATION_NAME);

    // An empty or unknown group name leaves locationFpo null, so both cases end in the "Location
    // not found" error below.
    LocationGroupFpo locationGroupFpo = Util.isEmpty(group) ? null :
      getLocationGroupRepository().findByName(group);
    LocationFpo locationFpo = locationGroupFpo == null ? null :
      getLocationRepository().findByNameLocationGroupId(oldName, locationGroupFpo.getId());

    if(locationFpo == null) {
      throw new FBException("Location not found: '" + oldName + "' in Location Group '" + group + "'.");
    }
    if(locationFpo.getTypeId() == LocationTypeConst.IN_TRANSIT.getId()) {
      throw new FBException("'" + oldName + "' in location group '" + group +
          "' is an In Transit location and cannot be renamed.");
    }
    // Empty names and case-only changes (for example "bin1" to "BIN1") are skipped, so nothing is
    // saved for them.
    if(!Util.isEmpty(newName) && !newName.equalsIgnoreCase(oldName)) {
      if(newName.contains("-")) {
        throw new FBException("Location names may not contain the Location Group delimiter: -");
      }
      // A 31-character name is rejected; exactly 30 is allowed.
      if(newName.length() > 30) {
        throw new FBException("Location name cannot exceed 30 characters.");
      }
      // Uniqueness is checked within the same group and passes the location's own id, so a
      // location does not conflict with its own name.
      if(!getLocationRepository().isLocationUnique(locationFpo.getId(), newName, locationGroupFpo.getId())){
        throw new FBException("Location name '" + newName + "' already exists in location group '" +
            group + "'.");
      }
      locationFpo.setName(newName);
      locationFpo = getLocationRepository().save(locationFpo);

      // Both cache lists are refreshed from the saved entity's id so lookups show the new name.
      ServerCache.addCacheObject(CacheListType.LOCATION, getLocationRepository().getLocationSearch(locationFpo.getId()));
      ServerCache.addCacheObject(CacheListType.LOCATION_INCLUDE_READ_ONLY, getLocationRepository().getLocationSearch(locationFpo.getId()));
    }
  }

  @Override
  public List<StringRowData> getDefaultHeader(final boolean isImport) {
    // The same single header row is returned whether isImport is true or false.
    List<StringRowData> headerList = new ArrayList<StringRowData>();
    headerList.add(new StringRowData(defaultHeader));
    return headerList;
  }
}
