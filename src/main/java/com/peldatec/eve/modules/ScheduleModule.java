/*
 * Handles client calls for schedules: reading, saving, running and deleting them, and viewing or
 * reordering their run queue. Each handler reads keys from the incoming EVEvent, passes them to
 * the injected LogicSchedule, and wraps any result in a response built by
 * EVEventUtil.createResponse. The queue and running task are read through static LogicSchedule
 * accessors, so that state belongs to LogicSchedule, not to this instance. onInit starts
 * LogicSchedule after the base setup, and the static onShutdown stops it when the server stops.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.general.LogicDataExport;
import com.peldatec.eve.modules.logic.integration.LogicPlugins;
import com.peldatec.eve.modules.logic.schedule.LogicSchedule;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.reports.ReportParameterFpo;
import com.dortevia.fbdata.setup.FbScheduleFpo;
import com.dortevia.fbdata.setup.FbScheduleHistoryFpo;
import com.dortevia.util.annotation.OnServerStop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class ScheduleModule extends BaseModule {
    @Autowired
    private RequestProcessorModule requestProcessorModule;
    @Autowired
    private PluginModule pluginModule;
    @Autowired
    private LogicDataExport logicDataExport;
    @Autowired
    private LogicSchedule logicSchedule;
    @Autowired
    private LogicPlugins logicPlugins;

    public ScheduleModule() {
        // Sets the SCHEDULE module identity in the constructor, before Spring injects the fields,
        // so no autowired member can be used here.
        this.setModuleDetails(Module.SCHEDULE);
    }

    /**
     * Exposes an injected collaborator to callers outside this class; none of these getters is
     * called within it.
     */
    public RequestProcessorModule getRequestProcessorModule() {
        return this.requestProcessorModule;
    }

    public PluginModule getPluginModule() {
        return this.pluginModule;
    }

    public LogicDataExport getLogicDataExport() {
        return this.logicDataExport;
    }

    public LogicPlugins getLogicPlugins() {
        return this.logicPlugins;
    }

    @Override
    public void onInit() {
        // Base initialisation runs first; LogicSchedule.init follows once the autowired fields are
        // set.
        super.onInit();
        this.logicSchedule.init();
    }

    @ClientCalled(methodName = MethodConst.RUN_FBSCHEDULE_EVENT)
    public EVEvent runFBScheduleEvent(EVEvent event) {
        // Delegates to runNext and returns no event, so this call gives the client no response
        // object.
        this.logicSchedule.runNext();
        return null;
    }

    @ClientCalled(methodName = MethodConst.GET_SCHEDULE_DETAILS)
    public EVEvent getSchedule(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);

        // The ID is checked first, so a request carrying both an ID and a name is looked up by ID
        // and the name is ignored.
        if (event.contains(KeyConst.SCHEDULE_ID)) {
            // The returned map holds both the history list and the schedule, under the same keys
            // the response uses.
            Map<KeyConst, Object> data = this.logicSchedule.getSchedule(event.getInt(KeyConst.SCHEDULE_ID));
            response.addObject(KeyConst.SCHEDULE_HISTORY_LIST, (ArrayList<FbScheduleHistoryFpo>) data.get(KeyConst.SCHEDULE_HISTORY_LIST));
            response.addObject(KeyConst.SCHEDULE, (FbScheduleFpo) data.get(KeyConst.SCHEDULE));
        } else if (event.contains(KeyConst.SCHEDULE_NAME)) {
            FbScheduleFpo schedule = this.logicSchedule.getScheduleByName(event.getString(KeyConst.SCHEDULE_NAME));
            response.addObject(KeyConst.SCHEDULE, schedule);
        } else {
            // Neither key was sent; the error names only SCHEDULE_ID, although a name would also
            // have been accepted.
            return EVEventUtil.exceptionEvent(event, 7, new String[]{KeyConst.SCHEDULE_ID.getString()});
        }
        return response;
    }

    @ClientCalled(methodName = MethodConst.SAVE_SCHEDULE)
    public EVEvent saveSchedule(EVEvent event) {

        // SCHEDULE is the only key this handler checks for; the parameters and history are read
        // without a check.
        if (!event.contains(KeyConst.SCHEDULE)) {
            return EVEventUtil.exceptionEvent(event, 7, new String[]{KeyConst.SCHEDULE.getString()});
        }
        FbScheduleFpo schedule = event.getObject(KeyConst.SCHEDULE, FbScheduleFpo.class);
        List<ReportParameterFpo> reportParameters = event.getList(KeyConst.REPORT_PARAMETERS, ReportParameterFpo.class);
        FbScheduleHistoryFpo history = event.getObject(KeyConst.SCHEDULE_HISTORY, FbScheduleHistoryFpo.class);
        // The schedule, its report parameters and its history are saved together in one
        // LogicSchedule call.
        this.logicSchedule.saveSchedule(schedule, reportParameters, history);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.GET_SCHEDULED_TASK_LIST)
    public EVEvent getScheduledTaskList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KeyConst.SCHEDULE_LIST, this.logicSchedule.getFbScheduleFpoList());
        return response;
    }

    @ClientCalled(methodName = MethodConst.GET_SCHEDULE_QUEUE_LIST)
    public EVEvent getQueueList(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // This handler calls refreshQueueList on the instance, whereas getQueueResponse reads the
        // static getQueueList.
        response.addList(KeyConst.SCHEDULE_QUEUE, this.logicSchedule.refreshQueueList());
        response.addObject(KeyConst.SCHEDULE_RUNNING_TASK, LogicSchedule.getRunningTask());
        return response;
    }

    @ClientCalled(methodName = MethodConst.DELETE_SCHEDULE_QUEUE_ITEM)
    public EVEvent deleteQueueItem(EVEvent event) {
        // SCHEDULE_ID is read without a contains check, unlike the lookups in getSchedule and
        // runFBSchedule.
        this.logicSchedule.deleteQueueItem(event.getInt(KeyConst.SCHEDULE_ID));
        return getQueueResponse(event);
    }

    @ClientCalled(methodName = MethodConst.MOVE_SCHEDULE_QUEUE_ITEM)
    public EVEvent moveQueueItem(EVEvent event) {
        int selectedScheduleId = event.getInt(KeyConst.SCHEDULE_ID);
        // The flag chooses the direction: true moves the item up the queue, false moves it down.
        boolean isUp = event.getBoolean(KeyConst.SCHEDULE_QUEUE_IS_MOVE_UP);
        this.logicSchedule.moveQueueItem(selectedScheduleId, isUp);
        return getQueueResponse(event);
    }

    @ClientCalled(methodName = MethodConst.RUN_FBSCHEDULE)
    public EVEvent runFBSchedule(EVEvent event) {
        FbScheduleFpo schedule;
        // Uses the same ID-before-name order as getSchedule.
        if (event.contains(KeyConst.SCHEDULE_ID)) {
            schedule = this.logicSchedule.getScheduleById(event.getInt(KeyConst.SCHEDULE_ID));
        } else if (event.contains(KeyConst.SCHEDULE_NAME)) {
            schedule = this.logicSchedule.getScheduleByName(event.getString(KeyConst.SCHEDULE_NAME));
        } else {
            return EVEventUtil.exceptionEvent(event, 7, new String[]{KeyConst.SCHEDULE_ID.getString()});
        }

        // The response carries no result from the run, only an acknowledgement.
        this.logicSchedule.runFbSchedule(schedule);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.DELETE_SCHEDULE)
    public EVEvent deleteSchedule(EVEvent event) {
        int scheduleId;
        if (event.contains(KeyConst.SCHEDULE_ID)) {
            scheduleId = event.getInt(KeyConst.SCHEDULE_ID);
        } else if (event.contains(KeyConst.SCHEDULE_NAME)) {
            FbScheduleFpo fbSchedule = this.logicSchedule.getScheduleByName(event.getString(KeyConst.SCHEDULE_NAME));
            // A name that matches no schedule is reported as an error naming SCHEDULE_NAME, and
            // nothing is deleted.
            if (fbSchedule == null) {
                return EVEventUtil.exceptionEvent(event, 7, new String[]{KeyConst.SCHEDULE_NAME.getString()});
            }
            scheduleId = fbSchedule.getId();
        } else {
            return EVEventUtil.exceptionEvent(event, 7, new String[]{KeyConst.SCHEDULE_ID.getString()});
        }

        this.logicSchedule.deleteSchedule(scheduleId);
        // Like the queue edits, this replies with the current queue and the running task.
        return getQueueResponse(event);
    }

    @ClientCalled(methodName = MethodConst.FIND_SCHEDULED_REPORT)
    public EVEvent findScheduledReport(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // REPORT_ID is required; the reply lists every schedule that findScheduledReport returns
        // for that report.
        int reportId = request.getInt(KeyConst.REPORT_ID);
        List<FbScheduleFpo> reportScheduleList = this.logicSchedule.findScheduledReport(reportId);
        response.addList(KeyConst.SCHEDULE_LIST, reportScheduleList);
        return response;
    }

    @ClientCalled(methodName = MethodConst.UPDATE_EXPIRE_SO_SCHEDULE)
    public EVEvent updateExpireSo(EVEvent event) {
        // The ACTIVE_FLAG value is passed straight to setScheduleActive.
        boolean isActive = event.getBoolean(KeyConst.ACTIVE_FLAG);
        this.logicSchedule.setScheduleActive(isActive);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.CANCEL_RUNNING_TASK_SCHEDULE)
    public EVEvent cancelRunningTask(EVEvent event) {
        this.logicSchedule.cancelRunningTask();
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @OnServerStop
    public static void onShutdown() {
        LogicSchedule.shutdown();
    }

    /**
     * Shared reply for deleteQueueItem, moveQueueItem and deleteSchedule, read after each change
     * has been applied.
     */
    private EVEvent getQueueResponse(EVEvent event) {
        EVEvent response = EVEventUtil.createResponse(event, MSG_RESPONSE);
        response.addList(KeyConst.SCHEDULE_QUEUE, LogicSchedule.getQueueList());
        response.addObject(KeyConst.SCHEDULE_RUNNING_TASK, LogicSchedule.getRunningTask());
        return response;
    }

}
