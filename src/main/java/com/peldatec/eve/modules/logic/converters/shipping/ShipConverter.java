/*
 * Builds a Shipment view from a stored shipment record, turning ids into display names. Carrier,
 * FOB point, user and order-type lookups go through CacheListType caches, while the location
 * group, carrier service and linked order come from repositories. The order type decides which
 * order repository is read and which order id, email and phone are copied. A carrier missing from
 * the cache, or an order type other than SO, PO or TO, ends the build with an exception.
 */
package com.peldatec.eve.modules.logic.converters.shipping;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.accounts.LogicAddress;
import com.peldatec.eve.modules.logic.shipping.LogicShipping;
import com.peldatec.util.FbiMessage;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.inventory.XoFpo;
import com.dortevia.fbdata.purchasing.PurchaseOrderFpo;
import com.dortevia.fbdata.sales.SalesOrderFpo;
import com.dortevia.fbdata.setup.CarrierSearch;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbdata.shipping.CarrierServiceFpo;
import com.dortevia.fbdata.shipping.ShipFpo;
import com.dortevia.fbo.impl.shipping.ShipmentImpl;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.sdk.constants.OrderTypeConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShipConverter extends ImplController {

	@Autowired private LogicShipping logicShipping;

	public LogicShipping getShippingLogic () {
		return logicShipping;
	}

	public Shipment buildShipment (ShipFpo shipFpo) throws FbiException {
		Shipment shipment = new ShipmentImpl();
		shipment.setID(shipFpo.getId());
		shipment.setStatus(shipFpo.getStatusId());
		LocationGroupFpo locationGroupFpo = getLocationGroupRepository().findById(shipFpo.getLocationGroupId());
		shipment.setLocGroupName(locationGroupFpo.getName());
		CarrierSearch carrier = CacheListType.CARRIER.getFbData(shipFpo.getCarrierId());
		// Unlike the user and carrier service below, a missing carrier is an error, reported as a
		// carrier that the database could not find.
		if (carrier == null)
			throw new ExceptionMainFree(CodeObjectConst.CARRIER, CodeErrorConst.DB_UNABLE_TO_FIND);
		shipment.setCarrier(carrier.getName());
		shipment.setCarrierID(carrier.getId());
		shipment.setCreateDate(shipFpo.getDateCreated());
		shipment.setDateShipped(shipFpo.getDateShipped());
		shipment.setDateLastModified(shipFpo.getDateLastModified());
		shipment.setFOB(CacheListType.FOB_POINT.getFbData(shipFpo.getFOBPointId()).getName());
		shipment.setNote(shipFpo.getNote());
		shipment.setOrderType(OrderTypeConst.getConstant(shipFpo.getOrderTypeId()).getName());
		SysUserFpo sysUserFpo = CacheListType.USER.getFbData(shipFpo.getShippedBy());
		// A shipped-by user that is not in the cache just leaves the shipped-by name unset.
		if (sysUserFpo != null)
			shipment.setShippedBy(sysUserFpo.getUserName());

		CarrierServiceFpo carrierServiceFpo = getCarrierServiceRepository().findById(shipFpo.getCarrierServiceId());
		if (carrierServiceFpo != null)
			shipment.setCarrierService(carrierServiceFpo.getName());
		// The carrier service id is copied even when no service record was found, so the id can be
		// set while the name stays empty.
		shipment.setCarrierServiceId(shipFpo.getCarrierServiceId());
		shipment.setShipmentIdentificationNumber(shipFpo.getShipmentIdentificationNumber());
		shipment.setContact(shipFpo.getContact());

		//SoId, XoId, PoId
		String orderNum = "";
		AddressFpo shipToAddress = LogicAddress.buildShippingAddress(shipFpo);
		shipment.setShipTo(shipToAddress);
		// For example, an order type id that resolves to PO reads the purchase order by the
		// record's PO id and sets poId, email and phone, leaving soId and xoId unset.
		switch (OrderTypeConst.getConstant(shipFpo.getOrderTypeId())) {
			case SO:
				SalesOrderFpo soFpo = getSoRepository().findById(shipFpo.getSoId());
				orderNum = soFpo.getNum();
				// orderId is declared in this case, but its scope is the whole switch block, so
				// the PO and TO cases assign it without declaring it again.
				int orderId = shipFpo.getSoId();
				shipment.setSoId(orderId);
				shipment.setEmail(soFpo.getEmail());
				shipment.setPhone(soFpo.getPhone());
				break;
			case PO:
				PurchaseOrderFpo poFpo = getPoRepository().findById(shipFpo.getPoId());
				orderNum = poFpo.getNum();
				orderId = shipFpo.getPoId();
				shipment.setPoId(orderId);
				shipment.setEmail(poFpo.getEmail());
				shipment.setPhone(poFpo.getPhone());
				break;
			// Transfer orders set only the order id and number; email and phone stay unset.
			case TO:
				XoFpo toFpo = getXoRepository().findById(shipFpo.getXoId());
				orderNum = toFpo.getNum();
				orderId = shipFpo.getXoId();
				shipment.setXoId(orderId);
				break;
			default:
				throw new FbiException(FbiMessage.SHIPMENT_INVALID, "Unknown Order Type.");
		}
		shipment.setOrderNumber(orderNum);

		shipment.setShipNumber(shipFpo.getNum());
		return shipment;
	}

}
