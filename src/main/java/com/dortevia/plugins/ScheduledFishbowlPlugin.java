package com.dortevia.plugins;

import com.peldatec.client.common.Keys;
import com.peldatec.common.CacheListType;
import com.peldatec.common.data.LicenseContractResponse;
import com.peldatec.common.exceptions.FBException;
import com.peldatec.eve.ServerCache;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.ScheduleModule;
import com.peldatec.eve.modules.logic.integration.LogicPlugins;
import com.peldatec.util.KeyConst;
import com.peldatec.util.URLConst;
import com.peldatec.util.Util;
import com.fasterxml.jackson.databind.JsonNode;
import com.dortevia.TimerTask.IFBRunnable;
import com.dortevia.fbdata.plugins.PluginDataFpo;
import com.dortevia.fbdata.plugins.PluginInfoFpo;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbo.impl.ApiCallType;
import com.dortevia.fbo.impl.dataexport.QueryRow;
import com.dortevia.fbo.impl.message.response.MasterResponseImpl;
import com.dortevia.fbo.message.request.RequestBase;
import com.dortevia.fbo.message.response.ResponseBase;
import com.dortevia.sdk.constants.RecordTypeConst;
import com.dortevia.util.UtilXML;
import com.dortevia.util.exception.ExceptionMainFree;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Provides all utilities needed to interact with the Fishbowl server.
 */
public abstract class ScheduledFishbowlPlugin implements IFBRunnable, FBPlugin {
    //==========================================================================
    // Instance variables.
    //==========================================================================
    private ScheduleModule scheduleModule;
    /**
     * Fallback name; it prefixes access rights, property keys and every plugin data and info
     * record, so it must be set before any of those are used.
     */
    private String moduleName = "My Plugin";
    /**
     * Holds full names including the module-name prefix; the "-View" right is added on first read.
     */
    private List<String> accessRightList = new ArrayList<>();

    //==========================================================================
    // Methods to manipulate instance variables.
    //==========================================================================
    /**
     * Called by Logic.
     * Sets the {@link ScheduleModule} associated with this plugin.
     * 
     * @param scheduleModule
     *     The {@link ScheduleModule} to associate with this plugin.
     */
    public final void setScheduleModule (ScheduleModule scheduleModule) {
        this.scheduleModule = scheduleModule;
    }
    
    /**
     * Returns the {@link ScheduleModule} associated with this plugin.
     * 
     * @return
     *     The {@link ScheduleModule} associated with this plugin, or null if no {@link ScheduleModule} is associated.
     */
    private ScheduleModule getScheduleModule () {
        return scheduleModule;
    }
    
    /**
     * Returns this module's name.
     * If not set, this will return the value "My Plugin".
     * 
     * @return
     *     This module's name.
     */
    public String getModuleName () {
        return moduleName;
    }
    
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    @Override
    public String getPluginName() {
        return moduleName;
    }

    /**
     * Exposes the access right values that are supported by the module.
     * These are displayed to the user in the user file on the desktop client.
     *
     * @return
     *     The access right values that are supported by the module.
     */
    @Override
    public final List<String> getAccessRights () {
        // Always have the allow view item be first.
        if (!accessRightList.contains(getModuleName() + "-View")) {
            // The "-View" right is placed at index 0 on first call; rights added after that go to
            // the end. If the module name changes later, a second "-View" entry is added for the
            // new name.
            accessRightList.add(0, getModuleName() + "-View");
        }
        // Returns a copy so callers cannot change the stored list.
        return new ArrayList<>(accessRightList);
    }

    /**
     * Adds an access right to your plugin.
     * Your plugin's name will be automatically prepended. ("accessRightName" will be saved as "MyPlugin-accessRightName")
     *
     * @param accessRightName
     *     The access right name without the prepended plugin's name.
     */
    public final void addAccessRight (String accessRightName) {
        // Names already starting with the module name are stored as given, so a right whose name
        // merely begins with the module name gets no "-" prefix. Duplicates are not filtered.
        if (!accessRightName.startsWith(getModuleName())) {
            accessRightName = getModuleName() + "-" + accessRightName;
        }
        accessRightList.add(accessRightName);
    }

