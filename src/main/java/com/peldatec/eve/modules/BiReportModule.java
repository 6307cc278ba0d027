/*
 * Serves BI report requests from the client. Each @ClientCalled method reads its inputs from the
 * incoming EVEvent, hands the work to the injected LogicBiScript, and puts the results into a
 * response event built from that same request. The methods share only the logicBiScript field and
 * keep no other state. Load and clone both answer with the report, its script and its access list,
 * so the client gets the same response shape from either one.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.general.LogicBiScript;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.bi.BiReportAccessFpo;
import com.dortevia.fbdata.bi.BiReportFpo;
import com.dortevia.fbdata.bi.BiScriptFpo;
import com.dortevia.fbdata.transformers.SearchResultsTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class BiReportModule extends BaseModule {

	@Autowired
	private LogicBiScript logicBiScript;

	public BiReportModule() {
		// Ties this module to Module.BI_REPORT when the bean is constructed, before any client
		// method on it can run.
		setModuleDetails(Module.BI_REPORT);
	}

	@ClientCalled(methodName = MethodConst.BI_REPORT_SEARCH_LIST)
	public EVEvent getSearchList(EVEvent request) {
		String name = request.getString(KeyConst.NAME);
		String description = request.getString(KeyConst.DESCRIPTION);
		Boolean gadgetFlag = request.getBooleanValue(KeyConst.GADGET);
		int start = request.getInt(KeyConst.START_INDEX);
		int count = request.getInt(KeyConst.RECORD_COUNT);

		// The start index and record count are passed straight through, so paging is done by the
		// logic layer. Both the total and the list of results come from the same transformer.
		SearchResultsTransformer<BiReportFpo> data = logicBiScript.getReportSearch(name, description, gadgetFlag, start, count);
		
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.add(KeyConst.RESULT_COUNT, data.getCount());
		response.addList(KeyConst.SEARCH_RESULTS, data.getResultList());
		return response;	
	}
	
	@ClientCalled(methodName = MethodConst.BI_REPORT_LOAD) 
	public EVEvent loadBiReport(EVEvent request) {
		int id = request.getInt(KeyConst.ID);

		BiReportFpo biReport = logicBiScript.getBiReport(id);
		// The script is looked up through the report's biScriptId, so the report has to be fetched
		// first.
		BiScriptFpo biScript = logicBiScript.getBiScript(biReport.getBiScriptId());
		List<BiReportAccessFpo> biReportAccessList = logicBiScript.getBiReportAccessForReport(id);
		
		EVEvent response = EVEventUtil.createResponse(request);
		response.addObject(KeyConst.BI_REPORT, biReport);
		response.addObject(KeyConst.BI_SCRIPT, biScript);
		response.addList(KeyConst.BI_REPORT_ACCESS, biReportAccessList);
		return response; 
	}
	
	@ClientCalled(methodName = MethodConst.BI_REPORT_CLONE) 
	public EVEvent cloneBiReport(EVEvent request) {
		int id = request.getInt(KeyConst.ID);

		BiReportFpo biReportCopy = logicBiScript.cloneBiReport(id);
		// The access list and script are read using the copy's id and biScriptId, not the source
		// id, so the response describes the new report.
		List<BiReportAccessFpo> biReportAccessList = logicBiScript.getBiReportAccessForReport(biReportCopy.getId());
		BiScriptFpo biScript = logicBiScript.getBiScript(biReportCopy.getBiScriptId());

		EVEvent response = EVEventUtil.createResponse(request);
		response.addObject(KeyConst.BI_REPORT, biReportCopy);
		response.addObject(KeyConst.BI_SCRIPT, biScript);
		response.addList(KeyConst.BI_REPORT_ACCESS, biReportAccessList);
		return response; 
	}
	
	@ClientCalled(methodName = MethodConst.BI_REPORT_SAVE_DATA)
	public EVEvent saveBiReportData(EVEvent request) {
		int id = request.getInt(KeyConst.ID);
		String data = request.getStringForce(KeyConst.BI_REPORT_DATA);
		// Only the report's data is written here. The response returns nothing except the
		// acknowledgement built from the request.
		logicBiScript.saveBiReportData(id, data);

		return EVEventUtil.createResponse(request);
	}
	  
	@ClientCalled(methodName = MethodConst.BI_REPORT_SAVE_PARAMETERS)
	public EVEvent saveBiReportParameters(EVEvent request) {
		int id = request.getInt(KeyConst.ID);
		// Parameters arrive as a map of String keys to String values and are passed on unchanged.
		Map<String, String> parameters = request.getMap(KeyConst.BI_REPORT_PARAMETERS, String.class, String.class);
		logicBiScript.saveBiReportParameters(id, parameters);

		return EVEventUtil.createResponse(request);
	}
	
	@ClientCalled(methodName = MethodConst.BI_REPORT_LOAD_DATA) 
	public EVEvent loadBiReportData(EVEvent request) {
		int id = request.getInt(KeyConst.ID);

		BiReportFpo biReport = logicBiScript.getBiReport(id);
		 
		EVEvent response = EVEventUtil.createResponse(request);
		// Only the data field goes back to the client, unlike the full report that loadBiReport
		// returns.
		response.add(KeyConst.BI_REPORT_DATA, biReport.getData());
		return response; 
	}
	
	@ClientCalled(methodName = MethodConst.BI_REPORT_SAVE) 
	public EVEvent saveBiReport(EVEvent request) {
		BiReportFpo biReport = request.getObject(KeyConst.BI_REPORT, BiReportFpo.class);
		List<BiReportAccessFpo> accessList = request.getList(KeyConst.BI_REPORT_ACCESS, BiReportAccessFpo.class);
		
		// The report returned by the logic layer replaces the one taken from the request, so the
		// response shows what was actually saved.
		biReport = logicBiScript.saveBiReportInfo(biReport, accessList);

		EVEvent response = EVEventUtil.createResponse(request);
		response.addObject(KeyConst.BI_REPORT, biReport);
		// The access entries are read from the saved report's set and copied into an ArrayList for
		// addList, rather than echoing the access list the client sent.
		response.addList(KeyConst.BI_REPORT_ACCESS, new ArrayList<BiReportAccessFpo>(biReport.getBiReportAccessSet()));
		return response; 
	}
	
	@ClientCalled(methodName = MethodConst.BI_REPORT_DELETE) 
	public EVEvent deleteBiReport(EVEvent request) {
		BiReportFpo biReport = request.getObject(KeyConst.BI_REPORT, BiReportFpo.class);
		// An FBException from the delete is sent back as an exception event instead of being
		// thrown. No other method here catches exceptions.
		try {
			logicBiScript.deleteBiReport(biReport);
		}
		catch (FBException ex) {
			return EVEventUtil.exceptionEvent(request, ex);
		}		

		return EVEventUtil.createResponse(request);
	}
		
	@ClientCalled(methodName = MethodConst.BI_REPORT_ACCESS_LIST) 
	public EVEvent getBiReportAccessList(EVEvent request) {
		// This lookup reads its id under BI_REPORT_ID, while the other methods in this module read
		// KeyConst.ID.
		int biReportId = request.getInt(KeyConst.BI_REPORT_ID);
		List<BiReportAccessFpo> biReportAccessList = this.logicBiScript.getBiReportAccessForReport(biReportId);
		
		EVEvent response = EVEventUtil.createResponse(request);
		response.addList(KeyConst.BI_REPORT_ACCESS, biReportAccessList);
		return response; 
	}	
}
