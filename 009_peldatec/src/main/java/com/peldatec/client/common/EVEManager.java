package com.peldatec.client.common;

import com.peldatec.client.repository.FBDataCache;
import com.peldatec.client.repository.ObjectRepository;
import com.peldatec.client.repository.ObjectSource;
import com.peldatec.client.repository.UpdateRequestManager;
import com.peldatec.common.data.sysproperties.SysPropertiesModuleConsts;
import com.peldatec.eve.event.EVEvent;
import com.peldatec.eve.event.EventLocation;
import com.peldatec.eve.event.MesgConst;
import com.peldatec.eve.security.UserCredentials;

import java.awt.Frame;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;

import javax.swing.JOptionPane;

import jpos.CashDrawer;
import jpos.LineDisplay;

/**
 * This interface is used by all elements of the client to access the repository, communicate with and handle events
 */
public interface EVEManager extends MesgConst, Runnable, UpdateRequestManager, SysPropertiesModuleConsts, Serializable {
    /** <code>KEY_ACTION</code> is the entry used for getting or setting action, for example with an object load */
    public static final String KEY_ACTION = "action";
    /**
     * <code>KEY_PARAMETERS</code> is the entry used for getting parameters, for example only returning certain records
     */
    public static final String KEY_PARAMETERS = "parameters";

    /** The default mode of operation */
    public static final int MODE_STANDARD = 10;
    /** The mode of operation for tablet web type installations */
    public static final int MODE_WEB = 20;

    /**
     * Message types mirror the JOptionPane constants, so they can go straight into Swing dialogs.
     */
    public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
    public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
    public static final int WARNING_MESSAGE = JOptionPane.WARNING_MESSAGE;
    public static final int QUESTION_MESSAGE = JOptionPane.QUESTION_MESSAGE;
    public static final int PLAIN_MESSAGE = JOptionPane.PLAIN_MESSAGE;

    @Override
    public void run();

    /**
     * Entry point for incoming events. The boolean return follows the EVEventHandler convention.
     */
    public boolean handleEvent(EVEvent event);

    /**
     * Connects with explicit credentials. The other connect overloads fall back to default
     * credentials or a login dialog.
     */
    public boolean connect(String serverAddress, String clientName, int serverPort, UserCredentials userCredentials);

    public String getCompanyName(String serverAddress, String clientName, int serverPort);

    public void setClientType(String clientType);

    /**
     * Connects using default user credentials or shows a login dialog if no credentials
     * 
     * @param serverAddress
     * @param clientName
     * @param serverPort
     * @return boolean
     */
    public boolean connect(String serverAddress, String clientName, int serverPort);

    /*
     * Return if connected to the server.
     */
    public boolean isConnected();

    /**
     * Connects to server. Returns false if user cancels login dialog or thread does not actually run
     * 
     * @param bRetry boolean
     * @return boolean
     */
    public boolean connect(boolean bRetry);

    /**
     * Asks for a disconnect, apart from disconnect(), which breaks the connection directly.
     */
    public void requestDisconnect();

    /**
     * Disconnects from server
     */
    public void disconnect();

    /**
     * This returns the instance of the cash drawer. If one does not exist, it connects to it. This method will only be
     * invoked by one thread at a time.
     * 
     * @return jpos.CashDrawer
     */
    public CashDrawer getCashDrawer();

    /**
     * Releases the device that getCashDrawer opened, so the next get reconnects.
     */
    public void closeCashDrawer();

    /**
     * This returns the instance of the Line display. If one does not exist, it connects to it. This method will only be
     * invoked by one thread at a time.
     * 
     * @return jpos.LineDisplay
     */
    public LineDisplay getLineDisplay();

    /**
     * Releases the line display that getLineDisplay opened.
     */
    public void closeLineDisplay();

    /**
     * Send the event
     * 
     * @param event The event to send
     * @return if the event was correctly sent
     */
    public boolean send(EVEvent event);

    /**
     * Sends the event and will request the print stream based on the printCheck flag
     * 
     * @param event The event to send
     * @param printCheck if the print stream should be requested or not
     * @return if the event was correctly sent
     */
    public boolean send(EVEvent event, boolean printCheck);

    /**
     * Blocking send that returns the reply event. The overload takes a timeout in milliseconds.
     */
    public EVEvent sendAndWait(EVEvent request);

    public EVEvent sendAndWait(EVEvent request, int milliSeconds);

    /**
     * returns a new request event with the given message type and message
     * 
     * @param msgType String
     * @param msg String
     * @return EVEvent
     */
    public EVEvent createRequest(String msgType, String msg);

