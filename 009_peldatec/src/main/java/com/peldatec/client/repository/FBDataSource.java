package com.peldatec.client.repository;

import com.peldatec.client.common.EVEManager;
import com.dortevia.fbdata.FBData;

import java.util.List;

/**
 * A client-side list of FBData objects, for caching.  This list should correspond to any of the
 * {@link com.dortevia.sdk.constants.CacheListTypeConst} that are handled by the server.  On the
 * client-side, this list is updated by broadcasts from the server.
 */
public interface FBDataSource {
  /**
   * Name of the server method used to pull the whole list.
   */
  String getMethodName();

  String getModuleName();

  List<FBData> getList();

  FBData getData(int id);

  void updateData(FBData data);

  void updateData(List<? extends FBData> data);

  /**
   * Discards all current entries before adding the given ones.
   */
  void refreshData(List<? extends FBData> data);

  void deleteData(int id);

  /**
   * Pulls the whole list from the server, replacing local contents unless the reply is an error.
   */
  void update();

  void setEveManager(EVEManager evemanager);
}