    //##########################################################################
    // SQL Statements.
    //##########################################################################
    /**
     * Runs the given query and returns the result of the query.
     * <br />
     * Do NOT mutate the results of this query. You will get a List of bytes representing everything returned.
     * Format the values in whatever manner you like.
     * <br />
     * <b>Example</b>
     * <pre>
     *    {@code String query = "SELECT binary_data, " // First column is binary data.
     *                        + "       string_data, " // Second column is string data.
     *                        + "       boolean_data " // Third column is boolean data.
     *                        + "FROM table_name";
     *                        
     *          List<QueryRow> result = runQuery(query);
     *          byte[] data = result.get(0).get(0); // First row, byte[] is the byte representation of "binary_data".
     *          String myString = new String(result.get(0).get(1)); // First row, string is the byte representation of "string_data".
     *          
     *          // Boolean gets its own accessor instead of the .get() one.
     *          boolean myBoolean = result.get(0).getBoolean(2); // First row, 3rd column. 'getBoolean()' is used since the value will either be 0 or 1.
     *    }
     * </pre>
     *
     * @param query
     *     The query to run.
     *
     * @return
     *     A list of all rows/columns returned by the query.
     */
    public final List<QueryRow> runQuery (String query) {
        // Requires setScheduleModule to have been called; otherwise getScheduleModule returns null
        // and this throws.
        return getScheduleModule().getLogicDataExport().runSqlQuery(query, Collections.emptyList());
    }

    /**
     * Runs a given SQL query using an ordered list of arguments.
     *
     * @param query
     *     The query being run.
     * @param parameters
     *     The arguments used to replace the '?' values.
     *
     * @return
     *     A list of all rows/columns returned by the query.
     */
    public final List<QueryRow> runQuery (String query, List<Object> parameters) {
        return getScheduleModule().getLogicDataExport().runSqlQuery(query, parameters);
    }

    /**
     * Executes a given SQL query using a named list of arguments.
     *
     * @param query
     *     The query being run.
     * @param parameters
     *     The parameters used to replace the named block values.
     *
     * @return
     *     A list of all rows/columns returned by the query.
     */
    public final List<QueryRow> runQuery (String query, Map<String, Object> parameters) {
        return getScheduleModule().getLogicDataExport().runSqlQuery(query, parameters);
    }

    //##########################################################################
    // RUN API REQUESTS
    //##########################################################################
    /**
     * Takes a request and runs it through the API.
     * The returned response will have already been converted to the base response type.
     * Should the type need to be cast (as with MasterResponse), this will not interfere.
     * 
     * @param <T>
     *     The main response type to be received.
     *     This is used for the convenience of casting.
     * @param requestType
     *     The API request name to run.
     * @param apiRequest
     *     The API request to pass to Fishbowl.
     * @return
     *     The response to the API request.
     * @throws FBException
     *     Thrown when XML is not properly configured for the current {@link RequestBase}.
     */
    public final <T extends ResponseBase> T runApiRequest (ApiCallType requestType, RequestBase apiRequest) throws FBException {
        try {
            // The request object is serialized to XML and sent through the string overload.
            return runApiRequest(requestType, UtilXML.getXML(apiRequest));
        } catch (ExceptionMainFree e) {
            throw new FBException("XML is not properly configured.", e);
        }
    }

