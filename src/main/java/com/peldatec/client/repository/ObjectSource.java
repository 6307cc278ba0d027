/*
 * Holds one fetched object together with the module and handler that supply it and the record id
 * it depends on. timeOfLastRequest stays NOT_WAITING until a caller sets a request time, and each
 * setData resets it, so ObjectRepository can hold back repeat requests made within its wait
 * length. Listener add, remove and notify share the instance lock; getData and setData do not take
 * it.
 */
package com.peldatec.client.repository;

import java.util.ArrayList;
import java.util.Iterator;

public class ObjectSource {

  public static final int NOT_WAITING = -1;
  private Integer id = 0;
  private String module;
  private String handler;
  private long timeOfLastRequest = NOT_WAITING;
  private Object data = null;
  private int recordID = 0;

  private ArrayList<DataChangeListener> notifyList = new ArrayList<>();

  public ObjectSource(int objectID, int recordID, String moduleName, String handlerName) {
    id = objectID;
    module = moduleName;
    handler = handlerName;
    setRecordID(recordID);
  }

  // Implement Cache Change Notifications
  public synchronized void addChangeListener(DataChangeListener listener) {
    notifyList.add(listener);
  }

  public synchronized void removeChangeListener(DataChangeListener listener) {
    notifyList.remove(listener);
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    timeOfLastRequest = NOT_WAITING;
    this.data = data;
    fireDataChanged();
  }

  public Integer getObjectID() {
    return id;
  }

  public String getModule() {
    return module;
  }

  public String getHandler() {
    return handler;
  }

  public long getTimeOfLastRequest() {
    return timeOfLastRequest;
  }

  public void setTimeOfLastRequest(long timeOfLastRequest) {
    this.timeOfLastRequest = timeOfLastRequest;
  }

  protected synchronized void fireDataChanged() {
    // Iterates over a copy so removing a dead listener inside the loop cannot break the iteration;
    // an exception from one listener is swallowed and the rest are still called.
    Iterator<DataChangeListener> it = new ArrayList<>(notifyList).iterator();
    while (it.hasNext()) {
      DataChangeListener listener = it.next();
      try {
        if (listener.isAlive()) {
          listener.dataChanged();
        } else {
          notifyList.remove(listener);
        }
      } catch (Exception e) {
        // trap error
      }
    }
  }

  public int getRecordID() {
    return recordID;
  }

  public void setRecordID(int recordID) {
    this.recordID = recordID;
  }

  public int getListenerCount() {
    return notifyList.size();
  }
}
