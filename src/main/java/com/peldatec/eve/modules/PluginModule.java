package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.integration.LogicPlugins;
import com.peldatec.util.KeyConst;
import com.dortevia.fbdata.plugins.PluginDataFpo;
import com.dortevia.fbdata.plugins.PluginInfoFpo;
import com.dortevia.plugins.PluginScannerUtil;
import com.dortevia.sdk.constants.RecordTypeConst;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

/**
 * The EVE-side of the EVE #/FB Plugin framework
 * 
 */

@Service
@Controller
public class PluginModule extends BaseModule {

    @Autowired
    private LogicPlugins logicPlugins;

    public PluginModule() {
        setModuleDetails(Module.PLUGIN);
    }

    public LogicPlugins getLogicPlugins() {
        return logicPlugins;
    }
    
    /**
     * get a list of the plugin files
     * 
     * @param request [ {@link MethodConst} ]
     * @return  [ {@link KeyConst#PLUGIN_LIST} list of the plugin files ] 
     */
    @ClientCalled(methodName = MethodConst.GET_PLUGIN_LIST)
    public EVEvent getPluginList(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addList(KeyConst.PLUGIN_LIST, PluginScannerUtil.getAllPluginFiles());

        return response;
    }
    
    /**
     * download the plugin file
     * 
     * @param request [ {@link MethodConst} {@link KeyConst#PLUGIN_URL} ]
     * @return  [ {@link KeyConst#SUCCESS} ] 
     */
    @ClientCalled(methodName = MethodConst.DOWNLOAD_PLUGIN)
    public EVEvent downloadPlugin(EVEvent request) {
        // Download plugin
        String pluginUrl = request.getString(KeyConst.PLUGIN_URL);
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.add(KeyConst.SUCCESS, logicPlugins.downloadPlugin(pluginUrl));
        
        return response;
    }
    
    /**
     * update the plugin
     * 
     * @param request [ {@link MethodConst} {@link KeyConst#PLUGIN_URL} ]
     * @return  [ {@link KeyConst#SUCCESS} ] 
     */
    @ClientCalled(methodName = MethodConst.UPDATE_PLUGIN)
    public EVEvent updatePlugin(EVEvent request) {
        // Update plugin
        String pluginUrl = request.getString(KeyConst.PLUGIN_URL);
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.add(KeyConst.SUCCESS, logicPlugins.handleUpdatePlugin(pluginUrl));
        
        return response;
    }
    
    /**
     * uninstall the plugin
     * 
     * @param request [ {@link MethodConst} {@link KeyConst#PLUGIN_URL} ]
     * @return  [ {@link KeyConst#SUCCESS} ] 
     */
    @ClientCalled(methodName = MethodConst.UNINSTALL_PLUGIN)
    public EVEvent uninstallPlugin(EVEvent request) {
        // Remove plugin
        String pluginUrl = request.getString(KeyConst.PLUGIN_URL);
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.add(KeyConst.SUCCESS, logicPlugins.stagePluginForRemoval(pluginUrl));
        
        return response;
    }
    