    /**
     * Takes a request and runs it through the API.
     * The returned response will have already been converted to the base response type.
     * Should the type need to be cast (as with MasterResponse), this will not interfere.
     * 
     * @param <T>
     *     The main response type to be received.
     *     This is used for the convenience of casting.
     * @param requestType
     *     The API request name to run.
     * @param apiRequest
     *     The API request to pass to Fishbowl.
     * @return
     *     The response to the API request.
     * @throws FBException
     *     Thrown when the API call returns an error.
     */
    public final <T extends ResponseBase> T runApiRequest (ApiCallType requestType, String apiRequest) throws FBException {
        EVEvent request = EVEventUtil.createEvent();
        request.addObject(KeyConst.API_CALL_NAME, requestType);
        request.add(KeyConst.API_REQUEST, apiRequest);
        EVEvent response = getScheduleModule().getRequestProcessorModule().processClientApiCall(request);

        // An error response is raised as an exception before any response data is read.
        if (response.isMessageException()) {
            throw new FBException(response.getString("errorMessage"));
        }

        // Reads the field directly instead of through the getter. The server cache is pushed after
        // every successful call, because the API call may have changed cached data.
        ServerCache.pushServerCache(scheduleModule.getBroadcaster());
        MasterResponseImpl masterResponse = response.getObject(KeyConst.API_RESPONSE, MasterResponseImpl.class);

        //noinspection unchecked
        return (T) masterResponse.getResponseList().get(0);
    }

    // USER INFORMATION ========================================================
    /**
     * Returns the username of the user.
     *
     * @return
     *     The username of the user.
     */
    public final String getUsername () {
        // Reads the user from the server cache; a user missing from the cache would throw here.
        SysUserFpo user = CacheListType.USER.getFbData(getScheduleModule().getUserID());
        return user.getUserName();
    }

    /**
     * Returns the user's ID.
     * 
     * @return
     *         The database ID of the user.
     */
    public final int getUserId () {
        return getScheduleModule().getUserID();
    }

    //##########################################################################
    // PLUGIN PROPERTIES
    //##########################################################################
    /**
     * Returns the value of the given property, or null if no property is associated with the given key.
     * 
     * @param key
     *     The name of the property value to retrieve.
     * 
     * @return
     *     The value associated with the given property, or null if none exists.
     */
    public final String getPluginProperty (String key) {
        // Reads JVM system properties named "<moduleName>-<key>", so the result depends on the
        // current module name.
        return System.getProperty(getModuleName() + "-" + key);
    }

    /**
     * Saves the given plugin properties.
     * 
     * @param propertyMap
     *     The properties to be saved.
     */
    public final void savePluginProperties (Map<String, String> propertyMap) {
        getScheduleModule().getLogicPlugins().setProperties(getModuleName(), propertyMap);
    }

    //##########################################################################
    // PLUGIN INFO
    //##########################################################################
    /**
     * Saves the given {@link JsonNode} to the database and associates it with the given table ID.
     * 
     * Plugin Info can be viewed in the UI under the "Record Info" section of the Fishbowl client.
     * 
     * @param groupId
     *     The group the information is being saved under, or 0 for no group.
     * @param channelId
     *     The channel this message originated from, or null for no channel.
     * @param recordId
     *     The ID of the record the plugin info is being added for.
     * @param table
     *     The table that contains the record being saved.
     * @param info
     *     The data to be saved.
     */
    public final void savePluginInfo (int groupId, String channelId, int recordId, RecordTypeConst table, JsonNode info) {
        // Wraps the single record in a one-element list so it is saved through the same batch call
        // as the list overload.
        List<PluginInfoFpo> infoList = Collections.singletonList(new PluginInfoFpo(table.getTableName(), recordId, groupId, channelId, info, getModuleName()));
        EVEvent request = EVEventUtil.createEvent();
        request.addList(KeyConst.PLUGIN_DATA, infoList);
        getScheduleModule().getPluginModule().savePluginInfo(request);
    }

    /**
     * Saves the given {@link PluginInfoFpo} objects.
     * 
     * Plugin Info can be viewed in the UI under the "Record Info" section of the Fishbowl client.
     * 
     * @param dataList
     *     The data to be saved.
     */
    public final void savePluginInfo (List<PluginInfoFpo> dataList) {
        EVEvent request = EVEventUtil.createEvent();
        request.addList(KeyConst.PLUGIN_DATA, dataList);
        getScheduleModule().getPluginModule().savePluginInfo(request);
    }

