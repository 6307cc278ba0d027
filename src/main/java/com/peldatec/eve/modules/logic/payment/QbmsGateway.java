/*
 * Sends keyed or swiped credit-card sales to a QBMS XML gateway over HTTP and turns the reply into
 * a PaymentResponse. processCreditCard passes only sales on to saleKeyed. saleKeyed checks the
 * transaction and builds a CustomerCreditCardChargeRq, collecting every problem before it throws a
 * single FBException. send wraps that request in a sign-on block, posts it as UTF-8 and unmarshals
 * the reply, trying once more after a cleanup pass if the first parse fails. The FB_DEV_TESTING
 * property decides the app login, the app ID and the gateway URL together, and the swipe helpers
 * check track data with regular expressions and cut out track 2.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.versioning.Versioning;
import com.peldatec.eve.modules.logic.payment.panels.QbmsConfigPanel;
import com.peldatec.qbms.QBMSXMLFactory;
import com.peldatec.qbms.QBMSXMLRq;
import com.peldatec.qbms.QBMSXMLRs;
import com.peldatec.qbms.XMLUtil;
import com.peldatec.qbmscastor.CreditCardData;
import com.peldatec.qbmscastor.CustomerCreditCardChargeRq;
import com.peldatec.qbmscastor.CustomerCreditCardChargeRqTypeChoice;
import com.peldatec.qbmscastor.CustomerCreditCardChargeRs;
import com.peldatec.qbmscastor.DLogin;
import com.peldatec.qbmscastor.QBMSXML;
import com.peldatec.qbmscastor.QBMSXMLSequence;
import com.peldatec.qbmscastor.QBMSXMLSequenceChoice;
import com.peldatec.qbmscastor.SignonDesktopRq;
import com.peldatec.qbmscastor.SignonDesktopRs;
import com.peldatec.qbmscastor.SignonMsgsRq;
import com.peldatec.qbmscastor.SignonMsgsRqItem;
import com.peldatec.util.Money;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.UtilCastor;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * The constructor marks the gateway deprecated, and processCreditCard refuses refunds and voids,
 * so only charges reach the network.
 */
public class QbmsGateway extends PaymentGateway {

    public static final String NAME = "Intuit Merchant Services";
    private static final Logger LOGGER = FBLogger.getLogger(QbmsGateway.class);

    /**
     * Dev and production identifiers come in pairs: send uses the DEV login and ID when
     * FB_DEV_TESTING is true and the PROD pair otherwise, and in both branches the connection
     * ticket comes from the credentials' login.
     */
    public static final String DEV_APP_ID = "<DEV_APP_ID>";
    private static final String DEV_APP_LOGIN = "<DEV_APP_LOGIN>";
    public static final String DEV_CONN_TICKET = "<DEV_CONN_TICKET>";

    public static final String PROD_APP_ID = "<PROD_APP_ID>";
    private static final String PROD_APP_LOGIN = "<PROD_APP_LOGIN>";

    /**
     * FastDateFormat instances can be shared across threads, unlike SimpleDateFormat, so one
     * static copy of each serves every call; send joins them as date, a literal T, then time, in
     * the default time zone.
     */
    private static final FastDateFormat FORMAT_DATE = FastDateFormat.getInstance("yyyy-MM-dd");
    private static final FastDateFormat FORMAT_TIME = FastDateFormat.getInstance("HH:mm:ss");

    /**
     * Fills in display metadata only and sets no credentials, so a gateway built this way needs
     * setCredentials before send can read getCredentials().getLogin().
     */
    public QbmsGateway() {
        setName(NAME);
        setWebsiteUrl(URLConst.EXT_MS_QB.getUrl());
        setSignUpUrl(URLConst.FB_MS_QB.getUrl());
        setConnectButton(new ImageIcon(this.getClass().getResource("/other/gateways/qbms.png")));
        setSetupPanel(QbmsConfigPanel.class);
        setDeprecated(true);
    }

    /**
     * Runs the metadata setup first, then attaches the credentials whose login send uses as the
     * connection ticket.
     */
    public QbmsGateway(PaymentGatewayCredentials credentials) {
        this();
        setCredentials(credentials);
    }

