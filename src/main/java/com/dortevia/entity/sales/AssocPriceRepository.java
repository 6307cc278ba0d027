/*
 * Reads product associated prices by product, by type or by both, and checks the
 * one-price-per-type rule. The two transformer finders share one JPQL prefix that joins each price
 * to its type and ends inside the WHERE clause, so callers append AND conditions to it.
 */
package com.dortevia.entity.sales;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.sales.AssocPriceFpo;
import com.dortevia.fbdata.transformers.sales.AssociatedPriceTransformer;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the associated prices of the products (assocprice): at most one price of each associated
 * price type for a product.
 */
@Repository
public class AssocPriceRepository extends BaseRepository<AssocPriceFpo> {

    /**
     * The constructor expression's eight values must keep the order and types of an
     * AssociatedPriceTransformer constructor.
     */
    private static final String SELECT_PRICE = "SELECT new com.dortevia.fbdata.transformers.sales.AssociatedPriceTransformer("
            + "a.id, a.productId, t.id, t.name, t.description, t.accountId, t.taxableFlag, a.price)"
            + " FROM AssocPriceFpo a, AssocPriceTypeFpo t WHERE t.id = a.assocPriceTypeId";

    public AssocPriceRepository() {
        super(AssocPriceFpo.class);
    }

    public List<AssocPriceFpo> findAllByProductId(int productId) {
        return find("SELECT a FROM AssocPriceFpo a WHERE a.productId = ?1 ORDER BY a.id", productId);
    }

    public List<AssocPriceFpo> findAllByTypeId(int assocPriceTypeId) {
        return find("SELECT a FROM AssocPriceFpo a WHERE a.assocPriceTypeId = ?1 ORDER BY a.id", assocPriceTypeId);
    }

    public AssocPriceFpo findByProductIdTypeId(int productId, int assocPriceTypeId) {
        // If duplicates exist, the lowest id wins.
        return findFirst("SELECT a FROM AssocPriceFpo a WHERE a.productId = ?1 AND a.assocPriceTypeId = ?2 ORDER BY a.id",
                productId, assocPriceTypeId);
    }

    /**
     * @return the price with its type, or null
     */
    public AssociatedPriceTransformer findAssociatedPrice(int assocPriceId) {
        // Ids are unique, so the list holds at most one entry; an empty list gives null.
        List<AssociatedPriceTransformer> list = findValues(SELECT_PRICE + " AND a.id = ?1", AssociatedPriceTransformer.class, assocPriceId);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * @return the prices of the product with their types, by type name
     */
    public List<AssociatedPriceTransformer> findAssociatedPriceByProduct(int productId) {
        return findValues(SELECT_PRICE + " AND a.productId = ?1 ORDER BY t.name", AssociatedPriceTransformer.class, productId);
    }

    /**
     * @return true when the product has no other price (one with another id) of the type
     */
    public boolean isProductIdUniqueToPriceTypeId(int assocPriceTypeId, int assocPriceId, int productId) {
        // The price's own id is left out so that saving an existing price does not clash with
        // itself. For a new price, an id that matches no row makes every price of that type for
        // the product count. Example: type 3, product 8, price 12 is unique when product 8 has no
        // type 3 price other than 12.
        return count("SELECT COUNT(a) FROM AssocPriceFpo a WHERE a.assocPriceTypeId = ?1 AND a.productId = ?2 AND a.id <> ?3",
                assocPriceTypeId, productId, assocPriceId) == 0;
    }
}
