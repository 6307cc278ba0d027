/*
 * Collects a new vendor's record, main-office address and optional custom fields, then saves them
 * by sending an "updateVendor" request through the EVEManager and waiting for the reply. The
 * constructor seeds a fresh record stamped with the current date and the logged-in user's name,
 * plus a default address. Callers replace the address and custom fields through the setters before
 * calling one of the onFinish methods. Each finish method stores the result of the save, which
 * getID returns, and onFinishInVendor also sends a request to open that vendor in the Edit
 * handler.
 */
package com.peldatec.common.data.vendor;

import com.peldatec.client.common.BaseEVEventHandler;
import com.peldatec.client.common.EVEManager;
import com.peldatec.common.tables.vendor.VendorRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.jdbm.RecordCore;
import com.peldatec.util.KeyConst;
import com.dortevia.factory.FactoryAccounts;
import com.dortevia.fbdata.accounts.Address;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A manager for communicating with the EVNT Events Vendor collection system in a centralized location.
 */

public class NewVendorManager extends BaseEVEventHandler implements MesgConst {

    private EVEManager eveManager;
    private VendorRecord vendorRecord = null;
    private Address address = null;
    private ArrayList customFields = null;
    private JFrame base = null;

    public NewVendorManager(EVEManager eveManager, JFrame base) {
        this.eveManager = eveManager;
        this.base = base;
        // resetData reads the user credentials from eveManager, so the field must be assigned
        // before this call.
        resetData();
    }

    public JFrame getBase() {
        return base;
    }

    public EVEManager getEveManager() {
        return eveManager;
    }

    /**
     * Saves the vendor and opens it in the vendor edit view
     */
    public void onFinishInVendor() {
        // The value stored here is also what getID returns later.
        id = saveVendor();
        try {
            EVEvent event = eveManager.createRequest("Vendor", "getVendorDetails");
            event.getSource().setModule("Vendor");
            event.getSource().setHandler("Edit");
            event.add("vendor ID", id);
            eveManager.send(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the last saveVendor result: 0 before any save or after a failed one, otherwise the id
     * taken from the saved record in the reply.
     */
    private int id = 0;

    public void onFinishInPO() {
        id = saveVendor();
    }


    public void onFinish() {
        id = saveVendor();
    }

    public int getID() {
        return id;
    }


    /**
     * Sends the vendor, its address and custom fields to be saved; returns the vendor id, or 0 on failure
     */
    private int saveVendor() {
        EVEvent event = eveManager.createRequest("Vendor", "updateVendor");

        try {
            event.addObject("vendor", vendorRecord.getCore());
            // The address travels as a one-element list under KeyConst.ADDRESS.
            ArrayList al = new ArrayList();
            al.add(address);
            event.addObject(KeyConst.ADDRESS, al);

            // Custom fields are attached only when the list is non-null and non-empty, so an empty
            // list adds no key to the request.
            if (customFields != null && customFields.size() > 0) {
                event.addObject(KeyConst.CUSTOM_FIELDS, customFields);
            }

            EVEvent temp = eveManager.sendAndWait(event);

            // A reply of message type 201 is handled as a failed save: the user sees an error
            // dialog and 0 is returned.
            if (temp.getMessageType() == 201) {
                JOptionPane.showMessageDialog(
                        base
                        , "Error in Save"
                        , "Error saving this Vendor."
                        , JOptionPane.ERROR_MESSAGE);

                return 0;
            } else {
                // On success the record is rebuilt from the reply's "vendor" core, so later
                // getVendor calls see the saved state, including its id.
                vendorRecord = new VendorRecord((RecordCore) temp.getObject("vendor"));
                return vendorRecord.getID();
            }


        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(
                    base
                    , "Error in Save"
                    , "Error saving this Vendor."
                    , JOptionPane.ERROR_MESSAGE);
        }
        // Reached only after an exception, which is printed and shown to the user.
        return 0;
    }

    public VendorRecord getVendor() {
        return vendorRecord;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public boolean isNameUnique(String vendorName) {
        EVEvent event = eveManager.createRequest("Vendor", "vendorExists");
        try {
            event.add("name", vendorName);
            EVEvent temp = eveManager.sendAndWait(event);

            // A reply without "isUnique" is shown as a communication error; that case and any
            // exception fall through to false, so a name is reported unique only when the server
            // says so.
            if (temp.contains("isUnique")) {
                return temp.getBoolean("isUnique");
            } else {
                JOptionPane.showMessageDialog(
                        base
                        , "Communication Error"  //mesg
                        , "Error checking vendor name."  //header
                        , JOptionPane.ERROR_MESSAGE
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;


    }

    public void setCustomFields(ArrayList customFields) {
        this.customFields = customFields;
    }


    private void resetData() {
        vendorRecord = new VendorRecord();
        vendorRecord.setDateEntered(new Date());
        vendorRecord.setLastChangedUser(eveManager.getUserCredentials().getUsername());

        // The address starts as the default main-office entry, and setAddress replaces it as a
        // whole.
        address = FactoryAccounts.createAddress();
        address.setType(AddressTypeConst.MAIN_OFFICE);
        address.setDefaultFlag(true);
    }
    
}