    /**
     * Returns the {@link PluginInfoFpo} associated with the given table record.
     * 
     * Plugin Info can be viewed in the UI under the "Record Info" section of the Fishbowl client.
     * 
     * @param groupId
     *     The group of the {@link PluginInfoFpo} to be retrieved.
     * @param channelId
     *     The identifier for the message channel associated with this record.
     * @param recordId
     *     The ID associated with a known table.
     * @param table
     *     The table associated with the ID to be searched.
     * @return
     *     The {@link PluginInfoFpo} associated with the given table record.
     */
    public final PluginInfoFpo getPluginInfo (int groupId, String channelId, int recordId, RecordTypeConst table) {
        EVEvent request = EVEventUtil.createEvent();
        request.add(KeyConst.NAME, getModuleName());
        request.add(KeyConst.GROUP, groupId);
        request.add(KeyConst.CHANNEL_ID, channelId);
        request.add(KeyConst.RecordID, recordId);
        request.addObject(KeyConst.TableName, table);
        EVEvent response = getScheduleModule().getPluginModule().getPluginInfo(request);
        List<PluginInfoFpo> dataList = response.getList(KeyConst.PLUGIN_DATA, PluginInfoFpo.class);

        // When several records match, only the first one returned is used.
        if (dataList.isEmpty()) {
            return null;
        }
        return dataList.get(0);
    }

    /**
     * Returns a list of {@link PluginInfoFpo} items that match the given parameters.
     *
     * Plugin Info can be viewed in the UI under the "Record Info" section of the Fishbowl client.
     *
     * @param groupId
     *     The group of the {@link PluginInfoFpo} to be retrieved. (can be null)
     * @param channelId
     *     The identifier for the message channel associated with this record. (can be null)
     * @param recordId
     *     The ID associated with a known table. (can be null)
     * @param table
     *     The table associated with the ID to be searched.
     * @return
     *     The {@link PluginInfoFpo} items associated with the given table record.
     */
    public final List<PluginInfoFpo> getPluginInfoAll (Integer groupId, String channelId, Integer recordId, RecordTypeConst table) {
        EVEvent request = EVEventUtil.createEvent();
        request.add(KeyConst.NAME, getModuleName());
        request.add(KeyConst.GROUP, groupId);
        request.add(KeyConst.CHANNEL_ID, channelId);
        request.add(KeyConst.RecordID, recordId);
        request.addObject(KeyConst.TableName, table);
        EVEvent response = getScheduleModule().getPluginModule().getPluginInfo(request);
        return response.getList(KeyConst.PLUGIN_DATA, PluginInfoFpo.class);
    }

    /**
     * Deletes the {@link PluginInfoFpo} object associated with the given module name, table name and record ID.
     *
     * Plugin Info can be viewed in the UI under the "Record Info" section of the Fishbowl client.
     * 
     * @param groupId
     *     The group of the records to delete. (can be null)
     * @param channelId
     *     The identifier for the message channel associated with this record.
     * @param recordId
     *     The ID associated with a known table. (can be null)
     * @param table
     *     The table associated with the ID to be searched.
     */
    public final void deletePluginInfo (Integer groupId, String channelId, Integer recordId, RecordTypeConst table) {
        EVEvent request = EVEventUtil.createEvent();
        request.add(KeyConst.NAME, getModuleName());
        request.add(KeyConst.GROUP, groupId);
        request.add(KeyConst.CHANNEL_ID, channelId);
        request.add(KeyConst.RecordID, recordId);
        request.addObject(KeyConst.TableName, table);
        getScheduleModule().getPluginModule().deletePluginInfo(request);
    }

    //##########################################################################
    // PLUGIN DATA
    //##########################################################################
    /**
     * Returns the data associated with the given key.
     * If no data was found, null will be returned.
     * 
     * @param key
     *     The key used to retrieve the data.
     * 
     * @return
     *     The data associated with the key, or null if none was found.
     */
    public final String getPluginData (String key) {
        // A null group matches data saved without a group.
        return getPluginData(null, key);
    }

