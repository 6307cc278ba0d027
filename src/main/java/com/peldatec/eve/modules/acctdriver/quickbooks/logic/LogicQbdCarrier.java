/*
 * Makes sure a ship method with a given name exists in QuickBooks. Empty names are rejected, names
 * already in the shared cache are skipped, and any other name is sent as one add request through
 * the connection manager and then recorded in the cache.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks.logic;

import com.peldatec.common.data.accounting.QBCache;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.util.Util;
import com.dortevia.qb.NexusConnectionManager;
import com.dortevia.qbfc.jibx.QBXML;
import com.dortevia.qbfc.jibx.QBXMLMsgsRq;
import com.dortevia.qbfc.jibx.shipmethod.ShipMethodAdd;
import com.dortevia.qbfc.jibx.shipmethod.ShipMethodAddRq;
import com.dortevia.util.logging.AccountingLogger;

public class LogicQbdCarrier {

    private NexusConnectionManager nexus;

    private QBCache qbCache;

    public LogicQbdCarrier(NexusConnectionManager nexus, QBCache qbCache) {
        this.nexus = nexus;
        this.qbCache = qbCache;
    }

    public void ensureCarrierExists(String shipMethod) throws FBException {
        AccountingLogger.debug("Checking ship method - " + shipMethod);
        if (Util.isEmpty(shipMethod)) {
            throw new FBException("Fishbowl was asked to create a Ship Method in QuickBooks using an empty name.");
        }

        // A cached name counts as already present in QuickBooks, so no request is sent for it.
        if (qbCache.getCachedShipMethod().contains(shipMethod)) {
            return;
        }

        ShipMethodAddRq shipMethodAddRq = new ShipMethodAddRq();
        QBXML request = new QBXML(shipMethodAddRq, QBXMLMsgsRq.OnError.STOP_ON_ERROR);

        ShipMethodAdd shipMethodAdd = new ShipMethodAdd();
        shipMethodAddRq.setShipMethodAdd(shipMethodAdd);
        shipMethodAdd.setName(shipMethod);
        shipMethodAdd.setIsActive(true);

        nexus.send(request);

        // This line runs only after send returns, so a failing send leaves the name uncached and
        // the next call tries again.
        qbCache.getCachedShipMethod().add(shipMethod);
    }
}
