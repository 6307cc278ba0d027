/*
 * Constants shared by event dispatch: message type codes, the priority value, application names,
 * and the channel and handler strings that name operations. EVEventUtil uses NORMAL, MSG_RESPONSE
 * and MSG_EXCEPTION when it builds replies.
 */
package com.peldatec.eve.event;

/**
 * Holds the main constants used in dispatching and message handling
 */
public interface MesgConst
{
	//app names
	public static final String FISHBOWL_CLIENT = "Fishbowl Client";
	public static final String POS_MODULE_NAME = "Checkout";
	
	/**
	 * NORMAL is the only priority that EVEventUtil gives to responses and exception events.
	 */
	public final static int NORMAL = 1;
	public final static int MSG_TRIGGER = 550;
	
	/**
	 * Request, response and command types are in the 100s and the exception type is 201, so an
	 * error reply can be told apart by its type alone.
	 */
	public final static int MSG_REQUEST = 101;
	public final static int MSG_RESPONSE = 102;
	public final static int MSG_COMMAND = 105;
	
	public final static int MSG_EXCEPTION = 201;
	
	//CHANNELS and handlers for the main operations
	public final static String MODULE_COMMAND = "moduleCommander";
	public final static String HANDLER_REGISTER_ATTEMPT = "attemptRegistration";
	public final static String HANDLER_WEB_REGISTER_ATTEMPT = "attemptWebRegistration";
	public final static String HANDLER_REGISTER_VERIFY = "verifyRegistration";
	public final static String HANDLER_COMPANY_NAME = "requestCompanyName";
	public final static String HANDLER_UNREGISTER = "unregister";
	public final static String HANDLER_MESSAGE = "message";
	public final static String HANDLER_NOTIFY = "notify";
	public final static String HANDLER_SCHEDULE = "updateSchedule";
	public final static String HANDLER_EXCEPTION = "handleException";
	public final static String HANDLER_SYS_PROPERTIES = "getSystemProperties";
	public final static String HANDLER_GROUPRIGHTS = "groupRights";
	public final static String HANDLER_UPDATE_LIST = "requestUpdateList";
	public final static String HANDLER_UPDATE_FILE = "requestUpdateFile";
	public final static String HANDLER_RAW_UPDATE_FILE = "requestRawUpdateFile";
}
