/*
 * A runtime exception whose message is either given directly or built by MessageUtils from a
 * bundle class, message id and parameter list, optionally with a cause.
 */
package com.callavel.exception;

import com.callavel.common.MessageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 运行时异常的基类，消息可取自国际化资源
 */
public class BaseRuntimeException extends RuntimeException {

	public BaseRuntimeException(String message) {
		super(message);
	}

	public BaseRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public BaseRuntimeException(Class<?> messagesClass, String msgId, List<Object> params) {
		super(MessageUtils.getMessage(messagesClass, msgId, params.toArray()));
	}

	public BaseRuntimeException(Class<?> messagesClass, String msgId, List<Object> params, Throwable cause) {
		super(MessageUtils.getMessage(messagesClass, msgId, params.toArray()), cause);
	}

	/**
	 * Copies into an ArrayList so callers get a resizable list, unlike the fixed-size view from
	 * Arrays.asList.
	 */
	protected static List<Object> toList(Object... params) {
		return new ArrayList<Object>(Arrays.asList(params));
	}
}
