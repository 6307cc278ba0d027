/*
 * Exercises the shipping handlers against real orders built with SalesData helpers. @BeforeAll
 * makes one customer and two products shared by every test, and pickedOrder saves an order twice,
 * first with false and then with true, and picks it, which leaves one shipment to find, pack,
 * ship, correct and void. ok and call send handler requests, and value reads single database
 * values, so each step's status is checked in the tables and not only in the replies.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Quantity;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.shipping.CartonTypeFpo;
import com.dortevia.fbdata.shipping.PackageTypeFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbdata.warehouse.ShipSearch;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.fbo.impl.shipping.ShipNowOrder;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemStatusConst;
import com.dortevia.sdk.constants.SOStatusConst;
import com.dortevia.sdk.constants.ShipStatusConst;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.SalesData.call;
import static com.peldatec.eve.modules.SalesData.ok;
import static com.peldatec.eve.modules.SalesData.unique;
import static com.peldatec.eve.modules.SalesData.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Shipping (job 7.44) and carrier tracking links (job 12.4) through ShipModule as the shipping
 * screens call it.
 */
class ShipModuleTest {

    private static CustomerFpo customer;
    private static ProductFpo widget;
    private static ProductFpo bolt;

    @BeforeAll
    static void records() throws Exception {
        customer = SalesData.customer(unique("Ship Customer "));
        widget = SalesData.stockedProduct(unique("SW"), 15.00, 20);
        bolt = SalesData.stockedProduct(unique("SB"), 2.00, 50);
    }

    @Test
    void shipmentIsFoundAndShippedByOrderWithItsTrackingLink() throws Exception {
        // One order with two lines, 2 widgets and 5 bolts, picked but not yet shipped.
        int soId = pickedOrder(widget, 2, bolt, 5);
        String orderNum = (String) value("SELECT num FROM so WHERE id = ?", soId);

        List<ShipSearch> found = ok(MethodConst.GET_SHIP_LIST, request -> {
            request.add(KeyConst.ORDER_NUM, orderNum);
            request.add(KeyConst.RECORD_COUNT, 50);
        }).getList(KeyConst.SEARCH_RESULTS, ShipSearch.class);
        // the number filter matches any part of the numbers of every order type: other orders may come too
        assertEquals(1, found.stream().filter(shipSearch -> orderNum.equals(shipSearch.getOrderNum())).count());
        // The order's id together with order type id 20 finds its shipment; a picked but unshipped
        // order's shipment is ENTERED.
        ShipFpo ship = ok(MethodConst.GET_SHIP_DETAILS_FOR_ORDER, request -> {
            request.add(ShipModule.KEY_ORDER_ID, soId);
            request.add(ShipModule.KEY_ORDER_TYPE_ID, 20);
        }).getObject(ShipModule.KEY_SHIP_RECORD, ShipFpo.class);
        assertEquals(ShipStatusConst.ENTERED.getId(), ship.getStatusId());

        // KEY_SHIP_ITEMS is sent as a list holding 1, and the same key in the reply carries the
        // ship-now orders, which must include this shipment.
        List<ShipNowOrder> shipNow = ok(MethodConst.SHIP_NOW_LIST, request -> request.addList(ShipModule.KEY_SHIP_ITEMS, new ArrayList<>(List.of(1))))
                .getList(ShipModule.KEY_SHIP_ITEMS, ShipNowOrder.class);
        assertTrue(shipNow.stream().anyMatch(order -> order.getShipId() == ship.getId()));

        // the carton's tracking number, then ship all the order's shipments at once
        Shipment shipment = ok(MethodConst.GET_SHIP_DETAILS, request -> request.add(ShipModule.KEY_SHIP_ID, ship.getId()))
                .getObject(ShipModule.KEY_SHIPMENT, Shipment.class);
        // The tracking number is set on the first carton and saved before shipping, so that the
        // shipped widget line later reports it.
        shipment.getCartons().get(0).setTrackingNum("1Z12345E0205271688");
        ok(MethodConst.SAVE_SHIP, request -> request.addObject(ShipModule.KEY_SHIPMENT, shipment));
        // Shipping by order ships all of the order's shipments on the given date; with its only
        // shipment shipped, the order becomes FULFILLED.
        ok(MethodConst.SHIP_BY_ORDER, request -> {
            request.add(ShipModule.KEY_ORDER_ID, soId);
            request.add(ShipModule.KEY_ORDER_TYPE_ID, 20);
            request.add(ShipModule.KEY_SHIP_DATE, new Date());
        });
        assertEquals(ShipStatusConst.SHIPPED.getId(), value("SELECT statusId FROM ship WHERE id = ?", ship.getId()));
        assertEquals(SOStatusConst.FULFILLED.getId(), value("SELECT statusId FROM so WHERE id = ?", soId));

        int widgetLine = (Integer) value("SELECT id FROM soitem WHERE soId = ? AND productId = ?", soId, widget.getId());
        // The reply holds a raw ArrayList of String arrays, hence the unchecked cast: element [0]
        // is the carrier name "Will Call" and element [1] is the tracking number.
        @SuppressWarnings("unchecked")
        ArrayList<String[]> tracks = ok(MethodConst.GET_SO_ITEM_SHIP_TRACK, request -> request.add(KeyConst.SO_ITEM_ID, widgetLine))
                .getObject(SOModule.KEY_TRACK_NUMBERS, ArrayList.class);
        assertEquals(1, tracks.size());
        assertEquals("Will Call", tracks.get(0)[0]);
        assertEquals("1Z12345E0205271688", tracks.get(0)[1]);
        // The link builder is given the list of numbers; the checks confirm it counts one number
        // and puts it in the first numbered query parameter.
        String link = LogicShipping.getTrackingUrlUps(List.of(tracks.get(0)[1]));
        assertTrue(link.contains("tracknums_displayed=1") && link.contains("InquiryNumber1=1Z12345E0205271688"), link);
        // call is used instead of ok so that the reply for line id 0, which matches no line, can
        // be checked for message type 201.
        assertEquals(201, call(MethodConst.GET_SO_ITEM_SHIP_TRACK, request -> request.add(KeyConst.SO_ITEM_ID, 0)).getMessageType());
    }

