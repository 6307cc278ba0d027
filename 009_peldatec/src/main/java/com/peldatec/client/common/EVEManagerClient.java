package com.peldatec.client.common;

import com.peldatec.common.Notification;
import com.peldatec.eve.event.EVEvent;

import java.awt.Cursor;

import javax.swing.JFrame;

/**
 * UI side of a connection. EVEManager calls it to report status, show login and messages, and
 * close down.
 */
public interface EVEManagerClient {
    /**
     * Connection states passed to setConnectionStatus, numbered 1 to 7.
     */
    public static final int CONNECTION_STATE_CONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_NOTCONNECTED = 3;
    public static final int CONNECTION_STATE_SEND = 4;
    public static final int CONNECTION_STATE_RECEIVE = 5;
    public static final int CONNECTION_STATE_WAIT = 6;
    public static final int CONNECTION_STATE_ERROR = 7;

    public void setConnectionStatus(int connectionStatus);

    /**
     * Returns whether to try again or not
     * 
     * @param manager The connection that is showing the login dailog
     * @param showOnForegroundThread
     * @return if connection was successful
     */
    public boolean showLogin(EVEManager manager, boolean showOnForegroundThread);

    /**
     * messageType takes the EVEManager message constants, which are the JOptionPane values.
     */
    public void showMessage(Object source, String message, int messageType);

    public void addNotification(Notification notification);

    public void removeNotification(Notification notification);

    /**
     * Closes and cleans client support objects. Leaves UI up.
     * 
     * @return False if data has changed and the user cancels.
     */
    public boolean closeAll();

    /**
     * disconnects this client and calls closeAll... terminates program if there is no client requiring a connection
     */
    public void disconnect();

    /*
     * Handle the client login process.  If there has already been a login and credentials applied as default, the
     * showOnForeGround flag will not force a login dialog to be presented again. To force the login, reset the userid
     * and invoke with a showOnForeground of true.
     */
    public void login(boolean showOnForeground);

    /**
     * Logout of the server.
     */
    public void logout();

    /**
     * Lets the manager show a busy cursor while it works.
     */
    public void setCursor(Cursor c);

    public void handleEvent(EVEvent e);

    public JFrame getRootFrame();
}
