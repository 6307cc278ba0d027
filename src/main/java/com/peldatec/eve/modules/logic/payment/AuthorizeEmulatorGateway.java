/*
 * Emulates an Authorize.Net card gateway by sending sale, refund and void requests as URL-encoded
 * form posts to an emulator URL, and turning the pipe-delimited reply into a PaymentResponse or an
 * FBException. processCreditCard picks the operation, and each operation builds its own request
 * fragment from "key=value&" pieces appended by the requestAdd helpers, which also collect
 * validation messages. sendRequest refuses to contact the server if any message was collected;
 * otherwise send prefixes login, key and protocol fields and posts. split then maps fixed field
 * positions into a map that handleResponse reads.
 */
package com.peldatec.eve.modules.logic.payment;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.modules.logic.payment.panels.AuthorizeEmulatorSetupPanel;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbo.impl.payment.PaymentAddress;
import com.dortevia.fbo.impl.payment.PaymentResponse;
import com.dortevia.fbo.impl.payment.PaymentTransaction;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.payment.PaymentProcessingTypeConst;
import com.dortevia.util.logging.FBLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.ImageIcon;

public class AuthorizeEmulatorGateway extends PaymentGateway
{
    public static final String NAME = "Authorize.Net Emulator";
    /**
     * The same character is sent as x_delim_char and used by split, so changing it changes both
     * the requested and the parsed delimiter.
     */
    private static final String RESPONSE_DELIMITER = "|";
    private static final String ERROR_TRANSACTION_ID_INVALID = "\nTransaction ID length must be greater than zero.";
    
    //Response fields, used to parse response object into a map
    private static final String KEY_CC_RESPONSE_CODE = "Response Code";
    private static final String KEY_CC_TRANSACTION_ID = "CC Transaction ID";        
    private static final String KEY_CC_AUTH_CODE = "CC Auth Code";
    private static final String KEY_CC_MERCHANT_ACCT_NUM = "CC Merchant Acct Num";
    private static final String KEY_CC_MISC_INFO = "CC Misc Info";
    private static final String KEY_CC_ERROR = "Error";
    private static final String KEY_CC_ERROR_MSG = "Error Message";
    
    /**
     * Default constructor. Use a constructor with PaymentGatewayCredentials to
     * make this class fully functional.
     */
    public AuthorizeEmulatorGateway()
    {
        super();
        setName(NAME);
        setWebsiteUrl("");
        setSignUpUrl("");
        setConnectButton(new ImageIcon(getClass().getResource("/side_toolbar/emulator.png")));
        setSetupPanel(AuthorizeEmulatorSetupPanel.class);
        // Marks the gateway deprecated and names the setup panel class; no credentials are set
        // here, yet send needs them for the login, key and URL.
        setDeprecated(true);
    }
    
    public AuthorizeEmulatorGateway(PaymentGatewayCredentials credentials)
    {
        // Chaining to the default constructor keeps name, icon and panel setup in one place before
        // the credentials are stored.
        this();
        setCredentials(credentials);
    }
    
    @Override
    public PaymentResponse processCreditCard(PaymentTransaction transaction, String transactionId, String authCode,
            Money originalTransactionAmount, PaymentProcessingTypeConst methodType, SO so) throws FBException
    {
        PaymentResponse paymentResponse = null;
        // SALE and REFUND need a transaction object because their builders read card data from it,
        // while VOID only needs a non-empty transaction id.
        switch (methodType)
        {
            case SALE:
                if (transaction != null)
                {
                    paymentResponse = saleKeyed(transaction, so);
                }
                else
                {
                    throw new FBException("Unable to process transaction. Missing transaction method.");
                }
                break;
            case REFUND:
                if (transaction != null)
                {
                    paymentResponse = refundTransaction(transaction, transactionId, authCode, originalTransactionAmount);
                }
                else
                {
                    throw new FBException("Unable to process transaction. Missing transaction to refund. Please choose the Refund "
                            + "Credit Card method or process your refund through the Payment Viewer module.");
                }
                break;
            case VOID:
                if (!Util.isEmpty(transactionId))
                {
                    // The authCode argument lands in the merchantId parameter; voidByTransaction
                    // only reads the transaction id.
                    paymentResponse = voidByTransaction(transaction, transactionId, authCode);
                }
                else
                {
                    throw new FBException("Unable to process transaction. Missing transaction id to void.");
                }
                break;
            // Any other processing type sends nothing and the method returns null, so callers must
            // handle a null response.
            default:
                break;
        }
        
        return paymentResponse;
    }
    
    @Override
    public PaymentResponse saleKeyed(PaymentTransaction transaction, SO so) throws FBException
    {
        StringBuilder request = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        // AUTH_CAPTURE authorizes and captures in one request. Each helper after it appends one or
        // more "key=value&" pairs and may add a message to errors, which sendRequest checks before
        // anything is sent.
        request.append("x_type=AUTH_CAPTURE&");
        requestAddCardNumber(transaction, request, errors);
        requestAddDate(transaction, request, errors);
        requestAddAmount(transaction, request);
        requestAddSecurityCode(transaction, request);
        requestAddName(transaction, request);
        requestAddAddress(transaction, request);
        request.append("x_recurring_billing=NO&");
        
        return sendRequest(request, errors);
    }
    
