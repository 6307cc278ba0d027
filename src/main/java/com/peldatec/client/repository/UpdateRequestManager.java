/*
 * ObjectRepository passes sources here; after sendAndWaitRequest it rereads their data at once.
 */
package com.peldatec.client.repository;

public interface UpdateRequestManager {

  void sendRequest(ObjectSource objectSource);

  void sendAndWaitRequest(ObjectSource objectSource);

}
