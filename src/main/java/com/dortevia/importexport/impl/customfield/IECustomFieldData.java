/*
 * Imports values for existing custom fields onto existing records, one CSV row at a time, and
 * exports nothing. Each row names a module, a custom field defined for that module, a key that
 * identifies one record of that module, and the value. importRow resolves the module to a record
 * type, looks up the field definition by name and table id, and finds the record from the key in
 * the form that type needs. It then sanitizes the value, writes it into the record's custom field
 * map under the field's id, and hands the record to save. save picks the repository for the same
 * record type.
 */
package com.dortevia.importexport.impl.customfield;

import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.StringRowData;
import com.dortevia.fbdata.CustomFieldEntityInt;
import com.dortevia.fbdata.JsonCustomField;
import com.dortevia.fbdata.accounts.CompanyFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.manufacturing.BomFpo;
import com.dortevia.fbdata.manufacturing.ManufactureOrderFpo;
import com.dortevia.fbdata.manufacturing.WorkOrderFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.picking.PickFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.sales.RmaFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.vendor.VendorFpo;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.importexport.impl.IEUtil;
import com.dortevia.sdk.constants.CustomFieldTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportCustomFieldData")
public class IECustomFieldData extends IEBaseImpl
{
	// Constants
	public static final String COL_MODULE_NAME = "ModuleName";
	public static final String COL_FIELD_NAME = "FieldName";
	public static final String COL_RECORD_DATA = "RecordData";
	public static final String COL_DATA = "Data";
	
	/**
	 * Column order of the import template; getDefaultHeader returns it as the only header row, and
	 * doImport passes it with COL_MODULE_NAME to the base import routine.
	 */
	public static final String[] defaultHeader = new String[] 

	{
		COL_MODULE_NAME,
		COL_FIELD_NAME,
		COL_RECORD_DATA,
		COL_DATA
	};

	private static final String defaultFilename = "CustomFieldData.csv";
	private static final String exportDescription = "Export the Custom Field data information.";
	private static final String importDescription = "Import Custom Field data information.";
	private static final String instructionFilename = "/importexport/customfield/importCustomFieldData.html";


	/**
	 * Hands the file name, both descriptions and the instruction page to the base class.
	 */
	public IECustomFieldData()
	{
		super(defaultFilename, exportDescription, importDescription, instructionFilename);
	}

	
	/**
	 * Spring proxy of this bean, passed to the base import instead of this; calls made through the
	 * proxy are what let annotations such as FbNewTransactional on importRow take effect.
	 */
	@Autowired
	private IECustomFieldData self;

	
	@Override
	protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException
	{
		return doImport(data, args, COL_MODULE_NAME, defaultHeader, self,  null, commitEachLine);
	}


