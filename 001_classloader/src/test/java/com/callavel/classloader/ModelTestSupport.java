/*
 * Base for the ModelLoader tests: before each test it points callavel.home at a fresh JUnit
 * temporary folder. Its helpers create module directories with an optional m.config.xml, write
 * UTF-8 files, compile empty classes with the system Java compiler and pack them into jars.
 */
package com.callavel.classloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * 测试用的模型目录：每个测试一个应用主目录。ModelLoader的缓存是静态的，各测试使用各自的模型路径。
 */
public abstract class ModelTestSupport {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File home;

	@Before
	public void setHome() {
		home = tmp.getRoot();
		// Set before each test because the home is read on every FileSystemWrapper call; the
		// property is not cleared afterwards.
		System.setProperty("callavel.home", home.getPath());
	}

	/** 建立模型目录，configBody不为null时写入m.config.xml */
	protected File model(String path, String configBody) throws IOException {
		File dir = new File(home, path);
		dir.mkdirs();
		if (configBody != null) {
			// The body is wrapped in a model root element in ModelLoader's namespace.
			write(new File(dir, "m.config.xml"), "<model xmlns=\"" + ModelLoader.MODEL_URI + "\">" + configBody + "</model>");
		}
		return dir;
	}

	protected static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	/** 把空类（如"p.A"）编译到outDir */
	protected void classes(File outDir, String... names) throws IOException {
		File src = tmp.newFolder();
		List<String> args = new ArrayList<String>();
		args.add("-d");
		args.add(outDir.getPath());
		for (String name : names) {
			int i = name.lastIndexOf('.');
			File java = new File(src, name.replace('.', '/') + ".java");
			// For p.A this writes p/A.java declaring package p and an empty class A; names must
			// contain a dot, since index -1 would make substring throw.
			write(java, "package " + name.substring(0, i) + "; public class " + name.substring(i + 1) + " {}");
			args.add(java.getPath());
		}
		outDir.mkdirs();
		// Null streams send compiler output to System.out and System.err; a nonzero result means
		// compile errors.
		if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
			throw new IOException("compile failed: " + args);
		}
	}

	/** 把空类打成jar */
	protected File jar(File jar, String... names) throws IOException {
		File out = tmp.newFolder();
		classes(out, names);
		jar.getParentFile().mkdirs();
		JarOutputStream zip = new JarOutputStream(new FileOutputStream(jar));
		try {
			for (String name : names) {
				// Entry names mirror the class-file layout under out, so p.A becomes p/A.class at
				// the jar root.
				String entry = name.replace('.', '/') + ".class";
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(Files.readAllBytes(new File(out, entry).toPath()));
			}
		} finally {
			zip.close();
		}
		return jar;
	}
}
