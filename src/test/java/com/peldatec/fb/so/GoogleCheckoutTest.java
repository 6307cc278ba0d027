/*
 * Builds a sales order in memory and asks GoogleCheckout for its link, first without merchant
 * settings and then with them. For the second call, the client manager is swapped for a proxy that
 * serves server cache lists. The checkout client keeps the cart it builds and then throws, so the
 * test reads the last posted cart and checks its items, prices and expiry. System properties and
 * the previous manager are restored in finally, before the cart is examined.
 */
package com.peldatec.fb.so;

import com.peldatec.client.common.EVEManager;
import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.client.repository.FBDataCache;
import com.peldatec.common.CacheListType;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.eve.EngineFixture;
import com.peldatec.eve.ServerCache;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.UOMConst;
import com.google.checkout.sdk.commands.CartPoster;
import com.google.checkout.sdk.domain.CheckoutShoppingCart;
import com.google.checkout.sdk.domain.Item;
import com.google.checkout.sdk.domain.ShoppingCart;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The checkout link of a sales order (job 12.6), made on the desktop client. The checkout service
 * is gone: its client keeps the cart it is given and refuses to post it.
 */
class GoogleCheckoutTest {

    @Test
    void orderIsSentAsACartWithItsLinesAndTax() throws Exception {
        SO so = new SO();
        // The remainder of nanoTime keeps the order number short and different between runs.
        so.getSoFpo().setNum("GC" + System.nanoTime() % 1_000_000);
        so.getSoFpo().setCustomerContact("Ann Buyer");
        so.getSoFpo().setTotalTax(new Money("1.25"));
        so.getSoFpo().setTaxRateName("State");
        so.getSoItems().add(line(SOItemTypeConst.SALE, "W1", "2", "5.00", UOMConst.EACH));
        // A subtotal line, which the expected item names below show is left out of the cart.
        so.getSoItems().add(line(SOItemTypeConst.SUBTOTAL, "", "1", "10.00", UOMConst.EACH));
        // 2.5 pounds at 4.00 is a part of a unit; the cart sends it as one item at 10.00.
        so.getSoItems().add(line(SOItemTypeConst.SALE, "ROPE", "2.5", "4.00", UOMConst.POUND));

        // without the merchant's account no cart is made
        assertEquals("", GoogleCheckout.getGoogleCheckoutURL(so));

        // Readies the server side, whose ServerCache lists the proxy client hands on.
        EngineFixture.get();
        // The manager is static, so the previous one is kept and put back in finally.
        EVEManager previous = EVEManagerUtil.getEveManager();
        EVEManagerUtil.setEveManager(client());
        System.setProperty(GoogleCheckout.GCO_Merchant_ID, "M1");
        System.setProperty(GoogleCheckout.GCO_Merchant_Key, "K1");
        try {
            // The refusal happens after the cart is built, so the exception proves the merchant id
            // was used and the cart is still readable below.
            assertTrue(assertThrows(IllegalStateException.class, () -> GoogleCheckout.getGoogleCheckoutURL(so)).getMessage().contains("merchant M1"));
        } finally {
            System.clearProperty(GoogleCheckout.GCO_Merchant_ID);
            System.clearProperty(GoogleCheckout.GCO_Merchant_Key);
            EVEManagerUtil.setEveManager(previous);
        }
        List<CheckoutShoppingCart> carts = CartPoster.getPostedCarts();
        // The last cart posted is this test's; earlier ones may come from other tests.
        ShoppingCart cart = carts.get(carts.size() - 1).getShoppingCart();
        List<Item> items = cart.getItems();
        // The cart opens with an order header item, then the sale lines, then tax and a closing
        // item.
        assertEquals(List.of("SO: " + so.getSoFpo().getNum(), "W1", "ROPE", "Tax", "Thank You"), items.stream().map(Item::getItemName).toList());
        assertEquals("Customer: Ann Buyer", items.get(0).getItemDescription());
        assertEquals(2, items.get(1).getQuantity());
        // compareTo ignores scale, so 5.00 matches 5.0 or 5 from the cart.
        assertEquals(0, new BigDecimal("5.00").compareTo(items.get(1).getUnitPrice().getValue()));
        // a part of a unit goes as one item priced at the line's total
        assertEquals(1, items.get(2).getQuantity());
        assertEquals(0, new BigDecimal("10.00").compareTo(items.get(2).getUnitPrice().getValue()));
        assertTrue(items.get(2).getItemDescription().endsWith(" : 2.5 lbs"), items.get(2).getItemDescription());
        // The tax item carries the order's total tax, 1.25.
        assertEquals(0, new BigDecimal("1.25").compareTo(items.get(3).getUnitPrice().getValue()));
        GregorianCalendar expires = cart.getCartExpiration().getGoodUntilDate().toGregorianCalendar();
        long left = expires.getTimeInMillis() - System.currentTimeMillis();
        // Three days is 3 × 86,400,000 = 259,200,000 ms; the expiry was set before now, so what is
        // left is at most that and, allowing a minute for the test, more than 259,140,000.
        assertTrue(left > 3 * 86_400_000L - 60_000L && left <= 3 * 86_400_000L, "the link lasts three days unless set otherwise");
    }

    /**
     * Builds a line from text amounts; the description "Line " + num makes the ROPE item's text
     * checkable by its ending.
     */
    private static SOItem line(SOItemTypeConst type, String num, String qty, String unitPrice, UOMConst uom) {
        SalesOrderItemFpo fpo = new SalesOrderItemFpo();
        fpo.setTypeId(type.getId());
        fpo.setProductNum(num);
        fpo.setDescription("Line " + num);
        fpo.setQtyToFulfill(new Quantity(qty));
        fpo.setUnitPrice(new Money(unitPrice));
        fpo.setUomId(uom.getId());
        return new SOItem(fpo);
    }

    /** The client's connection, as far as the link needs it: its copies of the server's lists. */
    private static EVEManager client() {
        // Only getList and getData are forwarded to ServerCache; any other call throws, so a new
        // need of the link shows up as a failure rather than a silent null.
        FBDataCache cache = (FBDataCache) Proxy.newProxyInstance(FBDataCache.class.getClassLoader(), new Class<?>[] {FBDataCache.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getList" -> ServerCache.getCacheList((CacheListType<?>) args[0]);
                    case "getData" -> ServerCache.getCacheObject((CacheListType<?>) args[0], (Integer) args[1]);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        return (EVEManager) Proxy.newProxyInstance(EVEManager.class.getClassLoader(), new Class<?>[] {EVEManager.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getCacheFBData" -> cache;
                    // A proxy routes hashCode through the handler too, so it is answered with the
                    // identity hash; every other manager method throws.
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }
}
