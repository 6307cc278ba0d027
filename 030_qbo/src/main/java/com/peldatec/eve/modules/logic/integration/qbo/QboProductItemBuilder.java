/*
 * Checks that each product sold on sales order items exists in QuickBooks Online as a service item
 * with an income account. It does the same for four fixed items: miscellaneous, discount,
 * associated price and sales tax. Products are keyed by product id and referenced by their
 * normalized product number, while the fixed items use their constant ids and names. buildObject
 * builds an Item for a product id, or for a fixed constant when no product has that id. It
 * resolves income and expense accounts through LogicQbo. Matching uses upper-cased item names, and
 * the inherited builder is set to search on fullyQualifiedName.
 */
package com.peldatec.eve.modules.logic.integration.qbo;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.logic.accounting.ImportExportCounter;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QboProductItemBuilder extends QboValidationBuilder {
    /**
     * Resolves the accounting records whose ids become the income and expense references on built
     * items.
     */
    @Autowired
    private LogicQbo logicQbo;

    /**
     * Sets up the inherited builder for Item entities, searched by fully qualified name.
     */
    public QboProductItemBuilder() {
        setEntityName("Item");
        setSearchField("fullyQualifiedName");
    }

    /**
     * Loads the items of each posted sales order, maps their products, and adds the four fixed
     * items. It counts the total toward data validation and returns the map only if ensureExists
     * does not throw.
     */
    public Map<Integer, QboObjectCache.CacheObject> validate(List<PostSoFpo> postSoList) throws QboApiException {

        Map<Integer, QboObjectCache.CacheObject> itemMap = new HashMap<>();

        for (PostSoFpo postSo : postSoList) {
            List<PostSoItemFpo> postSOItemList = getPostSoItemRepository().findAllByPostSoId(postSo.getId());
            for (PostSoItemFpo postSoItem : postSOItemList) {
                SalesOrderItemFpo soItem = getSoItemRepository().findById(postSoItem.getSoItemId());
                addItemToMap(soItem, itemMap);
            }
        }

        // The fixed items go in after the products, so put replaces any product entry that shares
        // a constant's id.
        itemMap.put(QboFbItemConst.MISC.getId(), new QboObjectCache.CacheObject(QboFbItemConst.MISC.getName()));
        itemMap.put(QboFbItemConst.DISCOUNT.getId(), new QboObjectCache.CacheObject(QboFbItemConst.DISCOUNT.getName()));
        itemMap.put(QboFbItemConst.ASSOC_PRICE.getId(), new QboObjectCache.CacheObject(QboFbItemConst.ASSOC_PRICE.getName()));
        itemMap.put(QboFbItemConst.SALES_TAX.getId(), new QboObjectCache.CacheObject(QboFbItemConst.SALES_TAX.getName()));

        ImportExportCounter.addNumberPossible(ImportExportCounter.ExportType.DATA_VALIDATION, itemMap.size());
        ensureExists(itemMap);
        return itemMap;
    }

    /**
     * Same check for a plain list of sales order items. The linked map keeps products in
     * first-seen order followed by the four fixed items, and nothing is added to the counter.
     */
    public Map<Integer, QboObjectCache.CacheObject> validateSoItems(List<SalesOrderItemFpo> soItemList) throws QboApiException {

        Map<Integer, QboObjectCache.CacheObject> soItemMap = new LinkedHashMap<>();
        for (SalesOrderItemFpo soItem : soItemList) {
            addItemToMap(soItem, soItemMap);
        }

        soItemMap.put(QboFbItemConst.MISC.getId(), new QboObjectCache.CacheObject(QboFbItemConst.MISC.getName()));
        soItemMap.put(QboFbItemConst.DISCOUNT.getId(), new QboObjectCache.CacheObject(QboFbItemConst.DISCOUNT.getName()));
        soItemMap.put(QboFbItemConst.ASSOC_PRICE.getId(), new QboObjectCache.CacheObject(QboFbItemConst.ASSOC_PRICE.getName()));
        soItemMap.put(QboFbItemConst.SALES_TAX.getId(), new QboObjectCache.CacheObject(QboFbItemConst.SALES_TAX.getName()));

        ensureExists(soItemMap);
        return soItemMap;
    }

    private void addItemToMap(SalesOrderItemFpo soItem, Map<Integer, QboObjectCache.CacheObject> soItemMap) {
        int productId = soItem.getProductId();
        // A product id of zero or below means the line has no product. Repeated products are built
        // only once.
        if (productId > 0 && !soItemMap.containsKey(productId)) {
            QboObjectCache.CacheObject item = buildReference(productId);
            if (item == null) {
                return;
            }
            soItemMap.put(productId, item);
        }
    }

    @Override
    protected String getObjectName(IEntity entity) {
        Item qbItem = (Item)entity;
        // Upper-casing with Locale.US keeps name matching independent of the default locale.
        return qbItem.getName().toUpperCase(Locale.US);
    }

    @Override
    protected QboObjectCache.CacheObject buildReference(int fishbowlId) {
        ProductSearchImpl productSearch = (ProductSearchImpl) CacheListType.PRODUCT.getFbData(fishbowlId);
        // The reference name is the product number after normalizeText, not the product's
        // description.
        return new QboObjectCache.CacheObject(StringUtil.normalizeText(productSearch.getProductNum()));
    }

    @Override
    protected IntuitEntity buildObject(int fishbowlId) {
        // An id with no product row is read as a fixed item constant. If getConstant finds no
        // match, buildQboFbItem returns null.
        ProductFpo product = getProductRepository().findById(fishbowlId);
        if (product == null) {
            return buildQboFbItem(QboFbItemConst.getConstant(fishbowlId));
        } else {
            // The product is sanitized before its number, description and price are copied onto
            // the item.
            QboUtil.sanitizeProduct(product);
        }

        Item qboItem = new Item();
        qboItem.setName(product.getNum());
        qboItem.setDescription(product.getDescription());
        qboItem.setUnitPrice(product.getPrice().bigDecimalValue());

        PartFpo part = getPartRepository().findById(product.getPartId());
        // Always a service item, which is the type validateEntity demands of found items.
        qboItem.setType(ItemTypeEnum.SERVICE);

        AsAccountFpo asAccount;
        // Shipping parts pass the shipping income system property name to getAsAccount, and every
        // other part passes the retail sales property. Both pass the product's own income account
        // id.
        if (part != null && part.getTypeId() == PartTypeConst.SHIPPING.getId()) {
            // Shipping partType
            asAccount = logicQbo.getAsAccount(product.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SHIPPING_INCOME_ID.getName(), "Product");
        } else {
            asAccount = logicQbo.getAsAccount(product.getIncomeAccountId(), SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
        }
        ReferenceType type = new ReferenceType();
        type.setValue(asAccount.getAccountingId());
        qboItem.setIncomeAccountRef(type);

        // The taxable flag is copied straight from the product.
        qboItem.setTaxable(product.isTaxableFlag());

        // Adding expense account from the part's default account
        asAccount = logicQbo.getDefaultAccount(part, false, "Part");

        type = new ReferenceType();
        type.setValue(asAccount.getAccountingId());
        qboItem.setExpenseAccountRef(type);

        return qboItem;
    }

    /**
     * Builds a service item named after the constant, or returns null for a null constant.
     */
    private Item buildQboFbItem(QboFbItemConst qboFbItemType) {
        if (qboFbItemType == null) {
            return null;
        }
        Item qboItem = new Item();
        qboItem.setName(qboFbItemType.getName());

        // These are all service types
        qboItem.setType(ItemTypeEnum.SERVICE);

        ReferenceType incomeAccountRef = new ReferenceType();
        AsAccountFpo incomeAccount = getIncomeAccount(qboFbItemType);
        incomeAccountRef.setValue(incomeAccount.getAccountingId());
        qboItem.setIncomeAccountRef(incomeAccountRef);

        // Only the miscellaneous item gets an expense account; the other fixed items carry an
        // income account alone.
        if (qboFbItemType == QboFbItemConst.MISC) {
            AsAccountFpo expenseAccount = logicQbo.getAsAccount(-1, SystemPropertyConst.ACCOUNT_MISC_EXPENSE_ID.getName(), "Miscellaneous Item");
            ReferenceType expenseAccountRef = new ReferenceType();
            expenseAccountRef.setValue(expenseAccount.getAccountingId());
            qboItem.setExpenseAccountRef(expenseAccountRef);
        }

        return qboItem;
    }

    /**
     * Picks the system property for the fixed item's income account and passes -1 as the account
     * id. DISCOUNT uses the discount expense property, SALES_TAX uses the sales tax property, and
     * any other constant, such as MISC or ASSOC_PRICE, uses retail sales.
     */
    private AsAccountFpo getIncomeAccount(QboFbItemConst qboFbItemType) {
        AsAccountFpo incomeAccount;
        switch (qboFbItemType) {
            case DISCOUNT:
                incomeAccount = logicQbo.getAsAccount(-1, SystemPropertyConst.ACCOUNT_DISCOUNT_EXPENSE_ID.getName(), "Discount");
                break;
            case SALES_TAX:
                incomeAccount = logicQbo.getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_TAX_ID.getName(), "Sales Tax");
                break;
            default:
                incomeAccount = logicQbo.getAsAccount(-1, SystemPropertyConst.ACCOUNT_SALES_RETAIL_ID.getName(), "Product");
        }
        return incomeAccount;
    }

    @Override
    protected String validateEntity(IntuitEntity foundRef) {
        Item itemRef = (Item)foundRef;
        // Type is checked first, so a non-service item gets only that message. An empty string
        // means the item passes.
        if (itemRef.getType() != ItemTypeEnum.SERVICE) {
            return "Validation Error: " + itemRef.getName() + " must be a service type item in QuickBooks Online to allow Fishbowl to sync.";
        } else if (itemRef.getIncomeAccountRef() == null) {
            return "Validation Error: " + itemRef.getName() + " must be sellable in QuickBooks Online to allow Fishbowl to sync.";
        }
        return "";
    }
}
