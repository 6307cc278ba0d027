/*
 * Manages shipping terms: it lists active or all terms, checks that a name is unique, saves a term
 * by id and deletes a term. After each write it updates the SHIPPING_TERMS server cache, and
 * always after the repository call. updateShipTerm checks the name before it touches the
 * repository, so a rejected update neither saves anything nor changes the cache.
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

@Service
public class LogicShipTerms extends ImplController {

    @FbReadOnlyTransactional
    public List<ShipTermFpo> getShipTermsList() {
        List<ShipTermFpo> shipTerms = getShipTermRepository().findAll();
        // Drops inactive terms in place from the list findAll returned; getAllShipTermsList
        // returns the same query unfiltered.
        shipTerms.removeIf(shipTerm -> !shipTerm.isActiveFlag());
        return shipTerms;
    }

    @FbReadOnlyTransactional
    public List<ShipTermFpo> getAllShipTermsList() {
        return getShipTermRepository().findAll();
    }

    @FbReadOnlyTransactional
    public boolean isNameUnique(String name, int shipTermId) {
        ShipTermFpo fpo = getShipTermRepository().findByName(name);
        // A name counts as unique when no term has it, or when the only match is the term being
        // edited. If findByName returns id 5, this is true for shipTermId 5 and false for
        // shipTermId 0.
        return fpo == null || fpo.getId() == shipTermId;
    }

    @FbTransactional
    public void updateShipTerm(int shipTermId, String name, boolean active) {
        if (Util.isEmpty(name)) {
            throw new ExceptionMainFree(CodeObjectConst.SHIPPING_TERM,
                CodeErrorConst.MISSING_INFORMATION,
                new Object[] {"", "(Name)"});
        }
        if (!isNameUnique(name, shipTermId)) {
            throw new ExceptionMainFree(CodeObjectConst.SHIPPING_TERM,
                CodeErrorConst.DB_DUPLICATE, new Object[] {name});
        }

        ShipTermFpo shipTermFpo = getShipTermRepository().findById(shipTermId);
        // An id with no stored row, such as 0, creates a new term instead of failing.
        if (shipTermFpo == null) {
            shipTermFpo = new ShipTermFpo();
        }
        shipTermFpo.setName(name);
        shipTermFpo.setActiveFlag(active);
        // The object returned by save replaces the local one, and that returned object is the one
        // cached below.
        shipTermFpo = getShipTermRepository().save(shipTermFpo);

        ServerCache.addCacheObject(CacheListType.SHIPPING_TERMS, shipTermFpo);
    }

    @FbTransactional
    public void delete(int shipTermId) {
        getShipTermRepository().delete(shipTermId);
        // The cache entry is removed by id, matching the row just deleted.
        ServerCache.removeCacheObject(CacheListType.SHIPPING_TERMS, shipTermId);
    }
}
