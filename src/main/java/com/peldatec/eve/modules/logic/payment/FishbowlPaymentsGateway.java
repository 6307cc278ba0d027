/*
 * Connects the application to a card and ACH payment gateway over a JSON REST API. It charges
 * keyed and stored cards, refunds and voids, creates and updates payment-link invoices, imports
 * online payments as POS transactions, enrolls merchants and reads account and underwriting
 * status. Every gateway call goes through performRestRequest, which sends the Gson-serialized
 * request with a bearer token when credentials are set, turns any non-200 reply into an
 * FBException and parses a success body into a StaxResponse subtype. The status getters only
 * return what determineAccountStatus last stored, so it must run before them.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.client.common.EVEManagerUtil;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.modules.logic.payment.data.GatewayPaymentTransaction;
import com.peldatec.eve.modules.logic.payment.data.PaymentGatewayFeatureConst;
import com.peldatec.eve.modules.logic.payment.data.StaxCustomer;
import com.peldatec.eve.modules.logic.payment.data.StaxCustomerRequest;
import com.peldatec.eve.modules.logic.payment.data.StaxCustomerResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxEnrollmentRequest;
import com.peldatec.eve.modules.logic.payment.data.StaxEnrollmentResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxInvoiceRequest;
import com.peldatec.eve.modules.logic.payment.data.StaxInvoiceResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxMerchantAccountInfo;
import com.peldatec.eve.modules.logic.payment.data.StaxMerchantRequest;
import com.peldatec.eve.modules.logic.payment.data.StaxPaymentRequest;
import com.peldatec.eve.modules.logic.payment.data.StaxPaymentResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxRefundOrVoidResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxRegistration;
import com.peldatec.eve.modules.logic.payment.data.StaxResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxTransactionResponse;
import com.peldatec.eve.modules.logic.payment.data.StaxUser;
import com.peldatec.eve.modules.logic.payment.panels.FishbowlPaymentsAchPanel;
import com.peldatec.eve.modules.logic.payment.panels.FishbowlPaymentsCreditCardPanel;
import com.peldatec.eve.modules.logic.payment.panels.FishbowlPaymentsSetupPanel;
import com.peldatec.util.DateUtil;
import com.peldatec.util.GsonParser;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.entity.sales.PosTransactionRepository;
import com.dortevia.entity.sales.SalesOrderRepository;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.payment.CardOnFileFpo;
import com.dortevia.fbdata.payment.WalletFpo;
import com.dortevia.fbdata.sales.PosTransactionFpo;
import com.dortevia.fbo.impl.payment.CreditCard;
import com.dortevia.fbo.impl.payment.PaymentProfile;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.sdk.constants.PaymentTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Gateway subclass that the payment framework drives through its overridden hooks; the no-arg
 * constructor sets up the display and feature flags, and the credentials constructor adds the
 * login and secret used by the REST calls.
 */
public class FishbowlPaymentsGateway extends PaymentGateway {

	public static final String NAME = "Fishbowl Payments";
	public static final String USER_AGENT = "Fishbowl Desktop";
	/**
	 * Compared case-insensitively against the gateway's account and underwriting status strings in
	 * determineAccountStatus.
	 */
	public static final String ACTIVE = "active";
	public static final String INACTIVE = "inactive";
	public static final String PENDED = "pended";
	/**
	 * The next five fields are filled only by determineAccountStatus and read back by their
	 * getters; until it runs they are null.
	 */
	private String accountStatus;
	private String underwritingStatus;
	private String underwritingNotes;
	private String additionalInfo;
	private URLConst additionalInfoLink;
	/**
	 * Marked transient so Java serialization of the gateway skips it.
	 */
	private transient LogicPaymentGateway logicPaymentGateway;