    @Test
    void shipmentIsPackedShippedCorrectedAndVoided() throws Exception {
        // One line of 3 widgets, so the order has a single shipment, which is looked up by the
        // order's id.
        int soId = pickedOrder(widget, 3);
        int shipId = (Integer) value("SELECT id FROM ship WHERE soId = ?", soId);
        // packed from the list of shipments, and unpacked again by voiding
        ok(MethodConst.SAVE_SHIPMENTS, request -> request.addList(ShipModule.KEY_SHIP_ID, new ArrayList<>(List.of(shipId))));
        assertEquals(ShipStatusConst.PACKED.getId(), value("SELECT statusId FROM ship WHERE id = ?", shipId));
        ok(MethodConst.VOID_SHIPMENT, request -> request.add(ShipModule.KEY_SHIP_ID, shipId));
        assertEquals(ShipStatusConst.ENTERED.getId(), value("SELECT statusId FROM ship WHERE id = ?", shipId));

        // SET_STATUS_SHIPPED takes the ship ids under SHIP_STATUS and ships them on the given
        // date.
        ok(MethodConst.SET_STATUS_SHIPPED, request -> {
            request.addList(KeyConst.SHIP_STATUS, new ArrayList<>(List.of(shipId)));
            request.add(ShipModule.KEY_SHIP_DATE, new Date());
        });
        // On-hand quantity after shipping, summed over every tag of the widget's part; the 3
        // shipped units are not included in it.
        BigDecimal onHand = (BigDecimal) value("SELECT SUM(t.qty) FROM tag t JOIN product p ON p.partId = t.partId WHERE p.id = ?", widget.getId());

        // the administrator holds the right to correct a shipped carton's tracking number
        Shipment shipped = ok(MethodConst.GET_SHIP_DETAILS, request -> request.add(ShipModule.KEY_SHIP_ID, shipId))
                .getObject(ShipModule.KEY_SHIPMENT, Shipment.class);
        // Changing a carton's tracking number after the shipment has shipped is saved, and the
        // status stays SHIPPED.
        shipped.getCartons().get(0).setTrackingNum("9400100000000000000000");
        ok(MethodConst.SAVE_SHIP, request -> request.addObject(ShipModule.KEY_SHIPMENT, shipped));
        assertEquals("9400100000000000000000", value("SELECT trackingNum FROM shipcarton WHERE shipId = ?", shipId));
        assertEquals(ShipStatusConst.SHIPPED.getId(), value("SELECT statusId FROM ship WHERE id = ?", shipId));

        // Voiding a shipped shipment returns it to ENTERED and its line to PICKED.
        ok(MethodConst.VOID_SHIPMENT, request -> request.add(ShipModule.KEY_SHIP_ID, shipId));
        assertEquals(ShipStatusConst.ENTERED.getId(), value("SELECT statusId FROM ship WHERE id = ?", shipId));
        assertEquals(SOItemStatusConst.PICKED.getId(), value("SELECT statusId FROM soitem WHERE soId = ?", soId));
        // the goods are back in the Shipping location and the invoice line is gone
        assertEquals(0, onHand.add(new BigDecimal(3)).compareTo((BigDecimal) value(
                "SELECT SUM(t.qty) FROM tag t JOIN product p ON p.partId = t.partId WHERE p.id = ?", widget.getId())));
        // COUNT(*) comes back from JDBC as a Long, hence 0L; no invoice line may still refer to
        // this shipment's items.
        assertEquals(0L, value("SELECT COUNT(*) FROM postsoitem i JOIN shipitem s ON s.id = i.shipItemId WHERE s.shipId = ?", shipId));
    }

