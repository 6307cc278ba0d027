/*
 * Drives PricingModule through the shared StockTestSupport helpers and checks both the replies and
 * the rows the module writes. One test builds a ten percent discount rule for a single product and
 * follows it through price lookup, details, search, writing the new price to the product, cloning
 * and deletion. The other covers associated price types and prices: unique names, one price per
 * product and type, a total over order lines, and that a type in use cannot be deleted. Refusals
 * are recognized by the reply being a message exception, and names pass through unique so reruns
 * against one database do not clash.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.AssocPriceTypeFpo;
import com.dortevia.fbdata.warehouse.ProductPriceFlo;
import com.dortevia.fbo.PricingRule;
import com.dortevia.fbo.impl.PricingRuleImpl;
import com.dortevia.fbo.impl.product.AssociatedPriceImpl;
import com.dortevia.fbo.product.AssociatedPrice;
import com.dortevia.sdk.constants.CustomerInclTypeConst;
import com.dortevia.sdk.constants.PABaseAmountTypeConst;
import com.dortevia.sdk.constants.PATypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.ProductInclTypeConst;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.StockTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pricing rules and associated prices (job 7.38) through PricingModule.
 */
class PricingModuleTest {

    @Test
    void ruleForAProductSetsItsPriceAndIsClonedAndDeleted() throws Exception {
        ProductFpo product = newProduct(newPart("I6-PRC", PartTypeConst.INVENTORY), 20);
        PricingRuleImpl rule = new PricingRuleImpl();
        rule.setName(unique("I6 Rule"));
        rule.setDescription("ten percent off the list price");
        rule.setActive(true);
        rule.setAutoApply(true);
        rule.setProductInclTypeID(ProductInclTypeConst.PRODUCT.getId());
        rule.setProductInclID(product.getId());
        rule.setCustomerInclTypeID(CustomerInclTypeConst.ALL.getId());
        rule.setPaApplies(true);
        rule.setPaTypeID(PATypeConst.PERCENTAGE);
        rule.setPaBaseAmountType(PABaseAmountTypeConst.LIST_PRICE);
        // A negative percent lowers the price; the amount below is zero because the rule's type is
        // percentage and its base is the list price.
        rule.setPaPercent(new Percent(-0.1));
        rule.setPaAmount(Money.ZERO);
        PricingRule saved = ok(MethodConst.SAVE_PRICING, request -> request.addObject(PricingModule.KEY_PRICING, rule))
                .getObject(PricingModule.KEY_PRICING, PricingRule.class);
        // The saved row records userId 1 and the single product the rule includes.
        assertEquals(1, longValue("SELECT userId FROM pricingrule WHERE id = ?", saved.getId()));
        assertEquals(product.getId(), longValue("SELECT productInclId FROM pricingrule WHERE id = ?", saved.getId()));
        // a second rule of the same name is refused
        assertTrue(call(MethodConst.SAVE_PRICING, request -> request.addObject(PricingModule.KEY_PRICING, rule)).isMessageException());

        // Prices are asked for with customer id 0; the rule's ALL customer inclusion still lets it
        // apply.
        PricingManager pricing = ok(MethodConst.GET_PRICING_LIST, request -> {
            request.add(PricingModule.KEY_PRODUCT, product.getId());
            request.add(PricingModule.KEY_CUSTOMER, 0);
        }).getObject(PricingModule.KEY_PRICING_MANAGER, PricingManager.class);
        // The list price stays the product's 20 while getPrice applies the rule; both are read for
        // one unit at the current date.
        assertEquals(new Money(20), pricing.getListPrice(Quantity.ONE, new Date()));
        assertEquals(new Money(18), pricing.getPrice(Quantity.ONE, new Date()));
        assertEquals(rule.getName(), ok(MethodConst.GET_PRICING_DETAILS, request -> request.add(PricingModule.KEY_ID, saved.getId()))
                .getObject(PricingModule.KEY_PRICING, PricingRule.class).getName());
        // Search by the exact name with paging from 0 for up to 20 rows; a count of exactly 1
        // relies on the name being unique.
        EVEvent search = ok(MethodConst.GET_PRICING_SEARCH_LIST, request -> {
            request.add(PricingModule.KEY_NAME, rule.getName());
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 20);
        });
        assertEquals(1, search.getInt(KeyConst.RESULT_COUNT));

