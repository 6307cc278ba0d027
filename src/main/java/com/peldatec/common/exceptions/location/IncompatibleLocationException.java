/*
 * FBException subtype for incompatible locations; its only constructor requires a message.
 */
package com.peldatec.common.exceptions.location;

import com.peldatec.common.exceptions.FBException;

public class IncompatibleLocationException extends FBException {

	public IncompatibleLocationException(String msg) {
		super(msg);
	}
}
