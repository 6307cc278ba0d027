/*
 * ObjectSource notifies listeners reporting isAlive true and removes the rest.
 */
package com.peldatec.client.repository;

@SuppressWarnings("unused")
public interface DataChangeListener {

  void dataChanged();

  boolean isAlive();

}