        // the rule's prices are written to its products as their list prices
        EVEvent products = ok(MethodConst.GET_PRICING_RULE_PRODUCTS, request -> {
            request.add(KeyConst.ID, saved.getId());
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 20);
        });
        List<ProductPriceFlo> prices = products.getList(KeyConst.SEARCH_RESULTS, ProductPriceFlo.class);
        assertEquals(1, prices.size());
        // The new price 18 is only proposed here; the product's stored price changes after the
        // rows are sent back with SAVE_PRODUCT_PRICES.
        assertEquals(new Money(18), prices.get(0).getNewPrice());
        ok(MethodConst.SAVE_PRODUCT_PRICES, request -> request.addObject(PricingModule.KEY_PRODUCT_PRICE_FLOS, new ArrayList<>(prices)));
        assertEquals(18, number(row("SELECT price FROM product WHERE id = ?", product.getId()).get("price")));

        // The clone is named "Copy of " plus the name, which keeps it clear of the duplicate-name
        // refusal.
        PricingRule clone = ok(MethodConst.CLONE_PRICING, request -> request.add(PricingModule.KEY_ID, saved.getId()))
                .getObject(PricingModule.KEY_PRICING, PricingRule.class);
        assertEquals("Copy of " + rule.getName(), clone.getName());
        // The id to delete travels under KEY_PRICING, the same key that carries the whole rule
        // when saving; the original rule must survive the clone's deletion.
        ok(MethodConst.DELETE_PRICING, request -> request.add(PricingModule.KEY_PRICING, clone.getId()));
        assertNull(row("SELECT id FROM pricingrule WHERE id = ?", clone.getId()));
        assertEquals(1, rows("SELECT id FROM pricingrule WHERE id = ?", saved.getId()).size());
    }

    @Test
    void associatedPricesAddUpAndTheirTypeStaysWhileUsed() throws Exception {
        ProductFpo product = newProduct(newPart("I6-APR", PartTypeConst.INVENTORY), 2);
        AssociatedPriceImpl type = new AssociatedPriceImpl();
        type.setAssocPriceTypeName(unique("I6 Deposit"));
        type.setAssocPriceTypeDesc("bottle deposit");
        type.setAssocPriceTypeTaxable(true);
        int typeId = ok(MethodConst.SAVE_ASSOC_PRICE_TYPE, request -> request.addObject(PricingModule.KEY_ASSOC_PRICE_TYPE, type))
                .getObject(PricingModule.KEY_ASSOC_PRICE_TYPE, AssociatedPrice.class).getAssocPriceTypeID();
        // Id 0 asks for a new type under the same name, so the refusal shows type names are
        // unique.
        type.setAssocPriceTypeID(0);
        assertTrue(call(MethodConst.SAVE_ASSOC_PRICE_TYPE, request -> request.addObject(PricingModule.KEY_ASSOC_PRICE_TYPE, type))
                .isMessageException());

        AssociatedPriceImpl price = new AssociatedPriceImpl();
        price.setProductID(product.getId());
        price.setAssocPriceTypeID(typeId);
        // Per unit: three units on an order line later give 0.25 × 3 = 0.75.
        price.setPrice(new Money(0.25));
        AssociatedPrice savedPrice = ok(MethodConst.SAVE_ASSOC_PRICE, request -> request.addObject(PricingModule.KEY_ASSOC_PRICE, price))
                .getObject(PricingModule.KEY_ASSOC_PRICE, AssociatedPrice.class);
        assertEquals(0.25, number(row("SELECT price FROM assocprice WHERE id = ?", savedPrice.getID()).get("price")));
        // one price per product and type
        price.setID(0);
        assertTrue(call(MethodConst.SAVE_ASSOC_PRICE, request -> request.addObject(PricingModule.KEY_ASSOC_PRICE, price)).isMessageException());
        List<AssociatedPrice> ofProduct = ok(MethodConst.GET_ASSOC_PRICE_LIST, request -> request.add(PricingModule.KEY_ID, product.getId()))
                .getList(PricingModule.KEY_LIST, AssociatedPrice.class);
        assertEquals(type.getAssocPriceTypeName(), ofProduct.get(0).getAssocPriceTypeName());

        // sales order lines: product, price type name, product UOM, line UOM, quantity
        ArrayList<Object[]> lines = new ArrayList<>();
        // Each array is one order line in the order product id, type name, product UOM id, line
        // UOM id, quantity; both UOM ids are 1 and the quantity 3 yields 3 × 0.25 = 0.75.
        lines.add(new Object[]{product.getId(), type.getAssocPriceTypeName(), 1, 1, new Quantity(3)});
        assertEquals(new Money(0.75), ok(MethodConst.GET_ASSOC_PRICE_BY_LIST,
                request -> request.addObject(PricingModule.KEY_ASSOC_PRICE_LIST, lines)).getMoney("assocPrice"));

        // The type is fetched in its Fpo form because deletion is sent with that object.
        AssocPriceTypeFpo typeFpo = ok(MethodConst.GET_ASSOC_PRICE_TYPE_DETAILS, request -> request.add(PricingModule.KEY_ID, typeId))
                .getObject(PricingModule.KEY_ASSOC_PRICE_TYPE, AssocPriceTypeFpo.class);
        // While a price still uses the type its deletion is refused; the price is removed first,
        // then the type goes.
        assertTrue(call(MethodConst.DELETE_ASSOC_PRICE_TYPE, request -> request.addObject(PricingModule.KEY_ASSOC_PRICE_TYPE, typeFpo))
                .isMessageException());
        ok(MethodConst.DELETE_ASSOC_PRICE, request -> request.addObject(PricingModule.KEY_ASSOC_PRICE, savedPrice));
        ok(MethodConst.DELETE_ASSOC_PRICE_TYPE, request -> request.addObject(PricingModule.KEY_ASSOC_PRICE_TYPE, typeFpo));
        assertNull(row("SELECT id FROM assocpricetype WHERE id = ?", typeId));
        // Once the product has no associated prices, asking for its list is answered with a
        // message exception rather than an empty list.
        assertTrue(call(MethodConst.GET_ASSOC_PRICE_LIST, request -> request.add(PricingModule.KEY_ID, product.getId())).isMessageException());
    }
}
