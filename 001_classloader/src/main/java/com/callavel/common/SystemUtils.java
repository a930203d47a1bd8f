/*
 * Static helpers for argument checks, null and empty-string tests, platform and debug detection,
 * the application home and file MD5 digests. check turns a false condition into a
 * BaseRuntimeException whose text comes from a message bundle.
 */
package com.callavel.common;

import com.callavel.exception.BaseRuntimeException;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SystemUtils {

	/**
	 * 条件不成立时抛出带有msgId消息的异常
	 */
	public static void check(boolean condition, Class<?> messagesClass, String msgId, Object... params) {
		if (!condition) {
			throw new BaseRuntimeException(messagesClass, msgId, Arrays.asList(params));
		}
	}

	public static boolean isNull(Object o) {
		return o == null;
	}

	public static boolean isNotNull(Object o) {
		return o != null;
	}

	public static boolean isEmptyString(String s) {
		// Only null and "" count as empty; a string of spaces is not empty.
		return s == null || "".equals(s);
	}

	public static boolean isNotEmptyString(String s) {
		return !isEmptyString(s);
	}

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	/**
	 * 调试模式：系统属性callavel.debug为true
	 */
	public static boolean isDebug() {
		return Boolean.getBoolean("callavel.debug");
	}

	/**
	 * 应用主目录：系统属性callavel.home，未设置时为当前目录
	 */
	public static String getAppHome() {
		return System.getProperty("callavel.home", System.getProperty("user.dir"));
	}

	public static String getFileMD5String(String file) throws IOException, NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(file).toPath()));
		// Signum 1 keeps the number non-negative, and %032x pads with leading zeros, so a digest
		// starting with zero bytes still gives 32 hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}
}
