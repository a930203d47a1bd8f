/*
 * Class loader that, while a security manager is installed, asks it to check access to a class's
 * package before the usual loading.
 */
package com.callavel.classloader;

import java.net.URL;

final class PackageAccessClassLoader extends CallavelURLClassLoader {
	PackageAccessClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
	
	PackageAccessClassLoader(URL[] urls) {
		super(urls);
	}

	/**
	 * 加载类之前先检查对其所在包的访问权限。
	 */
	@Override
	public final synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			// For example, "com.a.B" is checked against "com.a"; names without a dot skip the
			// check.
			int i = name.lastIndexOf('.');
			if (i != -1) {
				sm.checkPackageAccess(name.substring(0, i));
			}
		}
		return super.loadClass(name, resolve);
	}

}
