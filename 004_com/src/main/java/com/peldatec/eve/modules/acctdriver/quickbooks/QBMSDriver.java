/*
 * Runs card payments through an XML merchant gateway over HTTPS. Each public operation (authorize,
 * capture, charge, void, refund) checks its arguments, collects every problem into one message,
 * fills a single request object and hands it to send. send wraps that request in a signon
 * envelope, posts it and parses the reply. Keyed and swiped variants differ only in what goes into
 * the request's type choice: card number, expiry and indicator, or track-2 data from the swipe.
 * The environment flag and connection ticket are shared state set by init,
 * setDevelopmentEnvironment and setSettings, and send reads both, so one of these must run before
 * any transaction.
 */
package com.peldatec.eve.modules.acctdriver.quickbooks;

import com.peldatec.eve.modules.PosTransactionModule;
import com.peldatec.eve.modules.acctdriver.IMSDriver;
import com.peldatec.qbms.QBMSXMLFactory;
import com.peldatec.qbms.QBMSXMLRq;
import com.peldatec.qbms.QBMSXMLRs;
import com.peldatec.qbms.XMLUtil;
import com.peldatec.qbmscastor.CreditCardData;
import com.peldatec.qbmscastor.CreditCardDataWithoutIsRecurring;
import com.peldatec.qbmscastor.CustomerCreditCardAuthRq;
import com.peldatec.qbmscastor.CustomerCreditCardAuthRqTypeChoice;
import com.peldatec.qbmscastor.CustomerCreditCardAuthRs;
import com.peldatec.qbmscastor.CustomerCreditCardCaptureRq;
import com.peldatec.qbmscastor.CustomerCreditCardCaptureRs;
import com.peldatec.qbmscastor.CustomerCreditCardChargeRq;
import com.peldatec.qbmscastor.CustomerCreditCardChargeRqTypeChoice;
import com.peldatec.qbmscastor.CustomerCreditCardChargeRs;
import com.peldatec.qbmscastor.CustomerCreditCardRefundRq;
import com.peldatec.qbmscastor.CustomerCreditCardRefundRqTypeChoice;
import com.peldatec.qbmscastor.CustomerCreditCardRefundRs;
import com.peldatec.qbmscastor.CustomerCreditCardTxnVoidRq;
import com.peldatec.qbmscastor.CustomerCreditCardTxnVoidRs;
import com.peldatec.qbmscastor.DLogin;
import com.peldatec.qbmscastor.Indicator;
import com.peldatec.qbmscastor.IndicatorChoice;
import com.peldatec.qbmscastor.IndicatorWithoutIsRecurring;
import com.peldatec.qbmscastor.IndicatorWithoutIsRecurringChoice;
import com.peldatec.qbmscastor.QBMSXML;
import com.peldatec.qbmscastor.QBMSXMLSequence;
import com.peldatec.qbmscastor.QBMSXMLSequenceChoice;
import com.peldatec.qbmscastor.SignonDesktopRq;
import com.peldatec.qbmscastor.SignonDesktopRs;
import com.peldatec.qbmscastor.SignonMsgsRq;
import com.peldatec.qbmscastor.SignonMsgsRqItem;
import com.peldatec.security.Encryptor;
import com.peldatec.util.Money;
import com.dortevia.util.UtilCastor;
import com.dortevia.util.Versioning;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.ImageIcon;

/**
 * Each transaction method builds a fresh request, reads only the first response item and turns the
 * gateway's status code into either a result map or an exception.
 */
public class QBMSDriver implements IMSDriver {
	
	private Logger logger = Logger.getLogger(this.getClass().getName());
	/**
	 * Used together with formatTime in send to build the signon client timestamp as date, a
	 * literal 'T', then time.
	 */
	private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
	/**
	 * The dev and prod identity constants are picked by useDevEnviro in send for the signon and in
	 * getURLTicket for the ticket signup link.
	 */
	private static final String devAppID = "YOUR_DEV_APP_ID";
	private static final String prodAppID = "YOUR_PROD_APP_ID";
	private static final String devAppLogin = "YOUR_DEV_APP_LOGIN";
	private static final String prodAppLogin = "YOUR_PROD_APP_LOGIN";
	private static final String devConnTicket = "YOUR_DEV_CONNECTION_TICKET";
	/**
	 * Chooses both the gateway host and the identity constants in send, and the ticket link in
	 * getURLTicket.
	 */
	private boolean useDevEnviro;
	/**
	 * Sent unchanged as the signon connection ticket on every request; it is null until init or
	 * setSettings assigns it.
	 */
	private String connectionTicket;
	/**
	 * Shared by init, which decrypts the stored ticket, and configure, which encrypts it, so the
	 * two stay inverse of each other.
	 */
	private Encryptor encryptor = Encryptor.getInstance(24, 11);

	/**
	 * Must run before the first transaction, since it fills both useDevEnviro and
	 * connectionTicket, which send reads.
	 */
	@Override
	public void init(){ 
		// The MerchantServicesDev system property selects the environment; an unset or non-"true"
		// value means production.
		boolean useDev = Boolean.parseBoolean(System.getProperty("MerchantServicesDev", "false"));
		setDevelopmentEnvironment(useDev);
		if(useDev){
			connectionTicket = devConnTicket;
		}
		else{
			// Production reads the ticket that configure stored under MSConnectionTicket in
			// encrypted form and decrypts it with the same encryptor.
			connectionTicket = encryptor.decrypt(System.getProperty("MSConnectionTicket"));
		}
	}

