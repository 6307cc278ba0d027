/*
 * Serves the location-group REST endpoint: the JSON request body is parsed to get its ticket key,
 * and the ticket is checked against the caller's address to get an API session. The method then
 * builds a command event from a temporary server source to this server's
 * list-entire-location-group method and hands it to LocationGroupModule. The handled event is
 * wrapped in a response, the session's last access is refreshed and it is registered again, and
 * the response is returned as JSON.
 */
package com.peldatec.eve.modules.api.rest;

import com.peldatec.common.MethodConst;
import com.peldatec.eve.Eve;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventImpl;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.modules.LocationGroupModule;
import com.peldatec.eve.modules.api.RestModule;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.util.GsonParser;
import com.dortevia.fbo.impl.message.request.EVEventRequest;
import com.dortevia.fbo.impl.message.response.EVEventResponse;
import com.dortevia.util.FbiException;
import com.dortevia.util.logging.FBLogger;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every mapping in this controller sits under this path prefix.
 */
@RequestMapping("/location-group")
@Controller
public class LocationGroupRestModule extends RestModule {
    private static final Logger LOGGER = FBLogger.getLogger(LocationGroupRestModule.class);

    @Autowired
    private LocationGroupModule locationGroupModule;

    /**
     * The endpoint is GET but still reads a JSON body, so a client must send a request body with
     * content type application/json on a GET.
     */
    @RequestMapping(value = "/entire-list", method = RequestMethod.GET, consumes = "application/json", produces =
        "application/json")
    @ResponseBody
    public String entireList(HttpServletRequest servletRequest, @RequestBody String request) {
        EVEventRequest eventRequest = GsonParser.GSON.fromJson(request, EVEventRequest.class);
        ApiSession apiSession;
        try {
            // The session is checked before any event is built, so a rejected ticket never reaches
            // LocationGroupModule.
            apiSession = checkTicket(servletRequest.getRemoteAddr(), eventRequest.getTicketKey());
        } catch (FbiException e) {
            // A failed ticket check is logged and the exception itself is serialized as the reply,
            // so callers get an error object instead of an EVEventResponse.
            LOGGER.log(Level.ERROR, e.getMessage(), e);
            return GsonParser.GSON.toJson(e);
        }
        final EventLocation src = new EventLocation(getTempServer(), "Eve",
            "SDK Method Request");
        final EventLocation dest = new EventLocation(getServerName(), MethodConst.LIST_ENTIRE_LOCATION_GROUP);
        final EVEvent requestEvent = new EVEventImpl(src, dest, MSG_COMMAND, NORMAL);
        // The source location and the target method name are what route the event; the request
        // body adds nothing beyond the ticket.
        final EVEvent handledEvent = locationGroupModule.handleEvent(requestEvent);
        final EVEventResponse eventResponse = new EVEventResponse(handledEvent);
        // The session is stamped and re-added only after handling returns, so an exception thrown
        // by handleEvent leaves the last-access time unchanged.
        apiSession.setLastAccess(System.currentTimeMillis());
        Eve.addApiSession(apiSession);
        return GsonParser.GSON.toJson(eventResponse);
    }


}
