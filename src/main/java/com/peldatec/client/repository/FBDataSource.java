package com.peldatec.client.repository;

import com.peldatec.client.common.EVEManager;
import com.dortevia.fbdata.FBData;

import java.util.List;

/**
 * A client-side list of FBData objects, for caching.  This list should correspond to any of the
 * {@link com.peldatec.common.CacheListType} that are handled by the server.  On the
 * client-side, this list is updated by broadcasts from the server.
 */
public interface FBDataSource<T extends FBData<T>> {
  /**
   * Name of the server method used to pull the whole list.
   */
  String getMethodName();

  String getModuleName();

  List<T> getList();

  T getData(int id);

  void updateData(T data);

  void updateData(List<? extends T> data);

  /**
   * Discards all current entries before adding the given ones.
   */
  void refreshData(List<? extends T> data);

  void deleteData(int id);

  /**
   * Pulls the whole list from the server, replacing local contents unless the reply is an error.
   */
  void update();

  void setEveManager(EVEManager evemanager);
}
