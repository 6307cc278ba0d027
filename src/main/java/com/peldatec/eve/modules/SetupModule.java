/*
 * Serves client requests that read and change FOB points and integrated applications, using the
 * repository accessors inherited from BaseModule. FOB points are held in a static map keyed by id,
 * which getListFobPoints loads from the repository on first use. Updates and deletes write to the
 * database first, then adjust that map and broadcast a cache record so other listeners stay in
 * step. onInit fills the cache at startup and onShutdown drops it. Integrated applications are not
 * cached: each request reads or writes the repository by name.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.repository.FBDataCacheImpl;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.accounts.LogicCompany;
import com.peldatec.eve.modules.logic.misc.LogicSettings;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.general.IntegratedAppFPO;
import com.dortevia.fbdata.general.IntegratedAppSearch;
import com.dortevia.fbdata.general.IntegratedAppSearchImpl;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.sdk.constants.AccessRightsConst;
import com.dortevia.sdk.constants.CacheListTypeConst;
import com.dortevia.sdk.constants.IntegratedApplicationStatusConst;
import com.dortevia.util.annotation.ClientCalled;
import com.dortevia.util.annotation.OnServerStop;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;

/**
 * Module for setup data: FOB points and integrated applications.
 */
@Service
public class SetupModule extends BaseModule {


    public static final String MODULE_NAME = "Setup";

    /**
     * The view right is the module name joined to the string of AccessRightsConst.VIEW.
     */
    public static final String ACCESS_VIEW = MODULE_NAME + AccessRightsConst.VIEW.getRight();

    public static final String ACCESS_EDIT_EMAIL = MODULE_NAME + "-Edit Email";
    public static final String ACCESS_EDIT_FOB_POINT = MODULE_NAME + "-Edit FOB Point";
    public static final String ACCESS_EDIT_SHIPPING_TERMS = MODULE_NAME + "-Edit Shipping Terms";
    public static final String ACCESS_EDIT_INTEGRATED_APPS = MODULE_NAME + "-Edit Integrated Apps";
    public static final String ACCESS_EDIT_PAYMENT_METHOD = MODULE_NAME + "-Edit Payment Methods";
    public static final String ACCESS_SEND_DB = MODULE_NAME + "-Send DB";


    public static final String METHOD_GET_FOB_POINT_CACHE = "getFobPointCache";
    public static final String METHOD_GET_FOB_POINT_LIST = "getFobPointList";
    public static final String METHOD_UPDATE_FOB_POINT = "updateFobPoint";
    public static final String METHOD_DELETE_FOB_POINT = "deleteFobPoint";

    public static final String METHOD_GET_INTEGRATED_APPLICATIONS = "getIntegratedApplications";
    public static final String METHOD_DELETE_INTEGRATED_APPLICATION = "deleteIntegratedApplication";
    public static final String METHOD_UPDATE_INTEGRATED_APPLICATION = "updateIntegratedApplication";

    private static final Logger LOGGER = FBLogger.getLogger(SetupModule.class);

    /**
     * getAccessList returns this same array, so it is the set of rights registered for the module.
     */
    private static String[] ACCESS_KEY_LIST = {
            ACCESS_VIEW,
            ACCESS_EDIT_EMAIL,
            ACCESS_EDIT_SHIPPING_TERMS,
            ACCESS_EDIT_FOB_POINT,
            ACCESS_EDIT_PAYMENT_METHOD,
            ACCESS_EDIT_INTEGRATED_APPS,
            ACCESS_SEND_DB
    };

    @Autowired
    private LogicCompany companyLogic;

    @Autowired
    private LogicSettings logicSettings;

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public String[] getAccessList() {
        return ACCESS_KEY_LIST;
    }

    @Override
    public void onInit() {
        super.onInit();
        // The static getFobPoint lookups read listFobPointData without loading it, so filling it
        // here makes them usable once the module is initialised.
        getListFobPoints();
    }

    public LogicCompany getCompanyLogic() {
        return companyLogic;
    }

    @OnServerStop
    public static void onShutdown() {
        // Drops the static cache at server stop; a later getListFobPoints call reloads it from the
        // repository.
        listFobPointData = null;
    }

    @ClientCalled(METHOD_GET_FOB_POINT_CACHE)
    public EVEvent getFobPointCache(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

        // Sends the whole list zipped under "FBD_WholeList", while getFobPointList sends the same
        // list unzipped under FOB_POINT_LIST.
        response.addZip("FBD_WholeList", getListFobPoints());

        return response;
    }

    @ClientCalled(METHOD_GET_FOB_POINT_LIST)
    public EVEvent getFobPointList(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

        response.addList(KeyConst.FOB_POINT_LIST, getListFobPoints());

        return response;
    }

    @ClientCalled(METHOD_UPDATE_FOB_POINT)
    public EVEvent updateFobPoint(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

        Integer fobPointId = request.getIntValue(KeyConst.ID);
        String fobPointName = request.getString(KeyConst.FOB_POINT);
        boolean fobPointActive = request.getBoolean(KeyConst.ACTIVE_FLAG);

        getCompanyLogic().updateFobPoint(fobPointId, fobPointName, fobPointActive);
        // The cache is dropped and rebuilt rather than patched, because updateFobPoint returns
        // nothing here that could be put into the map; the rebuilt list is what gets broadcast.
        listFobPointBigRefresh();

        return response;
    }

