/*
 * Gathers the parts on posted purchase order items and checks each against a QuickBooks Online
 * service item. It can also build the item for a part or for the misc entry. validate resolves
 * each line to a part id, makes one name-only reference per distinct part, always adds the misc
 * entry, and passes the map to the inherited ensureExists. buildObject chooses between a fixed
 * misc service item and one built from the part, with accounts taken from the part's product or
 * from system properties through LogicQbo. validateEntity rejects an existing item that is not a
 * service or has no expense account.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.integration.qbo.QboObjectCache.CacheObject;
import com.peldatec.util.StringUtil;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PostPoFpo;
import com.dortevia.fbdata.accounting.PostPoItemFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderItemFpo;
import com.dortevia.fbdata.receiving.ReceiptItemFpo;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.integration.qbo.QboFbItemConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.intuit.ipp.core.IEntity;
import com.intuit.ipp.data.IntuitEntity;
import com.intuit.ipp.data.Item;
import com.intuit.ipp.data.ItemTypeEnum;
import com.intuit.ipp.data.ReferenceType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QboPartItemBuilder extends QboValidationBuilder {
    @Autowired
    private LogicQbo logicQbo;

    public QboPartItemBuilder() {
        this.setEntityName("Item");
    }

    public Map<Integer, QboObjectCache.CacheObject> validate(List<PostPoFpo> postPoList) throws QboApiException {
        Map<Integer, QboObjectCache.CacheObject> itemMap = new HashMap<>();
        for (PostPoFpo postPo : postPoList) {
            List<PostPoItemFpo> poItemList = getPostPoItemRepository().findAllByPostPoId(postPo.getId());
            for (PostPoItemFpo postPoItem : poItemList) {
                // key part id to make sure we don't export the same part more than once.
                // otherwise if a part appears in 2 existing po's that get imported, we'll try to push the part into
                // qbo twice which will error out one of those entries.
                int partId = 0;
                // A received line takes its part from the receipt item, and other lines use the
                // purchase order item. If the lookup finds nothing, partId stays 0 and the line is
                // skipped below.
                if (postPoItem.getReceiptItemId() > 0) {
                    ReceiptItemFpo receiptItemFpo = getReceiptItemRepository().findById(postPoItem.getReceiptItemId());
                    if (receiptItemFpo != null) {
                        partId = receiptItemFpo.getPartId();
                    }
                } else {
                    PurchaseOrderItemFpo poItemFpo = getPoItemRepository().findById(postPoItem.getPoItemId());
                    if (poItemFpo != null) {
                        partId = poItemFpo.getPartId();
                    }
                }
                // Part 7 on two purchase orders is referenced once; its second sighting hits
                // containsKey and is skipped.
                if (partId <= 0 || itemMap.containsKey(partId)) {
                    continue;
                }
                CacheObject item = this.buildReference(partId);
                // A null reference drops the part from the map instead of failing the run.
                if (item == null) {
                    continue;
                }
                itemMap.put(partId, item);
            }
        }
        // Added after the loop on every call, even with no purchase orders, so the map is never
        // empty. An entry already under the misc id is replaced.
        itemMap.put(QboFbItemConst.MISC.getId(), new CacheObject(QboFbItemConst.MISC.getName()));
        // The count includes the misc entry, so two distinct parts add 3.
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, itemMap.size());
        this.ensureExists(itemMap);
        return itemMap;
    }

    @Override
    protected String getObjectName(IEntity entity) {
        Item qbItem = (Item) entity;
        return qbItem.getName().toUpperCase(Locale.US);
    }

    @Override
    protected CacheObject buildReference(int fishbowlId) {
        PartSearchImpl partSearch = CacheListType.PART.getFbData(fishbowlId);
        // Matched by the normalized part number, not by the description.
        return new CacheObject(StringUtil.normalizeText(partSearch.getNumber()));
    }

    @Override
    protected IntuitEntity buildObject(int fishbowlId) {
        // The misc id is checked first, so it never reaches the part lookup.
        if (fishbowlId == QboFbItemConst.MISC.getId()) {
            return this.buildFbMiscItem();
        }
        return this.buildQboPartItem(fishbowlId);
    }

    private Item buildFbMiscItem() {
        Item qboItem = new Item();
        qboItem.setName(QboFbItemConst.MISC.getName());
        qboItem.setType(ItemTypeEnum.SERVICE);
        // Both accounts come from system properties through logicQbo.getAsAccount with the label
        // Miscellaneous Item. The item is a service, which is the type validateEntity requires.
        AsAccountFpo expenseAccount = logicQbo.getAsAccount(-1, SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), "Miscellaneous Item");
        ReferenceType expenseAccountRef = new ReferenceType();
        expenseAccountRef.setValue(expenseAccount.getAccountingId());
        qboItem.setExpenseAccountRef(expenseAccountRef);
        AsAccountFpo incomeAccount = logicQbo.getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Miscellaneous Item");
        ReferenceType incomeAccountRef = new ReferenceType();
        incomeAccountRef.setValue(incomeAccount.getAccountingId());
        qboItem.setIncomeAccountRef(incomeAccountRef);
        return qboItem;
    }

    private Item buildQboPartItem(int partId) {
        PartFpo part = getPartRepository().findById(partId);
        // Returns null when the part no longer exists, and no item is built.
        if (part == null) {
            return null;
        }

        // Runs before any field is read, so the name and purchase description come from the part
        // as QboUtil.sanitizePart leaves it.
        QboUtil.sanitizePart(part);
        Item qboItem = new Item();
        qboItem.setName(part.getNum());
        qboItem.setPurchaseDesc(part.getDescription());
        AsAccountFpo incomeAccount = null;
        // The income account comes from the part's default product when both the product and its
        // account are found.
        ProductFpo product = getProductRepository().findById(part.getDefaultProductId());
        if (product != null) {
            incomeAccount = getAsAccountRepository().findById(product.getIncomeAccountId());
        }
        if (incomeAccount == null) {
            // Fallback when there is no product or its income account is missing: the account
            // named by the retail sales system property.
            incomeAccount = logicQbo.getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
        }
        ReferenceType incomeRef = new ReferenceType();
        incomeRef.setValue(incomeAccount.getAccountingId());
        qboItem.setIncomeAccountRef(incomeRef);
        qboItem.setType(ItemTypeEnum.SERVICE);
        // The expense account always comes from logicQbo.getDefaultAccount, whatever the product.
        AsAccountFpo asAccount = logicQbo.getDefaultAccount(part, false, "Part");
        ReferenceType type = new ReferenceType();
        type.setValue(asAccount.getAccountingId());
        qboItem.setExpenseAccountRef(type);

        return qboItem;
    }

    @Override
    protected String validateEntity(IntuitEntity foundRef) {
        Item itemRef = (Item) foundRef;
        // Checks run in order and only the first failure is reported. A non-service item with no
        // expense account therefore gets only the type message.
        if (itemRef.getType() != ItemTypeEnum.SERVICE) {
            return "Validation Error: " + itemRef.getName() + " must be a service type item in QuickBooks Online to allow Fishbowl to sync.";
        }
        if (itemRef.getExpenseAccountRef() == null) {
            return "Validation Error: " + itemRef.getName() + " must be purchasable in QuickBooks Online to allow Fishbowl to sync.";
        }
        // An empty string means the item passed.
        return "";
    }

}
