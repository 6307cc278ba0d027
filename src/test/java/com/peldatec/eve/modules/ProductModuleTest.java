/*
 * Drives ProductModule through the shared StockTestSupport helpers, checking both replies and the
 * rows written. Tests cover a product's life from save through details, search, combo list,
 * duplicate refusal, clone, inactivation and deletion; a kit built from two products; the product
 * tree of categories, sub-categories and product links; and customer part numbers saved directly
 * or taken from sale lines. Products, customers and tree nodes are created fresh with unique
 * names, and two private helpers save tree nodes and customers. Refusals are recognized by the
 * reply being a message exception or by its error code.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.data.producttree.TreeNodeData;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.common.data.soitem.SOItem;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.jdc.components.NodeItem;
import com.dortevia.fbdata.accounts.AddressFpo;
import com.dortevia.fbdata.customer.CustomerFpo;
import com.dortevia.fbdata.customer.CustomerPartFpo;
import com.dortevia.fbdata.part.PartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.SalesOrderItemFpo;
import com.dortevia.fbo.UOM;
import com.dortevia.fbo.impl.product.KitItemImpl;
import com.dortevia.fbo.product.KitItem;
import com.dortevia.fbo.product.Product;
import com.dortevia.gui.rowdata.NameRowData;
import com.dortevia.sdk.constants.KitItemTypeConst;
import com.dortevia.sdk.constants.KitTypeConst;
import com.dortevia.sdk.constants.PartTypeConst;
import com.dortevia.sdk.constants.SOItemTypeConst;
import com.dortevia.sdk.constants.accounts.AddressTypeConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static com.peldatec.eve.modules.StockTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Products, kits, the product tree and customer part numbers (job 7.39) through ProductModule.
 */
class ProductModuleTest {

    @Test
    void productIsSavedFoundClonedInactivatedAndDeleted() throws Exception {
        PartFpo part = newPart("I6-PRD", PartTypeConst.INVENTORY);
        ProductFpo product = newProduct(part, 12.5);
        // The raw row confirms the link to the part and the price, and the part's defaultProductId
        // points back to the new product.
        Map<String, Object> stored = row("SELECT * FROM product WHERE id = ?", product.getId());
        assertEquals(part.getId(), stored.get("partId"));
        assertEquals(12.5, number(stored.get("price")));
        assertEquals(product.getId(), row("SELECT defaultProductId FROM part WHERE id = ?", part.getId()).get("defaultProductId"));

        EVEvent details = ok(MethodConst.GET_PRODUCT_DETAILS, request -> request.add(ProductModule.KEY_ID, product.getId()));
        assertEquals(part.getNum(), details.getObject(ProductModule.KEY_PART, PartFpo.class).getNum());
        EVEvent search = ok(MethodConst.GET_PRODUCT_LIST, request -> {
            request.add(ProductModule.KEY_PRODUCT_NUMBER, product.getNum());
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 20);
        });
        assertEquals(1, search.getInt(KeyConst.RESULT_COUNT));
        // Only active inventory products are listed; anyMatch is used because other products exist
        // in the database.
        List<NameRowData> combo = ok(MethodConst.GET_PRODUCT_COMBO_LIST, request -> {
            request.add(ProductModule.KEY_ACTIVE_ONLY, true);
            request.add(ProductModule.KEY_TYPE, PartTypeConst.INVENTORY.getId());
        }).getList(ProductModule.KEY_LIST, NameRowData.class);
        assertTrue(combo.stream().anyMatch(name -> name.getID() == product.getId()));

        // the same number again is refused with the not-unique code
        ProductFpo duplicate = new ProductFpo();
        // These tests pass id -1 for records not yet saved; reusing the existing number makes the
        // save fail.
        duplicate.setId(-1);
        duplicate.setNum(product.getNum());
        duplicate.setUomId(1);
        EVEvent refused = call(MethodConst.UPDATE_PRODUCT, request -> {
            request.addObject(ProductModule.KEY_PRODUCT, duplicate);
            request.add(ProductModule.KEY_PART_ID, part.getId());
        });
        assertEquals(11, refused.getInt("errorCode"));

