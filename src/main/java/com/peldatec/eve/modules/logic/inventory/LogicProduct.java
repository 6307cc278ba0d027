/*
 * Maintains products and the category tree they are filed under. Saving, cloning and deleting a
 * product also handles its kit items, alternate-product links, customer part numbers, memos and
 * image, and each change is written back into the server's product search cache. The category tree
 * is held in two static fields, the Swing tree model and a map from category id to folder node.
 * refreshProductTree builds them, directly or lazily through getProductTree, and the add, update,
 * move and delete methods then edit them in place. The tree-editing methods are synchronized,
 * broadcast a tree-changed notice to the product module, and expect refreshProductTree to have
 * filled the parents map first.
 */
package com.peldatec.eve.modules.logic.inventory;

import com.peldatec.common.CacheListType;
import com.peldatec.common.data.producttree.TreeNodeData;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.InventoryManager;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.peldatec.eve.modules.logic.customer.LogicCustomer;
import com.peldatec.eve.modules.logic.customer.LogicCustomerPart;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.extra.LogicMemo;
import com.peldatec.eve.modules.logic.pricing.LogicPricing;
import com.peldatec.eve.modules.logic.sales.LogicSalesOrder;
import com.peldatec.fb.inventory.CostManager;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.DateUtil;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.peldatec.util.Util;
import com.dortevia.fbdata.TaxRateSearch;
import com.dortevia.fbdata.customer.CustomerPartFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.PartSearchImpl;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.misc.UomFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.KitItemFpo;
import com.dortevia.fbdata.product.KitOptionFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.product.ProductToTreeFpo;
import com.dortevia.fbdata.product.ProductTreeFpo;
import com.dortevia.fbdata.purchases.VendorSearch;
import com.dortevia.fbdata.sales.AssocPriceFpo;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbdata.sales.PricingRuleFpo;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;
import com.dortevia.fbdata.transformers.product.ProductUsedOnKitTransformer;
import com.dortevia.fbdata.transformers.product.TreeNodeTransformer;
import com.dortevia.fbdata.transformers.sales.ProductSearchTransformer;
import com.dortevia.fbdata.vendor.VendorPartFpo;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.Discount;
import com.dortevia.fbo.TaxRate;
import com.dortevia.fbo.impl.DiscountImpl;
import com.dortevia.fbo.impl.TaxRateImpl;
import com.dortevia.fbo.impl.product.KitItemImpl;
import com.dortevia.fbo.impl.product.KitOptionImpl;
import com.dortevia.fbo.impl.product.ProductImpl;
import com.dortevia.fbo.part.Part;
import com.dortevia.fbo.product.AssociatedProduct;
import com.dortevia.fbo.product.KitItem;
import com.dortevia.fbo.product.KitOption;
import com.dortevia.fbo.product.Product;
import com.dortevia.fbo.tracking.PartTracking;
import com.dortevia.gui.rowdata.NameRowData;
import com.dortevia.sdk.UOMUtil;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.ProductInclTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.sdk.constants.TableConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.NodeItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.tree.DefaultTreeModel;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

@Service
public class LogicProduct extends ImplController {

    /**
     * Tree model shared by every instance. Its root is the category with id 1. It stays null until
     * refreshProductTree first runs, and each later refresh replaces it.
     */
    private static DefaultTreeModel tree;
    /**
     * Maps a category (ProductTree) id to its folder node. Only categories are stored here,
     * because only categories take children. Product nodes are found by scanning a category's
     * children.
     */
    private static HashMap<Number, NodeItem> parents;
    @Autowired
    private LogicCustomerPart logicCustomerPart;
    @Autowired
    private LogicImage logicImage;
    @Autowired
    private LogicMemo logicMemo;
    @Autowired
    private LogicPartTracking logicPartTracking;
    @Autowired
    private LogicCustomer logicCustomer;
    @Autowired
    private LogicPricing logicPricing;
    @Autowired
    private LogicSalesOrder logicSalesOrder;
    @Autowired
    private ObjectManager objectManager;
    @Autowired
    private InventoryManager inventoryManager;
    @Autowired
    private CostManager costManager;

    /**
     * Replaces the injected customer-part collaborator outside field injection.
     */
    public void setLogicCustomerPart(LogicCustomerPart logicCustomerPart) {
        this.logicCustomerPart = logicCustomerPart;
    }

    public void setLogicCustomer(LogicCustomer logicCustomer) {
        this.logicCustomer = logicCustomer;
    }

    /**
     * @return the stored product with the id, or null
     */
    @FbReadOnlyTransactional
    public ProductFpo getProductFpo(int productId) {
        return getProductRepository().findById(productId);
    }

    /**
     * Copies a product and everything hanging off it. The copy gets a new unique number, a fresh
     * creation date and empty accounting fields. It is saved first, so that newFpo carries the new
     * id the later steps need: kit items (for kits only), customer part numbers and the image are
     * attached under that id. The cache entry is written last, once the customer parts exist.
     */
    @FbTransactional
    public ProductFpo cloneProduct(int id) {
        ProductFpo oldFpo = getProductRepository().findById(id);
        ProductFpo newFpo = oldFpo.clone();
        // For example, a source numbered A100 gives "Copy of A100", or "Copy (2) of A100" when
        // that number is already taken.
        newFpo.setNum(createNewNum(newFpo));
        newFpo.setDateCreated(new Date());
        // The clone starts with an empty accounting hash and id instead of the values copied from
        // the source.
        newFpo.setAccountingHash("");
        newFpo.setAccountingId("");
        newFpo = getProductRepository().save(newFpo);

        if (oldFpo.isKitFlag()) {
            cloneKitItems(oldFpo, newFpo);
        }

        cloneCustomerParts(id, newFpo.getId());

        /* Images */
        byte[] imageBytes = logicImage.getImageData(TableConst.PRODUCT.getName(), id, false);
        logicImage.saveImage(TableConst.PRODUCT.getName(), newFpo.getId(), imageBytes);

        // createProductSearch leaves customer part numbers unset, so the copies saved just above
        // are read back into the cache entry.
        ProductSearchImpl productSearch = createProductSearch(newFpo.getId());
        productSearch.setCustomerPartNums(logicCustomerPart.getCustomerPartsMapByProductId(newFpo.getId()));
        ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);