	/**
	 * Authorizes a keyed card without charging it. On success it returns the gateway transaction
	 * ID and auth code under "CC Transaction ID" and "CC Auth Code"; creditCardCapture later takes
	 * that transaction ID.
	 */
	@Override
	public HashMap<String, String> isValidCreditCard(
		String cardNumber, int cardExpMonth, int cardExpYear,
		Money amount, String cardSecurityCode, String nameOnCard,
		String cardAddress, String cardPostalCode, String cardCountryCode,
		String commercialCardCode, Money salesTaxAmount,
		boolean isCardPresent, boolean isEcommerce, boolean isRecurring)
		throws Exception {
		QBMSXMLRq qbRq = new QBMSXMLRq();
		CustomerCreditCardAuthRq cc = qbRq.appendCustomerCreditCardAuthRq();
		StringBuilder errors = new StringBuilder();
		// The request ID always starts with "1"; the amount step below then appends digits, so an
		// amount of 25.00 gives "1", then "2500", then the current epoch milliseconds.
		StringBuilder transRequestID = new StringBuilder("1");
		//--------------------Card Data the card data is Required--------------------
		CreditCardData data = new CreditCardData();
		// Accepts 13 to 19 characters; a 12-character or 20-character number falls to the length
		// error, and null gets its own message.
		if(cardNumber!=null && cardNumber.length()>12 && cardNumber.length()<20)
			data.setCreditCardNumber(cardNumber);
		else if(cardNumber==null)
			errors.append("\nCard Number is a Required Field.");
		else
			errors.append("\nCard Number length Error. Please check the Card Number.");
		if(cardExpMonth>=1 && cardExpMonth <=12)
			data.setExpirationMonth(cardExpMonth);
		else
			errors.append("\nCard Exp Month must be between 1 and 12.");
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		// The year is checked against the clock at call time: anything from the current year
		// through thirty years later passes, so a two-digit year such as 27 always fails.
		if(cardExpYear>=currentYear && cardExpYear<=currentYear+30)
			data.setExpirationYear(cardExpYear);
		else
			errors.append("\nCard Exp Year must be between ").append(currentYear).append(" and ")
				.append(currentYear+30).append(".");
		
		// At most one indicator is set even when several flags are true; card present wins over
		// e-commerce, and e-commerce over recurring.
		if(isCardPresent || isEcommerce || isRecurring){
			Indicator indicator = new Indicator();
			IndicatorChoice indicatorChoice = new IndicatorChoice();
			if(isCardPresent)
				indicatorChoice.setIsCardPresent("true");
			else if(isEcommerce)
				indicatorChoice.setIsECommerce("true");
			else if(isRecurring)
				indicatorChoice.setIsRecurring("true");
			indicator.setIndicatorChoice(indicatorChoice);
			data.setIndicator(indicator);
		}
		// The card data is attached even when some of its fields failed checks, because those
		// errors are only raised once all fields have been examined.
		CustomerCreditCardAuthRqTypeChoice choice = new CustomerCreditCardAuthRqTypeChoice();
		choice.setCreditCardData(data);
		cc.setCustomerCreditCardAuthRqTypeChoice(choice);
		//--------------------Other Payment Data the above data is Required--------------------
		if(amount!=null && amount.greaterThan(0)){
			cc.setAmount(amount.toStringNoSymbolNoGrouping());
			// The same formatted amount string feeds both the request and the request ID, with its
			// decimal point removed for the ID.
			transRequestID.append(amount.toStringNoSymbolNoGrouping().replace(".", "")).append(Calendar.getInstance().getTimeInMillis());
		}else if(amount==null)
			errors.append("\nAmount is a Required Field.");
		else
			errors.append("\nAmount must be GREATER than ZERO.");
		// Boolean.getBoolean reads a system property and is true only for the text "true" in any
		// letter case, so an unset property makes the field optional.
		boolean cardSecurityCodeRequired = Boolean.getBoolean("CCRequiredSecurityCode");
		// A one-character value is ignored as if absent, and that raises the required-field error
		// when the property demands the field.
		if(cardSecurityCode!=null && cardSecurityCode.length()>1)
			cc.setCardSecurityCode(cardSecurityCode);
		else if(cardSecurityCodeRequired)
			errors.append("\nSecurity Code is a Required Field.");
		boolean nameOnCardRequired = Boolean.getBoolean("CCRequiredNameOnCard");
		if(nameOnCard!=null && nameOnCard.length()>1)
			cc.setNameOnCard(nameOnCard);
		else if(nameOnCardRequired)
			errors.append("\nName on Card is a Required Field.");
		boolean cardAddressRequired = Boolean.getBoolean("CCRequiredAddress");
		if(cardAddress!=null && cardAddress.length()>1)
			cc.setCreditCardAddress(cardAddress);
		else if(cardAddressRequired)
			errors.append("\nBilling Address is a Required Field.");
		boolean cardPostalCodeRequired = Boolean.getBoolean("CCRequiredPostalCode");
		if(cardPostalCode!=null && cardPostalCode.length()>1)
			cc.setCreditCardPostalCode(cardPostalCode);
		else if(cardPostalCodeRequired)
			errors.append("\nBilling Postal Code is a Required Field.");
		if(commercialCardCode!=null && commercialCardCode.length()>1)
			cc.setCommercialCardCode(commercialCardCode);
		// Sales tax is optional and is only sent when it is positive; zero or negative tax is
		// silently left out.
		if(salesTaxAmount!=null && salesTaxAmount.greaterThan(0))
			cc.setSalesTaxAmount(salesTaxAmount.toStringNoSymbolNoGrouping());
		
		cc.setTransRequestID(transRequestID.toString());
		
		// All collected messages are thrown together, each starting with a newline, so a caller
		// sees every bad field at once and nothing reaches the network.
		if(errors.length()>0)
			throw new Exception(errors.toString());
		
		// A status code above zero means the gateway refused the operation, and its own status
		// message becomes the exception text.
		QBMSXMLRs qbRs = send(qbRq);
		CustomerCreditCardAuthRs rs = qbRs.getRsItem(0).getCustomerCreditCardAuthRs();
		if(rs.getStatusCode()>0)
			throw new Exception(rs.getStatusMessage());
		HashMap<String, String> rtn = new HashMap<String,String>();
		rtn.put("CC Transaction ID", rs.getCreditCardTransID());
		rtn.put("CC Auth Code", rs.getAuthorizationCode());
		
		return rtn;
	}

