/*
 * Spring service for the "My Fishbowl" module: it supplies the module name and its access keys
 * through BaseModule's methods, and answers one client-called method that only returns a response.
 */
package com.peldatec.eve.modules;

import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.dortevia.util.annotation.ClientCalled;

import org.springframework.stereotype.Service;

@Service
public class PortalModule extends BaseModule {
    public static final String MODULE_NAME = "My Fishbowl";
    public static final String ACCESS_VIEW = MODULE_NAME + "-View";
    public static final String ACCESS_CONTRACT = MODULE_NAME + "-Contract";
    public static final String ACCESS_COMPANY = MODULE_NAME + "-Company";
    public static final String ACCESS_PRODUCTS = MODULE_NAME + "-Products";
    public static final String ACCESS_TICKETS = MODULE_NAME + "-Create Tickets";
    /**
     * Each key is MODULE_NAME plus a suffix, e.g. ACCESS_VIEW is "My Fishbowl-View"; getAccessList
     * returns this same array, so any change to it is seen by every caller.
     */
    public static final String[] ACCESS_KEY_LIST = {
            ACCESS_VIEW,
            ACCESS_CONTRACT,
            ACCESS_COMPANY,
            ACCESS_PRODUCTS,
            ACCESS_TICKETS};
    public static final String METHOD_TIMEOUT_REFRESH = "timeoutRefresh";

    
    
    
    /**
     * @see BaseModule#getModuleName()
     */
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * @see BaseModule#getAccessList
     */
    public String[] getAccessList() {
        return ACCESS_KEY_LIST;
    }

    /**
     * Does nothing but answer with an empty response, so a call keeps the client's session alive.
     */
    @ClientCalled(METHOD_TIMEOUT_REFRESH)
    public EVEvent timeoutRefresh(EVEvent event) {
        // Builds the response from the incoming event and MSG_RESPONSE, without reading or
        // changing any module state.
        return EVEventUtil.createResponse(event, MSG_RESPONSE);
    }

}
