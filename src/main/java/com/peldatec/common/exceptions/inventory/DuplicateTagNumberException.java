/*
 * FBException subtype for duplicate tag numbers, created either bare or with a message.
 */
package com.peldatec.common.exceptions.inventory;

import com.peldatec.common.exceptions.FBException;

public class DuplicateTagNumberException extends FBException {

	public DuplicateTagNumberException() {
		super();
	}

	public DuplicateTagNumberException(String msg) {
		super(msg);
	}
}
