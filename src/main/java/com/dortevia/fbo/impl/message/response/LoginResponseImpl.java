package com.dortevia.fbo.impl.message.response;

import com.peldatec.util.FbiMessage;
import com.dortevia.fbo.message.response.LoginResponse;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * The answer to a login. The fields are written by name when the answer is sent as JSON; as XML
 * it is the LoginRs element with UserFullName, ModuleAccess (one Module per module) and
 * ServerVersion, as the socket login answers.
 */
public class LoginResponseImpl implements LoginResponse {

    private static final long serialVersionUID = 1L;

    private int statusCode = FbiMessage.SUCCESS.getId();
    private String statusMessage;
    private String userFullName;
    private ArrayList<String> moduleAccessList = new ArrayList<>();
    private String serverVersion;
    private String ticketKey;

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    @Override
    public String getUserFullName() {
        return userFullName;
    }

    @Override
    public void setUserFullName(String userFullName) {
        this.userFullName = userFullName;
    }

    @Override
    public ArrayList<String> getModuleAccessList() {
        return moduleAccessList;
    }

    @Override
    public void setModuleAccessList(ArrayList<String> moduleAccessList) {
        this.moduleAccessList = moduleAccessList;
    }

    @Override
    public String getServerVersion() {
        return serverVersion;
    }

    @Override
    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    @Override
    public String getTicketKey() {
        return ticketKey;
    }

    @Override
    public void setTicketKey(String ticketKey) {
        this.ticketKey = ticketKey;
    }

    @Override
    public Element toXmlElement() {
        Element element = new Element("LoginRs");
        element.setAttribute("statusCode", String.valueOf(statusCode));
        if (statusMessage != null) {
            element.setAttribute("statusMessage", statusMessage);
        }
        element.addContent(new Element("UserFullName").setText(userFullName));
        Element moduleAccess = new Element("ModuleAccess");
        if (moduleAccessList != null) {
            for (String module : moduleAccessList) {
                moduleAccess.addContent(new Element("Module").setText(module));
            }
        }
        element.addContent(moduleAccess);
        element.addContent(new Element("ServerVersion").setText(serverVersion));
        return element;
    }
}