	/**
	 * Every failure (unknown module, undefined field, malformed or unmatched key) raises
	 * FBException before anything is written, so the map update and save at the end run only for a
	 * fully resolved row.
	 */
	@Override
	@FbNewTransactional
	public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException
	{
		String moduleName = row.getString(COL_MODULE_NAME);
		// A module name that cannot be mapped to a custom-field record type gives null and stops
		// the row; unlike the definition import, there is no second lookup by plain record type.
		RecordTypeConst recordType = RecordTypeConst.getRecordTypeForCustomField(moduleName);
		if (recordType == null)
		{
			throw new FBException("The specified module does not support custom fields: " + moduleName);
		}
		String fieldName = row.getString(COL_FIELD_NAME);
		// The field must already be defined for that record type's table, because this import
		// never creates definitions; a name defined only on another module fails here.
		CustomFieldFpo customFieldFpo = getCustomFieldRepository().findByNameTableId(fieldName, recordType.getId());
		if (customFieldFpo == null)
		{
			throw new FBException("You must specify an existing custom field to import data: " + fieldName);
		}
		
		String recordData = row.getString(COL_RECORD_DATA);
		Object recordObject;
		// Each case turns the key into one record; single-key types look it up by number, name or
		// username, and a lookup that finds nothing leaves null for the check after the switch.
		switch(recordType)
		{
			case BOM:
				recordObject = getBomRepository().findByNum(recordData);
				break;
				
			case COMPANY:
				// The key column is not read for COMPANY: the value always goes onto the default
				// company.
				CompanyFpo companyFpo = getCompanyRepository().getDefaultCompany();
				recordObject = companyFpo;
				break;
				
			case CUSTOMER:
				recordObject = getCustomerRepository().findByName(recordData);
				break;

			case LOCATION:
				// Record data is "<location group>|<location>"
				String[] locationData = recordData.split("\\|");
				// split drops trailing empty strings, so "Main|" gives one element and fails here,
				// while "Main|A1|x" gives three and the third is ignored.
				if (locationData.length < 2)
				{
					throw new FBException("You must specify a valid location group and location name: " + recordData);
				}
				LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findByName(locationData[0]);
				// TODO:  should we confirm the user has access to the location group???
				if (locationGroupFpo == null)
				{
					throw new FBException("You must specify a valid location group: " + recordData);
				}
				LocationFpo locationFpo = getLocationRepository().findByNameLocationGroupId(locationData[1], locationGroupFpo.getId());
				recordObject = locationFpo == null ? null : getLocationRepository().findByNameLocationGroupId(locationFpo.getName(), locationFpo.getLocationGroupId());
				break;
					
			case MO:
				recordObject = getManufactureOrderRepository().findByNum(recordData);
				break;
				
			case WO:
				recordObject = getWorkOrderRepository().findByNum(recordData);
				break;
				
			case PART:
				recordObject = getPartRepository().findByNum(recordData);
				break;
				
			case PICK:
				recordObject = getPickRepository().findByNum(recordData);
				break;
				
			case PRODUCT:
				recordObject = getProductRepository().findByNumber(recordData);
				break;
				
			case PO:
				recordObject = getPoRepository().findByNum(recordData);
				break;
				
			case PO_ITEM:
				// Record data is "<po number>|<line number>"
				String[] poItemData = recordData.split("\\|");
				// For "PO100|2" the order is found by number "PO100" and its line by number 2; a
				// key with no pipe fails here.
				if (poItemData.length < 2)
				{
					throw new FBException("You must specify a valid purchase order line number: " + recordData);
				}
				PurchaseOrderFpo poFpo = getPoRepository().findByNum(poItemData[0]);
				if (poFpo == null)
				{
					throw new FBException("You must specify a valid purchase order number: " + recordData);
				}
				try
				{
					// parseInt accepts "2" but throws on "two" or " 2", and that exception is
					// reported as a bad line number rather than escaping.
					recordObject = getPoItemRepository().findByPoIdAndLineNum(poFpo.getId(), Integer.parseInt(poItemData[1]));
				}
				catch (NumberFormatException e)
				{
					throw new FBException("You must specify a valid purchase order line number: " + recordData);	
				}
				break;
				
			case RMA:
				recordObject = getRmaRepository().findByNum(recordData);
				break;
				
			case SO:
				recordObject = getSoRepository().findByNum(recordData);
				break;
				
			case SO_ITEM:
				// Record data is "<so number>|<line number>"
				String[] soItemData = recordData.split("\\|");
				if (soItemData.length < 2)
				{
					throw new FBException("You must specify a valid sales order line number: " + recordData);
				}
				SalesOrderFpo soFpo = getSoRepository().findByNum(soItemData[0]);
				if (soFpo == null)
				{
					throw new FBException("You must specify a valid sales order number: " + recordData);
				}
				try
				{
					// Same key form and parsing as PO_ITEM, using the sales order number and its
					// line number.
					recordObject = getSalesOrderItemRepository().findBySOIdAndLineNum(soFpo.getId(), Integer.parseInt(soItemData[1]));
				}
				catch (NumberFormatException e)
				{
					throw new FBException("You must specify a valid sales order line number: " + recordData);	
				}
				break;
				
			case SHIP:
				recordObject = getShipRepository().findByNum(recordData);
				break;
				
			case XO:
				recordObject = getXoRepository().findByNum(recordData);
				break;

			case VENDOR:
				recordObject = getVendorRepository().findByName(recordData);
				break;
				
			case SYS_USER:
				recordObject = getSysUserRepository().findByUsername(recordData);
				break;
			
			// Record types without a case here leave null, so they end in the not-found error
			// below and never reach save.
			default:
				recordObject = null;
		}
		
		if (recordObject == null)
		{
			throw new FBException("Unable to find the specified record data: " + recordData);
		}
		
		// The type comes from the field definition, not from the row, and the raw Data value is
		// sanitized for that type before it is stored.
		CustomFieldTypeConst customFieldType = CustomFieldTypeConst.getConstant(customFieldFpo.getCustomFieldTypeId());
		String info = IEUtil.getCustomFieldDataSanitized(customFieldFpo, COL_RECORD_DATA, row.get(COL_DATA), customFieldType);
		
		// Custom fields currently stored on the record
		Map<Integer, JsonCustomField> customFieldMap = ((CustomFieldEntityInt) recordObject).getCustomFieldMap();
		
		// Value for the custom field definition found above
		JsonCustomField jsonCustomField = new JsonCustomField(customFieldFpo.getName(), info, customFieldType.getName());
		
		// Add or replace the value on the record
		customFieldMap.put(customFieldFpo.getId(), jsonCustomField);
		
		// Persist the record with its updated custom fields
		save(recordType, (CustomFieldEntityInt) recordObject);
	}
	
