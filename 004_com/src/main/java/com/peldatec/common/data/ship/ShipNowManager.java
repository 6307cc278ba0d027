/*
 * Drives a ship-now step in a fixed call order. setCarrierIDs asks the "Shipping" service for
 * shipments that use those carriers and stores the rows. setShipmentIDs records which shipment IDs
 * to ship and can build email rows from the stored shipments. onFinish then sends the IDs, ship
 * date and flags in a setStatusShipped request and pairs each returned message with its shipment.
 * getCarriers supplies check-box rows for choosing carriers. setCarrierIDs must run before
 * setShipmentIDs with emails and before onFinish, because both read the stored shipment rows.
 */
package com.peldatec.common.data.ship;

import com.peldatec.client.common.BaseEVEventHandler;
import com.peldatec.client.common.EVEManager;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.CarrierModule;
import com.jdc.components.ListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>Title: ShipNowManager.java</p> <p>Description: Loads the shipments to ship now and marks them shipped</p>
 */

public class ShipNowManager extends BaseEVEventHandler implements MesgConst
{
    private EVEManager manager;

    public ShipNowManager(EVEManager eveManager)
    {
        this.manager = eveManager;
        // The returned list is thrown away here; getCarriers requests it again each time.
        manager.getLists().getFullList(CarrierModule.SOURCE_ITEM_LIST);
    }

    /**
     * ArrayList of carriers
     * @return  The list of carriers
     */
    public ArrayList getCarriers()
    {

        ArrayList ar = manager.getLists().getFullList(CarrierModule.SOURCE_ITEM_LIST);
        ArrayList ret = new ArrayList();
        if (ar != null)
        {
            Iterator i = ar.iterator();

            while (i.hasNext())
            {

                ListItem data = (ListItem) i.next();
                // Each carrier row is {unchecked flag, display value, ID}, so a table can show the
                // carriers with check boxes.
                Object[] row = new Object[]{Boolean.FALSE, data.getValue(), data.getID()};
                ret.add(row);
            }

        }
        return ret;
    }

    private boolean overrideHoldStatus = false;
    private ArrayList shipIDs;
    private ArrayList emailData = new ArrayList();
    private ArrayList<Object[]> shipmentData;
    private ArrayList carrierIDs;
    private Date shipDate;