        return newFpo;
    }

    /**
     * Creates one new customer part row per row of the old product, with the same customer, part
     * number and last price. Each new row is linked to the new product id, and its own id is left
     * unset so it saves as a new record.
     */
    private void cloneCustomerParts(int oldProductId, int newProductId) {
        List<CustomerPartFpo> customerParts = logicCustomerPart.getCustomerPartsByProductId(oldProductId);
        for (CustomerPartFpo oldCustomerPart : customerParts) {
            CustomerPartFpo newCustomerPart = new CustomerPartFpo();
            newCustomerPart.setProductId(newProductId);
            newCustomerPart.setCustomerId(oldCustomerPart.getCustomerId());
            newCustomerPart.setCustomerPartNumber(oldCustomerPart.getCustomerPartNumber());
            newCustomerPart.setLastPrice(oldCustomerPart.getLastPrice());
            logicCustomerPart.saveCustomerPart(newCustomerPart);
        }
    }

    @FbReadOnlyTransactional
    public boolean productExists(String productNumber) {
        return getProductRepository().isNumberUnique(0, productNumber);
    }

    /**
     * Marks each listed product inactive and saves it. With removeFromProductTree set, it also
     * removes every tree placement of the product. The cache entry is then rebuilt from the cached
     * part and UOM. A null or empty list returns at once without touching anything.
     */
    @FbTransactional
    public void inactivateProducts(List<Integer> productIdList, boolean removeFromProductTree) throws FBException {
        if (Util.isEmpty(productIdList)) {
            return;
        }
        for (Integer productId : productIdList) {
            ProductFpo productFpo = getProductRepository().findById(productId);
            productFpo.setActiveFlag(false);
            productFpo = getProductRepository().save(productFpo);
            if (removeFromProductTree) {
                deleteTreeNodes(productFpo.getId());
            }
            // The cached UOM must exist, because getProductSearch reads its code and id without a
            // null check.
            UomFpo uomProduct = CacheListType.UOM.getFbData(productFpo.getUomId());
            PartSearchImpl partSearch = CacheListType.PART.getFbData(productFpo.getPartId());
            ProductSearchImpl productSearch = getProductSearch(productFpo, partSearch, uomProduct);
            ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
        }
    }

    /**
     * Saves a tree node edited by a client, then broadcasts the change. A name already used under
     * the same parent is rejected before anything is written.
     */
    @FbTransactional
    public synchronized NodeItem updateTreeNode(NodeItem child) throws FBException {
        TreeNodeData tnd = (TreeNodeData) child.getUserObject();
        if (!getProductTreeRepository().isTreeNodeNameUniqueToParentNode(tnd.getParentID(), tnd.getID(), tnd.getName())) {
            throw new ExceptionMainFree(CodeObjectConst.PRODUCT_TREE, CodeErrorConst.DB_DUPLICATE, tnd.getName());
        }
        NodeItem toReturn;
        // An id of 0 marks a node that has not been saved yet, so it is created. Any other id
        // updates the stored category.
        if (0 == tnd.getID()) {
            toReturn = addNewTreeNode(tnd);
        } else {
            toReturn = updateExistingTreeNode(tnd);
        }
        getProductModule().broadcastTreeChanged();
        return toReturn;
    }

    /**
     * Edits categories only; product placements are rejected. After saving the name, description
     * and parent id, it looks for the node among the children of the parent id just saved, and
     * replaces that node's data and label. Because the search uses the saved parent, a parent
     * change made here does not move the node in the model: the node is not found and null is
     * returned. moveTreeNode performs moves.
     */
    @FbTransactional
    public synchronized NodeItem updateExistingTreeNode(TreeNodeData tnd) throws FBException {
        if (tnd.isProduct()) {
            throw new FBException("Cannot edit Product here");
        }
        ProductTreeFpo productTreeFpo = getProductTreeRepository().findById(tnd.getID());
        productTreeFpo.setParentId(tnd.getParentID());
        productTreeFpo.setDescription(tnd.getDescription());
        productTreeFpo.setName(tnd.getName());
        productTreeFpo = getProductTreeRepository().save(productTreeFpo);
        // Built from the saved row so the node holds the stored values.
        TreeNodeData treeNodeData = new TreeNodeData(productTreeFpo);
        //update the matching node under its parent
        NodeItem parent = parents.get(treeNodeData.getParentID());
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            NodeItem temp = (NodeItem) parent.getChildAt(i);
            if (temp.getId() == treeNodeData.getID()) {
                temp.setUserObject(treeNodeData);
                temp.setText(treeNodeData.getName());
                getProductModule().broadcastTreeChanged();
                return temp;
            }
        }
        getProductModule().broadcastTreeChanged();
        return null;
    }

    /**
     * Writes a new tree entry and places its node in the model. A product becomes a ProductToTree
     * link row whose id becomes the node id. A category becomes a ProductTree row and is
     * registered in parents so it can take children. The node is then inserted among its parent's
     * children in case-insensitive label order.
     */
    private NodeItem addNewTreeNode(TreeNodeData tnd) {
        String name;
        if (tnd.isProduct()) {
            ProductToTreeFpo productToTreeFpo = new ProductToTreeFpo();
            productToTreeFpo.setProductId(tnd.getProductID());
            productToTreeFpo.setProductTreeId(tnd.getParentID());
            productToTreeFpo = getProductToTreeRepository().save(productToTreeFpo);
            // Rebuilt from the saved link and the product, so the node data carries the link id
            // and the product's text. The label then reads like "A100-Widget".
            tnd = new TreeNodeData(productToTreeFpo, getProductRepository().findById(productToTreeFpo.getProductId()));
            name = tnd.getName() + "-" + tnd.getDescription();
        } else {
            ProductTreeFpo ptr = new ProductTreeFpo();
            ptr.setParentId(tnd.getParentID());
            ptr.setDescription(tnd.getDescription());
            ptr.setName(tnd.getName());
            ptr = getProductTreeRepository().save(ptr);
            tnd = new TreeNodeData(ptr);
            name = tnd.getName();
        }
        NodeItem child = new NodeItem(tnd);
        child.setText(name);
        child.setId(tnd.getID());
        // Only categories are registered in parents; products get an icon that depends on the kit
        // flag.
        if (!tnd.isProduct()) {
            child.setIcon("/icon16/filesystem/folders/folder.png");
            parents.put(tnd.getID(), child);
        } else {
            if (tnd.isKit()) {
                child.setIcon("/icon16/others/box_closed.png");
            } else {
                child.setIcon("/module/product16.png");
            }
        }
        NodeItem parent = parents.get(tnd.getParentID());
        // Inserting through the parent node does not fire the model's insert event. The
        // insertNodeInto call used for an empty parent does fire it.
        if (0 != parent.getChildCount()) {
            boolean inserted = false;
            for (int i = 0; i < parent.getChildCount(); i++) {
                // The new node goes before the first child whose label is equal or greater. For
                // example, with children "Bolts" and "Nuts", a new "Hinges" first compares at
                // least as great with "Nuts", so it is inserted at index 1.
                if (((NodeItem) parent.getChildAt(i)).getText().compareToIgnoreCase(child.getText()) >= 0) {
                    parent.insert(child, i);
                    inserted = true;
                    break;
                }
                
            }
            
            // if the node must be added at the end
            if (!inserted) {
                
                // No existing label sorts at or after the new one, so it is appended.
                parent.insert(child, parent.getChildCount());
            }
            
            return child;
        }
        
        // For a parent with no children, index 0 is the only position.
        tree.insertNodeInto(child, parent, 0);
        
        return child;
    }

    /**
     * Removes a tree entry from the database and then from the model. A product placement only
     * deletes its link row. A category goes through deleteNode, which also removes its
     * subcategories, the product links inside them and the pricing rules tied to them.
     */
    @FbTransactional
    public synchronized void deleteTreeNode(TreeNodeData tnd) throws FBException {
        // Id 1 is protected only for categories, since the root is the category with id 1. A
        // product link row with id 1 can still be deleted.
        if (!tnd.isProduct() && (1 == tnd.getID())) {
            throw new FBException("Cannot delete tree root.");
        }
        
        //Delete from database
        if (tnd.isProduct()) {
            getProductToTreeRepository().delete(getProductToTreeRepository().findById(tnd.getID()));
        } else {
            deleteNode(tnd.getID());
        }
        
        //Remove from the tree
        NodeItem parent = parents.get(tnd.getParentID());
        // This check runs after the database rows have already been deleted.
        if (null == parent) {
            throw new FBException("This Category has no parent");
        }
        
        int numChildren = parent.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            NodeItem temp = (NodeItem) parent.getChildAt(i);
            if (temp.getId() == tnd.getID()) {
                //remove from the actual jtree
                tree.removeNodeFromParent(temp);
                break;
            }
        }
        getProductModule().broadcastTreeChanged();
    }

    /**
     * Rebuilds the whole tree from the database and notifies listeners.
     */
    public synchronized void refreshTreeTrigger() throws FBException {
        refreshProductTree();
        getProductModule().broadcastTreeChanged();
    }

    @FbReadOnlyTransactional
    public DefaultTreeModel getProductTree() throws FBException {
        if (null == tree) {
            refreshProductTree();
        }
        return tree;
    }

    @FbReadOnlyTransactional
    public synchronized DefaultTreeModel refreshProductTree() throws FBException {
        // Starts a new map, so ids of categories deleted from the database drop out.
        parents = new HashMap<Number, NodeItem>();
        HashMap<Number, NodeItem> unknownParent = new HashMap<Number, NodeItem>();
        //Handle the actual ProductTree entries
        for (ProductTreeFpo productTree : getProductTreeRepository().getProductTreeList()) {
            TreeNodeData nodeData = new TreeNodeData(productTree.getId(), productTree.getParentId(),
                    productTree.getName(), productTree.getDescription());
            NodeItem node = new NodeItem(nodeData);
            node.setId(nodeData.getID());
            node.setText(nodeData.getName());
            node.setIcon("/icon16/filesystem/folders/folder.png");
            parents.put(nodeData.getID(), node);
            // The root is recognised only by id 1 together with parent 0.
            if ((nodeData.getID() == 1) && (nodeData.getParentID() == 0)) {
                //then this will be the tree
                tree = new DefaultTreeModel(node);
            } else if (nodeData.getParentID() == 0) {
                throw new FBException("Too many root categories for one tree");
            } else {
                //parents not loaded yet are attached later
                NodeItem parentNode = parents.get(nodeData.getParentID());
                if (null == parentNode) {
                    unknownParent.put(nodeData.getID(), node);
                } else {
                    tree.insertNodeInto(node, parentNode, parentNode.getChildCount());
                }
            }
        }
        // By now every category is in parents, so each deferred node can be placed. The order
        // follows the HashMap's iteration, not the query order.
        for (NodeItem ni : unknownParent.values()) {
            addNode(unknownParent, ni);
        }
        
        //Handle the ProductToTree entries
        for (TreeNodeTransformer product : getProductToTreeRepository().getTreeNodeDataWithKit()) {
            // For product nodes, the node id is the link id and the parent id is the category id;
            // the product id is kept separately.
            TreeNodeData nodeData = new TreeNodeData(product.getProductNum(), product.getProductDescription(), product.getProductToTreeId(), product.getProductTreeId(), product.getProductId());
            //set isKit
            nodeData.setIsKit(product.isKitFlag());
            NodeItem node = new NodeItem(nodeData);
            node.setId(nodeData.getID());
            node.setText(nodeData.getName() + "-" + nodeData.getDescription());
            if (nodeData.isKit()) {
                node.setIcon("/icon16/others/box_closed.png");
            } else {
                node.setIcon("/module/product16.png");
            }
            //attach to the parent category
            NodeItem parentNode = parents.get(nodeData.getParentID());
            if (null == parentNode) {
                throw new FBException("No parent found where there should have been a parent category");
            } else {
                // Appended in repository order; unlike addNewTreeNode, this pass does not sort by
                // label.
                tree.insertNodeInto(node, parentNode, (tree.getChildCount(parentNode)));
            }
        }
        return tree;
    }

    @FbTransactional
    public Map<Object, Object> updateProduct(ProductFpo product, int partId, List<AssociatedProduct> aProductList,
            List<KitItem> kitItemList, boolean removeNode, MemoFpo[] memos, MemoFpo[] deletes, boolean hasImage,
            byte[] imageBytes) throws FBException, FbiException {
        if (product == null) {
            throw new FbiException(FbiMessage.PRODUCT_NOT_FOUND);
        }
        if (!getProductRepository().isNumberUnique(product.getId(), product.getNum())) {
            throw new FbiException(FbiMessage.PRODUCT_NOT_UNIQUE);
        }
        //verify product will not be made inactive if it is the default shipping product of the SO module
        if (!product.isActiveFlag() && (product.getId() == SystemPropertyConst.SO_DEFAULT_SHIPPING.getInt())) {
            throw new FBException("This product has been defined as the Default Shipping Product.\nChange the Sales Order module option before deactivating.");
        }
        // new products are saved first
        if (product.getId() < 0) {
            product = getProductRepository().save(product);
        }

        ProductFpo oldProductFpo = getProductRepository().findById(product.getId());
        Date curModifiedDate = oldProductFpo.getDateLastModified();
        // This is an optimistic lock: the stored last-modified date must equal the one the caller
        // loaded. A stored date of null skips the check.
        if (curModifiedDate != null && !DateUtil.isEqual(curModifiedDate, product.getDateLastModified())) {
            throw new FBException("Record is out of Date, Please reload");
        }
        PartSearchImpl partSearch;
        // With no part (an id below 1), a new empty part search typed non-inventory is used. Its
        // id is then written to the product below.
        if (partId < 1) {
            partSearch = new PartSearchImpl();
            partSearch.setTypeID(PartTypeConst.NON_INVENTORY.getId());
        } else { // verify that part exists
            partSearch = CacheListType.PART.getFbData(partId);
        }
        if (partSearch == null) {
            throw new FBException("Part ID " + partId + " was not found.");
        }

        // Only inventory, non-inventory, service and shipping parts are allowed here; any other
        // type throws IllegalArgumentException.
        PartTypeConst partType = PartTypeConst.getConstant(partSearch.getTypeID());
        if (partType != PartTypeConst.INVENTORY && partType != PartTypeConst.NON_INVENTORY
                && partType != PartTypeConst.SERVICE && partType != PartTypeConst.SHIPPING) {
            throw new IllegalArgumentException("Part " + partSearch.getNumber() + " is the wrong type. Only "
                    + PartTypeConst.INVENTORY.getName() + ", " + PartTypeConst.NON_INVENTORY.getName()
                    + ", and " + PartTypeConst.SERVICE.getName() + " are allowed.");

        }
        if (partSearch.isConfigurable() && (product.getDefaultSoItemType() == SOItemTypeConst.DROP_SHIP.getId())) {
            throw new IllegalArgumentException("Configurable Parts cannot have a "
                    + "Default SO Item Type of Drop Ship.");
        }

        // A product on a shipping part always gets the shipping default SO item type, whatever the
        // caller sent.
        if (partType == PartTypeConst.SHIPPING) {
            product.setDefaultSoItemType(SOItemTypeConst.SHIPPING.getId());
        }

        product.setPartId(partSearch.getId());

        if (product.getId() < 0) {
            product.setDateCreated(new Date());
        }

        // An existing product's UOM cannot change while it is on an open pick or open shipment, as
        // checked by productOnOpenOrders.
        if (product.getId() > 0 && product.getUomId() != oldProductFpo.getUomId()
                && productOnOpenOrders(product.getId())) {
            throw new FBException("Cannot change the UOM of a product that is on open orders.");
        }
        //Save product
        product = getProductRepository().save(product);
        int productId = product.getId();

        // Uses the partId argument as passed to record this product as that part's default
        // product.
        getPartRepository().setDefaultProductOnPart(partId, productId);
        // Ids of the stored alternate-product rows. Each id still submitted is removed from this
        // list, so whatever remains was dropped by the caller and is deleted below.
        List<Integer> originalAssocList = getKitItemRepository().findAllIdsByKitProduct(productId, KitTypeConst.ALT_PRODUCT);
        if (aProductList != null) {
            for (AssociatedProduct aProduct : aProductList) {
                // A new association with no parent yet is attached to this product.
                if (aProduct.getParentProductID() <= 0) {
                    aProduct.setParentProductID(productId);
                }
                inventoryManager.saveAssociatedProduct(aProduct);
                //sync assoc product with parent product
                Product parent = objectManager.getProduct(aProduct.getParentProductID(), false);
                List<Integer> existingLinks =
                        getKitItemRepository().findAllProductIdByKitProduct(aProduct.getProduct().getID());
                if (!existingLinks.contains(parent.getID())) {
                    AssociatedProduct dupProduct = aProduct.clone();
                    dupProduct.setID(-1);
                    dupProduct.setProduct(parent);
                    dupProduct.setParentProductID(aProduct.getProduct().getID());
                    inventoryManager.saveAssociatedProduct(dupProduct);
                }
                // Integer.valueOf makes List.remove take the object overload, so it removes by
                // value and not by index.
                originalAssocList.remove(Integer.valueOf(aProduct.getID()));
            }
        }
        for (Integer kitItemId : originalAssocList) {
            // A kit item's options are deleted before the item itself.
            for (KitOptionFpo kitOptionFpo : getKitOptionRepository().findAllByKitItem(kitItemId)) {
                getKitOptionRepository().delete(kitOptionFpo);
            }
            getKitItemRepository().delete(kitItemId);
        }
        if (product.isKitFlag()) {
            // Applies the same keep-or-delete diff to kit items. kitItemList must not be null when
            // the kit flag is set. New items (id below 1) get a creation date and this kit as
            // parent.
            List<Integer> originalKitItemList = getKitItemRepository().findAllIdsByKitProduct(productId, KitTypeConst.KIT_ITEM);
            for (KitItem kitItem : kitItemList) {
                if (kitItem.getID() < 1) {
                    kitItem.setDateCreated(new Date());
                    kitItem.setParentProductID(productId);
                }
                if (kitItem.getID() > 0) {
                    originalKitItemList.remove(Integer.valueOf(kitItem.getID()));
                }
                // A kit item that points straight back at this kit is rejected. Longer cycles are
                // caught by checkKitLoop once all items are saved.
                if (kitItem.getProduct() != null && kitItem.getProduct().getID() == productId) {
                    throw new FBException("You cannot add the kit to itself as a kit item.");
                }
                inventoryManager.saveKitItem(kitItem);
            }
            for (Integer kitItemId : originalKitItemList) {
                for (KitOptionFpo kitOptionFpo : getKitOptionRepository().findAllByKitItem(kitItemId)) {
                    getKitOptionRepository().delete(kitOptionFpo);
                }
                getKitItemRepository().delete(kitItemId);
            }
            //do kit loop check
            checkKitLoop(productId, new Stack<Integer>());
        }

        boolean modifiedTree = false;
        //remove inactive product from the tree
        if (!product.isActiveFlag() && removeNode) {
            modifiedTree = deleteTreeNodes(productId);
        }
        //delete update and insert memo records
        logicMemo.updateMemos(memos, deletes, RecordTypeConst.PRODUCT, productId);
        // hasImage signals that the image was edited. Null or empty bytes delete the stored image,
        // and anything else replaces it.
        if (hasImage) {
            if (imageBytes == null || imageBytes.length == 0) {
                logicImage.deleteImage(TableConst.PRODUCT, productId);
            } else {
                logicImage.saveImage(TableConst.PRODUCT.getName(), productId, imageBytes);
            }
        }
        UomFpo uomFpo = CacheListType.UOM.getFbData(product.getUomId());
        ProductSearchImpl productSearch = getProductSearch(product, partSearch, uomFpo);
        ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
        // The map is reloaded from storage, so the form gets saved ids, kit items, alternates,
        // memos and the kits that use this product.
        Map<Object, Object> retValues = new HashMap<Object, Object>();
        retValues.put("Product", product);
        retValues.put("kitItemList", getKitItemList(getKitItemRepository()
                .findAllIdsByKitProduct(product.getId(), KitTypeConst.KIT_ITEM)));
        retValues.put("associatedProductList", objectManager.getAssociatedProductList(product.getId()));
        retValues.put("Part Number", partSearch.getNumber());
        retValues.put("Part ID", partSearch.getId());
        retValues.put("Part Description", partSearch.getDescription());
        retValues.put(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.PRODUCT, productId));
        retValues.put("modifiedTree", modifiedTree);
        retValues.put("ID", productId);
        retValues.put("kits", usedOnKit(productId));
        return retValues;
    }

    /**
     * True when the product is on an open pick or an open shipment. Picks are checked first, and
     * shipments only when no open pick matched.
     */
    @FbReadOnlyTransactional
    public boolean productOnOpenOrders(int productId) {
        if (getPickItemRepository().isProductsOnOpenPicks(productId)) {
            return true;
        }
        return getShipItemRepository().existsOnOpenShipmentByProductId(productId);
    }

    @FbTransactional
    public void updateProduct(ProductSearchImpl productSearch) throws FbiException {
        ProductFpo productFpo = getProductRepository().findById(productSearch.getId());
        productFpo.setNum(productSearch.getProductNum());
        if (!getProductRepository().isNumberUnique(productSearch.getId(), productSearch.getProductNum())) {
            throw new FbiException(FbiMessage.PRODUCT_NOT_UNIQUE);
        }
        if (productSearch.isActive() != productFpo.isActiveFlag()) {
            productFpo.setActiveFlag(productSearch.isActive());
        }
        getProductRepository().save(productFpo);
    }

    @FbReadOnlyTransactional
    public Map<Object, Object> getProductDetails(int customerId, int productId, String num, boolean containsId,
            boolean containsProductNum) throws FbiException {
        ProductFpo productFpo;
        if (containsId) {
            productFpo = getProductRepository().findById(productId);
            if (productFpo == null) {
                throw new FbiException(FbiMessage.PRODUCT_NOT_FOUND);
            }
        } else if (containsProductNum) {
            productFpo = getProductRepository().findByNumber(num);
            if (productFpo == null) {
                throw new FbiException(FbiMessage.PRODUCT_NOT_FOUND);
            }
            productId = productFpo.getId();
        } else {
            throw new FbiException("Product Reference not found");
        }

        HashMap<Object, Object> retValues = new HashMap<Object, Object>();

        PartFpo partFpo = getPartRepository().findById(productFpo.getPartId());
        retValues.put(KeyConst.IMAGE, logicImage.getImageData(TableConst.PRODUCT.getName(), productId));
        if (!productFpo.isKitFlag() || productFpo.isUsePriceFlag()) {
            retValues.put("pricing manager", logicPricing.getPricingManager(productFpo, customerId));
        }
        retValues.put("associatedProductList", objectManager.getAssociatedProductList(productFpo.getId()));
        retValues.put("Product", productFpo);
        retValues.put("kitItemList", getKitItemList(getKitItemRepository()
                .findAllIdsByKitProduct(productFpo.getId(), KitTypeConst.KIT_ITEM)));
        // A product with no part gets a default-valued PartFpo, so the Part entry and the tracking
        // lookup below never see null.
        if (partFpo == null) {
            PartFpo defaultPartFpo = new PartFpo();
            defaultPartFpo.setDefaultValues();
            partFpo = defaultPartFpo;
        }
        retValues.put("Part", partFpo);
        retValues.put(KeyConst.MEMO_LIST, logicMemo.getMemoList(RecordTypeConst.PRODUCT, productId));
        retValues.put("ID", productFpo.getId());
        retValues.put("kits", usedOnKit(productFpo.getId()));
        List<PartTracking> partTracking = logicPartTracking.getPartTracking(partFpo.getId(), false);
        retValues.put(KeyConst.PART_TRACKING_LIST, partTracking);

        if (SystemPropertyConst.SO_SHOW_MARK_UP.getBoolean()) {
            retValues.put(KeyConst.PART_COST, getMarkupCost(productFpo));
        }
        return retValues;
    }

    /**
     * Loads each kit item by id through the inventory manager, keeping the order of the id list.
     */
    private ArrayList<KitItem> getKitItemList(List<Integer> kitItemIdList) throws FbiException {
        ArrayList<KitItem> kitItemList = new ArrayList<KitItem>();
        for (Integer kitItemId : kitItemIdList) {
            kitItemList.add(inventoryManager.getKitItem(kitItemId));
        }
        return kitItemList;
    }

    @FbReadOnlyTransactional
    public Money getMarkupCost(ProductFpo productFpo) {
        PartSearchImpl part = CacheListType.PART.getFbData(productFpo.getPartId());
        if (part == null) {
            return Money.ZERO;
        }
        Money partCost = costManager.getCurrentUnitCost(part.getId());
        if (!partCost.isZero()) {
            return UOMUtil.convertMoney(partCost, part.getUOMId(), productFpo.getUomId(), true);
        }

        VendorPartFpo vendorPart = getVendorPartRepository().findDefaultForPartId(productFpo.getPartId(), true);
        if (vendorPart == null) {
            // With no default vendor part, the zero current cost is still passed through the UOM
            // conversion.
            return UOMUtil.convertMoney(partCost, part.getUOMId(), productFpo.getUomId(), true);
        }

        partCost = UOMUtil.convertMoney(vendorPart.getLastCost(), vendorPart.getUomId(), part.getUOMId(), true);
        if (partCost != null && UtilCurrency.isMultiCurrency()) {
            VendorSearch vendor = CacheListType.VENDOR.getFbData(vendorPart.getVendorId());
            if (vendor != null && vendor.getCurrencyDefault() != 0) {
                // A vendor rate of zero falls back to the rate of the vendor's default currency.
                // Vendors without a default currency (0) are left unconverted.
                if (new Quantity(vendor.getCurrencyRate()).isZero()) {
                    CurrencyFpo vendorCurrency = CacheListType.CURRENCY.getFbData(vendor.getCurrencyDefault());
                    partCost = UtilCurrency.convertToHomeCurrency(partCost, vendorCurrency.getRate());
                } else {
                    partCost = UtilCurrency.convertToHomeCurrency(partCost, vendor.getCurrencyRate());
                }
            }
            return UOMUtil.convertMoney(partCost, part.getUOMId(), productFpo.getUomId(), true);
        } else {
            return UOMUtil.convertMoney(partCost, part.getUOMId(), productFpo.getUomId(), true);
        }
    }

    @FbReadOnlyTransactional
    public List<NameRowData> getProductComboList(boolean activeOnly, int partTypeId) {
        List<NameRowData> list = new ArrayList<>();
        for (ProductFpo productFpo : getProductRepository().findAllByPartType(partTypeId)) {
            if (!activeOnly || productFpo.isActiveFlag()) {
                list.add(new NameRowData(productFpo.getId(), productFpo.getNum()));
            }
        }
        return list;
    }

    /**
     * Attaches a category that refreshProductTree deferred. Every category is already in parents
     * by then, so the node is usually inserted directly. A parent id that matches no category also
     * misses unknownParent, because its keys are category ids, and the null check above then
     * throws.
     */
    private void addNode(HashMap<Number, NodeItem> unknownParent, NodeItem nd) throws FBException {
        if (null == nd) {
            throw new FBException("A necessary parent category was not found");
        }
        //get the parentID and add at the correct spot in the tree
        TreeNodeData tnd = (TreeNodeData) nd.getUserObject();
        NodeItem parentNode = parents.get(tnd.getParentID());
        if (null == parentNode) {
            //recursively add at the correct level
            addNode(unknownParent, unknownParent.get(tnd.getParentID()));
        } else {
            tree.insertNodeInto(nd, parentNode, parentNode.getChildCount());
        }
    }

    /**
     * Deletes a category depth first. Subcategories go first, then the product links in this
     * category, then the row itself, its parents entry and the pricing rules aimed at it. Because
     * children go before the parent row, no stored row is left pointing at a deleted parent.
     */
    private void deleteNode(int nodeId) {
        for (ProductTreeFpo productTreeFpo : getProductTreeRepository().findByParentId(nodeId)) {
            deleteNode(productTreeFpo.getId());
        }

        for (ProductToTreeFpo productToTreeFpo : getProductToTreeRepository().findByParentId(nodeId)) {
            getProductToTreeRepository().delete(productToTreeFpo);
        }

        getProductTreeRepository().delete(getProductTreeRepository().findById(nodeId));

        parents.remove(nodeId);
        triggerPostDeletePtNodeEvent(nodeId);
    }

    /**
     * Deletes the pricing rules whose product inclusion targets this tree node.
     */
    private void triggerPostDeletePtNodeEvent(int productTreeNodeId) {
        List<PricingRuleFpo> productRuleList = getPricingRuleRepository()
                .findAllByProductInclTypeId(ProductInclTypeConst.PRODUCT_TREE, productTreeNodeId);

        logicPricing.deletePricingRules(productRuleList);
    }

    @FbTransactional
    public boolean deleteTreeNodes(int productId) throws FBException {
        boolean modifiedTree = false; // also remove from the product tree
        for (TreeNodeTransformer nodeData : getProductToTreeRepository().getTreeNodeData(productId)) {
            deleteTreeNode(new TreeNodeData(nodeData.getProductNum(),
                    nodeData.getProductDescription(), nodeData.getProductToTreeId(), nodeData.getProductTreeId(),
                    nodeData.getProductId()));
            modifiedTree = true;
        }

        return modifiedTree;
    }

    @FbTransactional
    public synchronized void moveTreeNode(TreeNodeData tnd) {
        //Update database
        NodeItem oldParent;
        if (tnd.isProduct()) {
            ProductToTreeFpo productToTreeFpo = getProductToTreeRepository().findById(tnd.getID());
            // The old parent is read from the stored row before its parent id is overwritten.
            oldParent = parents.get(productToTreeFpo.getProductTreeId());
            productToTreeFpo.setProductTreeId(tnd.getParentID());
            getProductToTreeRepository().save(productToTreeFpo);
        } else {
            ProductTreeFpo ptr = getProductTreeRepository().findById(tnd.getID());
            oldParent = parents.get(ptr.getParentId());
            ptr.setParentId(tnd.getParentID());
            getProductTreeRepository().save(ptr);
        }
        
        NodeItem newParent = parents.get(tnd.getParentID());
        int numChildren = oldParent.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            NodeItem temp = (NodeItem) oldParent.getChildAt(i);
            if (temp.getId() != tnd.getID()) {
                continue;
            }
            // Remove from the actual jtree
            tree.removeNodeFromParent(temp);
            TreeNodeData tempData = (TreeNodeData) temp.getUserObject();
            // update the node
            tempData.setParentID(tnd.getParentID());
            /*
                    Do not touch the parents cache
             */
            if (0 != newParent.getChildCount()) {
                boolean inserted = false;
                
                for (int j = 0; j < newParent.getChildCount(); j++) {
                    if (((NodeItem) newParent.getChildAt(j)).getText().
                            compareToIgnoreCase(temp.getText()) >= 0) {
                        newParent.insert(temp, j);
                        inserted = true;
                        break;
                    }
                    
                }
                
                if (!inserted) {
                    newParent.insert(temp, newParent.getChildCount());
                }
                break;
            }
            // For a parent with no children, the node goes in at index 0 through the model, which
            // fires the insert event.
            tree.insertNodeInto(temp, newParent, 0);
            break;
        }
        getProductModule().broadcastTreeChanged();
    }

    @FbReadOnlyTransactional
    public SearchResults<ProductSearchImpl> getProductListResults(String productNumber,
            String productUpc, String productDescription, String productDetails, String productSku, String partNumber,
            String partUpc, String partDescription, String pVendorNum, boolean containsVendorName, String pVendorName,
            boolean showActive, boolean showInactive, boolean productOnly, boolean kitOnly,
            List<CustomField> customFields, String customerPartNumber, Integer customerId, int startRecord, int recordCount) {
        List<ProductSearchImpl> list = new ArrayList<>();
        SearchResultsTransformer<ProductSearchTransformer> searchResults =
                getProductRepository().getProductSearchList(productNumber, productUpc,
                        productDescription, productDetails, productSku, partNumber, partUpc, partDescription,
                        pVendorNum, containsVendorName, pVendorName, showActive, showInactive,
                        productOnly, kitOnly, customFields, customerPartNumber, customerId,
                        startRecord, recordCount);

        for (ProductSearchTransformer product : searchResults.getResultList()) {
            ProductSearchImpl productSearch = new ProductSearchImpl();
            productSearch.setId(product.getProductId());
            productSearch.setProductNum(product.getProductNumber());
            productSearch.setProductDesc(product.getProductDescription());
            productSearch.setProductSKU(product.getSku());
            productSearch.setProductUPC(product.getUpc());
            productSearch.setActive(product.isProductActiveFlag());
            productSearch.setShowOnSO(product.isShowSoComboFlag());
            productSearch.setKitFlag(product.isKitFlag());
            productSearch.setProductUOM(product.getProductUomCode());
            productSearch.setPrice(product.getPrice());
            // If no part information, then do not assign product type
            productSearch.setPartNum(product.getPartNumber());
            productSearch.setPartDesc(product.getPartDescription());
            if (!Util.isEmpty(productSearch.getPartNum())) {
                productSearch.setPartID(product.getPartId());
                productSearch.setProductType(PartTypeConst.getConstant(product.getPartTypeId()));
                productSearch.setPartUOM(product.getPartUomCode());
            }

            productSearch.setCustomerPartNums(getCustomerPartListByProductFromCache(productSearch.getId()));
            list.add(productSearch);
        }
        return new SearchResults<>(searchResults.getCount(), list);
    }

    /**
     * A product missing from the cache gets an empty map.
     */
    private Map<Integer, String> getCustomerPartListByProductFromCache(int productId) {
        ProductSearchImpl productSearch = CacheListType.PRODUCT.getFbData(productId);
        if (productSearch == null) {
            return new HashMap<>();
        }
        return productSearch.getCustomerPartNums();
    }

    @FbReadOnlyTransactional
    public ArrayList<ProductSearchImpl> getAltProductList(int productId) throws FbiException {
        ArrayList<ProductSearchImpl> list = new ArrayList<>();
        List<KitItemFpo> altProducts = getKitItemRepository().findAllByKitProduct(productId, KitTypeConst.ALT_PRODUCT);

        for (KitItemFpo itemFpo : altProducts) {
            Product product = objectManager.getProduct(itemFpo.getProductId(), false);
            ProductSearchImpl productSearch = new ProductSearchImpl();
            productSearch.setId(product.getID());
            productSearch.setProductNum(product.getNumber());
            productSearch.setProductDesc(product.getDescription());
            productSearch.setProductSKU(product.getSKU());
            productSearch.setProductUPC(product.getUPC());
            productSearch.setActive(product.isActive());
            productSearch.setShowOnSO(product.showOnSOCombo());
            productSearch.setKitFlag(product.isKit());
            productSearch.setProductUOM(product.getUOM().getCode());
            // Unlike the search list, customer part numbers are read from the database here.
            productSearch.setCustomerPartNums(getCustomerPartListByProduct(productSearch.getId()));
            productSearch.setPartID(product.getPartID());
            productSearch.setPrice(product.getPrice());
            productSearch.setQbClassId(product.getQBClassID());
            productSearch.setTaxable(product.isTaxable());
            if (product.getTax() != null) {
                productSearch.setTaxId(product.getTax().getID());
            }
            if (product.getPartID() > 0) {
                Part part = objectManager.getPart(product.getPartID());
                productSearch.setPartNum(part.getNum());
                productSearch.setPartDesc(part.getDescription());
                productSearch.setProductType(PartTypeConst.getConstant(part.getTypeID()));
                productSearch.setPartUOM(part.getUOM().getCode());
            }
            list.add(productSearch);
        }
        return list;
    }

    /**
     * Fills in the part and UOM from the cache when the caller has neither.
     */
    public ProductSearchImpl getProductSearch(ProductFpo productFpo) {
        PartSearchImpl partSearch = CacheListType.PART.getFbData(productFpo.getPartId());
        UomFpo uomFpo = CacheListType.UOM.getFbData(productFpo.getUomId());
        return getProductSearch(productFpo, partSearch, uomFpo);
    }

    public ProductSearchImpl getProductSearch(ProductFpo productFpo, PartSearchImpl partSearch) {
        UomFpo uomFpo = CacheListType.UOM.getFbData(productFpo.getUomId());
        return getProductSearch(productFpo, partSearch, uomFpo);
    }

    /**
     * Part fields are copied only when partSearch is not null. uomProduct is dereferenced without
     * a check, so it must not be null.
     */
    public ProductSearchImpl getProductSearch(ProductFpo productFpo, PartSearchImpl partSearch, UomFpo uomProduct) {
        ProductSearchImpl productSearch = new ProductSearchImpl();
        productSearch.setActive(productFpo.isActiveFlag());
        if (partSearch != null) {
            productSearch.setConfigurable(partSearch.isConfigurable());
            productSearch.setPartDesc(partSearch.getDescription());
            productSearch.setHasBOM(partSearch.hasBOM());
            productSearch.setPartID(partSearch.getId());
            productSearch.setPartNum(partSearch.getNumber());
            productSearch.setProductType(PartTypeConst.getConstant(partSearch.getTypeID()));
            productSearch.setPartUOM(partSearch.getUOMCode());
        }
        productSearch.setId(productFpo.getId());
        productSearch.setProductDesc(productFpo.getDescription());
        productSearch.setProductNum(productFpo.getNum());
        productSearch.setProductSKU(productFpo.getSku());
        productSearch.setProductUOM(uomProduct.getCode());
        productSearch.setProductUOMID(uomProduct.getId());
        productSearch.setProductUOMIsIntegral(uomProduct.isIntegral());
        productSearch.setProductUPC(productFpo.getUpc());
        productSearch.setShowOnSO(productFpo.isShowSoComboFlag());
        productSearch.setKitFlag(productFpo.isKitFlag());
        // Customer part numbers are read from the database for the entry's product id.
        productSearch.setCustomerPartNums(getCustomerPartListByProduct(productSearch.getId()));
        productSearch.setPrice(productFpo.getPrice());
        productSearch.setQbClassId(productFpo.getQbClassId());
        productSearch.setTaxId(productFpo.getTaxId());
        productSearch.setTaxable(productFpo.isTaxableFlag());
        return productSearch;
    }

    @FbReadOnlyTransactional
    public Map<Integer, String> getCustomerPartListByProduct(int productId) {
        return logicCustomerPart.getCustomerPartsMapByProductId(productId);
    }

    @FbTransactional
    public void deleteProduct(int id) {
        boolean modifiedTree;
        try {
            modifiedTree = deleteTreeNodes(id);
        } catch (FBException e) {
            FBLogger.error(e.getMessage(), e);
            // The checked FBException is rethrown unchecked because this method declares none.
            throw new ExceptionMainFree(CodeObjectConst.UNKNOWN, CodeErrorConst.UNKNOWN, e);
        }
        logicPricing.postProductDelete(id);
        ProductFpo productFpo = getProductRepository().findById(id);
        if (productFpo == null || id < 1) {
            throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_UNABLE_TO_FIND);
        }
        if (id == SystemPropertyConst.SO_DEFAULT_SHIPPING.getInt()) {
            // cannot delete default shipping product
            throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DEPENDENCIES);
        }
        // a product used as an item of a kit cannot be deleted
        List<KitItemFpo> kitItemList = getKitItemRepository().findAllByProductId(productFpo.getId(), KitTypeConst.KIT_ITEM);
        if (!Util.isEmpty(kitItemList)) {
            throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DEPENDENCIES);
        }

        if (triggerPreDeleteProduct(id)) {
            throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DEPENDENCIES);

        }

        deleteAssociations(id, productFpo);

        // A constraint violation, raised directly or as the cause of Spring's integrity exception,
        // is reported as a dependency error. Other integrity errors are rethrown unchanged.
        try {
            getProductRepository().delete(productFpo);
        } catch (ConstraintViolationException e) {
            throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DEPENDENCIES);
        } catch (DataIntegrityViolationException e) {
            if (e.getCause() instanceof ConstraintViolationException) {
                throw new ExceptionMainFree(CodeObjectConst.PRODUCT, CodeErrorConst.DB_DEPENDENCIES);
            } else {
                throw e;
            }
        }

        logicImage.deleteImage(TableConst.PRODUCT, id);
        if (modifiedTree) {
            getProductModule().broadcastTreeChanged();
        }
        ServerCache.removeCacheObject(CacheListType.PRODUCT, id);
    }

    /**
     * Removes the rows that refer to the product: memos, the default-product mark on parts, its
     * own kit items with their options, alternate links in both directions, associated prices and
     * customer parts.
     */
    private void deleteAssociations(int id, ProductFpo product) {
        // delete product memos
        logicMemo.deleteMemos(RecordTypeConst.PRODUCT, id);

        // parts associated with product
        List<PartFpo> parts = getPartRepository().getAllByDefaultProduct(id);
        for (PartFpo partFpo : parts) {
            // 0 leaves the part with no default product.
            partFpo.setDefaultProductId(0);
            getPartRepository().save(partFpo);
        }

        // kit items associated with product
        for (KitItemFpo kitItemFpo : getKitItemRepository().findAllByKitProduct(product.getId(), KitTypeConst.KIT_ITEM)) {
            for (KitOptionFpo kitOptionFpo : getKitOptionRepository().findAllByKitItem(kitItemFpo.getId())) {
                getKitOptionRepository().delete(kitOptionFpo);
            }
            getKitItemRepository().delete(kitItemFpo);
        }

        // substitutes
        for (KitItemFpo substituteItemFPO : getKitItemRepository().findAllByKitProduct(product.getId(), KitTypeConst.ALT_PRODUCT)) {
            getKitItemRepository().delete(substituteItemFPO);
        }
        // substituted
        for (KitItemFpo substitutedFPO : getKitItemRepository().findAllByProductId(product.getId(), KitTypeConst.ALT_PRODUCT)) {
            getKitItemRepository().delete(substitutedFPO);
        }

        // associated to product
        for (AssocPriceFpo assocPriceFpo : getAssocPriceRepository().findAllByProductId(product.getId())) {
            getAssocPriceRepository().delete(assocPriceFpo);
        }

        // delete association between customer and product
        logicCustomerPart.deleteCustomerPartByProductId(id);
    }

    @FbReadOnlyTransactional
    public void checkKitLoop(int kitProductId, Stack<Integer> kitStack) {
        List<Integer> subKitProductIdList = getProductRepository().findSubKitProductId(kitProductId);

        for (Integer subKitId : subKitProductIdList) {
            if (kitStack.contains(subKitId)) {
                throw new ExceptionMainFree(CodeObjectConst.KIT_ITEM, CodeErrorConst.LOOP);
            }
            kitStack.push(subKitId);
            checkKitLoop(subKitId, kitStack);
            kitStack.pop();

        }
    }

    /**
     * Returns the kits that contain this product.
     */
    private List<ProductUsedOnKitTransformer> usedOnKit(int productId) {
        return getProductRepository().checkProductUsedOnKit(productId);
    }

    @FbReadOnlyTransactional
    public Product getProduct(int productId) {
        return inventoryManager.getProduct(productId, false);
    }

    @FbReadOnlyTransactional
    public List<ProductFpo> getCoreProducts(String productNumber) {
        return getProductRepository().findAllCoreProducts(productNumber);
    }

    @FbReadOnlyTransactional
    public List<KitItem> getKitItems(int productId) {
        return objectManager.getKitItemList(productId);
    }

    @FbReadOnlyTransactional
    public boolean isKitConfigurable(int productId) {
        boolean isConfigurable = false;

        for (KitItemFpo kitItemFpo : getKitItemRepository().findAllByKitProduct(productId, KitTypeConst.KIT_ITEM)) {
            if (kitItemFpo.getKitItemTypeId() != KitItemTypeConst.STANDARD.getId()) {
                isConfigurable = true;
                break;
            }
        }

        return isConfigurable;
    }

    private String createNewNum(ProductFpo newFpo) {
        // Tries "Copy of X" first, then "Copy (2) of X", "Copy (3) of X" and so on, until the
        // repository finds no product with that number.
        String productNum = "Copy of " + newFpo.getNum();
        if (getProductRepository().findByNumber(productNum) != null) {
            int count = 2;
            do {
                productNum = "Copy (" + count++ + ") of " + newFpo.getNum();
            } while (getProductRepository().findByNumber(productNum) != null);
        }
        return productNum;

    }

    private void cloneKitItems(ProductFpo oldFpo, ProductFpo newFpo) {
        // Rebuilds each kit item of the source with id 0 and the clone as parent, so each one
        // saves as a new row. Options are copied, also with id 0, only for optional and variable
        // optional items.
        List<KitItemFpo> kitItemFpos = getKitItemRepository().findAllByKitProduct(oldFpo.getId(), KitTypeConst.KIT_ITEM);
        for (KitItemFpo kitItemFpo : kitItemFpos) {
            KitItem kitItem = createKitItem(kitItemFpo);
            kitItem.setID(0);
            kitItem.setParentProductID(newFpo.getId());
            if (kitItem.getKitItemType() == KitItemTypeConst.OPTIONAL
                    || kitItem.getKitItemType() == KitItemTypeConst.VARIABLE_OPTIONAL) {
                List<KitOptionFpo> kitOptionList = getKitOptionRepository().findAllByKitItem(kitItemFpo.getId());
                for (KitOptionFpo kitOptionFpo : kitOptionList) {
                    KitOption kitOption = getKitOption(kitOptionFpo);
                    kitOption.setID(0);
                    kitItem.addKitOption(kitOption);
                }
            }
            // cloneProduct declares no checked exceptions, so a failed save is passed on unchecked.
            try {
                inventoryManager.saveKitItem(kitItem);
            } catch (FbiException e) {
                throw new ExceptionMainFree(e.getMessage(), e);
            }
        }
    }

    private Boolean triggerPreDeleteProduct(int productId) {
        // Returns true when deletion must be blocked: either SO items still depend on the product,
        // or the sales order logic refuses the deletion.
        int resultPreDelete = getSoItemRepository().checkProductDeleteDependenciesOnSoItem(productId);
        if (resultPreDelete != 0) {
            return true;
        }
        // if Does not success
        if (!logicSalesOrder.productDeleting(productId)) {
            return true;
        }

        return false;
    }

    public ProductSearchImpl createProductSearch(int productId) {
        // Builds a cache entry from the fully loaded product. When there is no part, the part
        // fields stay null or false and partActive stays true. Customer part numbers are not set,
        // so the callers fill them in.
        Product product = getProduct(productId);
        //Part
        String partNum = null;
        String partDescription = null;
        boolean partActive = true;
        PartTypeConst partType = null;
        String partUomCode = null;
        boolean partHasBom = false;
        boolean partIsConfigurable = false;
        Part part = product.getPart();
        if (part != null) {
            partNum = part.getNum();
            partDescription = part.getDescription();
            partActive = part.isActive();
            partType = part.getType();
            partUomCode = part.getUOM().getCode();
            partHasBom = part.hasBOM();
            partIsConfigurable = part.isConfigurable();
        }

        //Product
        ProductSearchImpl productSearch = new ProductSearchImpl();
        productSearch.setId(product.getID());
        productSearch.setProductNum(product.getNumber());
        productSearch.setProductDesc(product.getDescription());

        productSearch.setPartID(product.getPartID());
        productSearch.setPartNum(partNum);
        productSearch.setPartDesc(partDescription);
        productSearch.setPartActive(partActive);
        productSearch.setProductType(partType);

        productSearch.setProductSKU(product.getSKU());
        productSearch.setProductUPC(product.getUPC());
        productSearch.setActive(product.isActive());
        productSearch.setKitFlag(product.isKit());
        productSearch.setShowOnSO(product.showOnSOCombo());
        productSearch.setConfigurable(partIsConfigurable);
        productSearch.setHasBOM(partHasBom);
        productSearch.setProductUOM(product.getUOM().getCode());
        productSearch.setProductUOMID(product.getUOM().getUomId());
        productSearch.setPartUOM(partUomCode);
        productSearch.setProductUOMIsIntegral(product.getUOM().isIntegral());
        productSearch.setPrice(product.getPrice());
        productSearch.setQbClassId(product.getQBClassID());
        productSearch.setTaxable(product.isTaxable());
        if (product.getTax() != null) {
            productSearch.setTaxId(product.getTax().getID());
        }

        return productSearch;
    }

    public static KitItem createKitItem(KitItemFpo item) {
        // Converts a stored kit item into a KitItem, reading the product, discount and tax rate
        // from the server cache. Each is added only when its id is above 0, and the cached entries
        // must be present. Dates are copied only when stored.
        KitItem kitItem = new KitItemImpl();
        kitItem.setID(item.getId());
        kitItem.setDescription(item.getDescription());
        kitItem.setKitItemTypeID(item.getKitItemTypeId());
        //Product
        if (item.getProductId() > 0) {
            ProductSearchImpl productSearch = CacheListType.PRODUCT.getFbData(item.getProductId());
            // The product is a light copy built from the cached search entry, not a full load.
            Product product = getProduct(productSearch);
            kitItem.setProduct(product);
        }
        //Discount
        if (item.getDiscountId() > 0) {
            DiscountFpo discountFpo = CacheListType.DISCOUNT.getFbData(item.getDiscountId());
            Discount discount = new DiscountImpl();
            discount.setID(discountFpo.getId());
            discount.setName(discountFpo.getName());
            discount.setDescription(discountFpo.getDescription());
            discount.setTypeID(discountFpo.getTypeId());
            discount.setAmount(discountFpo.getAmount());
            discount.setPercentage(discountFpo.getPercentage());
            discount.setTaxableFlag(discountFpo.getTaxableFlag());
            kitItem.setDiscount(discount);
        }
        //Tax
        if (item.getTaxRateId() > 0) {
            TaxRateSearch taxRateSearch = CacheListType.TAX.getFbData(item.getTaxRateId());
            TaxRate taxRate = new TaxRateImpl();
            taxRate.setID(taxRateSearch.getId());
            taxRate.setType(taxRateSearch.getType());
            taxRate.setName(taxRateSearch.getName());
            taxRate.setDescription(taxRateSearch.getDescription());
            taxRate.setRate(taxRateSearch.getRate());
            taxRate.setUnitCost(taxRateSearch.getAmount());
            kitItem.setTaxRate(taxRate);
        }
        kitItem.setParentProductID(item.getKitProductId());
        kitItem.setQtyPriceAdjustment(item.getQtyPriceAdjustment());
        kitItem.setSortOrder(item.getSortOrder());
        kitItem.setQtyDefault(item.getDefaultQty());
        kitItem.setQtyMin(item.getMinQty());
        kitItem.setQtyMax(item.getMaxQty());
        kitItem.setUOM(UOMUtil.getUom(item.getUomId(), false));
        kitItem.setKitTypeID(item.getKitTypeId());
        kitItem.setSOItemTypeID(item.getSoItemTypeId());
        kitItem.setNote(item.getNote());
        if (item.getDateCreated() != null) {
            kitItem.setDateCreated(item.getDateCreated());
        }
        if (item.getDateLastModified() != null) {
            kitItem.setDateModified(item.getDateLastModified());
        }
        return kitItem;
    }

    /**
     * Copies only the search entry's id, number, description, active flag, UPC, SKU, price and
     * taxable flag into a new product.
     */
    private static Product getProduct(ProductSearchImpl productSearch) {
        Product product = new ProductImpl();
        product.setID(productSearch.getId());
        product.setNumber(productSearch.getProductNum());
        product.setDescription(productSearch.getProductDesc());
        product.setActiveFlag(productSearch.isActive());
        product.setUPC(productSearch.getProductUPC());
        product.setSKU(productSearch.getProductSKU());
        product.setPrice(productSearch.getPrice());
        product.setTaxableFlag(productSearch.isTaxable());
        return product;
    }

    /**
     * Converts a stored kit option the same way, taking the product from the cache as a light
     * copy.
     */
    public static KitOption getKitOption(KitOptionFpo optionFpo) {
        KitOption kitOption = new KitOptionImpl();
        kitOption.setID(optionFpo.getId());
        kitOption.setKitItemID(optionFpo.getKitItemId());
        ProductSearchImpl productSearch = CacheListType.PRODUCT.getFbData(optionFpo.getProductId());
        Product product = getProduct(productSearch);
        kitOption.setProduct(product);
        kitOption.setDefault(optionFpo.isDefaultFlag());
        kitOption.setPriceAdjustment(optionFpo.getPriceAdjustment());
        if (optionFpo.getDateCreated() != null) {
            kitOption.setDateCreated(optionFpo.getDateCreated());
        }
        if (optionFpo.getDateLastModified() != null) {
            kitOption.setDateModified(optionFpo.getDateLastModified());
        }
        return kitOption;
    }

    /**
     * Walks upward through the parents map, adding each category id until root id 1. For example,
     * node 7 under 4 under 1 gives [7, 4, 1]. A missing node or missing node data logs an error
     * and returns the path collected so far. The list passed in is modified in place and returned.
     */
    public List<Integer> getParents(int productTreeNodeId, List<Integer> productTreeNodeIdList) {
        productTreeNodeIdList.add(productTreeNodeId);
        if (productTreeNodeId == 1) {
            return productTreeNodeIdList;
        }
        NodeItem parent = parents.get(productTreeNodeId);
        if (parent == null) {
            FBLogger.error("The Product Tree's parents structure has problems.");
            return productTreeNodeIdList;
        }
        TreeNodeData tnd = (TreeNodeData) parent.getUserObject();
        if (tnd == null) {
            FBLogger.error("The Product Tree's parents structure has problems.");
            return productTreeNodeIdList;
        }
        return getParents(tnd.getParentID(), productTreeNodeIdList);
    }

    @FbReadOnlyTransactional
    public List<CustomerPartFpo> getCustomerPartsByProduct(int productId) {
        List<CustomerPartFpo> customerPartList = logicCustomerPart.getCustomerPartsByProductId(productId);
        for (CustomerPartFpo customerPartFpo : customerPartList) {
            String customerName = logicCustomer.getCustomerName(customerPartFpo.getCustomerId());
            Product product = getProduct(customerPartFpo.getProductId());
            customerPartFpo.setCustomerName(customerName);
            customerPartFpo.setProductName(product.getNumber());
            customerPartFpo.setDescription(product.getDescription());
        }
        return customerPartList;
    }

    @FbTransactional
    public void updateCustomerPart(List<SOItem> soItems, int customerId) {
        for (SOItem soItem : soItems) {
            Money unitPrice = soItem.getSalesOrderItemFpo().getUnitPrice();
            if (soItem.getType() != SOItemTypeConst.SALE && soItem.getType() != SOItemTypeConst.DROP_SHIP
                    && soItem.getType() != SOItemTypeConst.KIT) {
                unitPrice = null;
            }
            logicCustomerPart.updateCustomerPart(soItem.getSalesOrderItemFpo().getDateLastFulfillment(),
                    customerId, soItem.getSalesOrderItemFpo(), unitPrice);
        }
    }

    @FbReadOnlyTransactional
    public List<CustomerPartFpo> getCustomerPartsByCustomer(int customerId, String customerName) {
        List<CustomerPartFpo> customerPartList = logicCustomerPart.getCustomerPartsByCustomerId(customerId);
        for (CustomerPartFpo customerPartFpo : customerPartList) {
            ProductSearchImpl product = CacheListType.PRODUCT.getFbData(customerPartFpo.getProductId());
            customerPartFpo.setCustomerName(customerName);
            customerPartFpo.setProductName(product.getProductNum());
            customerPartFpo.setDescription(product.getProductDesc());
        }
        return customerPartList;
    }

    @FbTransactional
    public void saveCustomerPart(CustomerPartFpo customerPartFpo) {
        logicCustomerPart.saveCustomerPart(customerPartFpo);
        ProductSearchImpl productSearch = createProductSearch(customerPartFpo.getProductId());
        productSearch.setCustomerPartNums(logicCustomerPart.getCustomerPartsMapByProductId(customerPartFpo.getProductId()));
        ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
    }

    /**
     * createProductSearch leaves the customer part numbers unset, so the remaining ones are read
     * back before the cache entry is refreshed.
     */
    @FbTransactional
    public void deleteCustomerPart(CustomerPartFpo customerPart) {
        logicCustomerPart.deleteCustomerPart(customerPart.getId());
        ProductSearchImpl productSearch = createProductSearch(customerPart.getProductId());
        productSearch.setCustomerPartNums(logicCustomerPart.getCustomerPartsMapByProductId(customerPart.getProductId()));
        ServerCache.addCacheObject(CacheListType.PRODUCT, productSearch);
    }

    /**
     * Case-insensitive lookup in the product cache by product number.
     */
    public static ProductSearchImpl getProduct(String productNum) {
        return CacheListType.PRODUCT.getByPropertyIgnoreCase(productNum, ProductSearchImpl::getProductNum);
    }

}