    @Test
    void freightLinesAreFulfilledWithoutAShipment() throws Exception {
        // A product of the SHIPPING part type stands for a freight line, which has nothing to pick
        // or pack.
        ProductFpo freight = SalesData.product(unique("FR"), 12.50, PartTypeConst.SHIPPING);
        // Saved with false and then true, as pickedOrder does, but never picked.
        int soId = SalesData.save(SalesData.save(SalesData.order(customer, freight, 1), false), true).getSoFpo().getId();
        // FULFILL_SHIPPING fulfils the freight line directly, and because it is the order's only
        // line the order becomes FULFILLED as well.
        ok(MethodConst.FULFILL_SHIPPING, request -> {
            request.add(ShipModule.KEY_ORDER_ID, soId);
            request.add(ShipModule.KEY_ORDER_TYPE_ID, 20);
            request.add(ShipModule.KEY_SHIP_DATE, new Date());
        });
        assertEquals(SOItemStatusConst.FULFILLED.getId(), value("SELECT statusId FROM soitem WHERE soId = ?", soId));
        assertEquals(SOStatusConst.FULFILLED.getId(), value("SELECT statusId FROM so WHERE id = ?", soId));
    }

    @Test
    void packagesCartonTypesAndShipFromAddress() throws Exception {
        List<PackageTypeFpo> packages = ok(MethodConst.GET_PACKAGE_TYPES, request -> { }).getList(KeyConst.PACKAGE_TYPES, PackageTypeFpo.class);
        assertTrue(packages.stream().anyMatch(p -> "Package".equals(p.getName())));
        // The package code "02" must resolve to the type named Package, which the list above is
        // checked to contain.
        assertEquals("Package", ok(MethodConst.GET_SELECTED_PACKAGE_TYPE_BY_ID, request -> request.add(KeyConst.PACKAGE_TYPE_CODE, "02"))
                .getObject(KeyConst.PACKAGE_TYPE_FULL, PackageTypeFpo.class).getName());
        ok(MethodConst.GET_DCIS_TYPES, request -> { });

        CartonTypeFpo carton = new CartonTypeFpo();
        carton.setName(unique("Box "));
        carton.setLen(new Quantity(12));
        carton.setWidth(new Quantity(10));
        carton.setHeight(new Quantity(8));
        carton.setSizeUOM("in");
        // The reply returns the carton with its new id, which is then used to find it in the list
        // and to delete it.
        CartonTypeFpo saved = ok(MethodConst.SAVE_CARTON_TYPE, request -> request.addObject(KeyConst.CARTON_TYPE, carton))
                .getObject(KeyConst.CARTON_TYPE, CartonTypeFpo.class);
        assertTrue(ok(MethodConst.GET_CARTON_TYPE_LIST, request -> { }).getList(KeyConst.CARTON_TYPE_LIST, CartonTypeFpo.class)
                .stream().anyMatch(c -> c.getId() == saved.getId()));
        ok(MethodConst.DELETE_CARTON_TYPE, request -> request.add(KeyConst.ID, saved.getId()));
        assertEquals(0L, value("SELECT COUNT(*) FROM cartontype WHERE id = ?", saved.getId()));

        // For the location Main, the ship-from address is named Main Office and the country code
        // is US, taken from the fixture's company data.
        AddressFpo from = ok(MethodConst.GET_SHIP_FROM_ADDRESS, request -> request.add(KeyConst.LOCATION, "Main"))
                .getObject(KeyConst.ADDRESS, AddressFpo.class);
        assertEquals("Main Office", from.getName());
        assertEquals("US", ok(MethodConst.GET_COUNTRY_CODE, request -> request.add(KeyConst.LOCATION, "Main")).getString(KeyConst.COUNTRY_ID));
    }

    /**
     * The arguments alternate product and quantity, as SalesData.order takes them; the order is
     * saved with false and then true, picked, and its id returned.
     */
    private static int pickedOrder(Object... productsAndQtys) throws Exception {
        int soId = SalesData.save(SalesData.save(SalesData.order(customer, productsAndQtys), false), true).getSoFpo().getId();
        SalesData.pickOrder(soId);
        return soId;
    }
}
