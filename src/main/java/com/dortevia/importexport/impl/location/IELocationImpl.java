/*
 * Imports and exports warehouse locations as CSV rows. Export loads every location, looks up its
 * location group, location tag and default customer, and writes one row per location under a
 * header that adds a "CF-" column for each custom field. Import hands the rows, the key column,
 * the default header and the custom fields to the base class together with the injected bean
 * reference self, and importRow handles one row at a time. importRow creates a missing location
 * group before it updates or creates the location. Any failed check stops the row by throwing
 * FBException.
 */
package com.dortevia.importexport.impl.location;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.setup.LogicLocation;
import com.peldatec.eve.modules.logic.setup.LogicLocationGroup;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.TagFpo;
import com.dortevia.fbdata.sales.CustomerSearchImpl;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.setup.UserToLgFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.LocationTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.TagTypeConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @description Import/Export Locations
 */
@FishbowlImport(name = "ImportLocations")
@FishbowlExport(name = "ExportLocations")
public class IELocationImpl extends IEBaseImpl {

    /**
     * Column names act as keys both when export rows are written and when import rows are read by
     * name.
     */
    public static final String COL_LOCATION_NAME = "Location";
    public static final String COL_DESCRIPTION = "Description";
    public static final String COL_TYPE = "Type";
    public static final String COL_LOCATION_GROUP = "LocationGroup";
    public static final String COL_LOCATION_NUM = "LocationNum";
    public static final String COL_CUSTOMER_NAME = "CustomerName";
    public static final String COL_ACTIVE = "Active";
    public static final String COL_AVAILABLE = "Available";
    public static final String COL_PICKABLE = "Pickable";
    public static final String COL_RECEIVABLE = "Receivable";
    public static final String COL_SORT_ORDER = "SortOrder";

    /**
     * Sets the default column order; getHeader takes this order and appends custom field columns
     * after it.
     */
    public static final String[] defaultHeader =
            {
                    COL_LOCATION_NAME,
                    COL_DESCRIPTION,
                    COL_TYPE,
                    COL_LOCATION_GROUP,
                    COL_LOCATION_NUM,
                    COL_CUSTOMER_NAME,
                    COL_ACTIVE,
                    COL_AVAILABLE,
                    COL_PICKABLE,
                    COL_RECEIVABLE,
                    COL_SORT_ORDER
            };
    /**
     * These values go to the base constructor as the file name, the two descriptions and the
     * import instruction page.
     */
    protected final static String defaultFilename = "Locations.csv";
    protected final static String exportDescription = "Export locations.";
    protected final static String importDescription = "Import Locations and Location Groups.";
    protected final static String INSTRUCTION_PATH = "/importexport/location/importLocations.html";

    @Autowired
    private LogicLocationGroup logicLocationGroup;

    @Autowired
    private LogicLocation logicLocation;

    /**
     * Calls made on this injected bean reference, rather than on this, pass through the
     * Spring-managed bean, where annotations such as the one on importRow can take effect.
     */
    @Autowired
    private IELocationImpl self;

    public IELocationImpl() {
        super(defaultFilename, exportDescription, importDescription, INSTRUCTION_PATH);
    }

    @Override
    protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
        // Every location in the repository is read here; getExportData builds the returned rows,
        // with the header as the first row.
        List<LocationFpo> list = getLocationRepository().findAll();
        List<StringRowData> exportedData = new ArrayList<>();