	/**
	 * Writes the record back through the repository for its record type; each cast relies on
	 * importRow having loaded the record through that same type's lookup. This switch has exactly
	 * the eighteen cases importRow handles, and any other type is rejected there before save is
	 * called.
	 */
	private void save(RecordTypeConst recordType, CustomFieldEntityInt<?> recordObject)
	{
		switch (recordType)
		{
			case BOM:
				getBomRepository().save((BomFpo)recordObject);
				break;
				
			case COMPANY:
				getCompanyRepository().save((CompanyFpo)recordObject);
				break;
				
			case CUSTOMER:
				getCustomerRepository().save((CustomerFpo)recordObject);
				break;

			case LOCATION:
				getLocationRepository().save((LocationFpo)recordObject);
				break;

				
			case MO:
				getManufactureOrderRepository().save((ManufactureOrderFpo)recordObject);
				break;
				
			case WO:
				getWorkOrderRepository().save((WorkOrderFpo)recordObject);
				break;
				
			case PART:
				getPartRepository().save((PartFpo)recordObject);
				break;
				
			case PICK:
				getPickRepository().save((PickFpo)recordObject);
				break;

				
			case PRODUCT:
				getProductRepository().save((ProductFpo)recordObject);
				break;
				
			case PO:
				getPoRepository().save((PurchaseOrderFpo)recordObject);
				break;
				
			case PO_ITEM:
				getPoItemRepository().save((PurchaseOrderItemFpo)recordObject);
				break;
				
			case RMA:
				getRmaRepository().save((RmaFpo)recordObject);
				break;
				
			case SO:
				getSoRepository().save((SalesOrderFpo)recordObject);
				break;
				
			case SO_ITEM:
				getSoItemRepository().save((SalesOrderItemFpo)recordObject);
				break;
				
			case SHIP:
				getShipRepository().save((ShipFpo)recordObject);
				break;
				
			case XO:
				getXoRepository().save((XoFpo)recordObject);
				break;
				
			case VENDOR:
				getVendorRepository().save((VendorFpo)recordObject);
				break;

				
			case SYS_USER:
				getSysUserRepository().save((SysUserFpo)recordObject);
				break;
		}
	}


	@Override
	protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds)
	{
		List<StringRowData> exportedData = new ArrayList<>();

		return exportedData;
	}

	/**
	 * Import and export share the same four-column header; isImport is not consulted.
	 */
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport)
	{
		List<StringRowData> headerList = new ArrayList<>();
		headerList.add(new StringRowData(defaultHeader));
		return headerList;
	}


}
