/*
 * Queries KitItemFpo rows, which link a kit product to the product on the line and carry a kit
 * type id from KitTypeConst. Every lookup filters on that id, so kit lines and alternate products,
 * kept in the same table, stay apart. Results come back as entities or, through findValues, as
 * single integer columns, ordered by sortOrder and then id where order matters.
 */
package com.dortevia.entity.product;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.product.KitItemFPO;
import com.dortevia.fbdata.product.KitItemFpo;
import com.dortevia.sdk.constants.KitTypeConst;

import java.util.List;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the kit items (kititem): the lines of kit products (kit type KIT_ITEM) and the alternate
 * products of products (kit type ALT_PRODUCT). The kit product is the product the line belongs
 * to; the product is the product on the line.
 */
@Repository
public class KitItemRepository extends BaseRepository<KitItemFpo> {

    public KitItemRepository() {
        super(KitItemFpo.class);
    }

    /**
     * Stores a kit item given as KitItemFPO; only a kit item entity (KitItemFpo) can be stored.
     */
    @Transactional
    public KitItemFpo save(KitItemFPO kitItem) {
        // The pattern check also fails for null, so a null argument ends in the
        // IllegalArgumentException rather than in save.
        if (kitItem instanceof KitItemFpo kitItemFpo) {
            return save(kitItemFpo);
        }
        throw new IllegalArgumentException("Only a stored kit item record can be saved.");
    }

    /**
     * The lines of the kit type that belong to the product, in sort order.
     */
    public List<KitItemFpo> findAllByKitProduct(int kitProductId, KitTypeConst kitType) {
        // Ties on sortOrder are broken by id, so lines with equal sort order keep a fixed order.
        return find("SELECT k FROM KitItemFpo k WHERE k.kitProductId = ?1 AND k.kitTypeId = ?2 ORDER BY k.sortOrder, k.id",
                kitProductId, kitType.getId());
    }

    /**
     * The ids of the lines of the kit type that belong to the product, in sort order.
     */
    public List<Integer> findAllIdsByKitProduct(int kitProductId, KitTypeConst kitType) {
        return findValues("SELECT k.id FROM KitItemFpo k WHERE k.kitProductId = ?1 AND k.kitTypeId = ?2 ORDER BY k.sortOrder, k.id",
                Integer.class, kitProductId, kitType.getId());
    }

    /**
     * The ids of the alternate products of the product.
     */
    public List<Integer> findAllProductIdByKitProduct(int kitProductId) {
        // The kit type is fixed to ALT_PRODUCT here, and each row yields the product on the line,
        // not the line id.
        return findValues("SELECT k.productId FROM KitItemFpo k WHERE k.kitProductId = ?1 AND k.kitTypeId = ?2 ORDER BY k.id",
                Integer.class, kitProductId, KitTypeConst.ALT_PRODUCT.getId());
    }

    /**
     * The lines of the kit type that have the product on them, in any kit product.
     */
    public List<KitItemFpo> findAllByProductId(int productId, KitTypeConst kitType) {
        return find("SELECT k FROM KitItemFpo k WHERE k.productId = ?1 AND k.kitTypeId = ?2 ORDER BY k.id", productId, kitType.getId());
    }

    /**
     * @return how many kit items need the conversion between the two units: items in one unit whose
     *         product is sold in the other
     */
    public int findNumberKitItemWithUomConversion(int fromUomId, int toUomId) {
        // Each kit item is joined to its product and both directions are counted, so a call with 3
        // and 4 counts items in unit 3 whose product is in unit 4, plus items in unit 4 whose
        // product is in unit 3; swapping the arguments gives the same count.
        return (int) count("SELECT COUNT(k) FROM KitItemFpo k, ProductFpo p WHERE p.id = k.productId"
                + " AND ((k.uomId = ?1 AND p.uomId = ?2) OR (k.uomId = ?2 AND p.uomId = ?1))", fromUomId, toUomId);
    }
}
