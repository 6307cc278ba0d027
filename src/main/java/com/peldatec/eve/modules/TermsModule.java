package com.peldatec.eve.modules;

import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.setup.LogicPaymentTerms;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.PaymentTermsFpo;
import com.dortevia.fbdata.setup.TermsSearch;
import com.dortevia.fbo.impl.setup.PaymentTerms;
import com.dortevia.sdk.constants.AccessRightsConst;
import com.dortevia.sdk.constants.CacheListTypeConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.OnServerStop;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Service
public class TermsModule extends BaseModule {

	private static final Logger LOGGER = FBLogger.getLogger(TermsModule.class);
	
	// Module name
  	public static final String MODULE_NAME = "Payment Terms";
  	
  	// Method Names
  	public static final String METHOD_GET_LIST = "getTermsList";
  	public static final String METHOD_GET_DETAILS = "getTermsDetails";
  	public static final String METHOD_UPDATE_ITEM = "updateTerms";
  	public static final String METHOD_DELETE_ITEM = "deleteTerms";
  	public static final String METHOD_GET_TERM_STR = "getTermStr";
  	public static final String METHOD_IS_NAME_UNIQUE = "isNameUnique";
  	public static final String METHOD_LIST_TERMS = "getListTerms";
  	
  	// Access rights
  	 public static final String ACCESS_VIEW = MODULE_NAME
			+ AccessRightsConst.VIEW.getRight();
	 public static final String ACCESS_EDIT = MODULE_NAME
			+ AccessRightsConst.EDIT.getRight();
	 public static final String ACCESS_DELETE = MODULE_NAME
			+ AccessRightsConst.DELETE.getRight();

     public static String[] ACCESS_KEY_LIST = { TermsModule.ACCESS_VIEW, TermsModule.ACCESS_EDIT,
    	TermsModule.ACCESS_DELETE };
    	 
     private static Map<Integer, PaymentTermsFpo> listTermsData;
     
     @Autowired
	 private LogicPaymentTerms termsLogic;
     
     /**
	 * @return the termsLogic
	 */
	public LogicPaymentTerms getTermsLogic() {
		return termsLogic;
	}

    	@Override
    	public void onInit() {
    		super.onInit();
    		getTermCachedList();
    	}
    	
    	@OnServerStop
        public static void onShutdown() {
            listTermsData = null;
        }
    	
    	public String getModuleName() {
    		return MODULE_NAME;
    	}
      	
    	public String[] getAccessList() {
    		return ACCESS_KEY_LIST;
    	}
    	
    	@ClientCalled(METHOD_LIST_TERMS)
    	public EVEvent getListTerms(EVEvent event) {
    		// Prepare the response
            EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
            
            response.addZip("FBD_WholeList", getTermCachedList());
            return response;
    	}
    	
    	private synchronized List<PaymentTermsFpo> getTermCachedList() {
    		// Loaded once from the repository and shared by all instances; later changes arrive
    		// through update, delete and refresh, not by reloading.
    		if (listTermsData == null){
    			listTermsData = new HashMap<>();
    			for (PaymentTermsFpo userFPO : getPaymentTermsRepository().findAll()) {
    				listTermsData.put(userFPO.getId(), userFPO);
    			}
    			
    		}
    		// A new list each call keeps callers from changing the map, though the FPO objects are
    		// shared.
    		return new ArrayList<>(listTermsData.values());
    	}
    	

    	
    	/**
         * The event handler for the {@link #METHOD_GET_LIST} call. Returns the list of
         * matching objects by the criteria provided in the search parameters.
         * 
         * @param event the incoming event
         * @return the server response
         */
        @ClientCalled(METHOD_GET_LIST)
        public EVEvent getTermsList(EVEvent event) {
            // Prepare the response
            EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

            // Get the search parameter filter
            String name = event.getString("termsName");
            String orderBy = event.getString(KeyConst.ORDER_BY);
            int activeFlagFilter = event.getInt("activeFlag");
            int start = event.getInt(KeyConst.START_INDEX);
            int count = event.getInt(KeyConst.RECORD_COUNT);

            // Get the list
            SearchResults<TermsSearch> data = getTermsLogic().getTermsList(name, activeFlagFilter,
            		start, count);

            // Set the total count available
            response.add(KeyConst.RESULT_COUNT, data.getFullCount());

            // Filled list contained in the event
            response.addObject(KeyConst.SEARCH_RESULTS, data.getList());

            return response;
        }
        