    @Override
    public PaymentResponse voidByTransaction(PaymentTransaction transaction, String transactionId, String merchantId) throws FBException
    {
        StringBuilder request = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        request.append("x_type=VOID&");
        
        if (!Util.isEmpty(transactionId))
        {
            request.append("x_trans_id=").append(encode(transactionId)).append("&");
        }
        else
        {
            errors.append(ERROR_TRANSACTION_ID_INVALID);
        }
        
        return sendRequest(request, errors);
    }
    
    /**
     * Builds a CREDIT request from card number, expiry, amount and name only; the transactionId,
     * tenderId and originalTransactionAmount arguments are not read.
     */
    @Override
    public PaymentResponse refundTransaction(PaymentTransaction transaction, String transactionId, 
            String tenderId, Money originalTransactionAmount) throws FBException
    {
        StringBuilder request = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        request.append("x_type=CREDIT&");
        requestAddCardNumber(transaction, request, errors);
        requestAddDate(transaction, request, errors);
        requestAddAmount(transaction, request);
        requestAddName(transaction, request);
        
        return sendRequest(request, errors);
    }
    
    private void requestAddCardNumber(PaymentTransaction transaction, StringBuilder request, StringBuilder errors)
    {
        String cardNumber = transaction.getCreditCard().getNumber();
        // Only a null number is rejected here; an empty string is still encoded and sent.
        if (cardNumber != null)
        {
            request.append("x_card_num=");
            request.append(encode(cardNumber));
            request.append("&");
        }
        else
        {
            errors.append("\nCard Number length Error. Please check the Card Number.");
        }
    }

    private void requestAddName(PaymentTransaction transaction, StringBuilder request)
    {
        String nameOnCard = transaction.getName();
        
        if (!Util.isEmpty(nameOnCard))
        {
            // Splitting on a single space takes the last word as last name and the first word as
            // first name: "Ann Marie Lee" gives last "Lee" and first "Ann", and a one-word name
            // such as "Cher" fills both fields with "Cher".
            String[] names = nameOnCard.split(" ");
            request.append("x_last_name=").append(encode(names[names.length - 1])).append("&").append("x_first_name=").append(encode(names[0])).append("&");
        }
    }
    
    private void requestAddAmount(PaymentTransaction transaction, StringBuilder request)
    {
        Money amount = transaction.getAmount();
        // A null or non-positive amount omits x_amount; the amount is written without currency
        // symbol or grouping separators.
        if (amount != null && amount.greaterThan(0))
        {
            request.append("x_amount=").append(amount.toStringNoSymbolNoGrouping()).append("&");
        }
        else
        {
            request.append("\nAmount must be greater than ZERO.");
        }
    }
    
    private void requestAddDate(PaymentTransaction transaction, StringBuilder request, StringBuilder errors)
    {
        int cardExpMonth = transaction.getCreditCard().getMonth();
        // Invalid values are recorded as errors but the date is still appended, because
        // sendRequest discards the whole request when errors is non-empty.
        if (cardExpMonth < 1 || cardExpMonth > 12)
        {
            errors.append("\nCard Exp Month must be between 1 and 12.");
        }
        
        int cardExpYear = transaction.getCreditCard().getYear();
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        // The year window runs from the current calendar year up to thirty years later, both ends
        // included; with a current year of 2025 (example) the valid range is 2025 to 2055.
        if (cardExpYear < currentYear || cardExpYear > (currentYear + 30))
        {
            errors.append("\nCard Exp Year must be between ").append(currentYear).append(" and ").append(currentYear + 30).append(".");
        }
        
        request.append("x_exp_date=");
        // Pads single-digit months so month 7 with year 2030 becomes "x_exp_date=07-2030&".
        if (cardExpMonth < 10)
        {
            request.append("0");
        }
        request.append(cardExpMonth);
        request.append("-");
        request.append(cardExpYear);
        request.append("&");
    }

    private void requestAddAddress(PaymentTransaction transaction, StringBuilder request)
    {
        PaymentAddress cardAddress = transaction.getBillingAddress();
        if (cardAddress != null)
        {
            // The street line is sent whenever a billing address exists, while zip and country are
            // added only when non-empty.
            request.append("x_address=").append(encode(cardAddress.getStreetAddress())).append("&");
            if (!Util.isEmpty(cardAddress.getZip()))
            {
                request.append("x_zip=").append(encode(cardAddress.getZip())).append("&");
            }
            if (!Util.isEmpty(cardAddress.getCountry()))
            {
                request.append("x_country=").append(encode(cardAddress.getCountry())).append("&");
            }
        }
    }
    
    private void requestAddSecurityCode(PaymentTransaction transaction, StringBuilder request)
    {
        String cardSecurityCode = transaction.getCsc();
        // The security code is optional; when empty the request carries no x_card_code.
        if (!Util.isEmpty(cardSecurityCode))
        {
            request.append("x_card_code=").append(encode(cardSecurityCode)).append("&");
        }
    }
    
