/*
 * Reads the links between products and product tree nodes, where each row holds a product id and a
 * node id, through the query helpers of BaseRepository. Lookups by product, by node or by both
 * return whole link rows. The two node-data queries join each link to its product and build
 * TreeNodeTransformer rows directly in the query, so callers get the product's number, description
 * and kit flag without a second lookup.
 */
package com.dortevia.entity.product;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.product.ProductToTreeFpo;
import com.dortevia.fbdata.transformers.product.TreeNodeTransformer;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the places of products in the product tree (producttotree).
 */
@Repository
public class ProductToTreeRepository extends BaseRepository<ProductToTreeFpo> {

    /**
     * Shared select and join for both node-data queries. The text already ends inside the WHERE
     * clause, so callers append either a further condition starting with AND or just an ORDER BY.
     */
    private static final String TREE_NODE = "SELECT new com.dortevia.fbdata.transformers.product.TreeNodeTransformer("
            + "l.id, l.productTreeId, p.id, p.num, p.description, p.kitFlag) FROM ProductToTreeFpo l, ProductFpo p WHERE p.id = l.productId";

    public ProductToTreeRepository() {
        super(ProductToTreeFpo.class);
    }

    /**
     * The places of the product in the tree.
     */
    public List<ProductToTreeFpo> findAllByProductId(int productId) {
        return find("SELECT l FROM ProductToTreeFpo l WHERE l.productId = ?1 ORDER BY l.id", productId);
    }

    /**
     * The products placed directly under the node.
     */
    public List<ProductToTreeFpo> findByParentId(int productTreeId) {
        return find("SELECT l FROM ProductToTreeFpo l WHERE l.productTreeId = ?1 ORDER BY l.id", productTreeId);
    }

    /**
     * @return the place of the product directly under the node, or null
     */
    public ProductToTreeFpo findByProductIdAndParentId(int productId, int productTreeId) {
        // Ordering by link id fixes which row comes first if the same product is linked under the
        // same node more than once.
        return findFirst("SELECT l FROM ProductToTreeFpo l WHERE l.productId = ?1 AND l.productTreeId = ?2 ORDER BY l.id",
                productId, productTreeId);
    }

    /**
     * The places of the product in the tree, with the product's number and description.
     */
    public List<TreeNodeTransformer> getTreeNodeData(int productId) {
        return findValues(TREE_NODE + " AND p.id = ?1 ORDER BY l.id", TreeNodeTransformer.class, productId);
    }

    /**
     * All places of products in the tree, with the products' number, description and kit flag, by
     * product number.
     */
    public List<TreeNodeTransformer> getTreeNodeDataWithKit() {
        // With no product filter this returns one row per link for every product. Sorting by
        // product number keeps each product's links together, and sorting by link id orders them
        // within a product.
        return findValues(TREE_NODE + " ORDER BY p.num, l.id", TreeNodeTransformer.class);
    }
}
