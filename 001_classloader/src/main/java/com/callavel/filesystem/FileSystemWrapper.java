/*
 * Maps model paths onto directories under the application home, which is reread on every call, so
 * a changed callavel.home takes effect at once; one shared instance serves all callers. The
 * listing methods funnel into collect, which walks depth-first and gathers files whose names end
 * with the suffix.
 */
package com.callavel.filesystem;

import com.callavel.common.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileSystemWrapper implements FileSystem {
	private static final FileSystem instance = new FileSystemWrapper();

	public static FileSystem instance() {
		return instance;
	}

	/**
	 * File(parent, child) joins even a leading-slash path under the home, e.g. home /h and /x/y
	 * give /h/x/y.
	 */
	private File toFile(String path) {
		return new File(SystemUtils.getAppHome(), path);
	}

	public String getNativePath(String path) {
		File dir = toFile(path);
		return dir.isDirectory() ? dir.getAbsolutePath() : null;
	}

	public String getRealPath(String path) {
		return toFile(path).getAbsolutePath();
	}

	public List<File> getPaths(String path) {
		File dir = toFile(path);
		return dir.isDirectory() ? Collections.singletonList(dir) : Collections.<File>emptyList();
	}

	public List<File> getFiles(String path, String suffix, boolean recursive) {
		List<File> files = new ArrayList<File>();
		collect(toFile(path), suffix, recursive, files);
		return files;
	}

	public List<String> getFilesPath(String path, boolean nativePath, String suffix, boolean recursive) {
		List<File> files = new ArrayList<File>();
		collect(nativePath ? new File(path) : toFile(path), suffix, recursive, files);
		List<String> paths = new ArrayList<String>();
		for (File f : files) {
			paths.add(f.getAbsolutePath());
		}
		return paths;
	}

	private void collect(File dir, String suffix, boolean recursive, List<File> files) {
		File[] children = dir.listFiles();
		// listFiles returns null for a missing path, a plain file or an I/O error, so each of
		// these yields no files.
		if (children == null) {
			return;
		}
		for (File f : children) {
			if (f.isDirectory()) {
				if (recursive) {
					collect(f, suffix, true, files);
				}
			} else if (f.getName().endsWith(suffix)) {
				files.add(f);
			}
		}
	}
}
