/*
 * Manages payment terms: saving and loading go through the RepositorySetup, while deletion, name
 * checks and the list queries use a PaymentTermsManager or a SelectHelper on the PaymentTerms
 * table. Before a term is made inactive or deleted, checkUsage fires the pre-delete trigger on the
 * module's broadcaster, and a non-zero answer from the listening modules blocks the change. The
 * transaction manager supplies the DBManager and commits deletes, and the module supplies the
 * broadcaster, so both must be set before those paths run.
 */
package com.peldatec.eve.modules.logicImpl.setup;

import com.peldatec.common.data.paymentterms.PaymentString;
import com.peldatec.common.data.paymentterms.TermListItem;
import com.peldatec.common.tables.paymentterms.PaymentTermsManager;
import com.peldatec.common.tables.paymentterms.PaymentTermsRecord;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.SelectHelper;
import com.peldatec.eve.modules.TermsModule;
import com.peldatec.eve.modules.logic.setup.LogicTerms;
import com.peldatec.fb.util.FBException;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.jdbm.DBManager;
import com.dortevia.fbdata.setup.PaymentTerms;
import com.dortevia.fbdata.setup.TermsSearch;
import com.dortevia.fbdata.setup.TermsSearchImpl;
import com.dortevia.repo.RepositorySetup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LogicTermsImpl implements LogicTerms {

    private EVETransactionManager eveTransactionManager;
    private RepositorySetup setupRepo;
    private EVEModule eveModule;
    private PaymentTermsManager termsManager;
    
    public LogicTermsImpl(EVETransactionManager eveTransactionManager, RepositorySetup setupRepo, EVEModule eveModule){

        this.eveTransactionManager = eveTransactionManager;
        this.setupRepo = setupRepo;
    	this.eveModule = eveModule;

    	// With no transaction manager, the terms manager stays null until setTermsManager is
    	// called, and deleteTerms and isNameUnique depend on it.
    	if(eveTransactionManager != null ){
    		 setTermsManager(PaymentTermsManager.getInstance(this.eveTransactionManager.getDBManager()));
    	}
    }

    /**************************************************************************
     * Getters and Setters
     *************************************************************************/
    public EVETransactionManager getEveTransactionManager() {
		return eveTransactionManager;
	}
	
	public void setEveTransactionManager(EVETransactionManager eveTransactionManager) {
		this.eveTransactionManager = eveTransactionManager;
	}
	
	public RepositorySetup getSetupRepo() {
		return setupRepo;
	}
	
	public void setSetupRepo(RepositorySetup setupRepo) {
		this.setupRepo = setupRepo;
	}
	
	public EVEModule getEveModule() {
		return eveModule;
	}
	
	public void setEveModule(EVEModule eveModule) {
		this.eveModule = eveModule;
	}
	
	public PaymentTermsManager getTermsManager() {
		return termsManager;
	}
	
	public void setTermsManager(PaymentTermsManager termsManager) {
		this.termsManager = termsManager;
	}

	/**************************************************************************
     * Interface Method Implementation
     *************************************************************************/
	
	
	/**
	 * Saves a PaymentTerms and returns it reloaded by name. An inactive
	 * PaymentTerms that is still in use is rejected.
	 *
	 * @param terms a PaymentTerms Object that will be used to create or 
	 * update a row in the Payments Terms table.
	 */
	@Override 
	public PaymentTerms updateTerms(PaymentTerms terms)throws Exception{
        
		// Only inactivation is checked for usage; saving an active term skips the trigger.
		if(!terms.isActiveFlag() && checkUsage(terms.getId()) != 0){
			throw new Exception("Cannot inactivate this Term because it is in use by other modules.");
		}
		
		getSetupRepo().savePaymentTerms(terms);
		// The result is reloaded by name, so it reflects what the repository stored.
		return getSetupRepo().getPaymentTermsByName(terms.getName());
    }
	
	@Override 
	public PaymentTerms getTermsDetails(Integer id)throws Exception{
        return getSetupRepo().getPaymentTermsByID(id);
	}
	
	@Override 
	public Boolean isNameUnique(String name)throws Exception{
        return getTermsManager().isNameUnique(0, name);
	}

	@Override
    public String getTermsString(Integer termsID) {
    	
		PaymentTerms term;
		try {
			term = getSetupRepo().getPaymentTermsByID(termsID);
		} catch (Exception e) {
			// Any lookup failure yields null instead of a string.
			return null;
		}
		return PaymentString.getPaymentTermsString(term);
    }
    
	/**
	 * Deletes a PaymentTerms Object from the DB.
	 *
	 * @param id an Integer PaymentTerms ID.
	 */
	@Override 
    public void deleteTerms(Integer id)throws Exception{
    	PaymentTermsRecord terms = getTermsManager().findByID(id);
    	// Read-only terms are refused before usage is checked.
    	if(terms.getReadOnly()){
    		throw new FBException("Cannot delete this Term.");
    	}
    	// The deletion is committed at once, and only when no module reports using the term;
    	// otherwise error code 12 is thrown.
    	if(checkUsage(id) == 0){
    		getEveTransactionManager().delete(terms);
    		getEveTransactionManager().commit();
    	}else{
    		throw new FBException("Error Code: " + Integer.toString(12));
    	}       
	}

	@Override 
    public int getDefaultPaymentTermsID(List list) {
        // Fallback when no item is flagged as default; otherwise the first default item in list
        // order wins.
        int paymentTermID = 1;

        for (Object o : list) {
            // Every element must be a TermListItem, or the cast fails.
            TermListItem termListItem = (TermListItem) o;
            if (termListItem.isDefaultTerm()) {
                return termListItem.getID();
            }
        }
        return paymentTermID;
    }

	@Override 
    public List<TermListItem> getTermsItemList() throws SQLException {
        List<TermListItem> list = new ArrayList<TermListItem>();
        DBManager dbManager = getEveTransactionManager().getDBManager();

        try {
            // Column order matters, because the loop below reads ID, name, typeID and defaultTerm
            // by positions 1 to 4.
            String[] cols = new String[] {"PaymentTerms.ID",
                    "PaymentTerms.name",
                    "PaymentTerms.typeID",
                    "PaymentTerms.defaultTerm"};

            SelectHelper helper = new SelectHelper(dbManager, "PaymentTerms", cols);
            // Only active terms are listed, sorted by name.
            helper.andFilter("PaymentTerms.activeFlag", Boolean.TRUE, " = ");
            helper.orderBy("name");

            String statement = helper.toString();
            ResultSet result = dbManager.select(statement);

            while (result.next()) {
                TermListItem item = new TermListItem(result.getInt(1), result.getString(2), result.getInt(3), result.getBoolean(4));
                list.add(item);
            }
            result.close();
        } catch (Exception e) {
            // Failures are only logged, so callers may get an empty or partial list.
            e.printStackTrace();
        }
        return list;
    }
	
	/**
	 * Get a list of TermsSearch, returned in a SearchResults Object
	 * from the DB.
	 *
	 * @param start an Integer starting row of the search result.
	 * @param count an Integer the number of rows to search.
	 * @return SearchResults a SearchResults Object contains a List of TermsSearch Objects.
	 */
	@Override 
	public SearchResults<TermsSearch> getTermsList(String name, String orderBy, Integer activeFlagFilter, Integer start, Integer count) throws Exception{
		
		List<TermsSearch> list = new ArrayList<TermsSearch>();
		
		 String[] cols = new String[] {
        		 													"name",
				 													"ID"};
        
        SelectHelper helper = new SelectHelper(this.getEveTransactionManager().getDBManager(), "PaymentTerms", cols);
        //filter
        helper.likeClause("PaymentTerms.name", name);
        // A value of 1 keeps active terms, 2 keeps inactive ones, and any other value keeps both;
        // the Integer is unboxed, so null is not allowed.
        switch(activeFlagFilter){
    		case 1:   helper.andFilter("PaymentTerms.activeFlag", Boolean.TRUE, " = ");
	  			  	  break;
    		case 2:   helper.andFilter("PaymentTerms.activeFlag", Boolean.FALSE, " = ");
		  			  break;
    		default:  break;
        }
        //order
        helper.orderBy(orderBy);
        
        // Fetches only the requested page.
        ResultSet rs = helper.runSelect(start, count);
        while (rs.next()) {
        	TermsSearch vendor = new TermsSearchImpl();
        	vendor.setId(rs.getInt("ID"));
        	vendor.setName(rs.getString("name"));
  		  	list.add(vendor);
        }
        
        rs.close();
        
        int resultCount = list.size();
        // The page size equals the total only on a short first page; for example, start 0 and
        // count 20 with 7 rows means 7 in all, but 20 rows, or any later page, needs a separate
        // count query.
        if(resultCount == count || start > 0){
        	resultCount = helper.getSelectCount();
        }
		return new SearchResults<TermsSearch>(resultCount, list);
    }

    /**************************************************************************
     * Protected Methods
     *************************************************************************/

    protected int checkUsage(int id){
    	// Sends the term ID in an event to every listener of the pre-delete trigger, and the
    	// returned number is treated as the count of users, with 0 meaning the term is free.
    	EVEvent checkEvent = EVEventUtil.createEvent(null,null,0,0);
		checkEvent.add("id", id);
		return this.getEveModule().getBroadcaster().fireTrigger(TermsModule.TRIGGER_DELETE_PRE, checkEvent);
	}
}
