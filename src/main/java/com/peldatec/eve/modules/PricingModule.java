/*
 * Handles client calls for pricing rules, product prices, associated prices and associated price
 * types. Each handler reads its inputs from the request event under the string keys declared
 * below, passes them to LogicPricing, and puts the result into a response event under a key the
 * client reads back. Some failures become error events: details and save catch FbiException, and
 * the associated price lookups turn a null record or an empty list into an exception event.
 * Failures from the other handlers, and other exception types, are not caught here and leave the
 * handler.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.pricing.LogicPricing;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.dortevia.fbdata.sales.AssocPriceTypeFpo;
import com.dortevia.fbdata.sales.PricingRuleFlo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.warehouse.ProductPriceFlo;
import com.dortevia.fbo.PricingRule;
import com.dortevia.fbo.product.AssociatedPrice;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Controller
@Service
public class PricingModule extends BaseModule
{
	/**
	 * This key does two jobs: the details, save and clone handlers use it for a PricingRule
	 * object, while the delete handler reads an int rule id from it.
	 */
	public static final String KEY_PRICING = "pricing data";
	public static final String KEY_CUSTOMER = "customer data";
    public static final String KEY_CUSTOMER_GROUP = "customer group data";
	public static final String KEY_PRICING_MANAGER = "pricing manager";
	public static final String KEY_PRODUCT_TREE = "product tree";
    public static final String KEY_NAME = "pricing name";
    public static final String KEY_PRICE_TYPE = "price type";
    /**
     * Shared by several handlers for different ids: a pricing rule id, an associated price id, an
     * associated price type id, and a product id in getAssocPriceList.
     */
    public static final String KEY_ID = "ID";
    public static final String KEY_LIST = "list";
    public static final String KEY_ASSOC_PRICE = "assocPrice";
    public static final String KEY_ASSOC_PRICE_TYPE = "assocPriceType";
    public static final String KEY_ASSOC_PRICE_LIST = "assocPriceList";
    public static final String KEY_PRODUCT_PRICE_FLOS = "ProductPriceFlos";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_ACTIVE = "active";
    public static final String KEY_ROUNDING = "Rounding";
    public static final String KEY_DATES = "Dates";
    public static final String KEY_QUANTITIES = "Quantities";
    public static final String KEY_AS_ADDED = "As Added";
    public static final String KEY_TIER2 = "Tier 2";
    public static final String KEY_PRODUCT = "product";
    public static final String KEY_PRICING_RULE_FLOS = "PricingRuleFlos";

	@Autowired
	private LogicPricing logicPricing;

	public PricingModule()
	{
		setModuleDetails(Module.PRICING);
	}

	@ClientCalled(methodName = MethodConst.GET_PRICING_SEARCH_LIST)
	public EVEvent getSearchList(EVEvent event)
	{
        // Paging values go to the logic layer unchanged, as do all the filter values read below.
        int start = event.getInt(KeyConst.START_INDEX);
        int count = event.getInt(KeyConst.RECORD_COUNT);

        String name = event.getStringForce(KEY_NAME);
        String desc = event.getStringForce(KEY_DESCRIPTION);
        // A request with no active entry searches with true. A request that has the entry passes
        // whatever boolean it holds.
        boolean active = true;
        if(event.contains(KEY_ACTIVE)){
            active = event.getBoolean(KEY_ACTIVE);
        }
        int rounding = event.getInt(KEY_ROUNDING);
        int dates = event.getInt(KEY_DATES);
        int quantities = event.getInt(KEY_QUANTITIES);
        int asAdded = event.getInt(KEY_AS_ADDED);
        int tier2 = event.getInt(KEY_TIER2);
        int productId = event.getInt(KEY_PRODUCT);
        int productTreeId = event.getInt(KEY_PRODUCT_TREE);
        int customerId = event.getInt(KEY_CUSTOMER);
        int customerGroupId = event.getInt(KEY_CUSTOMER_GROUP);
        int paTypeId = event.getInt(KEY_PRICE_TYPE);

        SearchResultsTransformer<PricingRuleFlo> pricingRuleResult = logicPricing.getPricingSearchList(start, count, name, desc,
                active, rounding, dates, quantities, asAdded, tier2,
                productId, productTreeId, customerId, customerGroupId, paTypeId);
		EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The count comes from the transformer's getCount, while getPricingRuleProducts reports
        // getFullCount from SearchResults.
        response.add(KeyConst.RESULT_COUNT, pricingRuleResult.getCount());
		response.addList(KeyConst.SEARCH_RESULTS, pricingRuleResult.getResultList());

		return response;
	}

    @ClientCalled(methodName = MethodConst.GET_PRICING_DETAILS)
    public EVEvent getPricingDetails(EVEvent request)
    {
        try{
            PricingRule pricingRule;
            // A name wins over an id when both are present. A request with name "Retail" and ID 5
            // looks up "Retail" and ignores 5. With neither key present, the FbiException below is
            // caught and returned as an error event.
            if(request.contains(KEY_NAME)){
                String name = request.getString(KEY_NAME);
                pricingRule = logicPricing.getPricingRule(name);
            }
            else if(request.contains(KEY_ID)){
                int pricingRuleId = request.getInt(KEY_ID);
                pricingRule = logicPricing.getPricingRule(pricingRuleId);
            }
            else{
                throw new FbiException("Not enough information to obtain Pricing Rule.");
            }

            EVEvent result = EVEventUtil.createResponse(request, MSG_RESPONSE);
            result.addObject(KEY_PRICING, pricingRule);

            return result;
        }
        catch (FbiException e) {
            // Only FbiException is logged and turned into an error event here. Any other exception
            // type leaves the method.
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(request, e);
        }
    }

    @ClientCalled(methodName = MethodConst.SAVE_PRICING)
    public EVEvent savePricing(EVEvent event)
    {
        EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
        try {
            PricingRule pricingRule = (PricingRule)event.getObject(KEY_PRICING);
            // The rule returned by the logic layer is what is sent back, not the one that came in.
            // Any values the save sets are therefore visible to the client.
            pricingRule = logicPricing.savePricingRule(pricingRule);
            result.addObject(KEY_PRICING, pricingRule);
            return result;
        }
        catch (FbiException ex) {
            FBLogger.error(ex.getMessage(), ex);
            return EVEventUtil.exceptionEvent(event, ex);
        }
    }

    @ClientCalled(methodName = MethodConst.DELETE_PRICING)
    public EVEvent deletePricingImmediate(EVEvent event)
    {
        // The id is read under KEY_PRICING. The response carries no data, and a failure in the
        // delete is not caught here.
        int pricingId = event.getInt(KEY_PRICING);
        logicPricing.deletePricingRule(pricingId);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_PRICING_LIST)
    public EVEvent getPricingList(EVEvent event)
    {
    	int productId = event.getInt(KEY_PRODUCT);
    	int customerId = event.getInt(KEY_CUSTOMER);
    	
        // This is the only handler here that builds its response with MSG_COMMAND instead of
        // MSG_RESPONSE.
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        response.addObject(KEY_PRICING_MANAGER, logicPricing.getPricingManager(productId, customerId));
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_PRICING_RULE_LIST)
    public EVEvent getPricingRuleList(EVEvent request)
    {
        List<PricingRuleFlo> pricingRuleFlos =
                logicPricing.getPricingRuleFlos();
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addObject(KEY_PRICING_RULE_FLOS, (ArrayList)pricingRuleFlos);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_PRICING_RULE_PRODUCTS)
    public EVEvent getPricingRuleProducts(EVEvent request)
    {
        // The rule id is read from KeyConst.ID, not from this class's KEY_ID. Paging values pass
        // through unchanged.
        int pricingRuleId = request.getInt(KeyConst.ID);
        int start = request.getInt(KeyConst.START_INDEX);
        int count = request.getInt(KeyConst.RECORD_COUNT);

        SearchResults<ProductPriceFlo> searchResults =
                logicPricing.getPricingRuleProducts(pricingRuleId, start, count);
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addList(KeyConst.SEARCH_RESULTS, searchResults.getList());
        // The full match count is sent, not the size of this page, so the client can work out
        // paging.
        response.add(KeyConst.RESULT_COUNT, searchResults.getFullCount());

        return response;
    }

    @ClientCalled(methodName = MethodConst.SAVE_PRODUCT_PRICES)
    public EVEvent saveProductPrices(EVEvent request)
    {
        List<ProductPriceFlo> productPriceFlos =
                (List<ProductPriceFlo>)request.getObject(KEY_PRODUCT_PRICE_FLOS);

        // Nothing from the save is returned. The client gets an empty response unless the call
        // throws.
        logicPricing.saveProductPrices(productPriceFlos);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_ASSOC_PRICE_DETAILS)
    public EVEvent getAssocPriceDetails(EVEvent request){

        int assocPriceId = request.getInt(KEY_ID);
        AssociatedPrice assocPriceRecord = logicPricing.getAssocPriceRecord(assocPriceId);

        // A missing record gives an error event instead of a null object. For id 42 the message
        // reads "Associated Price Record not found: ID = 42".
        if(assocPriceRecord == null){
            return EVEventUtil.exceptionEvent(request, new FBException("Associated Price Record not found: ID = " + assocPriceId));
        }

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addObject(KEY_ASSOC_PRICE, assocPriceRecord);

        return response;
    }

    @ClientCalled(methodName = MethodConst.SAVE_ASSOC_PRICE)
    public EVEvent saveAssocPrice(EVEvent request){
        AssociatedPrice assocPriceRecord = (AssociatedPrice) request.getObject(KEY_ASSOC_PRICE);

        AssociatedPrice newItem = logicPricing.saveAssocPrice(assocPriceRecord);

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addObject(KEY_ASSOC_PRICE, newItem);

        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_ASSOC_PRICE)
    public EVEvent deleteAssocPrice(EVEvent request){
        // The response is built before the delete runs. If deleteAssocPrice throws, the exception
        // leaves the method and this response is not returned.
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        AssociatedPrice assocPriceRecord = (AssociatedPrice) request.getObject(KEY_ASSOC_PRICE);

        logicPricing.deleteAssocPrice(assocPriceRecord);

        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_ASSOC_PRICE_TYPE_DETAILS)
    public EVEvent getAssocPriceTypeDetails(EVEvent request){

        int assocPriceTypeId = request.getInt(KEY_ID);
        AssocPriceTypeFpo assocPriceTypeFpo = logicPricing.getAssocPriceTypeFpo(assocPriceTypeId);

        if(assocPriceTypeFpo == null){
            return EVEventUtil.exceptionEvent(request, new Exception("Associated Price Type Record not found: ID = " + assocPriceTypeId));
        }

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addObject(KEY_ASSOC_PRICE_TYPE, assocPriceTypeFpo);

        return response;
    }

    @ClientCalled(methodName = MethodConst.SAVE_ASSOC_PRICE_TYPE)
    public EVEvent saveAssocPriceType(EVEvent request){
        // The price type entry is read and saved as an AssociatedPrice. The saved item is sent
        // back under the same key. The details and delete handlers instead use AssocPriceTypeFpo
        // under this key.
        AssociatedPrice assocPriceTypeRecord = (AssociatedPrice) request.getObject(KEY_ASSOC_PRICE_TYPE);

        AssociatedPrice newItem = logicPricing.saveAssocPriceType(assocPriceTypeRecord);

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addObject(KEY_ASSOC_PRICE_TYPE, newItem);

        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_ASSOC_PRICE_TYPE)
    public EVEvent deleteAssocPriceType(EVEvent request){

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        AssocPriceTypeFpo assocPriceTypeFpo = (AssocPriceTypeFpo) request.getObject(KEY_ASSOC_PRICE_TYPE);

        // The delete gets both the id and the name from the received type object, so the client
        // has to send both.
        logicPricing.deleteAssocPriceType(assocPriceTypeFpo.getId(), assocPriceTypeFpo.getName());

        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_ASSOC_PRICE_LIST)
    public EVEvent getAssocPriceList(EVEvent request){

        int productId = request.getInt(KEY_ID);

        List<AssociatedPrice> associatedPriceList = logicPricing.getAssociatedPriceByProduct(productId);


        // An empty result is reported as an error, not as an empty list. For product 7 the client
        // gets an exception event whose message ends "productID = 7".
        if(associatedPriceList.isEmpty()){

            return EVEventUtil.exceptionEvent(request, new Exception("Associated Price List could not found: productID = " + productId));
        }

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addList(KEY_LIST, associatedPriceList);

        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_ASSOC_PRICE_TYPE_LIST)
    public EVEvent getAssocPriceTypeList(EVEvent request){

        int assocPriceTypeId = request.getInt(KEY_ID);

        List<AssociatedPrice> associatedPriceList = logicPricing.getAssociatedPriceType(assocPriceTypeId);

        // As in getAssocPriceList, no matching entries gives an error event. Here the message does
        // not include the id.
        if(associatedPriceList.isEmpty()){
            return EVEventUtil.exceptionEvent(request, new Exception("Associated Price Type List could not retrieved."));
        }

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addList(KEY_LIST, associatedPriceList);

        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_LIST_ASSOC_PRICE_TYPE)
    public EVEvent getListAssocPriceType(EVEvent request) {
        List<AssocPriceTypeFpo> assocPriceTypeFpos = logicPricing.getAssocPriceTypeFpos();

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addList(KeyConst.ASSOCIATED_PRICE_TYPE_LIST, assocPriceTypeFpos);

        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_ASSOC_PRICE_BY_LIST)
    public EVEvent getAssocPriceByList(EVEvent request){

        // The list is read raw with no element type, and the logic layer works out one Money value
        // from it.
        List soItemsWithAssocPrice = (ArrayList) request.getObject(KEY_ASSOC_PRICE_LIST);
        Money price = logicPricing. getAssocPriceByList(soItemsWithAssocPrice);

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // The literal "assocPrice" is the same text as KEY_ASSOC_PRICE, so the client reads the
        // price under that key.
        response.add("assocPrice", price);

        return response;
    }

    @ClientCalled(methodName = MethodConst.CLONE_PRICING)
    public EVEvent clone(EVEvent request) {
        int id = request.getInt(KEY_ID);

        // The logic layer builds the copy from the stored rule with this id. The new rule is
        // returned under KEY_PRICING, the same key the details handler uses.
        PricingRule newPricingRule = logicPricing.clonePricingRule(id);
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

        response.addObject(KEY_PRICING, newPricingRule);
        return response;
    }
}