        EVEvent cloned = ok(MethodConst.CLONE_PRODUCT, request -> request.add(ProductModule.KEY_ID, product.getId()));
        // The clone's new id comes back under KEY_ID, and its stored price is the original's 12.5.
        int cloneId = cloned.getInt(ProductModule.KEY_ID);
        assertEquals(12.5, number(row("SELECT price FROM product WHERE id = ?", cloneId).get("price")));
        // KEY_REMOVE_NODE asks for the product to leave the product tree as well; only the active
        // flag is checked.
        ok(MethodConst.INACTIVATE_PRODUCTS, request -> {
            request.addObject(ProductModule.KEY_PRODUCT_IDS, new ArrayList<>(List.of(cloneId)));
            request.add(ProductModule.KEY_REMOVE_NODE, true);
        });
        // Compared with the Boolean false, so the column must come back as a Boolean, not a
        // number.
        assertEquals(false, row("SELECT activeFlag FROM product WHERE id = ?", cloneId).get("activeFlag"));
        ok(MethodConst.DELETE_PRODUCT, request -> request.add(ProductModule.KEY_ID, cloneId));
        assertNull(row("SELECT id FROM product WHERE id = ?", cloneId));
    }

    @Test
    void kitKeepsItsItemsAndAnItemProductIsNotDeleted() throws Exception {
        ProductFpo first = newProduct(newPart("I6-KA", PartTypeConst.INVENTORY), 5);
        ProductFpo second = newProduct(newPart("I6-KB", PartTypeConst.INVENTORY), 7);
        // The kit is a new product with its kit flag set, saved with part id 0 and the list of kit
        // items.
        ProductFpo kit = new ProductFpo();
        kit.setId(-1);
        kit.setNum(unique("I6-KIT"));
        kit.setDescription("two products");
        kit.setUomId(1);
        kit.setKitFlag(true);
        ArrayList<KitItem> items = new ArrayList<>();
        for (ProductFpo product : List.of(first, second)) {
            KitItemImpl item = new KitItemImpl();
            item.setID(-1);
            // Each item carries the product as read back from the server and the UOM of its part.
            item.setProduct(ok(MethodConst.GET_PRODUCT, request -> request.add(ProductModule.KEY_ID, product.getId()))
                    .getObject(ProductModule.KEY_PRODUCT, Product.class));
            item.setKitTypeID(KitTypeConst.KIT_ITEM.getId());
            // The first constant of KitItemTypeConst, whichever that is.
            item.setKitItemType(KitItemTypeConst.values()[0]);
            item.setSOItemTypeID(SOItemTypeConst.SALE.getId());
            // Default 2 inside a range of 1 to 3; the default is read back after saving.
            item.setQtyDefault(new Quantity(2));
            item.setQtyMin(Quantity.ONE);
            item.setQtyMax(new Quantity(3));
            item.setUOM(ok(MethodConst.GET_PART_INFO, request -> request.add(KeyConst.PART_ID, product.getPartId()))
                    .getObject(KeyConst.UOM, UOM.class));
            items.add(item);
        }
        ProductFpo saved = ok(MethodConst.UPDATE_PRODUCT, request -> {
            request.addObject(ProductModule.KEY_PRODUCT, kit);
            request.add(ProductModule.KEY_PART_ID, 0);
            request.addObject(ProductModule.KEY_KIT_ITEMS, items);
        }).getObject(ProductModule.KEY_PRODUCT, ProductFpo.class);

        // Ordering by id shows the items were stored in the order of the list.
        assertEquals(List.of(first.getId(), second.getId()), rows("SELECT productId FROM kititem WHERE kitProductId = ? ORDER BY id",
                saved.getId()).stream().map(r -> r.get("productId")).toList());
        List<KitItem> kitItems = ok(MethodConst.GET_KIT_ITEMS, request -> request.add(ProductModule.KEY_ID, saved.getId()))
                .getList(ProductModule.KEY_KIT_ITEMS, KitItem.class);
        assertEquals(2, kitItems.size());
        assertEquals(new Quantity(2), kitItems.get(0).getQtyDefault());

        // A product used in a kit cannot be deleted; the row count shows it is still there.
        assertTrue(call(MethodConst.DELETE_PRODUCT, request -> request.add(ProductModule.KEY_ID, first.getId())).isMessageException());
        assertEquals(1, rows("SELECT id FROM product WHERE id = ?", first.getId()).size());
    }

    @Test
    void productTreeCategoriesHoldProductsAndAreRenamedMovedAndDeleted() throws Exception {
        ProductFpo product = newProduct(newPart("I6-TREE", PartTypeConst.INVENTORY), 1);
        // Arguments are name, description and parent id; node 1 is the root, which the end of the
        // test shows cannot be deleted.
        TreeNodeData category = saveNode(new TreeNodeData(unique("I6 Cat"), "category", 1));
        assertEquals(1, row("SELECT parentId FROM producttree WHERE id = ?", category.getID()).get("parentId"));
        // a second category of the same name under the same parent is refused
        assertTrue(call(MethodConst.UPDATE_TREE_NODE, request -> request.addObject(ProductModule.KEY_TREE_NODE,
                new NodeItem(new TreeNodeData(category.getName(), "again", 1)))).isMessageException());

        // The extra product id makes this a product link, stored in producttotree rather than
        // producttree.
        TreeNodeData link = saveNode(new TreeNodeData(product.getNum(), "", category.getID(), product.getId()));
        assertEquals(product.getId(), row("SELECT productId FROM producttotree WHERE id = ?", link.getID()).get("productId"));
        // Saved under the root first, then moved under the category by MOVE_TREE_NODE.
        TreeNodeData sub = saveNode(new TreeNodeData(unique("I6 Sub"), "sub", 1));
        sub.setParentID(category.getID());
        ok(MethodConst.MOVE_TREE_NODE, request -> request.addObject(ProductModule.KEY_TREE_NODE_DATA, sub));
        assertEquals(category.getID(), row("SELECT parentId FROM producttree WHERE id = ?", sub.getID()).get("parentId"));
        // This constructor takes id, parent id, name and description, in a different order from
        // the one used for new nodes.
        TreeNodeData renamed = new TreeNodeData(category.getID(), 1, category.getName() + " renamed", "renamed");
        ok(MethodConst.UPDATE_EXISTING_NODE, request -> request.addObject(ProductModule.KEY_TREE_NODE_DATA, renamed));
        assertEquals(renamed.getName(), row("SELECT name FROM producttree WHERE id = ?", category.getID()).get("name"));

        // deleting the category takes its sub-category and product links with it; the root stays
        ok(MethodConst.DELETE_TREE_NODE, request -> request.addObject(ProductModule.KEY_TREE_NODE_DATA, renamed));
        // Both category and sub-category ids are checked with one query.
        assertTrue(rows("SELECT id FROM producttree WHERE id IN (?, ?)", category.getID(), sub.getID()).isEmpty());
        assertNull(row("SELECT id FROM producttotree WHERE id = ?", link.getID()));
        // The root, id 1 with parent 0, is refused, and its row remains.
        assertTrue(call(MethodConst.DELETE_TREE_NODE, request -> request.addObject(ProductModule.KEY_TREE_NODE_DATA,
                new TreeNodeData(1, 0, "Product", ""))).isMessageException());
        assertEquals(1, rows("SELECT id FROM producttree WHERE id = 1").size());
    }

    @Test
    void customerPartNumberIsSavedFoundAndDeleted() throws Exception {
        // A customer part number ties a customer's own number to a product.
        ProductFpo product = newProduct(newPart("I6-CP", PartTypeConst.INVENTORY), 3);
        CustomerFpo customer = newCustomer();
        CustomerPartFpo customerPart = new CustomerPartFpo();
        customerPart.setCustomerId(customer.getId());
        customerPart.setProductId(product.getId());
        customerPart.setCustomerPartNumber("C-" + product.getNum());
        ok(MethodConst.SAVE_CUSTOMER_PART, request -> request.addObject(KeyConst.CUSTOMER_PART, customerPart));
        // Lookup by customer and product returns just the number as a string under CUSTOMER_PART.
        assertEquals(customerPart.getCustomerPartNumber(), ok(MethodConst.GET_CUSTOMER_PART_NUM_BY_CUSTOMER_AND_PRODUCT, request -> {
            request.add(KeyConst.CUSTOMER_ID, customer.getId());
            request.add(KeyConst.PRODUCT_ID, product.getId());
        }).getString(KeyConst.CUSTOMER_PART));
        // Rows listed by product carry the customer's name and the product number as display
        // names.
        List<CustomerPartFpo> byProduct = ok(MethodConst.GET_CUSTOMER_PART_LIST_BY_PRODUCT,
                request -> request.add(KeyConst.PRODUCT_ID, product.getId())).getList(KeyConst.CUSTOMER_PART_LIST, CustomerPartFpo.class);
        assertEquals(1, byProduct.size());
        assertEquals(customer.getName(), byProduct.get(0).getCustomerName());
        assertEquals(product.getNum(), byProduct.get(0).getProductName());
        // Product search by a customer part number is sent together with the customer id.
        EVEvent search = ok(MethodConst.GET_PRODUCT_LIST, request -> {
            request.add(KeyConst.CUSTOMER_PART, customerPart.getCustomerPartNumber());
            request.add(KeyConst.CUSTOMER_ID, customer.getId());
            request.add(KeyConst.START_INDEX, 0);
            request.add(KeyConst.RECORD_COUNT, 20);
        });
        assertEquals(1, search.getInt(KeyConst.RESULT_COUNT));

        // Deletion is sent with the row as the list returned it.
        ok(MethodConst.DELETE_CUSTOMER_PART, request -> request.addObject(KeyConst.CUSTOMER_PART, byProduct.get(0)));
        assertTrue(rows("SELECT id FROM customerparts WHERE productId = ?", product.getId()).isEmpty());

        // a sale line with the customer's number keeps it with its last price
        SalesOrderItemFpo line = new SalesOrderItemFpo();
        // No customer part row is left for the product at this point, so the row read afterwards
        // is the one this sale line creates.
        line.setProductId(product.getId());
        line.setCustomerPartNum("C2-" + product.getNum());
        line.setUnitPrice(new Money(2.75));
        line.setTypeId(SOItemTypeConst.SALE.getId());
        // The wrapper's type is set again on the SOItem itself.
        SOItem soItem = new SOItem(line);
        soItem.setType(SOItemTypeConst.SALE);
        // The sale line's customer number and unit price are stored together for the given
        // customer; the price 2.75 lands as lastPrice.
        ok(MethodConst.UPDATE_CUSTOMER_PART, request -> {
            request.addList(KeyConst.SO_ITEM_LIST, new ArrayList<>(List.of(soItem)));
            request.add(KeyConst.CUSTOMER_ID, customer.getId());
        });
        Map<String, Object> fromSale = row("SELECT * FROM customerparts WHERE productId = ?", product.getId());
        assertEquals(line.getCustomerPartNum(), fromSale.get("customerPartNumber"));
        assertEquals(2.75, number(fromSale.get("lastPrice")));
        // An empty request to save a customer part is refused.
        assertTrue(call(MethodConst.SAVE_CUSTOMER_PART, request -> { }).isMessageException());
    }

    /**
     * Wraps the data in a NodeItem and returns the saved node's user object, whose id callers use
     * in later queries and moves.
     */
    private static TreeNodeData saveNode(TreeNodeData data) throws Exception {
        NodeItem saved = ok(MethodConst.UPDATE_TREE_NODE, request -> request.addObject(ProductModule.KEY_TREE_NODE, new NodeItem(data)))
                .getObject(ProductModule.KEY_TREE_NODE, NodeItem.class);
        return (TreeNodeData) saved.getUserObject();
    }

    /**
     * Creates a customer with a unique name and one default main-office address, and returns the
     * saved customer with its id, read under the "customer" key it was sent under.
     */
    private static CustomerFpo newCustomer() throws Exception {
        CustomerFpo customer = new CustomerFpo();
        customer.setName(unique("I6 Customer"));
        AddressFpo address = new AddressFpo();
        address.setType(AddressTypeConst.MAIN_OFFICE);
        address.setDefaultFlag(true);
        address.setName("Main");
        address.setStreet("1 Main St");
        address.setCity("Ogden");
        address.setZip("84401");
        ArrayList<AddressFpo> addresses = new ArrayList<>(List.of(address));
        return ok(MethodConst.UPDATE_CUSTOMER_ITEM, request -> {
            request.addObject("customer", customer);
            request.addObject(KeyConst.ADDRESS, addresses);
        }).getObject("customer", CustomerFpo.class);
    }
}
