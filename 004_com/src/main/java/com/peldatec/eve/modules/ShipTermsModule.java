/*
 * Request layer over LogicShipTerms. Each client-called handler reads its arguments from the
 * request event, passes them to the injected logic object, and returns a response event. The
 * update and delete handlers commit the transaction after the logic call, while the list and
 * uniqueness handlers only read and never commit.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.extra.LogicShipTerms;
import com.dortevia.util.annotation.ClientCalled;

public class ShipTermsModule extends EVEModule {
	
	public static final String KEY_SHIP_TERMS_LIST         = "ShipTermsList";
	public static final String KEY_SHIP_TERM               = "ShipTerm";
	public static final String KEY_SHIP_TERM_ID            = "ShipTermID";
	public static final String KEY_SHIP_TERM_ACTIVE_FLAG   = "ShipTerm ActiveFlag";
	public static final String KEY_PROPOSED_SHIP_TERM      = "ProposedShipTerm";
	public static final String KEY_UNIQUE                  = "isUnique";
	public static final String METHOD_GET_LIST             = "getShipTermsList";
	public static final String METHOD_GET_FULL_LIST        = "getAllShipTermsList";
	public static final String METHOD_UPDATE_SHIP_TERM     = "updateShipTerms";
	public static final String METHOD_DELETE_SHIP_TERM     = "deleteShipTerms";
	public static final String METHOD_IS_NAME_UNIQUE       = "isNameUnique";
	public static final String MODULE_NAME                 = "Shipping Terms";
	
	private LogicShipTerms shipTermLogic;
	
	/**
	 * The logic object is supplied by the caller, and every handler uses it.
	 */
	public ShipTermsModule(LogicShipTerms shipTermLogic) {
		this.shipTermLogic = shipTermLogic;
	}
	
	 /* (non-Javadoc)
     * @see com.peldatec.eve.modules.EVEModule#getModuleName()
     */
    @Override
    public String getModuleName()
    {
        return MODULE_NAME;
    }

    /* (non-Javadoc)
     * @see com.peldatec.eve.modules.EVEModule#getAccessList()
     */
    @Override
    public String[] getAccessList()
    {
        // Returns an empty array, so no access keys are declared for this module.
        return new String[] { };
    }

    @Override
    protected String[] getHandlerNames() {
       return new String[] {METHOD_GET_LIST, METHOD_GET_FULL_LIST, METHOD_DELETE_SHIP_TERM, METHOD_UPDATE_SHIP_TERM, METHOD_IS_NAME_UNIQUE};
    }
    
    @ClientCalled
    public EVEvent getShipTermsList(EVEvent request) {
    	EVEvent response = EVEventUtil.createResponse(request, 102);
    	// The two list handlers differ only in which logic method fills the list.
    	response.addList(KEY_SHIP_TERMS_LIST, shipTermLogic.getShipTermsList());
    	return response;
    }
    
    @ClientCalled
    public EVEvent getAllShipTermsList(EVEvent request) {
    	EVEvent response = EVEventUtil.createResponse(request, 102);
    	response.addList(KEY_SHIP_TERMS_LIST, shipTermLogic.getAllShipTermsList());
    	return response;
    }
    
    @ClientCalled
    public EVEvent updateShipTerms(EVEvent request) {
	    EVEvent response = EVEventUtil.createResponse(request, 102);
		// The ID, name and active flag are passed to updateShipTerm together, and the commit that
		// follows makes the change permanent.
		Integer shipTermID = request.getIntValue(KEY_SHIP_TERM_ID);
		String shipTermName = request.getString(KEY_SHIP_TERM);
		Boolean shipTermActive = request.getBooleanValue(KEY_SHIP_TERM_ACTIVE_FLAG);
		shipTermLogic.updateShipTerm(shipTermID,shipTermName,shipTermActive);
		getTransactionManager().commit();
		return response;
    }
    
    @ClientCalled
    public EVEvent deleteShipTerms(EVEvent request) {
    	EVEvent response = EVEventUtil.createResponse(request, 102);
    	int shipTermID = request.getInt(KEY_SHIP_TERM);
    	// Deletes by ID and commits right away, within the same request.
    	shipTermLogic.delete(shipTermID);
    	getTransactionManager().commit();
    	return response;
    }
    
    @ClientCalled
    public EVEvent isNameUnique(EVEvent request) {
    	EVEvent response = EVEventUtil.createResponse(request, 102);
    	String name = request.getString(KEY_PROPOSED_SHIP_TERM);
    	// Without an ID in the request, 0 is passed to isNameUnique together with the proposed
    	// name.
    	int id = 0;
    	if(request.contains(KEY_SHIP_TERM_ID)) {
    		id = request.getInt(KEY_SHIP_TERM_ID);
    	}
    	response.add(KEY_UNIQUE, shipTermLogic.isNameUnique(name, id));
    	return response;
    }
}
