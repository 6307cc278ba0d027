package com.peldatec.eve.modules;

/**
 * UserModuleConst represents the constant values used in the UserModuleBase server modules.
 *
 */
public interface UserModuleConst {
	/** Use this as the key for a valid administrator username. */
	String ADMIN_NAME = "admin";
}
