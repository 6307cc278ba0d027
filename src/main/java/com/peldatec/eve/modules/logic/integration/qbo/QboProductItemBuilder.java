/*
 * Gathers the products sold on a batch of posted sales orders, plus four fixed line-item kinds,
 * and makes sure each has a matching QuickBooks Online Item. validate walks each posted order's
 * items and maps product id to a CacheObject holding the normalized product number. It adds the
 * fixed items under their constant ids and then passes the map to ensureExists. buildObject
 * creates a service Item with income and expense account references looked up through LogicQbo,
 * and it falls back to a fixed item when the id has no product row. validateEntity rejects an
 * existing Item that is not a service or has no income account.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
import com.peldatec.eve.modules.logic.integration.qbo.QboObjectCache.CacheObject;
import com.peldatec.util.StringUtil;
import com.dortevia.fbdata.accounting.AsAccountFpo;
import com.dortevia.fbdata.accounting.PostSoFpo;
import com.dortevia.fbdata.accounting.PostSoItemFpo;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.integration.qbo.QboFbItemConst;
import com.dortevia.sdk.constants.PartTypeConst;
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
public class QboProductItemBuilder extends QboValidationBuilder {

    @Autowired
    private LogicQbo logicQbo;

    public QboProductItemBuilder() {
        setEntityName("Item");
    }

    public Map<Integer, CacheObject> validate(List<PostSoFpo> postSoList) throws QboApiException {
        Map<Integer, CacheObject> itemMap = new HashMap<>();
        for (PostSoFpo postSo : postSoList) {
            // Each posted order costs one query for its posted items, plus one query per item for
            // the sales-order line, so the cost grows with the total line count.
            List<PostSoItemFpo> postSOItemList = getPostSoItemRepository().findAllByPostSoId(postSo.getId());
            for (PostSoItemFpo postSoItem : postSOItemList) {
                SalesOrderItemFpo soItem = getSoItemRepository().findById(postSoItem.getSoItemId());
                int productId = soItem.getProductId();
                // Lines without a product (id 0 or below) are skipped, and a product repeated
                // across lines or orders is looked up only once.
                if (productId > 0 && !itemMap.containsKey(productId)) {
                    CacheObject item = buildReference(productId);
                    // A null reference leaves that product out of the map instead of stopping the
                    // batch.
                    if (item == null) {
                        continue;
                    }
                    itemMap.put(productId, item);
                }
            }
        }
        // The four fixed items are added on every call, even for an empty order list, so they are
        // always counted and checked; put replaces any product entry that has the same id.
        itemMap.put(QboFbItemConst.MISC.getId(), new CacheObject(QboFbItemConst.MISC.getName()));
        itemMap.put(QboFbItemConst.DISCOUNT.getId(), new CacheObject(QboFbItemConst.DISCOUNT.getName()));
        itemMap.put(QboFbItemConst.ASSOC_PRICE.getId(), new CacheObject(QboFbItemConst.ASSOC_PRICE.getName()));
        itemMap.put(QboFbItemConst.SALES_TAX.getId(), new CacheObject(QboFbItemConst.SALES_TAX.getName()));
        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, itemMap.size());
        ensureExists(itemMap);
        return itemMap;
    }

    @Override
    protected String getObjectName(IEntity entity) {
        Item qbItem = (Item) entity;
        // Names are compared uppercased with Locale.US, so the result does not depend on the
        // server locale.
        return qbItem.getName().toUpperCase(Locale.US);
    }

    @Override
    protected CacheObject buildReference(int fishbowlId) {
        ProductSearchImpl productSearch = CacheListType.PRODUCT.getFbData(fishbowlId);
        // The product number, not its description, is the name that is matched against QuickBooks
        // Items.
        return new CacheObject(StringUtil.normalizeText(productSearch.getProductNum()));
    }

    @Override
    protected IntuitEntity buildObject(int fishbowlId) {
        ProductFpo product = getProductRepository().findById(fishbowlId);
        // No product row for the id means it can only be one of the fixed item ids; getConstant
        // maps the id, and buildQboFbItem returns null when it maps to nothing.
        if (product == null) {
            return buildQboFbItem(QboFbItemConst.getConstant(fishbowlId));
        }
        // sanitizeProduct runs before the number and description are copied into the Item.
        QboUtil.sanitizeProduct(product);
        Item qboItem = new Item();
        qboItem.setName(product.getNum());
        qboItem.setDescription(product.getDescription());
        qboItem.setUnitPrice(product.getPrice().bigDecimalValue());
        PartFpo part = getPartRepository().findById(product.getPartId());
        // Every product is created as a SERVICE item, which is the type validateEntity requires of
        // existing Items.
        qboItem.setType(ItemTypeEnum.SERVICE);
        AsAccountFpo asAccount;
        // Shipping-type parts use the shipping income account property, while every other product,
        // including one with no part row, uses the retail sales property; the product's own income
        // account id is passed along with either one.
        if (part != null && part.getTypeId() == PartTypeConst.SHIPPING.getId()) {
            asAccount = logicQbo.getAsAccount(product.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName(), "Product");      // Income account
        } else {
            asAccount = logicQbo.getAsAccount(product.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");         // Income account
        }
        ReferenceType type = new ReferenceType();
        type.setValue(asAccount.getAccountingId());
        qboItem.setIncomeAccountRef(type);
        qboItem.setTaxable(product.isTaxableFlag());
        // asAccount is reused for the expense lookup, so the income reference must already be
        // built from it before this line.
        asAccount = logicQbo.getDefaultAccount(part, false, "Part");                                                    // Expense account
        type = new ReferenceType();
        type.setValue(asAccount.getAccountingId());
        qboItem.setExpenseAccountRef(type);
        return qboItem;
    }

    /**
     * A null constant yields no Item; fixed items get an income account, and MISC alone also gets
     * an expense account.
     */
    private Item buildQboFbItem(QboFbItemConst qboFbItemType) {
        if (qboFbItemType == null) {
            return null;
        }
        Item qboItem = new Item();
        qboItem.setName(qboFbItemType.getName());
        qboItem.setType(ItemTypeEnum.SERVICE);
        ReferenceType incomeAccountRef = new ReferenceType();
        AsAccountFpo incomeAccount = getIncomeAccount(qboFbItemType);
        incomeAccountRef.setValue(incomeAccount.getAccountingId());
        qboItem.setIncomeAccountRef(incomeAccountRef);
        if (qboFbItemType == QboFbItemConst.MISC) {
            // Passes -1 in place of an account id, as all fixed-item lookups do, with the misc
            // expense property.
            AsAccountFpo expenseAccount = logicQbo.getAsAccount(-1, SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), "Miscellaneous Item");
            ReferenceType expenseAccountRef = new ReferenceType();
            expenseAccountRef.setValue(expenseAccount.getAccountingId());
            qboItem.setExpenseAccountRef(expenseAccountRef);
        }
        return qboItem;
    }

    private AsAccountFpo getIncomeAccount(QboFbItemConst qboFbItemType) {
        AsAccountFpo incomeAccount;
        // DISCOUNT and SALES_TAX each have their own property; MISC and ASSOC_PRICE fall through
        // to the retail sales property.
        switch (qboFbItemType) {
            case DISCOUNT:
                incomeAccount = logicQbo.getAsAccount(-1, SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(), "Discount");
                break;
            case SALES_TAX:
                incomeAccount = logicQbo.getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_TAX_ID.getName(), "Sales Tax");
                break;
            default:
                incomeAccount = logicQbo.getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
                break;
        }
        return incomeAccount;
    }

    @Override
    protected String validateEntity(IntuitEntity foundRef) {
        Item itemRef = (Item) foundRef;
        if (itemRef.getType() != ItemTypeEnum.SERVICE) {
            return "Validation Error: " + itemRef.getName() + " must be a service type item in QuickBooks Online to allow Fishbowl to sync.";
        }
        if (itemRef.getIncomeAccountRef() == null) {
            return "Validation Error: " + itemRef.getName() + " must be sellable in QuickBooks Online to allow Fishbowl to sync.";
        }

        return "";
    }
}
