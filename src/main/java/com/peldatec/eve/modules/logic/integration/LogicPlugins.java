/*
 * Manages plugin jars on disk and the per-plugin properties, data and info rows kept in the
 * database, and serves the plugin info REST calls. Jars are downloaded into the plugins directory.
 * An update first stages each older version of the same plugin for removal and only then fetches
 * the new jar. Properties are stored as rows and mirrored into JVM system properties named
 * "<plugin>-<key>". validatePluginAccess reads "<plugin>-EXTERNAL_ACCESS_TOKEN" from those
 * properties, so the REST methods need that key to have been stored for the plugin. Data and info
 * saves look up an existing row by its natural key and replace only its info, or else save the
 * given object as a new row.
 */
package com.peldatec.eve.modules.logic.integration;

import com.peldatec.common.exceptions.FBRestException;
import com.peldatec.eve.Eve;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.security.Encryptor;
import com.peldatec.util.Util;
import com.dortevia.fbdata.FBData;
import com.dortevia.fbdata.plugins.PluginDataFpo;
import com.dortevia.fbdata.plugins.PluginInfoFpo;
import com.dortevia.fbdata.plugins.PluginPropertyFpo;
import com.dortevia.plugins.PluginScannerUtil;
import com.dortevia.rest.data.integrations.PluginInfoParams;
import com.dortevia.rest.data.integrations.PluginInfoRest;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.annotation.transactional.FbNewTransactional;
import com.dortevia.util.annotation.transactional.FbReadOnlyTransactional;
import com.dortevia.util.annotation.transactional.FbTransactional;
import com.dortevia.util.logging.FBLogger;
import com.jidesoft.comparator.AlphanumComparator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class LogicPlugins extends ImplController {

	/**
	 * Downloads land here, and both downloadPlugin and stagePluginForRemoval reject any canonical
	 * path that falls outside this directory or is the directory itself.
	 */
	public static final String PLUGIN_DIRECTORY = Util.FISHBOWL_DIRECTORY + "plugins" + File.separator;

	public boolean downloadPlugin(String pluginUrl) {
		String filename;
		// The file name is everything after the last '/', so a URL ending in
		// ".../myplugin-1.2.jar" gives "myplugin-1.2.jar", and a URL ending in '/' gives an empty
		// name.
		filename = pluginUrl.substring(pluginUrl.lastIndexOf('/') + 1);
		URL url;
		try {
			url = new URL(pluginUrl);
		} catch (MalformedURLException e) {
			FBLogger.error(e.getMessage(), e);
			return false;
		}
		try {
			// Canonical paths resolve ".." segments and links, so a name that climbs out of the
			// plugins folder fails the prefix test below; an empty name resolves to the folder
			// itself and fails the equality test.
			Path pluginsDirectory = new File(PLUGIN_DIRECTORY).getCanonicalFile().toPath();
			Path filePath = new File(PLUGIN_DIRECTORY + filename).getCanonicalFile().toPath();
			if(!filePath.startsWith(pluginsDirectory) || filePath.equals(pluginsDirectory)) {
				return false;
			}
			// An existing file of the same name is overwritten; I/O and network failures are
			// logged and reported as false.
			FileUtils.copyURLToFile(url, filePath.toFile());
			return true;
		} catch (IOException e) {
			FBLogger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Returns false without downloading if an older version could not be staged for removal;
	 * otherwise the result is that of downloadPlugin.
	 */
	public boolean handleUpdatePlugin(String pluginUrl) {
		String newPluginFile;
		newPluginFile = pluginUrl.substring(pluginUrl.lastIndexOf('/') + 1);
		// The new file name must contain a '-', since getPluginNameFromFileName cuts at the last
		// one; "MyPlugin-1.2.jar" becomes "myplugin".
		String newPluginName = getPluginNameFromFileName(newPluginFile);
		for(String existingPluginFile : PluginScannerUtil.getAllPluginFiles()) {
			// Only .jar files are compared; other files in the plugin folder are left alone.
			// Jars without a '-' have no plugin name and are skipped as well.
			if(!hasJarFileExtension(existingPluginFile) || existingPluginFile.lastIndexOf('-') < 0) {
				continue;
			}
			String existingPluginName = getPluginNameFromFileName(existingPluginFile);
			// Names are compared lower-cased, so "myplugin-1.1.jar" counts as an older version of
			// "MyPlugin-1.2.jar" and is staged, while a jar with the very same file name is left
			// for the download to overwrite.
			boolean isPreviousPluginVersion = existingPluginName.equals(newPluginName) && !existingPluginFile.equals(newPluginFile);
			if(isPreviousPluginVersion && !stagePluginForRemoval(existingPluginFile)) {
				return false;
			}
		}
		return downloadPlugin(pluginUrl);
	}

	/**
	 * Applies the same containment rule as downloadPlugin and passes the canonical path to
	 * Eve.addPluginFileToDelete, whose result is returned; the file itself is not touched here.
	 */
	public boolean stagePluginForRemoval(String fileName) {
		File file = new File(PLUGIN_DIRECTORY + fileName);
		try {
			Path pluginsDirectory = new File(PLUGIN_DIRECTORY).getCanonicalFile().toPath();
			Path filePath = file.getCanonicalFile().toPath();
			if(!filePath.startsWith(pluginsDirectory) || filePath.equals(pluginsDirectory)) {
				return false;
			}
			return Eve.addPluginFileToDelete(filePath.toString());
		} catch(IOException e) {
			FBLogger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Set properties for a plugin
	 *
	 * @param pluginName - name of the plugin
	 * @param properties - map of key-value pairs
	 */
	@FbNewTransactional ()
	public void setProperties(String pluginName, Map<String, String> properties) {
		PluginPropertyFpo property;
		String key, value, systemKey;

		// Save properties in the database...
		for(Map.Entry<String, String> e : properties.entrySet()) {
			key = e.getKey();
			value = e.getValue();
			property = getPluginPropertyRepository().findByPluginAndKey(pluginName, key);
			// A missing row with an empty value leaves nothing to store or remove, so the key is
			// skipped; an existing row with an empty value is deleted below.
			if(property == null) {
				if(Util.isEmpty(value)) {
					continue;
				}
				property = new PluginPropertyFpo();
				property.setDataKey(key);
				property.setPlugin(pluginName);
			}

			// System property names join plugin and key with '-', so plugin "shipper" and key
			// "API_KEY" give "shipper-API_KEY"; validatePluginAccess relies on this naming.
			systemKey = pluginName + "-" + key;
			if(!Util.isEmpty(value)) {
				property.setInfo(value);
				getPluginPropertyRepository().save(property);
				System.setProperty(systemKey, value);
			} else {
				// An empty value clears the setting: the row is deleted and the system property
				// removed.
				getPluginPropertyRepository().delete(property);
				System.getProperties().remove(systemKey);
			}
		}

		// Go through the application and set a system property for each plugin property...
		for(Map.Entry<String, String> e : properties.entrySet()) {
			key = e.getKey();
			value = e.getValue();
			// System.setProperty rejects null keys and values, so such pairs are skipped; every
			// other pair is written again, whatever the first loop did with its row.
			if((key == null) || (value == null)) {
				continue;
			}
			systemKey = pluginName + "-" + key;
			System.setProperty(systemKey, value);
		}
	}

	/**
	 * Delete properties for a plugin
	 *
	 * @param pluginName - name of the plugin
	 * @param properties - map of keys
	 */
	@FbNewTransactional ()
	public void deleteProperties(String pluginName, Map<String, String> properties) {
		PluginPropertyFpo property;
		String key, systemKey;

		// Delete properties from the database...
		for(Map.Entry<String, String> e : properties.entrySet()) {
			// Only the keys are read and the map values play no part; keys without a stored row
			// are skipped.
			key = e.getKey();
			property = getPluginPropertyRepository().findByPluginAndKey(pluginName, key);
			if(property == null) {
				continue;
			}

			systemKey = pluginName + "-" + key;
			getPluginPropertyRepository().delete(property);
			System.clearProperty(systemKey);
		}
	}

	@FbReadOnlyTransactional ()
	public List<PluginDataFpo> getData(String pluginName, String groupName, final String key) {
		// Filters the plugin's data by group and key through the repository; the single-argument
		// overload passes null for both.
		return getPluginDataRepository().findAll(pluginName, groupName, key);
	}

	@FbReadOnlyTransactional ()
	public List<PluginDataFpo> getData(String pluginName) {
		return getPluginDataRepository().findAll(pluginName, null, null);
	}

	/**
	 * Upserts each item by plugin, group name and data key: a stored row has only its info
	 * replaced, otherwise the given object itself is saved.
	 */
	@FbNewTransactional ()
	public void saveData(List<PluginDataFpo> dataList) {
		PluginDataFpo pluginDataFpo;

		for(PluginDataFpo dataFpo : dataList) {
			pluginDataFpo = getPluginDataRepository().find(dataFpo.getPlugin(), dataFpo.getGroupName(), dataFpo.getDataKey());
			if(pluginDataFpo == null) {
				pluginDataFpo = dataFpo; // Add new
			} else {
				pluginDataFpo.setInfo(dataFpo.getInfo());
			}
			getPluginDataRepository().save(pluginDataFpo);
		}
	}

	@FbNewTransactional ()
	public void deleteData(String pluginName, String groupName, List<String> keyList) {
		getPluginDataRepository().delete(pluginName, groupName, keyList);
	}

	/**
	 * Runs every item through the private saveInfo inside one new transaction.
	 */
	@FbNewTransactional ()
	public void saveInfo(List<PluginInfoFpo> infoList) {
		for(PluginInfoFpo infoFpo : infoList) {
			saveInfo(infoFpo);
		}
	}

	/**
	 * Looks up an existing row by plugin, group id, channel id, record id and the record type
	 * resolved from the table name. A match has only its info replaced; otherwise the given object
	 * is saved as new. The saved row is returned.
	 */
	private PluginInfoFpo saveInfo(PluginInfoFpo infoFpo) {
		PluginInfoFpo pluginInfoFpo = getPluginInfoRepository().find(infoFpo.getPlugin(), infoFpo.getGroupId(), infoFpo.getChannelId(), infoFpo.getRecordId(),
				RecordTypeConst.getConst(infoFpo.getTableName()));
		if(pluginInfoFpo == null) {
			pluginInfoFpo = infoFpo; // Add new
		} else {
			pluginInfoFpo.setInfo(infoFpo.getInfo());
		}
		return getPluginInfoRepository().save(pluginInfoFpo);
	}

	@FbReadOnlyTransactional ()
	public List<PluginInfoFpo> getInfo(String pluginName, Integer groupId, String channelId, Integer recordId,
			RecordTypeConst table) {
		return getPluginInfoRepository().findAll(pluginName, groupId, channelId, recordId, table);
	}

	@FbNewTransactional ()
	public void deleteInfo(String pluginName, Integer groupId, String channelId, Integer recordId,
			RecordTypeConst table) {
		getPluginInfoRepository().delete(pluginName, groupId, channelId, recordId, table);
	}

	/**
	 * Purge data on sales order and shipments for the selected customers.
	 *
	 * @param customerIds - the customer ids
	 * @param daysSinceFulfillment - the days that must have passed since the fulfillment date of the shipments.
	 * @param replacementValue - the value to use for replacing the data
	 */
	@FbNewTransactional ()
	public void purgeData(String customerIds, int daysSinceFulfillment, String replacementValue) {
		// Accepts a comma-separated id list and drops entries that do not parse as integers, so
		// "12, abc,7" yields [12, 7].
		List<Integer> customerIdList = new ArrayList<>();
		String[] ids = customerIds.split(",");
		for(String id : ids) {
			try {
				customerIdList.add(Integer.parseInt(id.trim()));
			} catch(NumberFormatException e) {
				// do nothing
			}
		}
		// With no usable id, nothing is purged.
		if(Util.isEmpty(customerIdList)) {
			return;
		}
		// The cutoff is now minus the given days, so 30 gives the instant thirty days ago; sales
		// orders and shipments are purged with the same cutoff and replacement value.
		Date purgeDate = Date.from(Instant.now().minus(daysSinceFulfillment, ChronoUnit.DAYS));
		getSoRepository().purgeData(customerIdList, purgeDate, replacementValue);
		getShipRepository().purgeData(customerIdList, purgeDate, replacementValue);
	}

	/**
	 * Group the plugin data by group name into maps of data key to info.
	 */
	public static Map<String, Map<String, String>> getData(List<PluginDataFpo> pluginDataList) {
		// Groups are kept in a TreeMap ordered by AlphanumComparator, so "group2" sorts before
		// "group10"; within a group, a repeated data key keeps the info of the last item.
		Map<String, Map<String, String>> dataMap = new TreeMap<>(new AlphanumComparator(false));
		for(PluginDataFpo pluginDataFpo : pluginDataList) {
			dataMap.computeIfAbsent(pluginDataFpo.getGroupName(), k -> new HashMap<>()).put(pluginDataFpo.getDataKey(), pluginDataFpo.getInfo());
		}
		return dataMap;
	}

	/**
	 * Checks the plugin's token first, then resolves the table name to a record type and returns
	 * the matching rows as REST objects.
	 */
	@FbReadOnlyTransactional ()
	public List<PluginInfoRest> getInfoRest(PluginInfoParams params) throws FBRestException {
		validatePluginAccess(params.getPlugin(), params.getAuthorization());
		RecordTypeConst table = RecordTypeConst.getConst(params.getTable());
		return getInfo(params.getPlugin(), params.getGroupId(), params.getChannelId(), params.getRecordId(), table).stream()
				.map(PluginInfoRest::new).collect(Collectors.toList());
	}

	/**
	 * Ownership is compared without regard to case; an id with no row skips that check and still
	 * reaches the repository delete.
	 */
	@FbTransactional ()
	public void deleteInfoRest(long id, String plugin, String authorization) throws FBRestException {
		validatePluginAccess(plugin, authorization);
		// A valid token for one plugin must not delete another plugin's row.
		PluginInfoFpo pluginInfoFpo = getPluginInfoRepository().findById(id);
		if((pluginInfoFpo != null) && !pluginInfoFpo.getPlugin().equalsIgnoreCase(plugin)) {
			throw new FBRestException(HttpStatus.FORBIDDEN, "Access denied.");
		}
		getPluginInfoRepository().delete(id);
	}

	/**
	 * The row is always bound to the caller's plugin name, whatever the request holds. Because it
	 * goes through saveInfo, a matching existing row has its info replaced instead of a new row
	 * being added.
	 */
	@FbTransactional ()
	public PluginInfoRest createInfoRest(String plugin, String authorization, PluginInfoRest infoRest) throws FBRestException {
		validatePluginAccess(plugin, authorization);

		String tableName = null;
		// An unknown table value leaves the table name null.
		RecordTypeConst table = RecordTypeConst.getConst(infoRest.getTable());
		if(table != null) {
			tableName = table.getTableName();
		}

		PluginInfoFpo pluginInfoFpo = new PluginInfoFpo(tableName, infoRest.getRecordId(), infoRest.getGroupId(), infoRest.getChannelId(), infoRest.getInfo(),
				plugin);
		return new PluginInfoRest(saveInfo(pluginInfoFpo));
	}

	/**
	 * Unlike delete, a missing row is reported as 404; ownership is checked without case, and only
	 * the info field is taken from the request.
	 */
	@FbTransactional ()
	public PluginInfoRest updateInfoRest(long id, String plugin, String authorization, PluginInfoRest infoRest) throws FBRestException {
		validatePluginAccess(plugin, authorization);
		PluginInfoFpo pluginInfoFpo = getPluginInfoRepository().findById(id);
		if(pluginInfoFpo == null) {
			throw new FBRestException(HttpStatus.NOT_FOUND, "Could not find the plugin info.", "Plugin Info ID: " + id);
		}
		if(!pluginInfoFpo.getPlugin().equalsIgnoreCase(plugin)) {
			throw new FBRestException(HttpStatus.FORBIDDEN, "Access denied.");
		}
		pluginInfoFpo.setInfo(infoRest.getInfo());
		return new PluginInfoRest(getPluginInfoRepository().save(pluginInfoFpo));
	}

	/**
	 * A missing plugin or authorization gives 400. It gives 403 when no token is stored for the
	 * plugin, when decryption yields null, or when the decrypted token differs from the
	 * authorization string.
	 */
	private void validatePluginAccess(String plugin, String authorization) throws FBRestException {
		if(Util.isEmpty(plugin)) {
			throw new FBRestException(HttpStatus.BAD_REQUEST, "Missing required parameter: plugin");
		}
		if(Util.isEmpty(authorization)) {
			throw new FBRestException(HttpStatus.BAD_REQUEST, "Missing required parameter: authorization");
		}
		// The token is read from the system property that setProperties writes for key
		// "EXTERNAL_ACCESS_TOKEN"; this lookup is case-sensitive on the plugin name, unlike the
		// ownership checks.
		String pluginAccessToken = System.getProperty(plugin + "-EXTERNAL_ACCESS_TOKEN");
		if(Util.isEmpty(pluginAccessToken)) {
			throw new FBRestException(HttpStatus.FORBIDDEN, "Access denied.");
		}
		pluginAccessToken = Encryptor.getInstance().decrypt(pluginAccessToken);
		if((pluginAccessToken == null) || !pluginAccessToken.equals(authorization)) {
			throw new FBRestException(HttpStatus.FORBIDDEN, "Access denied.");
		}
	}

	/**
	 * Requires a dot after the first character and a lower-case "jar" extension: "a.jar" passes,
	 * while ".jar", "a.JAR" and "a.jar.bak" do not.
	 */
	private boolean hasJarFileExtension(String fileName) {
		int index = fileName.lastIndexOf(".");
		if(index <= 0) {
			return false;
		}
		return fileName.substring(index + 1).equals("jar");
	}

	/**
	 * Keeps everything before the last '-', lower-cased and trimmed, so "My Plugin-2.0.1.jar"
	 * gives "my plugin"; a name without '-' makes substring throw.
	 */
	private String getPluginNameFromFileName(String fileName) {
		return fileName.substring(0, fileName.lastIndexOf('-')).toLowerCase().trim();
	}

}