        // Custom fields are looked up by the location record type, so every exported row can carry
        // the same extra columns.
        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.LOCATION.getId(), true);

        List<String> headerList = getHeader(customFieldFpoList);

        StringRowData headerRow = new StringRowData(headerList.toArray());
        exportedData.add(headerRow);

        return getExportData(headerRow, list);
    }

    /**
     * Builds the result list: the header row first, then one row per location in list order.
     */
    protected List<StringRowData> getExportData(StringRowData header, List<LocationFpo> locationList) {
        List<StringRowData> exportedData = new ArrayList<>();

        exportedData.add(header);
        Iterator iterator = locationList.iterator();
        while (iterator.hasNext()) {
            LocationFpo locationFpo = (LocationFpo) iterator.next();

            // Each location costs a group lookup and a tag lookup, plus a customer lookup when it
            // has a default customer.
            LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(locationFpo.getLocationGroupId());
            TagFpo tagFpo = getTagRepository().findLocationTag(locationFpo.getId());
            String customerName = "";
            // A default customer id of zero or less means no customer, so the column stays an
            // empty string.
            int customerId = locationFpo.getDefaultCustomerId();
            if (customerId > 0) {
                CustomerFpo customer = getCustomerRepository().findById(customerId);
                customerName = getCustomerName(customer);
            }

            // The row is sized to the header and keyed by its names, so set by column name works
            // and IEUtil can fill the custom field columns.
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);

            row.set(COL_LOCATION_NAME, locationFpo.getName());
            row.set(COL_DESCRIPTION, locationFpo.getDescription());
            // The type is written as its constant name, which importRow maps back with
            // LocationTypeConst.getConstant.
            row.set(COL_TYPE, LocationTypeConst.getConstantName(locationFpo.getTypeId()));
            row.set(COL_LOCATION_GROUP, locationGroupFpo.getName());
            row.set(COL_LOCATION_NUM, Long.toString(tagFpo.getNum()));
            row.set(COL_CUSTOMER_NAME, customerName);
            row.set(COL_ACTIVE, Boolean.toString(locationFpo.isActiveFlag()));
            row.set(COL_AVAILABLE, Boolean.toString(locationFpo.isCountedAsAvailable()));
            row.set(COL_PICKABLE, Boolean.toString(locationFpo.isPickable()));
            row.set(COL_RECEIVABLE, Boolean.toString(locationFpo.isReceivable()));
            row.set(COL_SORT_ORDER, String.valueOf(locationFpo.getSortOrder()));

            IEUtil.exportCustomFields(row, locationFpo.getCustomFieldMap());

            exportedData.add(row);
        }

        return exportedData;
    }

    /**
     * Builds the full customer name from the customer's name and parent id through LogicCustomer.
     */
    protected String getCustomerName(CustomerFpo customer) {
        return LogicCustomer.getCustomerFullName(customer.getName(), customer.getParentId());
    }

    @Override
    protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
        List<CustomFieldFpo> customFieldFpoList = getCustomFieldRepository().findByTableId(RecordTypeConst.LOCATION.getId(), true);

        // COL_LOCATION_NAME is given as the key column, and self is passed in place of this.
        return doImport(data, args, COL_LOCATION_NAME, defaultHeader, self, customFieldFpoList, commitEachLine);
    }

    /**
     * Saves the imported Location item.
     *
     * @param row
     * @param args
     * @throws com.peldatec.common.exceptions.FBException
     */
    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
        // Checks come before any write, so a row with a bad name, type, consignment customer or
        // group changes nothing.
        String location = row.get(COL_LOCATION_NAME);
        if (Util.isEmpty(location))
            throw new FBException("Location name is required.");
        // Names with a hyphen are rejected because the hyphen serves as the Location Group
        // delimiter.
        if (location.contains("-"))
            throw new FBException("Location names may not contain the Location Group delimiter: -");
        String description = row.get(COL_DESCRIPTION);
        String type = row.get(COL_TYPE);
        // The Type text must match a constant name, so the text produced by export is accepted
        // here.
        LocationTypeConst typeConst = LocationTypeConst.getConstant(type);
        if (typeConst == null)
            throw new FBException("Can't find the Type: " + type);

        String customerName = row.get(COL_CUSTOMER_NAME);

        // Only the presence of a name is checked here; getCustomer later throws if that customer
        // does not exist.
        if (typeConst == LocationTypeConst.CONSIGNMENT && Util.isEmpty(customerName)) {
            throw new FBException("Consignment type locations require a default customer.");
        }

        String locationGroup = row.get(COL_LOCATION_GROUP);
        if (Util.isEmpty(locationGroup))
            throw new FBException("No Location Group specified");

        boolean newLocationGroup = false;
        // A location group is matched by exact name, and when none matches one is created.
        LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(locationGroup);

        if (locationGroupFpo == null) {
            newLocationGroup = true;
            locationGroupFpo = new LocationGroupFpo();
            locationGroupFpo.setDefaultValues();
            locationGroupFpo.setName(locationGroup);
            // The group is saved first so that it has an id for the user links and the location
            // below.
            locationGroupFpo = getLocationGroupRepository().save(locationGroupFpo);

            // Each flag is false only when it matches the row's type: a STOCK row passes true,
            // false, true; a SHIPPING row passes false, true, true; a RECEIVING row passes true,
            // true, false; any other type passes true for all three.
            logicLocationGroup.createDefaultLocations(locationGroupFpo.getName(),
                    typeConst != LocationTypeConst.SHIPPING,
                    typeConst != LocationTypeConst.STOCK,
                    typeConst != LocationTypeConst.RECEIVING
            );

            // Every system user gets a user-to-group link to the new group.
            List<SysUserFpo> sysUserFpoList = getSysUserRepository().findAll();

            for (SysUserFpo sysUserFpo : sysUserFpoList) {
                UserToLgFpo userToLgFpo = new UserToLgFpo();
                userToLgFpo.setDefaultValues();
                userToLgFpo.setUserId(sysUserFpo.getId());
                userToLgFpo.setLocationGroupId(locationGroupFpo.getId());
                getUserToLgRepository().save(userToLgFpo);
            }
        }

        int locationGroupId = locationGroupFpo.getId();

        // The location is matched by name within the group; the group's full list of locations is
        // needed for the active-flag checks.
        LocationFpo locationFpo = getLocationRepository().findByNameLocationGroupId(location, locationGroupId);
        List<LocationFpo> locationFpoList = getLocationRepository().findAllByGroupId(locationGroupId);

        // When the location exists, isExistingLocationRecord has already copied the row's values
        // onto it, so only custom fields remain before the save.
        if (isExistingLocationRecord(row, locationFpo, locationFpoList, customerName)) {
            locationFpo.setCustomFieldMap(IEUtil.getCustomFields(customFieldFpoList, row, locationFpo.getCustomFieldMap()));

            locationFpo = getLocationRepository().save(locationFpo);
            // After the save, the location's search entry is added to the server cache.
            ServerCache.addCacheObject(CacheListType.LOCATION, getLocationRepository().getLocationSearch(locationFpo.getId()));
        } else {
            // createNewLocationRecord does not save; the location is saved first so its id exists
            // before the tag is created.
            locationFpo = createNewLocationRecord(location, description, customerName, locationGroupId, typeConst.getId(), row, newLocationGroup);

            locationFpo.setCustomFieldMap(IEUtil.getCustomFields(customFieldFpoList, row, locationFpo.getCustomFieldMap()));
            locationFpo = getLocationRepository().save(locationFpo);

            // An empty LocationNum cell gives null, which makes createLocationTag use the next tag
            // number.
            createLocationTag(row.getLong(COL_LOCATION_NUM), locationFpo);

            ServerCache.addCacheObject(CacheListType.LOCATION, getLocationRepository().getLocationSearch(locationFpo.getId()));
        }
    }

    /**
     * Builds a LOCATION-type tag tied to the saved location with part id 0, numbered from the
     * import file or from the repository's next number.
     */
    private void createLocationTag(Long tagNum, LocationFpo locationFpo) throws FBException {
        TagFpo tagFpo = new TagFpo();

        tagFpo.setDateCreated(new Date());
        tagFpo.setTypeId(TagTypeConst.LOCATION.getId());
        tagFpo.setLocationId(locationFpo.getId());
        tagFpo.setPartId(0);

        // if tagNum has value, means user setup the location number from the import file
        if (tagNum != null) {
            TagFpo existingTagFpo = getTagRepository().findByNum(tagNum);
            // A tag whose long id is greater than zero counts as existing, and the row fails so
            // that location numbers stay unique.
            if (existingTagFpo != null && existingTagFpo.getLongId() > 0) {
                throw new FBException("The location number " + tagNum + " already exists in the system.  Location numbers must be unique.");
            }

            tagFpo.setNum(tagNum);
        } else {
            tagFpo.setNum(getTagRepository().getNextTagNum());
        }

        getTagRepository().save(tagFpo);
    }

    /**
     * Returns false only when no location was found; otherwise it changes locationFpo in place.
     * Customer, description and sort order change only when the row gives them, while the active
     * flag and the three inventory flags are always overwritten. Type and group are left as
     * stored.
     */
    protected boolean isExistingLocationRecord(StringRowData row, LocationFpo locationFpo, List<LocationFpo> locationFpoList, String customerName) throws FBException {

        if (locationFpo == null)
            return false;

        CustomerSearchImpl customerSearch = getCustomer(customerName);
        if (customerSearch != null)
            locationFpo.setDefaultCustomerId(customerSearch.getId());

        String description = row.getString(COL_DESCRIPTION);
        if (!Util.isEmpty(description))
            locationFpo.setDescription(description);

        // Validation runs before the active flag is set, so the checks see the location's stored
        // flags and not the row's values.
        validateActiveFlagChange(row, locationFpo, locationFpoList);
        locationFpo.setActiveFlag(row.getBoolean(COL_ACTIVE));
        if (row.getInteger(COL_SORT_ORDER) != null) {
            locationFpo.setSortOrder(row.getInteger(COL_SORT_ORDER));
        }
        setInventoryFlags(locationFpo, row);

        return true;
    }

    private void validateActiveFlagChange(StringRowData row, LocationFpo locationFpo,
                                          List<LocationFpo> locationFpoList)
            throws FBException {
        // A default location cannot be deactivated.
        if (locationFpo.isDefaultFlag() && !row.getBoolean(COL_ACTIVE))
            throw new FBException("'" + row.get(COL_LOCATION_NAME) + "', is a default location in the group '" + row.get(COL_LOCATION_GROUP)
                            + "'. You cannot deactivate a default location.");
        // The only-active-location rule applies only to STOCK, SHIPPING and RECEIVING locations
        // that the row would deactivate.
        if (!locationFpoList.isEmpty()
                && !row.getBoolean(COL_ACTIVE)
                && (locationFpo.getTypeId() == LocationTypeConst.STOCK.getId() ||
                locationFpo.getTypeId() == LocationTypeConst.SHIPPING.getId() ||
                locationFpo.getTypeId() == LocationTypeConst.RECEIVING.getId())
                ) {
            int itemCount = 0;
            Iterator iterator = locationFpoList.iterator();
            while (iterator.hasNext()) {
                LocationFpo locFpo = (LocationFpo) iterator.next();
                // Counts the other active locations of the same type. For example, a group with
                // active STOCK location A and inactive STOCK location B gives 0 when A is
                // deactivated, so the row fails.
                if (locFpo.getId() != locationFpo.getId() && locFpo.getTypeId() == locationFpo.getTypeId() && locFpo.isActiveFlag()) {
                    itemCount++;
                }
            }
            if (itemCount == 0) {
                String locationType = LocationTypeConst.getConstantName(locationFpo.getTypeId());
                throw new FBException("'" + row.get(COL_LOCATION_NAME) + "', is the only active "
                       + locationType + " location for '"
                       + row.get(COL_LOCATION_GROUP) + "'. A location group must have at least one active "
                       + locationType + " location type.");
            }
        }
    }

    /**
     * A location created together with a new group is flagged as default, so a later row can't
     * deactivate it.
     */
    private LocationFpo createNewLocationRecord(String location, String description, String customerName, int locationGroupId, int typeId, StringRowData row, boolean newLocationGroup) throws FBException {
        LocationFpo locationFpo = new LocationFpo();
        if (newLocationGroup)
            locationFpo.setDefaultFlag(true);
        locationFpo.setName(location);
        // This list is read before the new location is saved, so it holds only the locations
        // already in the group.
        List<LocationFpo> locationFpoList = getLocationRepository().findAllByGroupId(locationGroupId);
        locationFpo.setTypeId(typeId);
        if (!Util.isEmpty(description))
            locationFpo.setDescription(description);
        locationFpo.setLocationGroupId(locationGroupId);
        validateActiveFlagChange(row, locationFpo, locationFpoList);
        locationFpo.setActiveFlag(row.getBoolean(COL_ACTIVE));
        // Sort order defaults to the group's next value from logicLocation; a SortOrder integer in
        // the row overrides it below.
        locationFpo.setSortOrder(logicLocation.getNextSortOrder(locationGroupId));

        CustomerSearchImpl customerSearch = getCustomer(customerName);
        if (customerSearch != null)
            locationFpo.setDefaultCustomerId(customerSearch.getId());

        if (row.getInteger(COL_SORT_ORDER) != null) {
            locationFpo.setSortOrder(row.getInteger(COL_SORT_ORDER));
        }
        setInventoryFlags(locationFpo, row);

        return locationFpo;
    }

    /**
     * Copies the Available, Pickable and Receivable columns onto the location.
     */
    private void setInventoryFlags(LocationFpo location, StringRowData rowData) {
        location.setCountedAsAvailable(rowData.getBoolean(COL_AVAILABLE));
        location.setPickable(rowData.getBoolean(COL_PICKABLE));
        location.setReceivable(rowData.getBoolean(COL_RECEIVABLE));
    }

    /**
     * @param customerName
     * @return customerSearch
     * @throws com.peldatec.common.exceptions.FBException
     */
    protected CustomerSearchImpl getCustomer(String customerName)
            throws FBException {
        // An empty name returns null and leaves the customer unset; a name that matches no
        // customer throws.
        CustomerSearchImpl customerSearch = null;
        if (!Util.isEmpty(customerName)) {
            customerSearch = LogicCustomer.getCustomer(customerName);
            if (customerSearch == null)
                throw new FBException("Customer '" + customerName + "' does not exist.");
        }
        return customerSearch;
    }

    /**
     * @param isImport
     * @return default header list
     */
    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport) {
        // Import and export use the same single header row.
        List<StringRowData> headerList = new ArrayList<StringRowData>();
        headerList.add(new StringRowData(defaultHeader));
        return headerList;
    }

    public List<String> getHeader(List<CustomFieldFpo> customFieldFpoList) {
        // Custom field columns are added after the default columns with a "CF-" prefix; a field
        // named Zone, for example, becomes "CF-Zone".
        List<String> header = getDefaultHeader(false).get(0).getStrings();

        for (CustomFieldFpo customFieldFpo : customFieldFpoList) {
            header.add("CF-" + customFieldFpo.getName());
        }

        return header;
    }
}