	/**
	 * Declares card on file, ACH and payment links as features, so callers checking features can
	 * offer those flows for this gateway.
	 */
	public FishbowlPaymentsGateway() {
		setName(NAME);
		setConnectButton(new ImageIcon(getClass().getResource("/side_toolbar/stax_pay.png")));
		setSetupPanel(FishbowlPaymentsSetupPanel.class);

		setWebsiteUrl(URLConst.EXT_STAX_PAY_ENROLL_FISHBOWL.getUrl());

		setFeatures(PaymentGatewayFeatureConst.CARD_ON_FILE, PaymentGatewayFeatureConst.ACH, PaymentGatewayFeatureConst.PAYMENT_LINK);
		setDeprecated(true);
	}

	public FishbowlPaymentsGateway(PaymentGatewayCredentials credentials) {
		this();
		setCredentials(credentials);
	}

	/**
	 * Credit card and ACH get gateway-specific entry panels; every other payment type falls back
	 * to the base gateway's choice.
	 */
	@Override
	public Class getPaymentPanelType(PaymentTypeConst paymentType) throws FbiException {
		switch (paymentType) {
		case CREDIT_CARD:
			return FishbowlPaymentsCreditCardPanel.class;
		case ACH:
			return FishbowlPaymentsAchPanel.class;
		default:
			return super.getPaymentPanelType(paymentType);
		}
	}

	@Override
	public void setLogicPaymentGateway(LogicPaymentGateway logicPaymentGateway) {
		this.logicPaymentGateway = logicPaymentGateway;
	}

