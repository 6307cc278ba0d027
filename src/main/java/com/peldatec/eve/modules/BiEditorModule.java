/*
 * Serves client requests for BI scripts (list, search, load, history, save, delete, include
 * replacement, export and clone) and reads image files from the image folder. Each handler reads
 * its inputs from the request, passes them to LogicBiScript or LogicImage, and answers with a
 * response created from that request. On init, defaults are verified and the shared BI script
 * cache is filled from all scripts. The list handler then serves that cache from memory.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.CacheListType;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.extra.LogicImage;
import com.peldatec.eve.modules.logic.general.LogicBiScript;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.AuditRecord;
import com.dortevia.fbdata.bi.BiReportAccessFpo;
import com.dortevia.fbdata.bi.BiScriptFpo;
import com.dortevia.fbdata.general.BiScriptSearch;
import com.dortevia.sdk.constants.bi.BiScriptTypeConst;
import com.dortevia.util.exception.CodeErrorConst;
import com.dortevia.util.exception.CodeObjectConst;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class BiEditorModule extends BaseModule {
	
	@Autowired
	private LogicBiScript logicBiScript;
	@Autowired
	private LogicImage logicImage;

	public BiEditorModule() {
		setModuleDetails(Module.BI_EDITOR);
	}
	
	/**
	 * Defaults are verified before the cache is filled, so the cache is loaded from the scripts as
	 * they stand after that check.
	 */
	@Override
	public void onInit() {
		super.onInit();
		logicBiScript.verifyFbDefaults();
		setupCache();
	}
	
	@ClientCalled(methodName = MethodConst.LIST_BI_SCRIPT) 
	public EVEvent getListBiScripts(EVEvent event) {
		EVEvent response = EVEventUtil.createResponse(event, MSG_COMMAND);
		FBLogger.info("BiScriptModule.getListBiScripts"); 
		
		// The whole list comes from the server cache with no database access, so it reflects only
		// changes written into the cache. This reply is created as a command rather than a
		// response.
		response.addZip("FBD_WholeList", CacheListType.BI_SCRIPT.getList());  
		
		return response;
	}
	
	@ClientCalled(methodName = MethodConst.GET_BI_SCRIPT_SEARCH_LIST)
	public EVEvent getSearchList(EVEvent request) {
		String name = request.getString(KeyConst.NAME);
		String description = request.getString(KeyConst.DESCRIPTION);
		String code = request.getString(KeyConst.CODE);
		String note = request.getString(KeyConst.NOTE);
		int typeId = request.getInt(KeyConst.TYPE);
		BiScriptTypeConst type = null;
		// A type id of zero or below leaves the type null, so 0 is passed on as no type rather
		// than looked up.
		if (typeId > 0) {
			type = BiScriptTypeConst.getConst(typeId);
		}
		// Active stays null when the flag is absent, which is passed on as distinct from an
		// explicit false.
		Boolean active = null;
		if (request.contains(KeyConst.ACTIVE_FLAG)) {
			active = request.getBoolean(KeyConst.ACTIVE_FLAG);
		}

		List<BiScriptSearch> searchList = logicBiScript.getSearchList(name, description, type, code, note, active);
		
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addList(KeyConst.SEARCH_RESULTS, searchList);
		return response;
	}
	
	@ClientCalled(methodName = MethodConst.GET_BI_SCRIPT) 
	public EVEvent getBiScript(EVEvent request) {
		int scriptId = request.getInt(KeyConst.ID);
		
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		BiScriptFpo biScriptFpo = logicBiScript.getBiScript(scriptId);
		response.addObject(KeyConst.BI_SCRIPT, biScriptFpo);
		return response; 
	}
	
	@ClientCalled(methodName = MethodConst.GET_BI_SCRIPT_HISTORY) 
	public EVEvent getBiScriptHistory(EVEvent request) {
		int scriptId = request.getInt(KeyConst.ID);
		List<AuditRecord> auditList = logicBiScript.getAuditList(scriptId);
		
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addList(KeyConst.AUDIT_LIST, auditList);
		return response; 
	}
	
	@ClientCalled(methodName = MethodConst.SAVE_BI_SCRIPT) 
	public EVEvent saveBiScript(EVEvent request) {
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);

		// Two request shapes exist. A single script under BI_SCRIPT is saved and echoed back.
		// Otherwise a script list is saved with the support and publish flags, and the response
		// carries no script.
		if (request.contains(KeyConst.BI_SCRIPT)) {
			BiScriptFpo biScriptFpo = request.getObject(KeyConst.BI_SCRIPT, BiScriptFpo.class);
			List<BiReportAccessFpo> accessList = request.getList(KeyConst.BI_REPORT_ACCESS, BiReportAccessFpo.class);
			biScriptFpo = logicBiScript.saveBiScript(biScriptFpo, accessList);
			response.addObject(KeyConst.BI_SCRIPT, biScriptFpo);
		} else {
			List<BiScriptFpo> scriptList = request.getList(KeyConst.BI_SCRIPT_LIST, BiScriptFpo.class);
			boolean isSupport = request.getBoolean(KeyConst.SUPPORT_LOGGED_IN);
			boolean publish = request.getBoolean(KeyConst.PUBLISH);
			List<BiReportAccessFpo> accessList = request.getList(KeyConst.BI_REPORT_ACCESS, BiReportAccessFpo.class);
			logicBiScript.saveBiScript(scriptList, isSupport, publish, accessList);
		}
		
		return response;
	}
	
	@ClientCalled(methodName = MethodConst.DELETE_BI_SCRIPT) 
	public EVEvent deleteBiScript(EVEvent request) {
		int scriptId = request.getInt(KeyConst.ID);
		logicBiScript.deleteBiScript(scriptId);
		return EVEventUtil.createResponse(request, MSG_RESPONSE);  
	}
	
	@ClientCalled(methodName = MethodConst.GET_IMAGE_FILE) 
	public EVEvent getImageFile(EVEvent request) {
		String filePath = request.getString(KeyConst.FILE_PATH);
		String[] validFormats = {".jpg", ".jpeg", ".gif", ".png", ".svg", ".bmp", ".ico", ".webp"};
		// The extension check lowercases the path first, so "logo.PNG" passes while "logo.txt" is
		// rejected. A request without a file path fails at toLowerCase.
		if (Stream.of(validFormats).noneMatch(filePath.toLowerCase()::endsWith)) {
			throw new ExceptionMainFree("Unsupported image format.");	
		}

		// Both paths are normalized before the prefix test, so "a/../../x.png" resolves above the
		// image folder and is rejected. An absolute path is returned unchanged by resolve and must
		// still lie under the folder.
		Path imageDir = Paths.get(logicImage.getImageDir()).toAbsolutePath().normalize();
		Path imagePath = imageDir.resolve(filePath).normalize();
		if (!imagePath.startsWith(imageDir)) {
			throw new ExceptionMainFree("The image must be in the image folder.");
		}

		try {
			byte[] imageData = Files.readAllBytes(imagePath);  
			EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
			// The raw file bytes are encoded with Util.encodeBytes before being added under IMAGE.
			response.addBytes(KeyConst.IMAGE, Util.encodeBytes(imageData));
			return response;
		} catch (IOException e) {
			// Any read failure, including a missing file, is reported as an unable-to-find error
			// that names the requested path.
			throw new ExceptionMainFree("Unable to find image : " + filePath , e);
		}
	}
	
	@ClientCalled(methodName = MethodConst.REPLACE_INCLUDES_BI_SCRIPT) 
	public EVEvent replaceIncludes(EVEvent request) {
		BiScriptFpo biScriptFpo = request.getObject(KeyConst.BI_SCRIPT, BiScriptFpo.class);
		String data = logicBiScript.replaceScriptIncludes(biScriptFpo);
		// The script with its includes replaced is written into the object from the request and
		// returned. This handler stores nothing.
		biScriptFpo.setData(data);
		
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addObject(KeyConst.BI_SCRIPT, biScriptFpo);
		return response;
	}
		
	@ClientCalled(methodName = MethodConst.GET_BI_SCRIPT_EXPORT_DATA) 
	public EVEvent getExportData(EVEvent request) {
		// The LinkedHashSet keeps scripts in the order addToList adds them, and that order is
		// copied into the returned list. The name set is shared with addToList across its calls.
		Set<BiScriptFpo> scriptList = new LinkedHashSet<BiScriptFpo>();
		Set<String> nameSet = new HashSet<String>();
		
		int scriptId = request.getInt(KeyConst.ID);
		BiScriptFpo biScriptFpo = logicBiScript.getBiScript(scriptId);
		logicBiScript.addToList(scriptList, nameSet, biScriptFpo, 1);
		
		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addList(KeyConst.BI_SCRIPT_LIST, new ArrayList<BiScriptFpo>(scriptList));
		return response;
	}
	
	@ClientCalled(methodName = MethodConst.CLONE_BI_SCRIPT) 
	public EVEvent cloneBiScript(EVEvent request) {
		int scriptId = request.getInt(KeyConst.ID);
		BiScriptFpo biScriptFpo = logicBiScript.getBiScript(scriptId);
		// A missing script is reported as an unable-to-find error before any clone is attempted.
		if (biScriptFpo == null) {
			throw new ExceptionMainFree(CodeObjectConst.BI_SCRIPT, CodeErrorConst.DB_UNABLE_TO_FIND, new Object[] {});
		}
		
		BiScriptFpo biScriptCopy = logicBiScript.cloneBiScript(biScriptFpo);

		EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
		response.addObject(KeyConst.BI_SCRIPT, biScriptCopy);
		return response;
	}
		
	/**
	 * A non-empty cache is left untouched, so a repeat init neither reloads nor duplicates
	 * entries. Entries are keyed by script id, so a duplicate id keeps only the last row.
	 */
	private synchronized void setupCache() {
		Map<Integer, BiScriptSearch> serverCache = ServerCache.getServerCache(CacheListType.BI_SCRIPT);
		if (!Util.isEmpty(serverCache)) {
			return;
		}
	
		for (BiScriptFpo data : this.logicBiScript.findAll()) {
			serverCache.put(data.getId(), new BiScriptSearch(data));
		}
	}
}
