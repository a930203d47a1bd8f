/*
 * Builds a class-path string for dynamic compilation by walking a class's loader chain up to the
 * bootstrap loader. It appends each URLClassLoader's entries and, for a system loader that is not
 * a URLClassLoader, the java.class.path property, joined by the platform path separator.
 */
package com.callavel.classloader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;

public class ClassLoaderUtils {

	/**
	 * 类所在的类加载器及其父加载器的类路径，供动态编译使用
	 */
	public static String pathFromLoaders(Class<?> clz) throws UnsupportedEncodingException {
		StringBuffer buf = new StringBuffer();
		for (ClassLoader loader = clz.getClassLoader(); loader != null; loader = loader.getParent()) {
			if (loader instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) loader).getURLs()) {
					// Decoding turns escapes such as %20 back into real characters, so the
					// compiler receives actual file names.
					append(buf, URLDecoder.decode(url.getFile(), "UTF-8"));
				}
			} else if (loader == ClassLoader.getSystemClassLoader()) {
				// Java 9起应用类加载器不再是URLClassLoader
				append(buf, System.getProperty("java.class.path"));
			}
		}
		return buf.toString();
	}

	private static void append(StringBuffer buf, String path) {
		if (buf.length() > 0) {
			buf.append(File.pathSeparator);
		}
		buf.append(path);
	}
}
