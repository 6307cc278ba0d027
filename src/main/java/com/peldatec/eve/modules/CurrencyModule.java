/*
 * Serves currency setup requests and keeps the shared server-side currency cache. On init it fills
 * the cache from the logic layer if the cache is empty, then sets Money's locale from the home
 * currency. The whole-list handler sends the cached list zipped, while save, delete, find and
 * search go to LogicCurrency. listCurrencyBigRefresh rebuilds the cache by clearing, refilling and
 * then refreshing it, in that order.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.util.UtilCurrency;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.setup.LogicCurrency;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Money;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.CurrencyFpo;
import com.dortevia.util.logging.FBLogger;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class CurrencyModule extends BaseModule {

    @Autowired
    private LogicCurrency logicCurrency;

    public CurrencyModule() {
        setModuleDetails(Module.CURRENCY);
    }

    @Override
    public void onInit() {
        setupCache();
        // Money's locale follows the home currency symbol's locale, so amounts formatted after
        // init use it. It is set only here, at init.
        Money.setLocale(UtilCurrency.getHomeCurrencySymbolConst().getLocale());
    }

    @ClientCalled(methodName = MethodConst.LIST_CURRENCY)
    public EVEvent getListCurrency(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
        FBLogger.info("CurrencyModule.getListCurrency");
        // The whole list comes from CacheListType rather than from LogicCurrency, so this handler
        // runs no search of its own.
        response.addZip("FBD_WholeList", CacheListType.CURRENCY.getList());
        return response;
    }
    @ClientCalled(methodName = MethodConst.SAVE_CURRENCY)
    public EVEvent saveCurrency(EVEvent event){
        CurrencyFpo currency = event.getObject(KeyConst.CURRENCY, CurrencyFpo.class);
        currency = logicCurrency.saveCurrency(currency);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KeyConst.CURRENCY, currency);
        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_CURRENCY)
    public EVEvent deleteCurrency(EVEvent event){
        // Only the id is sent. The response carries no data, so the client must refetch to see the
        // change.
        logicCurrency.deleteCurrency(event.getInt(KeyConst.ID));
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_CURRENCY)
    public EVEvent getCurrencyDetails(EVEvent event){
        CurrencyFpo currency = logicCurrency.findCurrency(event.getInt(KeyConst.ID));
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KeyConst.CURRENCY, currency);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_CURRENCY_SEARCH_LIST)
    public EVEvent getSearchList(EVEvent event){
        String nameFilter = event.getString(KeyConst.CURRENCY_NAME);
        String codeFilter = event.getString(KeyConst.CURRENCY_CODE);
        // The active filter is read as an int and passed as-is to the search, along with the name
        // and code filters.
        int activeFilter = event.getInt(KeyConst.CURRENCY_ACTIVE);

        List<CurrencyFpo> currencyList = logicCurrency.getSearchList(nameFilter, codeFilter, activeFilter);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KeyConst.SEARCH_RESULTS, currencyList);
        return response;
    }

    /**
     * Synchronized so two callers cannot fill the cache at once. It loads only when the cache is
     * empty, so calling it on a filled cache does nothing. Entries are keyed by currency id, so a
     * repeated id keeps the last currency read.
     */
    private synchronized void setupCache() {
        Map<Integer, CurrencyFpo> serverCache = ServerCache.getServerCache(CacheListType.CURRENCY);
        if (Util.isEmpty(serverCache)) {
            List<CurrencyFpo> allCurrencies = logicCurrency.getAllCurrencies();

            for(CurrencyFpo currency : allCurrencies){
                serverCache.put(currency.getId(), currency);
            }
        }
    }

    public void listCurrencyBigRefresh() {
        // Clearing comes first because setupCache skips reloading whenever the cache is non-empty.
        // Without the clear, stale entries would stay. refreshCache runs only after the map is
        // refilled.
        ServerCache.clearServerCache(CacheListType.CURRENCY);
        setupCache();
        ServerCache.refreshCache(CacheListType.CURRENCY);

    }

    /**
     * @return true if multi currency is enabled.
     */
    public static boolean isMultiCurrency() {
        return UtilCurrency.isMultiCurrency();
    }

}
