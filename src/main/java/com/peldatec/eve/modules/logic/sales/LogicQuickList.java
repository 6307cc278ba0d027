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

    @Autowired
    private LogicCustomerPart logicCustomerPart;

    public void setLogicCustomerPart(LogicCustomerPart logicCustomerPart) {
        this.logicCustomerPart = logicCustomerPart;
    }

    /**
     * Creates a Quick List named listName for the given customerId
     *
     * @param customerId  Id of the Customer for which the list should be created
     * @param listName  Name of the new list
     *
     * @return id  Id of the created List
     */
    @FbTransactional
    public Integer createQuickList(int customerId, String listName) {
        QuickListFpo quickListFpo = new QuickListFpo();
        // The id of the fresh object is passed so the uniqueness check covers all lists of this
        // customer; a duplicate name fails before anything is saved.
        if (!getQuickListRepository().isQuickListNameUniqueToCustomer(customerId, quickListFpo.getId(), listName)) {
            throw new ExceptionMainFree(CodeObjectConst.QUICK_LIST, CodeErrorConst.DB_DUPLICATE, listName);
        }

        quickListFpo.setCustomerId(customerId);
        quickListFpo.setName(listName);
        quickListFpo = getQuickListRepository().save(quickListFpo);

        return quickListFpo.getId();
    }

    /**
     * Gets list of available QuickLists (pre-defined orders) for the provided Customer.
     * @param customerId  id of the Customer for which the list should be searched.
     * @return List of available lists.
     */
    @FbReadOnlyTransactional
    public List<QuickListFpo> getAvailableQuickLists(int customerId) {
        return getQuickListRepository().findAllByCustomerId(customerId);
    }

    @FbTransactional
    public void deleteQuickList(int listId) {
        // Items are removed before the list itself so that no item is left pointing at a deleted
        // list.
        discardAllQLItems(listId);
        getQuickListRepository().delete(listId);
    }

    /**
     * Adds copies of the provided items to the QuickList with the given id.
     * @param listId  Id of the QuickList
     */
    @FbTransactional
    public void appendQuickList(int listId, List<QuickListItemFpo> quickListItemList) {
        // Nothing is checked about the target list here; each incoming item is copied as a new
        // row.
        addQlItems(listId, quickListItemList);
    }

    /**
     * Loads the rows of all QL lists for given customer
     */
    @FbReadOnlyTransactional
    public ArrayList<ArrayList<QuickListRowData>> loadAllQuickLists(int customerId) {
        List<QuickListFpo> resultListNames = getQuickListRepository().findAllByCustomerId(customerId);

        ArrayList<ArrayList<QuickListRowData>> listOfItemLists = new ArrayList<>();
        for (QuickListFpo resultListName : resultListNames) {
            List<QuickListItemFpo> itemList = getQuickListItemRepository().findAllByListId(resultListName.getId());

            // One row list is built per quick list, in the same order as the lists returned for
            // the customer, so the outer index matches that list order.
            ArrayList<QuickListRowData> rowList = new ArrayList<>(itemList.size());

            for (QuickListItemFpo quickListItemFpo : itemList) {
                // Each item's product is looked up by id and dereferenced right away, so every
                // item is expected to reference an existing product.
                ProductFpo product = getProductRepository().findById(quickListItemFpo.getProductId());
                CustomerPartFpo customerPart = logicCustomerPart.getCustomerPartByCustomerAndProduct(customerId, product.getId());
                // An empty part number stands for a product with no customer-specific part for
                // this customer.
                String customerPartNum = "";
                if(customerPart != null) {
                    customerPartNum = customerPart.getCustomerPartNumber();
                }

                // create the row
                QuickListRowData row = new QuickListRowData(
                        quickListItemFpo,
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
        // Each id is deleted one at a time; a null element would fail on unboxing.
        for (Integer id : quickListItemIdList) {
            getQuickListItemRepository().delete(id.intValue());
        }
    }

    private void addQlItems(int listId, List<QuickListItemFpo> quickListItemList) {
        for (QuickListItemFpo quickListItemFpo : quickListItemList) {
            // A new item is built instead of saving the given one, so only product, quantity and
            // the target list id carry over, and the source items keep their own list.
            QuickListItemFpo newQuickListItemFpo = new QuickListItemFpo();
            newQuickListItemFpo.setProductId(quickListItemFpo.getProductId());
            newQuickListItemFpo.setQuantity(quickListItemFpo.getQuantity());
            newQuickListItemFpo.setQListId(listId);

            getQuickListItemRepository().save(newQuickListItemFpo);
        }
    }

    /** Deletes all of the Quick List items for the provided Quick List. */
    private void discardAllQLItems(int listId) {
        getQuickListItemRepository().deleteByListId(listId);
    }

    @FbReadOnlyTransactional
    public List<QuickListItemFpo> getItemListByListId(int listId) {
        return getQuickListItemRepository().findAllByListId(listId);
    }
}
