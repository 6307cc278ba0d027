/*
 * Lists, validates, saves and deletes shipping terms, and keeps the SHIPPING_TERMS server cache in
 * step with each save and delete. updateShipTerm requires a non-empty name that is unique by
 * isNameUnique before it loads or creates the record. Both list methods read from the repository,
 * not from the cache.
 */
package com.peldatec.eve.modules.logic.extra;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.ShipTermFpo;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The ship terms logic
 */
@Service
public class LogicShipTerms extends ImplController {
	@FbReadOnlyTransactional
	public List<ShipTermFpo> getShipTermsList() {
		List<ShipTermFpo> shipTerms = getShipTermRepository().findAll();
		// Inactive terms are removed in place from the list that findAll returns, leaving only
		// active ones.
		shipTerms.removeIf(shipTerm -> !shipTerm.isActiveFlag());

		return shipTerms;
		
	}
	
	/**
	 * Get all the shipTerms (even inactive)
	 * @return the shipTerms
	 */
	@FbReadOnlyTransactional
	public List<ShipTermFpo> getAllShipTermsList() {
	     return getShipTermRepository().findAll();
	}

	@FbReadOnlyTransactional
	public boolean isNameUnique(String name, int shipTermId){
		ShipTermFpo fpo = getShipTermRepository().findByName(name);
		// A name counts as unique when no term has it or the term found is the one being edited,
		// so saving a term under its current name passes.
		return fpo == null || fpo.getId() == shipTermId;
	}

	@FbTransactional
	public void updateShipTerm(int shipTermId, String name, boolean active) {
		if (Util.isEmpty(name)) {
			throw new ExceptionMainFree(
					CodeObjectConst.SHIPPING_TERM,
					CodeErrorConst.MISSING_INFORMATION, "", "(Name)");
		}

		if(!isNameUnique(name, shipTermId)){
			throw new ExceptionMainFree(
					CodeObjectConst.SHIPPING_TERM,
					CodeErrorConst.DB_DUPLICATE,
					name
					);
		}
		// When no term is stored under this ID, a new one is created instead.
		ShipTermFpo shipTermFpo = getShipTermRepository().findById(shipTermId);

		if(shipTermFpo == null){
			shipTermFpo = new ShipTermFpo();
		}

		shipTermFpo.setName(name);
		shipTermFpo.setActiveFlag(active);

		shipTermFpo = getShipTermRepository().save(shipTermFpo);

		// The saved object is cached rather than the one passed in, so the cache holds what the
		// repository returned.
		ServerCache.addCacheObject(CacheListType.SHIPPING_TERMS, shipTermFpo);
	}

	@FbTransactional
	public void delete(int shipTermId){
		getShipTermRepository().delete(shipTermId);
		// The cache entry is removed after the repository delete, within the same transaction.
		ServerCache.removeCacheObject(CacheListType.SHIPPING_TERMS, shipTermId);
	}
}
