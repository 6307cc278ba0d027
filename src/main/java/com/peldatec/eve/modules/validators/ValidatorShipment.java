/*
 * Checks access to a stored shipment and turns a partial REST update into a complete Shipment.
 * validateShipmentAccess loads the ShipFpo record and checks rights and location group.
 * mapShipmentRestToShipment then rejects stale or location-group-changing requests. It builds a
 * new Shipment where each field comes from the request when present and from the stored ShipFpo
 * otherwise. Carrier, service and ship-to address merging are done by two private helpers that
 * write into that same Shipment. The mapping performs no access check of its own.
 */
package com.peldatec.eve.modules.validators;

import com.peldatec.common.AccessRights;
import com.peldatec.common.CacheListType;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.extra.LogicCustomField;
import com.peldatec.util.DateUtil;
import com.peldatec.util.Util;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.accounts.CountryFpo;
import com.dortevia.fbdata.accounts.StateFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbo.impl.shipping.ShipmentImpl;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.rest.data.address.OrderAddressRest;
import com.dortevia.rest.data.carrier.CarrierRest;
import com.dortevia.rest.data.shipment.ShipmentRest;
import com.dortevia.sdk.constants.RecordTypeConst;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class ValidatorShipment extends ImplController {
    private final ObjectManager objectManager;
    private final LogicCustomField logicCustomField;

    @Autowired
    public ValidatorShipment(ObjectManager objectManager, LogicCustomField logicCustomField) {
        this.objectManager = objectManager;
        this.logicCustomField = logicCustomField;
    }

    /**
     * Rights are checked before the lookup, so the record is only loaded once the caller passes
     * validateAccess. A missing ID becomes a 404, and a found record must still pass the location
     * group check before it is returned.
     */
    public ShipFpo validateShipmentAccess(int id, AccessRights accessRight)
			throws FBRestException {
		validateAccess(accessRight);
		ShipFpo shipFpo = getShipRepository().findById(id);
		if (shipFpo == null) {
			throw new FBRestException(HttpStatus.NOT_FOUND,
					"Shipment not found.", "Shipment ID: " + id);
        }
        validateLocationGroupAccess(shipFpo.getLocationGroupId());
        return shipFpo;
    }

    public Shipment mapShipmentRestToShipment(ShipmentRest shipmentRest, ShipFpo shipFpo) throws FBException {
        // Validate shipment before mapping
        if (shipmentRest.getLastModified() != null && shipmentRest.getLastModified().getDateLastModified() != null) {
            // This is an optimistic-concurrency check: the request must echo the stored
            // modification date. It runs only when the request supplies a date, so omitting
            // lastModified skips it entirely.
            if (!DateUtil.isEqual(shipFpo.getDateLastModified(), shipmentRest.getLastModified().getDateLastModified())) {
                throw new FBRestException(HttpStatus.CONFLICT, "Shipment out of date. Please refresh the Shipment.");
            }
        }

        // A missing location group or an ID of 0 or less means "unchanged". Only an explicit,
        // different positive ID is rejected.
        if (shipmentRest.getLocationGroup() != null && shipmentRest.getLocationGroup().getId() > 0) {
            if (shipFpo.getLocationGroupId() != shipmentRest.getLocationGroup().getId()) {
                throw new FBRestException(HttpStatus.BAD_REQUEST, "Location group cannot be changed.",
                        "Database LG ID: " + shipFpo.getLocationGroupId() + ", Request LG ID: " +
                                shipmentRest.getLocationGroup().getId());
            }
        }

        Shipment shipment = new ShipmentImpl();
        // The ID always comes from the stored record, so whatever ID the request body carries is
        // ignored.
        shipment.setID(shipFpo.getId());

        // Null means "keep the stored value". An empty string is not null and therefore overwrites
        // the stored note; the same holds for the contact below.
        if (shipmentRest.getNote() != null) {
            shipment.setNote(shipmentRest.getNote());
        } else {
            shipment.setNote(shipFpo.getNote());
        }

        if (shipmentRest.getContact() != null) {
            shipment.setContact(shipmentRest.getContact());
        } else {
            shipment.setContact(shipFpo.getContact());
        }

        // Carrier and Service logic
        mapCarrierAndService(shipmentRest, shipment, shipFpo);

        // Ship to address logic
        mapShipToAddress(shipmentRest, shipment, shipFpo);

        // Custom field list logic
        if (!Util.isEmpty(shipmentRest.getCustomFieldList())) {
            // A non-empty list is merged into the stored map for the SHIP record type. A null or
            // empty list keeps the stored map as it is.
            shipment.setCustomFieldMap(logicCustomField.mergeCustomFields(shipFpo.getCustomFieldMap(),
                    shipmentRest.getCustomFieldList(), RecordTypeConst.SHIP));
        } else {
            shipment.setCustomFieldMap(shipFpo.getCustomFieldMap());
        }

        // These fields are never taken from the request; they are always copied from the stored
        // record.
        shipment.setShipmentIdentificationNumber(shipFpo.getShipmentIdentificationNumber());
        shipment.setStatus(shipFpo.getStatusId());
        shipment.setDateLastModified(shipFpo.getDateLastModified());
        // The location group lookup result is dereferenced directly, so it relies on the stored
        // group ID resolving to an existing group.
        shipment.setLocGroupName(getLocationGroupRepository().findById(shipFpo.getLocationGroupId())
                .getName());

        return shipment;
    }

    private void mapCarrierAndService(ShipmentRest shipmentRest, Shipment shipment, ShipFpo shipFpo)
            throws FBRestException {
        CarrierRest carrierRest = shipmentRest.getCarrier();

        if (carrierRest != null && carrierRest.getId() > 0) {
            // A positive request carrier ID must exist in the carrier cache, or the request fails
            // with 404.
            CarrierSearch carrierSearch = CacheListType.CARRIER.getFbData(carrierRest.getId());
            if (carrierSearch == null) {
                throw new FBRestException(HttpStatus.NOT_FOUND, "Carrier not found.",
                        "Carrier ID: " + carrierRest.getId());
            } else {
                shipment.setCarrier(carrierSearch.getName());
                shipment.setCarrierID(carrierSearch.getId());
            }

            // Example: the stored record has carrier 3 with service 7. A request for carrier 3
            // without a service keeps service 7, while a request for carrier 5 without a service
            // clears it to 0, so a service is never paired with a different carrier.
            int serviceId = carrierRest.getServiceId();
            if (serviceId > 0) {
                CarrierServiceFpo carrierServiceFpo = 
                        CacheListType.CARRIER_SERVICE.getFbData(serviceId);
                if (carrierServiceFpo == null) {
                    throw new FBRestException(HttpStatus.NOT_FOUND, "Carrier service not found.",
                            "Carrier Service ID: " + serviceId);
                }
                // A valid service ID is still rejected when it belongs to another carrier than the
                // one in the request.
                if (carrierServiceFpo.getCarrierId() != carrierRest.getId()) {
                    throw new FBRestException(HttpStatus.BAD_REQUEST,
                            "Carrier service does not belong to the specified carrier.",
                            "Carrier ID: " + carrierRest.getId() + ", Service ID: " + serviceId);
                }
                shipment.setCarrierServiceId(serviceId);
            } else {
                // The carrier will be updated to the given value
                if (carrierRest.getId() == shipFpo.getCarrierId()) {
                    shipment.setCarrierServiceId(shipFpo.getCarrierServiceId());
                } else {
                    shipment.setCarrierServiceId(0);
                }
            }
        } else {
            // With no usable carrier in the request, the stored carrier is looked up again. If the
            // cache has no entry, the carrier name and ID stay unset, but the stored service ID is
            // still copied.
            CarrierSearch carrierSearch = CacheListType.CARRIER.getFbData(
                    shipFpo.getCarrierId());

            if (carrierSearch != null) {
                shipment.setCarrier(carrierSearch.getName());
                shipment.setCarrierID(carrierSearch.getId());
            }
            shipment.setCarrierServiceId(shipFpo.getCarrierServiceId());
        }
    }

    private void mapShipToAddress(ShipmentRest shipmentRest, Shipment shipment, ShipFpo shipFpo)
            throws FBRestException {
        OrderAddressRest shipToAddress = shipmentRest.getShipToAddress();

        // A fresh AddressFpo is filled field by field, each falling back to the stored ship-to
        // value when the request field is null.
        if (shipToAddress != null) {
            AddressFpo address = new AddressFpo();

            if (shipToAddress.getName() != null) {
                address.setAttn(shipToAddress.getName());
            } else {
                address.setAttn(shipFpo.getShipToName());
            }

            if (shipToAddress.getStreet() != null) {
                address.setStreet(shipToAddress.getStreet());
            } else {
                address.setStreet(shipFpo.getShipToAddress());
            }

            if (shipToAddress.getCity() != null) {
                address.setCity(shipToAddress.getCity());
            } else {
                address.setCity(shipFpo.getShipToCity());
            }

            if (shipToAddress.getPostalCode() != null) {
                address.setZip(shipToAddress.getPostalCode());
            } else {
                address.setZip(shipFpo.getShipToZip());
            }

            // Country accepts a code or a name. A null or empty value falls back to the stored
            // country ID, while an unknown value fails with 404.
            if (!Util.isEmpty(shipToAddress.getCountry())) {
                CountryFpo country =
                        LogicAddress.getCountryByCodeOrName(shipToAddress.getCountry());
                if (country == null) {
                    throw new FBRestException(HttpStatus.NOT_FOUND,
                            "Country not found.", "Country: " + shipToAddress.getCountry());
                } else {
                    address.setCountryId(country.getId());
                }
            } else {
                address.setCountryId(shipFpo.getShipToCountryId());
            }

            if (!Util.isEmpty(shipToAddress.getState())) {
                // The state is resolved within the country already chosen above, which is why
                // country must be set first.
                StateFpo state = LogicAddress.getStateByCodeOrName(shipToAddress.getState(), address.getCountryId());
                if (state == null) {
                    throw new FBRestException(HttpStatus.NOT_FOUND,
                            "State not found.", "State: " + shipToAddress.getState());
                } else {
                    address.setStateId(state.getId());
                }
            } else if (address.getCountryId() != shipFpo.getShipToCountryId()) {
                address.setStateId(0);
            } else {
                address.setStateId(shipFpo.getShipToStateId());
            }

            // The residential flag is never read from the request; it always keeps the stored
            // value.
            address.setResidential(shipFpo.isShipToResidential());
            shipment.setShipTo(address);
        } else {
            // When the request has no address at all, the whole ship-to address is rebuilt from
            // the stored record.
            shipment.setShipTo(LogicAddress.buildShippingAddress(shipFpo));
        }
    }
}
