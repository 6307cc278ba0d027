package com.peldatec.client.repository;

import com.peldatec.common.CacheListType;
import com.peldatec.eve.event.EVEvent;
import com.dortevia.fbdata.FBData;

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


  <T extends FBData<T>> List<T> getList(CacheListType<T> listName);

  <T extends FBData<T>> T getData(CacheListType<T> listName, int objID);

  <T extends FBData<T>> void setData(final CacheListType<T> listName, T newData);

  <T extends FBData<T>> void setData(final CacheListType<T> listName, List<T> newData);

  /**
   * Pulls every cached list from the server, only while connected.
   */
  void registerList();

  void forceUpdate(final CacheListType<?> listName);

  public boolean handleEvent(EVEvent evt);


  /**
   * Detaches the manager from this cache and every source, which also empties their lists.
   */
  void reset();
}