    private static String encode(String value)
    {
        try
        {
            // UTF-8 support is required on every Java platform, so the catch exists only because
            // URLEncoder declares the checked exception.
            return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }
    
    private PaymentResponse sendRequest(StringBuilder request, StringBuilder errors) throws FBException
    {
        // Collected validation messages abort the call with all of them joined in one FBException,
        // so no partial request reaches the emulator.
        if (!Util.isEmpty(errors))
        {
            throw new FBException(errors.toString());
        }
        else
        {
            String parseMe = send(request.toString());
            return handleResponse(split(parseMe));
        }
    }
    
    private PaymentResponse handleResponse(Map<String, String> response) throws FBException
    {
        // A non-numeric response code makes parseInt throw NumberFormatException rather than
        // FBException.
        int responseCode = Integer.parseInt(response.get(KEY_CC_RESPONSE_CODE));
        switch (responseCode)
        {
            // Code 1 is the only success; every other value falls through to the error branch.
            case 1:
                return new PaymentResponse(response.get(KEY_CC_TRANSACTION_ID), response.get(KEY_CC_AUTH_CODE),
                        response.get(KEY_CC_MERCHANT_ACCT_NUM), response.get(KEY_CC_MISC_INFO));
            case 2:
            case 3:
            default:
                StringBuilder message = new StringBuilder(response.get(KEY_CC_ERROR));
                // The message is field 3, plus " : " and field 4 when that field is non-empty;
                // with field 3 "X" and field 4 "Y" the exception text is "X : Y".
                if (!response.get(KEY_CC_ERROR_MSG).isEmpty())
                {
                    message.append(" : ").append(response.get(KEY_CC_ERROR_MSG));
                }
                throw new FBException(message.toString());
        }
    }
    
    private String send(String request) throws FBException
    {
        StringBuilder sb = new StringBuilder();
        // Login and secret come from the credentials and are URL-encoded; the caller's fragment
        // follows after a joining "&", which its trailing "&" keeps well-formed.
        sb.append("x_login=").append(encode(getCredentials().getLogin()));
        sb.append("&x_tran_key=").append(encode(getCredentials().getSecret()));
        sb.append("&x_method=CC");
        sb.append("&x_delim_char=").append(RESPONSE_DELIMITER);
        sb.append("&x_relay_response=FALSE");
        sb.append("&x_description=Java Transaction");
        sb.append("&x_version=3.1");
        sb.append("&x_delim_data=TRUE");
        sb.append("&").append(request);
        
        try
        {
            // The emulator address is stored in the credentials' "other" value, and an empty one
            // fails before any connection is opened.
            String connectionUrl = getCredentials().getOther();
            if (Util.isEmpty(connectionUrl))
            {
                throw new FBException("An emulator URL must be present to use the Authorize.Net Merchant Service Emulator.");
            }
            URL url = new URL(connectionUrl);
            
            // When the dev-testing system property is true, the test flag is added after the
            // caller's fragment, which already ends in "&".
            if (SystemPropertyConst.FB_DEV_TESTING.getBoolean())
            {
                sb.append("x_test_request=TRUE&");
            }
            
            // the request holds the transaction key and card data, so it is not logged
            FBLogger.info("Sending Authorize.Net emulator request");
            
            // The cast needs an https URL; other schemes do not return an HttpsURLConnection and
            // fail with ClassCastException.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            
            // turn the string into array of bytes and write them to the server.            
            try (DataOutputStream out = new DataOutputStream(connection.getOutputStream()))
            {
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            
            // read response
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
            {
                // Only the first line of the reply is read and returned, so the whole delimited
                // response must arrive on one line.
                String line = in.readLine();
                FBLogger.info(line);
                return line;
            }
        }
        catch (IOException e)
        {
            FBLogger.error(e.getMessage(), e);
            // I/O failures are logged and rethrown as FBException with the original as cause, so
            // callers handle one exception type.
            throw new FBException(e.getMessage(), e);
        } 
    }
    
    private Map<String, String> split(String responseString)
    {
        Map<String, String> response = new HashMap<>();
        // The delimiter is escaped because split takes a regex and "|" alone would split between
        // every character. Fewer than 38 fields throws ArrayIndexOutOfBoundsException; the negative
        // limit keeps trailing empty fields, so they still count toward the total.
        String[] stringSplit = responseString.split("\\" + RESPONSE_DELIMITER, -1);
        // Field 4 feeds both the auth code and the error message, and field 37 supplies the
        // merchant account number; misc info is always empty.
        response.put(KEY_CC_TRANSACTION_ID, stringSplit[6]);
        response.put(KEY_CC_AUTH_CODE, stringSplit[4]);
        response.put(KEY_CC_MERCHANT_ACCT_NUM, stringSplit[37]);
        response.put(KEY_CC_MISC_INFO, "");
        response.put(KEY_CC_RESPONSE_CODE, stringSplit[0]);
        response.put(KEY_CC_ERROR, stringSplit[3]);
        response.put(KEY_CC_ERROR_MSG, stringSplit[4]);

        return response;
    }
}
