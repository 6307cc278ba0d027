/*
 * Stand-in for the program's Dropbox connection (OAuth sign-in of a Dropbox account), which talks
 * to Dropbox's servers; they cannot be reached from here. Every request is recorded and refused
 * as not available, so no account is ever integrated.
 */
package com.dortevia.integration.dropbox;

import com.dortevia.util.exception.ExceptionMainFree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DropboxConnection {

    private static final String NOT_AVAILABLE = "Dropbox is not available.";

    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    /**
     * The address where the user would let this application use a Dropbox account.
     *
     * @throws ExceptionMainFree always: Dropbox is not available
     */
    public String getAuthorizeUrl() {
        REQUESTS.add("authorize");
        throw new ExceptionMainFree(NOT_AVAILABLE);
    }

    /**
     * Would trade the code of an authorization for the account's access token.
     *
     * @throws ExceptionMainFree always: Dropbox is not available
     */
    public String getAccessToken(String authCode) {
        REQUESTS.add("token " + authCode);
        throw new ExceptionMainFree(NOT_AVAILABLE);
    }

    /**
     * @return the requests made so far, oldest first
     */
    public static List<String> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }
}
