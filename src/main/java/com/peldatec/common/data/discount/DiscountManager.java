/*
 * Keeps an in-memory list of Discount objects loaded from the server and answers lookups and
 * deletes against that list. The constructor loads the list at once through init, and setShowAll
 * reloads it with a new flag, replacing the list object. After that, add and delete keep the list
 * in step without fetching it again. When a discount's own delete fails, its error text is copied
 * into errorMessage.
 */
package com.peldatec.common.data.discount;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.IManager;
import com.peldatec.eve.event.EVEvent;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.peldatec.eve.event.MesgConst;

import java.util.ArrayList;
import java.util.List;

public class DiscountManager implements IManager {
    private List<Discount> discountList;
    private EVEManager eveManager;
    private String errorMessage = "";

    public DiscountManager(EVEManager eveManager) {
        this.eveManager = eveManager;
        init(true);
    }

    /**
     * Sends the flag in a blocking request. Any reply other than a response replaces the old list
     * with an empty one, so a failed reload clears what was held.
     */
    private void init(boolean showAll) {
        EVEvent event = eveManager.createRequest(MethodConst.DISCOUNT_GET_ALL);
        event.add("keyShowAll", showAll);
        event = eveManager.sendAndWait(event);
        // 102 is the success message type
        if (event.getMessageType() != MesgConst.MSG_RESPONSE) {
            discountList = new ArrayList<Discount>();
            return;
        }
        List<DiscountFpo> discountFpoList =
                event.getRawList("keyAllDiscounts", DiscountFpo.class);
        discountList = Discount.getDiscounts(discountFpoList, eveManager);
    }

    /**
     * Only discounts with an id above zero are added. The same discount added twice appears twice.
     */
    public boolean add(Discount discountIn) {
        boolean b = false;
        if (discountIn.getID() > 0) {
            b = discountList.add(discountIn);
        }
        return b;
    }

    /**
     * Searches the list in order by id. The server delete must succeed before the entry leaves the
     * list, and an unknown id returns false without changing errorMessage.
     */
    @Override
    public boolean delete(int id) {
        for (Discount discount : discountList) {
            if (discount.getID() == id) {
                if (discount.delete()) {
                    // Returning right after remove stops the for-each loop before its iterator
                    // steps over the changed list.
                    discountList.remove(discount);
                    return true;
                } else {
                    errorMessage = discount.getErrorMessage();
                    return false;
                }

            }
        }
        return false;
    }

    public Discount get(int id) {
        for (Discount discount : discountList) {
            if (discount.getID() == id) {
                return discount;
            }
        }
        return null;
    }

    /**
     * Returns the list itself, not a copy. A later setShowAll builds a new list, so a reference
     * taken before the reload won't see its results.
     */
    public List<Discount> getDiscountList() {
        return discountList;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setShowAll(boolean showAll) {
        init(showAll);
    }
}
