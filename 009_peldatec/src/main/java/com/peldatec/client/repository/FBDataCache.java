package com.peldatec.client.repository;

import com.peldatec.eve.event.EVEvent;
import com.dortevia.fbdata.FBData;
import com.dortevia.sdk.constants.CacheListTypeConst;

import java.util.List;

/**
 * Lists of FBData objects where the whole list is pulled once and all the data is available
 * locally.
 */
public interface FBDataCache {

  public static final String MODULE_NAME = "FBDataCache";

  public static final String KEY_WHOLE_LIST = "FBD_WholeList";

  public static final String KEY_LIST_ID = "FBD_ListID";

  public static final String KEY_UPDATE_DATA = "FBD_UpdateData";

  public static final String KEY_DELETE_ID = "FBD_DeleteID";

  /**
   * An event carrying only this key re-pulls the list from the server; with KEY_UPDATE_DATA it
   * replaces the list with the payload instead.
   */
  public static final String KEY_REFRESH = "FBD_RefreshList";


  <T extends FBData> List<T> getList(CacheListTypeConst listName);

  <D extends FBData> D getData(CacheListTypeConst listName, int objID);

  void setData(final CacheListTypeConst listName, FBData newData);

  void setData(final CacheListTypeConst listName, List<? extends FBData> newData);

  /**
   * Only the first registration of a list name takes effect, and only while connected.
   */
  void registerList(final CacheListTypeConst listName, final String moduleName, final String methodName);

  void forceUpdate(final CacheListTypeConst listName);

  public boolean handleEvent(EVEvent evt);


  /**
   * Detaches the manager from this cache and every source, which also empties their lists.
   */
  void reset();
}
