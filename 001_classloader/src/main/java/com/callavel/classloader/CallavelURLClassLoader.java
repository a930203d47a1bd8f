/*
 * A URLClassLoader subtype that adds no behaviour; both constructors pass straight to the
 * superclass.
 */
package com.callavel.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class CallavelURLClassLoader extends URLClassLoader {
	public CallavelURLClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	public CallavelURLClassLoader(URL[] urls) {
		super(urls);
	}
}
