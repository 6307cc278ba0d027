/*
 * Spring-managed module that handles client calls on watch records. Each handler annotated with
 * ClientCalled reads its inputs from the request event by the key constants below, delegates the
 * work to the injected LogicMonitor, and answers with a response built by
 * EVEventUtil.createResponse with MSG_RESPONSE. Single-watch calls send back a WatchFpo under
 * KEY_WATCH_RECORD, while list calls send back Watch lists under KeyConst.WATCH_LIST. The
 * user-scoped calls take the user from getUserID rather than from the event.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.monitor.Watch;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.inventory.LogicMonitor;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.inventory.WatchFpo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class MonitorModule extends BaseModule {

    /////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////
    public static final String KEY_WATCH_ID = "watchRecordID";
    /**
     * Request and response keys, so clients must use these exact strings.
     */
    public static final String KEY_WATCH_RECORD = "watchRecord";
    public static final String KEY_USER_ID = "userID";
    public static final String KEY_WATCH_ID_LIST = "watchIdList";
    public static final String KEY_AUTO_CREATE_TYPE = "autoCreateType";
    public static final String KEY_DELETE_ALL_FLAG = "deleteAllFlag";
    public static final String KEY_WATCH_TYPE = "watchSumType";
    public static final String KEY_LOCATION_GROUP_ID = "locationGroupID";

    public static final int ACTYPE_ALERT = 0;
    public static final int ACTYPE_CRITICAL = 1;
    public static final int ACTYPE_ALL = 2;

    /**
     * Filled by Spring field injection, so an instance built with plain new has a null logic
     * object and every handler would fail.
     */
    @Autowired
    private LogicMonitor logicMonitor;

    public MonitorModule() {
        setModuleDetails(Module.MONITOR);
    }

    @ClientCalled(methodName = MethodConst.GET_WATCH)
    public EVEvent getWatch(EVEvent event) {
        // Unboxing the cast value throws NullPointerException if the key is absent.
        int id = (Integer) event.get(KEY_WATCH_ID);

        WatchFpo watchFpo = logicMonitor.getWatch(id);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KEY_WATCH_RECORD, watchFpo);

        // Each quantity entry is added as its own top-level key beside the record, so its keys
        // share the response with KEY_WATCH_RECORD.
        Map<String, Object> qtyInfo = logicMonitor.getQtyInfo(watchFpo);
        for (Map.Entry<String, Object> entry : qtyInfo.entrySet()) {
            response.addKeyObject(entry.getKey(), entry.getValue());
        }

        return response;
    }

    @ClientCalled(methodName = MethodConst.SAVE_WATCH)
    public EVEvent saveWatch(EVEvent event) {
        WatchFpo watchToSave = event.getObject(KEY_WATCH_RECORD, WatchFpo.class);

        // The response carries the record returned by saveWatch, not the one the client submitted.
        WatchFpo watchFpo = logicMonitor.saveWatch(watchToSave);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KEY_WATCH_RECORD, watchFpo);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_WATCHES)
    public EVEvent getWatches(EVEvent event) {
        // The list is scoped to the current user, and the request event supplies no input.
        List<Watch> watches = logicMonitor.getWatches(getUserID());

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KeyConst.WATCH_LIST, watches);
        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_WATCHES)
    public EVEvent deleteWatches(EVEvent event) {
        // The cast fails with ClassCastException if the stored list is not an ArrayList, and
        // element types are only checked when read.
        List<Integer> watchIdList = (ArrayList<Integer>) event.getObject(KEY_WATCH_ID_LIST);

        logicMonitor.deleteWatches(watchIdList);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.DELETE_ALL_WATCHES)
    public EVEvent deleteAllWatches(EVEvent event) {
        // Takes no user or filter from the event.
        logicMonitor.deleteAllWatches();

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.AUTO_CREATE_WATCHES)
    public EVEvent autoCreateWatches(EVEvent event) {
        int autoCreateType = event.getInt(KEY_AUTO_CREATE_TYPE);
        boolean deleteFlag = event.getBoolean(KEY_DELETE_ALL_FLAG);
        int type = event.getInt(KEY_WATCH_TYPE);
        int locationGroupId = event.getInt(KEY_LOCATION_GROUP_ID);

        // The arguments are passed with the location group before the watch type, which is not the
        // order they are read in above.
        List<Watch> watchList = logicMonitor.autoCreateWatches(getUserID(), autoCreateType, deleteFlag, locationGroupId, type);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KeyConst.WATCH_LIST, watchList);
        return response;
    }

}
