/*
 * Stand-in for the program's connection to the Xero accounting API (OAuth sign-in and the HTTP
 * requests that read and write Xero data), which cannot be reached from here. Every request is
 * recorded; sign-in is refused and every data request is answered "not available" (no XML), so
 * the driver raises XeroApiException.
 */
package com.dortevia.integration.xero;

import com.dortevia.integration.xero.objects.ResponseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XeroPartnerConnection {

    /** Status of the "not available" answers (HTTP 503 Service Unavailable). */
    public static final int NOT_AVAILABLE_CODE = 503;
    public static final String NOT_AVAILABLE = "Xero is not available.";

    private static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    /**
     * Would give the address where the user lets this application use the company's Xero
     * organisation.
     *
     * @throws XeroApiException always: Xero is not available
     */
    public String createRequestToken() throws XeroApiException {
        REQUESTS.add("authorize");
        throw new XeroApiException(NOT_AVAILABLE_CODE, NOT_AVAILABLE);
    }

    /**
     * @throws XeroApiException always: Xero is not available
     */
    public ResponseObject getAccessToken(String code) throws XeroApiException {
        REQUESTS.add("token " + code);
        throw new XeroApiException(NOT_AVAILABLE_CODE, NOT_AVAILABLE);
    }

    /**
     * @throws XeroApiException always: Xero is not available
     */
    public ResponseObject refreshAccessToken() throws XeroApiException {
        REQUESTS.add("refresh");
        throw new XeroApiException(NOT_AVAILABLE_CODE, NOT_AVAILABLE);
    }

    /**
     * Reads an endpoint, one record by id or the records matching a where clause.
     */
    public ResponseObject getFromXero(String endPoint, String id, String where) {
        REQUESTS.add("GET " + endPoint + (id != null ? "/" + id : "") + (where != null ? "?where=" + where : ""));
        return new ResponseObject(NOT_AVAILABLE_CODE, NOT_AVAILABLE);
    }

    /**
     * Creates records from the XML contents.
     */
    public ResponseObject putToXero(String endPoint, String contents) {
        REQUESTS.add("PUT " + endPoint + "\n" + contents);
        return new ResponseObject(NOT_AVAILABLE_CODE, NOT_AVAILABLE);
    }

    /**
     * Creates or updates records from the XML contents.
     */
    public ResponseObject postToXero(String endPoint, String contents) {
        REQUESTS.add("POST " + endPoint + "\n" + contents);
        return new ResponseObject(NOT_AVAILABLE_CODE, NOT_AVAILABLE);
    }

    /**
     * @return the requests made so far, oldest first: the method, the endpoint and the contents
     */
    public static List<String> getRequests() {
        synchronized (REQUESTS) {
            return new ArrayList<>(REQUESTS);
        }
    }
}
