/*
 * Serializable bean describing one UPS shipment: the service code and its description, the
 * destination as a UpsAddress, the cartons and a return service code. Plain getters and setters
 * with no checks; a return shipment is told apart from an outbound one by returnServiceCode being
 * set.
 */
package com.dortevia.integration.ups;

import com.dortevia.fbo.shipping.Carton;

import java.io.Serializable;
import java.util.List;

/**
 * A shipment as UPS rates and ships it: the service, the destination and the cartons. A return\nshipment also names the UPS return service.
 */
public class UpsShipment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The UPS code of the service, e.g. 03 for Ground.
     */
    private String serviceCode;
    private String serviceDescription;
    private UpsAddress shipTo;
    private List<Carton> cartons;
    /**
     * The UPS code of the return service; empty for an outbound shipment.
     */
    private String returnServiceCode;
    private String description;

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(String serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public UpsAddress getShipTo() {
        return shipTo;
    }

    public void setShipTo(UpsAddress shipTo) {
        this.shipTo = shipTo;
    }

    public List<Carton> getCartons() {
        return cartons;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show in the
     * shipment; serializing the shipment needs the list and each Carton in it to be serializable.
     */
    public void setCartons(List<Carton> cartons) {
        this.cartons = cartons;
    }

    public String getReturnServiceCode() {
        return returnServiceCode;
    }

    public void setReturnServiceCode(String returnServiceCode) {
        this.returnServiceCode = returnServiceCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