	/**
	 * Builds a registration from the merchant's contact email, the given phone and the address's
	 * street, city, state code, zip and country code, then posts it with the merchant and user to
	 * the enrollment endpoint. Both address.getState() and address.getCountry() are dereferenced,
	 * so the address must carry both.
	 */
	public StaxEnrollmentResponse enrollMerchant(StaxMerchantRequest merchant, StaxUser user, String contactPhone, AddressFpo address) throws FBException {
		StaxRegistration registration = new StaxRegistration(merchant.getContactEmail(), merchant.getContactEmail(), contactPhone, address.getStreet(), address.getCity(),
				address.getState().getCode(), address.getZip(), address.getCountry().getCode());
		StaxEnrollmentRequest enrollment = new StaxEnrollmentRequest(merchant, registration, user);
		String endpoint = URLConst.FB_FISHBOWL_PAYMENTS_ENROLL_MERCHANT.getUrl();
		// With the dev-testing system property on, a test query parameter is appended; the
		// enrollment URL is assumed to have no query yet, hence the "?".
		if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
			// for internal dev testing
			endpoint += "?test=true";
		}
		return performRestRequest(RequestMethod.POST, endpoint, enrollment, StaxEnrollmentResponse.class);
	}

	// /////////////////////// OVERRIDDEN METHODS ///////////////////////////

	@Override
	public PaymentResponse processCardOnFile(PaymentTransaction transaction, PaymentProfile paymentProfile, SO so) throws FBException {
		// Charge the stored gateway payment method
		transaction.setCreditCard(new CreditCard(transaction.getPaymentProfile().getCardOnFileFpo().getGatewayPaymentId(), 0, 0));
		// The request is built from the transaction after the stored payment id has been put on
		// its credit card, so the charge targets the saved method, not keyed card data.
		StaxPaymentRequest staxPaymentRequest = new StaxPaymentRequest(transaction);
		String endpoint = URLConst.EXT_STAX_PAY_CHARGE.getUrl();
		StaxPaymentResponse response = performRestRequest(RequestMethod.POST, endpoint, staxPaymentRequest, StaxPaymentResponse.class);
		// The transaction id, auth id and last four digits come from the gateway reply; the third
		// field is left empty.
		return new PaymentResponse(response.getId(), response.getAuthId(), "", response.getLastFour());
	}

	/**
	 * Does nothing, so removing a profile locally leaves the saved method at the gateway
	 * untouched.
	 */
	@Override
	public void removeCardOnFile(PaymentProfile paymentProfile) {
		// Cards on file are not removed at the gateway.
	}

	/**
	 * Charges the keyed card and, when the transaction asks for a profile, also saves the returned
	 * payment method as a card on file on the response.
	 */
	@Override
	public PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException {
		StaxPaymentRequest staxPaymentRequest = new StaxPaymentRequest(transaction);
		String endpoint = URLConst.EXT_STAX_PAY_CHARGE.getUrl();
		StaxPaymentResponse response = performRestRequest(RequestMethod.POST, endpoint, staxPaymentRequest, StaxPaymentResponse.class);
		PaymentProfile paymentProfile = null;
		if (transaction.isCreateProfile()) {
			String dateString = response.getCardExp();
			// If the gateway's expiry string does not parse with the long card-expiry format, the
			// current date is used as the expiry instead.
			Date date = DateUtil.tryParseDate(Util.DATE_CARD_EXP_LONG_FORMATTER, dateString).orElseGet(Date::new);
			paymentProfile = createPaymentProfile(so, response.getPaymentMethodId());
			paymentProfile.getCardOnFileFpo().setExpDate(date);
			// Stores a label such as "Visa - 4242" from the capitalized card type and last four
			// digits.
			paymentProfile.getCardOnFileFpo().setInfo(StringUtils.capitalize(response.getCardType()) + " - " + response.getLastFour());
		}
		return new PaymentResponse(response.getId(), response.getAuthId(), "", response.getLastFour(), paymentProfile);
	}
	
	/**
	 * Looks up the gateway customer by the order's company name and returns the first match's id,
	 * or null when the search returns no data.
	 */
	public String findCustomerId(SO so) throws FBException {
		try {
			URIBuilder uriBuilder = new URIBuilder(URLConst.EXT_STAX_PAY_CUSTOMER.getUrl());
			// URIBuilder encodes the company name, so spaces or ampersands in it cannot break the
			// query string.
			uriBuilder.addParameter("company", so.getCompanyName());
			URI uri = uriBuilder.build();
			String endpoint = uri.toASCIIString();
			StaxCustomerResponse response = performRestRequest(RequestMethod.GET, endpoint, null, StaxCustomerResponse.class);
			if (CollectionUtils.isEmpty(response.getData())) {
				return null;
			}
			// When several customers share the company name, only the first returned entry is
			// used.
			return response.getData().get(0).getId();
		} catch(URISyntaxException e) {
			throw new FBException(e);
		}
	}
	
	/**
	 * Posts a new gateway customer keyed only by company name and returns the created record,
	 * whose id createPaymentLink and updatePaymentLink then use.
	 */
	public StaxCustomer createStaxCustomer(String company) throws FBException {
		StaxCustomerRequest staxCustomerRequest = new StaxCustomerRequest(company);
		String endpoint = URLConst.EXT_STAX_PAY_CUSTOMER.getUrl();
		return performRestRequest(RequestMethod.POST, endpoint, staxCustomerRequest, StaxCustomer.class);
	}

	/**
	 * Asks the event manager, and waits, for the customer's existing wallet for this gateway; a
	 * new wallet keyed by the payment method id and customer is made only when none is returned.
	 * The card on file is linked to that wallet's id.
	 */
	private PaymentProfile createPaymentProfile(SO so, String paymentMethodId) {
		// check for an existing wallet
		EVEvent request = EVEManagerUtil.getEveManager().createRequest(MethodConst.GET_CUSTOMER_CARDS_ON_FILE);
		request.add(KeyConst.CUSTOMER_ID, so.getSoFpo().getCustomerId());
		request.add(KeyConst.PAYMENT_GATEWAY, NAME);
		EVEvent response = EVEManagerUtil.getEveManager().sendAndWait(request);
		WalletFpo walletFpo = response.getRawObject(KeyConst.WALLET, WalletFpo.class);
		if (walletFpo == null) {
			walletFpo = new WalletFpo(NAME, paymentMethodId, so.getSoFpo().getCustomerId());
		}
		CardOnFileFpo paymentFpo = new CardOnFileFpo(walletFpo.getId(), paymentMethodId);
		return new PaymentProfile(walletFpo, paymentFpo);
	}

	/**
	 * Posts a body of the form {"total": amount} taken from the transaction's amount, so a partial
	 * refund sends less than the original total; originalTransactionAmount and tenderId are not
	 * used.
	 */
	@Override
	public PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, String tenderId, Money originalTransactionAmount) throws FBException {
		Map<String, BigDecimal> staxRefundRequest = Collections.singletonMap("total", transaction.getAmount().bigDecimalValue());
		String endpoint = URLConst.EXT_STAX_PAY_VOID_OR_REFUND.getUrl(new String[] { transactionId });
		StaxRefundOrVoidResponse response = performRestRequest(RequestMethod.POST, endpoint, staxRefundRequest, StaxRefundOrVoidResponse.class);
		return new PaymentResponse(response.getId());
	}

	/**
	 * Same endpoint as a refund but with no request body, so no total is sent; only the gateway's
	 * reply id is returned.
	 */
	@Override
	public PaymentResponse voidByTransaction(PaymentTransaction transaction, String transactionId, String merchantId) throws FBException {
		String endpoint = URLConst.EXT_STAX_PAY_VOID_OR_REFUND.getUrl(new String[] { transactionId });
		StaxRefundOrVoidResponse response = performRestRequest(RequestMethod.POST, endpoint, null, StaxRefundOrVoidResponse.class);
		return new PaymentResponse(response.getId());
	}

	/**
	 * Returns the value stored by the last determineAccountStatus call.
	 */
	@Override
	public String getAccountStatusText() {
		return accountStatus;
	}
	
	@Override
	public String getUnderwritingStatus() {
		return underwritingStatus;
	}
	
	@Override
	public String getUnderwritingNotes() {
		return underwritingNotes;
	}
	
	@Override
	public String getAdditionalInfo() {
		return additionalInfo;
	}
	
	@Override
	public URLConst getAdditionalInfoLink() {
		return additionalInfoLink;
	}
	
	@Override
	public boolean hasModuleOptions() {
		return false;
	}

	@Override
	public boolean hasSettingsPanel() {
		return true;
	}

	/**
	 * Fetches the merchant account info and derives display fields. Active or inactive accounts
	 * show no underwriting at all. Otherwise, for example status "pending" with an empty
	 * underwriting status and no signature timestamp, the login prompt is set, underwritingStatus
	 * becomes "AWAITING SIGNATURE" and the notes are cleared because the raw status is not pended.
	 */
	@Override
	public void determineAccountStatus() throws FBException {
		StaxMerchantAccountInfo merchantAccountInfo = getAccountStatus();
		accountStatus = merchantAccountInfo.getAccountStatus();
		underwritingStatus = merchantAccountInfo.getUnderwritingStatus();
		underwritingNotes = merchantAccountInfo.getUnderwritingNote();
		// Reset on every call so a link shown for an earlier pending state does not linger once
		// the account changes.
		additionalInfo = null;
		additionalInfoLink = null;
		if (ACTIVE.equalsIgnoreCase(merchantAccountInfo.getAccountStatus()) || INACTIVE.equalsIgnoreCase(merchantAccountInfo.getAccountStatus())) {
			underwritingNotes = null;
			underwritingStatus = null;
		} else {
			// The login prompt and link are shown when underwriting has not started or the
			// application is pended.
			if (Util.isEmpty(underwritingStatus) || PENDED.equalsIgnoreCase(underwritingStatus)) {
				additionalInfo= "To continue your application and/or to address any of the information needed, please click here to login:";
				additionalInfoLink = URLConst.FB_FISHBOWL_PAYMENTS_LOGIN;
			}
			if (Util.isEmpty(underwritingStatus)) {
				if (Util.isEmpty(merchantAccountInfo.getSignatureTimestamp())) {
					underwritingStatus = "AWAITING SIGNATURE";
				} else {
					underwritingStatus = "AWAITING REVIEW";
				}
			}
			// Notes are kept only for a pended application; there a sub-status such as "a\nb" is
			// appended, giving "pended - a, b" with the gateway's own casing.
			if (!PENDED.equalsIgnoreCase(merchantAccountInfo.getUnderwritingStatus())) {
				underwritingNotes = null;
			} else if (!Util.isEmpty(merchantAccountInfo.getUnderwritingSubStatus())) {
				underwritingStatus += " - " + merchantAccountInfo.getUnderwritingSubStatus().replace("\n", ", ");
			}
		}
	}

	// Get FB Sales Order transactions from Stax Payments
	@Override
	public List<PosTransactionFpo> importGatewayPayments(PosTransactionRepository posTransactionRepository, SalesOrderRepository salesOrderRepository, Date transactionDate) throws FBException, URISyntaxException {
		// Asks for charge transactions since the date in the last-run system property. Each one
		// that succeeded, has an invoice id and carries a non-empty SOId in its meta becomes a new
		// POS transaction. Entries already stored or whose sales order is gone are skipped.
		String startDate = SystemPropertyConst.FISHBOWL_PAYMENTS_SCHEDULED_PAYMENT_IMPORT_LAST_RUN.getString();
		URIBuilder uriBuilder = new URIBuilder(URLConst.EXT_STAX_PAY_TRANSACTION.getUrl());
		uriBuilder.addParameter("startDate", startDate);
		uriBuilder.addParameter("type", "charge");
		URI uri = uriBuilder.build();
		String endpoint = uri.toASCIIString();
		StaxTransactionResponse staxTransactionResponse = performRestRequest(RequestMethod.GET, endpoint, null, StaxTransactionResponse.class);
		List<GatewayPaymentTransaction> staxTransactionList = staxTransactionResponse.getData();
		List<PosTransactionFpo> posTransactionFpoList = new ArrayList<>();
		for (GatewayPaymentTransaction transaction : staxTransactionList) {
			// A meta without a usable SOId is only logged, not imported.
			if (!Util.isEmpty(transaction.getInvoiceId()) && transaction.isSuccess()) {
				JsonElement soIdElement = transaction.getMeta().get("SOId");
				if(soIdElement != null && soIdElement.isJsonPrimitive()){
					String soIdText = soIdElement.getAsString();
					if(!Util.isEmpty(soIdText)){
						// if it is already in the database, do not add it again
						if (posTransactionRepository.existsByTransactionId(transaction.getId())) {
							continue;
						}
						// verify it is still in the database
						int soId = Integer.parseInt(soIdText);
						if(salesOrderRepository.findById(soId)==null) {
							// Logged and skipped rather than thrown, so one deleted order does not
							// stop the rest of the import.
							FBLogger.warn(String.format("The sales order (Id=%d), was not found in the database.", soId));
							continue;
						}

						PosTransactionFpo posTransactionFpo = new PosTransactionFpo();
						posTransactionFpo.setAmount(new Money(transaction.getTotal()));
						posTransactionFpo.setSoId(soId);
						posTransactionFpo.setTransactionId(transaction.getId());
						posTransactionFpo.setUserId(1);
						posTransactionFpo.setPaymentMethodId(SystemPropertyConst.FISHBOWL_PAYMENTS_ONLINE_PAYMENT_METHOD.getInteger());
						posTransactionFpo.setInfo(transaction.getPaymentMethod().getCardType() + " - " + transaction.getPaymentMethod().getCardLastFour());
						// Every imported record takes the caller's transactionDate, not the
						// gateway's own transaction time.
						posTransactionFpo.setDateTime(transactionDate);
						// The expiry is set only if the card-expiry string parses; otherwise it
						// stays unset.
						DateUtil.tryParseDate(Util.DATE_CARD_EXP_LONG_FORMATTER, transaction.getPaymentMethod().getCardExp()).ifPresent(posTransactionFpo::setExpDate);
						posTransactionFpoList.add(posTransactionFpo);
					}
				} else {
					FBLogger.warn("Gateway Payment missing SOId:" + transaction.getMeta());
				}
			}
		}
		return posTransactionFpoList;
	}

	/**
	 * Returns the order's existing link unchanged when it has one, so repeated calls do not create
	 * duplicate invoices. Otherwise it resolves or creates the customer, creates an invoice and
	 * builds the pay-now URL from the invoice id; storing the link on the order is left to the
	 * caller.
	 */
	@Override
	public String createPaymentLink(SO salesOrder) throws FBException {
		if (!StringUtils.isEmpty(salesOrder.getPaymentLink())) {
			return salesOrder.getPaymentLink();
		}
		String customerId = findCustomerId(salesOrder);
		if (customerId == null) {
			StaxCustomer customer = createStaxCustomer(salesOrder.getCompanyName());
			customerId = customer.getId();
		}
		String endpoint = URLConst.EXT_STAX_PAY_INVOICE.getUrl();
		StaxInvoiceRequest staxInvoiceRequest = new StaxInvoiceRequest(salesOrder, customerId);
		StaxInvoiceResponse response = performRestRequest(RequestMethod.POST, endpoint, staxInvoiceRequest, StaxInvoiceResponse.class);
		return URLConst.EXT_STAX_PAY_NOW_LINK.getUrl(new String[] { response.getId() });
	}

	/**
	 * Returns false without any call when the order has no link yet; otherwise it rewrites the
	 * existing invoice with the order's current data.
	 */
	@Override
	public boolean updatePaymentLink(SO salesOrder) throws FBException {
		if (StringUtils.isEmpty(salesOrder.getPaymentLink())) {
			return false;
		}
		String customerId = findCustomerId(salesOrder);
		if (customerId == null) {
			StaxCustomer customer = createStaxCustomer(salesOrder.getCompanyName());
			customerId = customer.getId();
		}
		// Keeps only the text after the last slash, so a link ending in "a/b/xyz" yields invoice
		// id "xyz".
		String invoiceId = salesOrder.getPaymentLink().replaceFirst("^.*/", "");
		String endpoint = URLConst.EXT_STAX_PAY_INVOICE.getUrl() + "/" + invoiceId;		
		StaxInvoiceRequest staxInvoiceRequest = new StaxInvoiceRequest(salesOrder, customerId);
		StaxInvoiceResponse response = performRestRequest(RequestMethod.PUT, endpoint, staxInvoiceRequest, StaxInvoiceResponse.class);
		// The PUT reply's success flag becomes the result, though performRestRequest already
		// throws when it is false.
		return response.isSuccess();
	}
	
	@Override
	public boolean supportsPaymentLinkUpdate() {
		return true;
	}
	
	// /////////////////////// UTILITY METHODS ///////////////////////////

	URL getURL(final String endpoint) throws MalformedURLException {
		// An empty endpoint gives null, not a MalformedURLException.
		if (Util.isEmpty(endpoint)) {
			return null;
		}
		return new URL(endpoint);
	}

	/**
	 * The credentials' login is put into the account-status URL, so this needs credentials to be
	 * set.
	 */
	StaxMerchantAccountInfo getAccountStatus() throws FBException {
		String endpoint = URLConst.FB_FISHBOWL_PAYMENTS_ACCOUNT_STATUS.getUrl(new String[] { getCredentials().getLogin() });
		// Uses "&" because the test flag is appended to this URL with "&" rather than "?".
		if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
			// for internal dev testing
			endpoint += "&test=true";
		}
		return performRestRequest(RequestMethod.GET, endpoint, null, StaxMerchantAccountInfo.class);
	}

	<T extends StaxResponse> T performRestRequest(RequestMethod verb, String restEndpoint, Object requestBody, Class<T> response) throws FBException {
		// Kept outside the try so the finally block can disconnect it on both success and failure.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) getURL(restEndpoint).openConnection();
			// Output is enabled only when there is a body, which GET and the void call send
			// without.
			connection.setDoOutput(requestBody != null);
			connection.setDoInput(true);
			connection.setRequestMethod(verb.name());
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
			// Without credentials the request goes out with no Authorization header.
			if (getCredentials() != null) {
				connection.setRequestProperty("Authorization", "Bearer " + getCredentials().getSecret());
			}
			connection.setRequestProperty("User-Agent", USER_AGENT);
			// The body is written before getResponseCode, which is what sends the request and
			// waits for the reply.
			String jsonString = "";
			if (requestBody != null) {
				jsonString = GsonParser.GSON.toJson(requestBody);
				OutputStream output = connection.getOutputStream();
				output.write(jsonString.getBytes(StandardCharsets.UTF_8));
				output.flush();
			}
			int responseCode = connection.getResponseCode();

			FBLogger.info("Stax API Request: %s %s".formatted(verb.name(), connection.getURL().toString()));
			FBLogger.info("Stax API Response: %d - %s".formatted(responseCode, connection.getResponseMessage()));

			// Only 200 counts as success; any other status, including other 2xx codes, takes the
			// error path.
			if (responseCode != HttpStatus.OK.value()) {
				String errorMessage;
				// getErrorStream is null when the server sent no error body.
				InputStream errorStream = connection.getErrorStream();
				if (errorStream == null) {
					throw new FBException("Unknown error occurred.");
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
				// A 400 body is read as a gateway response, and its error list joined with
				// newlines, or its message when the list is empty, becomes the exception text.
				if (responseCode == HttpStatus.BAD_REQUEST.value()) {
					StaxResponse staxResponse = GsonParser.GSON.fromJson(reader, StaxResponse.class);
					if (!Util.isEmpty(staxResponse.getError())) {
						throw new FBException(String.join("\n", staxResponse.getError()));
					} else {
						throw new FBException(staxResponse.getMessage());
					}
				}
				try {
					// Other error bodies are expected as field-to-messages maps; for example
					// {"email":["is taken"],"name":["required"]} becomes "is taken required".
					Map<String, List<String>> errorMap = GsonParser.GSON.fromJson(reader, new TypeToken<Map<String, List<String>>>() {}.getType());
					errorMessage = errorMap == null ? "" : errorMap.values().stream().flatMap(Collection::stream).collect(Collectors.joining(" "));
				}
				// catch exceptions coming from JSON not mapping to expected data structure
				catch(JsonSyntaxException e) {
					// When the body is not such a map, the text read from the error stream is used
					// instead, with its curly braces removed.
					errorMessage = reader.lines().collect(Collectors.joining("\n")).replaceAll("\\{|\\}", "");
				}
				// Runs after both parse paths so known gateway messages are swapped for
				// user-facing text before the empty check.
				errorMessage = modifyMessage(errorMessage);
				if (Util.isEmpty(errorMessage)) {
					throw new FBException("Unknown error occurred.");
				} else {
					throw new FBException(errorMessage);
				}
			}
			// Reached only on 200; the body is parsed into the caller's requested response type.
			InputStream in = connection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			T staxResponse = GsonParser.GSON.fromJson(br, response);
			// A 200 reply can still report failure in its body, and that is raised as an
			// FBException with the gateway message.
			if (!staxResponse.isSuccess()) {
				throw new FBException(staxResponse.getMessage());
			}
			return staxResponse;
		} catch (IOException e) {
			// Network and stream errors are wrapped so callers only need to handle FBException.
			throw new FBException(e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Replaces the brand-mismatch error with a message telling the user the email is already in
	 * use; any other message passes through unchanged.
	 */
	String modifyMessage(String message) {
		String result = message;
		// matches needs the whole string to match, hence the leading and trailing ".*" around the
		// phrase.
		if (message.matches("^.*user brand must match api key brand.*")) {
			result = "This user email is already in use. Please use a different email address to signup or contact the Support Team.";
		}
		return result;
	}

}
