/*
 * Holds FBData objects in a map keyed by their id, so storing an object whose id is already
 * present replaces it. The module and method constructor pulls the whole list at once through
 * update, which runs only while connected, blocks on sendAndWait, and on any reply other than an
 * exception rebuilds the map from the zipped whole-list payload; an exception reply leaves the old
 * contents. updateData merges, refreshData replaces.
 */
package com.peldatec.client.repository;

import com.peldatec.client.common.EVEManager;
import com.peldatec.eve.event.EVEvent;
import com.dortevia.fbdata.FBData;
import com.peldatec.eve.event.MesgConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FBDataSourceImpl<T extends FBData<T>> implements FBDataSource<T> {

  private EVEManager eveManager;
  private String moduleName;
  private String methodName;
  private Map<Integer, T> list; // key = the ID of the FBData object; value=the actual data


  /**
   * A source without a server method or manager, filled only by updates.
   */
  public FBDataSourceImpl() {
    this.list = new HashMap<>();
  }


  public FBDataSourceImpl(String methodName, String moduleName, EVEManager eveManager) {
    this.moduleName = moduleName;
    this.methodName = methodName;
    this.eveManager = eveManager;
    this.list = new HashMap<>();

    update();
  }


  public String getMethodName() {
    return methodName;
  }


  public String getModuleName() {
    return moduleName;
  }


  public List<T> getList() {
    // A copy in hash order, not id order, so callers may change it without touching the map.
    return new ArrayList<>(list.values());
  }


  public T getData(int id) {
    return list.get(id);
  }


  public void updateData(T newData) {
    list.put(newData.getId(), newData);
  }


  public void updateData(List<? extends T> newList) {
    for (T obj : newList) {
      updateData(obj);
    }
  }

  public void refreshData(List<? extends T> newList) {
      // Starting from an empty map drops ids absent from the new list: holding 1, 2, 3 and
      // refreshing with 2, 4 leaves 2 and 4.
      this.list = new HashMap<>();
      updateData(newList);
  }


  public void deleteData(int deleteID) {
    list.remove(deleteID);
  }


  public void update() {
    if (!eveManager.isConnected()) {
      return;
    }
    EVEvent evt = eveManager.createRequest(moduleName, methodName);
    EVEvent response = eveManager.sendAndWait(evt);

    // 201 is the error response type
    if (response.getMessageType() != MesgConst.MSG_EXCEPTION) {
      list = new HashMap<>();
      ArrayList<T> listArray = (ArrayList<T>) response.getZip(FBDataCache.KEY_WHOLE_LIST);
      if (listArray != null) {
          for (T fbData : listArray) {
              list.put(fbData.getId(), fbData);
          }
      }
    }
  }


  public void setEveManager(EVEManager eveManager) {
      this.eveManager = eveManager;
      if (eveManager == null) {
         list = new HashMap<>();
      }
  }
}
