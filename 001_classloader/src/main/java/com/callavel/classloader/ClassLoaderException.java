/*
 * Exceptions raised while loading model classes, carrying either a plain message or a message id
 * plus parameters that the base class resolves against a messages class. The static create
 * factories turn their varargs into a list and pick the private constructor that matches whether a
 * cause and an explicit messages class were given.
 */
package com.callavel.classloader;

import com.callavel.exception.BaseRuntimeException;
import com.callavel.message.ClassLoaderMessages;

import java.util.List;

/**
 * 类装载过程中产生的异常，可得到具有国际化信息的异常消息
 */
public class ClassLoaderException extends BaseRuntimeException {
	/**
	 * Messages class used by every message-id constructor that is not handed one of its own.
	 */
	private static final Class<?> messagesClass = ClassLoaderMessages.class;

	public ClassLoaderException(String message) {
        super(message);
    }

	public ClassLoaderException(String message, Throwable cause) {
        super(message, cause);
    }
	
	private ClassLoaderException(String msgId, List<Object> params) {
		super(messagesClass, msgId, params);
	}

	private ClassLoaderException(String msgId, List<Object> params, Throwable cause) {
		super(messagesClass, msgId, params, cause);
	}

	private ClassLoaderException(Class<?> messagesClass, String msgId,
			List<Object> params) {
		super(messagesClass, msgId, params);
	}

	private ClassLoaderException(Class<?> messagesClass, String msgId,
			List<Object> params, Throwable cause) {
		super(messagesClass, msgId, params, cause);
	}

	/**
	 * Resolves msgId against ClassLoaderMessages; the varargs are converted by toList before
	 * reaching the base class.
	 */
	public static ClassLoaderException create(String msgId, Object... params) {
		return new ClassLoaderException(msgId, toList(params));
	}

	public static ClassLoaderException create(Throwable cause, String msgId,
			Object... params) {
		return new ClassLoaderException(msgId, toList(params), cause);
	}

	/**
	 * For message ids kept in a messages class other than the default one.
	 */
	public static ClassLoaderException create(Class<?> messagesClass,
			String msgId, Object... params) {
		return new ClassLoaderException(messagesClass, msgId, toList(params));
	}

	public static ClassLoaderException create(Throwable cause, Class<?> messagesClass,
			String msgId, Object... params) {
		return new ClassLoaderException(messagesClass, msgId, toList(params), cause);
	}
}
