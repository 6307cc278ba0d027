package com.peldatec.common.exceptions.po;

/**
 * Custom exception for Item Messages.
 * 
 */

@Deprecated
public class POItemException extends Exception {

	/**
	 * Marked deprecated; kept only so existing throws and catches still compile.
	 */
	public POItemException() {
		super();
	}

	public POItemException(String msg) {
		super(msg);
	}

}
