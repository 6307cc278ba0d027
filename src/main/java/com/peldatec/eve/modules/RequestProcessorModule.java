/*
 * Handles API calls from clients. Each call is passed to the handler registered under the
 * request's name, and that handler fills in a response. The client path takes the request name and
 * payload straight from the event and returns the result inside a response event. The socket path
 * reads a parsed XML document, an output stream, a ticket key and a username from the event. It
 * sets the session user, runs only the first request element and attaches the ticket. It then
 * writes the XML or JSON reply to the stream with a length prefix.
 */
package com.peldatec.eve.modules;

import com.peldatec.common.Module;
import com.peldatec.common.MethodConst;
import com.peldatec.eve.annotations.ClientCalled;
import com.peldatec.eve.event.ApiEvent;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EVEventUtil;
import com.peldatec.eve.io.SourceProxy;
import com.peldatec.util.FbiMessage;
import com.peldatec.util.KeyConst;
import com.peldatec.util.Util;
import com.dortevia.fbdata.setup.SysUserFpo;
import com.dortevia.fbo.impl.ApiCallType;
import com.dortevia.fbo.impl.message.TicketImpl;
import com.dortevia.fbo.impl.message.response.MasterResponseImpl;
import com.dortevia.fbo.message.Response;
import com.dortevia.fbo.message.Ticket;
import com.dortevia.util.exception.ExceptionMainFree;
import com.dortevia.util.logging.FBLogger;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.json.fbfork.XML;
import org.springframework.stereotype.Controller;
import org.springframework.stereotype.Service;

@Service
@Controller
public class RequestProcessorModule extends BaseModule {

    public RequestProcessorModule() {
        this.setModuleDetails(Module.REQUEST_PROCESSOR);
    }

    /**
     * Returns the handler's filled response as a raw object under the API response key, so the
     * client gets the whole response object back.
     */
    @ClientCalled(methodName = MethodConst.REQUEST_PROCESSOR_API_CALL)
    public EVEvent processClientApiCall(final EVEvent request) {
        final MasterResponseImpl apiResponse = this.processClientApiCallRest(request);

        final EVEvent response = EVEventUtil.createResponse(request, MSG_RESPONSE);
        response.addRawObject(KeyConst.API_RESPONSE, apiResponse);
        return response;
    }

    /**
     * Chooses the handler by the request name of the ApiCallType. The handler writes its result
     * into the new MasterResponseImpl, using the session's user ID.
     */
    public MasterResponseImpl processClientApiCallRest(final EVEvent request) {
        final ApiCallType apiRequestType = request.getRawObject(KeyConst.API_CALL_NAME, ApiCallType.class);
        final String apiRequest = request.getString(KeyConst.API_REQUEST);

        final SapiHandler handler = (SapiHandler) this.getApiInstance(apiRequestType.getRequestName());
        final MasterResponseImpl apiResponse = new MasterResponseImpl();
        handler.execute(apiRequest, this.getUserID(), apiResponse);

        return apiResponse;
    }

    @ClientCalled(methodName = MethodConst.REQUEST_PROCESSOR_DO_REQUEST)
    public EVEvent processApiRequest(final EVEvent request) {
        final Document doc = (Document) request.getOddObject("Document");
        final DataOutputStream outputStream = (DataOutputStream) request.getOddObject("DataOutputStream");
        final String ticketKey = request.getString("Ticket");
        // The user must exist. Its ID becomes the session user before any handler runs, and is
        // later placed on the ticket.
        final SysUserFpo sysUserFpo = this.getSysUserRepository().findByUsername(request.getString("username"));
        this.getSession().setUserID(sysUserFpo.getId());
        final Response response = this.processRequests(doc, request);
        final ApiEvent apiEvent = new ApiEvent();

        // Marks the event as an exception if the overall status fails or the first sub-response
        // fails. The reply is still written to the stream either way.
        if (response.getStatusCode() != FbiMessage.SUCCESS.getId()
                || response.getResponse(0).getStatusCode() != FbiMessage.SUCCESS.getId()) {
            apiEvent.setMessageType(MSG_EXCEPTION);
        }

        final Ticket ticket = new TicketImpl();
        ticket.setKey(ticketKey);
        ticket.setUserID(sysUserFpo.getId());
        response.setConnectionTicket(ticket);
        String responseMessage = response.getXml();

        // For JSON replies, the text from getJson is passed through XML.toJSONObject before
        // sending. Any other response type keeps the XML from getXml.
        if (SourceProxy.ResponseType.getConst(request.getInt("ResponseType")) == SourceProxy.ResponseType.JSON) {
            responseMessage = response.getJson();
            responseMessage = XML.toJSONObject(responseMessage).toString();
        }

        // A write failure is only logged. The caller still gets the ApiEvent, with no sign that
        // the client got nothing.
        try {
            final byte[] bytes = responseMessage.getBytes(StandardCharsets.UTF_8);
            this.sendMsgCode(outputStream, bytes);
        } catch (final IOException e) {
            FBLogger.error(e.getMessage(), e);
        }

        return apiEvent;
    }

    /**
     * Starts with SUCCESS and runs the first child of FbiMsgsRq. An empty list or a thrown
     * exception replaces the status and message. An ExceptionMainFree keeps its own code. Any
     * other exception becomes GENERAL with its message added.
     */
    private Response processRequests(final Document doc, final EVEvent event) {
        final Response response = new MasterResponseImpl();
        response.setStatusCode(FbiMessage.SUCCESS.getId());
        final Element msgsRq = doc.getRootElement().getChild("FbiMsgsRq");

        try {
            final List<Element> requestChildren = msgsRq.getChildren();

            // There are no children. Return a warning back to the client.
            if (Util.isEmpty(requestChildren)) {
                response.setStatusCode(FbiMessage.GENERAL.getId());
                response.setStatusMessage("No requests found.");
                return response;
            }

            // Only the first request is processed.
            final Element apiRequest = requestChildren.get(0);
            final XMLOutputter xmlOutputter = new XMLOutputter();
            final String requestSegment = xmlOutputter.outputString(apiRequest);
            FBLogger.debug("*** API Request: " + requestSegment);

            // The element name, such as the tag of the first request, picks the handler. The
            // handler gets the serialized XML of that element alone.
            final SapiHandler handler = (SapiHandler) this.getApiInstance(apiRequest.getName());

            // The user ID here comes from the event's "UserID" entry, not from the session set by
            // the caller.
            handler.execute(requestSegment, event.getInt("UserID"), response);
        } catch (final ExceptionMainFree e) {
            FBLogger.error(e.getMessage(), e);
            response.setStatusCode(e.getCode());
            response.setStatusMessage("Failed to parse XML.");
        } catch (final Exception e) {
            FBLogger.error(e.getMessage(), e);
            response.setStatusCode(FbiMessage.GENERAL.getId());
            response.setStatusMessage("Unknown error: " + e.getMessage());
        }

        return response;
    }

    /**
     * Frames the message as a four-byte big-endian length and then the bytes. A 10-byte UTF-8
     * reply is sent as the int 10 followed by those 10 bytes. The flush makes the client receive
     * it now.
     */
    private void sendMsgCode(final DataOutputStream out, final byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }
}
