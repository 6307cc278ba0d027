/*
 * Builds a Google Checkout shopping cart from a sales order, posts it, and returns the redirect
 * URL followed by a line giving the link's expiry date. Merchant credentials and the link lifetime
 * in days come from system properties, and the dev-testing flag switches to sandbox credentials
 * and the sandbox environment. The cart holds a zero-priced header line with the order number and
 * customer, one item per non-subtotal order line, an optional tax line and a zero-priced closing
 * line. When either credential is empty, nothing is posted and an empty string is returned.
 */
package com.peldatec.fb.so;

import com.peldatec.common.data.so.SO;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.fb.util.UtilCurrency;
import com.peldatec.util.Quantity;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.logging.FBLogger;
import com.google.checkout.sdk.commands.ApiContext;
import com.google.checkout.sdk.commands.CartPoster;
import com.google.checkout.sdk.commands.Environment;
import com.google.checkout.sdk.domain.CartExpiration;
import com.google.checkout.sdk.domain.CheckoutRedirect;
import com.google.checkout.sdk.domain.CheckoutShoppingCart;
import com.google.checkout.sdk.domain.Item;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GoogleCheckout{
    public static final String GCO_Merchant_ID = "GCOMerchantID";
    public static final String GCO_Merchant_Key = "GCOMerchantKey";
    public static final String GCO_Time_Out = "GCOTimeOut";
	private static final Logger LOGGER = FBLogger.getLogger(GoogleCheckout.class);
    public static String getGoogleCheckoutURL(SO so) throws Exception {
    	if(so == null){
    		throw new Exception("Invalid Sales Order");
    	}
		// The lifetime defaults to 3 days, and a non-numeric property value makes parseInt throw
		// before any other work.
		int linkTimeOut = Integer.parseInt(System.getProperty(GCO_Time_Out, "3"));
    	String merchantID = System.getProperty(GCO_Merchant_ID, "");
    	String merchantKey = System.getProperty(GCO_Merchant_Key, "");
    	Environment env = Environment.PRODUCTION;
    	
//    	DEV ID
    	if(SystemPropertyConst.FB_DEV_TESTING.getBoolean()){
        	merchantID = "YOUR_SANDBOX_MERCHANT_ID";
        	merchantKey = "YOUR_SANDBOX_MERCHANT_KEY";
        	env = Environment.SANDBOX;
    	}
    	// Both credentials must be non-empty, or the method falls through to return an empty
    	// string.
    	if(!merchantID.isEmpty() && !merchantKey.isEmpty()){
    		GregorianCalendar calendar = new GregorianCalendar();
    		// The expiry is now plus linkTimeOut days, so 3 gives the same time of day three days
    		// ahead; this one calendar feeds both the cart expiration and the returned text, so
    		// the two always agree.
    		calendar.add(Calendar.DATE, linkTimeOut);
	    	XMLGregorianCalendar xmlCalendar = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
	    	LOGGER.log(Level.INFO, "Checkout Link will expire in " +linkTimeOut+ " days.");
	    	DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
	    	String timeoutLine = "This link will expire on " +df.format(calendar.getTime());
		    String homeCurrencyCode = UtilCurrency.getHomeCurrencySymbolConst().getCurrencyCode();
			// Every money value made through this context is in the home currency code.
			ApiContext apiContext = new ApiContext(env, merchantID, merchantKey, homeCurrencyCode);
			CartPoster cartPoster = apiContext.cartPoster();
    		CartPoster.CheckoutShoppingCartBuilder cart = cartPoster.makeCart();
    		cart.addItem("SO: "+so.getSoFpo().getNum(), "Customer: "+ so.getSoFpo().getCustomerContact(), 0.00, 1);
       		for (Object element: so.getSoItems()) {
       			SOItem soItem = (SOItem)element;
       			// Subtotal rows are skipped so their amounts are not charged again on top of the
       			// lines they sum.
       			if(soItem.getType() != SOItemTypeConst.SUBTOTAL ){
       				Item item = new Item();
       				item.setItemName(soItem.getSalesOrderItemFpo().getProductNum());
       				item.setItemDescription(soItem.getSalesOrderItemFpo().getDescription());
        			Quantity qty = soItem.getSalesOrderItemFpo().getQtyToFulfill(); 
        			// An integral quantity such as 4.0 is cast to 4 and sent with the unit price,
        			// so the service computes the line total itself.
        			if(qty.isIntegral()) {
        				item.setQuantity((int)soItem.getSalesOrderItemFpo().getQtyToFulfill().doubleValue());
        				item.setUnitPrice(apiContext.makeMoney(soItem.getSalesOrderItemFpo().getUnitPrice().doubleValue()));
        			} else {
        				// fractional quantities are sent as a single line priced at the line total
        				item.setQuantity(1);
        				item.setUnitPrice(apiContext.makeMoney(soItem.getTotalPrice().doubleValue()));
        				String desc = soItem.getSalesOrderItemFpo().getDescription();
        				String qtyText = soItem.getSalesOrderItemFpo().getQtyToFulfill().toString();
        				String uom = soItem.getUom().getCode();
        				item.setItemDescription(desc + " : " + qtyText + " " + uom);
        				
        			}
       				cart.addItem(item);
       			}
       		}
   			// Tax is added only when positive, as a single line priced at the order's total tax.
   			if(so.getSoFpo().getTotalTax().greaterThan(0)){
   				cart.addItem("Tax", so.getSoFpo().getTaxRateName(), so.getSoFpo().getTotalTax().doubleValue(), 1);
   			}
   			cart.addItem("Thank You", "Invoice Powered By Acme Stockroom - www.acmestockroom.example", 0.00, 1);
   			CheckoutShoppingCart checkoutShoppingCart = cart.build();
   			CartExpiration cartExpiration = new CartExpiration();
   			cartExpiration.setGoodUntilDate(xmlCalendar);
   			// The expiration is set on the built cart before posting, so it is sent with the
   			// request.
   			checkoutShoppingCart.getShoppingCart().setCartExpiration(cartExpiration);
	  		CheckoutRedirect checkoutRedirect = cartPoster.postCart(checkoutShoppingCart);
	  		// Callers that need only the URL must split the result at the first newline.
	  		return checkoutRedirect.getRedirectUrl() + "\n" + timeoutLine;
    	}
    	return "";

    }

}
