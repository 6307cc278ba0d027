/*
 * Client-facing endpoints for discounts: fetching one as a DiscountFpo or as the SDK Discount
 * object, listing, saving and deleting, all through LogicDiscount. A server cache of DiscountFpo
 * keyed by id is filled at start-up from the discount repository and updated on each save.
 * listDiscountBigRefresh rebuilds it, and the whole-list call sends the zipped list for that cache
 * type.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.sales.LogicDiscount;
import com.peldatec.util.Util;
import com.dortevia.fbdata.sales.DiscountFpo;
import com.dortevia.fbo.Discount;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class DiscountModule extends BaseModule {

    /**
     * Clients must use these event keys exactly as written; getDiscount and saveDiscount share
     * KEY_DISCOUNT_RECORD for input and output.
     */
    public static final String KEY_DISCOUNT_ID = "keyDiscountID";
    public static final String KEY_DISCOUNT_RECORD = "keyDiscountRecord";
    public static final String KEY_DISCOUNT = "keyDiscount";
    public static final String KEY_ALL_DISCOUNTS = "keyAllDiscounts";
    public static final String KEY_SHOW_ALL = "keyShowAll";

    @Autowired
    private LogicDiscount logicDiscount;

    public DiscountModule() {
        setModuleDetails(Module.DISCOUNT);
    }

    @Override
    public void onInit() {
        super.onInit();
        setupCache();
    }

    @ClientCalled(methodName = MethodConst.LIST_DISCOUNT)
    public EVEvent getListDiscount(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        response.addZip("FBD_WholeList", CacheListType.DISCOUNT.getList());
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_DISCOUNT)
    public EVEvent getDiscount(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        int id = event.getInt(KEY_DISCOUNT_ID);
        DiscountFpo discountFpo = logicDiscount.getDiscount(id);
        // A missing discount leaves the key out instead of adding null, so the client checks for
        // the key to detect not found.
        if (discountFpo != null) {
            response.addObject(KEY_DISCOUNT_RECORD, discountFpo);
        }
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_DISCOUNT_OBJECT)
    public EVEvent getDiscountObject(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        int discountId = event.getInt(KEY_DISCOUNT_ID);
        Discount discount = logicDiscount.getSDKDiscount(discountId);
        response.addObject(KEY_DISCOUNT, discount);
        return response;
    }

    @ClientCalled(methodName = MethodConst.DISCOUNT_GET_ALL)
    public EVEvent getAllDiscounts(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // showAll is passed straight to getAllDiscounts, which decides what it filters.
        boolean showAll = event.getBoolean(KEY_SHOW_ALL);
        List<DiscountFpo> discounts = logicDiscount.getAllDiscounts(showAll);
        response.addList(KEY_ALL_DISCOUNTS, discounts);
        return response;
    }

    @ClientCalled(methodName = MethodConst.DISCOUNT_DELETE)
    public EVEvent deleteDiscount(EVEvent event) {
        // The response is created before the delete, but a failing delete still throws and no
        // response is returned.
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        int id = event.getInt(KEY_DISCOUNT_ID);
        logicDiscount.deleteDiscount(id);
        return response;
    }

    @ClientCalled(methodName = MethodConst.DISCOUNT_SAVE)
    public EVEvent saveDiscount(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        DiscountFpo discountFpo = event.getObject(KEY_DISCOUNT_RECORD, DiscountFpo.class);
        DiscountFpo savedDiscount = logicDiscount.saveDiscount(discountFpo);
        response.addObject(KEY_DISCOUNT_RECORD, savedDiscount);
        // The saved copy, not the request's, goes into the cache, so the cache holds whatever the
        // save returned.
        ServerCache.addCacheObject(CacheListType.DISCOUNT, savedDiscount);
        return response;
    }

    /**
     * Only fills an empty cache; once any entry exists it returns at once, which is why a rebuild
     * must clear the cache first.
     */
    private synchronized void setupCache() {
        Map<Integer, DiscountFpo> serverCache = ServerCache.getServerCache(CacheListType.DISCOUNT);
        if (!Util.isEmpty(serverCache)) {
            return;
        }
        for (DiscountFpo discount : getDiscountRepository().findAll()) {
            serverCache.put(discount.getId(), discount);
        }
    }

    public void listDiscountBigRefresh() {
        // The order matters: clearing first makes setupCache reload every record, and refreshCache
        // runs only after the cache is full again.
        ServerCache.clearServerCache(CacheListType.DISCOUNT);
        setupCache();
        ServerCache.refreshCache(CacheListType.DISCOUNT);
    }

}
