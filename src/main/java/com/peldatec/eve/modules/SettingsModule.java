/*
 * Handles client calls for FOB points and integrated applications. FOB point lists are served from
 * the server-wide cache under CacheListType.FOB_POINT, which onInit fills from LogicSettings when
 * the cache is empty. Updates go through LogicCompany and deletes through LogicSettings. The
 * integrated-application handlers pass a list of names, and for updates a status, to
 * LogicSettings.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.accounts.LogicCompany;
import com.peldatec.eve.modules.logic.misc.LogicSettings;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.shipping.FobPointFpo;
import com.dortevia.sdk.constants.IntegratedApplicationStatusConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.List;
import java.util.Map;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class SettingsModule extends BaseModule {
    @Autowired
    private LogicCompany logicCompany;
    @Autowired
    private LogicSettings logicSettings;

    public SettingsModule() {
        this.setModuleDetails(Module.SETTINGS);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The cache is filled during start-up, so the list handlers below can read it without
        // loading it themselves.
        this.setupFobCache();
    }

    @ClientCalled(methodName = MethodConst.LIST_FOB_POINT)
    public EVEvent getFobPointCache(EVEvent request) {
        FBLogger.info("SetupModule.getFobPointCache");
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // The whole cached list is sent zipped under the literal key "FBD_WholeList";
        // getFobPointList sends the same data unzipped under FOB_POINT_LIST.
        response.addZip("FBD_WholeList", CacheListType.FOB_POINT.getList());
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_FOB_POINT_LIST)
    public EVEvent getFobPointList(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addList(KeyConst.FOB_POINT_LIST, CacheListType.FOB_POINT.getList());
        return response;
    }

    @ClientCalled(methodName = MethodConst.UPDATE_FOB_POINT)
    public EVEvent updateFobPoint(EVEvent request) {
        // The ID is read as an Integer through getIntValue, while deleteFobPoint reads a plain
        // int.
        Integer fobPointId = request.getIntValue(KeyConst.ID);
        String fobPointName = request.getString(KeyConst.FOB_POINT);
        boolean fobPointActive = request.getBoolean(KeyConst.ACTIVE_FLAG);

        this.logicCompany.updateFobPoint(fobPointId, fobPointName, fobPointActive);
        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.DELETE_FOB_POINT)
    public EVEvent deleteFobPoint(EVEvent request) {
        // For deletes the ID comes from the FOB_POINT key, whereas updateFobPoint takes the ID
        // from ID and the name from FOB_POINT.
        int fobPointId = request.getInt(KeyConst.FOB_POINT);

        try {
            this.logicSettings.deleteFobPoint(fobPointId);
        } catch (ConstraintViolationException e) {
            throw new ExceptionMainFree(CodeObjectConst.FOBPOINT, CodeErrorConst.DB_DEPENDENCIES, e, new Object[0]);
        } catch (DataIntegrityViolationException e) {
            FBLogger.error(e.getMessage(), e);
            return EVEventUtil.exceptionEvent(request, e);
        }

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_INTEGRATED_APPLICATIONS)
    public EVEvent getIntegratedApplications(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KeyConst.INTEGRATED_APP_SEARCH_LIST, this.logicSettings.getIntegratedApps());
        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_INTEGRATED_APPLICATION)
    public EVEvent deleteIntegratedApplication(EVEvent event) {
        // Every name in the list is passed in a single call.
        List<String> nameList = event.getList(KeyConst.INTEGRATED_APP_NAME_LIST, String.class);
        this.logicSettings.deleteIntegratedApps(nameList);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.UPDATE_INTEGRATED_APPLICATION)
    public EVEvent updateIntegratedApplication(EVEvent event) {
        // The status is deserialised from the event as an IntegratedApplicationStatusConst and
        // applied to every listed name.
        IntegratedApplicationStatusConst status = event.getObject(KeyConst.INTEGRATED_APP_STATUS, IntegratedApplicationStatusConst.class);
        List<String> nameList = event.getList(KeyConst.INTEGRATED_APP_NAME_LIST, String.class);
        this.logicSettings.updateStatus(nameList, status);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    // Fills the FOB point cache from the database only when it is still empty.
    private synchronized void setupFobCache() {
        // Entries are put into the returned map in place, so the map must be the cache itself.
        Map<Integer, FobPointFpo> serverCache = ServerCache.getServerCache(CacheListType.FOB_POINT);
        // A cache with any entry is left as it is; for example, a second onInit after loading
        // returns here and reads nothing from the database.
        if (!Util.isEmpty(serverCache)) {
            return;
        }

        // Keyed by FOB point ID; if two points share an ID, the later one overwrites the earlier.
        for (FobPointFpo fobPoint : this.logicSettings.getAllFobPoints()) {
            serverCache.put(fobPoint.getId(), fobPoint);
        }
    }

}