    @ClientCalled(METHOD_DELETE_FOB_POINT)
    public EVEvent deleteFobPoint(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

        // The id comes from the FOB_POINT key, not the ID key that updateFobPoint reads.
        int fobPointId = request.getInt(KeyConst.FOB_POINT);

        // The cache entry is removed only if the delete succeeds. A Hibernate constraint
        // violation, meaning dependent rows exist, is rethrown as a DB_DEPENDENCIES error. A
        // Spring integrity violation is logged instead and returned to the client as an exception
        // event.
        try {
            getFobPointRepository().delete(fobPointId);
            listFobPointDelete(fobPointId);
        } catch (ConstraintViolationException e) {
            throw new ExceptionMainFree(CodeObjectConst.FOBPOINT, CodeErrorConst.DB_DEPENDENCIES, e);
        }catch (DataIntegrityViolationException e) {
            response = EVEventUtil.exceptionEvent(request, e);
            LOGGER.log(Level.ERROR, e.getMessage(), e);
        }

        return response;
    }

    @ClientCalled(METHOD_GET_INTEGRATED_APPLICATIONS)
    public EVEvent getIntegratedApplications(EVEvent event){
        EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
        List<IntegratedAppSearch> returnList = logicSettings.getIntegratedApps();

        result.addList(KeyConst.INTEGRATED_APP_SEARCH_LIST, returnList);
        return result;
    }

    @ClientCalled(METHOD_DELETE_INTEGRATED_APPLICATION)
    public EVEvent deleteIntegratedApplication(EVEvent event){
        EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
        List<String> nameList = event.getList(KeyConst.INTEGRATED_APP_NAME_LIST, String.class);

        // Each name is looked up and deleted separately, so a failure partway through leaves the
        // earlier deletes in place.
        for(String name : nameList){
            getIntegratedAppRepository().delete(getIntegratedAppRepository().findByName(name));
        }

        return result;
    }

    @ClientCalled(METHOD_UPDATE_INTEGRATED_APPLICATION)
    public EVEvent updateIntegratedApplication(EVEvent event){
        EVEvent result = EVEventUtil.createResponse(event, MSG_RESPONSE);
        IntegratedApplicationStatusConst status = event.getObject(KeyConst.INTEGRATED_APP_STATUS, IntegratedApplicationStatusConst.class);
        List<String> nameList = event.getList(KeyConst.INTEGRATED_APP_NAME_LIST, String.class);

        IntegratedAppFPO integratedApp;

        // Every named application receives the same status id, and each one is saved as soon as it
        // is changed.
        for(String name : nameList){
            integratedApp = getIntegratedAppRepository().findByName(name);
            integratedApp.setStatusId(status.getId());
            getIntegratedAppRepository().save(integratedApp);
        }

        return result;
    }


    // Cached FOB points keyed by id; filled lazily by getListFobPoints()
    private static Map<Integer, FobPointFpo> listFobPointData;

    /**
     * Returns null for an unknown id; the map must already be loaded.
     */
    public static FobPointFpo getFobPoint(int fobPointId){
        return listFobPointData.get(fobPointId);
    }

    /**
     * Scans the map for a name match that ignores case, returning the first hit in HashMap
     * iteration order. A null or empty name returns null without scanning.
     */
    public static FobPointFpo getFobPoint(String shipName) {
        if (Util.isEmpty(shipName))
            return null;
        for (Map.Entry<Integer, FobPointFpo> fobPoint : listFobPointData.entrySet())
            if (shipName.equalsIgnoreCase(fobPoint.getValue().getName()))
                return fobPoint.getValue();
        return null;
    }

    /**
     * Nulling the map makes the getListFobPoints call inside the broadcast argument reload it from
     * the repository. The freshly loaded list is then sent as a refresh record.
     */
    public void listFobPointBigRefresh(){
        listFobPointData = null;
        getBroadcaster().broadcastEvent(
                FBDataCacheImpl.recordBroadcastRefresh(
                        getBroadcaster().getServerName(), CacheListTypeConst.FOB_POINT, getListFobPoints()));
    }

    /**
     * Only the id travels in the delete record, so receivers drop their entry by id.
     */
    public void listFobPointDelete(int fobPointId){
        listFobPointData.remove(fobPointId);
        getBroadcaster().broadcastEvent(
                FBDataCacheImpl.recordBroadcastDelete(
                        getBroadcaster().getServerName(), CacheListTypeConst.FOB_POINT, fobPointId));
    }

    /**
     * put replaces an entry with the same id or adds a new one, and the full object is broadcast.
     * For example, a changed point with id 7 overwrites key 7.
     */
    public void listFobPointUpdate(FobPointFpo changedData){
        listFobPointData.put(changedData.getId(), changedData);
        getBroadcaster().broadcastEvent(
                FBDataCacheImpl.recordBroadcastUpdate(
                        getBroadcaster().getServerName(), CacheListTypeConst.FOB_POINT, changedData));
    }

    /**
     * Synchronized on this instance, so two first calls cannot both build the map. The map is
     * loaded only while listFobPointData is null. The result is a new ArrayList of the values, so
     * changing the list does not change the cache. Its order is whatever order the HashMap yields.
     */
    public synchronized List<FobPointFpo> getListFobPoints(){
        if(listFobPointData == null) {
            listFobPointData = new HashMap<>();

            for(FobPointFpo fobPoint : getFobPointRepository().findAll()){
                listFobPointData.put(fobPoint.getId(), fobPoint);
            }
        }

        return new ArrayList<>(listFobPointData.values());
    }

}
