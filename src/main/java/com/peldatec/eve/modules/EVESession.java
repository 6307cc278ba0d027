/*
 * Plain mutable holder with getters and setters and no synchronization of its own.
 */
package com.peldatec.eve.modules;

import java.util.HashMap;
import java.util.Set;

/**
 * What the server keeps for one logged-in connection while its requests run: the user, the
 * client's address and the records changed during the current request, which are broadcast to the
 * other clients when it ends.
 */
public class EVESession {

    private int userID;
    private String clientIpAddress;
    /**
     * Starts as an empty map, so callers can add to it before any setter runs; the setter may
     * replace it wholesale.
     */
    private HashMap<String, Set<Integer>> moduleChangeMap = new HashMap<>();

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getClientIpAddress() {
        return clientIpAddress;
    }

    public void setClientIpAddress(String clientIpAddress) {
        this.clientIpAddress = clientIpAddress;
    }

    /**
     * @return the ids of changed records, keyed by the name of the module that owns them
     */
    public HashMap<String, Set<Integer>> getModuleChangeMap() {
        // Returns the live map, so callers change the session's entries directly.
        return moduleChangeMap;
    }

    public void setModuleChangeMap(HashMap<String, Set<Integer>> moduleChangeMap) {
        this.moduleChangeMap = moduleChangeMap;
    }
}
