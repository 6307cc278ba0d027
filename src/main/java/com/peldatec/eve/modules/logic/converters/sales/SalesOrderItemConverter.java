/*
 * Converts sales order line items in both directions between the API SalesOrderItem and the stored
 * SalesOrderItemFpo. toFpo resolves the product number, class name and UOM code to IDs through
 * repositories, throwing FbiException when any of them is missing; toObject resolves IDs back
 * through CacheListType caches and UOMUtil, and sets the kit flag from object links. Both methods
 * apply the same tax branching to subtotal and non-US lines. Subtotal lines are never taxable and,
 * outside US setup, take the cached tax entry with ID 1. Other non-US lines use their own tax
 * entry and fall back to entry 1.
 */
package com.peldatec.eve.modules.logic.converters.sales;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounting.LogicTaxRate;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.peldatec.util.UtilFbiMessage;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.accounting.QBClassSearch;
import com.dortevia.fbdata.accounting.QbClassFpo;
import com.dortevia.fbdata.misc.ObjectToObjectFpo;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.orders.SalesOrderItemImpl;
import com.dortevia.fbo.orders.SalesOrderItem;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.PropertyUtil;
import com.dortevia.util.logging.FBLogger;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SalesOrderItemConverter extends ImplController {

    /**
     * Maps an API line item to a stored row. The product, the class and the unit of measure must
     * exist, or an FbiException is thrown.
     */
    public SalesOrderItemFpo toFpo(SO so, SalesOrderItem item) throws FbiException {
        // A fresh row is built on each call and nothing is loaded from storage, so every field,
        // including the ID, comes from the item.
        SalesOrderItemFpo itemFpo = new SalesOrderItemFpo();
        ProductFpo productFpo = getProductRepository().findByNumber(item.getProductNumber());
        if (productFpo == null) {
            throw new FbiException(FbiMessage.PRODUCT_NOT_FOUND, UtilFbiMessage.formatMessage(FbiMessage.PRODUCT_NOT_FOUND, item.getProductNumber()));
        }
        itemFpo.setProductId(productFpo.getId());
        itemFpo.setAdjustAmount(item.getAdjustmentAmount());
        itemFpo.setQtyToFulfill(item.getQuantity());
        itemFpo.setUnitPrice(item.getProductPrice());
        recalculateTotals(itemFpo);
        itemFpo.setDescription(item.getDescription());
        itemFpo.setId(item.getID());
        itemFpo.setNote(item.getNote());
        itemFpo.setProductNum(item.getProductNumber());
        itemFpo.setShowItemFlag(item.getShowItemFlag());
        itemFpo.setSoId(item.getSOID());
        itemFpo.setSoLineItem(item.getLineItem());
        itemFpo.setStatusId(item.getStatus());
        itemFpo.setTotalPrice(item.getTotalPrice());
        itemFpo.setTypeId(item.getItemType());
        QbClassFpo qbClassFpo = getQbClassRepository().findByName(item.getQBClass());
        // The class must match by name; this check runs before the UOM lookup, so an unknown class
        // is reported first.
        if (qbClassFpo == null) {
            throw new FbiException(FbiMessage.UNKNOWN_CLASS);
        }
        itemFpo.setQbClassId(qbClassFpo.getId());
        // Only IllegalArgumentException is caught here and turned into UOM_NOT_INTEGRAL; the
        // UOM_NOT_FOUND FbiException is not of that type and passes through unchanged.
        try {
            UomFpo uomFPO = getUomRepository().findByCode(item.getUOMCode());
            if (uomFPO == null) {
                throw new FbiException(FbiMessage.UOM_NOT_FOUND);
            }
            itemFpo.setUomId(uomFPO.getId());
            // For example, an integral UOM with a quantity of 2.5 fails, while 3 passes.
            if (uomFPO.isIntegral() && !item.getQuantity().isIntegral()) {
                throw new IllegalArgumentException(
                        "Quantity value must be integral "
                                + "when the selected product has a unit of measure of type 'Each'.");
            }
        } catch (IllegalArgumentException e) {
            FBLogger.error(e.getMessage(), e);
            throw new FbiException(FbiMessage.UOM_NOT_INTEGRAL, e);
        }

        itemFpo.setAdjustPercentage(item.getAdjustPercentage());
        itemFpo.setCustomerPartNum(item.getCustomerPartNum());
        itemFpo.setDateLastFulfillment(item.getDateLastFulfillment());
        itemFpo.setDateLastModified(item.getDateLastModified());
        itemFpo.setDateScheduledFulfillment(item.getDateScheduledFulfillment());
        itemFpo.setExchangeSoLineItem(item.getExchangeSOLineItem());
        itemFpo.setItemAdjustId(item.getItemAdjustID());
        itemFpo.setQtyFulfilled(item.getQtyFulfilled());
        itemFpo.setQtyPicked(item.getQtyPicked());
        itemFpo.setRevLevel(item.getRevLevel());
        itemFpo.setTotalCost(item.getTotalCost());
        // The item's flag is set first; the subtotal branch below overrides it, and the US
        // branches read it.
        itemFpo.setTaxableFlag(item.getTaxable());
        
        if(item.getItemType() == SOItemTypeConst.SUBTOTAL.getId()) {
            itemFpo.setTaxableFlag(false);
            if(!PropertyUtil.isUs()){
                TaxRateSearch taxRate = CacheListType.TAX.getFbData(1);
                itemFpo.setTaxId(taxRate.getId());
                itemFpo.setTaxRate(taxRate.getRate());
            }
        } else if (!PropertyUtil.isUs()) {
            // Outside US setup the tax entry is looked up by the line's code, and an unknown code
            // falls back to cached entry 1.
            TaxRateSearch taxRate = LogicTaxRate.getTaxRateByCode(item.getTaxCode());
            if(taxRate == null) {
                taxRate = CacheListType.TAX.getFbData(1);
            }
            itemFpo.setTaxId(taxRate.getId());
            itemFpo.setTaxRate(taxRate.getRate());
        } else if(itemFpo.isTaxableFlag()) {
            // US taxable lines copy the order header's tax ID and rate, so the SO must already
            // carry its SoFpo.
            itemFpo.setTaxId(so.getSoFpo().getTaxRateId());
            itemFpo.setTaxRate(so.getSoFpo().getTaxRate());
        } else {
            // US non-taxable lines get tax ID 1 with a zero rate.
            itemFpo.setTaxId(1);
            itemFpo.setTaxRate(0.0);
        }
        return itemFpo;
    }

    /**
     * Unlike toFpo, lookups here go through caches, and a non-integral quantity throws
     * IllegalArgumentException directly rather than FbiException.
     */
    public SalesOrderItem toObject(SalesOrderItemFpo fpo) {
        SalesOrderItem object = new SalesOrderItemImpl();
        object.setAdjustmentAmount(fpo.getAdjustAmount());
        object.setProductNumber(fpo.getProductNum());
        object.setQuantity(fpo.getQtyToFulfill());
        object.setProductPrice(fpo.getUnitPrice());
        object.setDescription(fpo.getDescription());
        object.setID(fpo.getId());
        object.setNote(fpo.getNote());
        object.setProductNumber(fpo.getProductNum());
        object.setShowItemFlag(fpo.isShowItemFlag());
        object.setSOID(fpo.getSoId());
        object.setLineItem(fpo.getSoLineItem());
        object.setUnitPrice(fpo.getUnitPrice());
        object.setTotalPrice(fpo.getTotalPrice());

        // Set the multi-currency total price
        object.setMcTotalPrice(fpo.getMcTotalPrice());

        object.setItemType(fpo.getTypeId());
        object.setStatus(fpo.getStatusId());
        // The cache is expected to hold an entry for the stored class ID, since getName is called
        // on the result without a check.
        QBClassSearch qbClass = CacheListType.QB_CLASS.getFbData(fpo.getQbClassId());
        object.setQBClass(qbClass.getName());
        UOM uom = UOMUtil.getUom(fpo.getUomId(), true);
        object.setUOMCode(uom.getCode());
        if (uom.isIntegral() && !object.getQuantity().isIntegral()) {
            throw new IllegalArgumentException(
                    "Quantity value must be integral when the selected product has a unit of measure of type 'Each'.");
        }

        object.setAdjustPercentage(fpo.getAdjustPercentage());
        object.setCustomerPartNum(fpo.getCustomerPartNum());
        object.setDateLastFulfillment(fpo.getDateLastFulfillment());
        object.setDateLastModified(fpo.getDateLastModified());
        object.setDateScheduledFulfillment(fpo.getDateScheduledFulfillment());
        object.setExchangeSOLineItem(fpo.getExchangeSoLineItem());
        object.setItemAdjustID(fpo.getItemAdjustId());
        object.setQtyFulfilled(fpo.getQtyFulfilled());
        object.setQtyPicked(fpo.getQtyPicked());
        object.setRevLevel(fpo.getRevLevel());
        object.setTotalCost(fpo.getTotalCost());
        object.setTaxable(fpo.isTaxableFlag());

        // Link type 30 marks kit item links of a sales order item
        List<ObjectToObjectFpo> kitLinks = getObjectToObjectRepository().findByRecord1AndType(RecordTypeConst.SO_ITEM.getId(), fpo.getId(), 30);
        // Any linked record marks the line as a kit item; with no links, the flag keeps the
        // SalesOrderItemImpl default.
        if (!Util.isEmpty(kitLinks)) {
            object.setKitItemFlag(true);
        }

        // Subtotal lines are reported as not taxable, and in US setup they get no tax fields.
        if(fpo.getTypeId() == SOItemTypeConst.SUBTOTAL.getId()) {
            object.setTaxable(Boolean.FALSE);
            if (!PropertyUtil.isUs()) {
                TaxRateSearch taxRate = CacheListType.TAX.getFbData(1);
                object.setTaxID(taxRate.getId());
                object.setTaxRate(taxRate.getRate());
                object.setTaxCode(taxRate.getTaxCode());
                object.setTaxName(taxRate.getName());
            }
        } else if (!PropertyUtil.isUs()) {
            TaxRateSearch taxRate = CacheListType.TAX.getFbData(fpo.getTaxId());
            // A stored tax ID with no cache entry, or an entry whose ID is below 1, falls back to
            // entry 1; for example, a tax ID of 0 yields entry 1's rate, code and name.
            if(taxRate == null || taxRate.getId() < 1) {
                taxRate = CacheListType.TAX.getFbData(1);
            }
            object.setTaxID(taxRate.getId());
            object.setTaxRate(taxRate.getRate());
            object.setTaxCode(taxRate.getTaxCode());
            object.setTaxName(taxRate.getName());
        }
        return object;
    }

    private void recalculateTotals(SalesOrderItemFpo soItemFpo) {
        if (soItemFpo.getUnitPrice() != null) {
            Money total = soItemFpo.getTotalPrice();
            soItemFpo.setTotalPrice(total);
        }
    }
}
