/*
 * Declares the client side of event-based talk with the server: connecting with address, port and
 * credentials, building requests from MethodConst values, and sending them either plainly or with
 * sendAndWait, which blocks for a reply. It also exposes the object repository and data cache,
 * module access checks, the base window frame, and cash drawer and line display devices from the
 * JavaPOS library. Keys.getInstance shows the sequence callers follow: check isConnected, then
 * createRequest, then sendAndWait, then read the reply.
 */
package com.peldatec.client.common;

import com.peldatec.client.repository.FBDataCache;
import com.peldatec.client.repository.ObjectRepository;
import com.peldatec.client.repository.ObjectSource;
import com.peldatec.client.repository.UpdateRequestManager;
import com.peldatec.common.MethodConst;
import com.peldatec.common.data.sysproperties.SysPropertiesModuleConsts;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.security.UserCredentials;

import java.awt.Frame;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;

import jpos.CashDrawer;
import jpos.LineDisplay;

public interface EVEManager extends MesgConst, Runnable, UpdateRequestManager, SysPropertiesModuleConsts, Serializable
{

    /**
     * Interface fields are implicitly public static final, so these act as constants shared by
     * every implementation.
     */
    String KEY_ACTION      = "action";
    String KEY_PARAMETERS  = "parameters";

    /**
     * Values passed to setMode and returned by getMode.
     */
    int MODE_STANDARD = 10;
    int MODE_WEB      = 20;

    // Type definitions
    int ERROR_MESSAGE       = 0;
    /**
     * Together with ERROR_MESSAGE above, these values (0, 1, 2, 3 and -1) match the message-type
     * constants of Swing's JOptionPane.
     */
    int INFORMATION_MESSAGE = 1;
    int WARNING_MESSAGE     = 2;
    int QUESTION_MESSAGE    = 3;
    int PLAIN_MESSAGE       = -1;

    public  void run();
    public boolean handleEvent(EVEvent p_eve);
    public boolean connect(String serverName, String serverAddress, int serverPort, UserCredentials userCredentials, String destName,	String sourceName);
    public void setClientType(String p_clientType);
    public boolean connect(String serverName, String serverAddress, int serverPort);
    public boolean isConnected();
    public boolean connect(boolean forceDisconnect);
    public void requestDisconnect();
    public void disconnect();
    public CashDrawer getCashDrawer();
    public void closeCashDrawer();
    public LineDisplay getLineDisplay();
    public void closeLineDisplay();
    public boolean send(EVEvent p_request);
    public boolean send(EVEvent p_request, boolean forceDirect);
    /**
     * The overloads add a timeout or a choice about reusing a cached connection. Keys.getInstance
     * checks the reply's message type before it extracts a payload.
     */
    public EVEvent sendAndWait(EVEvent p_request);
    public EVEvent sendAndWait(EVEvent p_request, int timeout);
    public EVEvent sendAndWait(EVEvent p_request, boolean useCachedConnection);

    /**
     * The deprecated overloads take raw type and action strings; the other createRequest overloads
     * and getDestLocation take a MethodConst instead.
     */
    @Deprecated
    public EVEvent createRequest(String mesFn, String params);
    public EVEvent createRequest(MethodConst method);
    @Deprecated
    public EVEvent createRequest(String p_type, String p_actionKey, String p_action, String p_parameters);
    public EVEvent createRequest(MethodConst type, String p_actionKey, String p_action);
    /**
     * This overload takes an event handler along with the method and action.
     */
    public EVEvent createRequest(MethodConst type, EVEventHandler p_handler, String p_action);
    public String getServerAddress();
    public void setServerAddress(String p_serverAddress);
    public int getServerPort();
    public void setServerPort(int p_serverPort);
    public UserCredentials getUserCredentials();
    public void setUserCredentials(UserCredentials p_userCredentials);
    public String getSourceName();
    public void setSourceName(String p_sourceName);
    public void setConnectionStatus(int p_connectionStatus);
    public int getConnectionState();
    public String getDestName();
    public void setDestName(String p_destName);
    public String getServerName();
    public void setServerName(String p_serverName);
    public ObjectRepository getRepository();
    public FBDataCache getCacheFBData();
    public void setRepository(ObjectRepository p_repository);
    public HashMap getModules();
    public void setModules(HashMap p_modules);

    /**
     * sendRequest and sendAndWaitRequest below both take an ObjectSource.
     */
    public void sendRequest(ObjectSource p_source);
	public boolean isRegistered();
	public EventLocation getSourceLocation();
    public EventLocation getSourceLocation(String p_name, String p_system);
    public void setSourceLocation(String p_sourceLocation);
    public String getSourceType();
    public void setSourceType(String p_sourceType);
    public EventLocation getDestLocation();
    @Deprecated
    public EventLocation getDestLocation(String p_destName, String p_destSystem);
    public EventLocation getDestLocation(MethodConst method);
    public void setDestLocation(String p_clientLoc);
    /**
     * unRegisterEventHandler at the end takes the same handler type and is the counterpart of this
     * registration.
     */
    public void registerEventHandler(EVEventHandler object);

    public int getMode();

    public void setMode(int mode);

    public void printRepositoryStats(PrintStream out);

    public String getMessage();

    public void setMessage(String message);

    public boolean hasModuleAccess(String p_module);

    boolean hasModuleAccess(String module, boolean defaultVal);

    public void sendAndWaitRequest(ObjectSource source);

    public void setBaseFrame(Frame baseFrame);

    public Frame getbaseFrame();

    public EVEvent waitForReply();

    public EVEvent waitForReply(String p_action);

    public boolean isInitialSetup();

    public void setInitialSetup(boolean initialSetup);

    /**
     * The REST client, its login response and the credentials are supplied together in one call,
     * and only the client is read back.
     */
    void setFishbowlRestClient(FishbowlRestClient fishbowlRestClient, FishbowlRestClient.LoginResponseRest loginResponse, UserCredentials userCredentials);

    FishbowlRestClient getFishbowlRestClient();

    public void resetCacheFBData();

    void unRegisterEventHandler(EVEventHandler p_handler);
}