        /**
         * The event handler for the {@link #METHOD_GET_DETAILS} call. Returns the details of
         * the object whose id was provided in the parameters. Each
         * module has its own way of identifying objects. May be
         * client side id, system object name, etc.
         * 
         * @param e the incoming event
         * @return the server response
         */
        @ClientCalled(METHOD_GET_DETAILS)
        public EVEvent getTermsDetails(EVEvent e) {
            // Prepare the response
            EVEvent response = EVEventUtil.createResponse(e, MSG_RESPONSE);

            // Any failure is turned into an error response instead of being thrown to the caller.
            try {
                // Process incoming request to get id
                int id = e.getInt("id");

                //get the instance of payment terms object
                PaymentTerms terms = getTermsLogic().getTermsDetails(id);
                
                //add the payment terms object to the response
                response.addObject("Terms", terms);
            } catch (Exception ex) {
                response = EVEventUtil.exceptionEvent(LOGGER, e, ex);
            }
            
            return response;
        }
        
        /**
         * The event handler for the {@link #METHOD_UPDATE_ITEM} call. Returns the payment terms object after the update
         * operation is complete.
         * 
         * @param e the incoming event
         * @return the server response
         */
        @ClientCalled(METHOD_UPDATE_ITEM)
        public EVEvent updateTerms(EVEvent e) {
        	// Prepare the response
        	EVEvent response = EVEventUtil.createResponse(e, MSG_RESPONSE);
        	
        	try {
        		PaymentTerms terms = e.getObject("Terms",
                    PaymentTerms.class);
        		
        		//save the payment terms object
        		terms = getTermsLogic().updateTerms(terms);
        		
        		//add the payment terms object to the response
        		response.addObject("Terms", terms);
        	} catch (Exception ex) {
                response = EVEventUtil.exceptionEvent(LOGGER, e, ex);
            }
            
            return response;
        }
        
      /**
        * The event handler for the {@link #METHOD_DELETE_ITEM} call. Deletes the payment terms given by the id
        * provided in the event parameter.
        * 
        * @param e the incoming event
        * @return the server response
        */
   	   @ClientCalled(METHOD_DELETE_ITEM)
       public EVEvent deleteTerms(EVEvent e) {
	       // Prepare the response
	       EVEvent response = EVEventUtil.createResponse(e, MSG_RESPONSE);

	       try {
	    	   // Process incoming request to get id
	    	   int id = e.getInt("id");
	 
	    	   getTermsLogic().deleteTerms(id);
	    			 
	    		// The cache is changed only after the database delete succeeds, so a failed delete
	    		// leaves the entry cached and unbroadcast.
	    		listTermsDelete(id);
           
		} catch (DataIntegrityViolationException | ConstraintViolationException ex) {
  			// A constraint violation, direct or wrapped by Spring, means other records still use
  			// these terms and is reported as a dependency error; any other integrity error is
  			// rethrown unchanged.
  			if (ex instanceof ConstraintViolationException || ex.getCause() instanceof ConstraintViolationException) {
  				throw new ExceptionMainFree(CodeObjectConst.PAYMENT_TERM,
  						CodeErrorConst.DB_DEPENDENCIES, ex);
  			}
  			throw ex;
  		} catch (Exception ex) {
  			// An exception whose message is exactly "Error Code: 12" is answered with error event
  			// 12 rather than the generic exception response.
  			if (("Error Code: " + Integer.toString(12)).equals(ex.getMessage())) {
  				return EVEventUtil.exceptionEvent(e, 12);
  			}
  			response = EVEventUtil.exceptionEvent(LOGGER, e, ex);
  		} 
	       
   	   return response;
       }
   	   