	/**
	 * Swiped counterpart of the keyed authorization: track-2 data replaces card number, expiry and
	 * indicator, and the remaining checks and the result map are the same.
	 */
	@Override
	public HashMap<String, String> isValidCreditCard(
		String swipeData, Money amount, String cardSecurityCode,
		String nameOnCard, String cardAddress, String cardPostalCode,
		String cardCountryCode, String commercialCardCode,
		Money salesTaxAmount) throws Exception {
		QBMSXMLRq qbRq = new QBMSXMLRq();
		CustomerCreditCardAuthRq cc = qbRq.appendCustomerCreditCardAuthRq();
		StringBuilder errors = new StringBuilder();
		StringBuilder transRequestID = new StringBuilder("1");
		//--------------------Card Data the card data is Required--------------------
		if(PosTransactionModule.validateSwipeData(swipeData)){
			// Both the whole swipe and its extracted track-2 part must validate; either failure
			// gives the same "Card Swipe data is Invalid." message, and no type choice is set.
			String track2Data = PosTransactionModule.getTrack2Data(swipeData);
			if(PosTransactionModule.validateTrack2Data(track2Data)){
				CustomerCreditCardAuthRqTypeChoice choice = new CustomerCreditCardAuthRqTypeChoice();
				choice.setTrack2Data(track2Data);
				cc.setCustomerCreditCardAuthRqTypeChoice(choice);
			}
			else
				errors.append("\nCard Swipe data is Invalid.");
		}
		else
			errors.append("\nCard Swipe data is Invalid.");
		//--------------------Other Payment Data the above data is Required--------------------
		if(amount!=null && amount.greaterThan(0)){
			cc.setAmount(amount.toStringNoSymbolNoGrouping());
			transRequestID.append(amount.toStringNoSymbolNoGrouping().replace(".", "")).append(Calendar.getInstance().getTimeInMillis());
		}else if(amount==null)
			errors.append("\nAmount is a Required Field.");
		else
			errors.append("\nAmount must be GREATER than ZERO.");
		// The same system-property switches as in the keyed variant decide whether a missing
		// security code, name, address or postal code is an error.
		boolean cardSecurityCodeRequired = Boolean.getBoolean("CCRequiredSecurityCode");
		if(cardSecurityCode!=null && cardSecurityCode.length()>1)
			cc.setCardSecurityCode(cardSecurityCode);
		else if(cardSecurityCodeRequired)
			errors.append("\nSecurity Code is a Required Field.");
		boolean nameOnCardRequired = Boolean.getBoolean("CCRequiredNameOnCard");
		if(nameOnCard!=null && nameOnCard.length()>1)
			cc.setNameOnCard(nameOnCard);
		else if(nameOnCardRequired)
			errors.append("\nName on Card is a Required Field.");
		boolean cardAddressRequired = Boolean.getBoolean("CCRequiredAddress");
		if(cardAddress!=null && cardAddress.length()>1)
			cc.setCreditCardAddress(cardAddress);
		else if(cardAddressRequired)
			errors.append("\nBilling Address is a Required Field.");
		boolean cardPostalCodeRequired = Boolean.getBoolean("CCRequiredPostalCode");
		if(cardPostalCode!=null && cardPostalCode.length()>1)
			cc.setCreditCardPostalCode(cardPostalCode);
		else if(cardPostalCodeRequired)
			errors.append("\nBilling Postal Code is a Required Field.");
		if(commercialCardCode!=null && commercialCardCode.length()>1)
			cc.setCommercialCardCode(commercialCardCode);
		if(salesTaxAmount!=null && salesTaxAmount.greaterThan(0))
			cc.setSalesTaxAmount(salesTaxAmount.toStringNoSymbolNoGrouping());
		
		cc.setTransRequestID(transRequestID.toString());
		
		if(errors.length()>0)
			throw new Exception(errors.toString());
		
		QBMSXMLRs qbRs = send(qbRq);
		// Only the auth response of item 0 is read, which matches the single auth request appended
		// above.
		CustomerCreditCardAuthRs rs = qbRs.getRsItem(0).getCustomerCreditCardAuthRs();
		if(rs.getStatusCode()>0)
			throw new Exception(rs.getStatusMessage());
		HashMap<String, String> rtn = new HashMap<String,String>();
		rtn.put("CC Transaction ID", rs.getCreditCardTransID());
		rtn.put("CC Auth Code", rs.getAuthorizationCode());
		
		return rtn;
	}

	/**
	 * Captures an earlier authorization by its transaction ID for the given amount. The result
	 * adds the merchant account number and a multi-line "CC Misc Info" summary to the ID and auth
	 * code.
	 */
	@Override
	public HashMap<String, String> creditCardCapture(
		String transID, Money amount) throws Exception {
		QBMSXMLRq qbRq = new QBMSXMLRq();
		CustomerCreditCardCaptureRq cc = qbRq.appendCustomerCreditCardCaptureRq();
		StringBuilder errors = new StringBuilder();
		StringBuilder transRequestID = new StringBuilder("1");
		if(amount!=null && amount.greaterThan(0)){
			cc.setAmount(amount.toStringNoSymbolNoGrouping());
			// For capture the request ID grows twice: "1", the amount digits and a timestamp here,
			// then the transaction ID and a second timestamp below, so 10.00 on transaction ABC
			// gives "1", "1000", millis, "ABC", millis.
			transRequestID.append(amount.toStringNoSymbolNoGrouping().replace(".", "")).append(Calendar.getInstance().getTimeInMillis());
		}else if(amount==null)
			errors.append("\nAmount is a Required Field.");
		else
			errors.append("\nAmount must be GREATER than ZERO.");
		// An empty ID gets a length message distinct from the null message, though both are raised
		// only after the amount check has also run.
		if(transID!=null && transID.length()>0){
			cc.setCreditCardTransID(transID);
			transRequestID.append(transID).append(Calendar.getInstance().getTimeInMillis());
		}else if(transID==null)
			errors.append("\nTransaction ID is a Required Field.");
		else
			errors.append("\nTransaction ID length must be GREATER than ZERO.");
		
		cc.setTransRequestID(transRequestID.toString());
		
		if(errors.length()>0)
			throw new Exception(errors.toString());
		
		QBMSXMLRs qbRs = send(qbRq);
		CustomerCreditCardCaptureRs rs = qbRs.getRsItem(0).getCustomerCreditCardCaptureRs();
		if(rs.getStatusCode()>0)
			throw new Exception(rs.getStatusMessage());
		HashMap<String, String> rtn = new HashMap<String,String>();
		rtn.put("CC Transaction ID", rs.getCreditCardTransID());
		rtn.put("CC Auth Code", rs.getAuthorizationCode());
		rtn.put("CC Merchant Acct Num", rs.getMerchantAccountNumber());
		// The misc info joins five reply fields with newlines in fixed order: time, stamp,
		// grouping code, payment status, batch ID.
		rtn.put("CC Misc Info", "Time: "+rs.getTxnAuthorizationTime() +
				"\nStamp: "+rs.getTxnAuthorizationStamp() +
				"\nGroup: "+rs.getPaymentGroupingCode() +
				"\nStatus: "+rs.getPaymentStatus() +
				"\nBatch: "+rs.getReconBatchID() );
		return rtn;
	}

