/*
 * Stand-in for the program's connection to the UPS web services (access license, registration,
 * account management, rating, shipping and voiding), which cannot be reached from here. Every
 * request is recorded and refused as not available.
 */
package com.dortevia.integration.ups;

import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpsConnection {

    public static final String NOT_AVAILABLE = "UPS is not available.";

    private static final List<Object> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    /**
     * @param accessLicenseNumber the company's UPS access license number; empty before the
     *                            license is accepted
     * @param userId              the company's UPS user; empty before registration
     * @param password            the user's password
     */
    public UpsConnection(String accessLicenseNumber, String userId, String password) {
    }

    /**
     * @return the text of the access license agreement the company must accept
     */
    public String getAccessLicenseAgreement() {
        throw refuse("license agreement");
    }

    /**
     * @return the access license number UPS gives for the accepted agreement
     */
    public String requestAccessLicense(AccessLicenseRequest request) {
        throw refuse(request);
    }

    public void register(RegisterRequest request) {
        throw refuse(request);
    }

    public void manageAccount(ManageAccountRequest request) {
        throw refuse(request);
    }

    public List<RatedShipment> rate(Shipper shipper, UpsShipment shipment) {
        REQUESTS.add(shipper);
        throw refuse(shipment);
    }

    public ShipmentConfirmResponse shipConfirm(Shipper shipper, UpsShipment shipment, CreditCard creditCard) {
        REQUESTS.add(shipper);
        throw refuse(shipment);
    }

    public ShipmentAcceptResponse shipAccept(String shipmentDigest) {
        throw refuse("accept " + shipmentDigest);
    }

    public void voidShipment(String shipmentIdentificationNumber) {
        throw refuse("void " + shipmentIdentificationNumber);
    }

    private static ExceptionMainFree refuse(Object request) {
        REQUESTS.add(request);
        return new ExceptionMainFree(CodeObjectConst.SHIP, CodeErrorConst.FREE_MESSAGE, NOT_AVAILABLE);
    }

    /**
     * @return the requests made so far, oldest first
     */
    public static List<Object> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }
}
