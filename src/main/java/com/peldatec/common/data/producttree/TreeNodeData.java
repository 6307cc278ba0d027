/*
 * Serializable node of a product tree, describing either a grouping node or a product placed under
 * a parent node. Constructors fill the node from raw values or from tree and product-to-tree
 * records; a node built as a product carries a productID, others keep productID 0. Name,
 * description, parent and kit flag can be changed afterwards, while ID, product flag and productID
 * are fixed once built.
 */
package com.peldatec.common.data.producttree;

import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.product.ProductToTreeFpo;
import com.dortevia.fbdata.product.ProductTreeFpo;

import java.io.Serializable;

public class TreeNodeData implements Serializable

//the class used for each node in the tree
{

    /**
     * Both IDs start at 0; the constructors that go through the private one always leave ID at 0.
     */
    private int ID = 0;
    private int parentID = 0;

    private boolean isProduct = false;
    private boolean isKit = false;
    private String name = null;
    private String description = null;

    private int productID = 0;

    /**
     * Shared by the two ID-less constructors, which choose isProduct and productID.
     */
    private TreeNodeData(String name, String desc, int parentID, boolean isProduct, int productID) {
        this.name = name;
        description = desc;
        ID = 0;
        this.parentID = parentID;
        this.isProduct = isProduct;
        this.productID = productID;
    }

    public TreeNodeData(String name, String desc, int parentID) {
        this(name, desc, parentID, false, 0);
    }

    public TreeNodeData(String name, String desc, int parentID, int productID) {
        this(name, desc, parentID, true, productID);
    }

    public TreeNodeData(int id, int parentID, String name, String desc) {
        this.name = name;
        description = desc;
        ID = id;
        this.parentID = parentID;
        isProduct = false;
        productID = 0;
    }

    /**
     * Product node with a known ID; the num argument is stored as the name, and isKit stays false.
     */
    public TreeNodeData(String num, String desc, int id, int parentID, int productID) {
        name = num;
        description = desc;
        ID = id;
        this.parentID = parentID;
        isProduct = true;
        this.productID = productID;
    }

    public TreeNodeData(ProductTreeFpo  fpo) {
        name = fpo.getName();
        description = fpo.getDescription();
        ID = fpo.getId();
        parentID = fpo.getParentId();
        isProduct = false;
        productID = 0;
    }

    /**
     * Only this constructor sets isKit, from the product's kit flag; other product nodes need
     * setIsKit. The ID and parent come from the link record, the name from the product's num.
     */
    public TreeNodeData(ProductToTreeFpo product2tree, ProductFpo prod) {
        name = prod.getNum();
        description = prod.getDescription();
        ID = product2tree.getId();
        parentID = product2tree.getProductTreeId();
        isProduct = true;
        productID = product2tree.getProductId();
        isKit = prod.isKitFlag();
    }

    public boolean isProduct() {
        return isProduct;
    }

    public boolean isKit() {
        return isKit;
    }

    public void setIsKit(boolean b) {
        isKit = b;
    }

    public String getName() {
        return name;
    }

    public void setName(String str) {
        name = str;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String str) {
        description = str;
    }

    public int getID() {
        return ID;
    }

    public int getParentID() {
        return parentID;
    }

    public void setParentID(int id) {
        parentID = id;
    }

    public int getProductID() {
        return productID;
    }
}
