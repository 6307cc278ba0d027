/*
 * FBException subtype for insufficient inventory; its only constructor requires a message.
 */
package com.peldatec.common.exceptions.inventory;

import com.peldatec.common.exceptions.FBException;

public class InsufficientInventoryException extends FBException {

	public InsufficientInventoryException(String msg) {
		super(msg);
	}
}
