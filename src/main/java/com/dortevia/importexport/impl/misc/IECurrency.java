/*
 * Exports each currency with its stored rate as the QuickBooks rate and the reciprocal of that
 * rate as the global rate, and imports rows that update existing currencies found by name. Each
 * imported row sets the active flag and takes the stored rate from whichever single rate column is
 * filled, inverting a global rate, then saves the currency and puts it in the server cache. Import
 * never creates a currency; an unknown name is an error.
 */
package com.dortevia.importexport.impl.misc;

import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.util.Quantity;
import com.peldatec.util.StringRowData;
import com.peldatec.util.Util;
import com.dortevia.fbdata.custom.CustomFieldFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.importexport.FishbowlExport;
import com.dortevia.importexport.FishbowlImport;
import com.dortevia.importexport.impl.IEBaseImpl;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This class is responsible for importing and exporting the currency information. A rate can be imported either as
 * the QuickBooks rate or as the global rate, which is its inverse.
 */
@FishbowlImport(name = "ImportCurrency")
@FishbowlExport(name = "ExportCurrency")
public class IECurrency extends IEBaseImpl{

    public static final String COL_NAME = "Name";
    public static final String COL_CODE = "Code";
    public static final String COL_ACTIVE = "Active";
    public static final String COL_QB_RATE = "QuickBooksCurrencyRate";
    public static final String COL_GLOBAL_RATE = "GlobalCurrencyRate";

    private static final String[] DEFAULT_HEADER = new String[]{COL_NAME, COL_CODE, COL_ACTIVE, COL_QB_RATE, COL_GLOBAL_RATE};
    private static final String DEFAULT_FILENAME = "Currency.csv";
    private static final String EXPORT_DESCRIPTION = "Export the currency conversion information.";
    private static final String IMPORT_DESCRIPTION = "Import currency conversion information.";
    private static final String INSTRUCTION_FILENAME = "/importexport/misc/currency.html";

    /**
     * Injected reference to this bean, passed to the base import loop so importRow is called
     * through the Spring bean rather than directly on this instance.
     */
    @Autowired
    private IECurrency self;

    public IECurrency(){
        super(DEFAULT_FILENAME, EXPORT_DESCRIPTION, IMPORT_DESCRIPTION, INSTRUCTION_FILENAME);
    }

    @Override
    protected List<StringRowData> doExport(Map args, Integer[] locationGroupIds){
        List<StringRowData> exportedData = new ArrayList<>();
        StringRowData header = new StringRowData(DEFAULT_HEADER);
        exportedData.add(header);
        for (CurrencyFpo currency : getCurrencyRepository().findAll()) {
            StringRowData row = new StringRowData(header.size());
            row.setColumnNames(header);
            row.set(COL_NAME, currency.getName());
            row.set(COL_CODE, currency.getCode());
            row.set(COL_ACTIVE, Boolean.toString(currency.isActiveFlag()));
            row.set(COL_QB_RATE, currency.getRate().toString());
            // The global rate is the reciprocal of the stored rate: a stored rate of 0.8 exports a
            // global rate of 1 / 0.8 = 1.25.
            row.set(COL_GLOBAL_RATE, Double.toString(1 / currency.getRate()));
            exportedData.add(row);
        }

        return exportedData;
    }

    @Override
    protected boolean doImport(Object data, Map args, Integer[] locationGroupIds, boolean commitEachLine) throws FBException{
        return doImport(data, args, COL_NAME, DEFAULT_HEADER, self, null, commitEachLine);
    }

    @Override
    @FbNewTransactional
    public void importRow(StringRowData row, Map args, List<CustomFieldFpo> customFieldFpoList){
        // At most one rate column may be filled; a row with both is rejected before any lookup.
        if(!Util.isEmpty(row.get(COL_QB_RATE)) && !Util.isEmpty(row.get(COL_GLOBAL_RATE))){
            throw new ExceptionMainFree("You can only import the QuickBooks or Global rate.");
        }
        String currencyName = row.get(COL_NAME);
        // Currencies are matched by name only and must already exist.
        CurrencyFpo currency = getCurrencyRepository().findByName(currencyName);
        if(currency == null){
            throw new ExceptionMainFree("Unable to find currency: " + currencyName);
        }
        currency.setActiveFlag(row.getBoolean(COL_ACTIVE));
        if(!Util.isEmpty(row.get(COL_QB_RATE))){
            Quantity qbRate = row.getQuantity(COL_QB_RATE);
            // A zero QuickBooks rate returns before the explicit save and cache update below.
            if(qbRate.isZero()){
                return;
            }
            currency.setRate(qbRate.doubleValue());
        } else{
            // With neither rate column filled the method returns before the explicit save and
            // cache update.
            if(Util.isEmpty(row.get(COL_GLOBAL_RATE))){
                return;
            }
            Quantity globalRate = row.getQuantity(COL_GLOBAL_RATE);
            if(globalRate.isZero()){
                return;
            }
            // The global rate is inverted back into the stored rate: a global rate of 1.25 stores
            // 1 / 1.25 = 0.8.
            Quantity scaledRate = new Quantity(1 / globalRate.doubleValue());
            currency.setRate(scaledRate.doubleValue());
        }
        currency = getCurrencyRepository().save(currency);
        // The cache receives the instance returned by save rather than the one edited above.
        ServerCache.addCacheObject(CacheListType.CURRENCY, currency);
    }

    @Override
    public List<StringRowData> getDefaultHeader(boolean isImport){
        List<StringRowData> headerList = new ArrayList<>();
        headerList.add(new StringRowData(DEFAULT_HEADER));
        return headerList;
    }
}
