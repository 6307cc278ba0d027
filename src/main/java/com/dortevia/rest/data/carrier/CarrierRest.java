/*
 * Extends the id and name reference with a service id, so one object names both the carrier and
 * its chosen service.
 */
package com.dortevia.rest.data.carrier;

import com.dortevia.rest.data.common.ReferenceObjectRest;

/**
 * The carrier of an order and, when one is chosen, the carrier's service (0 for none).
 */
public class CarrierRest extends ReferenceObjectRest {

    private static final long serialVersionUID = 1L;

    /**
     * An int, so an unset service reads as 0, the value that means none.
     */
    private int serviceId;

    public CarrierRest() {
    }

    public CarrierRest(int id, String name, int serviceId) {
        super(id, name);
        this.serviceId = serviceId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }
}