	/**
	 * Authorizes and captures a keyed card in one request. Validation matches the keyed
	 * authorization, and the result map matches creditCardCapture's keys.
	 */
	@Override
	public HashMap<String, String> creditCardCharge(
		String cardNumber, int cardExpMonth, int cardExpYear,
		Money amount, String cardSecurityCode, String nameOnCard,
		String cardAddress, String cardPostalCode, String cardCountryCode,
		String commercialCardCode, Money salesTaxAmount,
		boolean isCardPresent, boolean isEcommerce, boolean isRecurring)
		throws Exception {
		QBMSXMLRq qbRq = new QBMSXMLRq();
		CustomerCreditCardChargeRq cc = qbRq.appendCustomerCreditCardChargeRq();
		StringBuilder errors = new StringBuilder();
		StringBuilder transRequestID = new StringBuilder("1");
		//--------------------Card Data the card data is Required--------------------
		CreditCardData data = new CreditCardData();
		if(cardNumber!=null && cardNumber.length()>12 && cardNumber.length()<20)
			data.setCreditCardNumber(cardNumber);
		else if(cardNumber==null)
			errors.append("\nCard Number is a Required Field.");
		else
			errors.append("\nCard Number length Error. Please check the Card Number.");
		if(cardExpMonth>=1 && cardExpMonth <=12)
			data.setExpirationMonth(cardExpMonth);
		else
			errors.append("\nCard Exp Month must be between 1 and 12.");
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		if(cardExpYear>=currentYear && cardExpYear<=currentYear+30)
			data.setExpirationYear(cardExpYear);
		else
			errors.append("\nCard Exp Year must be between ").append(currentYear)
				.append(" and ").append(currentYear+30).append(".");
		
		// As in the authorization, a card-present flag masks the e-commerce and recurring flags.
		if(isCardPresent || isEcommerce || isRecurring){
			Indicator indicator = new Indicator();
			IndicatorChoice indicatorChoice = new IndicatorChoice();
			if(isCardPresent)
				indicatorChoice.setIsCardPresent("true");
			else if(isEcommerce)
				indicatorChoice.setIsECommerce("true");
			else if(isRecurring)
				indicatorChoice.setIsRecurring("true");
			indicator.setIndicatorChoice(indicatorChoice);
			data.setIndicator(indicator);
		}
		CustomerCreditCardChargeRqTypeChoice choice = new CustomerCreditCardChargeRqTypeChoice();
		choice.setCreditCardData(data);
		// The charge request uses its own type-choice class, so card data has to be wrapped here
		// and cannot be shared with the auth request's choice.
		cc.setCustomerCreditCardChargeRqTypeChoice(choice);
		//--------------------Other Payment Data the above data is Required--------------------
		if(amount!=null && amount.greaterThan(0)){
			cc.setAmount(amount.toStringNoSymbolNoGrouping());
			transRequestID.append(amount.toStringNoSymbolNoGrouping().replace(".", "")).append(Calendar.getInstance().getTimeInMillis());
		}else if(amount==null)
			errors.append("\nAmount is a Required Field.");
		else
			errors.append("\nAmount must be GREATER than ZERO.");
		boolean cardSecurityCodeRequired = Boolean.getBoolean("CCRequiredSecurityCode");
		if(cardSecurityCode!=null && cardSecurityCode.length()>1)
			cc.setCardSecurityCode(cardSecurityCode);
		else if(cardSecurityCodeRequired)
			errors.append("\nSecurity Code is a Required Field.");
		boolean nameOnCardRequired = Boolean.getBoolean("CCRequiredNameOnCard");
		if(nameOnCard!=null && nameOnCard.length()>1)
			cc.setNameOnCard(nameOnCard);
		else if(nameOnCardRequired)
			errors.append("\nName on Card is a Required Field.");
		boolean cardAddressRequired = Boolean.getBoolean("CCRequiredAddress");
		if(cardAddress!=null && cardAddress.length()>1)
			cc.setCreditCardAddress(cardAddress);
		else if(cardAddressRequired)
			errors.append("\nBilling Address is a Required Field.");
		boolean cardPostalCodeRequired = Boolean.getBoolean("CCRequiredPostalCode");
		if(cardPostalCode!=null && cardPostalCode.length()>1)
			cc.setCreditCardPostalCode(cardPostalCode);
		else if(cardPostalCodeRequired)
			errors.append("\nBilling Postal Code is a Required Field.");
		if(commercialCardCode!=null && commercialCardCode.length()>1)
			cc.setCommercialCardCode(commercialCardCode);
		if(salesTaxAmount!=null && salesTaxAmount.greaterThan(0))
			cc.setSalesTaxAmount(salesTaxAmount.toStringNoSymbolNoGrouping());
		
		cc.setTransRequestID(transRequestID.toString());
		
		if(errors.length()>0)
			throw new Exception(errors.toString());
		
		QBMSXMLRs qbRs = send(qbRq);
		CustomerCreditCardChargeRs rs = qbRs.getRsItem(0).getCustomerCreditCardChargeRs();
		if(rs.getStatusCode()>0)
			throw new Exception(rs.getStatusMessage());
		HashMap<String, String> rtn = new HashMap<String,String>();
		rtn.put("CC Transaction ID", rs.getCreditCardTransID());
		rtn.put("CC Auth Code", rs.getAuthorizationCode());
		rtn.put("CC Merchant Acct Num", rs.getMerchantAccountNumber());
		rtn.put("CC Misc Info", "Time: "+rs.getTxnAuthorizationTime() +
				"\nStamp: "+rs.getTxnAuthorizationStamp() +
				"\nGroup: "+rs.getPaymentGroupingCode() +
				"\nStatus: "+rs.getPaymentStatus() +
				"\nBatch: "+rs.getReconBatchID() );
		return rtn;
	}

