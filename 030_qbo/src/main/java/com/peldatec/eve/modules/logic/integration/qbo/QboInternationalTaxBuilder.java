/*
 * Checks that every tax rate used on the lines of the given posted sales and purchase orders
 * exists as a usable tax code in QuickBooks Online. validate gathers the distinct tax ids, and
 * buildReference turns each one into a name reference. While doing so, buildReference records the
 * name in a sales set, a purchase set or both, according to the rate's order type. ensureExists
 * throws a single exception that lists every name checkEntity reports as missing, and
 * validateEntity uses the two sets to require sale or purchase rate details on a found code.
 * validate resets all three fields, so the overridden hooks rely on it having run first.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.util.StringUtil;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.util.PropertyUtil;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.TaxCode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class QboInternationalTaxBuilder extends QboValidationBuilder {
    /**
     * Raw, unnormalized names of rates that apply to sales; validateEntity checks found codes
     * against this set by exact name.
     */
    private Set<String> salesTaxList;
    /**
     * Raw names of rates that apply to purchases; a rate with no order type is placed in both
     * sets.
     */
    private Set<String> purchaseTaxList;
    /**
     * Tax id to its reference for the current validate call; keyed by id, so each rate is built
     * only once.
     */
    private Map<Integer, QboObjectCache.CacheObject> taxMap;

    /**
     * Sets up the inherited builder to work on TaxCode entities with its active filter switched
     * on.
     */
    public QboInternationalTaxBuilder() {
        setEntityName("TaxCode");
        setFilterActive(true);
    }

    /**
     * Sales lines take their tax from the sales order item. Purchase lines take it from the linked
     * receipt item, or from the purchase order item when there is none. It returns the
     * id-to-reference map only if ensureExists does not throw.
     */
    public Map<Integer, QboObjectCache.CacheObject> validate(List<PostSoFpo> postSoList, List<PostPoFpo> postPoList) throws QboApiException {
        salesTaxList = new HashSet<>();
        purchaseTaxList = new HashSet<>();
        taxMap = new HashMap<>();

        for (PostSoFpo postSo : postSoList) {
            List<PostSoItemFpo> postSoItemList = getPostSoItemRepository().findAllByPostSoId(postSo.getId());
            for (PostSoItemFpo postSoItemFpo : postSoItemList) {
                SalesOrderItemFpo soItemFpo = getSoItemRepository().findById(postSoItemFpo.getSoItemId());
                // A missing item, or a tax id of zero or below, counts as untaxed and is skipped.
                if (soItemFpo != null && soItemFpo.getTaxId() > 0) {
                    addTaxToMap(soItemFpo.getTaxId());
                }
            }
        }
        for (PostPoFpo postPo : postPoList) {
            List<PostPoItemFpo> postPoItemList = getPostPoItemRepository().findAllByPostPoId(postPo.getId());
            for (PostPoItemFpo postPoItemFpo : postPoItemList) {
                // A positive receipt item id means the line was received, so the receipt's tax
                // wins over the order item's tax.
                if (postPoItemFpo.getReceiptItemId() > 0) {
                    ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(postPoItemFpo.getReceiptItemId());
                    if (receiptItemFpo != null && receiptItemFpo.getTaxId() > 0) {
                        addTaxToMap(receiptItemFpo.getTaxId());
                    }
                } else {
                    PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(postPoItemFpo.getPoItemId());
                    if (poItemFpo != null && poItemFpo.getTaxId() > 0) {
                        addTaxToMap(poItemFpo.getTaxId());
                    }
                }
            }
        }

        // Adds the number of distinct tax ids, not the number of lines, to the validation counter.
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, taxMap.size());
        ensureExists(taxMap);
        return taxMap;
    }

    private void addTaxToMap(int taxId) {
        // The same id on many lines builds a reference once, so buildReference fills the name sets
        // once for each rate.
        if (!this.taxMap.containsKey(taxId)) {
            QboObjectCache.CacheObject taxCode = buildReference(taxId);
            this.taxMap.put(taxId, taxCode);
        }

    }

    @Override
    protected String getObjectName(IEntity entity) {
        TaxCode taxCode = (TaxCode)entity;
        return taxCode.getName().toUpperCase(Locale.US);
    }

    @Override
    protected QboObjectCache.CacheObject buildReference(int fishbowlId) {

        TaxRateSearch taxRateSearch = (TaxRateSearch) CacheListType.TAX.getFbData(fishbowlId);
        // AU: tax rate 1 is matched against QBO's 'Out of Scope' tax code
        if (PropertyUtil.isAu() && taxRateSearch.getId() == 1) {
            taxRateSearch.setName("Out of Scope");
        }

        // A null order type counts for both sides. A rate named GST with no order type lands in
        // both sets, so its found code must carry sale and purchase details.
        if (taxRateSearch.getOrderTypeID() == null || taxRateSearch.getOrderTypeID() == OrderTypeConst.SO.getId()) {
            salesTaxList.add(taxRateSearch.getName());
        }

        if (taxRateSearch.getOrderTypeID() == null || taxRateSearch.getOrderTypeID() == OrderTypeConst.PO.getId()) {
            purchaseTaxList.add(taxRateSearch.getName());
        }

        // The reference carries the normalized name, while the sets keep the raw name, because
        // validateEntity compares against the code's own name.
        return new QboObjectCache.CacheObject(StringUtil.normalizeText(taxRateSearch.getName()));
    }

    /**
     * No TaxCode objects are built here; missing taxes are reported by ensureExists instead.
     */
    @Override
    protected IntuitEntity buildObject(int fishbowlId) {
        return null;
    }

    /**
     * Replaces pushing with a failure: each name that checkEntity returns goes on its own line of
     * one exception message.
     */
    @Override
    protected void ensureExists(Map<Integer, QboObjectCache.CacheObject> referenceMap) throws QboApiException {
        Map<Integer, QboObjectCache.CacheObject> entitiesToPush = checkEntity(referenceMap);
        if (!entitiesToPush.isEmpty()) {
            StringBuilder errorMessage = new StringBuilder("The following taxes need to be created in QuickBooks Online:\n");
            for (QboObjectCache.CacheObject taxEntity : entitiesToPush.values()) {
                errorMessage.append(taxEntity.getName()).append("\n");
            }
            throw new QboApiException(errorMessage.toString());
        }
    }

    @Override
    protected String validateEntity(IntuitEntity foundRef) {
        TaxCode taxCode = (TaxCode)foundRef;
        StringBuilder error = new StringBuilder();
        // Exact, case-sensitive match between the found code's name and the raw rate names
        // gathered in buildReference.
        if (salesTaxList.contains(taxCode.getName())) {
            // A null rate list and a list with no details both count as not flagged.
            if (taxCode.getSalesTaxRateList() == null || Util.isEmpty(taxCode.getSalesTaxRateList().getTaxRateDetail())) {
                error.append(taxCode.getName()).append(" must be flagged for sale in QuickBooks Online.\n");
            }
        }

        if (purchaseTaxList.contains(taxCode.getName())) {
            if (taxCode.getPurchaseTaxRateList() == null || Util.isEmpty(taxCode.getPurchaseTaxRateList().getTaxRateDetail())) {
                error.append(taxCode.getName()).append(" must be flagged for purchase in QuickBooks Online.\n");
            }
        }

        // Empty when the code passes; a code used on both sides can collect both messages.
        return error.toString();
    }
}
