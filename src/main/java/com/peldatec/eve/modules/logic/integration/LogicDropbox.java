/*
 * Connects to Dropbox through a DropboxConnection that is created on first use. getAuthorizeUrl
 * supplies the authorization link, and getAccessToken trades the returned code for a token, which
 * it records in system properties along with an integrated flag. Separately, each module's on/off
 * choice is kept as a PluginProperty row under plugin "Dropbox", with the module name as data key
 * and "true"/"false" as info. getAssociatedModuleList reads all of these rows,
 * saveModuleAssociations inserts or updates them and then commits, and getModuleAssociation reads
 * a single one.
 */
package com.peldatec.eve.modules.logic.integration;

import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.dortevia.fbdata.plugins.PluginProperty;
import com.dortevia.integration.dropbox.DropboxConnection;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogicDropbox extends ImplController {

	private DropboxConnection dropboxConnection;

	@Autowired
	private LogicSysProperties logicSysProperties;

	public DropboxConnection getDropboxConnection() {
		// Created once and then reused by this service instance for every later call.
		if (dropboxConnection == null) dropboxConnection = new DropboxConnection();
		return dropboxConnection;
	}

	public LogicSysProperties getLogicSysProperties() {
		// Falls back to a new instance only when the injected field is still null.
		if (logicSysProperties == null) logicSysProperties = new LogicSysProperties();
		return logicSysProperties;
	}

	public String getAuthorizeUrl() {
		return getDropboxConnection().getAuthorizeUrl();
	}

	public String getAccessToken(String authCode) {
		// If the exchange throws, neither property below is written.
		String accessToken = getDropboxConnection().getAccessToken(authCode);
		getLogicSysProperties().setProperty(SystemPropertyConst.DROPBOX_ACCESS_TOKEN.getName(), accessToken);
		getLogicSysProperties().setProperty(SystemPropertyConst.DROPBOX_INTEGRATED.getName(), Boolean.TRUE.toString());

		return accessToken;
	}

	public Map<String, Boolean> getAssociatedModuleList() {
		List<PluginProperty> pluginPropertyList = getPluginPropertyRepository().findByPlugin("Dropbox");
		Map<String, Boolean> associationList = new HashMap<String, Boolean>();
		for (PluginProperty property : pluginPropertyList) {
			// Boolean.valueOf gives false for a null info or any text other than "true" (any
			// case). If two rows share a data key, the later one wins.
			associationList.put(property.getDataKey(), Boolean.valueOf(property.getInfo()));
		}
		return associationList;
	}

	public void saveModuleAssociations(Map<String, Boolean> moduleAssociationList) {
		for (Entry<String, Boolean> entrySet : moduleAssociationList.entrySet()) {
			// Looking up the existing row makes the save update it instead of adding a second row
			// for the same module.
			PluginProperty property = getPluginPropertyRepository().findByPluginAndKey("Dropbox", entrySet.getKey());
			if (property == null) {
				property = new PluginProperty();
				property.setPlugin("Dropbox");
				property.setDataKey(entrySet.getKey());
			}
			// A null map value throws a NullPointerException here.
			property.setInfo(entrySet.getValue().toString());
			getPluginPropertyRepository().save(property);
		}
		// One commit covers all rows, and an exception earlier in the loop skips it.
		getTransactionRepository().commit();
	}

	public boolean getModuleAssociation(String moduleName) {
		PluginProperty property = getPluginPropertyRepository().findByPluginAndKey("Dropbox", moduleName);
		// A missing row, or info that is not "true", gives false.
		return property != null && Boolean.parseBoolean(property.getInfo());
	}
}
