/*
 * Makes sure each given vendor id has a matching QuickBooks Online TaxAgency, keyed by vendor id.
 * The normalized vendor name serves both as the comparison reference and as the created agency's
 * display name. QboTaxBuilder calls validate with the vendor ids behind the tax rates it must
 * create.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.integration.qbo.QboObjectCache.CacheObject;
import com.peldatec.util.StringUtil;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.integration.qbo.QboApiException;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.TaxAgency;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class QboTaxAgencyBuilder extends QboValidationBuilder {

    public QboTaxAgencyBuilder() {
        setEntityName("TaxAgency");
    }

    public Map<Integer, CacheObject> validate(List<Integer> taxAgencyIdList) throws QboApiException {
        Map<Integer, CacheObject> agencyMap = new HashMap<>();
        // There is no containsKey check, so a repeated id rebuilds and replaces its own entry; two
        // rates with the same vendor still give one map entry.
        for (Integer agencyId : taxAgencyIdList) {
            CacheObject taxAgency = buildReference(agencyId);
            agencyMap.put(agencyId, taxAgency);
        }
        // The size counted is the number of distinct vendors, not the length of the id list.
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, agencyMap.size());
        ensureExists(agencyMap);
        return agencyMap;
    }

    @Override
    protected String getObjectName(IEntity entity) {
        TaxAgency taxAgency = (TaxAgency) entity;
        // Agencies are matched by display name, uppercased with Locale.US.
        return taxAgency.getDisplayName().toUpperCase(Locale.US);
    }

    @Override
    protected CacheObject buildReference(int fishbowlId) {
        VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(fishbowlId);
        return new CacheObject(StringUtil.normalizeText(vendorSearch.getName()));
    }

    @Override
    protected IntuitEntity buildObject(int fishbowlId) {
        VendorSearch vendorSearch = CacheListType.VENDOR.getFbData(fishbowlId);
        TaxAgency taxAgency = new TaxAgency();
        taxAgency.setDisplayName(StringUtil.normalizeText(vendorSearch.getName()));
        return taxAgency;
    }
}
