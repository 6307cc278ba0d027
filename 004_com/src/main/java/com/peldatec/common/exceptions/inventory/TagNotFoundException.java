package com.peldatec.common.exceptions.inventory;

/**
 *  An exception thrown when a tag is not found.
 *
 */
public class TagNotFoundException extends Exception {
	/**
	 *  Default constructor
	 */
	public TagNotFoundException() {
		super();
	}

	/**
	 *  Constructor with parameter for sending in an error message.
	 *
	 * @param  msg  String telling applications what the error is or summarility of where it came from or what to do next.
	 */
	public TagNotFoundException(String msg) {
		super(msg);
	}

	/**
	 * Constructor with parameter for sending in an error message, and exception
	 * @param			msg the error msg to be placed in the exception
	 * @param  e		the cause
	 */
	public TagNotFoundException(String msg, Throwable e) {
		// The cause is kept but its message is not added, unlike the duplicate serial number
		// exception.
		super(msg, e);
	}
}