	/**
	 * Swiped one-step charge: track-2 data as in the swiped authorization, and the same four-key
	 * result as the keyed charge.
	 */
	@Override
	public HashMap<String, String> creditCardCharge(String swipeData,
			Money amount, String cardSecurityCode, String nameOnCard,
			String cardAddress, String cardPostalCode, String cardCountryCode,
			String commercialCardCode, Money salesTaxAmount) throws Exception {
		QBMSXMLRq qbRq = new QBMSXMLRq();
		CustomerCreditCardChargeRq cc = qbRq.appendCustomerCreditCardChargeRq();
		StringBuilder errors = new StringBuilder();
		StringBuilder transRequestID = new StringBuilder("1");
		//--------------------Card Data the card data is Required--------------------
		if(PosTransactionModule.validateSwipeData(swipeData)){
			String track2Data = PosTransactionModule.getTrack2Data(swipeData);
			// When track-2 validation fails, the request keeps no type choice, and the error
			// thrown before send keeps that incomplete request from being posted.
			if(PosTransactionModule.validateTrack2Data(track2Data)){
				CustomerCreditCardChargeRqTypeChoice choice = new CustomerCreditCardChargeRqTypeChoice();
				choice.setTrack2Data(track2Data);
				cc.setCustomerCreditCardChargeRqTypeChoice(choice);
			}
			else
				errors.append("\nCard Swipe data is Invalid.");
		}
		else
			errors.append("\nCard Swipe data is Invalid.");
		//--------------------Other Payment Data the above data is Required--------------------
		if(amount!=null && amount.greaterThan(0)){
			cc.setAmount(amount.toStringNoSymbolNoGrouping());
			transRequestID.append(amount.toStringNoSymbolNoGrouping().replace(".", "")).append(Calendar.getInstance().getTimeInMillis());
		}else if(amount==null)
			errors.append("\nAmount is a Required Field.");
		else
			errors.append("\nAmount must be GREATER than ZERO.");
		boolean cardSecurityCodeRequired = Boolean.getBoolean("CCRequiredSecurityCode");
		if(cardSecurityCode!=null && cardSecurityCode.length()>1)
			cc.setCardSecurityCode(cardSecurityCode);
		else if(cardSecurityCodeRequired)
			errors.append("\nSecurity Code is a Required Field.");
		boolean nameOnCardRequired = Boolean.getBoolean("CCRequiredNameOnCard");
		if(nameOnCard!=null && nameOnCard.length()>1)
			cc.setNameOnCard(nameOnCard);
		else if(nameOnCardRequired)
			errors.append("\nName on Card is a Required Field.");
		boolean cardAddressRequired = Boolean.getBoolean("CCRequiredAddress");
		if(cardAddress!=null && cardAddress.length()>1)
			cc.setCreditCardAddress(cardAddress);
		else if(cardAddressRequired)
			errors.append("\nBilling Address is a Required Field.");
		boolean cardPostalCodeRequired = Boolean.getBoolean("CCRequiredPostalCode");
		if(cardPostalCode!=null && cardPostalCode.length()>1)
			cc.setCreditCardPostalCode(cardPostalCode);
		else if(cardPostalCodeRequired)
			errors.append("\nBilling Postal Code is a Required Field.");
		if(commercialCardCode!=null && commercialCardCode.length()>1)
			cc.setCommercialCardCode(commercialCardCode);
		if(salesTaxAmount!=null && salesTaxAmount.greaterThan(0))
			cc.setSalesTaxAmount(salesTaxAmount.toStringNoSymbolNoGrouping());
		
		cc.setTransRequestID(transRequestID.toString());
		
		if(errors.length()>0)
			throw new Exception(errors.toString());
		
		QBMSXMLRs qbRs = send(qbRq);
		CustomerCreditCardChargeRs rs = qbRs.getRsItem(0).getCustomerCreditCardChargeRs();
		if(rs.getStatusCode()>0)
			throw new Exception(rs.getStatusMessage());
		HashMap<String, String> rtn = new HashMap<String,String>();
		rtn.put("CC Transaction ID", rs.getCreditCardTransID());
		rtn.put("CC Auth Code", rs.getAuthorizationCode());
		rtn.put("CC Merchant Acct Num", rs.getMerchantAccountNumber());
		rtn.put("CC Misc Info", "Time: "+rs.getTxnAuthorizationTime() +
				"\nStamp: "+rs.getTxnAuthorizationStamp() +
				"\nGroup: "+rs.getPaymentGroupingCode() +
				"\nStatus: "+rs.getPaymentStatus() +
				"\nBatch: "+rs.getReconBatchID() );
		return rtn;
	}

