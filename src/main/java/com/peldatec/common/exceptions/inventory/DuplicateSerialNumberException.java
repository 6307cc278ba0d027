/*
 * Unchecked exception for a repeated serial number; the cause-taking constructor sets the message
 * to a fixed heading, the cause's message, then advice to recheck tracking data.
 */
package com.peldatec.common.exceptions.inventory;

public class DuplicateSerialNumberException extends java.lang.RuntimeException {
	public DuplicateSerialNumberException() {
		super();
	}
	public DuplicateSerialNumberException(String msg) {
		super(msg);
	}
	public DuplicateSerialNumberException(Throwable e) {
		super("Duplicate serial number.\n" + e.getMessage() + "\n" + "Please make sure all other tracking and location information is correct and that there is not another duplicate in your inventory.", e);

	}
}
