/*
 * Collects every tax rate used by posted sales order and purchase order items and checks that each
 * exists as a QuickBooks Online tax code. It stops the export with a list of any missing codes
 * rather than creating them. validate resets the three fields, walks the items and calls
 * addTaxToMap, which calls buildReference once per tax id. buildReference fills the sales and
 * purchase name sets that validateEntity reads. Those sets are instance state, so validateEntity
 * sees only the taxes from the latest validate call on this instance.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.integration.qbo.QboObjectCache.CacheObject;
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
     * Raw tax rate names, as read before normalizeText, that apply to sales orders; filled by
     * buildReference and read by validateEntity.
     */
    private Set<String> salesTaxList;
    private Set<String> purchaseTaxList;
    /**
     * Tax id to name-only reference; rebuilt by each validate call and returned to its caller.
     */
    private Map<Integer, CacheObject> taxMap;

    public QboInternationalTaxBuilder() {
        this.setEntityName("TaxCode");
    }

    public Map<Integer, QboObjectCache.CacheObject> validate(List<PostSoFpo> postSoList, List<PostPoFpo> postPoList) throws QboApiException {
        // Reset here because buildReference only adds to these sets; without this, names from an
        // earlier run would still demand sale or purchase flags.
        salesTaxList = new HashSet<>();
        purchaseTaxList  = new HashSet<>();
        taxMap = new HashMap<>();
        for (PostSoFpo postSo : postSoList) {
            List<PostSoItemFpo> postSoItemList = getPostSoItemRepository().findAllByPostSoId(postSo.getId());
            for (PostSoItemFpo postSoItemFpo : postSoItemList) {
                SalesOrderItemFpo soItemFpo = getSoItemRepository().findById(postSoItemFpo.getSoItemId());
                // Items with no tax id (0 or less), or whose sales order item no longer exists,
                // are skipped.
                if (soItemFpo != null && soItemFpo.getTaxId() > 0) {
                    this.addTaxToMap(soItemFpo.getTaxId());
                }
            }
        }
        for (PostPoFpo postPo : postPoList) {
            List<PostPoItemFpo> postPoItemList = getPostPoItemRepository().findAllByPostPoId(postPo.getId());
            for (PostPoItemFpo postPoItemFpo : postPoItemList) {
                // A received line takes its tax from the receipt item, and only unreceived lines
                // fall back to the purchase order item. When both records carry a tax id, the
                // receipt's is the one validated.
                if (postPoItemFpo.getReceiptItemId() > 0) {
                    ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(postPoItemFpo.getReceiptItemId());
                    if (receiptItemFpo != null && receiptItemFpo.getTaxId() > 0) {
                        this.addTaxToMap(receiptItemFpo.getTaxId());
                    }
                } else {
                    PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(postPoItemFpo.getPoItemId());
                    if (poItemFpo != null && poItemFpo.getTaxId() > 0) {
                        this.addTaxToMap(poItemFpo.getTaxId());
                    }
                }
            }
        }
        // Counts distinct taxes: three items sharing tax 5 plus one item with tax 8 add 2.
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, taxMap.size());
        this.ensureExists(taxMap);
        return taxMap;
    }

    private void addTaxToMap(int taxId) {
        // The containsKey check limits buildReference to one call per id, so each tax is named and
        // classed once per run.
        if (!taxMap.containsKey(taxId)) {
            QboObjectCache.CacheObject taxCode = buildReference(taxId);
            taxMap.put(taxId, taxCode);
        }
    }

    @Override
    protected String getObjectName(IEntity entity) {
        TaxCode taxCode = (TaxCode) entity;
        // Locale.US keeps upper-casing independent of the server's default locale.
        return taxCode.getName().toUpperCase(Locale.US);
    }

    @Override
    protected QboObjectCache.CacheObject buildReference(int fishbowlId) {
        TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData(fishbowlId);
        // When isAu is true, tax rate 1 is renamed Out of Scope before it is classed and
        // referenced, so that is the name looked up.
        if (PropertyUtil.isAu() && taxRateSearch.getId() == 1) {
            taxRateSearch.setName("Out of Scope");
        }

        // a tax rate without an order type counts as both a sales and a purchase tax
        if (taxRateSearch.getOrderTypeID() == null || taxRateSearch.getOrderTypeID() == OrderTypeConst.SO.getId()) {
            salesTaxList.add(taxRateSearch.getName());
        }
        // As with sales, null is tested before the Integer comparison unboxes it. A rate tied to
        // any other order type lands in neither set.
        if (taxRateSearch.getOrderTypeID() == null || taxRateSearch.getOrderTypeID() == OrderTypeConst.PO.getId()) {
            purchaseTaxList.add(taxRateSearch.getName());
        }
        // The reference carries only the normalized name; its value and sync token stay null.
        return new QboObjectCache.CacheObject(StringUtil.normalizeText(taxRateSearch.getName()));
    }

    @Override
    protected IntuitEntity buildObject(int fishbowlId) {
        // Tax codes are never built here; the ensureExists override below reports missing ones
        // instead.
        return null;
    }

    @Override
    protected void ensureExists(Map<Integer, QboObjectCache.CacheObject> referenceMap) throws QboApiException {
        // Whatever checkEntity returns as still to be pushed is treated as missing in QuickBooks
        // Online.
        Map<Integer, QboObjectCache.CacheObject> entitiesToPush = checkEntity(referenceMap);

        if (!entitiesToPush.isEmpty()) {
            StringBuilder errorMessage = new StringBuilder("The following taxes need to be created in QBO:\n");
            for (QboObjectCache.CacheObject taxEntity : entitiesToPush.values()) {
                errorMessage.append(taxEntity.getName()).append("\n");
            }
            // Lists one name per line after the header, so two missing taxes give three lines. The
            // throw ends validate before taxMap is returned.
            throw new QboApiException(errorMessage.toString());
        }
    }

    @Override
    protected String validateEntity(IntuitEntity foundRef) {
        TaxCode taxCode = (TaxCode) foundRef;

        StringBuilder error = new StringBuilder();
        // A tax used on sales needs at least one sales rate detail in QuickBooks Online; a null
        // rate list and an empty one both fail.
        if (this.salesTaxList.contains(taxCode.getName()) && (taxCode.getSalesTaxRateList() == null || Util.isEmpty(taxCode.getSalesTaxRateList().getTaxRateDetail()))) {
            error.append(taxCode.getName()).append(" must be flagged for sale in QuickBooks Online.\n");
        }
        if (this.purchaseTaxList.contains(taxCode.getName()) && (taxCode.getPurchaseTaxRateList() == null || Util.isEmpty(taxCode.getPurchaseTaxRateList().getTaxRateDetail()))) {
            error.append(taxCode.getName()).append(" must be flagged for purchase in QuickBooks Online.\n");
        }
        // An empty string means the tax code passed. A tax used on both sides can get both
        // messages.
        return error.toString();
    }
}