	/**
	 * Voids a transaction by its ID and returns only "CC Transaction ID" from the reply.
	 */
	@Override
	public HashMap<String, String> creditCardVoid(String transID)
			throws Exception {
		QBMSXMLRq qbRq = new QBMSXMLRq();
		CustomerCreditCardTxnVoidRq cc = qbRq.appendCustomerCreditCardTxnVoidRq();
		StringBuilder errors = new StringBuilder();
		StringBuilder transRequestID = new StringBuilder("1");
		if(transID!=null && transID.length()>0){
			cc.setCreditCardTransID(transID);
			// The void request ID is "1", the transaction ID, then the epoch milliseconds, because
			// no amount takes part.
			transRequestID.append(transID).append(Calendar.getInstance().getTimeInMillis());
		}else if(transID==null)
			errors.append("\nTransaction ID is a Required Field.");
		else
			errors.append("\nTransaction ID length must be GREATER than ZERO.");
		
		cc.setTransRequestID(transRequestID.toString());
		
		if(errors.length()>0)
			throw new Exception(errors.toString());
		
		QBMSXMLRs qbRs = send(qbRq);
		CustomerCreditCardTxnVoidRs rs = qbRs.getRsItem(0).getCustomerCreditCardTxnVoidRs();
		if(rs.getStatusCode()>0)
			throw new Exception(rs.getStatusMessage());
		HashMap<String, String> rtn = new HashMap<String,String>();
		rtn.put("CC Transaction ID", rs.getCreditCardTransID());
		return rtn;
	}
	/**
	 * Refunds to a keyed card using the card-data type that has no recurring indicator. Security
	 * code, address and postal code are not parameters here, and only the name switch applies.
	 */
	@Override
	public HashMap<String, String> creditCardRefund(String transID,
		String cardNumber, int cardExpMonth, int cardExpYear, Money amount,
		String nameOnCard, String commercialCardCode, Money salesTaxAmount, boolean isCardPresent, boolean isEcommerce)
		throws Exception {
		QBMSXMLRq qbRq = new QBMSXMLRq();
		CustomerCreditCardRefundRq cc = qbRq.appendCustomerCreditCardRefundRq();
		StringBuilder errors = new StringBuilder();
		StringBuilder transRequestID = new StringBuilder("1");

		// This card data class is distinct from CreditCardData, so any change to card checks has
		// to be repeated on both.
		CreditCardDataWithoutIsRecurring data = new CreditCardDataWithoutIsRecurring();
		if(cardNumber!=null && cardNumber.length()>12 && cardNumber.length()<20)
			data.setCreditCardNumber(cardNumber);
		else if(cardNumber==null)
			errors.append("\nCard Number is a Required Field.");
		else
			errors.append("\nCard Number length Error. Please check the Card Number.");
		if(cardExpMonth>=1 && cardExpMonth <=12)
			data.setExpirationMonth(cardExpMonth);
		else
			errors.append("\nCard Exp Month must be between 1 and 12.");
		Calendar cal = Calendar.getInstance();
		int currentYear = cal.get(Calendar.YEAR);
		if(cardExpYear>=currentYear && cardExpYear<=currentYear+30)
			data.setExpirationYear(cardExpYear);
		else
			errors.append("\nCard Exp Year must be between ").append(currentYear)
				.append(" and ").append(currentYear+30).append(".");
		
		// Only card-present and e-commerce exist for refunds; card present masks e-commerce when
		// both are true.
		if(isCardPresent || isEcommerce){
			IndicatorWithoutIsRecurring indicator = new IndicatorWithoutIsRecurring();
			IndicatorWithoutIsRecurringChoice indicatorChoice = new IndicatorWithoutIsRecurringChoice();
			if(isCardPresent)
				indicatorChoice.setIsCardPresent("true");
			else if(isEcommerce)
				indicatorChoice.setIsECommerce("true");
			indicator.setIndicatorWithoutIsRecurringChoice(indicatorChoice);
			data.setIndicatorWithoutIsRecurring(indicator);
		}
		
		CustomerCreditCardRefundRqTypeChoice choice = new CustomerCreditCardRefundRqTypeChoice();
		choice.setCreditCardDataWithoutIsRecurring(data);
		cc.setCustomerCreditCardRefundRqTypeChoice(choice);
		
		if(amount!=null && amount.greaterThan(0)){
			cc.setAmount(amount.toStringNoSymbolNoGrouping());
			transRequestID.append(amount.toStringNoSymbolNoGrouping().replace(".", "")).append(Calendar.getInstance().getTimeInMillis());
		}else if(amount==null)
			errors.append("\nAmount is a Required Field.");
		else
			errors.append("\nAmount must be GREATER than ZERO.");
		// CCRequiredNameOnCard is the only required-field switch a refund checks.
		boolean nameOnCardRequired = Boolean.getBoolean("CCRequiredNameOnCard");
		if(nameOnCard!=null && nameOnCard.length()>1)
			cc.setNameOnCard(nameOnCard);
		else if(nameOnCardRequired)
			errors.append("\nName on Card is a Required Field.");
		if(commercialCardCode!=null && commercialCardCode.length()>1)
			cc.setCommercialCardCode(commercialCardCode);
		if(salesTaxAmount!=null && salesTaxAmount.greaterThan(0))
			cc.setSalesTaxAmount(salesTaxAmount.toStringNoSymbolNoGrouping());
		
		cc.setTransRequestID(transRequestID.toString());
		
		if(errors.length()>0)
			throw new Exception(errors.toString());
		
		QBMSXMLRs qbRs = send(qbRq);
		CustomerCreditCardRefundRs rs = qbRs.getRsItem(0).getCustomerCreditCardRefundRs();
		if(rs.getStatusCode()>0)
			throw new Exception(rs.getStatusMessage());
		HashMap<String, String> rtn = new HashMap<String,String>();
		rtn.put("CC Transaction ID", rs.getCreditCardTransID());
		rtn.put("CC Auth Code", "");
		rtn.put("CC Merchant Acct Num", rs.getMerchantAccountNumber());
		// The misc info string is built exactly as in capture and charge, so callers can parse all
		// three the same way.
		rtn.put("CC Misc Info", "Time: "+rs.getTxnAuthorizationTime() +
				"\nStamp: "+rs.getTxnAuthorizationStamp() +
				"\nGroup: "+rs.getPaymentGroupingCode() +
				"\nStatus: "+rs.getPaymentStatus() +
				"\nBatch: "+rs.getReconBatchID() );
		return rtn;
	}