    /**
     * save a set of key/value pairs associated with this plugin
     * 
     * @param request [ {@link MethodConst} {@link KeyConst#PROPERTY_MAP} 
     *                  {@link KeyConst#NAME} ]
     * @return  [ {} ] 
     */
    @ClientCalled(methodName = MethodConst.SAVE_PLUGIN_PROPERTIES)
    public EVEvent savePluginProperties(EVEvent request) {
        Map<String, String> propertyMap = request.getMap(KeyConst.PROPERTY_MAP, String.class, String.class);
        String pluginName = request.getString(KeyConst.NAME);

        logicPlugins.setProperties(pluginName, propertyMap);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    /**
     * delete key/value pairs associated with this plugin
     * 
     * @param request [ {@link MethodConst} {@link KeyConst#PROPERTY_MAP} 
     *                  {@link KeyConst#NAME} ]
     * @return  [ {} ] 
     */
    @ClientCalled(methodName = MethodConst.DELETE_PLUGIN_PROPERTIES)
    public EVEvent deletePluginProperties(EVEvent request) {
        Map<String, String> propertyMap = request.getMap(KeyConst.PROPERTY_MAP, String.class, String.class);
        String pluginName = request.getString(KeyConst.NAME);

        logicPlugins.deleteProperties(pluginName, propertyMap);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    /**
     * save a set of plugin data entries
     * 
     * @param request [ {@link MethodConst} {@link KeyConst#PLUGIN_DATA} ]
     * @return  [ {} ] 
     */
    @ClientCalled(methodName = MethodConst.SAVE_PLUGIN_DATA)
    public EVEvent savePluginData(EVEvent request) {
        List<PluginDataFpo> dataList = request.getList(KeyConst.PLUGIN_DATA, PluginDataFpo.class);
        
        logicPlugins.saveData(dataList);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    /**
     * delete plugin data entries for the given plugin, group and keys
     *
     * @param request [ {@link MethodConst} {@link KeyConst#NAME} {@link KeyConst#GROUP}
     *                  {@link KeyConst#PLUGIN_DATA} ]
     * @return  [ {} ] 
     */
    @ClientCalled(methodName = MethodConst.DELETE_PLUGIN_DATA)
    public EVEvent deletePluginData(EVEvent request) {
        String pluginName = request.getString(KeyConst.NAME);
        String groupName = request.getString(KeyConst.GROUP);
        List<String> keyList = request.getList(KeyConst.PLUGIN_DATA, String.class);
        
        logicPlugins.deleteData(pluginName, groupName, keyList);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    /**
     * get plugin data entries for the given plugin, group and key
     * 
     * @param request [ {@link MethodConst} {@link KeyConst#NAME} {@link KeyConst#GROUP}
     *                  {@link KeyConst#KEY} ]
     * @return  [ {@link KeyConst#PLUGIN_DATA} ] 
     */
    @ClientCalled(methodName = MethodConst.GET_PLUGIN_DATA)
    public EVEvent getPluginData(EVEvent request) {
        String pluginName = request.getString(KeyConst.NAME);
        String groupName = request.getString(KeyConst.GROUP);
        String key = request.getString(KeyConst.KEY);

        List<PluginDataFpo> dataList = logicPlugins.getData(pluginName, groupName, key);

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addList(KeyConst.PLUGIN_DATA, dataList);        
        
        return response;
    }

    /**
     * save a set of plugin info entries
     * 
     * @param request [ {@link MethodConst} {@link KeyConst#PLUGIN_DATA} ]
     * @return  [ {} ] 
     */
    @ClientCalled(methodName = MethodConst.SAVE_PLUGIN_INFO)
    public EVEvent savePluginInfo(EVEvent request) {
        List<PluginInfoFpo> dataList = request.getList(KeyConst.PLUGIN_DATA, PluginInfoFpo.class);
        
        logicPlugins.saveInfo(dataList);

        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    /**
     * delete info records associated with this plugin
     * 
     * @param request [ {@link MethodConst} {@link KeyConst#NAME} {@link KeyConst#GROUP} {@link KeyConst#CHANNEL_ID}
     * {@link KeyConst#RecordID} {@link KeyConst#TableName} ]
     * @return  [ {} ]
     */
    @ClientCalled(methodName = MethodConst.DELETE_PLUGIN_INFO)
    public EVEvent deletePluginInfo(EVEvent request) {
        String pluginName = request.getString(KeyConst.NAME);
        Integer groupId = request.getIntValue(KeyConst.GROUP);
        String channelId = request.getString(KeyConst.CHANNEL_ID);
        Integer recordId = request.getIntValue(KeyConst.RecordID);
        RecordTypeConst table = request.getObject(KeyConst.TableName, RecordTypeConst.class);
        
        logicPlugins.deleteInfo(pluginName, groupId, channelId, recordId, table);

        // Send results
        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }
    
    /**
     * get info records associated with this plugin
     * 
     * @param request [ {@link MethodConst} {@link KeyConst#NAME} {@link KeyConst#GROUP} {@link KeyConst#CHANNEL_ID}
     * {@link KeyConst#RecordID} {@link KeyConst#TableName} ]
     * @return  [ {@link KeyConst#PLUGIN_DATA} list of {@link PluginInfoFpo} ]
     */
    @ClientCalled(methodName = MethodConst.GET_PLUGIN_INFO)
    public EVEvent getPluginInfo(EVEvent request) {
        String pluginName = request.getString(KeyConst.NAME);
        Integer groupId = request.getIntValue(KeyConst.GROUP);
        String channelId = request.getString(KeyConst.CHANNEL_ID);
        Integer recordId = request.getIntValue(KeyConst.RecordID);
        RecordTypeConst table = request.getObject(KeyConst.TableName, RecordTypeConst.class);

        List<PluginInfoFpo> dataList = logicPlugins.getInfo(pluginName, groupId, channelId, recordId, table);

        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addList(KeyConst.PLUGIN_DATA, dataList);        
        
        return response;
    }

} // PluginModule
