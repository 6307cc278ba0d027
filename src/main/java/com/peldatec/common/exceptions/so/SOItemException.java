/*
 * Checked exception that carries the caller's message, so every method throwing it must declare it
 * and its callers must handle it.
 */
package com.peldatec.common.exceptions.so;

/**
 * Thrown when a sales order item cannot be changed in the way asked, e.g. removing an item that is
 * already past the built status.
 */
public class SOItemException extends Exception {

	private static final long serialVersionUID = 1L;

	public SOItemException(String msg) {
		super(msg);
	}

}
