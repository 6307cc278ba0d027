/*
 * Declares the callbacks that a client user interface supplies: reporting connection state, login
 * and logout, messages and notifications, cursor changes, event handling and access to the root
 * Swing frame.
 */
package com.peldatec.client.common;

import com.peldatec.common.Notification;
import com.peldatec.eve.event.EVEvent;

import java.awt.Cursor;

import javax.swing.JFrame;

public interface EVEManagerClient {

  /**
   * Interface fields are implicitly public static final, so the three connection-state codes 1, 2
   * and 3 are shared constants.
   */
  static final int CONNECTION_STATE_CONNECTED = 1;

  static final int CONNECTION_STATE_CONNECTING = 2;

  static final int CONNECTION_STATE_NOTCONNECTED = 3;

  public void setConnectionStatus(int connectionStatus);

  public boolean showLogin(EVEManager eveMgr, boolean isReConnect, String userName, String password);

  public void showMessage(Object obj, String string, int errorMessage);

  public void addNotification(Notification notification);

  public void removeNotification(Notification notification);

  public boolean closeAll();

  public void disconnect();

  public void login(boolean isRetry);

  /** Logs the current user out. */
  public void logout();

  /** Set the cursor for the client. */
  public abstract void setCursor(Cursor cursor);

  public abstract void handleEvent(EVEvent eveEvent);

  /**
   * Implicitly public and abstract, like the other methods.
   */
  JFrame getRootFrame();

}
