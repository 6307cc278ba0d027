/*
 * Base for REST-facing modules: it builds fixed event source and destination locations, checks an
 * API session ticket against the caller's address and the API timeout, and turns an error result
 * event into display text.
 */
package com.peldatec.eve.modules.api;

import com.peldatec.common.ErrorCodes;
import com.peldatec.common.ErrorHandler;
import com.peldatec.eve.Eve;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.modules.ImplController;
import com.peldatec.eve.security.ApiSession;
import com.peldatec.util.FbiMessage;
import com.dortevia.util.FbiException;

import java.text.MessageFormat;

import org.springframework.stereotype.Service;

@Service
public abstract class RestModule extends ImplController implements MesgConst, ErrorCodes {

    public static final String TEMP_SERVER = "Temp Server";
    public static final String SERVER_NAME = "EVE Server";

    public RestModule() {

    }

    /**
     * Every call builds a new location with the same fixed values, so every subclass reports the
     * same source.
     */
    public EventLocation getSource() {
        return new EventLocation(TEMP_SERVER, "moduleCommander", "attemptRegistration");
    }

    public EventLocation getDestination(String moduleName, String actionName) {
        return new EventLocation(SERVER_NAME, moduleName, actionName);
    }

    public static String getTempServer() {
        return TEMP_SERVER;
    }

    public String getServerName() {
        return SERVER_NAME;
    }

    /**
     * Returns the session only if all three checks pass; an unknown ticket or an address mismatch
     * throws the bad-ticket message, and a stale session throws the timeout message.
     */
    protected ApiSession checkTicket(String remoteAddress, String ticket) throws FbiException {
        // A null ticket skips the lookup and is rejected the same way as an unknown one.
        ApiSession apiSession = ticket == null ? null : Eve.getApiSession(ticket);
        if (apiSession == null) {
            FbiMessage message = FbiMessage.LOGIN_BAD_TICKET;
            throw new FbiException(message);
        }

        if (!remoteAddress.equals(apiSession.getIpAddress())) {
            FbiMessage message = FbiMessage.LOGIN_BAD_TICKET;
            throw new FbiException(message);
        }

        // Only reads the last access time; nothing here updates it.
        if (Eve.checkApiTimeout(apiSession.getLastAccess())) {
            FbiMessage message = FbiMessage.API_TIMEOUT;
            throw new FbiException(message);
        }
        return apiSession;
    }

    protected final String retrieveErrorMessage(EVEvent resultsEve) {
        String msg;
        String[] msgParms = null;
        // Throwable results use the raw errorMessage text and are never parameter-formatted, since
        // msgParms stays null on this branch.
        if (resultsEve.getBoolean("isThrowable")) {
            msg = "Fishbowl Server Error:  " + resultsEve.getString("errorMessage");
        } else {
            msgParms = (String[]) resultsEve.get("errorParams");
            msg = ErrorHandler.getExceptionMsg(resultsEve);
        }
        if (msgParms != null) {
            try {
                msg = MessageFormat.format(msg, (Object[]) msgParms);
            } catch (IllegalArgumentException e) {
                // If the pattern and parameters fail to format, the fallback text puts the
                // exception's class name into {0} and appends the raw message.
                msg = "Unable to format error message from server: {0}" + " The unformatted message was: " + msg;
                msgParms = new String[]{e.getClass().getName()};
                msg = MessageFormat.format(msg, (Object[]) msgParms);
            }
        }

        return msg;
    }

}