    private void getShipments()
    {
        try
        {
            EVEvent event = manager.createRequest("Shipping", "getShipNowList");
            event.addObject("ship items", carrierIDs);
            event = manager.sendAndWait(event);
            // If the request throws, the exception is only printed and shipmentData keeps its
            // earlier value, which is null on the first call.
            shipmentData = (ArrayList) event.getObject("ship items");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void getEmails()
    {
        ArrayList shipmentData = getShipmentData();
        ArrayList<Object[]> emails = new ArrayList<Object[]>();

        for (Object o : shipmentData) {
            Object[] data = (Object[]) o;

            // Only rows whose column 0 flag is true are considered; column 8 holds the customer
            // ID.
            if (!(Boolean) data[0])
                continue;

            int customerID = (Integer) data[8];
            // A customer ID below 1 means no customer, so no email row is produced.
            if (customerID < 1)
                continue;

            EVEvent event = manager.createRequest("Util Module", "getEmailDefault");
            event.add("customerID", customerID);
            // Numbers starting with "SO" request email type 20; all others request type 30.
            if (data[1].toString().startsWith("SO")) {
                event.add("emailType", 20);
            }
            else {
                event.add("emailType", 30);
            }

            EVEvent response = manager.sendAndWait(event);
            String name = (String) response.get("emailName");
            String emailAddress = (String) response.get("emailAddress");
            Boolean sendFlag;
            // The send flag starts true only when a non-blank address came back, so an empty or
            // whitespace-only address leaves the email unchecked.
            if (emailAddress != null && emailAddress.trim().length() > 0) {
                sendFlag = Boolean.TRUE;
            }
            else {
                sendFlag = Boolean.FALSE;
            }
            // Email row layout: {send flag, shipment columns 1 and 2, recipient name, address,
            // shipment ID from column 7}.
            Object[] row = new Object[]{sendFlag, data[1], data[2], name, emailAddress, data[7]};
            emails.add(row);
        }
        // The whole email list is replaced, so rows from an earlier call are dropped.
        emailData = emails;
    }

    /**
     * ArrayList of Integers
     * @param shipIDs   Set the ArrayList of IDs to be shipped.
     */
    public void setShipmentIDs(ArrayList shipIDs, boolean sendEmails)
    {
        this.shipIDs = shipIDs;
        if (sendEmails) {
            // getEmails reads the shipment rows loaded by setCarrierIDs and fails if that has not
            // run yet.
            getEmails();
        }
    }

    /**
     * Get all the shipments
     * @return Return the shipmentData
     */
    public ArrayList<Object[]> getShipmentData()
    {
        return shipmentData;
    }

    public ArrayList getEmailData()
    {
        return emailData;
    }

    public void setEmailData(ArrayList emailData)
    {
        this.emailData = emailData;
    }

    /**
     *
     * @return Return the carrierIDs
     */
    public ArrayList getCarrierIDs()
    {
        return carrierIDs;
    }

    /**
     *
     * @param carrierIDs Set the carrierIDs and get a list of shipments using
     * these carriers
     */
    public void setCarrierIDs(ArrayList carrierIDs)
    {
        this.carrierIDs = carrierIDs;
        getShipments();
    }

    public Date getShipDate()
    {
        return shipDate;
    }

    public void setShipDate(Date shipDate)
    {
        this.shipDate = shipDate;
    }

    /**
     * @return the overrideHoldStatus
     */
    public boolean isOverrideHoldStatus()
    {
        return overrideHoldStatus;
    }

    /**
     * @param overrideHoldStatus the boolean to set
     */
    public void setOverrideHoldStatus(boolean overrideHoldStatus)
    {
        this.overrideHoldStatus = overrideHoldStatus;
    }

    public ArrayList onFinish(boolean doServiceItems)
    {

        ArrayList<Object[]> ret = new ArrayList<Object[]>();
        HashMap hm = null;
        try
        {
            EVEvent event = manager.createRequest("Shipping", "setStatusShipped");
            event.addObject("ShipStatus", shipIDs);
            event.add("ShipDate", shipDate);
            event.add("Fulfill Service Items", Boolean.valueOf(doServiceItems));
            event.add("Override Hold Status", overrideHoldStatus);
            EVEvent response = manager.sendAndWait(event);
            // On a service error the result is a one-element list holding the error message String
            // rather than Object[] rows, so callers must tell the two shapes apart.
            if (response.isMessageException())
            {
                String msg = response.getString("errorMessage");
                ArrayList<String> errors = new ArrayList<String>();
                errors.add(msg);
                return errors;
            }

            hm = (HashMap) response.getObject("ship items");
        }
        catch (Exception e)
        {
            e.printStackTrace();

        }
        // The map is null when the request threw or the response had no "ship items" entry; in
        // that case an empty list is returned.
        if (hm == null)
        {
            return ret;
        }


        Iterator it = shipIDs.iterator();
        while (it.hasNext())
        {
            Integer i = (Integer) it.next();
            // For each ship ID, a linear search finds the shipment row whose column 7 holds that
            // ID. If no row matches, ids ends equal to the size and the get below throws, so every
            // ship ID must appear in shipmentData.
            if (shipmentData.size() > 0)
            {
                int ids = 0;
                while (ids < shipmentData.size())
                {
                    Object[] o = (Object[]) shipmentData.get(ids);
                    if (((Integer) o[7]).intValue() == i.intValue())
                    {
                        break;
                    }
                    else
                    {
                        ids++;
                    }
                }
                // Result row: {message the service returned for this ID, shipment columns 3 and
                // 5}.
                Object[] row = new Object[]{(String) hm.get(i), shipmentData.get(ids)[3], shipmentData.get(ids)[5]};
                ret.add(row);
            }

        }

        return ret;

    }

    public EVEManager getManager()
    {
        return manager;
    }
}