    @Override
    public PaymentResponse processCreditCard(PaymentTransaction transaction, String transactionId, String authCode,
            PaymentProcessingTypeConst methodType, SO so) throws FBException {
        PaymentResponse paymentResponse = null;
        // Only SALE reaches the network; for any constant not listed here the switch falls through
        // and null is returned.
        switch (methodType) {
            case SALE:
                // A null transaction is rejected here because saleKeyed dereferences it right
                // away.
                if (transaction != null) {
                    paymentResponse = saleKeyed(transaction, so);
                } else {
                    throw new FBException("Unable to process transaction. Missing transaction method.");
                }
                break;
            // Refunds and voids always throw and send the user to the gateway's own portal instead
            // of calling refundTransaction or voidByTransaction.
            case REFUND:
                throw new FBException("Unable to refund transaction. Please use your payment gateway's portal.");
            case VOID:
                throw new FBException("Unable to void transaction. Please use your payment gateway's portal.");
        }

        return paymentResponse;
    }

    @Override
    public PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException {
        QBMSXMLRq qbRq = new QBMSXMLRq();
        CustomerCreditCardChargeRq cc = qbRq.appendCustomerCreditCardChargeRq();

        // Each failed check appends a message that starts with a newline, so the user sees every
        // problem at once and nothing is sent while any remain.
        StringBuilder errors = new StringBuilder();
        // The ID gets the amount digits and the current milliseconds appended once the amount is
        // valid; if the amount is bad it stays "1", but the errors then stop the request.
        StringBuilder transRequestID = new StringBuilder("1");

        // An empty swipe string means a keyed card: number, month and year come from
        // getCreditCard, which must be non-null on this path.
        if (Util.isEmpty(transaction.getSwipeData())) {
            String cardNumber = transaction.getCreditCard().getNumber();

            CreditCardData data = new CreditCardData();
            // Accepts lengths 13 to 19 only; a 16-character number passes, while a 12-character
            // number gets the length error.
            if (cardNumber != null && (cardNumber.length() > 12 && cardNumber.length() < 20)) {
                data.setCreditCardNumber(cardNumber);
            } else {
                if (cardNumber == null) {
                    errors.append("\nCard Number is a Required Field.");
                } else {
                    errors.append("\nCard Number length Error. Please check the Card Number.");
                }
            }

            // Card Validation on Expiration Month
            int cardExpMonth = transaction.getCreditCard().getMonth();
            if (cardExpMonth >= 1 && cardExpMonth <= 12) {
                data.setExpirationMonth(cardExpMonth);
            } else {
                errors.append("\nCard Exp Month must be between 1 and 12.");
            }

            // Card Validation on Expiration Year
            int cardExpYear = transaction.getCreditCard().getYear();
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

            // Allows the current year through 30 years ahead; with current year Y, Y+31 and Y-1
            // are both rejected.
            if (cardExpYear >= currentYear && cardExpYear <= currentYear + 30) {
                data.setExpirationYear(cardExpYear);
            } else {
                errors.append("\nCard Exp Year must be between ").append(currentYear).append(" and ").append(
                        currentYear + 30).append(".");
            }

            // The card data is attached even when some fields failed; the errors collected above
            // still stop the charge at the throw below.
            CustomerCreditCardChargeRqTypeChoice choice = new CustomerCreditCardChargeRqTypeChoice();
            choice.setCreditCardData(data);
            cc.setCustomerCreditCardChargeRqTypeChoice(choice);

        } else if (validateSwipeData(transaction.getSwipeData())) {
            String track2Data = getTrack2Data(transaction.getSwipeData());

            // Only track 2 is sent, and it must also pass the length and pattern check of its own.
            if (validateTrack2Data(track2Data)) {
                CustomerCreditCardChargeRqTypeChoice choice = new CustomerCreditCardChargeRqTypeChoice();
                choice.setTrack2Data(track2Data);
                cc.setCustomerCreditCardChargeRqTypeChoice(choice);
            } else {
                errors.append("\nCard Swipe data is Invalid.");
            }
        } else {
            errors.append("\nCard Swipe data is Invalid.");
        }

        Money amount = transaction.getAmount();
        // Zero and negative amounts are rejected, as is a missing one.
        if (amount == null || !amount.greaterThan(0)) {
            if (amount == null) {
                errors.append("\nAmount is a Required Field.");
            } else {
                errors.append("\nAmount must be GREATER than ZERO.");
            }
        } else {
            cc.setAmount(amount.toStringNoSymbolNoGrouping());
            // With an amount of 12.50 and 123456 as the millisecond count, the ID becomes "1" +
            // "1250" + "123456" = "11250123456".
            transRequestID.append(amount.toStringNoSymbolNoGrouping().replace(".", "")).append(
                    Calendar.getInstance().getTimeInMillis());
        }

        String cardSecurityCode = transaction.getCsc();
        boolean cardSecurityCodeRequired = SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_SECURITY_CODE.getBoolean();
        // A value of length 0 or 1 counts as missing; it is an error only when the matching system
        // property requires it, and otherwise the field is left off the request.
        if (cardSecurityCode == null || cardSecurityCode.length() <= 1) {
            if (cardSecurityCodeRequired) {
                errors.append("\nSecurity Code is a Required Field.");
            }
        } else {
            cc.setCardSecurityCode(cardSecurityCode);
        }

        String nameOnCard = transaction.getName();
        boolean nameOnCardRequired = SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_NAME_ON_CARD.getBoolean();
        if (nameOnCard == null || nameOnCard.length() <= 1) {
            if (nameOnCardRequired) {
                errors.append("\nName on Card is a Required Field.");
            }
        } else {
            cc.setNameOnCard(nameOnCard);
        }

        // getBillingAddress is used without a null check, so callers must supply a billing address
        // object even when its fields are empty.
        String cardAddress = transaction.getBillingAddress().getStreetAddress();
        boolean cardAddressRequired = SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_ADDRESS.getBoolean();
        if (cardAddress == null || cardAddress.length() <= 1) {
            if (cardAddressRequired) {
                errors.append("\nBilling Address is a Required Field.");
            }
        } else {
            cc.setCreditCardAddress(cardAddress);
        }

        String cardPostalCode = transaction.getBillingAddress().getZip();
        boolean cardPostalCodeRequired = SystemPropertyConst.POS_TRANSACTION_CARD_REQUIRED_POSTAL_CODE.getBoolean();
        if (cardPostalCode == null || cardPostalCode.length() <= 1) {
            if (cardPostalCodeRequired) {
                errors.append("\nBilling Postal Code is a Required Field.");
            }
        } else {
            cc.setCreditCardPostalCode(cardPostalCode);
        }

        Money salesTaxAmount = transaction.getTaxAmount();
        // Sales tax is sent only when it is positive; zero or a missing value leaves the field
        // off.
        if (salesTaxAmount != null && salesTaxAmount.greaterThan(0)) {
            cc.setSalesTaxAmount(salesTaxAmount.toStringNoSymbolNoGrouping());
        }

        cc.setTransRequestID(transRequestID.toString());

        // All validation happens before send, so a bad transaction never opens a connection.
        if (errors.length() > 0) {
            throw new FBException(errors.toString());
        }

        QBMSXMLRs qbRs = send(qbRq);

        // Only the first response item is read, matching the single charge request that was
        // appended.
        CustomerCreditCardChargeRs rs = qbRs.getRsItem(0).getCustomerCreditCardChargeRs();

        // Any positive status code means the charge failed, and the gateway's own message becomes
        // the exception text; zero goes on to build the response.
        if (rs.getStatusCode() > 0) {
            throw new FBException(rs.getStatusMessage());
        }

        // The labels are joined with no separators, giving text like "Time: XStamp: YGroup: ..."
        // for the response's misc field.
        String misc = "Time: " + rs.getTxnAuthorizationTime() + "Stamp: " + rs.getTxnAuthorizationStamp() + "Group: " +
                rs.getPaymentGroupingCode() + "Status: " + rs.getPaymentStatus() + "Batch: " + rs.getReconBatchID();

        return new PaymentResponse(rs.getCreditCardTransID(), rs.getAuthorizationCode(), rs.getMerchantAccountNumber(),
                misc);
    }


