/*
 * Keeps a client-side list of discounts loaded from the server in one blocking request, and serves
 * lookups, additions and deletions against that list. The constructor and setShowAll both rebuild
 * the list through init, which replaces anything added since. delete asks the discount to delete
 * itself, and drops it from the list only when that succeeds, keeping the failure text for
 * getErrorMessage.
 */
package com.peldatec.common.data.discount;

import com.peldatec.client.common.EVEManager;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.IManager;
import com.peldatec.eve.event.EVEvent;
import com.dortevia.fbdata.sales.DiscountFpo;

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

    private void init(boolean showAll) {
        EVEvent event = eveManager.createRequest(MethodConst.DISCOUNT_GET_ALL);
        event.add("keyShowAll", showAll);
        event = eveManager.sendAndWait(event);
        // Any response type other than 102 leaves an empty list rather than null, so the loops
        // below can always iterate.
        if (event.getMessageType() != 102)
            discountList = new ArrayList<>();
        else {
            List<DiscountFpo> discountFpoList = event.getList("keyAllDiscounts", DiscountFpo.class);
            discountList = Discount.getDiscounts(discountFpoList, eveManager);
        }
    }

    public boolean add(Discount discount) {
        // Short-circuits, so a discount whose ID is zero or negative is rejected without touching
        // the list; an ID already in the list is not checked for.
        return discount.getID() > 0 && discountList.add(discount);
    }

    @Override
    public boolean delete(int discountID) {
        for (Discount discount : discountList) {
            if (discount.getID() == discountID) {
                if (discount.delete()) {
                    // The return right after the removal means the for-each iterator is never
                    // advanced on the changed list.
                    discountList.remove(discount);
                    return true;
                } else {
                    errorMessage = discount.getErrorMessage();
                    return false;
                }
            }
        }
        // Also reached when no discount has this ID, in which case errorMessage keeps its previous
        // value.
        return false;
    }

    public Discount get(int discountID) {
        for (Discount discount : discountList) {
            if (discount.getID() == discountID) {
                return discount;
            }
        }
        return null;
    }

    public List<Discount> getDiscountList() {
        // The live list is returned, so a caller's changes show up in this manager.
        return discountList;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setShowAll(boolean showAll) {
        init(showAll);
    }
}
