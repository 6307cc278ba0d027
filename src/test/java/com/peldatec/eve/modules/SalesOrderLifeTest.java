/*
 * Drives one sales order through its whole life using the server calls the desktop client uses,
 * and checks the database after each step. The order is saved as an estimate, then saved again
 * with the issue flag, then picked, packed through the ship detail and save calls, and finally
 * marked shipped. Each stage relies on rows the previous one created: issuing creates the pick
 * items, picking creates the ship row whose id the pack and ship steps use, and shipping fills the
 * posting tables. The numbered SQL lookups through SalesData read the stored state directly rather
 * than the objects the calls return.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbo.shipping.Carton;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.sdk.constants.ShipStatusConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.pick.PickStatusConst;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.SalesData.ok;
import static com.peldatec.eve.modules.SalesData.rows;
import static com.peldatec.eve.modules.SalesData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * An order through its life as the desktop client drives it: saved as an estimate, issued,
 * picked, packed and shipped; the stored order, its lines, the pick, the shipment, the inventory
 * and the invoice rows for accounting follow each step.
 */
class SalesOrderLifeTest {

    @Test
    void orderIsSavedIssuedPickedPackedAndShipped() throws Exception {
        CustomerFpo customer = SalesData.customer(SalesData.unique("Life Customer "));
        ProductFpo widget = SalesData.stockedProduct(SalesData.unique("LW"), 10.00, 10);
        ProductFpo bolt = SalesData.stockedProduct(SalesData.unique("LB"), 4.25, 10);

        // The second argument false saves without issuing, so the order stays an estimate and, as
        // the COUNT below checks, no pick items exist yet.
        SO estimate = SalesData.save(SalesData.order(customer, widget, 3, bolt, 2), false);
        int soId = estimate.getSoFpo().getId();
        assertEquals(SOStatusConst.ESTIMATE.getId(), estimate.getStatus());
        assertEquals(2, estimate.getSoItems().size());
        // BigDecimal values are compared with compareTo because equals would also compare the
        // scale. The order total follows from the prices passed to stockedProduct: 3 × 10.00 + 2 ×
        // 4.25 = 30.00 + 8.50 = 38.50.
        assertEquals(0, new BigDecimal("38.50").compareTo((BigDecimal) value("SELECT totalPrice FROM so WHERE id = ?", soId)));
        assertEquals(0L, value("SELECT COUNT(*) FROM pickitem WHERE orderId = ? AND orderTypeId = 20", soId));

        // The same SO object is saved again, this time with the issue flag set, which moves it to
        // ISSUED and creates one pick item per order line.
        SO issued = SalesData.save(estimate, true);
        assertEquals(SOStatusConst.ISSUED.getId(), issued.getStatus());
        // The rows are ordered by soItemId, so index 0 is the widget line, which carries quantity
        // 3.
        List<Map<String, Object>> pickItems = rows("SELECT partId, qty, statusId FROM pickitem WHERE orderId = ? AND orderTypeId = 20 ORDER BY soItemId", soId);
        assertEquals(2, pickItems.size());
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) pickItems.get(0).get("qty")));

        // Picking both lines finishes the pick, sets each order line to PICKED and creates the
        // ship row that the next steps look up by soId.
        SalesData.pickOrder(soId);
        assertEquals(PickStatusConst.FINISHED.getId(), value("SELECT DISTINCT p.statusId FROM pick p JOIN pickitem i ON i.pickId = p.id WHERE i.orderId = ? AND i.orderTypeId = 20", soId));
        assertEquals(List.of(SOItemStatusConst.PICKED.getId(), SOItemStatusConst.PICKED.getId()),
                rows("SELECT statusId FROM soitem WHERE soId = ? ORDER BY soLineItem", soId).stream().map(r -> r.get("statusId")).toList());
        // the picked goods wait in the Shipping location, committed to the order
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) value(
                "SELECT t.qtyCommitted FROM tag t JOIN product p ON p.partId = t.partId WHERE p.id = ? AND t.locationId = 3", widget.getId())));
        // The lookup returns an Object, hence the cast; the query expects exactly one shipment for
        // the order.
        int shipId = (Integer) value("SELECT id FROM ship WHERE soId = ?", soId);

        // pack: the shipment gets its carton's weight and tracking number
        EVEvent details = ok(MethodConst.GET_SHIP_DETAILS, request -> request.add(ShipModule.KEY_SHIP_ID, shipId));
        // The shipment is read back through the server with its items and cartons, edited locally,
        // and then sent whole to SAVE_SHIP.
        Shipment shipment = details.getObject(ShipModule.KEY_SHIPMENT, Shipment.class);
        assertEquals(2, shipment.getShipItemList().size());
        shipment.setStatus(ShipStatusConst.PACKED.getId());
        // Only the first carton is given a tracking number, weight and freight, which assumes the
        // pick produced at least one carton.
        Carton carton = shipment.getCartons().get(0);
        carton.setTrackingNum("1Z999AA10123456784");
        carton.setFreightWeight(new Quantity(4));
        carton.setFreightAmount(new Money(7.5));
        ok(MethodConst.SAVE_SHIP, request -> request.addObject(ShipModule.KEY_SHIPMENT, shipment));
        assertEquals(ShipStatusConst.PACKED.getId(), value("SELECT statusId FROM ship WHERE id = ?", shipId));
        assertEquals("1Z999AA10123456784", value("SELECT trackingNum FROM shipcarton WHERE shipId = ?", shipId));

        // The ship ids are passed as a list under KeyConst.SHIP_STATUS, so one call can ship
        // several shipments; here there is only one.
        ok(MethodConst.SET_STATUS_SHIPPED, request -> {
            request.addList(KeyConst.SHIP_STATUS, new ArrayList<>(List.of(shipId)));
            request.add(ShipModule.KEY_SHIP_DATE, new Date());
            request.add(ShipModule.KEY_FULFILL_SERVICE_ITEM, Boolean.TRUE);
            request.add(ShipModule.KEY_OVERRIDE_HOLD_STATUS, false);
        });
        assertEquals(ShipStatusConst.SHIPPED.getId(), value("SELECT statusId FROM ship WHERE id = ?", shipId));
        assertEquals(SOStatusConst.FULFILLED.getId(), value("SELECT statusId FROM so WHERE id = ?", soId));
        // Ordering by soLineItem again puts the widget line first, so the widget line's quantity
        // of 3 is checked as fulfilled.
        List<Map<String, Object>> lines = rows("SELECT statusId, qtyFulfilled, totalCost FROM soitem WHERE soId = ? ORDER BY soLineItem", soId);
        assertEquals(SOItemStatusConst.FULFILLED.getId(), lines.get(0).get("statusId"));
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) lines.get(0).get("qtyFulfilled")));
        assertEquals(0, new BigDecimal("9.00").compareTo((BigDecimal) lines.get(0).get("totalCost")));
        // the shipped goods have left the Shipping location; 7 are left in Stock
        assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) value(
                "SELECT SUM(t.qty) FROM tag t JOIN product p ON p.partId = t.partId WHERE p.id = ?", widget.getId())));
        // the invoice waits for the accounting export: one line per shipped line
        assertEquals(0, new BigDecimal("38.50").compareTo((BigDecimal) value(
                "SELECT SUM(i.totalPrice) FROM postsoitem i JOIN postso p ON p.id = i.postSoId WHERE p.soId = ?", soId)));
    }
}
