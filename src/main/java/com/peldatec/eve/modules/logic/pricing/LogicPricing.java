/*
 * Manages pricing rules and associated prices, and builds the PricingManager that prices one
 * product for one customer. Rules move between the repository record and the PricingRule object by
 * field-by-field copies, and each rule is expanded into the product and customer ids it covers.
 * getPricingManager collects the rules that match a product, its product-tree ancestors, a
 * customer and that customer's groups, splits them by the tier-2 flag, and pairs them with costs
 * converted to the product's unit of measure. getPricingRuleProducts uses one manager per product
 * to preview the new price a rule would give, and saveProductPrices writes chosen prices back to
 * the products. Associated prices and their types are stored with duplicate checks and can be
 * summed over sales order items.
 */
package com.peldatec.eve.modules.logic.pricing;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.producttree.TreeNodeData;
import com.peldatec.common.data.producttree.TreeUtil;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.DataManager;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.fbdata.accounts.AccountGroupFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.product.ProductToTreeFpo;
import com.dortevia.fbdata.sales.AssocPriceFpo;
import com.dortevia.fbdata.sales.AssocPriceTypeFpo;
import com.dortevia.fbdata.sales.PricingRuleFlo;
import com.dortevia.fbdata.sales.PricingRuleFloImpl;
import com.dortevia.fbdata.sales.PricingRuleFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.sales.AssociatedPriceTransformer;
import com.dortevia.fbdata.transformers.sales.AssociatedPriceTypeTransformer;
import com.dortevia.fbdata.transformers.sales.PricingRuleInfoTransformer;
import com.dortevia.fbdata.warehouse.ProductPriceFlo;
import com.dortevia.fbdata.warehouse.ProductPriceFloImpl;
import com.dortevia.fbo.PricingRule;
import com.dortevia.fbo.impl.PricingRuleImpl;
import com.dortevia.fbo.impl.product.AssociatedPriceImpl;
import com.dortevia.fbo.product.AssociatedPrice;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.CustomerInclTypeConst;
import com.dortevia.sdk.constants.PABaseAmountTypeConst;
import com.dortevia.sdk.constants.PATypeConst;
import com.dortevia.sdk.constants.ProductInclTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.NodeItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicPricing extends ImplController {

    /**
     * Supplies the product tree model and the ancestor lookup used to match tree-based rules.
     */
    @Autowired
    private LogicProduct logicProduct;

    /**
     * Builds the PricingRule returned by the name and id lookups and by clonePricingRule, in place
     * of the local convertToPricingRule.
     */
    @Autowired
    private DataManager dataManager;

    /**
     * Only rules whose product inclusion type is PRODUCT and that point at this product are
     * removed. Rules that reach the product through a tree node or through the ALL type stay in
     * place.
     */
    @FbTransactional
    public void postProductDelete(int productId) {
        deletePricingRules(getPricingRuleRepository().findAllByProductInclTypeId(ProductInclTypeConst.PRODUCT, productId));
    }

    /**
     * All deletes run in one transaction, one record at a time. An empty list does nothing.
     */
    @FbTransactional
    public void deletePricingRules(List<PricingRuleFpo> pricingRuleList) {
        for (PricingRuleFpo pricingRuleFpo : pricingRuleList)
            getPricingRuleRepository().delete(pricingRuleFpo);
    }


    /**
     * The filters are passed straight through, but the repository takes paTypeId before customerId
     * and customerGroupId, and takes start and count last. Keep that order if parameters are
     * added.
     */
    @FbReadOnlyTransactional
    public SearchResultsTransformer<PricingRuleFlo> getPricingSearchList(int start, int count, String name, String desc, boolean active, int rounding,
                                                                         int dates, int quantities, int asAdded, int tier2, int productId,
                                                                         int productTreeId, int customerId, int customerGroupId, int paTypeId) {
        return getPricingRuleRepository().findSearchList(
                name, desc, active, rounding, dates, quantities, asAdded, tier2, productId, productTreeId, paTypeId, customerId, customerGroupId,
                start, count
        );
    }


    /**
     * A missing rule becomes an FbiException with PR_NOT_FOUND, so callers get either a rule or an
     * exception.
     */
    @FbReadOnlyTransactional
    public PricingRule getPricingRule(String pricingRuleName) throws FbiException {
        PricingRuleFpo pricingRuleFpo = getPricingRuleRepository().findByName(pricingRuleName);
        if (pricingRuleFpo == null)
            throw new FbiException(FbiMessage.PR_NOT_FOUND);

        return dataManager.getPricingRule(pricingRuleFpo);
    }


    /**
     * Same contract as the lookup by name: a missing id raises PR_NOT_FOUND instead of returning
     * null.
     */
    @FbReadOnlyTransactional
    public PricingRule getPricingRule(int pricingRuleId) throws FbiException {
        PricingRuleFpo pricingRuleFpo = getPricingRuleRepository().findById(pricingRuleId);
        if (pricingRuleFpo == null)
            throw new FbiException(FbiMessage.PR_NOT_FOUND);

        return dataManager.getPricingRule(pricingRuleFpo);
    }

    /**
     * Deletes by id with no existence check in this method.
     */
    @FbTransactional
    public void deletePricingRule(int pricingId) {
        getPricingRuleRepository().delete(pricingId);
    }

    /**
     * The name check runs before any record is loaded or changed, so a duplicate name fails with
     * PR_NOT_UNIQUE and nothing is written. The rule's own id is passed so the check can tell the
     * rule apart from other rules with the same name.
     */
    @FbTransactional
    public PricingRule savePricingRule(PricingRule pricingRule) throws FbiException {
        if (!getPricingRuleRepository().isNameUnique(pricingRule.getId(), pricingRule.getName()))
            throw new FbiException(FbiMessage.PR_NOT_UNIQUE);

        PricingRuleFpo pricingRuleFpo;
        // An id of zero or less marks a new rule and gets a fresh record. Any positive id loads
        // the stored record so the copy below overwrites it.
        if (pricingRule.getId() <= 0)
            pricingRuleFpo = new PricingRuleFpo();
        else
            pricingRuleFpo = getPricingRuleRepository().findById(pricingRule.getId());

        pricingRuleFpo.setCustomerInclId(pricingRule.getCustomerInclID());
        pricingRuleFpo.setCustomerInclTypeId(pricingRule.getCustomerInclTypeID());
        pricingRuleFpo.setDateApplies(pricingRule.isDateApplies());
        pricingRuleFpo.setDateBegin(pricingRule.getDateBegin());
        pricingRuleFpo.setDateCreated(pricingRule.getDateCreated());
        pricingRuleFpo.setDateEnd(pricingRule.getDateEnd());
        pricingRuleFpo.setDateLastModified(pricingRule.getDateLastModified());
        pricingRuleFpo.setDescription(pricingRule.getDescription());
        pricingRuleFpo.setActive(pricingRule.isActive());
        pricingRuleFpo.setAutoApply(pricingRule.isAutoApply());
        pricingRuleFpo.setTier2(pricingRule.isTier2());
        pricingRuleFpo.setName(pricingRule.getName());
        pricingRuleFpo.setPaAmount(pricingRule.getPaAmount());
        pricingRuleFpo.setPaApplies(pricingRule.isPaApplies());
        // The base amount type and the price adjustment type are stored by their getId(), so both
        // must be set on the incoming rule.
        pricingRuleFpo.setPaBaseAmountTypeId(pricingRule.getPaBaseAmountType().getId());
        pricingRuleFpo.setPaPercent(pricingRule.getPaPercent());
        pricingRuleFpo.setPaTypeId(pricingRule.getPaTypeID().getId());
        pricingRuleFpo.setProductInclId(pricingRule.getProductInclID());
        pricingRuleFpo.setProductInclTypeId(pricingRule.getProductInclTypeID());
        pricingRuleFpo.setQtyApplies(pricingRule.isQtyApplies());
        pricingRuleFpo.setQtyMax(pricingRule.getQtyMax());
        pricingRuleFpo.setQtyMin(pricingRule.getQtyMin());
        pricingRuleFpo.setRndApplies(pricingRule.isRndApplies());
        pricingRuleFpo.setRndIsMinus(pricingRule.isRndIsMinus());
        pricingRuleFpo.setRndPMAmount(pricingRule.getRndPMAmount());
        pricingRuleFpo.setRndToAmount(pricingRule.getRndToAmount());
        pricingRuleFpo.setRndTypeId(pricingRule.getRndTypeID());
        pricingRuleFpo.setSpcApplies(pricingRule.isSpcApplies());
        pricingRuleFpo.setSpcBuyX(pricingRule.getSpcBuyX());
        pricingRuleFpo.setSpcGetYFree(pricingRule.getSpcGetYFree());
        // The stored user is the session user from getUserID(), not the user on the incoming rule.
        pricingRuleFpo.setUserId(getUserID());
        // The saved record is kept because it carries the id assigned to a new rule, and the
        // conversion below reads it from there.
        pricingRuleFpo = getPricingRuleRepository().save(pricingRuleFpo);

        // The saved record is converted with no product or customer, so tree and group rules list
        // every product and customer they cover. If the product tree cannot be loaded, the error
        // is logged and the caller gets back the object it passed in, not a converted copy.
        try {
            DefaultTreeModel treeModel = logicProduct.getProductTree();
            return convertToPricingRule(pricingRuleFpo, treeModel);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
        }

        return pricingRule;
    }

    /**
     * Passing -1 for both product and customer tells the private conversion to expand tree and
     * group rules fully, not narrow them to one product or customer.
     */
    @FbReadOnlyTransactional
    public PricingRule convertToPricingRule(PricingRuleFpo pricingRuleFpo, DefaultTreeModel treeModel) {
        return convertToPricingRule(pricingRuleFpo, -1, -1, treeModel);
    }

    @FbReadOnlyTransactional
    public PricingManager getPricingManager(int productId, int customerId) {
        ProductFpo productFpo = getProductRepository().findById(productId);
        // A missing or unsaved product gives null instead of a manager, and some callers use the
        // result without checking it.
        if (productFpo == null || productFpo.getId() <= 0)
            return null;
        else
            return getPricingManager(productFpo, customerId);
    }

    /**
     * Loads the whole product tree on every call. A tree load failure is logged and gives null,
     * the same as an unsaved product.
     */
    @FbReadOnlyTransactional
    public PricingManager getPricingManager(ProductFpo productFpo, int customerId) {
        if (productFpo.getId() <= 0)
            return null;
        try {
            DefaultTreeModel treeModel = logicProduct.getProductTree();
            return getPricingManager(productFpo, customerId, treeModel);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Builds the manager from three parts: the applicable rules split into tier lists, the cost
     * and last-price figures from the pricing info query, and the product's stored price.
     */
    @FbReadOnlyTransactional
    public PricingManager getPricingManager(ProductFpo productFpo, int customerId, DefaultTreeModel treeModel) {
        if (productFpo.getId() <= 0)
            return null;

        List<PricingRule> tier2PricingRules = new ArrayList<>();
        List<PricingRule> tier3PricingRules = new ArrayList<>();
        getPricingRules(productFpo, customerId, treeModel, tier2PricingRules, tier3PricingRules);

        // Queries pricing info for this single product with no tree ids and no paging, for the
        // given customer.
        List<PricingRuleInfoTransformer> pricingRuleInfoList = getPricingRuleRepository().findPricingInfo(
                ProductInclTypeConst.PRODUCT,
                productFpo.getId(),
                null,
                null,
                null,
                customerId
        );

        // Only the first row is used. An empty result would throw IndexOutOfBoundsException, so
        // the query is expected to return a row for any saved product.
        PricingRuleInfoTransformer pricingRuleInfo = pricingRuleInfoList.get(0);
        // Costs are converted to the product's unit of measure before they are read below, so
        // every figure given to the manager is in the same unit as the product price.
        handleUomConversions(pricingRuleInfo);

        Money lastCost = pricingRuleInfo.getVendorPartLastCost();
        Money defaultVendorsCost = pricingRuleInfo.getDefaultVendorPartLastCost();
        Money partStdCost = pricingRuleInfo.getPartStdCost();
        Money partAvgCost = pricingRuleInfo.getPartAvgCost();

        // The constructor order is product, customer, average cost, last cost, product price,
        // standard cost, default vendor cost, customer last price, then the two tier lists. It
        // differs from the order used by getCalculatedPrice, so match arguments by name when
        // editing.
        return new PricingManager(productFpo.getId(),
                        customerId,
                        partAvgCost,
                        lastCost,
                        productFpo.getPrice(),
                        partStdCost,
                        defaultVendorsCost,
                        pricingRuleInfo.getCustomerPartLastPrice(),
                        tier2PricingRules,
                        tier3PricingRules
        );
    }

    /**
     * Fills the two caller-supplied lists in place, and they are cleared first so they hold only
     * this product's rules. A product id of zero returns with both lists empty.
     */
    private void getPricingRules(ProductFpo productFpo,
                                 int customerId,
                                 DefaultTreeModel treeModel,
                                 List<PricingRule> tier2PricingRules,
                                 List<PricingRule> tier3PricingRules) {

        List<PricingRule> pricingRules = new ArrayList<>();
        tier2PricingRules.clear();
        tier3PricingRules.clear();

        if (productFpo.getId() == 0)
            return;

        try {
            // A customer id of zero or less yields no groups. A positive id that is not found
            // throws FBException, which the catch below logs, leaving both tier lists empty.
            Integer[] customerGroupIds = getCustomerGroups(customerId);
            // Each tree link of the product gives its own ancestry list, and the overload below
            // merges them. For example, ancestry lists [7,3,1] and [9,3,1] become the four ids 1,
            // 3, 7 and 9 in HashSet order.
            List<List<Integer>> productTreeNodeAncestries = getProductTreeNodeIds(productFpo.getId());
            Integer[] productTreeNodeIds = getProductTreeNodeIds(productTreeNodeAncestries);

            List<PricingRuleFpo> pricingRuleFpoList = getPricingRuleRepository().findAllApplicable(customerId, customerGroupIds, productFpo.getId(), productTreeNodeIds);
            // Converts with the concrete product and customer ids, so a tree rule lists only this
            // product and a group rule lists only this customer. This avoids walking the whole
            // subtree or loading the whole group for each rule.
            List<PricingRule> pricingRuleList = convertToPricingRule(pricingRuleFpoList ,productFpo.getId(), customerId, treeModel);
            pricingRules.addAll(pricingRuleList);

            // The split runs last, so any exception above leaves both tier lists empty, never
            // partly filled.
            splitIntoTiers(pricingRules, tier2PricingRules, tier3PricingRules);

        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
        }
    }


    @FbReadOnlyTransactional
    public List<PricingRuleFlo> getPricingRuleFlos() {
        List<PricingRuleFlo> pricingRuleFlos = new ArrayList<>();
        List<PricingRuleFpo> resultList = getPricingRuleRepository().findAll();
        // Sorts the repository's list in place by name, ignoring case, before it is reduced to id,
        // name and description.
        resultList.sort((record1, record2) -> record1.getName().compareToIgnoreCase(record2.getName()));
        for (PricingRuleFpo pricingRuleFpo : resultList) {
            pricingRuleFlos.add(new PricingRuleFloImpl(pricingRuleFpo.getId(), pricingRuleFpo.getName(), pricingRuleFpo.getDescription()));
        }
        return pricingRuleFlos;
    }

    @FbReadOnlyTransactional
    public SearchResults<ProductPriceFlo> getPricingRuleProducts(int pricingRuleId, int start, int count) {
        // This is the list given to searchResults. The loop below adds to it, so an early return
        // yields zero rows with a full count of zero.
        List<ProductPriceFlo> productPriceFlos = new ArrayList<>();
        SearchResults<ProductPriceFlo> searchResults = new SearchResults<>(productPriceFlos.size(), productPriceFlos);
        PricingRuleFpo pricingRuleFpo = getPricingRuleRepository().findById(pricingRuleId);
        List<PricingRuleInfoTransformer> pricingRuleInfoList;
        if (pricingRuleFpo == null) {
            FBLogger.error("Invalid Pricing Rule ID: " + pricingRuleId);
            return searchResults;
        }

        DefaultTreeModel treeModel;
        try {
            treeModel = logicProduct.getProductTree();
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            return searchResults;
        }

        PricingRule pricingRule = convertToPricingRule(pricingRuleFpo, treeModel);

        int resultCount;
        // The customer-specific figures are only used when the rule targets exactly one customer.
        // Group and all-customer rules keep -1, so no single customer's last price is applied.
        int customerId = -1;
        if (pricingRuleFpo.getCustomerInclTypeId() == CustomerInclTypeConst.CUSTOMER.getId())
            customerId = pricingRuleFpo.getCustomerInclId();

        // Each branch pages the detail query with start and count, but counts without paging, so
        // the full count covers every product the rule reaches. The tree branch uses the product
        // ids the conversion above collected under the rule's node.
        if (pricingRuleFpo.getProductInclTypeId() == ProductInclTypeConst.PRODUCT.getId()) {
            pricingRuleInfoList = getPricingRuleRepository().findPricingInfo(ProductInclTypeConst.PRODUCT, pricingRuleFpo.getProductInclId(), null, start, count, customerId);
            resultCount = getPricingRuleRepository().getPricingRuleInfoCount(ProductInclTypeConst.PRODUCT, pricingRuleFpo.getProductInclId(), null);
        }
        else if (pricingRuleFpo.getProductInclTypeId() == ProductInclTypeConst.PRODUCT_TREE.getId()) {
            pricingRuleInfoList = getPricingRuleRepository().findPricingInfo(ProductInclTypeConst.PRODUCT_TREE, null, pricingRule.getProductInclIDs(), start, count, customerId);
            resultCount = getPricingRuleRepository().getPricingRuleInfoCount(ProductInclTypeConst.PRODUCT_TREE, null, pricingRule.getProductInclIDs());
        } else {
            pricingRuleInfoList = getPricingRuleRepository().findPricingInfo(ProductInclTypeConst.ALL, null, null, start, count, customerId);
            resultCount = getPricingRuleRepository().getPricingRuleInfoCount(ProductInclTypeConst.ALL, null, null);
        }

        searchResults.setFullCount(resultCount);

        // A single timestamp is shared by every row, so date-bound rules are judged at the same
        // moment for all products on the page.
        Date date = new Date();
        for (PricingRuleInfoTransformer pricingRuleInfo : pricingRuleInfoList) {
            handleUomConversions(pricingRuleInfo);

            int id = pricingRuleInfo.getProductId();
            // For each row, the two-argument getPricingManager loads the product and the product
            // tree again, and again gathers that product's applicable rules.
            PricingManager pricingManager = getPricingManager(id, customerId);

            Money currentPrice = pricingRuleInfo.getProductPrice();
            Money listPrice = currentPrice;
            // For a tier-2 rule, the list price base is the product's current price. For any other
            // rule it is the manager's list price for one unit on this date.
            if (!pricingRuleFpo.isTier2())
                listPrice = pricingManager.getListPrice(Quantity.ONE, date);

            String num = pricingRuleInfo.getProductNum();
            String desc = pricingRuleInfo.getProductDescription();
            Money customerLastPrice = pricingRuleInfo.getCustomerPartLastPrice();
            Money lastCost = pricingRuleInfo.getVendorPartLastCost();
            Money defaultVendorsCost = pricingRuleInfo.getDefaultVendorPartLastCost();
            Money stdCost = pricingRuleInfo.getPartStdCost();
            Money avgCost = pricingRuleInfo.getPartAvgCost();

            // Computes the price this rule alone would give for one unit. The argument order here
            // is average cost, default vendor cost, last cost, current price, standard cost, list
            // price, then customer last price.
            Money newPrice = pricingRule.getCalculatedPrice(
                                                    id,
                                                    Quantity.ONE,
                                                    date,
                                                    avgCost,
                                                    defaultVendorsCost,
                                                    lastCost,
                                                    currentPrice,
                                                    stdCost,
                                                    listPrice,
                                                    customerLastPrice
            );

            // The new price is only shown here. saveProductPrices writes it to the product.
            productPriceFlos.add(new ProductPriceFloImpl(id, num, desc, currentPrice, newPrice, avgCost, defaultVendorsCost, lastCost, stdCost, listPrice, customerLastPrice));
        }

        return searchResults;
    }

    /**
     * Each row's new price replaces the stored product price. All rows are looked up and saved in
     * one transaction.
     */
    @FbTransactional
    public void saveProductPrices(List<ProductPriceFlo> productPriceFloList) {
        for (ProductPriceFlo productPriceFlo : productPriceFloList) {
            ProductFpo productFpo = getProductRepository().findById(productPriceFlo.getId());
            productFpo.setPrice(productPriceFlo.getNewPrice());
            getProductRepository().save(productFpo);
        }
    }

    @FbReadOnlyTransactional
    public AssociatedPrice getAssocPriceRecord(int assocPriceId) {
        // Reads the price joined with its type, so the type's name, description, account and
        // taxable flag come from one query. Returns null when no row exists.
        AssociatedPriceTransformer priceData = getAssocPriceRepository().findAssociatedPrice(assocPriceId);
        if (priceData == null)
            return null;

        AssociatedPrice associatedPrice = new AssociatedPriceImpl();
        associatedPrice.setID(priceData.getAssocPriceId());
        associatedPrice.setAssocPriceTypeID(priceData.getAssocPriceTypeId());
        associatedPrice.setPrice(priceData.getPrice());
        associatedPrice.setProductID(priceData.getProductId());
        associatedPrice.setAssocPriceTypeName(priceData.getTypeName());
        associatedPrice.setAssocPriceTypeDesc(priceData.getTypeDescription());
        associatedPrice.setAssocPriceTypeAccountID(priceData.getAccountId());
        associatedPrice.setAssocPriceTypeTaxable(priceData.isTaxableFlag());
        return associatedPrice;
    }

    @FbTransactional
    public AssociatedPrice saveAssocPrice(AssociatedPrice assocPrice) {
        // A lookup that finds nothing starts a new record, so a new price is saved through the
        // same path as an edit.
        AssocPriceFpo assocPriceFpo = getAssocPriceRepository().findById(assocPrice.getID());
        if (assocPriceFpo == null)
            assocPriceFpo = new AssocPriceFpo();

        assocPriceFpo.setAssocPriceTypeId(assocPrice.getAssocPriceTypeID());
        assocPriceFpo.setPrice(assocPrice.getPrice());
        assocPriceFpo.setProductId(assocPrice.getProductID());

        // One product may hold only one price per price type. The check runs after the fields are
        // copied so it sees the new type and product, and a clash throws DB_DUPLICATE with the
        // product id.
        if (!getAssocPriceRepository().isProductIdUniqueToPriceTypeId( assocPriceFpo.getAssocPriceTypeId(), assocPriceFpo.getId(), assocPriceFpo.getProductId()))
            throw new ExceptionMainFree(CodeObjectConst.ASSOCIATED_PRICE, CodeErrorConst.DB_DUPLICATE, assocPriceFpo.getProductId());

        assocPriceFpo = getAssocPriceRepository().save(assocPriceFpo);
        // The input object is updated with the stored id and returned, not a new object built from
        // the record.
        assocPrice.setID(assocPriceFpo.getId());
        return assocPrice;
    }

    @FbTransactional
    public void deleteAssocPrice(AssociatedPrice price) {
        getAssocPriceRepository().delete(price.getID());
    }

    @FbReadOnlyTransactional
    public AssocPriceTypeFpo getAssocPriceTypeFpo(int assocPriceTypeId) {
        return getAssocPriceTypeRepository().findById(assocPriceTypeId);
    }

    @FbTransactional
    public AssociatedPrice saveAssocPriceType(AssociatedPrice type) {
        // Saved by type id: a type id with no stored record creates a new type.
        AssocPriceTypeFpo typeFpo = getAssocPriceTypeRepository().findById(type.getAssocPriceTypeID());
        if (typeFpo == null)
            typeFpo = new AssocPriceTypeFpo();

        typeFpo.setName(type.getAssocPriceTypeName());
        typeFpo.setDescription(type.getAssocPriceTypeDesc());
        typeFpo.setAccountId(type.getAssocPriceTypeAccountID());
        typeFpo.setTaxableFlag(type.getAssocPriceTypeTaxable());

        // The name check uses the record's id so the type can keep its own name. A clash throws
        // DB_DUPLICATE with the name.
        if (!getAssocPriceTypeRepository().isAssocTypeNameUnique(typeFpo.getId(), typeFpo.getName()))
            throw new ExceptionMainFree(CodeObjectConst.ASSOCIATED_PRICE_TYPE, CodeErrorConst.DB_DUPLICATE, typeFpo.getName());

        typeFpo = getAssocPriceTypeRepository().save(typeFpo);
        type.setAssocPriceTypeID(typeFpo.getId());

        return type;
    }

    @FbTransactional
    public void deleteAssocPriceType(int typeId, String name) {
        // The prices using this type are fetched before the existence check. The name argument is
        // only used in the error messages.
        List<AssocPriceFpo> assocPriceFpoList = getAssocPriceRepository().findAllByTypeId(typeId);
        AssocPriceTypeFpo deleteMe = getAssocPriceTypeRepository().findById(typeId);
        // Deletion is refused when the type record has no positive id, and also when any
        // associated price still uses the type.
        if (deleteMe.getId() <= 0)
            throw new ExceptionMainFree(CodeObjectConst.ASSOCIATED_PRICE_TYPE, CodeErrorConst.NOT_FOUND, name);

        if (!Util.isEmpty(assocPriceFpoList))
            throw new ExceptionMainFree(CodeObjectConst.ASSOCIATED_PRICE_TYPE, CodeErrorConst.ASSOC_PRICE_TYPE_IN_USE, name);

        getAssocPriceTypeRepository().delete(deleteMe);
    }

    @FbReadOnlyTransactional
    public List<AssociatedPrice> getAssociatedPriceByProduct(int productId) {
        List<AssociatedPrice> associatedPriceList = new ArrayList<>();
        // One AssociatedPrice per stored price of the product, each carrying its type's details.
        // The result is an empty list when there are none.
        for (AssociatedPriceTransformer data : getAssocPriceRepository().findAssociatedPriceByProduct(productId)) {
            AssociatedPrice associatedPrice = new AssociatedPriceImpl();
            associatedPrice.setID(data.getAssocPriceId());
            associatedPrice.setAssocPriceTypeID(data.getAssocPriceTypeId());
            associatedPrice.setPrice(data.getPrice());
            associatedPrice.setProductID(data.getProductId());
            associatedPrice.setAssocPriceTypeName(data.getTypeName());
            associatedPrice.setAssocPriceTypeDesc(data.getTypeDescription());
            associatedPrice.setAssocPriceTypeAccountID(data.getAccountId());
            associatedPrice.setAssocPriceTypeTaxable(data.isTaxableFlag());

            associatedPriceList.add(associatedPrice);
        }
        return associatedPriceList;
    }

    @FbReadOnlyTransactional
    public List<AssociatedPrice> getAssociatedPriceType(int assocPriceTypeId) {
        List<AssociatedPrice> associatedPriceList = new ArrayList<>();
        // Only the type fields are filled. Id, price and product id are left at whatever
        // AssociatedPriceImpl defaults to.
        for (AssociatedPriceTypeTransformer data : getAssocPriceTypeRepository().getAssociatedPriceByTypeId(assocPriceTypeId)) {
            AssociatedPrice associatedPrice = new AssociatedPriceImpl();
            associatedPrice.setAssocPriceTypeID(data.getId());
            associatedPrice.setAssocPriceTypeName(data.getName());
            associatedPrice.setAssocPriceTypeDesc(data.getDescription());
            associatedPrice.setAssocPriceTypeAccountID(data.getAccountId());
            associatedPrice.setAssocPriceTypeTaxable(data.isTaxableFlag());

            associatedPriceList.add(associatedPrice);
        }
        return associatedPriceList;
    }

    @FbReadOnlyTransactional
    public List<AssocPriceTypeFpo> getAssocPriceTypeFpos() {
        return getAssocPriceTypeRepository().findAll();
    }

    /**
     * Each element must be an Object[] of product id, price type name, product UOM id, sales item
     * UOM id and quantity, in that order; other types fail the casts. An empty list returns
     * Money.ZERO.
     */
    @FbReadOnlyTransactional
    public Money getAssocPriceByList(List soItemsWithAssocPrice) {
        Money price = Money.ZERO;

        for (Object aSoItemsWithAssocPrice : soItemsWithAssocPrice) {
            Object[] productInfo = (Object[]) aSoItemsWithAssocPrice;
            int productID = (Integer) productInfo[0];
            String assocPriceTypeName = (String) productInfo[1];
            int productUomId = (Integer) productInfo[2];
            int soItemUomId = (Integer) productInfo[3];
            Quantity soItemQty = (Quantity) productInfo[4];

            // An unknown type name, or a product with no price of that type, adds nothing and the
            // next item is checked.
            AssocPriceTypeFpo assocPriceTypeFpo = getAssocPriceTypeRepository().findByName(assocPriceTypeName);
            if (assocPriceTypeFpo == null)
                continue;

            AssocPriceFpo assocPriceFpo = getAssocPriceRepository().findByProductIdTypeId(productID, assocPriceTypeFpo.getId());
            if (assocPriceFpo == null)
                continue;

            // need to get product uom of the a/p, convert to soitem uom if different
            if (productUomId != soItemUomId) {
                // If the conversion returns null, the unconverted price is used. For example, a
                // price of 2.00 in the same UOM with quantity 3 adds 6.00.
                Money tempPrice = UOMUtil.convertMoney(assocPriceFpo.getPrice(), productUomId, soItemUomId, true);
                if (tempPrice == null) {
                    tempPrice = assocPriceFpo.getPrice();
                }
                price = price.add(tempPrice.multiply(soItemQty));
            } else {
                price = price.add(assocPriceFpo.getPrice().multiply(soItemQty));
            }
        }
        return price;
    }

    @FbTransactional
    public PricingRule clonePricingRule(int id) {
        PricingRuleFpo oldFpo = getPricingRuleRepository().findById(id);
        PricingRuleFpo newFpo = oldFpo.clone();
        // The first choice is "Copy of " plus the name. If that is taken, the counter starts at 2,
        // so with "Copy of Promo" and "Copy (2) of Promo" already stored the clone is named "Copy
        // (3) of Promo".
        String pricingRuleName = "Copy of " + newFpo.getName();

        // Make sure this name is unique
        if (getPricingRuleRepository().findByName(pricingRuleName) != null) {
            int count = 2;
            do {
                pricingRuleName = "Copy (" + count++ + ") of " + newFpo.getName();
            } while(getPricingRuleRepository().findByName(pricingRuleName) != null);
        }

        newFpo.setName(pricingRuleName);
        // The clone records its own creation time and the session user, not the source rule's.
        newFpo.setDateCreated(new Date());
        newFpo.setUserId(getUserID());

        newFpo = getPricingRuleRepository().save(newFpo);

        return dataManager.getPricingRule(newFpo);
    }

    /**
     * Returns the list price and the customer price for one unit, separated by a tab. Returns null
     * when no manager can be built.
     */
    @FbReadOnlyTransactional
    public String getPrice(int productId, int customerId, Date date) {
        PricingManager pm = getPricingManager(productId, customerId);
        if (pm == null)
            return null;
        Money listPrice = pm.getListPrice(Quantity.ONE, date);
        Money customerPrice = pm.getPrice(Quantity.ONE, date);
        return listPrice.toFullString() + "\t" + customerPrice.toFullString();
    }

    /**
     * Prices the given quantity at the current time. Returns null when no manager can be built for
     * the product.
     */
    public Money getPrice(int productId, int customerId, Quantity quantity) {
        PricingManager pricingManager = getPricingManager(productId, customerId);
        if (pricingManager == null)
            return null;
        return pricingManager.getPrice(quantity, new Date());
    }

    /**
     * Groups are found through the customer's account id, not the customer id. The result is an
     * empty array for ids of zero or less.
     */
    private Integer[] getCustomerGroups(int customerId) throws FBException {
        Integer[] customerGroupIds = new Integer[] {};
        if (customerId > 0) {
            CustomerFpo customerFpo = getCustomerRepository().findById(customerId);
            if (customerFpo == null)
                throw new FBException("Customer could not found: customerID = " + customerId);

            List<AccountGroupFpo> accountGroupFpoList = getAccountGroupRepository().getAccountGroupsByAccountId(customerFpo.getAccountId());
            customerGroupIds = new Integer[accountGroupFpoList.size()];
            int i = 0;
            for (AccountGroupFpo rec : accountGroupFpoList) {
                customerGroupIds[i++] = rec.getId();
            }
        }
        return customerGroupIds;
    }

    /**
     * Builds one list per tree link of the product, from logicProduct.getParents. Empty lists are
     * dropped, and a product id of zero or less gives an empty result.
     */
    private List<List<Integer>> getProductTreeNodeIds(int productId) {
        List<List<Integer>> lists = new ArrayList<>();
        if (productId > 0) {
            List<ProductToTreeFpo> productToTreeFpos = getProductToTreeRepository().findAllByProductId(productId);

            for (ProductToTreeFpo productToTree : productToTreeFpos) {
                List<Integer> listProductTreeNodeIdList = new ArrayList<>();
                listProductTreeNodeIdList = logicProduct.getParents(productToTree.getProductTreeId(), listProductTreeNodeIdList);

                if (!Util.isEmpty(listProductTreeNodeIdList))
                    lists.add(listProductTreeNodeIdList);
            }
        }
        return lists;
    }

    /**
     * Merges the ancestry lists into one array with no duplicates. Its order follows the HashSet,
     * not the tree.
     */
    private Integer[] getProductTreeNodeIds(List<List<Integer>> lists) {
        HashSet<Integer> set = new HashSet<>();
        for (List<Integer> list : lists)
            set.addAll(list);
        return set.toArray(new Integer[] {});
    }

    /**
     * Keeps the input order, and passes the same product, customer and tree to every rule.
     */
    private List<PricingRule> convertToPricingRule(List<PricingRuleFpo> pricingRuleFpoList, int productId, int customerId, DefaultTreeModel treeModel) {
        List<PricingRule> pricingRules = new ArrayList<>(pricingRuleFpoList.size());
        for (PricingRuleFpo pricingRuleFpo : pricingRuleFpoList) {
            PricingRule pricingRule = convertToPricingRule(pricingRuleFpo, productId, customerId, treeModel);
            pricingRules.add(pricingRule);
        }
        return pricingRules;
    }

    private PricingRule convertToPricingRule(PricingRuleFpo pricingRuleFpo, int productId, int customerId, DefaultTreeModel treeModel) {
        PricingRule pricingRule = new PricingRuleImpl();
        pricingRule.setId(pricingRuleFpo.getId());
        pricingRule.setName(pricingRuleFpo.getName());
        pricingRule.setDescription(pricingRuleFpo.getDescription());
        pricingRule.setActive(pricingRuleFpo.isActive());
        pricingRule.setProductInclTypeID(pricingRuleFpo.getProductInclTypeId());
        pricingRule.setProductInclID(pricingRuleFpo.getProductInclId());
        pricingRule.setPaApplies(pricingRuleFpo.isPaApplies());
        // The price adjustment type and base amount type are stored as ids and turned back into
        // constants here.
        pricingRule.setPaTypeID(PATypeConst.getConst(pricingRuleFpo.getPaTypeId()));
        pricingRule.setPaPercent(pricingRuleFpo.getPaPercent());
        pricingRule.setPaBaseAmountType(PABaseAmountTypeConst.getConst(pricingRuleFpo.getPaBaseAmountTypeId()));
        pricingRule.setPaAmount(pricingRuleFpo.getPaAmount());
        pricingRule.setRndApplies(pricingRuleFpo.isRndApplies());
        pricingRule.setRndTypeID(pricingRuleFpo.getRndTypeId());
        pricingRule.setRndToAmount(pricingRuleFpo.getRndToAmount());
        pricingRule.setRndIsMinus(pricingRuleFpo.isRndIsMinus());
        pricingRule.setRndPMAmount(pricingRuleFpo.getRndPMAmount());
        pricingRule.setCustomerInclTypeID(pricingRuleFpo.getCustomerInclTypeId());
        pricingRule.setCustomerInclID(pricingRuleFpo.getCustomerInclId());
        pricingRule.setDateApplies(pricingRuleFpo.isDateApplies());
        pricingRule.setDateBegin(pricingRuleFpo.getDateBegin());
        pricingRule.setDateEnd(pricingRuleFpo.getDateEnd());
        pricingRule.setQtyApplies(pricingRuleFpo.isQtyApplies());
        pricingRule.setQtyMin(pricingRuleFpo.getQtyMin());
        pricingRule.setQtyMax(pricingRuleFpo.getQtyMax());
        pricingRule.setSpcApplies(pricingRuleFpo.isSpcApplies());
        pricingRule.setSpcBuyX(pricingRuleFpo.getSpcBuyX());
        pricingRule.setSpcGetYFree(pricingRuleFpo.getSpcGetYFree());
        pricingRule.setAutoApply(pricingRuleFpo.isAutoApply());
        pricingRule.setTier2(pricingRuleFpo.isTier2());
        pricingRule.setDateCreated(pricingRuleFpo.getDateCreated());
        pricingRule.setDateLastModified(pricingRuleFpo.getDateLastModified());
        pricingRule.setUserID(pricingRuleFpo.getUserId());
        // The username comes from the USER cache by the stored user id, not from a repository
        // query.
        pricingRule.setUsername(CacheListType.USER.getFbData(pricingRuleFpo.getUserId()).getUserName());

        // A PRODUCT rule covers its one product and is shown by product number. A tree rule covers
        // only the given product when one is passed, since that product already matched through
        // its ancestry; otherwise it covers every product under the node. Rules of other types
        // keep empty inclusion lists.
        if (pricingRule.getProductInclType() == ProductInclTypeConst.PRODUCT) {
            pricingRule.getProductInclIDs().add(pricingRule.getProductInclID());
            ProductFpo productFpo = getProductRepository().findById(pricingRule.getProductInclID());
            pricingRule.setProductInclStr(productFpo.getNum());
        } else if (pricingRule.getProductInclType() == ProductInclTypeConst.PRODUCT_TREE) {
            if (productId > 0)
                pricingRule.getProductInclIDs().add(productId);
            else {
                List<Integer> productsUnderNode = getProductsUnderNode(pricingRule.getProductInclID(), treeModel);
                pricingRule.getProductInclIDs().addAll(productsUnderNode);
            }

            // A tree node missing from the model leaves the display string unset, but the ids
            // gathered above are kept.
            DefaultMutableTreeNode item = TreeUtil.findProductTreeNode(pricingRule.getProductInclID(), treeModel);
            if (item != null) {
                pricingRule.setProductInclStr(item.toString());
            }
        }

        // A CUSTOMER rule covers that one customer and shows its name. A group rule covers only
        // the given customer when one is passed, and otherwise every customer in the group, and
        // shows the group name.
        if (pricingRule.getCustomerInclType() == CustomerInclTypeConst.CUSTOMER) {
            pricingRule.getCustomerInclIDs().add(pricingRule.getCustomerInclID());
            CustomerFpo customerFpo = getCustomerRepository().findById(pricingRule.getCustomerInclID());
            pricingRule.setCustomerInclStr(customerFpo.getName());
        } else if (pricingRule.getCustomerInclType() == CustomerInclTypeConst.CUSTOMER_GROUP) {
            if (customerId > 0)
                pricingRule.getCustomerInclIDs().add(customerId);
            else
                pricingRule.getCustomerInclIDs().addAll(
                        getCustomerRepository().findCustomerIdsByCustomerGroupId(pricingRule.getCustomerInclID())
                );

            AccountGroupFpo accountGroupFpo = getAccountGroupRepository().findById(pricingRule.getCustomerInclID());
            pricingRule.setCustomerInclStr(accountGroupFpo.getName());
        }

        return pricingRule;
    }

    /**
     * Walks the subtree depth first: leaf children add their product id, and other children are
     * searched again from the model by their id. For example, a node with leaf A and a subnode
     * holding leaves B and C gives [A, B, C]. A node missing from the model gives an empty list.
     */
    private List<Integer> getProductsUnderNode(int productTreeNodeId, DefaultTreeModel treeModel) {
        List<Integer> products = new ArrayList<>();
        DefaultMutableTreeNode item = TreeUtil.findProductTreeNode(productTreeNodeId, treeModel);
        if (item == null)
            return products;

        NodeItem child;
        Enumeration e = item.children();
        while(e.hasMoreElements()) {
            child = (NodeItem) e.nextElement();

            if (child.isLeaf())
                products.add(((TreeNodeData) child.getUserObject()).getProductID());
            else
                products.addAll(getProductsUnderNode(child.getId(), treeModel));
        }

        return products;
    }

    /**
     * Rules flagged tier2 go to the first list and all others to the second, keeping the input
     * order.
     */
    private void splitIntoTiers(List<PricingRule> allPricingRules, List<PricingRule> tier2PricingRules, List<PricingRule> tier3PricingRules) {
        for (PricingRule pricingRule : allPricingRules) {
            if (pricingRule.isTier2())
                tier2PricingRules.add(pricingRule);
            else
                tier3PricingRules.add(pricingRule);
        }
    }

    /**
     * Changes the row in place, so it must run once per row; a second call would convert the costs
     * again.
     */
    private void handleUomConversions(PricingRuleInfoTransformer pricingRuleInfo) {
        Money lastCost = pricingRuleInfo.getVendorPartLastCost();
        // Vendor costs go from the vendor part's UOM to the part's UOM, then to the product's UOM.
        // They are only replaced when the final result is not null, so a failed conversion keeps
        // the stored cost.
        Money convertedLastCost = UOMUtil.convertMoney(lastCost, pricingRuleInfo.getVendorPartUomId(), pricingRuleInfo.getPartUomId(), true);
        convertedLastCost = UOMUtil.convertMoney(convertedLastCost, pricingRuleInfo.getPartUomId(), pricingRuleInfo.getProductUomId(), true);

        if (convertedLastCost != null)
            pricingRuleInfo.setVendorPartLastCost(convertedLastCost);

        Money defaultVendorsCost = pricingRuleInfo.getDefaultVendorPartLastCost();
        Money convertedDefaultVendorCost = UOMUtil.convertMoney(defaultVendorsCost, pricingRuleInfo.getDefaultVendorPartUomId(), pricingRuleInfo.getPartUomId(), true);
        convertedDefaultVendorCost = UOMUtil.convertMoney(convertedDefaultVendorCost, pricingRuleInfo.getPartUomId(), pricingRuleInfo.getProductUomId(), true);

        if (convertedDefaultVendorCost != null)
            pricingRuleInfo.setDefaultVendorPartLastCost(convertedDefaultVendorCost);

        // Standard and average costs need one step, from the part's UOM to the product's UOM. They
        // are set unconditionally, so a null conversion result replaces them with null.
        Money stdCost = pricingRuleInfo.getPartStdCost();
        pricingRuleInfo.setPartStdCost(UOMUtil.convertMoney(stdCost, pricingRuleInfo.getPartUomId(), pricingRuleInfo.getProductUomId(), true));
        Money avgCost = pricingRuleInfo.getPartAvgCost();
        pricingRuleInfo.setPartAvgCost(UOMUtil.convertMoney(avgCost, pricingRuleInfo.getPartUomId(), pricingRuleInfo.getProductUomId(), true));
    }
}
