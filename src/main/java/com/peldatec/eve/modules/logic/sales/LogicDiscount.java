/*
 * Manages discount records: it saves SDK Discount objects by copying their fields onto a new or
 * stored DiscountFpo, saves DiscountFpo records after a null and name-uniqueness check, deletes
 * discounts that no SO item references, and lists or looks them up. Deleting also removes the
 * entry from the server discount cache. Lookup by name reads that cache rather than the
 * repository.
 */
package com.peldatec.eve.modules.logic.sales;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.ObjectManager;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbo.Discount;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This handles all logic concerning discounts.
 *
 */   
@Service
public class LogicDiscount extends ImplController   {	
	
	@Autowired
	private ObjectManager objectManager;

    /**
     * Goes through objectToFPO, so a positive ID that matches a stored record updates it and
     * anything else inserts a new record; unlike the DiscountFpo overload it runs no null or
     * name-uniqueness check.
     */
    @FbNewTransactional
    public void saveDiscount(Discount discount) {
        DiscountFpo discountFpo = objectToFPO(discount);
        getDiscountRepository().save(discountFpo);
    }

    @FbTransactional
    public DiscountFpo saveDiscount(DiscountFpo discountFpo) {
        if(discountFpo == null) {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_NULL);
        }

        // check Discount name's uniqueness, if it's not unique throw an error
        if (!getDiscountRepository().isNameUnique(discountFpo.getId(), discountFpo.getName())) {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_DUPLICATE);
        }

        discountFpo = getDiscountRepository().save(discountFpo);
        // Returns the record re-read by its id rather than the object that save returned.
        return getDiscount(discountFpo.getId());
    }
	
	@FbTransactional
	public void deleteDiscount(int discountId)   {
        // Ids of zero or below get the same not-found error as a missing record, without any
        // lookup.
        if(discountId <= 0) {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_UNABLE_TO_FIND);
        }
        DiscountFpo discountFpo = getDiscount(discountId);
        if(discountFpo == null) {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_UNABLE_TO_FIND);
        }

        // Deletion proceeds only when this count of referencing SO items is zero; any reference
        // raises a dependency error and leaves both the record and the cache untouched.
        int dependencies = getSoItemRepository().checkDiscountDeleteDependenciesOnSoItem(discountId);
        if(dependencies == 0) {
            getDiscountRepository().delete(discountFpo);
            // Removing the cache entry after the delete stops cache-based lookups such as
            // getDiscount(String) from still returning it.
            ServerCache.removeCacheObject(CacheListType.DISCOUNT, discountId);
        } else {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_DEPENDENCIES);
        }
	}
	
    @FbReadOnlyTransactional
    public List<DiscountFpo> getAllDiscounts(boolean showAll) {

        List<DiscountFpo> all = getDiscountRepository().findAll();

        // With showAll false, only records whose active flag is set are kept, in repository order;
        // for example, three records with one inactive yield two.
        if (showAll) {
            return all;
        }else {
            List<DiscountFpo> actives = new ArrayList<>();
            for (Iterator<DiscountFpo> iterator = all.iterator(); iterator.hasNext(); ) {
                DiscountFpo discountFpo = iterator.next();
                if (discountFpo.getActiveFlag()) {
                    actives.add(discountFpo);
                }
            }
            return actives;
        }
    }

    @FbReadOnlyTransactional
    public Discount getSDKDiscount(int discountId) {
        // Returns the SDK-side Discount from ObjectManager, whereas getDiscount(int) returns the
        // stored record.
        return objectManager.getDiscount(discountId);
    }

    @FbReadOnlyTransactional
    public DiscountFpo getDiscount(int id) {
        return getDiscountRepository().findById(id);
    }

    protected DiscountFpo objectToFPO(Discount discount) {
        DiscountFpo discountFpo = null;
        // IDs of zero or below skip the lookup and are treated as new; an unknown positive ID also
        // ends up with a fresh DiscountFpo.
        if(discount.getID() > 0) {
            discountFpo = getDiscountRepository().findById(discount.getID());
        }
        if(discountFpo == null) {
            discountFpo = new DiscountFpo();
        }
        // The id is never copied, so it stays as loaded, or as the new object's default.
        discountFpo.setName(discount.getName());
        discountFpo.setDescription(discount.getDescription());
        discountFpo.setAmount(discount.getAmount());
        discountFpo.setTypeId(discount.getTypeID());
        discountFpo.setPercentage(discount.getPercentage());
        discountFpo.setExpenseAsAccountId(discount.getExpenseAccountID());
        discountFpo.setIncomeAsAccountId(discount.getIncomeAccountID());
        discountFpo.setTaxableFlag(discount.isTaxable());
        discountFpo.setActiveFlag(discount.isActive());
        return discountFpo;
    }
	
	public static DiscountFpo getDiscount(String name)   {
        // Matches the name case-insensitively against cached discounts; being static, it needs no
        // bean instance.
        return CacheListType.DISCOUNT.getByPropertyIgnoreCase(name, DiscountFpo::getName);
	}
}
