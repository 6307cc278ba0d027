/*
 * Stand-in for the program's connection to Intuit's OAuth service, through which the Intuit
 * Payments gateway is authorized; the service cannot be reached from here. The authorization page
 * is not available, exchanging an authorization code gives no tokens, and refreshing tokens
 * fails.
 */
package com.dortevia.integration.intuit;

import com.dortevia.integration.qbo.QboApiException;
import com.dortevia.integration.xero.objects.ResponseObject;
import com.intuit.oauth2.data.BearerTokenResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IntuitConnection {

    public static final int NOT_AVAILABLE_CODE = 503;
    public static final String NOT_AVAILABLE = "Intuit Payments is not available.";

    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    /**
     * @return the address of the authorization page; none (null), as Intuit is not available
     */
    public String createRequestToken() {
        REQUESTS.add("authorize");
        return null;
    }

    /**
     * Would trade an authorization code for the access and refresh tokens.
     *
     * @return an answer without tokens: Intuit is not available
     */
    public ResponseObject getAccessToken(String authCode) {
        REQUESTS.add("token " + authCode);
        return new ResponseObject(NOT_AVAILABLE_CODE, NOT_AVAILABLE);
    }

    /**
     * Would trade the refresh token for a new pair of tokens.
     *
     * @throws QboApiException always: Intuit is not available
     */
    public BearerTokenResponse refreshAccessToken(String refreshToken) throws QboApiException {
        REQUESTS.add("refresh");
        throw new QboApiException(NOT_AVAILABLE);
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
