/*
 * FBException subtype for a missing tag, always constructed with a message.
 */
package com.peldatec.common.exceptions.inventory;

import com.peldatec.common.exceptions.FBException;

public class TagNotFoundException extends FBException {

	public TagNotFoundException(String msg) {
		super(msg);
	}
}