    /**
     * Returns the data associated with the given key and group.
     * If no data was found, null will be returned.
     * 
     * @param groupName
     *     The name of the group that contains the key.
     * @param key
     *     The key used to retrieve the data.
     * 
     * @return
     *     The data associated with the key, or null if none was found.
     */
    public final String getPluginData (String groupName, String key) {
        EVEvent request = EVEventUtil.createEvent();
        request.add(KeyConst.NAME, getModuleName());
        request.add(KeyConst.GROUP, groupName);
        request.add(KeyConst.KEY, key);
        EVEvent response = getScheduleModule().getPluginModule().getPluginData(request);
        List<PluginDataFpo> dataList = response.getList(KeyConst.PLUGIN_DATA, PluginDataFpo.class);

        if (dataList.isEmpty()) {
            return null;
        } else {
            return dataList.get(0).getInfo();
        }
    }

    /**
     * Returns all data for the given group.
     * If no data was found, an empty Map will be returned.
     * 
     * @param groupName
     *     The name of the group that contains the key.
     * @return
     *     All group data from the database.
     */
    public final Map<String, String> getPluginDataAll (String groupName) {
        EVEvent request = EVEventUtil.createEvent();
        request.add(KeyConst.NAME, getModuleName());
        request.add(KeyConst.GROUP, groupName);
        EVEvent response = getScheduleModule().getPluginModule().getPluginData(request);
        List<PluginDataFpo> dataList = response.getList(KeyConst.PLUGIN_DATA, PluginDataFpo.class);
        Map<String, Map<String, String>> dataMap = LogicPlugins.getData(dataList);

        // Only one group's data is expected; if several groups came back, the first one from the
        // map iterator is returned.
        if (dataMap.isEmpty()) {
            return new HashMap<>();
        } else {
            return dataMap.values().iterator().next();
        }
    }

    /**
     * Returns all data for the plugin.
     * If no data was found, an empty Map will be returned.
     *
     * @return
     *     All plugin data from the database.
     */
    public final Map<String, Map<String, String>> getPluginDataAll () {
        EVEvent request = EVEventUtil.createEvent();
        request.add(KeyConst.NAME, getModuleName());
        EVEvent response = getScheduleModule().getPluginModule().getPluginData(request);
        List<PluginDataFpo> dataList = response.getList(KeyConst.PLUGIN_DATA, PluginDataFpo.class);
        return LogicPlugins.getData(dataList);
    }

    /**
     * Saves the given data.
     * 
     * @param dataMap
     *     The data to save.
     */
    public final void savePluginData (Map<String, String> dataMap) {
        List<PluginDataFpo> dataList = new ArrayList<>();
        for (Map.Entry<String, String> data : dataMap.entrySet()) {
            // Ungrouped data is saved with an empty group name rather than null.
            dataList.add(new PluginDataFpo(getModuleName(), "", data.getKey(), data.getValue()));
        }

        EVEvent request = EVEventUtil.createEvent();
        request.addList(KeyConst.PLUGIN_DATA, dataList);
        getScheduleModule().getPluginModule().savePluginData(request);
    }

    /**
     * Saves the given group data.
     * The group names are the keys in the provided map.
     * 
     * @param dataMap
     *     The data to save.
     */
    public final void savePluginDataByGroup (Map<String, Map<String, String>> dataMap) {
        List<PluginDataFpo> dataList = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> groupEntry : dataMap.entrySet()) {
            Map<String, String> groupMap = groupEntry.getValue();
            // Groups mapped to null are skipped instead of failing.
            if (groupMap == null) {
                continue;
            }

            for (Map.Entry<String, String> data : groupMap.entrySet()) {
                dataList.add(new PluginDataFpo(getModuleName(), groupEntry.getKey(), data.getKey(), data.getValue()));
            }
        }