	/**
	 * Swiped refund: track-2 data replaces keyed card data, and the amount, name, commercial code
	 * and tax checks match the keyed refund.
	 */
	@Override
	public HashMap<String, String> creditCardRefund(String transID,
		String swipeData, Money amount, String nameOnCard,
		String commercialCardCode, Money salesTaxAmount) throws Exception {
		QBMSXMLRq qbRq = new QBMSXMLRq();
		CustomerCreditCardRefundRq cc = qbRq.appendCustomerCreditCardRefundRq();
		StringBuilder errors = new StringBuilder();
		StringBuilder transRequestID = new StringBuilder("1");
		if(PosTransactionModule.validateSwipeData(swipeData)){
			String track2Data = PosTransactionModule.getTrack2Data(swipeData);
			// Invalid swipe or track-2 data both give the same message and leave the refund with
			// no type choice.
			if(PosTransactionModule.validateTrack2Data(track2Data)){
				CustomerCreditCardRefundRqTypeChoice choice = new CustomerCreditCardRefundRqTypeChoice();
				choice.setTrack2Data(track2Data);
				cc.setCustomerCreditCardRefundRqTypeChoice(choice);
			}
			else
				errors.append("\nCard Swipe data is Invalid.");
		}
		else
			errors.append("\nCard Swipe data is Invalid.");
		
		if(amount!=null && amount.greaterThan(0)){
			cc.setAmount(amount.toStringNoSymbolNoGrouping());
			transRequestID.append(amount.toStringNoSymbolNoGrouping().replace(".", "")).append(Calendar.getInstance().getTimeInMillis());
		}else if(amount==null)
			errors.append("\nAmount is a Required Field.");
		else
			errors.append("\nAmount must be GREATER than ZERO.");
		boolean nameOnCardRequired = Boolean.getBoolean("CCRequiredNameOnCard");
		if(nameOnCard!=null && nameOnCard.length()>1)
			cc.setNameOnCard(nameOnCard);
		else if(nameOnCardRequired)
			errors.append("\nName on Card is a Required Field.");
		if(commercialCardCode!=null && commercialCardCode.length()>1)
			cc.setCommercialCardCode(commercialCardCode);
		if(salesTaxAmount!=null && salesTaxAmount.greaterThan(0))
			cc.setSalesTaxAmount(salesTaxAmount.toStringNoSymbolNoGrouping());
		
		cc.setTransRequestID(transRequestID.toString());
		
		if(errors.length()>0)
			throw new Exception(errors.toString());
		
		QBMSXMLRs qbRs = send(qbRq);
		CustomerCreditCardRefundRs rs = qbRs.getRsItem(0).getCustomerCreditCardRefundRs();
		if(rs.getStatusCode()>0)
			throw new Exception(rs.getStatusMessage());
		HashMap<String, String> rtn = new HashMap<String,String>();
		rtn.put("CC Transaction ID", rs.getCreditCardTransID());
		rtn.put("CC Auth Code", "");
		rtn.put("CC Merchant Acct Num", rs.getMerchantAccountNumber());
		rtn.put("CC Misc Info", "Time: "+rs.getTxnAuthorizationTime() +
				"\nStamp: "+rs.getTxnAuthorizationStamp() +
				"\nGroup: "+rs.getPaymentGroupingCode() +
				"\nStatus: "+rs.getPaymentStatus() +
				"\nBatch: "+rs.getReconBatchID() );
		return rtn;
	}

	@Override
	public boolean getDevelopmentEnvironment() {
		return useDevEnviro;
	}

