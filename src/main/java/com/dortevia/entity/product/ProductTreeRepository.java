/*
 * Reads nodes of the product tree through the BaseRepository query helpers, where each node has a
 * parent id and a name. Child lookups, the full list and the name check all work from the parent
 * id. Every query ends with t.id as its last sort key so that ties come back in a fixed order.
 */
package com.dortevia.entity.product;

import com.dortevia.entity.BaseRepository;
import com.dortevia.fbdata.product.ProductTreeFpo;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Stores the nodes of the product tree (producttree). Node 1 is the root (parent 0); names are
 * unique among the children of a node.
 */
@Repository
public class ProductTreeRepository extends BaseRepository<ProductTreeFpo> {

    public ProductTreeRepository() {
        super(ProductTreeFpo.class);
    }

    /**
     * @return the child of the node with this name, or null
     */
    public ProductTreeFpo findByNameAndParentId(String name, int parentId) {
        return findFirst("SELECT t FROM ProductTreeFpo t WHERE t.name = ?1 AND t.parentId = ?2 ORDER BY t.id", name, parentId);
    }

    /**
     * The children of the node, by name.
     */
    public List<ProductTreeFpo> findByParentId(int parentId) {
        return find("SELECT t FROM ProductTreeFpo t WHERE t.parentId = ?1 ORDER BY t.name, t.id", parentId);
    }

    /**
     * All nodes with the root first (parent 0), then by parent and name.
     */
    public List<ProductTreeFpo> getProductTreeList() {
        // Sorting on parentId first puts nodes with parent 0 ahead of every node whose parent id
        // is positive. Within one parent, children come back sorted by name.
        return find("SELECT t FROM ProductTreeFpo t ORDER BY t.parentId, t.name, t.id");
    }

    /**
     * @return whether no child of the parent other than the node with this id has this name
     */
    public boolean isTreeNodeNameUniqueToParentNode(int parentId, int id, String name) {
        // Leaving out the node's own id lets an edit keep its unchanged name. For a node not yet
        // stored, pass an id that no row has, so that every sibling with the same name counts.
        return count("SELECT COUNT(t) FROM ProductTreeFpo t WHERE t.parentId = ?1 AND t.id <> ?2 AND t.name = ?3", parentId, id, name) == 0;
    }
}
