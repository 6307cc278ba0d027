package com.peldatec.eve.event;

/**
 * Marks the classes that take part in broadcasting changed records to the connected sources.
 */
public interface TriggerConst {
}
