/*
 * Reads associated price types sorted by name, by name, or as a transformer, and checks that a
 * name is free.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.AssocPriceTypeFpo;
import com.dortevia.fbdata.transformers.sales.AssociatedPriceTypeTransformer;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the associated price types (assocpricetype). Type names are unique.
 */
@Repository
public class AssocPriceTypeRepository extends BaseRepository<AssocPriceTypeFpo> {

    public AssocPriceTypeRepository() {
        super(AssocPriceTypeFpo.class);
    }

    /**
     * @return the types by name
     */
    @Override
    public List<AssocPriceTypeFpo> findAll() {
        // Overrides the inherited findAll only to sort, with id breaking ties.
        return find("SELECT t FROM AssocPriceTypeFpo t ORDER BY t.name, t.id");
    }

    public AssocPriceTypeFpo findByName(String name) {
        return findFirst("SELECT t FROM AssocPriceTypeFpo t WHERE t.name = ?1 ORDER BY t.id", name);
    }

    /**
     * @return the type, as a one-row list (empty when there is no such type)
     */
    public List<AssociatedPriceTypeTransformer> getAssociatedPriceByTypeId(int assocPriceTypeId) {
        // Gives a list rather than one value, so callers must handle the empty case.
        return findValues("SELECT new com.dortevia.fbdata.transformers.sales.AssociatedPriceTypeTransformer("
                        + "t.id, t.name, t.description, t.accountId, t.taxableFlag) FROM AssocPriceTypeFpo t WHERE t.id = ?1",
                AssociatedPriceTypeTransformer.class, assocPriceTypeId);
    }

    /**
     * @return true when no other type (one with another id) has the name
     */
    public boolean isAssocTypeNameUnique(int assocPriceTypeId, String name) {
        // The type's own id is left out, so keeping a type's current name still counts as unique.
        return count("SELECT COUNT(t) FROM AssocPriceTypeFpo t WHERE t.name = ?1 AND t.id <> ?2", name, assocPriceTypeId) == 0;
    }
}
