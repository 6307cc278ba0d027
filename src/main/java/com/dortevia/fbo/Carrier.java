/*
 * Declares a shipping carrier as a serializable bean with getters and setters for id, name,
 * description, SCAC, active and read-only flags, and its list of services. Nothing here limits who
 * may call the setters.
 */
package com.dortevia.fbo;

import com.dortevia.fbo.impl.CarrierService;

import java.io.Serializable;
import java.util.List;

/**
 * A shipping carrier with the services it offers, as handed to clients and imports.
 */
public interface Carrier extends Serializable {

    int getID();

    void setID(int id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    String getScac();

    void setScac(String scac);

    boolean isActiveFlag();

    void setActiveFlag(boolean activeFlag);

    /**
     * A flag carried with the carrier. Nothing in this interface stops the other setters from
     * being called when it is true.
     */
    boolean isReadOnly();

    void setReadOnly(boolean readOnly);

    /**
     * Each service is a CarrierService, and the whole list is read and replaced at once through
     * this getter and setter.
     */
    List<CarrierService> getCarrierServiceList();

    void setCarrierServiceList(List<CarrierService> carrierServiceList);
}
