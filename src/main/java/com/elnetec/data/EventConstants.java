/*
 * Shared string codes in three families: RESULT_ values for the outcome of an operation, EVENT_
 * values naming a user action, and TYPE_ values naming a variant of an action. Fields of an
 * interface are implicitly public static final, so any class can use them by name or by
 * implementing the interface.
 */
package com.elnetec.data;

public interface EventConstants {
	String	RESULT_SUCCESS		= "success";
	String	RESULT_NULL			= "404";
	String	RESULT_CANCEL		= "cancel";
	String	RESULT_TIMEOUT		= "timeout";
	String	RESULT_JSON_EXCEPTION		= "886";
	String	EVENT_REGIST		= "regist";
	String	EVENT_LUCKBET		= "luckbet";
	String	EVENT_LOGOUT		= "logout";
	String	EVENT_LOGIN			= "login";
	String	EVENT_CHARGE		= "charge";
	String	EVENT_CHECKIN		= "checkin";
	String	EVENT_UPDATE		= "update";
	String	EVENT_CALL			= "call";
	String	EVENT_DAWING		= "drawing";
	String	EVENT_REBIND		= "rebind";
	String	EVENT_PASSWORD		= "password";
	String	EVENT_INVITE		= "invite";
	String	EVENT_ADS       	= "ads";

	/**
	 * TYPE_ values are a separate set from the EVENT_ names above; the code here does not tie any
	 * type to a particular event.
	 */
	String	TYPE_AUTO			= "auto";
	String	TYPE_SMS			= "sms";
	String	TYPE_BIND			= "bind";
	String	TYPE_DEVICE			= "device";
	String	TYPE_WAP       		= "wap";
	String	TYPE_RESET       	= "reset";
	String	TYPE_NORMAL       	= "normal";
	String	TYPE_RECORD       	= "record";
	String	TYPE_EXCHANGE       = "exchange";
	String	TYPE_FIND       	= "find";
	String	TYPE_RULE       	= "rule";
	String	TYPE_QUERY       	= "query";
	String	TYPE_EXIT       	= "exit";
}
