/*
 * Lists, updates and deletes shipping terms. Lookups go through a ShipTermsManager built from the
 * transaction manager's DB manager, while saves and deletes go through the transaction manager
 * itself. Updates check name uniqueness first, so a name already used by another term is refused.
 */
package com.peldatec.eve.modules.logicImpl.extra;

import com.peldatec.common.tables.shipterms.ShipTermsManager;
import com.peldatec.common.tables.shipterms.ShipTermsRecord;
import com.peldatec.eve.modules.EVETransactionManager;
import com.peldatec.eve.modules.logic.extra.LogicShipTerms;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 *
 * LogicShipTermsImpl
 *
 * Purpose: to get, update, and delete shipTerm.
 *
 *
 */
public class LogicShipTermsImpl implements LogicShipTerms {

	// data manager instance
	private ShipTermsManager shipTermsManager;
    /**
     * Used for save and delete so that changes are recorded under the SHIPPING_TERM object code.
     */
    private EVETransactionManager etm;

    public LogicShipTermsImpl(EVETransactionManager etm) {
        this.etm = etm;
        this.shipTermsManager = ShipTermsManager.getInstance(etm.getDBManager());
	}

	/**
	 *
	 * @return a list of records representing all of the active shipTerms.
	 */
    @Override
    public List<ShipTermsRecord> getShipTermsList() {
		// Inactive records are removed from the list the manager returns, not from a copy.
		List<ShipTermsRecord> shipTerms = shipTermsManager.findAllRecords();

		Iterator<ShipTermsRecord> iter = shipTerms.iterator();

		while (iter.hasNext()) {
			ShipTermsRecord rec = iter.next();
			if (!rec.getActiveFlag())
				iter.remove();
		}

		return shipTerms;
	}

	/**
	 *
	 * @return a list of records representing all of the shipTerms.
	 */
    @Override
    public List<ShipTermsRecord> getAllShipTermsList() {
		// Copied into a new list, so callers can change it without touching the list the manager
		// returned.
		List<ShipTermsRecord> shipTerms = new ArrayList<ShipTermsRecord>();
		shipTerms.addAll(shipTermsManager.findAllRecords());

		return shipTerms;
	}

	/**
	 * Determines if a shipTerm is unique.
	 * Then uniqueness check should be based on ID as well as name so that
	 * current value will not be a dup of itself.
	 * @param name a string representing the shipTerm's name.
	 * @param shipTermID number representing shipTerm's ID.
	 * @return true if no other shipTerm has the given name.
	 */
    @Override
    public boolean isNameUnique(String name, int shipTermID) {
		ShipTermsRecord rec =
			shipTermsManager.findByName(name);
		// A record found with the same id is the term itself, so keeping a term's current name
		// still counts as unique.
		return (rec == null || rec.getID() == shipTermID);
	}

	/**
	 * Updates a shipping term.
	 * @param shipTermID the shipTerm's id.
	 * @param name the shipTerm's name.
	 * @param active indicates whether the shipTerm is active and shows up in
	 * edit lists.
	 */
    @Override
    public void updateShipTerm(int shipTermID, String name, Boolean active) {
		ShipTermsRecord shipTerm =
			shipTermsManager.findByID(shipTermID);

		// On a duplicate name nothing is changed and DB_DUPLICATE is thrown with the name as its
		// argument.
		if (isNameUnique(name, shipTermID)) {
			shipTerm.setName(name);
            // A null active flag is treated as active.
            if (active == null)
                active = Boolean.TRUE;
			shipTerm.setActiveFlag(active.booleanValue());
			etm.save(shipTerm, CodeObjectConst.SHIPPING_TERM);
		} else {
			throw new ExceptionMainFree(CodeObjectConst.SHIPPING_TERM,CodeErrorConst.DB_DUPLICATE,new Object[]{name});
		}
	}

    @Override
    public void delete(int shipTermID) {
        // The record is fetched by id and handed to the transaction manager, which performs the
        // delete under the SHIPPING_TERM code.
        etm.delete(shipTermsManager.findByID(shipTermID), CodeObjectConst.SHIPPING_TERM);
    }

}
