/*
 * Client-facing endpoints for saved data-export queries and related diagnostics: saving, fetching,
 * deleting and searching DataExportFpo records, running ad-hoc queries, listing database tables
 * and columns, and reading or sending server logs and the database. Each @ClientCalled method
 * pulls its inputs from the request event, hands the work to LogicDataExport, and returns a
 * MSG_RESPONSE event built from the request. One plain Spring request mapping at the root path
 * serves the index view.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.Notification;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.general.LogicDataExport;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FBResponse;
import com.dortevia.fbdata.general.DataExportFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbo.impl.dataexport.DataExportResult;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Service
@Controller
public class DataExportModule extends BaseModule {

    @Autowired
    private LogicDataExport logicDataExport;

    public DataExportModule() {
        setModuleDetails(Module.DATA_EXPORT);
    }

    /**
     * Answers the root path with the view named index.
     */
    @RequestMapping(value = "/")
    public ModelAndView base() {
        FBLogger.debug("Received runQuery request.");
        FBResponse fbResponse = new FBResponse();
        fbResponse.setSuccess(true);
        fbResponse.setMessage("Success");
        return new ModelAndView("index");
    }

    @ClientCalled(methodName = MethodConst.SAVE_DATA_EXPORT)
    public EVEvent saveDataExport(EVEvent event) {
        DataExportFpo dataExport = event.getObject(KeyConst.DATA_EXPORT, DataExportFpo.class);
        // The saved record, not the one from the request, is sent back so the client sees what the
        // save returned.
        dataExport = logicDataExport.saveDataExport(dataExport);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KeyConst.DATA_EXPORT, dataExport);
        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_DATA_EXPORT)
    public EVEvent deleteDataExport(EVEvent event) {
        // Deletes by the id in the request; the response carries no data, so success is shown only
        // by the absence of an exception.
        logicDataExport.deleteDataExport(event.getInt(KeyConst.ID));
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_DATA_EXPORT)
    public EVEvent getDataExport(EVEvent event) {
        DataExportFpo dataExport = logicDataExport.findDataExport(event.getInt(KeyConst.ID));
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KeyConst.DATA_EXPORT, dataExport);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_DATA_EXPORT_SEARCH_LIST)
    public EVEvent getSearchList(EVEvent event) {
        String name = event.getString(KeyConst.NAME);
        String description = event.getString(KeyConst.DESCRIPTION);
        // Only name and description filter the search; the results go under SEARCH_RESULTS.
        List<DataExportFpo> dataExportList = logicDataExport.getSearchList(name, description);
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KeyConst.SEARCH_RESULTS, dataExportList);
        return response;
    }

    @ClientCalled(methodName = MethodConst.RUN_DATA_EXPORT)
    public EVEvent runDataExport(EVEvent event) {
        String query = event.getString(KeyConst.DATA_EXPORT_QUERY);
        // The support flag picks the query path: true runs runSupportQuery and false runs
        // runQuery, and both results go under DATA_EXPORT_RESULTS.
        boolean supportLoggedIn = event.getBoolean(KeyConst.SUPPORT_LOGGED_IN);
        DataExportResult dataExportResult;
        if (supportLoggedIn) {
            dataExportResult = logicDataExport.runSupportQuery(query);
        } else {
            dataExportResult = logicDataExport.runQuery(query);
        }
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addObject(KeyConst.DATA_EXPORT_RESULTS, dataExportResult);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_DATA_EXPORT_SERVER_LOG)
    public EVEvent getServerLog(EVEvent event) {
        String serverLog = logicDataExport.getServerLog();
        String reportsLog = logicDataExport.getReportsLog();
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The server log and the reports log travel together in one response under separate keys.
        response.add(KeyConst.LOG_SERVER, serverLog);
        response.add(KeyConst.LOG_REPORTS, reportsLog);
        return response;
    }

    @ClientCalled(methodName = MethodConst.SEND_DATA_EXPORT_LOGS)
    public EVEvent sendLogs(EVEvent request) {
        String reason = request.getString(KeyConst.REASON);
        // Only the reason text is passed on; the response carries nothing back.
        logicDataExport.sendLogs(reason);
        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.SEND_DATA_EXPORT_DATABASE)
    public EVEvent sendDatabase(EVEvent request) {
        String reason = request.getString(KeyConst.REASON);
        // On failure the user is told through a single-user notification, and the exception is
        // then rethrown so the client's request still fails.
        try {
            logicDataExport.sendDatabase(reason);
        } catch (ExceptionMainFree e) {
            Notification notification = Notification.createMessageNotification("Unable to send database.", e.getMessage());
            // The user name comes from the USER cache entry for the current user id, and
            // notifySingleUser addresses the user by that name.
            SysUserFpo sysUser = CacheListType.USER.getFbData(getUserID());
            getEve().notifySingleUser(notification, sysUser.getUserName());
            throw e;
        }
        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_DATA_EXPORT_TABLE_LIST)
    public EVEvent getTableList(EVEvent request) {
        List<String> tableList = logicDataExport.getDatabaseTables();
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addList(KeyConst.TABLE_LIST, tableList);
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_DATA_EXPORT_TABLE_COLUMNS)
    public EVEvent getTableColumns(EVEvent request) {
        String tableName = request.getString(KeyConst.TableName);
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // Columns come back under DATA_EXPORT_RESULTS, the same key runDataExport uses.
        response.addObject(KeyConst.DATA_EXPORT_RESULTS, logicDataExport.getTableColumns(tableName));
        return response;
    }

    @ClientCalled(methodName = MethodConst.RUN_DATA_EXPORT_QUERY)
    public EVEvent runQuery(EVEvent request) {
        String query = request.getString(KeyConst.DATA_EXPORT_QUERY);
        // Both parameter forms are read up front, though only one is used below.
        List<Object> parametersList = request.getList(KeyConst.DATA_EXPORT_PARAMETERS_LIST, Object.class);
        Map<String, Object> parametersMap = request.getMap(KeyConst.DATA_EXPORT_PARAMETERS_MAP, String.class, Object.class);
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // Positional parameters win: a non-empty list, such as [5], runs the list form, while an
        // empty list falls back to the named map, even if that map is empty too.
        if (!Util.isEmpty(parametersList)) {
            response.addList(KeyConst.DATA_EXPORT_RESULTS, logicDataExport.runSqlQuery(query, parametersList));
        } else {
            response.addList(KeyConst.DATA_EXPORT_RESULTS, logicDataExport.runSqlQuery(query, parametersMap));
        }
        return response;
    }

}
