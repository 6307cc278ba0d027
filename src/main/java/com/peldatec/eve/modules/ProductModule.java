/*
 * Serves client requests about products, product trees, kits and customer part numbers, and keeps
 * the server-side PRODUCT cache filled. Each @ClientCalled handler reads its inputs from the
 * request EVEvent under the key constants below and calls LogicProduct, LogicCustomerPart or
 * LogicPricing. It then builds a response with EVEventUtil.createResponse, or turns a caught
 * FBException or FbiException into an exception event. setupCache fills the PRODUCT cache from the
 * product repository only while that cache is empty. onInit runs it once, and the listProducts
 * methods later add rows or clear and rebuild it. When updateProduct reports that the tree
 * changed, broadcastTreeChanged raises a record-changed event tagged with SOURCE_TREE_TRIGGER.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.producttree.TreeNodeData;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.modules.logic.customer.LogicCustomerPart;
import com.peldatec.eve.modules.logic.inventory.LogicProduct;
import com.peldatec.eve.modules.logic.pricing.LogicPricing;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.brains.sales.PricingManager;
import com.dortevia.fbdata.customer.CustomerPartFpo;
import com.dortevia.fbdata.general.MemoFpo;
import com.dortevia.fbdata.inventory.ProductSearchImpl;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.transformers.sales.ProductSearchTransformer;
import com.dortevia.fbo.CustomField;
import com.dortevia.fbo.product.AssociatedProduct;
import com.dortevia.fbo.product.KitItem;
import com.dortevia.fbo.product.Product;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.sdk.constants.SystemPropertyConst;
import com.dortevia.util.FbiException;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;
import com.jdc.components.NodeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * Spring builds this bean and injects the three logic collaborators by field. Setters exist for
 * LogicProduct and LogicCustomerPart only, so LogicPricing can be supplied only through injection.
 */
@Service
@Controller
public class ProductModule extends BaseModule
{
    /**
     * These are the key strings that client requests and responses use. Several contain spaces and
     * must match exactly. KEY_ID "ID" carries the product id for getKitItems, isKitConfigurable,
     * getProduct, deleteProduct and clone.
     */
    public static final String KEY_ID = "ID";
    public static final String KEY_PART = "Part";
    public static final String KEY_PART_DESC = "Part Description";
    public static final String KEY_PART_ID = "Part ID";
    public static final String KEY_PART_NUMBER = "Part Number";
    public static final String KEY_PRODUCT = "Product";
    public static final String KEY_PRODUCT_LIST = "Product List";
    public static final String KEY_PRODUCT_NUMBER = "Product Number";
    public static final String KEY_PRODUCT_DESC = "Product Description";
    public static final String KEY_PRODUCT_DETAILS = "Product Details";
    public static final String KEY_PRODUCT_UPC = "productUPC";
    public static final String KEY_PART_UPC = "partUPC";
    public static final String KEY_UNIQUE = "unique";
    public static final String KEY_TREE_NODE = "TreeNode";
    public static final String KEY_TREE_NODE_DATA = "TreeNodeData";
    public static final String KEY_VENDOR_NUM = "vendorNum";
    public static final String KEY_SHOW_ACTIVE = "Show Active";
    public static final String KEY_SHOW_INACTIVE = "Show Inactive";
    public static final String KEY_SHOW_ALL = "Show All";
    public static final String KEY_TYPE_PRODUCT_ONLY = "typeProductOnly";
    public static final String KEY_TYPE_KIT_ONLY = "typeKitOnly";
    public static final String KEY_TYPE_SHOW_ALL = "typeShowAll";
    public static final String KEY_VENDOR_NAME = "vendorName";
    public static final String KEY_ACTIVE_ONLY = "activeOnly";
    public static final String KEY_TYPE = "productType";
    public static final String KEY_LIST = "productList";
    public static final String KEY_KITS = "kits";
    public static final String KEY_KIT_ITEMS = "kitItemList";
    public static final String KEY_IS_CONFIG = "isConfigurable";
    public static final String KEY_ASSOC_PROD = "associatedProductList";
    public static final String KEY_CORE = "coreProduct";
    public static final String KEY_REMOVE_NODE = "removeTreeNode";
    public static final String KEY_PRODUCT_IDS = "productIDs";

