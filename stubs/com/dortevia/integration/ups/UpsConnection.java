/*
 * Stand-in for the UPS web services (access license, registration, account management, rating,
 * shipping and voiding), which cannot be reached from here. It keeps what it is sent: the license
 * requests, the users registered, their shipper accounts and the shipments confirmed, accepted and
 * voided. A rate is worked out from the service and the cartons sent, with the charges it holds
 * per service (a base charge per package and a charge per billed pound, a package billing at least
 * one pound); an accepted shipment gets a shipment number and, per carton, a tracking number and
 * an EPL label; a void drops the shipment. Shipments billed to a card are declined.
 */
package com.dortevia.integration.ups;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.dortevia.fbo.shipping.Carton;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class UpsConnection {

    /** The services offered: name, base charge per package, charge per pound, days to deliver. */
    private static final Map<String, Object[]> SERVICES = new LinkedHashMap<>();
    static {
        // The charges are fixed per service and ignore origin, destination and package size, where
        // UPS rates by zone and by dimensional weight. Example for Ground with cartons of 2.3 and
        // 0.4 pounds: billed weights are 3 and 1, so 4 pounds, and the charge is 6 × 2 + 0.75 × 4
        // = 15.00.
        SERVICES.put("01", new Object[] {"Next Day Air", 18.0, 2.5, "1"});
        SERVICES.put("02", new Object[] {"2nd Day Air", 11.0, 1.5, "2"});
        SERVICES.put("03", new Object[] {"Ground", 6.0, 0.75, null});
        SERVICES.put("12", new Object[] {"3 Day Select", 9.0, 1.0, "3"});
    }

    private static final String AGREEMENT = "UPS Access License Agreement. The licensee may use the UPS"
            + " rating, shipping and voiding services for its own shipments only.";

    private static final List<Object> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, RegisterRequest> USERS = new HashMap<>();
    private static final Map<String, Confirmed> CONFIRMED = new HashMap<>();
    private static final Map<String, UpsShipment> SHIPPED = new HashMap<>();

    /** A confirmed shipment and the start of its packages' tracking numbers. */
    private record Confirmed(UpsShipment shipment, String trackingPrefix) {
    }
    private static final AtomicInteger NUMBERS = new AtomicInteger();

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
        return AGREEMENT;
    }

    /**
     * @return the access license number given for the accepted agreement
     */
    public String requestAccessLicense(AccessLicenseRequest request) {
        REQUESTS.add(request);
        if (!AGREEMENT.equals(request.getAccessLicenseText())) {
            throw refuse("The access license agreement was not accepted.");
        }
        return "AL" + NUMBERS.incrementAndGet();
    }

    public void register(RegisterRequest request) {
        REQUESTS.add(request);
        synchronized (USERS) {
            if (USERS.putIfAbsent(request.getUserName().toLowerCase(), request) != null) {
                throw refuse("The user name " + request.getUserName() + " is already registered.");
            }
        }
    }

    public void manageAccount(ManageAccountRequest request) {
        // The account request is only recorded; nothing in it is checked or kept, so no shipper
        // account is added or changed.
        REQUESTS.add(request);
    }

    public List<RatedShipment> rate(Shipper shipper, UpsShipment shipment) {
        REQUESTS.add(shipper);
        REQUESTS.add(shipment);
        List<RatedShipment> rates = new ArrayList<>();
        for (String code : SERVICES.keySet()) {
            if (shipment.getServiceCode() == null || shipment.getServiceCode().equals(code)) {
                RatedShipment rate = new RatedShipment();
                rate.setServiceCode(code);
                rate.setServiceDescription((String) SERVICES.get(code)[0]);
                rate.setBillingWeight(billingWeight(shipment));
                rate.setTotalCharges(charges(code, shipment));
                rate.setCurrencyCode("USD");
                rate.setGuaranteedDaysToDelivery((String) SERVICES.get(code)[3]);
                rates.add(rate);
            }
        }
        if (rates.isEmpty()) {
            throw refuse("UPS offers no service " + shipment.getServiceCode() + ".");
        }
        return rates;
    }

    public ShipmentConfirmResponse shipConfirm(Shipper shipper, UpsShipment shipment, CreditCard creditCard) {
        REQUESTS.add(shipper);
        REQUESTS.add(shipment);
        if (creditCard != null) {
            throw refuse("The card was declined.");
        }
        if (!SERVICES.containsKey(shipment.getServiceCode())) {
            throw refuse("UPS offers no service " + shipment.getServiceCode() + ".");
        }
        // the shipper's number, the service and a number made for the shipment
        String trackingPrefix = String.format("1Z%6s%s%07d", shipper.getShipperNumber(), shipment.getServiceCode(),
                NUMBERS.incrementAndGet()).replace(' ', '0');
        ShipmentConfirmResponse response = new ShipmentConfirmResponse();
        response.setShipmentDigest("D" + NUMBERS.incrementAndGet());
        response.setShipmentIdentificationNumber(trackingPrefix + "0");
        response.setTotalCharges(charges(shipment.getServiceCode(), shipment));
        response.setCurrencyCode("USD");
        response.setBillingWeight(billingWeight(shipment));
        synchronized (CONFIRMED) {
            CONFIRMED.put(response.getShipmentDigest(), new Confirmed(shipment, trackingPrefix));
        }
        return response;
    }

    public ShipmentAcceptResponse shipAccept(String shipmentDigest) {
        REQUESTS.add("accept " + shipmentDigest);
        Confirmed confirmed;
        synchronized (CONFIRMED) {
            confirmed = CONFIRMED.remove(shipmentDigest);
        }
        if (confirmed == null) {
            throw refuse("No confirmed shipment has the digest " + shipmentDigest + ".");
        }
        UpsShipment shipment = confirmed.shipment();
        ShipmentAcceptResponse response = new ShipmentAcceptResponse();
        response.setTotalCharges(charges(shipment.getServiceCode(), shipment));
        for (int i = 0; i < packageCount(shipment); i++) {
            ShipmentAcceptResponse.PackageResult result = new ShipmentAcceptResponse.PackageResult();
            result.setTrackingNumber(confirmed.trackingPrefix() + i);
            String label = "N\nA50,50,0,4,1,1,N,\"" + shipment.getShipTo().getName() + "\"\nA50,100,0,4,1,1,N,\""
                    + shipment.getShipTo().getCity() + " " + shipment.getShipTo().getPostalCode() + "\"\nB50,150,0,1,2,6,100,B,\""
                    + result.getTrackingNumber() + "\"\nP1\n";
            result.setLabelImage(Base64.getEncoder().encodeToString(label.getBytes(StandardCharsets.UTF_8)));
            result.setLabelImageFormat("EPL");
            response.getPackageResults().add(result);
        }
        response.setShipmentIdentificationNumber(response.getPackageResults().get(0).getTrackingNumber());
        synchronized (SHIPPED) {
            SHIPPED.put(response.getShipmentIdentificationNumber(), shipment);
        }
        return response;
    }

    public void voidShipment(String shipmentIdentificationNumber) {
        REQUESTS.add("void " + shipmentIdentificationNumber);
        synchronized (SHIPPED) {
            if (SHIPPED.remove(shipmentIdentificationNumber) == null) {
                throw refuse("No shipment " + shipmentIdentificationNumber + " can be voided.");
            }
        }
    }

    private static int packageCount(UpsShipment shipment) {
        return shipment.getCartons() == null || shipment.getCartons().isEmpty() ? 1 : shipment.getCartons().size();
    }

    /** Each package bills at its weight rounded up to the next pound, and at least one pound. */
    private static List<Integer> packageWeights(UpsShipment shipment) {
        List<Integer> weights = new ArrayList<>();
        for (int i = 0; i < packageCount(shipment); i++) {
            Carton carton = shipment.getCartons() == null || shipment.getCartons().isEmpty() ? null : shipment.getCartons().get(i);
            Quantity weight = carton == null || carton.getFreightWeight() == null ? Quantity.ZERO : carton.getFreightWeight();
            weights.add(Math.max(1, (int) Math.ceil(weight.doubleValue())));
        }
        return weights;
    }

    private static Quantity billingWeight(UpsShipment shipment) {
        return new Quantity(packageWeights(shipment).stream().mapToInt(Integer::intValue).sum());
    }

    private static Money charges(String serviceCode, UpsShipment shipment) {
        Object[] service = SERVICES.get(serviceCode);
        return new Money((Double) service[1] * packageCount(shipment)
                + (Double) service[2] * billingWeight(shipment).doubleValue());
    }

    private static ExceptionMainFree refuse(String message) {
        return new ExceptionMainFree(CodeObjectConst.SHIP, CodeErrorConst.FREE_MESSAGE, message);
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
