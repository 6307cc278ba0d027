/*
 * Imports and exports shipping carriers together with their services, one carrier and service pair
 * per row. Export flattens each carrier into one row per service, repeating the carrier columns,
 * and writes a single row with blank service columns for a carrier with no services. Import keys
 * each row on carrier name: it creates or updates the carrier and then its named service, while a
 * read-only carrier is left unchanged and only its service is processed. Services are matched by
 * carrier ID and service name, and a code already held by another service of the same carrier is
 * rejected. On the regular path, the saved carrier and any saved service are added to ServerCache.
 */
package com.dortevia.importexport.impl.carrier;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.setup.CarrierSearchImpl;
import com.dortevia.fbdata.shipping.CarrierFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

@FishbowlImport(name = "ImportCarriers")
@FishbowlExport(name = "ExportCarriers")
public class IECarrierImpl extends IEBaseImpl {

	private static final String defaultFilename = "Carriers.csv";
    private static final String exportDescription = "Export Carriers.";
    private static final String importDescription = "Import Carriers.";
    private static final String instructionFilename = "/importexport/carrier/exportCarriers.html";

    public static final String	COL_NAME = "Name";
    public static final String	COL_SCAC = "SCAC";
    public static final String	COL_DESCRIPTION = "Description";
	public static final String	COL_ACTIVE_FLAG = "Active";

    public static final String	COL_SERVICE_NAME = "ServiceName";
    public static final String	COL_SERVICE_CODE = "ServiceCode";
    public static final String	COL_SERVICE_ACTIVE_FLAG = "ServiceActive";
	
    /**
     * Carrier columns come first, then service columns; the export fills both, and the import
     * reads both from the same row.
     */
    public static final String[] defaultHeader = new String[] {
    	COL_NAME, COL_SCAC, COL_DESCRIPTION, COL_ACTIVE_FLAG, COL_SERVICE_NAME, COL_SERVICE_CODE, 
    	COL_SERVICE_ACTIVE_FLAG
    };
	/**
	 * Injected reference to this bean, passed to doImport in place of this as the row handler.
	 */
	@Autowired
    private IECarrierImpl self;
    
    public IECarrierImpl() {
    	super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }
  
	@Override
	public List<StringRowData> doExport(Map args, Integer[] locationGroupIds) {
		List<StringRowData> exportedData = new ArrayList<StringRowData>();
    	StringRowData header = new StringRowData(defaultHeader);
    	exportedData.add(header);
    	List<CarrierFpo> list = getCarrierRepository().findAll();
    	for (CarrierFpo carrier : list) {
    		// When the repository returns an empty list, one placeholder service is added so the
    		// carrier still gets a row of its own.
    		List<CarrierServiceFpo> serviceList = getCarrierServiceRepository().findByCarrier(carrier.getId());
    		if (Util.isEmpty(serviceList)) {
    			serviceList.add(new CarrierServiceFpo());
    		}
    		// Carrier columns are repeated on each service row, so a carrier with services Ground
    		// and Air exports as two rows with the same Name, SCAC, Description and Active.
    		for (CarrierServiceFpo service : serviceList) {
    			StringRowData row = new StringRowData(header.size());
    			row.setColumnNames(header);
    			
    			row.set(COL_NAME, carrier.getName());
    			row.set(COL_SCAC, carrier.getScac());
    			row.set(COL_DESCRIPTION, carrier.getDescription());
    			row.set(COL_ACTIVE_FLAG, Boolean.toString(carrier.getActiveFlag()));
    			
    			// Service columns are filled only for a service with a positive ID; other rows,
    			// including the placeholder's, leave them unset.
    			if (service.getId() > 0) {
        			row.set(COL_SERVICE_NAME, service.getName());
        			row.set(COL_SERVICE_CODE, service.getCode());
        			row.set(COL_SERVICE_ACTIVE_FLAG, Boolean.toString(service.isActiveFlag()));
    			}
    			exportedData.add(row);
    		}
    	}
    	return exportedData;
	}
	
	@Override
	public boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException {
		// Carrier name is the column passed as this import's key.
		return doImport(data, args, COL_NAME, defaultHeader, self, null, commitEachLine);
	}

