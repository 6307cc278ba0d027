/*
 * Drives a ship-now flow over EVE requests. setCarrierIdList loads the shippable orders for the
 * given carriers. setShipmentIdList records the chosen shipment ids and can build email rows from
 * the loaded orders. onFinish marks those shipments shipped on the server and pairs each returned
 * status with its order. Both the email rows and the finish results read the loaded order list, so
 * setCarrierIdList has to run first.
 */
package com.peldatec.common.data.ship;

import com.peldatec.client.common.BaseEVEventHandler;
import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbo.impl.shipping.ShipNowOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ShipNowManager extends BaseEVEventHandler implements MesgConst {

	private EVEManager manager;
	private boolean overrideHoldStatus = false;
	private List<Integer> shipIdList;
	private ArrayList emailData = new ArrayList();
	private List<ShipNowOrder> shipmentData;
	private List<Integer> carrierIdList;
	private Date shipDate;

	public ShipNowManager(EVEManager eveManager) {
		this.manager = eveManager;
	}

	private void getShipments() {
		EVEvent event = manager.createRequest(MethodConst.SHIP_NOW_LIST);
		event.addList("ship items", carrierIdList);
		// Blocks until the server replies; the reply replaces shipmentData as a whole.
		event = manager.sendAndWait(event);
		shipmentData = event.getList("ship items", ShipNowOrder.class);

	}

	private void getEmails() {

		List<ShipNowOrder> shipmentData = getShipmentData();
		ArrayList<Object[]> emails = new ArrayList();
		for (ShipNowOrder order : shipmentData) {
			if (!order.isShipThis()) {
				continue; // don't add email if shipping not being done
			}
			if (order.getCustomerId() < 1) {
				continue; // skip orders without a customer
			}

			// Each row holds the send flag (true only when an email exists), order type, order
			// number, contact name, email and ship id.
			Boolean sendFlag = !Util.isEmpty(order.getEmail());
			Object row[] = { sendFlag, order.getOrderType(), order.getOrderNum(), order.getContactName(), order.getEmail(), order.getShipId() };
			emails.add(row);
		}
		this.emailData = emails;
	}

	public List<Integer> getShipmentIdList() {
		return shipIdList;
	}

	public void setShipmentIdList(List<Integer> shipIdList, boolean sendEmails) {
		this.shipIdList = shipIdList;
		if (sendEmails) {
			getEmails();
		}

	}

	public List<ShipNowOrder> getShipmentData() {
		return shipmentData;
	}

	public ArrayList getEmailData() {
		return emailData;
	}

	public void setEmailData(ArrayList emailData) {
		this.emailData = emailData;
	}

	public void setCarrierIdList(List<Integer> carrierIdList) {
		this.carrierIdList = carrierIdList;
		getShipments();

	}

	public Date getShipDate() {
		return shipDate;
	}

	public void setShipDate(Date shipDate) {
		this.shipDate = shipDate;
	}

	public void setOverrideHoldStatus(boolean overrideHoldStatus) {
		this.overrideHoldStatus = overrideHoldStatus;
	}

	// returns a list holding the error message on error
	public ArrayList onFinish(boolean doServiceItems) {

		EVEvent request = manager.createRequest(MethodConst.SET_STATUS_SHIPPED);
		request.addList(KeyConst.SHIP_STATUS, shipIdList);
		request.add("ShipDate", shipDate);
		request.add("Fulfill Service Items", Boolean.valueOf(doServiceItems));
		request.add("Override Hold Status", overrideHoldStatus);
		EVEvent response = manager.sendAndWait(request);
		// On failure the list holds a single String message, while on success it holds Object[]
		// rows, so callers tell the two apart by element type.
		if (response.isMessageException()) {
			String msg = response.getString("errorMessage");
			ArrayList<String> errors = new ArrayList<String>();
			errors.add(msg);
			return errors;
		} else {

			Map<Integer, String> statuses = response.getMap("ship items", Integer.class, String.class);
			// An empty list is returned when the reply has no status map or no orders were loaded.
			if (statuses == null || Util.isEmpty(shipmentData)) {
				return new ArrayList();
			}

			// used to map status from response to shipNowOrder data based on shipping id
			ArrayList<Object[]> ret = new ArrayList();

			// Rows follow the order of shipIdList, and a shipment with no status in the reply gets
			// a null status cell.
			for (Integer shipId : shipIdList) {
				for (ShipNowOrder shipNowOrderData : shipmentData) {
					if (shipNowOrderData.getShipId() == shipId) {
						Object row[] = { statuses.get(shipId), shipNowOrderData.getShipToName(), shipNowOrderData.getCarrierName() };
						ret.add(row);
					}
				}
			}
			return ret;
		}
	}
}
