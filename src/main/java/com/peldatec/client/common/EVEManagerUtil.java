/*
 * Holds one static EVEManager shared by client code; createEVEManager builds an EVEManagerImpl for
 * the given client and replaces any earlier manager. getUserCredentials throws until a manager has
 * been set.
 */
package com.peldatec.client.common;

import com.peldatec.eve.security.UserCredentials;

public class EVEManagerUtil {

    private static EVEManager eveManager = null;

    public static EVEManager createEVEManager(EVEManagerClient client) {
        EVEManagerUtil.setEveManager(new EVEManagerImpl(client));
        return EVEManagerUtil.getEveManager();
    }

    public static EVEManager getEveManager() {
        return eveManager;
    }

    public static void setEveManager(EVEManager eveManager) {
        EVEManagerUtil.eveManager = eveManager;
    }

    public static UserCredentials getUserCredentials() {
        return eveManager.getUserCredentials();
    }

}
