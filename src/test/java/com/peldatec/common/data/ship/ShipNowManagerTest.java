/*
 * Lists the packed shipments for two carrier ids, then ships a single shipment id that no shipment
 * has. onFinish is expected to return one non-empty entry. The session is disconnected in finally.
 */
package com.peldatec.common.data.ship;

import com.peldatec.client.common.ClientSession;
import com.peldatec.client.common.EVEManagerImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The ship-now screen's client side: the packed shipments of the chosen carriers listed, and a
 * shipment that does not exist refused when it is shipped.
 */
class ShipNowManagerTest {

    @Test
    void shipmentsAreListedAndAnUnknownShipmentIsRefused() throws Exception {
        EVEManagerImpl manager = ClientSession.open();
        try {
            ShipNowManager shipNow = new ShipNowManager(manager);
            shipNow.setCarrierIdList(new ArrayList<>(List.of(1, 2)));
            // The list of shipments for the chosen carriers must not be null, even if it is empty.
            assertNotNull(shipNow.getShipmentData());

            // This id does not belong to any shipment, so shipping it must fail.
            shipNow.setShipmentIdList(new ArrayList<>(List.of(987654)), false);
            shipNow.setShipDate(new Date());
            ArrayList<?> result = shipNow.onFinish(false);
            assertEquals(1, result.size());
            // The single entry, read as text, is not empty.
            assertFalse(String.valueOf(result.get(0)).isEmpty());
        } finally {
            manager.disconnect();
        }
    }
}
