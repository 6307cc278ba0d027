/*
 * Answers client requests about consignment locations. Each @ClientCalled handler reads keys from
 * the incoming event, hands the lookup or save to the injected LogicConsignment, and copies the
 * results into a response event built from the request. getDetails chains three lookups: the
 * location is fetched first, and its group id drives the group lookup. The list handler passes
 * filters and paging values straight through and returns the full match count with the page.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.inventory.LogicConsignment;
import com.peldatec.fb.util.SearchResults;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.inventory.ConsignmentSearch;
import com.dortevia.fbdata.setup.LocationFpo;
import com.dortevia.fbdata.setup.LocationGroupFpo;
import com.dortevia.fbo.orders.TransferOrder;
import com.jdc.components.DefaultTableRowArray;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class ConsignmentModule extends BaseModule {

    /**
     * getDetails expects the location id under this key. Its value is "lgID", so clients must send
     * that exact string.
     */
    public static final String KEY_LOC_ID = "lgID";
    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    public static final String KEY_LOCATION_GROUP = "locationGroup";
    public static final String KEY_LOCATION_RECORD = "locationRecord";
    public static final String KEY_INVENTORY = "inventory";
    public static final String KEY_TAG = "tag";

    @Autowired
    private LogicConsignment logicConsignment;

    public ConsignmentModule() {
        setModuleDetails(Module.CONSIGNMENT);
    }

    @ClientCalled(methodName = MethodConst.GET_CONSIGNMENT_DETAILS)
    public EVEvent getDetails(final EVEvent event) {
        // A request without the id gets an error event naming the missing key, and no lookup runs.
        if (!event.contains(KEY_LOC_ID)) {
            return EVEventUtil.exceptionEvent(event, 7, new String[]{KEY_LOC_ID});
        }
        int locId = event.getInt(KEY_LOC_ID);
        LocationFpo locationFpo = logicConsignment.getLocation(locId);
        // The group id comes from the fetched location record, so the location must be loaded
        // before the group or the inventory can be read.
        LocationGroupFpo locationGroup = logicConsignment.getLocationGroup(locationFpo.getLocationGroupId());
        List<DefaultTableRowArray> inventoryAtLocation = logicConsignment.getInventoryAtLocation(locationFpo);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KEY_LOCATION_RECORD, locationFpo);
        response.addList(KEY_INVENTORY, inventoryAtLocation);
        response.addObject(KEY_LOCATION_GROUP, locationGroup);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_CONSIGNMENT_LIST)
    public EVEvent getConsignmentList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        int locationGroupId;
        locationGroupId = event.getInt(KEY_LOCATION_GROUP);
        String locName = event.getString(KEY_NAME);
        String desc = event.getString("desc");
        String tagString = event.getString(KEY_TAG);

        // start and count are passed through unchanged as the paging window. RESULT_COUNT holds
        // the full match count rather than the page size, so the client can work out how many
        // pages remain.
        int start = event.getInt(KeyConst.START_INDEX);
        int count = event.getInt(KeyConst.RECORD_COUNT);
        SearchResults<ConsignmentSearch> results = logicConsignment.getConsignmentList(locationGroupId, locName, desc, tagString, start, count);
        response.add(KeyConst.RESULT_COUNT, results.getFullCount());
        response.addList(KeyConst.SEARCH_RESULTS, results.getList());
        return response;
    }

    @ClientCalled(methodName = MethodConst.CONSIGNMENT_SAVE_TO)
    public EVEvent saveXo(EVEvent event) {
        // The transfer order travels under the literal key "TO" in both directions. The response
        // carries the object returned by saveXo rather than the one received, so values set during
        // the save reach the client.
        final TransferOrder to = event.getObject("TO", TransferOrder.class);

        TransferOrder savedTo = logicConsignment.saveXo(to);

        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject("TO", savedTo);
        return response;
    }



}
