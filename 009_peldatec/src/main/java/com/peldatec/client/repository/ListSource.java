package com.peldatec.client.repository;

import com.peldatec.util.EncoderDecoderBase;

import java.util.ArrayList;

public class ListSource extends ObjectSource {
  /**
   * Shared by every ListSource; it must be set before encoded data arrives or decoding fails and
   * the data becomes null.
   */
  private static EncoderDecoderBase encoder = null;
  private boolean full;
  private ArrayList list;

  /**
   * Add an arraylist to the repository.
   *
   * @param id The id of the new source.
   * @param recordID The record id associated the array list. The list is only requested again
   * from the external source when that record has changed.
   * @param moduleName The module that will supply the arraylist.
   * @param handlerName The method that will supply the arraylist.
   * @param fullList The flag indicating whether or not to unpack and store the list internally.
   */
  public ListSource(int id, int recordID, String moduleName, String handlerName,
      boolean fullList) {
    super(id, recordID, moduleName, handlerName);
    full = fullList;
  }

  public static void setEncoder(EncoderDecoderBase encoder) {
    ListSource.encoder = encoder;
  }

  @Override
  public void setData(Object data) {
    // Clears the cached list so getData re-reads the newly stored value.
    list = null;
    if (data instanceof byte[]) {
      try {
        byte[] encoded = (byte[]) data;
        data = encoder.decodeObject(encoded);
      } catch (Exception ex) {
        data = null;
      }
    } else {
      // Anything other than a byte array, including null from purgeAll, stores null and so
      // triggers a new request.
      data = null;
    }
    super.setData(data);
  }

  @Override
  public Object getData() {
    if (full) {
      if (list == null) {
        // Throws ClassCastException when the decoded object is not an ArrayList.
        ArrayList sl = (ArrayList) super.getData();
        list = sl == null ? null : sl;
      }
      return list;
    } else {
      return super.getData();
    }
  }
}
