/*
 * Formats a localized message: the bundle named after messagesClass is loaded through that class's
 * own loader, and the msgId text is filled by MessageFormat and prefixed with the id.
 */
package com.callavel.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageUtils {

	/**
	 * 取messagesClass资源中msgId的消息，以msgId开头，如“CALLAVEL060014: ...”
	 */
	public static String getMessage(Class<?> messagesClass, String msgId, Object[] params) {
		ResourceBundle bundle = ResourceBundle.getBundle(messagesClass.getName(), Locale.getDefault(), messagesClass.getClassLoader());
		return msgId + ": " + MessageFormat.format(bundle.getString(msgId), params);
	}
}