	@Override
	@FbNewTransactional
	public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList) throws FBException {
    	
    	// The limits passed to Util.trimString are 60 for the name, 4 for the SCAC and 256 for the
    	// description.
    	String carrierName = Util.trimString(row.get(COL_NAME),60);
        if (Util.isEmpty(carrierName))
            throw new FBException("Carrier name is required");

    	String carrierScac = Util.trimString(row.get(COL_SCAC),4);
    	String carrierDescription = Util.trimString(row.get(COL_DESCRIPTION),256);
        
    	if (Util.isEmpty(carrierName) && Util.isEmpty(carrierScac) && Util.isEmpty(carrierDescription))
    		return; // should not encounter blank lines
    	
        // Active is an optional field true is the default when it is not present
        boolean carrierActiveFlag = (row.getString(COL_ACTIVE_FLAG) == null || row.getBoolean(COL_ACTIVE_FLAG) ? true : false);
        
		// Carriers are matched by their name after trimString.
		CarrierFpo carrier = getCarrierRepository().findByName(carrierName);
		if (carrier == null) {
        	carrier = new CarrierFpo();
        } else if (carrier.getReadOnly()) {
            // this will create the service as necessary
            updateCarrierService(row, carrier);
        	// On the read-only path, nothing about the carrier changes and nothing is added to
        	// ServerCache, even when a service was saved.
        	return; // blow out early and don't perform any more work
        }
		
		carrier.setName(carrierName);
		// The active flag is overwritten on every import, taking the default of true when the
		// Active column is absent.
		carrier.setActiveFlag(carrierActiveFlag);
		// A blank SCAC or description keeps the stored value instead of clearing it.
		if (!Util.isEmpty(carrierScac)) {
			carrier.setScac(carrierScac);
		}
		if (!Util.isEmpty(carrierDescription)) {
			carrier.setDescription(carrierDescription);
		}
		
        // save the fpo to the database
        carrier = getCarrierRepository().save(carrier);
        
    	// The carrier returned by save is used here, and its ID scopes the service lookup and
    	// becomes a new service's carrier ID.
    	CarrierServiceFpo carrierService = updateCarrierService(row, carrier);
        // add to the server cache
        if (carrierService != null) {
        	ServerCache.addCacheObject(CacheListType.CARRIER_SERVICE, carrierService);
        }
        // The carrier is added to ServerCache wrapped in a CarrierSearchImpl on every
        // non-read-only import, after any service has been added.
        ServerCache.addCacheObject(CacheListType.CARRIER, new CarrierSearchImpl(carrier));
	}
	
	/**
	 * Creates or updates the carrier's service named in the row and returns the saved service, or
	 * null when the service name is blank or the matched service is read-only.
	 */
	private CarrierServiceFpo updateCarrierService(StringRowData row, CarrierFpo carrier) throws FBException {
    	String serviceName = row.get(COL_SERVICE_NAME);
    	String serviceCode = row.get(COL_SERVICE_CODE);
    	
    	// A blank ServiceName makes the row affect only the carrier.
    	if (Util.isEmpty(serviceName)) {
    		return null;
    	}

        // The lookup is scoped by carrier ID, so two carriers can each have a service with the
        // same name.
        CarrierServiceFpo service = getCarrierServiceRepository().findByName(carrier.getId(), serviceName);
    	if (service == null) {
        	service = new CarrierServiceFpo();
        	service.setCarrierId(carrier.getId());
            service.setName(serviceName);
        } else if (service.isReadOnly()) {
        	// A read-only service keeps its code and active flag, and the null result keeps it out
        	// of ServerCache.
        	return null; // blow out early and don't perform any more work
        }

    	// The service's own ID is passed, so re-importing the code a service already has goes
    	// through, while another service of the same carrier with code GND makes a new GND row
    	// throw.
    	if (!getCarrierServiceRepository().isCodeUnique(carrier.getId(), service.getId(), serviceCode)) {
	    	throw new FBException(
	    			"Carrier already has a service with the code of: \"" + serviceCode + "\"");
	    }
        service.setCode(serviceCode);

        // The service's active flag changes only when the ServiceActive column exists, unlike the
        // carrier flag, which defaults to true.
        if (row.getIfExists(COL_SERVICE_ACTIVE_FLAG) != null) {
    		service.setActiveFlag(row.getBoolean(COL_SERVICE_ACTIVE_FLAG));
        }
    	
    	return getCarrierServiceRepository().save(service);
	}
    
	@Override
	public List<StringRowData> getDefaultHeader(boolean isImport) {
		List<StringRowData> headerList = new ArrayList<StringRowData>();
		headerList.add(new StringRowData(defaultHeader));
		return headerList;
	}
}
