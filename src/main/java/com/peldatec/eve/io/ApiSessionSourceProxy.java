/*
 * Presents an ApiSession as a SourceProxy so API sessions can be addressed like stream-based
 * sources. Queued events go into the session's broadcast list, and the identity comes from its
 * credentials and IP address. Kicking removes the session by its ticket. There are no streams:
 * input and output are null and the address is empty.
 */
package com.peldatec.eve.io;

import com.peldatec.eve.Eve;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.security.ApiSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ApiSessionSourceProxy extends SourceProxy {

    private final ApiSession apiSession;

    public ApiSessionSourceProxy(ApiSession apiSession) {
        this.apiSession = apiSession;
    }

    @Override
    public void queueEvent(EVEvent event) {
        apiSession.addBroadcast(event);
    }

    @Override
    public String getUser() {
        return apiSession.getUserCredentials().getUsername();
    }

    @Override
    public String getName() {
        // This matches the user@ip destination that SourceList.broadcastEvent gives the copies it
        // sends to API sessions.
        return getUser() + '@' + apiSession.getIpAddress();
    }

    @Override
    public String getServerName() {
        return "EVE Server";
    }

    @Override
    public String getClientType() {
        return apiSession.getClient();
    }

    @Override
    public long getLastEvent() {
        return apiSession.getLastAccess();
    }

    @Override
    protected DataInputStream getInput() {
        return null;
    }

    @Override
    protected DataOutputStream getOutput() {
        return null;
    }

    @Override
    public String getAddress() {
        return "";
    }

    @Override
    public void kick() {
        Eve.removeApiSession(apiSession.getTicket());
    }
}
