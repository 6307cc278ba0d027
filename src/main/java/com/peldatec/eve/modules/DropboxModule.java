/*
 * Exposes Dropbox operations that clients can call. Each @ClientCalled handler reads any inputs
 * from the request event and delegates the work to the injected LogicDropbox. It then returns a
 * response built from that request, with the result stored under a fixed key. Two static helpers
 * sit alongside the handlers: one reads the integration flag and one builds combined access names.
 * All handlers reach the logic through getLogicDropbox(), so they depend on Spring having injected
 * that field.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.MethodConst;
import com.peldatec.common.Module;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.modules.logic.integration.LogicDropbox;
import com.peldatec.util.KeyConst;
import com.dortevia.sdk.constants.SystemPropertyConst;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class DropboxModule extends BaseModule {

    /**
     * Key used both to read the map in saveModuleAssociations and to write it in
     * getModuleAssociations, so the client sends and receives the same shape.
     */
    public static final String KEY_MODULE_ASSOCIATIONS = "moduleAssociations";
    /**
     * Key for the single boolean flag returned by getModuleAssociation.
     */
    public static final String KEY_MODULE_ASSOCIATION = "moduleAssociation";

    /**
     * Field-injected by Spring, so it is still unset while the constructor runs; handlers rely on
     * it being wired after construction.
     */
    @Autowired
    private LogicDropbox logicDropbox;

    /**
     * Basic Constructor for the DropboxModule
     */
    public DropboxModule() {
        // Sets this module's identity in the base class at construction time, before any injection
        // happens.
        setModuleDetails(Module.DROPBOX);
    }

    @Override
    public void onInit() {
        // Adds no work of its own beyond the base initialization.
        super.onInit();
    }

    /**
     * @return The <code>LogicDropbox</code> for use with Dropbox functionality
     */
    public LogicDropbox getLogicDropbox() {
        return logicDropbox;
    }

    /**
     * This is called by the client to get the Dropbox authorization url.
     *
     * @param request Reference to the Request event
     * @return EVEvent - the authorize url
     */
    @ClientCalled(methodName = MethodConst.GET_DROPBOX_AUTHORIZE_URL)
    public EVEvent getAuthorizeUrl(EVEvent request) {
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // The URL comes entirely from LogicDropbox; nothing in the request is read.
        String requestUrl = getLogicDropbox().getAuthorizeUrl();
        response.add(KeyConst.AUTH_URL, requestUrl);
        return response;
    }

    /**
     * This is called by the client to get the Dropbox access token
     *
     * @param request Reference to the Request event
     * @return EVEvent - The response including the access token
     */
    @ClientCalled(methodName = MethodConst.CREATE_DROPBOX_ACCESS_TOKEN)
    public EVEvent createAccessToken(EVEvent request) {
        String authCode = request.getString(KeyConst.AUTH_CODE);
        // The client's authorization code is passed through unchecked for exchange into an access
        // token.
        String accessToken = getLogicDropbox().getAccessToken(authCode);
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        // The token goes out under the system property's name rather than a KeyConst key, so
        // clients must read it by that name.
        response.add(SystemPropertyConst.DROPBOX_ACCESS_TOKEN.getName(), accessToken);
        return response;
    }

    /**
     * This is called by the client to get the Dropbox path associations for the modules.
     *
     * @param request Reference to the Request event
     * @return EVEvent - the list of path associations.
     */
    @ClientCalled(methodName = MethodConst.GET_DROPBOX_MODULE_ASSOCIATIONS)
    public EVEvent getModuleAssociations(EVEvent request) {
        // Each entry maps a module name to its association flag.
        Map<String, Boolean> moduleAssociationList = getLogicDropbox().getAssociatedModuleList();
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addMap(KEY_MODULE_ASSOCIATIONS, moduleAssociationList);
        return response;
    }

    /**
     * This is called by the client to save a list of Dropbox path associations for the modules.
     *
     * @param request Reference to the Request event
     * @return EVEvent - the result of the save operation
     */
    @ClientCalled(methodName = MethodConst.SAVE_DROPBOX_MODULE_ASSOCIATION)
    public EVEvent saveModuleAssociations(EVEvent request) {
        // Read as String to Boolean, matching what getModuleAssociations writes under the same
        // key.
        Map<String, Boolean> moduleAssociationList = request.getMap(KEY_MODULE_ASSOCIATIONS, String.class, Boolean.class);
        getLogicDropbox().saveModuleAssociations(moduleAssociationList);
        // The response carries no payload; its return alone signals that the save call completed.
        return EVEventUtil.createResponse(request, MSG_RESPONSE);
    }

    /**
     * This is called by the client to get a single Dropbox path association for a specified module.
     *
     * @param request Reference to the Request event
     * @return EVEvent - the association flag for the module
     */
    @ClientCalled(methodName = MethodConst.GET_DROPBOX_MODULE_ASSOCIATION)
    public EVEvent getModuleAssociation(EVEvent request) {
        String moduleName = request.getString(KeyConst.MODULE_NAME);
        // Looks up the flag for the one module named in the request.
        boolean association = getLogicDropbox().getModuleAssociation(moduleName);
        EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.add(KEY_MODULE_ASSOCIATION, association);

        return response;
    }

    /**
     * Determines if system is integrated with Dropbox
     *
     * @return True if integrated
     */
    public static boolean checkIntegrated() {
        // Reads the system property on every call; nothing is cached here.
        return SystemPropertyConst.DROPBOX_INTEGRATED.getBoolean();
    }

    /**
     * getAccessName - Name handler for consistency and ease
     *
     * @param moduleName - The module name
     * @param accessName - The access name
     * @return - The combined access name
     */
    public static String getAccessName(String moduleName, String accessName) {
        // Because the leftmost operand is a String, each '-' char is appended as text; for
        // example, module "Invoice" and access "read" give "Invoice-" + Dropbox module name +
        // "-read".
        return moduleName + '-' + Module.DROPBOX.getName() + '-' + accessName;
    }
}
