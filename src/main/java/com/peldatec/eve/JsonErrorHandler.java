/*
 * Replaces the body Jetty writes for an error response with a JSON object built by Gson, which
 * escapes the message text as JSON needs.
 */
package com.peldatec.eve;

import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;

/**
 * Answers errors of the web server with a small JSON object ({"code": ..., "message": ...}) instead
 * of an HTML page, because its callers are API clients. Error codes with an error page of their own
 * (see ProcessingEngine) still go to that page.
 */
public class JsonErrorHandler extends ErrorPageErrorHandler {

    @Override
    protected void generateAcceptableResponse(Request baseRequest, HttpServletRequest request, HttpServletResponse response,
                                              int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        // A null message becomes "", so both keys are always present: code 404 with no message
        // gives {"code":404,"message":""}.
        error.addProperty("message", message == null ? "" : message);
        // Marks the request handled so Jetty does no more with it.
        baseRequest.setHandled(true);
        response.setContentType("application/json");
        // The encoding must be set before getWriter(), because the writer's encoding is fixed when
        // the writer is obtained.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.getWriter().write(error.toString());
    }
}