    @Override
    public PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, String tenderId)
            throws FBException {
        // Not Implemented
        return null;
    }

    @Override
    public PaymentResponse voidByTransaction(String transactionId, String merchantId) throws FBException {
        // Not Implemented
        return null;
    }

    /**
     * Builds the full envelope of messages plus sign-on, posts it, and returns the parsed
     * response; on every exit, normal or exceptional, the finally block runs clearRequests on the
     * request passed in.
     */
    private QBMSXMLRs send(QBMSXMLRq qbMSXMLRequest) throws FBException {

        QBMSXMLRs qbMSXMLresponse;

        try {
            QBMSXML xml = new QBMSXML();
            QBMSXMLSequence seq = new QBMSXMLSequence();
            QBMSXMLSequenceChoice choice = new QBMSXMLSequenceChoice();

            // The charge messages built by saleKeyed go in as the body; the sign-on block is added
            // alongside them below.
            choice.setQBMSXMLMsgsRq(qbMSXMLRequest.msgsRq);
            seq.setQBMSXMLSequenceChoice(choice);

            SignonMsgsRq signonRq = QBMSXMLFactory.createSignonMsgsRq();
            SignonMsgsRqItem item = new SignonMsgsRqItem();
            SignonDesktopRq sdRq = QBMSXMLFactory.createSignonDesktopRq();

            DLogin dlogin = QBMSXMLFactory.createDLogin();
            Versioning ver = new Versioning();
            ver.getInstalledVersion();
            /* If statements used during developer testing */
            if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
                dlogin.setApplicationLogin(DEV_APP_LOGIN);
                dlogin.setConnectionTicket(getCredentials().getLogin());
                sdRq.setAppID(DEV_APP_ID);
                sdRq.setAppVer(ver.getInstalledVersion());
            } else {
                dlogin.setApplicationLogin(PROD_APP_LOGIN);
                dlogin.setConnectionTicket(getCredentials().getLogin());
                sdRq.setAppID(PROD_APP_ID);
                sdRq.setAppVer(ver.getInstalledVersion());
            }
            Date now = Calendar.getInstance().getTime();

            // The client timestamp is formatted as date T time, for example 2-digit month and day,
            // then hours, minutes and seconds, with no zone suffix.
            sdRq.setClientDateTime(FORMAT_DATE.format(now) + "T" + FORMAT_TIME.format(now));
            sdRq.setDLogin(dlogin);
            sdRq.setLanguage("English");

            item.setSignonDesktopRq(sdRq);

            signonRq.addSignonMsgsRqItem(item);
            seq.setSignonMsgsRq(signonRq);
            xml.setQBMSXMLSequence(seq);

            String request = xml.toString();

            /*
             * Removes all empty XML tags from the request.
             */
            request = XMLUtil.stripEmptyXMLElements(request);
            // Only the request size is logged, so the card data in the body stays out of the log.
            LOGGER.log(Level.INFO, "Request size = " + request.length() + "\n");

            // Content-Length is taken from the UTF-8 byte count, not the character count, so
            // non-ASCII text still gives a correct length.
            byte[] rqBytes = request.getBytes(Util.CHARSET_UTF8);
            URL webSite = new URL(URLConst.EXT_MS_QB_APP_GATEWAY.getUrl());
            if (SystemPropertyConst.FB_DEV_TESTING.getBoolean()) {
                webSite = new URL(URLConst.EXT_MS_QB_APP_GATEWAY_TEST.getUrl());
            }
            HttpURLConnection huc = (HttpURLConnection) webSite.openConnection();
            huc.setRequestMethod("POST");
            huc.setDoOutput(true);
            // The content type marks the body as QBMS XML for the gateway.
            huc.addRequestProperty("Content-Length", String.valueOf(rqBytes.length));
            huc.addRequestProperty("Content-Type", "application/x-qbmsxml");

            // The output stream is closed before any response stream is read, which finishes the
            // POST body.
            try (OutputStream os = huc.getOutputStream()) {
                os.write(rqBytes);
                os.flush();
            }

            String response = "";
            StringBuilder err = new StringBuilder();

            StringBuilder info = new StringBuilder();
            String inputLine;
            // HttpURLConnection returns an error stream only when the server answered with an
            // error status, so a non-null stream here means failure, and its body is reported with
            // the HTTP code.
            try (InputStream error = huc.getErrorStream();) {
                if (error != null) {
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(error, Util.CHARSET_UTF8))) {
                        while ((inputLine = in.readLine()) != null) {
                            err.append(inputLine);
                        }
                        in.close();
                    }
                    throw new FBException("Code: " + huc.getResponseCode() + "  Message: " + err.toString());
                } else {
                    // On success the response lines are joined without newlines into one XML
                    // string.
                    try (InputStream input = huc.getInputStream();) {
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(input, Util.CHARSET_UTF8))) {
                            while ((inputLine = in.readLine()) != null) {
                                info.append(inputLine);
                            }
                        }
                        response = info.toString();
                    } catch (IOException ioe) {
                        // If reading the body throws, the error stream is checked again; when it
                        // exists its text and the HTTP code are thrown, otherwise the exception is
                        // only logged and response keeps its initial value.
                        try (InputStream newError = huc.getErrorStream()) {
                            if (newError != null) {
                                try (BufferedReader in = new BufferedReader(new InputStreamReader(newError,
                                        Util.CHARSET_UTF8))) {
                                    while ((inputLine = in.readLine()) != null) {
                                        err.append(inputLine);
                                    }
                                }
                                throw new FBException("Code: " + huc.getResponseCode() + "  Message: " + err.toString(),
                                        ioe);
                            }
                        }
                        LOGGER.log(Level.ERROR, ioe.getMessage(), ioe);
                    }
                }
            }

            try {
                // The first parse uses the raw text; a parse or validation failure falls through
                // to a cleanup and a second attempt.
                QBMSXML qbXML = QBMSXML.unmarshal(new StringReader(response));
                QBMSXMLRs qbXMLResponse = new QBMSXMLRs(qbXML);
                LOGGER.log(Level.INFO, "\nResponse QBXMLRs = \n" + qbXMLResponse.toString() + "\n\n");
                qbMSXMLresponse = qbXMLResponse;
            } catch (MarshalException | ValidationException e) {
                // After UtilCastor cleans the text, the sign-on reply is checked first so that
                // login failures give a clearer message than a parse error.
                response = UtilCastor.cleanUpQBXMLRet(response);
                try {
                    QBMSXML qbXML = QBMSXML.unmarshal(new StringReader(response));
                    SignonDesktopRs sdr = qbXML.getQBMSXMLSequence2().getSignonMsgsRs().getSignonMsgsRsItem(0).
                            getSignonDesktopRs();
                    // Sign-on status codes of 2000 or more are treated as fatal and the user is
                    // told to reintegrate; lower codes let the cleaned response be used.
                    if (sdr.getStatusCode() >= 2000) {
                        throw new FBException(
                                "Error " + sdr.getStatusCode() + " : " + sdr.getStatusMessage() + "\nTry reintegrating.",
                                e);
                    } else {
                        QBMSXMLRs qbXMLResponse = new QBMSXMLRs(qbXML);
                        LOGGER.log(Level.INFO, "\nResponse QBXMLRs = \n" + qbXMLResponse.toString() + "\n\n", e);
                        qbMSXMLresponse = qbXMLResponse;
                    }
                } catch (MarshalException | ValidationException f) {
                    LOGGER.log(Level.ERROR, "Error Message: " + f.getMessage(), f);
                    LOGGER.log(Level.ERROR, "Response unabled to be unmarshalled: response = \n" + response + "\n\n", f);
                    // When the cleaned text also fails to parse, both the cleaned response and the
                    // second error are logged, but the exception wraps the first failure.
                    throw new FBException(e);
                }
            }
        } catch (IOException e) {
            // Network and stream failures are wrapped in FBException with their message kept.
            throw new FBException(e.getMessage(), e);
        } finally {
            qbMSXMLRequest.clearRequests();
        }

        return qbMSXMLresponse;
    }

    /**
     * Empty or null swipe data fails at once; otherwise the whole string must match one of two
     * patterns, picked by isCountryCodeAccount.
     */
    private boolean validateSwipeData(final String data) {
        if (Util.isEmpty(data)) {
            return false;
        }
        if (this.isCountryCodeAccount(data)) {
            // Track 1 is %B, a 12–19 character number, ^, three digits and a 1–26 character name,
            // ^, four digits, then anything up to ?; track 2 is ;, 12–19 word characters, =, three
            // digits, then anything up to ?.
            return data.matches("%B([^\\n\\^]{12,19})\\^\\d{3}([^\\n\\^]{1,26})\\^(\\d{4})[^\\?]*\\?(;\\w{12,19}=\\d{3}[^\\?]*\\?)");
        } else {
            // Same layout as the other pattern, but without the three required digits after the
            // first ^ and after the = in track 2.
            return data.matches("%B([^\\n\\^]{12,19})\\^([^\\n\\^]{1,26})\\^(\\d{4})[^\\?]*\\?(;\\w{12,19}=[^\\?]*\\?)");
        }
    }

    private String getTrack2Data(String swipeData) {
        if (swipeData == null) {
            return "";
        } else {
            // Track 2 runs from the first ';' to the end, ';' included; a null input gives an
            // empty string and input with no ';' throws.
            int index = swipeData.indexOf(';');
            if (index == -1) {
                throw new IllegalArgumentException("swipe data with bad format!");
            }
            return swipeData.substring(index, swipeData.length());
        }
    }


    private boolean validateTrack2Data(final String data) {
        // Track 2 must be 23 to 39 characters long, ';' and '?' included, before the pattern is
        // tried; this check also ensures the string is long enough for isCountryCodeAccount.
        if (data.length() < 23) {
            return false;
        }
        if (data.length() > 39) {
            return false;
        }
        if (this.isCountryCodeAccount(data)) {
            // Both patterns must match the whole string, and the country-code form also needs
            // three digits right after the '='.
            return data.matches(";\\w{12,19}=\\d{3}[^\\?]*\\?");
        } else {
            return data.matches(";\\w{12,19}=[^\\?]*\\?");
        }
    }

    private boolean isCountryCodeAccount(final String swipeData) {
        // Compares the characters at indexes 2 and 3 with "59"; callers must pass at least four
        // characters, or substring throws StringIndexOutOfBoundsException.
        return swipeData.substring(2, 4).equals("59");
    }
}
