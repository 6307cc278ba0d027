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
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service holding discount persistence rules: name uniqueness on save and a no-use check before
 * delete.
 */
@Service
public class LogicDiscount extends ImplController {

    /**
     * Resolves SDK Discount objects for getSDKDiscount, which returns them without going through
     * the repository mapping in this class.
     */
    @Autowired private ObjectManager objectManager;

    /*
     * Discounts
     */
    @FbNewTransactional
    public void saveDiscount(Discount discount) {
        DiscountFpo discountFpo = objectToFPO(discount);
        getDiscountRepository().save(discountFpo);
    }

    /**
     * Rejects null input, then saves only when no other discount holds the name; the saved row is
     * re-read so callers get the stored state rather than the passed instance.
     */
    @FbTransactional
    public DiscountFpo saveDiscount(DiscountFpo discountFpo) {
        if (discountFpo == null) {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_NULL);
        }
        // Check for the Discount name uniqueness
        if (getDiscountRepository().isNameUnique(discountFpo.getId(),
                discountFpo.getName())) {
            discountFpo = getDiscountRepository().save(discountFpo);
            return getDiscount(discountFpo.getId());
        } else {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_DUPLICATE);
        }
    }
    @FbTransactional
    public void deleteDiscount(int discountId) {
        // Ids of zero or below are treated as not found without a database lookup.
        if (discountId <= 0) {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_UNABLE_TO_FIND);
        }
        DiscountFpo discountFpo = getDiscount(discountId);
        if (discountFpo == null) {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_UNABLE_TO_FIND);
        }

        // Deletion is allowed only when no sales order item references the discount; otherwise
        // DB_DEPENDENCIES is thrown and nothing is removed.
        int dependencies = getSoItemRepository().checkDiscountDeleteDependenciesOnSoItem(discountId);
        if (dependencies == 0) {
            getDiscountRepository().delete(discountFpo);
            // The cache entry is dropped after the row delete so later cache lookups stop
            // returning the removed discount.
            ServerCache.removeCacheObject(CacheListType.DISCOUNT, discountId);
        } else {
            throw new ExceptionMainFree(CodeObjectConst.DISCOUNT, CodeErrorConst.DB_DEPENDENCIES);
        }
    }

    @FbReadOnlyTransactional
    public List<DiscountFpo> getAllDiscounts(boolean showAll) {
        // With showAll false, only discounts whose active flag is set are returned, in repository
        // order.
        List<DiscountFpo> all = getDiscountRepository().findAll();
        // optionally filter out non active discounts
        if(showAll){
            return all;
        } else {
            List<DiscountFpo> actives = new ArrayList<>();
            for (DiscountFpo discountFpo : all) {
                if (discountFpo.getActiveFlag())
                    actives.add(discountFpo);
            }
            return actives;
        }
    }

    /**
     * getSDKDiscount returns a discount as an SDK object for the
     * given id.
     *
     * @param discountId the id of the discount to retrieve
     * @return a SDK Discount object
     */
    @FbReadOnlyTransactional
    public Discount getSDKDiscount(int discountId) {
        return objectManager.getDiscount(discountId);
    }


    /**
     * getDiscount returns the discount FPO for the given id.
     *
     * @param id the id of the discount to retrieve
     * @return the DiscountFpo object
     */
    @FbReadOnlyTransactional
    public DiscountFpo getDiscount(int id) {
        return getDiscountRepository().findById(id);
    }

    /*
     *  objectToFPO copies the fields of the given Discount object into a FPO object.
     *
     * @param discount  the associated Discount object
     *
     * @return  the existing FPO object for the discount id, or a new one
     */

    protected DiscountFpo objectToFPO(Discount discount) {
        // An id above zero loads the existing row so the copy updates it; an unknown or
        // non-positive id yields a new, unsaved FPO.
        DiscountFpo discountFpo = null;

        if (discount.getID() > 0) {
            discountFpo = getDiscountRepository().findById(discount.getID());
        }
        if (discountFpo == null) {
            discountFpo = new DiscountFpo();
        }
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

    /**
     * Looks up by name in the discount cache, ignoring case, without touching the database.
     */
    public static DiscountFpo getDiscount(String name) {
        return CacheListType.DISCOUNT.getByPropertyIgnoreCase(name, DiscountFpo::getName);
    }
}