    /**
     * String.hashCode is defined by the language, so these ids are the same in every JVM.
     * getProductTree answers only requests whose objectID equals SOURCE_TREE_LIST.
     * broadcastTreeChanged puts SOURCE_TREE_TRIGGER in both tableID and recordID.
     */
    public static final int SOURCE_TREE_LIST = "productTreeList".hashCode();
    public static final int SOURCE_TREE_TRIGGER = "productTreeTrigger".hashCode();

    /**
     * This collaborator is used only by updateProduct, to build the pricing manager sent back
     * after a save.
     */
    @Autowired
    private LogicPricing logicPricing;

    @Autowired
    private LogicProduct logicProduct;

    @Autowired
    private LogicCustomerPart logicCustomerPart;

    /**
     * Only the module identity and record table id are set here. Injected fields are still null at
     * construction, so cache loading waits for onInit.
     */
    public ProductModule()
    {
        this.setModuleDetails(Module.PRODUCT);
        this.setTableId(RecordTypeConst.PRODUCT.getId());
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Setters
    /////////////////////////////////////////////////////////////////////////////////////////////
    public void setLogicProduct(LogicProduct logicProduct)
    {
        this.logicProduct = logicProduct;
    }

    public void setLogicCustomerPart(LogicCustomerPart logicCustomerPart)
    {
        this.logicCustomerPart = logicCustomerPart;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Initializations
    /////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onInit()
    {
        // The base initialisation runs first. setupCache reads logicCustomerPart and the product
        // repository, so it cannot run any earlier than this.
        super.onInit();
        setupCache();
    }

    @ClientCalled(methodName = MethodConst.EXISTS_PRODUCT)
    public EVEvent productExists(EVEvent event)
    {
        String productNumber = event.getString(KEY_PRODUCT_NUMBER);
        // The flag from productExists is put under KEY_UNIQUE unchanged, with no inversion in this
        // handler.
        boolean unique = logicProduct.productExists(productNumber);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.add(KEY_UNIQUE, unique);
        return response;
    }

    @ClientCalled(methodName = MethodConst.LIST_PRODUCTS)
    public EVEvent getListProducts(EVEvent event)
    {
        FBLogger.info("ProductModule.getListProducts");
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        // This sends the whole cached PRODUCT list, compressed, under "FBD_WholeList". It does not
        // read the database, so it reflects whatever setupCache and the listProductsUpdate
        // overloads last put in the cache.
        response.addZip("FBD_WholeList", CacheListType.PRODUCT.getList());
        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_TREE_NODE)
    public EVEvent deleteTreeNode(EVEvent event)
    {
        // The client sends the node as TreeNodeData. If the delete fails, the FBException goes
        // back as an exception event in place of the empty command response.
        TreeNodeData tnd = (TreeNodeData) event.getObject(KEY_TREE_NODE_DATA);
        try
        {
            logicProduct.deleteTreeNode(tnd);
        }
        catch (FBException e)
        {
            return EVEventUtil.exceptionEvent(event, e);
        }
        return EVEventUtil.createResponse(event, MSG_COMMAND);
    }

    @ClientCalled(methodName = MethodConst.INACTIVATE_PRODUCTS)
    public EVEvent inactivateProducts(EVEvent event)
    {
        // This is an unchecked cast, so the client must send an ArrayList of Integer ids.
        // removeFromProductTree is passed through to decide whether the inactivated products also
        // leave the tree.
        List<Integer> productIdList = (ArrayList<Integer>) event.getObject(KEY_PRODUCT_IDS);
        boolean removeFromProductTree = event.getBoolean(KEY_REMOVE_NODE);
        try
        {
            logicProduct.inactivateProducts(productIdList, removeFromProductTree);
        }
        catch (FBException e)
        {
            return EVEventUtil.exceptionEvent(event, e);
        }

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.REFRESH_TREE)
    public EVEvent refreshTreeTrigger(EVEvent event)
    {
        try
        {
            logicProduct.refreshTreeTrigger();
        }
        catch (FBException e)
        {
            return EVEventUtil.exceptionEvent(event, e);
        }
        return EVEventUtil.createResponse(event, MSG_COMMAND);
    }

    @ClientCalled(methodName = MethodConst.MOVE_TREE_NODE)
    public EVEvent moveTreeNode(EVEvent event)
    {
        // The same TreeNodeData that was passed to moveTreeNode is echoed back, so any fields the
        // logic sets on it reach the client. This handler has no FBException handling, unlike the
        // other tree handlers.
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        TreeNodeData tnd = (TreeNodeData) event.getObject(KEY_TREE_NODE_DATA);
        logicProduct.moveTreeNode(tnd);
        response.addObject(KEY_TREE_NODE_DATA, tnd);
        return response;
    }

    @ClientCalled(methodName = MethodConst.UPDATE_TREE_NODE)
    public EVEvent updateTreeNode(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        try
        {
            NodeItem child = (NodeItem) event.getObject(KEY_TREE_NODE);
            NodeItem toReturn = logicProduct.updateTreeNode(child);
            // When updateTreeNode returns null, the command response goes back without a
            // KEY_TREE_NODE entry.
            if (toReturn != null) response.addObject(KEY_TREE_NODE, toReturn);
        }
        catch (FBException e)
        {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled(methodName = MethodConst.UPDATE_EXISTING_NODE)
    public EVEvent updateExistingNode(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        try
        {
            TreeNodeData tnd = (TreeNodeData) event.getObject(KEY_TREE_NODE_DATA);
            NodeItem item = logicProduct.updateExistingTreeNode(tnd);
            if (item != null)
            {
                // The tree data is taken from the NodeItem's user object. The response carries it
                // only when both the item and its user object are non-null.
                TreeNodeData toReturn = (TreeNodeData) item.getUserObject();
                if (toReturn != null) response.addObject(KEY_TREE_NODE_DATA, toReturn);
            }
        }
        catch (FBException e)
        {
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_PRODUCT_TREE)
    public EVEvent getProductTree(EVEvent event)
    {
        // A request for any other source, such as SOURCE_TREE_TRIGGER, gets an empty command
        // response and the tree is not rebuilt.
        if ( event.getInt("objectID") != SOURCE_TREE_LIST )
        {
            return EVEventUtil.createResponse(event, MSG_COMMAND);
        }

        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        try
        {
            response.addObject("repositoryData", logicProduct.refreshProductTree());
            // objectID is echoed so the client can route the repository data back to the tree list
            // that asked for it.
            response.add("objectID", SOURCE_TREE_LIST);
        }
        catch (FBException e)
        {
            // The failure is logged on the server as well as returned to the client as an
            // exception event.
            response = EVEventUtil.exceptionEvent(event, e);
            FBLogger.error(e.getMessage(), e);
        }

        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_PRODUCT_COMBO_LIST)
    public EVEvent getProductComboList(EVEvent event)
    {
        boolean activeOnly = event.getBoolean(KEY_ACTIVE_ONLY);
        int partTypeId = event.getInt(KEY_TYPE);
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        // The list is filtered by active state and by the part type id the client sent under
        // KEY_TYPE.
        response.addList(KEY_LIST, logicProduct.getProductComboList(activeOnly, partTypeId));
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_PRODUCT_LIST)
    public EVEvent getProductList(EVEvent event)
    {
        String productNumber = event.getString(KEY_PRODUCT_NUMBER);
        String productUpc = event.getString(KEY_PRODUCT_UPC);
        String productDescription = event.getString(KEY_PRODUCT_DESC);
        String productDetails = event.getString(KEY_PRODUCT_DETAILS);
        String productSku = event.getString(KeyConst.SKU);
        String customerPartNumber = event.getString(KeyConst.CUSTOMER_PART);
        String partNumber = event.getString(KEY_PART_NUMBER);
        String partUpc = event.getString(KEY_PART_UPC);
        String partDescription = event.getString(KEY_PART_DESC);
        String pVendorNum = event.getString(KEY_VENDOR_NUM);
        Integer customerId = event.getIntValue(KeyConst.CUSTOMER_ID);
        // Whether the key is present is passed separately from its value, so the search can tell
        // an absent vendor-name filter apart from one sent with a null value.
        boolean containsVendorName = event.contains(KEY_VENDOR_NAME);

        String pVendorName = null;
        if (containsVendorName) pVendorName = event.getString(KEY_VENDOR_NAME);
        
        // showActive defaults to true and is overridden only when the key is present. The other
        // three flags are true only when present and true. For example, a request with no flags
        // searches active records of both types.
        boolean showActive = true;
        if (event.contains(KEY_SHOW_ACTIVE)) {
        	 showActive = event.getBoolean(KEY_SHOW_ACTIVE);
        }

        boolean showInactive = (event.contains(KEY_SHOW_INACTIVE) && event.getBoolean(KEY_SHOW_INACTIVE)) ? true : false;

        boolean productOnly = (event.contains(KEY_TYPE_PRODUCT_ONLY) && event.getBoolean(KEY_TYPE_PRODUCT_ONLY)) ? true : false;
        boolean kitOnly = (event.contains(KEY_TYPE_KIT_ONLY) && event.getBoolean(KEY_TYPE_KIT_ONLY)) ? true : false;
        // start and count page the results. RESULT_COUNT carries the full match count, not the
        // page size. For example, start 0, count 50 and 312 matches return 50 rows with
        // RESULT_COUNT 312.
        int start = event.getInt(KeyConst.START_INDEX);
        int count = event.getInt(KeyConst.RECORD_COUNT);
        // Custom-field criteria are read as a typed list and passed to the search with the other
        // filters.
        List<CustomField> customFields = event.getList(KeyConst.CUSTOM_FIELDS , CustomField.class);
        
        
        SearchResults<ProductSearchImpl> data = logicProduct.getProductListResults(productNumber, productUpc, productDescription,
                productDetails, productSku, partNumber, partUpc, partDescription, pVendorNum, containsVendorName, pVendorName,
                showActive, showInactive, productOnly, kitOnly, customFields, customerPartNumber, customerId, start, count);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.add(KeyConst.RESULT_COUNT, data.getFullCount());
        response.addList(KeyConst.SEARCH_RESULTS, data.getList());

        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_KIT_ITEMS)
    public EVEvent getKitItems(EVEvent event)
    {
        int productId = event.getInt(KEY_ID);
        List<KitItem> kitItemList = logicProduct.getKitItems(productId);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KEY_KIT_ITEMS, kitItemList);
        return response;
    }

    @ClientCalled(methodName = MethodConst.IS_KIT_CONFIGURABLE)
    public EVEvent isKitConfigurable(EVEvent event)
    {
        int productId = event.getInt(KEY_ID);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The result of isKitConfigurable is returned as is under KEY_IS_CONFIG.
        response.add(KEY_IS_CONFIG, logicProduct.isKitConfigurable(productId));
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_CORE_PRODUCTS)
    public EVEvent getCoreProducts(EVEvent event)
    {
        String productNumber = event.getString(KEY_PRODUCT_NUMBER);
        List<ProductFpo> coreProducts = logicProduct.getCoreProducts(productNumber);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KEY_CORE, coreProducts);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_PRODUCT)
    public EVEvent getProduct(EVEvent event)
    {
        int productId = event.getInt(KEY_ID);
        Product product = logicProduct.getProduct(productId);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KEY_PRODUCT, product);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_PRODUCT_DETAILS)
    public EVEvent getProductDetails(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The customer id is read under the literal key "customer ID", not KeyConst.CUSTOMER_ID.
        int customerId = event.getInt("customer ID");
        int id = 0;
        String num = null;
        boolean containsId = event.contains(KEY_ID);
        boolean containsProductNum = event.contains(KEY_PRODUCT_NUMBER);

        // The id wins when both keys are sent, and num then stays null. Both presence flags go to
        // the logic, so it knows which lookup the client asked for.
        if (containsId) id = event.getInt(KEY_ID);
        else if (containsProductNum) num = event.getString(KEY_PRODUCT_NUMBER);

        try
        {
            Map<Object, Object> retValues = logicProduct.getProductDetails(customerId, id, num, containsId, containsProductNum);
            // Each entry is copied from the returned map by key and cast to its expected type. An
            // entry the map lacks is added with a null value.
            response.addList(KeyConst.MEMO_LIST, (ArrayList<MemoFpo>) retValues.get(KeyConst.MEMO_LIST));
            response.addEncodedBytes(KeyConst.IMAGE, (byte[])retValues.get(KeyConst.IMAGE));
            response.addObject("pricing manager", (PricingManager) retValues.get("pricing manager"));
            response.addObject(KEY_ASSOC_PROD, (ArrayList<AssociatedProduct>)retValues.get(KEY_ASSOC_PROD));
            response.addObject(KEY_PRODUCT, (ProductFpo) retValues.get(KEY_PRODUCT));
            response.addObject(KEY_KIT_ITEMS, (ArrayList<KitItem>) retValues.get(KEY_KIT_ITEMS));
            response.addObject(KEY_PART, (PartFpo) retValues.get(KEY_PART));
            response.addList(KEY_KITS, (ArrayList) retValues.get(KEY_KITS));
            response.addObject(KeyConst.PART_TRACKING_LIST, (ArrayList) retValues.get(KeyConst.PART_TRACKING_LIST));

            // The part cost is sent only while the SO_SHOW_MARK_UP system property is on.
            if (SystemPropertyConst.SO_SHOW_MARK_UP.getBoolean())
            {
                response.addObject(KeyConst.PART_COST, (Money) retValues.get(KeyConst.PART_COST));
            }

            return response;
        }
        catch (FbiException se)
        {
            // Product-not-found maps to numeric code 1, the same code updateProduct uses. Every
            // other FbiException goes through the generic exception event.
            if (se.getFbiMessage() == FbiMessage.PRODUCT_NOT_FOUND)
            {
                return EVEventUtil.exceptionEvent(event, 1);
            }
            else
            {
                return EVEventUtil.exceptionEvent(event, se);
            }
        }
    }


    @SuppressWarnings({"unchecked"})
    @ClientCalled(methodName = MethodConst.UPDATE_PRODUCT)
    public EVEvent updateProduct(EVEvent event)
    {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        try
        {
            ProductFpo productFpo = null;
            // productFpo must be present, because isKitFlag is called on it next. Kit items are
            // read only for kits, so a non-kit product passes a null list to the update.
            productFpo = (ProductFpo) event.getObject(KEY_PRODUCT);
            int partId = event.getInt(ProductModule.KEY_PART_ID);
            ArrayList<AssociatedProduct> aProductList = (ArrayList<AssociatedProduct>) event.getObject(ProductModule.KEY_ASSOC_PROD);
            ArrayList<KitItem> kitItemList = null;
            if (productFpo.isKitFlag())
            {
                kitItemList = (ArrayList<KitItem>) event.getObject(ProductModule.KEY_KIT_ITEMS);
            }

            boolean removeNode = event.getBoolean(KEY_REMOVE_NODE);

            MemoFpo[] memos = (MemoFpo[]) event.getObject(KeyConst.MEMOS);
            MemoFpo[] deletes = (MemoFpo[]) event.getObject(KeyConst.MEMOS_DELETE);
            boolean hasImage = event.contains(KeyConst.IMAGE);
            // Without an IMAGE entry the bytes stay an empty array. hasImage is passed as well, so
            // the logic can tell "no image sent" apart from an empty image.
            byte[] imageBytes = new byte[0];
            if (hasImage)
            {
                imageBytes = event.getEncodedBytes(KeyConst.IMAGE);
            }

            Map<Object, Object> retValues = logicProduct.updateProduct(productFpo, partId, aProductList, kitItemList, removeNode, memos,
                    deletes, hasImage, imageBytes);
            response.addList(KeyConst.MEMO_LIST, (ArrayList<MemoFpo>) retValues.get(KeyConst.MEMO_LIST));
            response.addObject(ProductModule.KEY_PRODUCT, (ProductFpo) retValues.get(ProductModule.KEY_PRODUCT));
            response.addObject(ProductModule.KEY_KIT_ITEMS, (ArrayList<KitItem>) retValues.get(ProductModule.KEY_KIT_ITEMS));
            response.addObject(ProductModule.KEY_ASSOC_PROD, (ArrayList<AssociatedProduct>) retValues.get(ProductModule.KEY_ASSOC_PROD));
            response.add(ProductModule.KEY_PART_NUMBER, (String) retValues.get(ProductModule.KEY_PART_NUMBER));
            response.add(ProductModule.KEY_PART_ID, (Integer) retValues.get(ProductModule.KEY_PART_ID));
            response.addList(ProductModule.KEY_KITS, (ArrayList<PartFpo>) retValues.get(ProductModule.KEY_KITS));
            String desc = (String) retValues.get(ProductModule.KEY_PART_DESC);
            // The part description is added only when it is non-null and non-empty, so clients
            // must treat a missing key as "no description".
            if (desc != null && desc.length() > 0)
            {
                response.add(ProductModule.KEY_PART_DESC, desc);
            }

            // The pricing manager is built from the productFpo the client sent, not from the
            // product returned in retValues.
            PricingManager pricingManager = logicPricing.getPricingManager(productFpo, -1);
            response.addObject("pricing manager", pricingManager);

            // retValues must hold a Boolean under "modifiedTree", because unboxing a null value
            // throws. When it is true, tree listeners are notified through broadcastTreeChanged.
            triggerProductTreeModified((Boolean) retValues.get("modifiedTree"));
        }
        catch (FbiException se)
        {
            // Known messages become numeric client codes: 11 for a duplicate product and 1 for not
            // found. Any other message goes back as the exception itself.
            switch (se.getFbiMessage())
            {
                case PRODUCT_NOT_UNIQUE:
                    response = EVEventUtil.exceptionEvent(event, 11);
                    break;
                case PRODUCT_NOT_FOUND:
                    response = EVEventUtil.exceptionEvent(event, 1);
                    break;
                default:
                    response = EVEventUtil.exceptionEvent(event, se);
            }
        }
        catch (FBException e)
        {
            // Other FBExceptions are logged with their stack trace before being returned as an
            // exception event.
            FBLogger.error(e.getMessage(), e);
            response = EVEventUtil.exceptionEvent(event, e);
        }
        return response;
    }


    @ClientCalled(methodName = MethodConst.DELETE_PRODUCT)
    public EVEvent deleteProduct(EVEvent event)
    {
        int id = event.getInt(KEY_ID);
        logicProduct.deleteProduct(id);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The deleted id is echoed so the client can match the response to the record it removed.
        response.add(KEY_ID, id);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_ALT_PROD_LIST)
    public EVEvent getAltProductListResults(EVEvent event)
    {
        ArrayList<ProductSearchImpl> altProductList;
        try
        {
            altProductList = logicProduct.getAltProductList(event.getInt(KeyConst.PRODUCT_ID));
        }
        catch (FbiException e)
        {
            return EVEventUtil.exceptionEvent(event, e);
        }

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // Here RESULT_COUNT equals the size of the returned list, because alternate products are
        // not paged as in getProductList.
        response.add(KeyConst.RESULT_COUNT, altProductList.size());
        response.addList(KeyConst.SEARCH_RESULTS, altProductList);
        return response;
    }

    @ClientCalled(methodName = MethodConst.CLONE_PRODUCT)
    public EVEvent clone(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        int id = request.getInt(ProductModule.KEY_ID);

        // The new product's number and id are returned, so the client can open the copy without
        // another lookup.
        ProductFpo newFpo = logicProduct.cloneProduct(id);

        response.add(ProductModule.KEY_PRODUCT_NUMBER, newFpo.getNum());
        response.add(ProductModule.KEY_ID, newFpo.getId());
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_CUSTOMER_PART_LIST_BY_PRODUCT)
    public EVEvent getCustomerPartListByProduct(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        int productId = request.getInt(KeyConst.PRODUCT_ID);

        List<CustomerPartFpo> customerPartList = logicProduct.getCustomerPartsByProduct(productId);
        response.addList(KeyConst.CUSTOMER_PART_LIST, customerPartList);
        return response;
    }

    @ClientCalled(methodName = MethodConst.UPDATE_CUSTOMER_PART)
    public EVEvent updateCustomerPart(EVEvent request)
    {
        // The sales order items are read as a typed list and written as customer parts for the
        // given customer id.
        List<SOItem> soItems = request.getList(KeyConst.SO_ITEM_LIST, SOItem.class);
        int customerId = request.getInt(KeyConst.CUSTOMER_ID);
        logicProduct.updateCustomerPart(soItems, customerId);
        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_CUSTOMER_PART_LIST_BY_CUSTOMER)
    public EVEvent getCustomerPartListByCustomer(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        int customerId = request.getInt(KeyConst.CUSTOMER_ID);
        String customerName = request.getString(KeyConst.CUSTOMER_NAME);

        List<CustomerPartFpo> customerPartList = logicProduct.getCustomerPartsByCustomer(customerId, customerName);
        response.addList(KeyConst.CUSTOMER_PART_LIST, customerPartList);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_CUSTOMER_PART_NUM_BY_CUSTOMER_AND_PRODUCT)
    public EVEvent getCustomerPartNumByCustomerAndProduct(EVEvent request)
    {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        int customerId = request.getInt(KeyConst.CUSTOMER_ID);
        int productId = request.getInt(KeyConst.PRODUCT_ID);

        // This lookup goes through LogicCustomerPart, not LogicProduct. When no customer part
        // exists, the response goes back without a CUSTOMER_PART entry.
        CustomerPartFpo customerPart = logicCustomerPart.getCustomerPartByCustomerAndProduct(customerId, productId);
        if (customerPart != null)
        {
            response.add(KeyConst.CUSTOMER_PART, customerPart.getCustomerPartNumber());
        }
        return response;
    }

    @ClientCalled(methodName = MethodConst.SAVE_CUSTOMER_PART)
    public EVEvent saveCustomerPart(EVEvent request)
    {
        // A missing customer part is reported by throwing ExceptionMainFree with a save error, not
        // by returning an exception event.
        if (!request.contains(KeyConst.CUSTOMER_PART))
            throw new ExceptionMainFree(CodeObjectConst.CUSTOMER_PART,  CodeErrorConst.DB_SAVE, new Object[] {""});

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

        CustomerPartFpo customerPart = (CustomerPartFpo) request.getObject(KeyConst.CUSTOMER_PART);

        logicProduct.saveCustomerPart(customerPart);

        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_CUSTOMER_PART)
    public EVEvent deleteCustomerPart(EVEvent request)
    {
        // This mirrors saveCustomerPart, but the error code is for a failed delete.
        if (!request.contains(KeyConst.CUSTOMER_PART))
            throw new ExceptionMainFree(CodeObjectConst.CUSTOMER_PART,  CodeErrorConst.DB_DELETE, new Object[] {""});

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

        CustomerPartFpo customerPart = (CustomerPartFpo) request.getObject(KeyConst.CUSTOMER_PART);

        logicProduct.deleteCustomerPart(customerPart);

        return response;
    }

    //////////////////////////////////////////////////////
    // Listeners
    //////////////////////////////////////////////////////
    public void broadcastTreeChanged()
    {
        // This builds a record-changed event aimed at the "moduleTriggers" handler.
        // SOURCE_TREE_TRIGGER is used as both tableID and recordID, so listeners can tell a
        // product-tree change apart from a real table change.
        EventLocation src = new EventLocation("", "moduleTriggers", "handlerRecordChanged");
        EVEvent event = EVEventUtil.createEvent(src, null, 550, 1);
        event.add("tableID", SOURCE_TREE_TRIGGER);
        event.add("recordID", SOURCE_TREE_TRIGGER);
        hookRecordChanged(event);
    }

    public void listProductsUpdate(ProductFpo productFpo)
    {
        // A null product is ignored. Otherwise it is converted to its search row and added to the
        // PRODUCT cache.
        if(productFpo == null)
        {
            return;
        }
        ProductSearchImpl product = logicProduct.getProductSearch(productFpo);
        ServerCache.addCacheObject(CacheListType.PRODUCT, product);
    }

    public void listProductsUpdate(ProductSearchImpl changedData)
    {
        // The given search row is put into the PRODUCT cache as is, with no conversion.
        ServerCache.addCacheObject(CacheListType.PRODUCT, changedData);
    }


    public void listProductsUpdate(List<ProductSearchImpl> changedDataList)
    {
        // The whole list is handed to the PRODUCT cache in one call.
        ServerCache.addCacheList(CacheListType.PRODUCT, changedDataList);
    }

    public void listProductsBigRefresh()
    {
        // The cache must be cleared first, because setupCache returns early while the cache has
        // entries. refreshCache then runs on the rebuilt contents. listProductsReset below does
        // the same clear and rebuild without the refresh.
        ServerCache.clearServerCache(CacheListType.PRODUCT);
        setupCache();
        ServerCache.refreshCache(CacheListType.PRODUCT);
    }

    public void listProductsReset()
    {
        ServerCache.clearServerCache(CacheListType.PRODUCT);
        setupCache();
    }

    private void triggerProductTreeModified(boolean modifiedTree)
    {

        // Nothing is broadcast when the update left the tree unchanged.
        if(modifiedTree)
        {
            broadcastTreeChanged();
        }
    }

    @SuppressWarnings({"unchecked"})
    private void setupCache()
    {
        // Rows built below are put into this map, which comes from ServerCache under the PRODUCT
        // list type.
        Map<Integer, ProductSearchImpl> cacheMap = ServerCache.getServerCache(CacheListType.PRODUCT);
        ProductSearchImpl productSearch;
        // When the cache already holds entries, nothing is loaded. This is why
        // listProductsBigRefresh and listProductsReset clear it before calling here.
        if (!Util.isEmpty(cacheMap)) return;
        // All customer part numbers are fetched once, keyed by product id, instead of once per
        // product.
        Map<Integer, Map<Integer, String>> customerPartMap = logicCustomerPart.getAllCustomerParts();
        for (ProductSearchTransformer productSearchTransformer : getProductRepository().getProductList())
        {
            productSearch = new ProductSearchImpl();
            int productId = productSearchTransformer.getProductId();

            productSearch.setActive(productSearchTransformer.isProductActiveFlag());
            // Nullable wrapper values are copied only when present, so ProductSearchImpl keeps its
            // own defaults for missing fields.
            if (productSearchTransformer.isPartConfigurable() != null)
                productSearch.setConfigurable(productSearchTransformer.isPartConfigurable());
            if (productSearchTransformer.getPartBomId() != null)
            {
                // The value from getPartBomId is compared with zero to set hasBOM. For example, 0
                // gives false and 3 gives true.
                int bomCount = productSearchTransformer.getPartBomId();
                productSearch.setHasBOM(bomCount > 0);
            }
            if (productSearchTransformer.getPartId() != null)
                productSearch.setPartID(productSearchTransformer.getPartId());
            if (productSearchTransformer.getQbClassId() != null)
                productSearch.setQbClassId(productSearchTransformer.getQbClassId());
            if (productSearchTransformer.getTaxId() != null)
                productSearch.setTaxId(productSearchTransformer.getTaxId());
            if (productSearchTransformer.isTaxable() != null)
                productSearch.setTaxable(productSearchTransformer.isTaxable());
            if (productSearchTransformer.isPartActiveFlag() != null)
                productSearch.setPartActive(productSearchTransformer.isPartActiveFlag());
            if (productSearchTransformer.getPartTypeId() != null)
                productSearch.setProductType(PartTypeConst.getConstant(productSearchTransformer.getPartTypeId()));
            // Text fields are copied only when non-empty, so an empty string from the repository
            // leaves the row's default in place.
            if (!Util.isEmpty(productSearchTransformer.getProductDescription()))
                productSearch.setProductDesc(productSearchTransformer.getProductDescription());
            productSearch.setId(productId);
            if (!Util.isEmpty(productSearchTransformer.getProductNumber()))
                productSearch.setProductNum(productSearchTransformer.getProductNumber());
            if (!Util.isEmpty(productSearchTransformer.getSku()))
                productSearch.setProductSKU(productSearchTransformer.getSku());
            if (!Util.isEmpty(productSearchTransformer.getProductUomCode()))
                productSearch.setProductUOM(productSearchTransformer.getProductUomCode());
            // The UOM id, integral flag, show-on-SO flag, kit flag and active flag are copied
            // without a null check.
            productSearch.setProductUOMID(productSearchTransformer.getProductUomId());
            productSearch.setProductUOMIsIntegral(productSearchTransformer.isProductUomIntegral());
            if (!Util.isEmpty(productSearchTransformer.getUpc()))
                productSearch.setProductUPC(productSearchTransformer.getUpc());
            productSearch.setShowOnSO(productSearchTransformer.isShowSoComboFlag());
            if (!Util.isEmpty(productSearchTransformer.getPartNumber()))
                productSearch.setPartNum(productSearchTransformer.getPartNumber());
            if (!Util.isEmpty(productSearchTransformer.getPartDescription()))
                productSearch.setPartDesc(productSearchTransformer.getPartDescription());
            productSearch.setKitFlag(productSearchTransformer.isKitFlag());
            if (!Util.isEmpty(productSearchTransformer.getPartUomCode()))
                productSearch.setPartUOM(productSearchTransformer.getPartUomCode());
            if (productSearchTransformer.getPrice() != null)
                productSearch.setPrice(productSearchTransformer.getPrice());

            // this map contains customer part num for specific    part / product.
            productSearch.setCustomerPartNums(customerPartMap.get(productId));
            // Rows are keyed by product id, so a product id that repeats in the repository list
            // overwrites the earlier row. A product with no customer parts gets a null map from
            // customerPartMap.get.
            cacheMap.put(productId, productSearch);

        }
    }
}
