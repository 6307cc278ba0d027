/*
 * Manages named quick lists of products for each customer and the item rows attached to them,
 * through the quick list and quick list item repositories. Lists are created under a per-customer
 * name check, items are added by copying product and quantity into fresh rows tied to a list id,
 * and a list is removed only after its items. loadAllQuickLists joins each item with its product
 * and the customer's part number to build display rows, so it needs the customer part logic held
 * in logicCustomerPart.
 */
package com.peldatec.eve.modules.logic.sales;

import com.peldatec.common.data.so.QuickListRowData;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.customer.LogicCustomerPart;
import com.dortevia.fbdata.customer.CustomerPartFpo;
import com.dortevia.fbdata.product.ProductFpo;
import com.dortevia.fbdata.sales.QuickListFpo;
import com.dortevia.fbdata.sales.QuickListItemFpo;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicQuickList extends ImplController {
    @Autowired private LogicCustomerPart logicCustomerPart;

    /**
     * Replaces the collaborator that loadAllQuickLists uses to look up a customer's part number
     * for each product.
     */
    public void setLogicCustomerPart(LogicCustomerPart logicCustomerPart) {
        this.logicCustomerPart = logicCustomerPart;
    }

    @FbTransactional
    public Integer createQuickList(int customerId, String listName) {
        QuickListFpo quickListFpo = new QuickListFpo();
        // The id of the new, unsaved list is passed, so uniqueness is checked against the
        // customer's existing lists before anything is written; a taken name throws DB_DUPLICATE
        // with the name and nothing is saved.
        if (!getQuickListRepository().isQuickListNameUniqueToCustomer(customerId, quickListFpo.getId(),
                listName)) {
            throw new ExceptionMainFree(CodeObjectConst.QUICK_LIST, CodeErrorConst.DB_DUPLICATE,
                    listName);
        } else {
            quickListFpo.setCustomerId(customerId);
            quickListFpo.setName(listName);
            quickListFpo = getQuickListRepository().save(quickListFpo);

            // The id is read from the object returned by save rather than the one built above,
            // since that returned object is the stored entity.
            return quickListFpo.getId();
        }
    }

    @FbReadOnlyTransactional
    public List<QuickListFpo> getAvailableQuickLists(int customerId) {
        return getQuickListRepository().findAllByCustomerId(customerId);
    }

    @FbTransactional
    public void deleteQuickList(int listId) {
        // first delete all quick list items that reference this list
        discardAllQLItems(listId);
        // then delete the actual list entity
        getQuickListRepository().delete(listId);
    }

    @FbTransactional
    public void appendQuickList(int listId, List<QuickListItemFpo> quickListItemList) {
        addQlItems(listId, quickListItemList);
    }

    /**
     * Returns one row list per quick list of the customer, in the order the repository returns the
     * lists; a customer with no lists gets an empty outer list, and a list with no items gets an
     * empty inner list.
     */
    @FbReadOnlyTransactional
    public ArrayList<ArrayList<QuickListRowData>> loadAllQuickLists(int customerId) {
        // get the quick lists for the given customerId
        List<QuickListFpo> resultListNames =  getQuickListRepository().findAllByCustomerId(customerId);

        // create the outer list
        ArrayList<ArrayList<QuickListRowData>> listOfItemLists = new ArrayList<>();
        // for each list name
        for(QuickListFpo resultListName : resultListNames){
            // create a list for the quick List items
            List<QuickListItemFpo> itemList = getQuickListItemRepository().findAllByListId(resultListName.getId());
            // Sized to the item count because each item yields exactly one row.
            ArrayList<QuickListRowData> rowList = new ArrayList<>(itemList.size());
            // for each quick list item get the product number, product description, the product active status
            // and the customer part number
            for(QuickListItemFpo quickListItemFpo : itemList) {
                ProductFpo product = getProductRepository().findById(quickListItemFpo.getProductId());
                CustomerPartFpo customerPart = logicCustomerPart.getCustomerPartByCustomerAndProduct(customerId, product.getId());

                // Defaults to an empty string so a product the customer has no part number for
                // still produces a row.
                String customerPartNum = "";
                if (customerPart != null) {
                    customerPartNum = customerPart.getCustomerPartNumber();
                }

                QuickListRowData row = new QuickListRowData(quickListItemFpo,
                        product.getNum(),
                        product.getDescription(),
                        product.isActiveFlag(),
                        customerPartNum);
                rowList.add(row);
            }
            listOfItemLists.add(rowList);
        }

        return listOfItemLists;
    }

    @FbTransactional
    public void deleteQuickListItems(List<Integer> quickListItemIdList) {
        // Each id is deleted with its own repository call; an empty id list deletes nothing.
        for (Integer id : quickListItemIdList) {
            getQuickListItemRepository().delete(id.intValue());
        }
    }

    /**
     * New item objects are built instead of saving the passed ones, so only product id and
     * quantity are kept and every row is attached to listId. For example, two items passed in
     * while appending to list 9 produce two new rows in list 9, whatever list or id they carried.
     */
    private void addQlItems(int listId, List<QuickListItemFpo> quickListItemList) {
        for (QuickListItemFpo quickListItemFpo : quickListItemList) {
            QuickListItemFpo newQuickListItemFpo = new QuickListItemFpo();
            newQuickListItemFpo.setProductId(quickListItemFpo.getProductId());
            newQuickListItemFpo.setQuantity(quickListItemFpo.getQuantity());
            newQuickListItemFpo.setQListId(listId);
            getQuickListItemRepository().save(newQuickListItemFpo);
        }
    }

    private void discardAllQLItems(int listId) {
        getQuickListItemRepository().deleteByListId(listId);
    }

    @FbReadOnlyTransactional
    public List<QuickListItemFpo> getItemListByListId(int listId) {
        return getQuickListItemRepository().findAllByListId(listId);
    }
}
