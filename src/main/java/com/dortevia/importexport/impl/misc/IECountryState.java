/*
 * Exports each country except the one named as CountryConst.UNKNOWN, writing one row per state, or
 * a single row with blank state columns when the country has no states, and imports rows of the
 * same shape. Each imported row looks up or creates its country by code, then, if the state
 * columns are filled, looks up or creates the state by code within that country. Newly created
 * countries and states are also added to the server cache.
 */
package com.dortevia.importexport.impl.misc;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.sdk.constants.CountryConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is responsible for importing and exporting the country and state
 * information.
 */
@FishbowlImport(name = "ImportCountryAndState")
@FishbowlExport(name = "ExportCountryAndState")
public class IECountryState extends IEBaseImpl{

    public static final String COL_COUNTRY_NAME = "CountryName";
    public static final String COL_COUNTRY_CODE = "CountryCode";
    public static final String COL_STATE_NAME = "StateName";
    public static final String COL_STATE_CODE = "StateCode";
    public static final String[] defaultHeader = new String[]{
            COL_COUNTRY_NAME,
            COL_COUNTRY_CODE,
            COL_STATE_NAME,
            COL_STATE_CODE};
    private static final String defaultFilename = "CountryState.csv";
    private static final String exportDescription = "Export the Country and State information.";
    private static final String importDescription = "Import Country and State information.";
    private static final String instructionFilename = "/importexport/misc/countrystate.html";

    /**
     * Injected reference to this bean, passed to the base import loop so importRow is called
     * through the Spring bean rather than directly on this instance.
     */
    @Autowired
    private IECountryState self;

    public IECountryState(){
        super(defaultFilename, exportDescription, importDescription, instructionFilename);
    }

    @Override
    protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds){
        List<StringRowData> exportList = new ArrayList<>();
        StringRowData headerRow = new StringRowData(defaultHeader);
        exportList.add(headerRow);

        List<CountryFpo> countryList = getCountryRepository().findAll();
        for (CountryFpo country : countryList) {
            // The name comparison ignores case, so any spelling of the unknown country's name is
            // left out of the export.
            if(CountryConst.UNKNOWN.getName().equalsIgnoreCase(country.getName())){
                continue;
            }
            StringRowData countryRow = new StringRowData(new String[0]);
            countryRow.setColumnNames(headerRow);
            countryRow.set(COL_COUNTRY_NAME, country.getName());
            countryRow.set(COL_COUNTRY_CODE, country.getCode());

            List<StateFpo> stateList = getStateRepository().findAllByCountryId(country.getId());
            // A country without states still gets one row, with its state columns left unset.
            if(Util.isEmpty(stateList)){
                exportList.add(countryRow);
                continue;
            }

            for (StateFpo state : stateList) {
                // Each state row starts as a copy of the country row, so every state row repeats
                // the country name and code.
                StringRowData stateRow = countryRow.clone();
                stateRow.set(COL_STATE_NAME, state.getName());
                stateRow.set(COL_STATE_CODE, state.getCode());
                exportList.add(stateRow);
            }
        }
        return exportList;
    }

    @Override
    protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException{
        return doImport(data, args, COL_COUNTRY_NAME, defaultHeader, self, null, commitEachLine);
    }

    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList){

        String countryName = row.getString(COL_COUNTRY_NAME);
        if(Util.isEmpty(countryName)){
            throw new ExceptionMainFree("Country name must be specified.");
        }
        String countryCode = row.getString(COL_COUNTRY_CODE);
        if(Util.isEmpty(countryCode)){
            throw new ExceptionMainFree("Country code must be specified.");
        }

        // Countries are matched by code only; an existing country keeps its stored name even if
        // the row's name differs, and nothing is saved for it.
        CountryFpo country = getCountryRepository().findByCode(countryCode);
        if(country == null){
            country = new CountryFpo(countryName, countryCode);
            country = getCountryRepository().save(country);
            ServerCache.addCacheObject(CacheListType.COUNTRY, country);
        }

        // get the value from the state fields
        String stateName = row.getString(COL_STATE_NAME);
        String stateCode = row.getString(COL_STATE_CODE);

        // the import allows you to import countries w/o states
        if(Util.isEmpty(stateName) && Util.isEmpty(stateCode)){
            return;
        }

        // Reached only when at least one state field is filled, so a row with just one of the two
        // is rejected.
        if(Util.isEmpty(stateName) || Util.isEmpty(stateCode)){
            throw new ExceptionMainFree("Both state name and code must be specified.");
        }

        // States are matched by code within this country, and an existing state is left unchanged
        // even if the row's state name differs.
        StateFpo state = getStateRepository().findByCodeAndCountryId(stateCode, country.getId());
        if(state == null){
            state = new StateFpo(stateName, stateCode, country.getId());
            state = getStateRepository().save(state);
            ServerCache.addCacheObject(CacheListType.STATE, state);
        }
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport){
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(defaultHeader));
        return headerList;
    }
}
