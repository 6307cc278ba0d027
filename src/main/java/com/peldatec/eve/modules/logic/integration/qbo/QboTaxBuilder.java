/*
 * Makes sure the sales tax rate of each posted sales order exists in QuickBooks Online as a
 * TaxCode, creating missing ones as a TaxService with a single sales rate detail. validate
 * collects distinct tax rate ids into a map of normalized names. The overridden ensureExists finds
 * which of them are missing and has QboTaxAgencyBuilder resolve the vendors behind those rates
 * into taxAgencyMap. Only then does it build and put each missing rate. buildObject reads
 * taxAgencyMap, so it depends on ensureExists having filled that field earlier in the same call.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.integration.qbo.QboObjectCache.CacheObject;
import com.peldatec.util.StringUtil;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.integration.qbo.QboApiException;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.TaxCode;
import com.intuit.ipp.data.TaxRateApplicableOnEnum;
import com.intuit.ipp.data.TaxRateDetails;
import com.intuit.ipp.data.TaxService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QboTaxBuilder extends QboValidationBuilder {

    @Autowired private QboTaxAgencyBuilder qboTaxAgencyBuilder;

    private Map<Integer, CacheObject> taxAgencyMap;

    public QboTaxBuilder() {
        setEntityName("TaxCode");
    }

    public Map<Integer, CacheObject> validate(List<PostSoFpo> postSoList) throws QboApiException {
        Map<Integer, CacheObject> taxMap = new HashMap<>();
        for (PostSoFpo postSo : postSoList) {
            SalesOrderFpo soFpo = getSoRepository().findById(postSo.getSoId());
            int taxId = soFpo.getTaxRateId();
            // Tax rate id 1 is skipped
            if (taxId != 1 && !taxMap.containsKey(taxId)) {
                CacheObject taxCode = buildReference(taxId);
                // A null reference leaves the rate out of the map instead of stopping the batch.
                if (taxCode == null) {
                    continue;
                }
                taxMap.put(taxId, taxCode);
            }
        }
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, taxMap.size());
        ensureExists(taxMap);
        return taxMap;
    }

    @Override
    protected String getObjectName(IEntity entity) {
        TaxCode taxCode = (TaxCode) entity;
        // Names are compared uppercased with Locale.US.
        return taxCode.getName().toUpperCase(Locale.US);
    }

    @Override
    protected CacheObject buildReference(int fishbowlId) {
        TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData(fishbowlId);
        return new CacheObject(StringUtil.normalizeText(taxRateSearch.getName()));
    }

    @Override
    protected IntuitEntity buildObject(int fishbowlId) {
        TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData(fishbowlId);
        String taxName = StringUtil.normalizeText(taxRateSearch.getName());
        TaxService taxService = new TaxService();
        taxService.setTaxCode(taxName);
        TaxRateDetails taxRate = new TaxRateDetails();
        taxRate.setTaxRateName(taxName);
        // The rate is stored as a fraction and sent as a percentage; for example, a stored 0.0825
        // is sent as 8.25.
        taxRate.setRateValue(BigDecimal.valueOf(taxRateSearch.getRate() * 100.0));
        // The agency id is the value of the vendor's CacheObject in taxAgencyMap, looked up by
        // this rate's vendor id.
        taxRate.setTaxAgencyId(taxAgencyMap.get(taxRateSearch.getVendorId()).getValue());
        taxRate.setTaxApplicableOn(TaxRateApplicableOnEnum.SALES);
        ArrayList<TaxRateDetails> taxRateList = new ArrayList<>();
        taxRateList.add(taxRate);
        taxService.setTaxRateDetails(taxRateList);
        // The TaxService, not a TaxCode, is the entity that gets put.
        return taxService;
    }

    @Override
    protected void ensureExists(Map<Integer, CacheObject> referenceMap) throws QboApiException {
        // checkEntity returns the references not found; when none are missing, no agency
        // validation or put happens and taxAgencyMap keeps its earlier value.
        Map<Integer, CacheObject> entitiesToPush = checkEntity(referenceMap);
        if (!entitiesToPush.isEmpty()) {
            // Agencies are resolved before any rate is built, because buildObject reads
            // taxAgencyMap.
            taxAgencyMap = qboTaxAgencyBuilder.validate(getTaxAgencyIdList(entitiesToPush));
            pushEntitiesToQbo(entitiesToPush);
        }
    }

    private void pushEntitiesToQbo(Map<Integer, CacheObject> entitiesToPush) throws QboApiException {
        for (Map.Entry<Integer, CacheObject> refEntry : entitiesToPush.entrySet()) {
            try {
                IntuitEntity entity = buildObject(refEntry.getKey());
                // The id returned by put is written into the same CacheObject held in the map, so
                // the map returned by validate carries the new id.
                refEntry.getValue().setValue(getConnectionDriver().put(entity).getId());
                ImportExportCounter.incrementNumberDone(ImportExportCounter.ExportType.DATA_VALIDATION);
            } catch (QboApiException e) {
                // On failure it waits two seconds and checks QuickBooks again for this rate alone;
                // if the rate now exists, the error is dropped without counting progress,
                // otherwise the exception is rethrown and later rates are not tried.
                try {
                    TimeUnit.SECONDS.sleep(2);
                } catch (InterruptedException e2) {
                    // Keep Process Going Even if Interrupted
                }
                Map<Integer, CacheObject> referenceMap = new HashMap<>();
                referenceMap.put(refEntry.getKey(), refEntry.getValue());
                Map<Integer, CacheObject> notFoundMap = checkEntity(referenceMap);
                if (!Util.isEmpty(notFoundMap)) {
                    throw e;
                }
            }
        }
    }

    /**
     * Gives one vendor id per rate to push, so duplicates can occur; the agency map collapses
     * them.
     */
    private List<Integer> getTaxAgencyIdList(Map<Integer, CacheObject> taxRatesToPush) {
        List<Integer> taxAgencyIdList = new ArrayList<>();
        for (Integer taxRateId : taxRatesToPush.keySet()) {
            TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData(taxRateId);
            taxAgencyIdList.add(taxRateSearch.getVendorId());
        }
        return taxAgencyIdList;
    }
}