   	  /**
       * The event handler for the {@link #METHOD_GET_TERM_STR} call. Returns the description string of the
       * payment terms given by the id provided in the event parameter.
       * 
       * @param event the incoming event
       * @return the server response
       */
 	  @ClientCalled(METHOD_GET_TERM_STR)
     public EVEvent getTermStr(EVEvent event) {
	       // Prepare the response
	       EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
	       
	       try {
	    	   // Process incoming request to get id
	    	   int id = event.getInt("id");
	    	 
	    	   String str = getTermsLogic().getTermsString(id);
	    	   
	    	   response.add("termsString", str);
	    	   LOGGER.info("Payment Terms String found = " + str);
	       } catch (Exception ex) {
             response = EVEventUtil.exceptionEvent(LOGGER, event, ex);
	       }
  	   return response;
     }
   	   
   	  /**
         * The event handler for the {@link #METHOD_IS_NAME_UNIQUE} call. Returns whether the payment terms
         * name provided in the event parameter is unique.
         * 
         * @param event the incoming event
         * @return the server response
         */
      @ClientCalled(METHOD_IS_NAME_UNIQUE)
      public EVEvent isNameUnique(EVEvent event) {
  	       // Prepare the response
  	       EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
  	       
  	       try {
  	    	   // Process incoming request to get the name
  	    	   String name = event.getString("termsName");
  	    	 
  	    	   // The flag is sent under the same key that carried the name in the request.
  	    	   response.add("termsName", getTermsLogic().isNameUnique(name));
  	    	 
  	       } catch (Exception ex) {
  	    	   	// Any failure reports the name as not unique, so a save is blocked rather than
  	    	   	// allowed.
  	    	   	response.add("termsName", false);
  	       }
  	   return response;
      }
  	   
   	   
        public static int getDefaultPaymentTermsID(List<PaymentTermsFpo> list){
        	
        	for (PaymentTermsFpo terms : list){
        		if (terms.isDefaultTerm()) {
        			return terms.getId();
        		}
        	}
        	// With no entry marked default, and also for an empty list, id 1 is returned.
        	return 1;
        }
		
		@VisibleForTesting
		public static void setPaymentTermsList(Map<Integer, PaymentTermsFpo> listTermsData) {
			TermsModule.listTermsData = listTermsData;
        }
		
		/**
		 * Gets the payment terms associated with the terms id
		 */
		public static PaymentTermsFpo getPaymentTerms(int termsId){
		 
			// Fails with a NullPointerException before the cache is loaded; an unknown id returns
			// null.
			return listTermsData.get(termsId);
		}
		
		/**
		 * Gets the payment terms associated with the terms name
		 */
		public static PaymentTermsFpo getPaymentTerms(String name){
		 
			// Empty or null names return null before the cache is touched.
			if (Util.isEmpty(name)) {
				return null;
			}
			for (Map.Entry<Integer, PaymentTermsFpo> entry : listTermsData.entrySet()) {
				// Calling equalsIgnoreCase on the requested name keeps terms with a null name from
				// throwing; the first match wins.
				if (name.equalsIgnoreCase(entry.getValue().getName())) {
					return entry.getValue();
				}
			}
			return null;
		}
		
		//event driven cacheListTerms refresh.
	  	  public void listTermsBigRefresh() {  

	    	  // Clearing first forces a reload so the refresh broadcast carries fresh data.
	    	  listTermsData = null;          
	    	  getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastRefresh(getBroadcaster().getServerName(),
	    			  CacheListTypeConst.PAYMENT_TERM, getTermCachedList())); //get the new list
	          }
	  	 
       public void listTermsUpdate(PaymentTermsFpo termFPO) {
      			 
       // Unsynchronized, and throws if the cache is not loaded; an existing id is replaced.
       listTermsData.put(termFPO.getId(), termFPO);
     	 getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastUpdate(getBroadcaster()
    					 .getServerName(), CacheListTypeConst.PAYMENT_TERM, termFPO ));
       }
       
       private void listTermsDelete(int id) {
    	    listTermsData.remove(id);

    	    getBroadcaster().broadcastEvent(FBDataCacheImpl.recordBroadcastDelete(getBroadcaster().getServerName(), 
    	 			CacheListTypeConst.PAYMENT_TERM, id));		
    	 }
  	   
}