        EVEvent request = EVEventUtil.createEvent();
        request.addList(KeyConst.PLUGIN_DATA, dataList);
        getScheduleModule().getPluginModule().savePluginData(request);
    }

    /**
     * Saves the given group data.
     *
     * @param groupName
     *     The group name the data is being added for.
     * @param groupDataMap
     *     The data to save.
     */
    public final void savePluginDataByGroup (String groupName, Map<String, String> groupDataMap) {
        List<PluginDataFpo> dataList = new ArrayList<>();
        for (Map.Entry<String, String> data : groupDataMap.entrySet()) {
            dataList.add(new PluginDataFpo(getModuleName(), groupName, data.getKey(), data.getValue()));
        }

        EVEvent request = EVEventUtil.createEvent();
        request.addList(KeyConst.PLUGIN_DATA, dataList);
        getScheduleModule().getPluginModule().savePluginData(request);
    }
    
    /**
     * Deletes all data associated with this plugin.
     */
    public final void deletePluginData () {
        // Null group and null keys mean all of this plugin's data is deleted.
        deletePluginData(null, null);
    }

    /**
     * Deletes all data associated with the given group.
     * 
     * @param groupName
     *     The name of the group to delete.
     */
    public final void deletePluginData (String groupName) {
        deletePluginData(groupName, null);
    }

    /**
     * Deletes all data associated with the given keys.
     * 
     * @param keyList
     *     The keys of the data that will be deleted.
     */
    public final void deletePluginData (Set<String> keyList) {
        deletePluginData(null, keyList);
    }

    /**
     * Deletes all data associated with the given keys in the given group.
     * 
     * @param groupName
     * 		The name of the group that contains the keys.
     * @param keyList
     *     The keys of the data that will be deleted.
     */
    public final void deletePluginData (String groupName, Set<String> keyList) {
        EVEvent request = EVEventUtil.createEvent();
        request.add(KeyConst.NAME, getModuleName());
        request.add(KeyConst.GROUP, groupName);
        // With no key list, the deletion covers the whole group, or all data when the group is
        // also null.
        if (keyList != null) {
            request.addList(KeyConst.PLUGIN_DATA, new ArrayList<>(keyList));
        }
        getScheduleModule().getPluginModule().deletePluginData(request);
    }

    //==========================================================================
    // Internal utility methods.
    //==========================================================================
    // Looks up the given feature for this license key; trial installs always get "1".
    public final String checkFeature (String sugarField) {
        // Returns null for a null or empty feature name without contacting the server.
        if (Util.isEmpty(sugarField)) {
            return null;
        }

        Keys keyInfo = Keys.getServerInstance();
        // Trial installs are detected by the registered name "TRIAL" and never make the remote
        // call.
        if ("TRIAL".equals(keyInfo.getRegisteredName())) {
            return "1";
        }

        Map<String, String> params = new HashMap<>();
        params.put("l", keyInfo.getLicenseKey());
        params.put("f", sugarField);
        // A blocking HTTP request, sent with the license key and feature name as "l" and "f".
        return Util.getResponseFromUrl(URLConst.FB_FEATURE_DATA.getUrl(), params);
    }

    /**
     * Reports whether this install is under contract; trial installs always count as in contract.
     */
    public final boolean inContract () {
        Keys keyInfo = Keys.getServerInstance();
        if ("TRIAL".equals(keyInfo.getRegisteredName())) {
            return true;
        }

        Map<String, String> params = new HashMap<>();
        params.put("key", keyInfo.getLicenseKey());
        // The company name is upper-cased with Locale.US so the result does not change with the
        // server locale.
        params.put("company", keyInfo.getRegisteredName().toUpperCase(Locale.US));
        String jsonResponse = Util.getResponseFromUrl(URLConst.FB_CHECK_LICENSE_KEY.getUrl(), params);

        // The response dates are parsed in "yyyy-MM-dd" format.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        LicenseContractResponse licenseColor = gson.fromJson(jsonResponse, LicenseContractResponse.class);
        return licenseColor.inContract();
    }
}