	/**
	 * Changes only the flag; the ticket that init or setSettings chose stays as it was, so
	 * switching environment afterwards pairs the new identity with the old ticket.
	 */
	@Override
	public void setDevelopmentEnvironment(boolean useDevEnviro) {
		this.useDevEnviro = useDevEnviro;
	}
	/**
	 * Send a QBMSXMLRq to Intuit's Quickbooks Merchant Services servers
	 * @param qbMSXMLRequest the request data to send and process.
	 * @return the QBMSXMLRs holding the server's response.
	 * @throws Exception if the request fails or the response cannot be read
	 */
	private QBMSXMLRs send(QBMSXMLRq qbMSXMLRequest) throws Exception{
		// The finally block clears the caller's request whether the post succeeds or fails, so a
		// QBMSXMLRq can't be re-sent after send returns.
		try{
			//formulate QBMS XML
			QBMSXML xml = new QBMSXML();
			QBMSXMLSequence seq = new QBMSXMLSequence();
			QBMSXMLSequenceChoice choice = new QBMSXMLSequenceChoice();
			// The caller's message set is placed in the sequence choice, and the signon part is
			// added beside it below.
			choice.setQBMSXMLMsgsRq(qbMSXMLRequest.msgsRq);
			seq.setQBMSXMLSequenceChoice(choice);
			
			//identify ourself
			SignonMsgsRq signonRq= QBMSXMLFactory.createSignonMsgsRq();
			// Exactly one signon item is added, carrying app login, ticket, app ID, version,
			// client time and language.
			SignonMsgsRqItem item = new SignonMsgsRqItem();
			SignonDesktopRq sdRq = QBMSXMLFactory.createSignonDesktopRq();
			DLogin dlogin = QBMSXMLFactory.createDLogin();
			// The version stamp is read again inside each branch below for AppVer.
			Versioning ver = new Versioning();
			ver.getVersionStamp();
			// Both branches set the same ticket field; only the app login and app ID differ by
			// environment.
			if(useDevEnviro){
				dlogin.setApplicationLogin(devAppLogin);
				dlogin.setConnectionTicket(connectionTicket);
				sdRq.setAppID(devAppID);
				sdRq.setAppVer(ver.getVersionStamp());
			}
			else{
				dlogin.setApplicationLogin(prodAppLogin);
				dlogin.setConnectionTicket(connectionTicket);
				sdRq.setAppID(prodAppID);
				sdRq.setAppVer(ver.getVersionStamp());
			}
			Date now = Calendar.getInstance().getTime();
			// Gives a local timestamp such as 2-digit-padded date, "T", then 24-hour time, with no
			// zone part.
			sdRq.setClientDateTime(formatDate.format(now)+'T'+formatTime.format(now));
			sdRq.setDLogin(dlogin);
			sdRq.setLanguage("English");
			item.setSignonDesktopRq(sdRq);
			signonRq.addSignonMsgsRqItem(item);
			seq.setSignonMsgsRq(signonRq);
			xml.setQBMSXMLSequence(seq);
			String request = xml.toString();
			// Empty elements are removed from the marshalled text before it is measured and sent,
			// so Content-Length matches the stripped body.
			request = XMLUtil.stripEmptyXMLElements(request);
			logger.fine("Request size = "+request.length()+"\n");
			byte[] rqBytes = request.getBytes();
			//web connection and writing of data
			URL webSite = new URL("https://merchantaccount.quickbooks.com/j/AppGateway");
			// The dev flag swaps in the test gateway host; both hosts use the same path.
			if(useDevEnviro)
				webSite = new URL("https://merchantaccount.ptc.quickbooks.com/j/AppGateway");
			HttpsURLConnection huc = (HttpsURLConnection)webSite.openConnection();
			huc.setRequestMethod("POST");
			huc.setDoOutput(true);
			// The request is sent with a custom XML media type and an explicit length taken from
			// the bytes actually written.
			huc.addRequestProperty("Content-Length", String.valueOf(rqBytes.length));
			huc.addRequestProperty("Content-Type", "application/x-qbmsxml");
			OutputStream os = huc.getOutputStream();
			os.write(rqBytes);
			os.flush();
			os.close();
			
			String response = null;
			
			//catches the http response code and error message
			InputStream error = huc.getErrorStream();
			// err gathers text from the error stream, and its content also becomes the exception
			// message when no response body arrives.
			StringBuilder err = new StringBuilder();
			StringBuilder info = new StringBuilder();
			String inputLine;
			BufferedReader in;
			// HttpURLConnection gives a non-null error stream only after an error response, so a
			// non-null stream here stops processing with the HTTP code and body.
			if(error != null){
				in = new BufferedReader(new InputStreamReader(error));
				while((inputLine = in.readLine()) != null)
					err.append(inputLine);
				in.close();
				error.close();
				//no point in continuing if we discover the error stream
				throw new Exception("Code: "+huc.getResponseCode()+"  Message: "+err.toString());
			}
			
			//read the response
			InputStream input = null;
			// getInputStream throws IOException on an error status; the catch then reads the error
			// stream and rethrows with the original exception as cause.
			try{
				input = huc.getInputStream();
			}catch(IOException e){
				//catches the http response code and error message
				error = huc.getErrorStream();
				if(error != null){
					in = new BufferedReader(new InputStreamReader(error));
					while((inputLine = in.readLine()) != null)
						err.append(inputLine);
					in.close();
					error.close();
					//no point in continuing if we discover the error stream
					throw new Exception("Code: "+huc.getResponseCode()+"  Message: "+err.toString(),e);
				}
				// If no error stream is available either, the stack trace is printed and input
				// stays null, which leads to the null-response exception below.
				e.printStackTrace();
			}
			
			//read the response
			if(input != null){
				in = new BufferedReader(new InputStreamReader(input));
				while((inputLine = in.readLine()) != null)
					info.append(inputLine);
				// Lines are joined without separators, so the parsed XML must not depend on line
				// breaks between elements.
				in.close();
				input.close();
				response = info.toString();
			}
			
			//check the response
			if(response == null){
				// A null response means no body was read; the log and exception both carry
				// whatever error text was collected, which may be empty.
				logger.log(Level.SEVERE,"The response came back empty (null).");
				logger.log(Level.SEVERE, err.toString());
				throw new Exception(err.toString());
			}
			
			//Unmarshall/Casting Response
			QBMSXMLRs qbXMLResponse;
			// The first parse uses the raw reply; only when it fails is the reply cleaned up and
			// parsed once more.
			try{
				QBMSXML qbXML = QBMSXML.unmarshal(new StringReader(response));
				qbXMLResponse = new QBMSXMLRs(qbXML);
				logger.fine("\nResponse QBXMLRs = \n"+qbXMLResponse.toString()+"\n\n");
			}catch(Exception e){
				// After cleanup the signon status of the first signon item is checked, and a code
				// of 2000 or more fails with "code:message", keeping the first parse error as
				// cause.
				response = UtilCastor.cleanUpQBXMLRet(response);
				try{
					QBMSXML qbXML = QBMSXML.unmarshal(new StringReader(response));
					SignonDesktopRs sdr = qbXML.getQBMSXMLSequence2().getSignonMsgsRs().getSignonMsgsRsItem(0).getSignonDesktopRs();
					if(sdr.getStatusCode()>=2000)
						throw new Exception(sdr.getStatusCode()+":"+sdr.getStatusMessage(),e);
					qbXMLResponse = new QBMSXMLRs(qbXML);
					logger.fine("\nResponse QBXMLRs = \n"+qbXMLResponse.toString()+"\n\n");
				}catch(Exception e1){
					logger.log(Level.SEVERE, "Error Message: "+e1.getMessage());
					logger.log(Level.SEVERE, "Response unabled to be unmarshalled: response = \n"+response+"\n\n");
					// The second parse failure is logged with the full reply text and rethrown, so
					// the caller sees that error rather than the first one.
					throw e1;
				}
			}
			
			return qbXMLResponse;
		}finally{
			// Clearing in finally runs after the response has been built and also when any
			// exception above escapes.
			qbMSXMLRequest.clearRequests();
		}
	}

	@Override
	public String getName() {
		// Fixed display name for this driver.
		return "Intuit Merchant Services";
	}

	@Override
	public String getDescription() {
		return "QuickBooks offers the latest in credit card dealing with quick and reliable service.";
	}

	@Override
	public String getURLMain() {
		return "http://payments.intuit.com/";
	}

	@Override
	public String getURLSignup() {
		return "http://www.vendor.example/products/merchant-services/intuit-merchant-service";
	}

	/**
	 * Builds the ticket-signup link from the app ID of the current environment, with sessions
	 * turned off in the query.
	 */
	@Override
	public String getURLTicket() {
		if(useDevEnviro)
			return "https://merchantaccount.ptc.quickbooks.com/j/sdkconnection?appid="+devAppID+"&sessionEnabled=false";
		else
			return "https://merchantaccount.quickbooks.com/j/sdkconnection?appid="+prodAppID+"&sessionEnabled=false";
	}

	@Override
	public ImageIcon getIcon() {
		// Loads the logo from the classpath; getResource returns null when the image is missing
		// from the classpath.
		return new ImageIcon(getClass().getResource("/com/peldatec/client/modules/setup/images/qb_merchant_logo.png"));
	}

	/**
	 * Produces the settings to persist: service type "1" and the ticket in encrypted form, which
	 * init later decrypts from the MSConnectionTicket property.
	 */
	@Override
	public HashMap<String, String> configure() {
		HashMap<String,String> properties = new HashMap<String,String>();
		properties.put("MerchantServiceType", "1");
		// Encrypts whatever ticket is held now, so configure gives a useful result only after init
		// or setSettings has assigned one.
		properties.put("MSConnectionTicket", encryptor.encrypt(connectionTicket));
		return properties;
	}

	@Override
	public void setSettings(HashMap<String, String> settings) {
		// The ticket is taken from the "ticket" key unencrypted, unlike init, and a map without
		// that key leaves connectionTicket null.
		connectionTicket = settings.get("ticket");
	}
}
