package com.peldatec.common.exceptions.inventory;

/**
 *  An exception thrown when trying to create a new InventoryTag
 *  with the same serial number as an existing item.
 *
 */
public class DuplicateSerialNumberException extends Exception {
	/**
	 *  Default constructor
	 */
	public DuplicateSerialNumberException() {
		super();
	}

	/**
	 *  Constructor with parameter for sending in an error message.
	 *
	 * @param  msg  String telling applications what the error is or summarility of where it came from or what to do next.
	 */
	public DuplicateSerialNumberException(String msg) {
		// The message is kept as given, with no added text.
		super(msg);
	}

	/**
	 * Constructor with parameter for sending in an error message, and exception
	 * @param appendMsg the msg to put in front of the exception
	 * @param  e the cause, whose message is appended
	 */
	public DuplicateSerialNumberException(String appendMsg, Throwable e) {
		// The cause's message is joined straight after appendMsg with no separator, so appendMsg
		// should end with its own spacing; a null cause throws NullPointerException here.
		super(appendMsg + e.getMessage(), e);
	}
}
