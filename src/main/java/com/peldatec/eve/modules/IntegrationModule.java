/*
 * Exposes UPS, USPS, Xero and QBO integrations as client-called handlers. Each method annotated
 * with ClientCalled reads its inputs from the incoming EVEvent and hands them to one of four
 * injected logic beans. It then packs whatever comes back into a response event built from that
 * request. The handlers keep no state of their own beyond those beans. Only manageUPSAccount and
 * xeroCreateAccessToken turn exceptions into error events; in every other handler, exceptions from
 * the logic layer propagate to the caller.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.integration.LogicUPS;
import com.peldatec.eve.modules.logic.integration.LogicUsps;
import com.peldatec.eve.modules.logic.integration.LogicXero;
import com.peldatec.eve.modules.logic.integration.qbo.LogicQbo;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.integration.ShipUpsDetailsFpo;
import com.dortevia.fbdata.shipping.UpsAccountFpo;
import com.dortevia.fbo.shipping.Shipment;
import com.dortevia.integration.ups.AccessLicenseRequest;
import com.dortevia.integration.ups.CreditCard;
import com.dortevia.integration.ups.ManageAccountRequest;
import com.dortevia.integration.ups.RatedShipment;
import com.dortevia.integration.ups.RegisterRequest;
import com.dortevia.integration.ups.ShipmentAcceptResponse;
import com.dortevia.integration.ups.ShipmentConfirmResponse;
import com.dortevia.integration.ups.UPSConst;
import com.dortevia.integration.ups.UpsShipment;
import com.dortevia.integration.xero.XeroApiException;
import com.dortevia.integration.xero.objects.XeroResponseObject;
import com.dortevia.util.logging.FBLogger;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class IntegrationModule extends BaseModule {

	/**
	 * The logic beans are field-injected by Spring after construction, so none of them is set yet
	 * while the constructor runs.
	 */
	@Autowired
	private LogicQbo logicQbo;

	@Autowired
	private LogicUPS logicUps;

	@Autowired
	private LogicXero logicXero;

	@Autowired
	private LogicUsps logicUsps;

	public IntegrationModule() {
		// Registers the module identity at construction time; this step uses none of the injected
		// beans, which are still null here.
		setModuleDetails(Module.INTEGRATION);
	}

	/**
	 * Lets a subclass or same-package caller replace the injected UPS logic bean, which changes
	 * the target of every UPS handler called afterwards.
	 */
	protected void setLogicUps(LogicUPS logicUps) {
		this.logicUps = logicUps;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_SEND_CONFIRM)
	public EVEvent upsSendConfirm(final EVEvent request) {
		// The keys "shipment" and "ShipUPSDetails" are literal strings rather than KeyConst
		// entries, so the client must send exactly these names, while the credit card travels
		// under KeyConst.CREDIT_CARD.
		final Shipment shipment = request.getObject("shipment",Shipment.class);
		final ShipUpsDetailsFpo shipUPSDetails = request.getObject("ShipUPSDetails",ShipUpsDetailsFpo.class);
		final CreditCard creditCard = request.getObject(KeyConst.CREDIT_CARD, CreditCard.class);
		final ShipmentConfirmResponse confirmResponse = this.logicUps.sendShipConfirm(shipment, shipUPSDetails, creditCard);
		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addObject(KeyConst.SHIP_CONFIRM_RESPONSE, confirmResponse);
		return response;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_SEND_ACCEPT)
	public EVEvent upsSendAccept(final EVEvent request) {
		final Shipment shipment = request.getObject("shipment", Shipment.class);
		// The logic layer returns two results in one map keyed by KeyConst. Each entry is cast
		// back to its expected type below, so a value of another type throws ClassCastException
		// and no response is returned.
		final Map<KeyConst, Object> returnVal = this.logicUps.sendShipAccept(shipment);

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addObject(KeyConst.SHIPMENT, (Shipment) returnVal.get(KeyConst.SHIPMENT));
		response.addObject(KeyConst.UPS_RESPONSE, (ShipmentAcceptResponse) returnVal.get(KeyConst.UPS_RESPONSE));
		return response;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_SAVE_CLASSIFICATION_CODE)
	public EVEvent saveCustomerClassification(final EVEvent request) {
		// The code is passed on as received, and the reply carries no data beyond the
		// acknowledgement itself.
		final String code = request.getString(KeyConst.UPS_CLASSIFICATION_CODE);
		this.logicUps.saveCustomerClassificationCode(code);
		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_SEND_VOID)
	public EVEvent upsSendVoid(final EVEvent request) {
		final Shipment shipment = request.getObject("shipment",Shipment.class);
		this.logicUps.sendVoid(shipment);
		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_IS_INTEGRATED)
	public EVEvent isIntegrated(final EVEvent request) {
		// The flag depends only on whether the IS_SHIPPING_MODULE key is present, not on any value
		// stored under it, so a request carrying that key with false still passes true.
		final boolean inShipping = request.contains(KeyConst.IS_SHIPPING_MODULE);
		final boolean isIntegrated = this.logicUps.isIntegrated(inShipping);
		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		// The result is stored under the string form of UPSConst.INTEGRATED rather than under a
		// KeyConst key, so the client reads it by that name.
		response.add(UPSConst.INTEGRATED.getString(), isIntegrated);
		return response;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_GET_LICENSE_AGREEMENT)
	public EVEvent getUPSLicenseAgreement(final EVEvent request) {
		final String license = logicUps.getAccessLicenseAgreement();

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addObject(UPSConst.LICENSE_AGREEMENT.getString(), license);
		return response;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_GET_CUSTOMER_CLASSIFICATION)
	public EVEvent getCustomerClassification(final EVEvent event) {
		String code = logicUps.getCustomerClassificationCode();
		// Unlike the other UPS handlers, this reply is built as MSG_COMMAND rather than
		// MSG_RESPONSE.
		EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
		response.add(KeyConst.UPS_CLASSIFICATION_CODE, code);
		return response;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_SEND_RATES_REQUEST)
	public EVEvent getUPSRatingsRequest(final EVEvent request) {
		final SO salesOrder = request.getObject(KeyConst.SO, SO.class);
		final UpsShipment shipment = request.getObject(KeyConst.SHIPMENT, UpsShipment.class);
		// Rating needs both the sales order and the UPS shipment, and the rated list is placed as
		// returned under UPS_RESPONSE.
		List<RatedShipment> confirmResponse = this.logicUps.getRates(salesOrder, shipment);

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addList(KeyConst.UPS_RESPONSE, confirmResponse);
		return response;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_SEND_RETURN_SHIPMENT)
	public EVEvent upsSendReturnShipment(final EVEvent request) {
		final UpsShipment upsShipment = request.getObject(KeyConst.UPS_SHIPMENT, UpsShipment.class);
		final Shipment shipment = request.getObject(KeyConst.SHIPMENT, Shipment.class);
		// A return shipment takes both the UPS-side shipment and the internal Shipment, but only
		// the accept response is sent back.
		final ShipmentAcceptResponse acceptResponse = this.logicUps.sendReturnShipment(upsShipment, shipment);

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addObject(KeyConst.UPS_RESPONSE, acceptResponse);
		return response;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_ACCESS_LICENSE_REQUEST)
	public EVEvent getUPSAccessLicenseRequest(final EVEvent request) {
		final AccessLicenseRequest accessLicenseRequest = request.getObject(KeyConst.UPS_ACCESS_LICENSE_REQUEST, AccessLicenseRequest.class);
		// Whatever the license request produces stays in the logic layer, and the client receives
		// a bare acknowledgement.
		this.logicUps.getUpsLicenseRequest(accessLicenseRequest);

		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_REGISTER)
	public EVEvent registerWithUPS(final EVEvent request) {
		final RegisterRequest registerRequest = request.getObject(KeyConst.UPS_REGISTER_REQUEST, RegisterRequest.class);
		// Registration, like unregistration below, returns nothing to the client except the
		// acknowledgement.
		this.logicUps.registerWithUps(registerRequest);

		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_UNREGISTER)
	public EVEvent unregisterWithUPS(final EVEvent request) {
		this.logicUps.unregisterWithUps();

		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_MANAGE_ACCOUNT)
	public EVEvent manageUPSAccount(final EVEvent request) {
		// The success response is built first and replaced on failure, so an FBException from the
		// logic call is logged and turned into an error event, while other exception types still
		// escape.
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		final ManageAccountRequest manageAccountRequest = request.getObject(KeyConst.UPS_MANAGE_ACCOUNT_REQUEST, ManageAccountRequest.class);
		try {
			this.logicUps.manageUpsAccount(manageAccountRequest);
		} catch (FBException e) {
			FBLogger.error(e.getMessage(), e);
			response = EVEventUtil.exceptionEvent(request, e);
		}

		return response;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_REMOVE_ACCOUNT)
	public EVEvent removeUPSAccount(final EVEvent request) {
		// The account id is read as a primitive int, and the same UPS_ACCOUNT_ID key serves both
		// removal and setting the default.
		final int upsAccountId = request.getInt(KeyConst.UPS_ACCOUNT_ID);
		this.logicUps.removeUpsAccount(upsAccountId);
		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_SET_DEFAULT_ACCOUNT)
	public EVEvent setUPSDefaultAccount(final EVEvent request) {
		final int upsAccountId = request.getInt(KeyConst.UPS_ACCOUNT_ID);
		this.logicUps.setUpsDefaultAccount(upsAccountId);
		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_GET_LAST_ACCOUNT)
	public EVEvent getLastUPSAccount(final EVEvent request) {
		final UpsAccountFpo upsAccount = logicUps.getLastUpsAccount();
		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addObject(KeyConst.UPS_ACCOUNT, upsAccount);
		return response;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_UPS_ACCOUNTS)
	public EVEvent getUPSAccounts(final EVEvent request) {
		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addList(KeyConst.UPS_ACCOUNTS, logicUps.getUpsAccounts());
		return response;
	}

	//
	// Xero related API calls
	//
	@ClientCalled(methodName = MethodConst.INTEGRATION_XERO_CREATE_REQUEST_TOKEN)
	public EVEvent xeroCreateRequestToken(final EVEvent request) {
		// Returns the Xero authorization URL for the client to use in the next step, and this
		// handler stores nothing itself.
		final String requestUrl = logicXero.getAuthUrl();
		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addObject(KeyConst.XERO_REQUEST_URL, requestUrl);
		return response;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_XERO_CREATE_ACCESS_TOKEN)
	public EVEvent xeroCreateAccessToken(final EVEvent request) {
		String authCode = request.getObject(KeyConst.XERO_AUTH_CODE,String.class);
		// The variable is set to null only because it is assigned inside the try block; on
		// XeroApiException the method returns early, so that null never reaches the response.
		XeroResponseObject xeroResponse = null;
		try {
			xeroResponse = logicXero.getAccessToken(authCode);
		} catch (XeroApiException e) {
			// Unlike manageUPSAccount, this failure is not logged here; the exception is only
			// wrapped into the reply.
			return EVEventUtil.exceptionEvent(request, e);
		}

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addObject(KeyConst.XERO_RESPSONE, xeroResponse);
		return response;
	}

	//
	// Qbo related API calls
	//
	@ClientCalled(methodName = MethodConst.INTEGRATION_QBO_CREATE_REQUEST_TOKEN)
	public EVEvent qboCreateRequestToken(final EVEvent request) {
		// The response is created before the QBO call, so if createRequestToken throws, the
		// response is discarded and the exception propagates.
		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		String requestUrl = logicQbo.createRequestToken();
		response.addObject(KeyConst.QBO_REQUEST_URL, requestUrl);
		return response;
	}

	@ClientCalled(methodName = MethodConst.INTEGRATION_QBO_CREATE_ACCESS_TOKEN)
	public EVEvent qboCreateAccessToken(final EVEvent request) {
		String authCode = request.getObject(KeyConst.QBO_AUTH_CODE,String.class);
		String companyId = request.getObject(KeyConst.QBO_COMPANY_ID,String.class);
		// The call needs both the authorization code and the company id, and its result is not
		// forwarded, so the client learns only that no exception occurred.
		logicQbo.getAccessToken(authCode, companyId);
		return EVEventUtil.createResponse(request, MSG_RESPONSE);
	}

	//
	// USPS API
	//

	@ClientCalled(methodName = MethodConst.INTEGRATION_USPS_VALIDATE_ADDRESS)
	public EVEvent validateUspsAddress(final EVEvent request) {
		final AddressFpo originalAddress = request.getObject(KeyConst.ADDRESS, AddressFpo.class);
		AddressFpo validatedAddress =  logicUsps.validateAddress(originalAddress);

		final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		// The validated address goes back under the same ADDRESS key the original arrived on, so
		// the client reads its reply by the name it sent.
		response.addObject(KeyConst.ADDRESS, validatedAddress);
		return response;
	}
}