    /**
     * returns a new request event with the given default handler, msg type, action, and parameters
     * 
     * @param msgType String
     * @param action String
     * @param defaultHandler String
     * @param parms String
     * @return EVEvent
     */
    public EVEvent createRequest(String msgType, String action, String defaultHandler, String parms);

    /**
     * returns a new request event with the given default handler, msg type, action, and parameters
     * 
     * @param msgType String
     * @param action String
     * @param defaultHandler EVEventHandler
     * @param parms String
     * @return EVEvent
     */
    public EVEvent createRequest(String msgType, String action, EVEventHandler defaultHandler, String parms);

    public String getServerAddress();

    public void setServerAddress(String newServerAddress);

    public int getServerPort();

    public void setServerPort(int newServerPort);

    public UserCredentials getUserCredentials();

    public void setUserCredentials(UserCredentials newUserCredentials);

    public String getSourceName();

    public void setSourceName(String newSourceName);

    /**
     * Takes one of the EVEManagerClient CONNECTION_STATE_ values.
     */
    public void setConnectionStatus(int newConnectionStatus);

    public int getConnectionState();

    public String getDestName();

    public void setDestName(String newDestName);

    public String getServerName();

    public void setServerName(String newServerName);

    /**
     * The object repository that sendRequest and sendAndWaitRequest serve as UpdateRequestManager.
     */
    public ObjectRepository getRepository();

    public FBDataCache getCacheFBData();

    public void setRepository(ObjectRepository or);

    /**
     * Raw map of loaded modules. Its key and value types are not fixed here.
     */
    public HashMap getModules();

    public void setModules(HashMap m);

    @Override
    public void sendRequest(ObjectSource os);

    /**
     * Whether this client is registered with the server.
     */
    public boolean isRegistered();

    public EventLocation getSourceLocation();

    public EventLocation getSourceLocation(String name, String type);

    public void setSourceLocation(String src);

    public String getSourceType();

    public void setSourceType(String sourceType);

    public EventLocation getDestLocation();

    public EventLocation getDestLocation(String name, String type);

    public void setDestLocation(String d);

    /**
     * Registered handlers are held strongly, so each must be removed with unRegisterEventHandler
     * when done.
     */
    public void registerEventHandler(EVEventHandler e);

    /**
     * Returns MODE_STANDARD or MODE_WEB.
     */
    public int getMode();

    public void setMode(int newMode);

    /**
     * Print to the output stream the cache statistics.
     * 
     * @param stream
     */
    public void printRepositoryStats(PrintStream stream);

    /**
     * Return the EVEManagerMessage.
     */
    public String getMessage();

    /**
     * 
     * @param message
     */
    public void setMessage(String message);

    /**
     * Determines if current user has access to a specified module
     * 
     * @param moduleName
     */
    public boolean hasModuleAccess(String moduleName);

    /**
     * Determines if current user has access to a specified module
     * {@link com.peldatec.common.data.sysproperties.SysPropertiesModuleConsts}
     * 
     * @param moduleName
     * @param readOnly whether the requestor wants only a readonly notification.
     */
    public boolean hasModuleAccess(String moduleName, boolean readOnly);

    /**
     * connect if needed and send a request and await completion
     * 
     * @param os
     */
    @Override
    public void sendAndWaitRequest(ObjectSource os);

    /**
     * The frame that is used as the parent of all dialogs displayed
     * 
     * @param baseFrame the parent of all dialogs
     */
    public void setBaseFrame(Frame baseFrame);

    /**
     * Same frame that setBaseFrame stores. Note the lower-case b in the name.
     */
    public Frame getbaseFrame();

    /**
     * Wait for the response to be received as requested with keepWaiting being processed
     */
    public EVEvent waitForReply();

    /**
     * Wait for the response of the message type passed in to be received as requested with keepWaiting being processed
     * 
     * @param messageType
     */
    public EVEvent waitForReply(String messageType);

    /**
     * True while the client runs its first setup.
     */
    public boolean isInitialSetup();

    public void setInitialSetup(boolean advancedSetup);

    /**
     * Cause all cache data to be reset. All data will be cleared from cache and all previously loaded data needing
     * update will cause a reload from the server when next an access operation is done
     */
    public void resetCacheFBData();

    /**
     * The counterpart to registerEventHandler; without it, a handler is never released.
     */
    public void unRegisterEventHandler(EVEventHandler eveventhandler);
}
