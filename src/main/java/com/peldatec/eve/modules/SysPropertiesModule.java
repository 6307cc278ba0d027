/*
 * Exposes system and user property operations to clients as engine events. Each @ClientCalled
 * handler reads its inputs from the request event under the KEY_ constants (or KeyConst keys),
 * hands the work to the injected LogicSysProperties bean, and returns a response made by
 * EVEventUtil.createResponse with MSG_RESPONSE that carries any results. The logic bean is the
 * only state the handlers share. Initialisation must run before any handler, because onInit has
 * the logic bean set up the default properties after the base module has initialised. The two
 * get-and-increment handlers are synchronized on the module instance, so their calls run one at a
 * time through this bean.
 */
package com.peldatec.eve.modules;

import com.peldatec.client.common.Keys;
import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.common.data.sysproperties.SysPropertiesModuleConsts;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.setup.LogicSysProperties;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.SysPropertyFpo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class SysPropertiesModule extends BaseModule implements SysPropertiesModuleConsts
{
    /** field used to get/set items in EVEvents */
    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";
    /**
     * Names the entry that must hold an actual String[] for getProperties, since the handler casts
     * it directly.
     */
    public static final String KEY_LIST = "keyList";
    public static final String KEY_USER_ID = "userID";
    public static final String KEY_CATEGORY_ID = "categoryID";
    public static final String KEY_PROPERTY_LIST = "propertyList";
    public static final String KEY_PROPERTY_NAME_LIST = "propertyNameList";
    public static final String KEY_READABLE = "readable";
    public static final String KEY_WRITABLE = "writable";
    public static final String KEY_SYSPROPERTIES = "sysproperties";
    /**
     * The event key contains a space, so clients must send this exact name to address a row by ID.
     */
    public static final String KEY_SYSPROPERTIES_ID = "sysproperties id";

    /** Application context bean */
    @Autowired
    private LogicSysProperties logicSysProperties;

    /**
     * SysProperties module This creates a new instance
     */
    public SysPropertiesModule()
    {
        // Sets the module details from Module.PROPERTY when the bean is constructed, before any
        // event is handled.
        setModuleDetails(Module.PROPERTY);
    }

    /**
     * Runs the base initialisation first, then prepares the default properties and the date
     * formatters used by the rest of the code.
     */
    @Override
    public void onInit()
    {
        super.onInit();
        // setupDefaultProperties is also called by getAllSysProperties, where its returned map is
        // sent to the client as the full default set.
        logicSysProperties.setupDefaultProperties();
        Util.setupDateFormatters();
    }

    /**
     * Set a property value for a key <br>
     * 
     * Server request/response for <B>MethodConst.SET_PROPERTY</B>
     * <DL>
     * <DT>in</DT>
     * <DD>key:String The key to get/set the property value</DD>
     * <DD>value:String The key's new value</DD>
     * </DL>
     * <p>
     * 
     * @see LogicSysProperties#setProperty(String, String)
     */
    @ClientCalled(methodName = MethodConst.SET_PROPERTY)
    public EVEvent setProperty(EVEvent event)
    {
        String key = event.getString(KEY_KEY);
        String value = event.getString(KEY_VALUE);
        // Key and value pass to the logic bean as read, with no check here for a missing key.
        logicSysProperties.setProperty(key, value);
        // The response carries no payload, so a client learns of success only because no exception
        // event comes back.
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Set a user properties for a categoryID and userID <br>
     * Saves the properties at the specified categoryID and userID <br>
     * 
     * Server request/response for <B>MethodConst.SET_USERPROPERTIES</B>
     * <DL>
     * <DT>in</DT>
     * <DD>propertyList:Map:String The new set of properties</DD>
     * <DD>categoryID:int the property category</DD>
     * <DD>userID:int The propety GUI users's ID
     * </DL>
     * <p>
     * 
     * @see LogicSysProperties#setUserProperties(java.util.Map, int, int)
     */
    @SuppressWarnings("unchecked")
    @ClientCalled(methodName = MethodConst.SET_USERPROPERTIES)
    public EVEvent setUserProperties(EVEvent event)
    {
        // A missing or unreadable property map yields null, which the check below turns into an
        // exception event before any user lookup.
        final Map<String, String> properties = event.getMap(KEY_PROPERTY_LIST, String.class, String.class);
        final int categoryID = event.getInt(KEY_CATEGORY_ID);
        int userID = event.getInt(KEY_USER_ID);
        // Returning here leaves stored properties untouched; an empty but non-null map still goes
        // on to the logic bean.
        if (properties == null) return EVEventUtil.exceptionEvent(event, "Unable to save properties.");
        // Any userID below 1, such as 0 or -5, counts as absent and is replaced by the module's
        // getUserID(), so a client can omit the field to act on its own properties.
        if (userID < 1)
        {
            // fall back to the current user
            userID = getUserID();
        }
        // The category and resolved user together pick where the whole map is saved.
        logicSysProperties.setUserProperties(properties, categoryID, userID);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Get the properties for a specific categoryID and userID <br>
     * 
     * Server request/response for <B>MethodConst.GET_USERPROPERTIES</B>
     * <DL>
     * <DT>in</DT>
     * <DD>categoryID:int The ID of the category to retrieve properties</DD>
     * <DD>userID:int The propety GUI user's ID
     * </DL>
     * <DL>
     * <DT>out</DT>
     * <DD>propertyList:Map:String The set of properties in the specified
     * category</DD>
     * </DL>
     * 
     * @see LogicSysProperties#getUserProperties(int, int)
     */
    @ClientCalled(methodName = MethodConst.GET_USERPROPERTIES)
    public EVEvent getUserProperties(EVEvent event)
    {
        // The response is built first so the looked-up map can be attached to it under
        // propertyList.
        EVEvent res = EVEventUtil.createResponse(event, MSG_RESPONSE);
        final int categoryID = event.getInt(KEY_CATEGORY_ID);
        int userID = event.getInt(KEY_USER_ID);
        // The same below-1 fallback as setUserProperties, so reads and writes default to the same
        // user.
        if (userID < 1)
        {
           // fall back to the current user
           userID = getUserID();
        }
        final Map<String, String> propertyMap = logicSysProperties.getUserProperties(categoryID, userID);
        res.addMap(KEY_PROPERTY_LIST, propertyMap);
        return res;
    }

    /**
     * Get the property key information
     * <p>
     * 
     * Server request/response for <B>MethodConst.GET_PROPERTY_KEYS</B>
     * <DL>
     * <DT>out</DT>
     * <DD>KeyInfo:Object An object with the list of keys and a hash associated with them for packet
     * CRC's</DD>
     * </DL>
     * <p>
     * 
     * @see Keys
     */
    @ClientCalled(methodName = MethodConst.GET_PROPERTY_KEYS)
    public EVEvent getKeys(EVEvent event)
    {
        EVEvent res = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // getKeys is static on LogicSysProperties and does not use the injected bean.
        Keys keys = LogicSysProperties.getKeys();
        // Stored under the literal "KeyInfo" rather than a KEY_ constant, so clients must read
        // that exact name.
        res.addObject("KeyInfo", keys);
        return res;
    }

    /**
     * Get the value for a specified property key.
     * <P>
     * Server request/response for <B>MethodConst.GET_PROPERTY</B>
     * <DL>
     * <DT>in</DT>
     * <DD>key:String The key to get/set the property value</DD>
     * </DL>
     * <p>
     * 
     * <DL>
     * <DT>out</DT>
     * <DD>value:String The property's value</DD>
     * </DL>
     * </P>
     * 
     * @see LogicSysProperties#getPropertyValue(String)
     */
    @ClientCalled(methodName = MethodConst.GET_PROPERTY)
    public EVEvent getProperty(EVEvent event)
    {
        EVEvent res = EVEventUtil.createResponse(event, MSG_RESPONSE);
        final String key = event.getString(KEY_KEY);
        // Whatever the logic bean returns is added under value, even null, unlike getIncProperty
        // which leaves the entry out.
        final String value = logicSysProperties.getPropertyValue(key);
        res.add(KEY_VALUE, value);
        return res;
    }

    /**
     * Get and increment the value for a specified key.
     * <P>
     * Server request/response for <B>MethodConst.GET_INC_PROPERTY</B>
     * <DL>
     * <DT>in</DT>
     * <DD>key:String The key to get/set the property value</DD>
     * </DL>
     * <p>
     * 
     * <DL>
     * <DT>out</DT>
     * <DD>value:String The property's new incremental value</DD>
     * </DL>
     * </P>
     * 
     * @see LogicSysProperties#getIncProperty(String)
     */
    @ClientCalled(methodName = MethodConst.GET_INC_PROPERTY)
    public synchronized EVEvent getIncProperty(EVEvent event)
    {
        final String key = event.getString(KEY_KEY);
        // Because this handler is synchronized, two clients incrementing the same key through this
        // module never interleave here.
        final String value = logicSysProperties.getIncProperty(key);
        final EVEvent res = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // A null result leaves the value entry out of the response entirely, so clients must check
        // for its presence.
        if (value != null) res.add(KEY_VALUE, value);
        return res;
    }

    /**
     * Get and increment the value for a specified key.
     * <P>
     * Server request/response for <B>MethodConst.GET_INC_PROPERTY_NOT_NULL</B>
     * <DL>
     * <DT>in</DT>
     * <DD>key:String The key to get/set the property value</DD>
     * </DL>
     * <p>
     * 
     * <DL>
     * <DT>out</DT>
     * <DD>value:String The property's new incremental value</DD>
     * </DL>
     * </P>
     * 
     * @see LogicSysProperties#getIncPropertyNotNull(String)
     */
    @ClientCalled(methodName = MethodConst.GET_INC_PROPERTY_NOT_NULL)
    public synchronized EVEvent getIncPropertyNotNull(EVEvent event)
    {
        final String key = event.getString(KEY_KEY);
        // The not-null variant is trusted to return a value, so the entry is always added.
        final String value = logicSysProperties.getIncPropertyNotNull(key);
        final EVEvent res = EVEventUtil.createResponse(event, MSG_RESPONSE);
        res.add(KEY_VALUE, value);
        return res;
    }

    /**
     * Get properties from sys properties based on the key list.
     * <P>
     * Server request/response for <B>MethodConst.GET_PROPERTIES</B>
     * <DL>
     * <DT>in</DT>
     * <DD>keyList:String[] The keys of the properties to get</DD>
     * </DL>
     * <p>
     * 
     * <DL>
     * <DT>out</DT>
     * <DD>propertyList:Map:String The properties for the given keys</DD>
     * </DL>
     * </P>
     * 
     * @see LogicSysProperties#getProperties(String[])
     */
    @SuppressWarnings("unchecked")
    @ClientCalled(methodName = MethodConst.GET_PROPERTIES)
    public EVEvent getProperties(EVEvent event)
    {
        // The cast requires a real String[] in the event; any other array or collection type
        // raises a ClassCastException here.
        final String[] keys = (String[]) event.get(KEY_LIST);
        final Map<String, String> properties = logicSysProperties.getProperties(keys);
        final EVEvent res = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The map returned by the logic bean is sent back as is under propertyList.
        res.addMap(KEY_PROPERTY_LIST, properties);
        return res;
    }

    /**
     * Server request/response for <B>MethodConst.SET_PROPERTIES</B>
     * <DL>
     * <DT>in</DT>
     * <DD>propertyList:Map:String The new set of properties</DD>
     * <DD>readable:boolean The readable flag</DD>
     * <DD>writable:boolean The writable flag</DD>
     * </DL>
     * <p>
     * 
     * @see LogicSysProperties#setProperties
     */
    @SuppressWarnings("unchecked")
    @ClientCalled(methodName = MethodConst.SET_PROPERTIES)
    public EVEvent setProperties(EVEvent event)
    {
        // The map is cast to HashMap with Object keys, so the event must carry a HashMap under
        // propertyList or the cast fails.
        Map<Object, String> properties = (HashMap<Object, String>) event.getObject(KEY_PROPERTY_LIST);
        // Both flags are read as Boolean and passed together with the map, applying the same
        // readable and writable settings to every entry.
        Boolean readable = event.getBooleanValue(KEY_READABLE);
        Boolean writable = event.getBooleanValue(KEY_WRITABLE);

        logicSysProperties.setProperties(properties, readable, writable);
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    /**
     * Answers two parts: the names from getAllSystemProperties and the map that
     * setupDefaultProperties returns.
     */
    @ClientCalled(methodName = MethodConst.GET_ALL_SYSPROPERTIES)
    public EVEvent getAllSysProperties(EVEvent event)
    {
        List<String> systemPropertyNameList = logicSysProperties.getAllSystemProperties();
        // Calling setupDefaultProperties again here yields the defaults map sent to the client.
        Map<String, String> allDefaultProperties = logicSysProperties.setupDefaultProperties();

        EVEvent resultEvent = EVEventUtil.createResponse(event, MSG_RESPONSE);
        resultEvent.addList(KEY_PROPERTY_NAME_LIST, systemPropertyNameList);
        resultEvent.addMap(KEY_PROPERTY_LIST, allDefaultProperties);
        return resultEvent;
    }

    /**
     * Key and value act as the search terms, and count with startIndex select one page, e.g. count
     * 50 from startIndex 100 asks for rows 100 to 149 if the logic bean pages that way.
     */
    @ClientCalled(methodName = MethodConst.GET_SYSPROPERTIES_LIST)
    public EVEvent getSysPropertiesList(EVEvent event)
    {
        String key = event.getString(KEY_KEY);
        String value = event.getString(KEY_VALUE);
        int count = event.getInt(KeyConst.RECORD_COUNT);
        int startIndex = event.getInt(KeyConst.START_INDEX);
        @SuppressWarnings("unchecked")
        ArrayList<Object[]> results = (ArrayList<Object[]>) logicSysProperties.getSysPropertiesList(key, value, count, startIndex);

        EVEvent resultEvent = EVEventUtil.createResponse(event, MSG_RESPONSE);
        resultEvent.addTable(KeyConst.SEARCH_RESULTS, results);
        return resultEvent;
    }

    @ClientCalled(methodName = MethodConst.GET_SYSPROPERTIES_DETAILS)
    public EVEvent getSysPropertiesDetails(EVEvent event)
    {
        int sysPropertiesID = event.getInt(KEY_SYSPROPERTIES_ID);
        SysPropertyFpo sysPropertiesFpo = logicSysProperties.getSysPropertyDetails(sysPropertiesID);

        EVEvent resultEvent = EVEventUtil.createResponse(event, MSG_RESPONSE);

        // When no row matches the ID, the response is sent without the sysproperties entry rather
        // than as an exception.
        if (sysPropertiesFpo != null) resultEvent.addObject(KEY_SYSPROPERTIES, sysPropertiesFpo);
        return resultEvent;
    }

    @ClientCalled(methodName = MethodConst.UPDATE_SYSPROPERTIES_ITEM)
    public EVEvent updateSysProperties(EVEvent event)
    {
        SysPropertyFpo sysPropertiesFpo = event.getObject(KEY_SYSPROPERTIES, SysPropertyFpo.class);
        // The client receives the object the logic bean returns after the update, not the one it
        // sent.
        SysPropertyFpo updatedSysPropertiesFpo = logicSysProperties.updateSysProperty(sysPropertiesFpo);

        EVEvent resultEvent = EVEventUtil.createResponse(event, MSG_RESPONSE);
        resultEvent.addObject(KEY_SYSPROPERTIES, updatedSysPropertiesFpo);
        return resultEvent;
    }

    @ClientCalled(methodName = MethodConst.DELETE_SYSPROPERTIES_ITEM)
    public EVEvent deleteSysProperties(EVEvent event)
    {
        int sysPropertiesID = event.getInt(KEY_SYSPROPERTIES_ID);
        // Deletes by the numeric ID read under the space-containing key name.
        logicSysProperties.deleteSysProperty(sysPropertiesID);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.LOAD_GUI_PROPERTIES)
    public EVEvent loadGuiProperties(EVEvent event)
    {
        Properties guiProperties = logicSysProperties.loadGuiProperties();

        EVEvent resultEvent = EVEventUtil.createResponse(event, MSG_RESPONSE);
        // The loaded Properties object is sent whole under KeyConst.GUI_PROPERTIES.
        resultEvent.addObject(KeyConst.GUI_PROPERTIES, guiProperties);
        return resultEvent;
    }

    @ClientCalled(methodName = MethodConst.SAVE_GUI_PROPERTIES)
    public EVEvent saveGuiProperties(EVEvent event)
    {
        Properties guiProperties = event.getObject(KeyConst.GUI_PROPERTIES, Properties.class);
        // The same key is used to receive and to send GUI properties, so load and save are
        // symmetric.
        logicSysProperties.saveGuiProperties(guiProperties);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

    @ClientCalled(methodName = MethodConst.DELETE_GUI_PROPERTIES)
    public EVEvent deleteGuiProperties(EVEvent event)
    {
        // The user ID is read under KeyConst.USER_ID rather than this class's KEY_USER_ID, and no
        // fallback to the current user applies here.
        int userID = event.getInt(KeyConst.USER_ID);
        logicSysProperties.deleteGuiProperties(userID);

        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }
}
