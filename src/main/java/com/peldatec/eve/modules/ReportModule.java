/*
 * Client endpoints for report definitions, report trees, saved parameters and per-module report
 * assignments, all backed by one injected LogicReport. Every handler creates its response event
 * first, reads arguments from fixed request keys, casting object payloads to the report types, and
 * puts the logic result back under a key. Report lookups for a user fetch that user's default
 * parameters first and hand them to the lookup. The parameter save and delete handlers reload the
 * report by id afterwards, so the client sees the stored state. The handlers for default
 * assignments and for deletion send back an empty response.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.extra.LogicReport;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.misc.ModuleFpo;
import com.dortevia.fbdata.reports.ReportFpo;
import com.dortevia.fbdata.reports.ReportTreeFpo;
import com.dortevia.sdk.constants.ActiveConst;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class ReportModule extends BaseModule {

   @Autowired
   private LogicReport logicReport;

   public ReportModule ( )
   {
      setModuleDetails( Module.REPORTS );
   }

   /**
    * Protected setter through which same-package or subclass code can supply a LogicReport in
    * place of the autowired one.
    */
   protected void setLogicReport ( LogicReport logicReport )
   {
      this.logicReport = logicReport;
   }

   @ClientCalled( methodName = MethodConst.GET_NO_RIGHTS_REPORT )
   public EVEvent getNoRightsReport ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      ReportFpo report = logicReport.getNoRightsReport();

      response.addObject( KeyConst.REPORT, report );
      return response;
   }

   @ClientCalled( methodName = MethodConst.GET_REPORT )
   public EVEvent getReport ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      int reportId = request.getInt( KeyConst.RecordID );

      // The user's default parameter values are fetched first and passed into the report lookup;
      // the scheduled-report path below does not use them.
      Map<String, String> userDefaultParameters = logicReport.getUserDefaultParameters();

      ReportFpo report = logicReport.getReport( reportId, userDefaultParameters );

      response.addObject( KeyConst.REPORT, report );
      return response;
   }

   @ClientCalled( methodName = MethodConst.GET_SCHEDULED_REPORT )
   public EVEvent getScheduledReport ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      int scheduleId = request.getInt( KeyConst.SCHEDULE_ID );
      int reportId = request.getInt( KeyConst.RecordID );

      // A scheduled report needs both the schedule id and the report id.
      ReportFpo report = logicReport.getScheduledReport( scheduleId, reportId );

      response.addObject( KeyConst.REPORT, report );
      return response;
   }

   @ClientCalled( methodName = MethodConst.GET_REPORT_BY_MODULE )
   public EVEvent getReportByModule ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      String module = request.getString( KeyConst.MODULE_NAME );

      Map<String, String> userDefaultParameters = logicReport.getUserDefaultParameters();

      ReportFpo report = logicReport.getReportByModule( module, userDefaultParameters );

      response.addObject( KeyConst.REPORT, report );
      return response;
   }

   @ClientCalled( methodName = MethodConst.SAVE_REPORT )
   public EVEvent saveReport ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      // The saved report returned by saveReport replaces the incoming object, so the response
      // carries the logic layer's result rather than the request payload.
      ReportFpo report = (ReportFpo) request.getObject( KeyConst.REPORT );
      String fileName = request.getString( KeyConst.REPORT_NAME );
      List<byte[]> fileBytes = request.getList( KeyConst.REPORT_FILE, byte[].class );

      // isCustom is forwarded unchanged to saveReport.
      boolean isCustom = request.getBoolean( KeyConst.REPORT_IS_CUSTOM );
      report = logicReport.saveReport( report, fileName, fileBytes, isCustom );

      response.addObject( KeyConst.REPORT, report );
      return response;
   }

   @ClientCalled( methodName = MethodConst.FIND_DUPLICATE_REPORT )
   public EVEvent findDuplicateReport ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      ReportFpo report = (ReportFpo) request.getObject( KeyConst.REPORT );
      // The response carries whatever findDuplicateReport returns in place of the submitted
      // report.
      report = logicReport.findDuplicateReport( report );

      response.addObject( KeyConst.REPORT, report );
      return response;
   }

   @ClientCalled( methodName = MethodConst.SAVE_REPORT_TREE )
   public EVEvent saveReportTree ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      ReportTreeFpo reportTree = (ReportTreeFpo) request.getObject( KeyConst.REPORT_TREE );
      reportTree = logicReport.saveReportTree( reportTree );

      response.addObject( KeyConst.REPORT_TREE, reportTree );
      return response;
   }

   @ClientCalled( methodName = MethodConst.GET_REPORT_SEARCH_LIST )
   public EVEvent getReportSearchList ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      String description = request.getString( KeyConst.DESCRIPTION );
      String name = request.getString( KeyConst.NAME );
      // The active filter is cast straight to ActiveConst; a value of any other type under this
      // key throws ClassCastException.
      ActiveConst active = (ActiveConst) request.getObject( KeyConst.ACTIVE_FLAG );
      boolean removeRequired = request.getBoolean( KeyConst.REMOVE_REQUIRED_PARAMETERS );
      boolean serverRunnable = request.getBoolean( KeyConst.SERVER_RUNNABLE_REPORT );

      response.addList( KeyConst.REPORT_LIST,
            logicReport.getReportSearchList( name, description, active, removeRequired, serverRunnable ) );

      // Alongside the search results, the response always carries the full report tree list for
      // the current user, taken from the inherited getUserID.
      response.addList( KeyConst.REPORT_TREE_LIST, logicReport.getReportTreeListFull( getUserID() ) );
      return response;
   }

   @ClientCalled( methodName = MethodConst.GET_JASPER_PRINT )
   public EVEvent getJasperPrint ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      ReportFpo report = (ReportFpo) request.getObject( KeyConst.REPORT );
      // The cast needs the request to carry a HashMap, not just any Map, under REPORT_PARAMETERS;
      // any other Map implementation fails the cast, while null passes it.
      @SuppressWarnings( "unchecked" )
      Map<String, Object> reportParameters = (HashMap<String, Object>) request.getObject( KeyConst.REPORT_PARAMETERS );

      response.addObject( KeyConst.REPORT, logicReport.getJasperPrint( report, reportParameters ) );
      return response;
   }

   @ClientCalled( methodName = MethodConst.GET_MODULE_LIST )
   public EVEvent getModuleList ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      boolean onlyModules = request.getBoolean( KeyConst.MODULE_ONLY );

      response.addList( KeyConst.MODULE_LIST, logicReport.getModuleList( onlyModules ) );
      return response;
   }

   @ClientCalled( methodName = MethodConst.SAVE_REPORT_PARAMETERS )
   public EVEvent saveReportParameters ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      ReportFpo report = (ReportFpo) request.getObject( KeyConst.REPORT );

      // The request must contain a report, since its parameters are read without a null check.
      // After saving, the one-argument getReport reloads the report by id so the response reflects
      // the persisted parameters.
      logicReport.saveParameters( report.getParameters() );

      response.addObject( KeyConst.REPORT, logicReport.getReport( report.getId() ) );
      return response;
   }

   @ClientCalled( methodName = MethodConst.GET_MODULE_REPORTS )
   public EVEvent getModuleReports ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      String moduleName = request.getString( KeyConst.NAME );

      response.addList( KeyConst.REPORT_LIST, logicReport.getModuleReports( moduleName ) );
      return response;
   }

   @ClientCalled( methodName = MethodConst.DELETE_REPORT_PARAMETERS )
   public EVEvent deleteReportParameters ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      ReportFpo report = (ReportFpo) request.getObject( KeyConst.REPORT );

      // Same pattern as saving: delete first, then reload the report by id for the response.
      logicReport.deleteParameters( report );

      response.addObject( KeyConst.REPORT, logicReport.getReport( report.getId() ) );
      return response;
   }

   @ClientCalled( methodName = MethodConst.SAVE_MODULE_DEFAULT_REPORTS )
   public EVEvent saveModuleDefaultReports ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      // Only the save happens here; the response carries no data back.
      List<ModuleFpo> moduleList = request.getList( KeyConst.MODULE_LIST, ModuleFpo.class );

      logicReport.saveModuleDefaultReports( moduleList );

      return response;
   }

   @ClientCalled( methodName = MethodConst.COPY_REPORT_TREE )
   public EVEvent copyReportTree ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      ReportTreeFpo reportTree = (ReportTreeFpo) request.getObject( KeyConst.REPORT_TREE );
      // The int from getInt is boxed into the Integer parameter that copyTree expects.
      Integer oldTreeId = request.getInt( KeyConst.RecordID );

      logicReport.copyTree( oldTreeId, reportTree );

      // The response echoes the same reportTree instance that was handed to copyTree, not a
      // reloaded copy.
      response.addObject( KeyConst.REPORT_TREE, reportTree );
      return response;
   }

   @ClientCalled( methodName = MethodConst.DELETE_REPORT )
   public EVEvent deleteReportObject ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      ReportTreeFpo reportTree = (ReportTreeFpo) request.getObject( KeyConst.REPORT_TREE );
      ReportFpo report = (ReportFpo) request.getObject( KeyConst.REPORT );

      // When the request holds both a tree and a report, only the tree is deleted; the report is
      // used only when no tree is present. The tree deletion is always called with false as its
      // second argument.
      if ( reportTree != null ) {
         logicReport.deleteReportTree(reportTree, false);
      }
      else {
         logicReport.deleteReport(report);
      }
      return response;
   }

   @ClientCalled( methodName = MethodConst.GET_CUSTOM_REPORTS )
   public EVEvent getCustomReports ( EVEvent request )
   {
      EVEvent response = EVEventUtil.createResponse( request, MSG_RESPONSE );

      // Takes no request arguments and returns the list of custom reports.
      response.addList( KeyConst.REPORT_LIST, logicReport.getCustomReports() );
      return response;
   }
}
