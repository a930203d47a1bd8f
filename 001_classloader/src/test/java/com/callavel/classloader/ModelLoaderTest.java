/*
 * JUnit tests for ModelLoader and Model, each building its own module tree under a fresh temporary
 * home. They cover include and use configs, sharing of dependencies, class lookup in classes, lib
 * jars and used modules, dynamic compilation from dsrc with recompile rules, init class paths,
 * unloading, and error ids. Each test uses its own path prefix because loaded models are cached
 * statically.
 */
package com.callavel.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class ModelLoaderTest extends ModelTestSupport {
	private static final List<String> NONE = Collections.emptyList();

	@Test
	public void loadReadsConfigsAndLoadsEachDependencyOnce() throws Exception {
		// base has no config file, only a compiled class; shared reaches it through the relative
		// ../base and app through an absolute include.
		classes(new File(model("/j1/base", null), "classes"), "j1.B");
		model("/j1/shared", "<include>../base</include>");
		model("/j1/app", "<label language=\"zh\">应用</label><include>/j1/base</include><use>$UI/shared</use>");

		Model app = ModelLoader.load("/j1/app");
		Class<?> b = app.getModelClass("j1.B");
		// The same Class object from all three models shows base was loaded once and shared, not
		// given a loader per dependent.
		assertSame(b, ModelLoader.load("/j1/shared").getModelClass("j1.B"));
		assertSame(b, ModelLoader.load("/j1/base").getModelClass("j1.B"));
	}

	@Test
	public void loadAddsGivenIncludesAndUses() throws Exception {
		model("/j2/app", "");
		classes(new File(model("/j2/inc", null), "classes"), "j2.I");
		classes(new File(model("/j2/use", null), "classes"), "j2.U");

		Model app = ModelLoader.load("/j2/app", Arrays.asList("/j2/inc"), Arrays.asList("/j2/use"));
		assertEquals("j2.I", app.getModelClass("j2.I").getName());
		assertEquals("j2.U", app.getModelClass("j2.U").getName());
	}

	@Test
	public void getModelClassFindsClassesJarsAndUsedModels() throws Exception {
		// The module path contains a space; lookups must still find classes there.
		File app = model("/j3/my app", "<use>/j3/used</use>");
		classes(new File(app, "classes"), "j3.A");
		jar(new File(app, "lib/a.jar"), "j3.J");
		classes(new File(model("/j3/used", null), "classes"), "j3.U");

		Model m = ModelLoader.load("/j3/my app");
		for (String name : Arrays.asList("j3.A", "j3.J", "j3.U")) {
			assertEquals(name, m.getModelClass(name).getName());
		}
		try {
			m.getModelClass("j3.Missing");
			fail();
		} catch (ClassNotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CALLAVEL060006"));
		}
	}

	@Test
	public void getModelClassCompilesDynamicSources() throws Exception {
		File app = model("/j4/app", "");
		classes(new File(app, "classes"), "j4.M");
		File src = new File(app, "dsrc/Hello.java");
		// The dynamic source uses a class from the module's classes directory and SystemUtils, so
		// both must be on the compile class path; the expected string is j4.M followed by true.
		write(src, "public class Hello { public String toString() {"
				+ " return new j4.M().getClass().getName() + com.callavel.common.SystemUtils.isEmptyString(\"\"); } }");
		Model m = ModelLoader.load("/j4/app");
		// two threads asking at once get the same class
		Future<Class<?>> other = Executors.newSingleThreadExecutor().submit(() -> m.getModelClass("Hello"));
		Class<?> first = m.getModelClass("Hello");
		assertSame(first, other.get());
		assertEquals("j4.Mtrue", first.newInstance().toString());

		File classFile = new File(app, "dclasses/Hello.class");
		System.setProperty("callavel.debug", "true");
		try {
			// unchanged source: not compiled again
			classFile.setLastModified(src.lastModified() + 2000);
			long compiled = classFile.lastModified();
			assertSame(first, m.getModelClass("Hello"));
			assertEquals(compiled, classFile.lastModified());

			// in debug mode a newer source is compiled again
			write(src, "public class Hello { public String toString() { return \"new\"; } }");
			// The source is now 2 s newer than the class file, so in debug mode the class is
			// compiled again.
			src.setLastModified(compiled + 2000);
			assertEquals("new", m.getModelClass("Hello").newInstance().toString());
		} finally {
			// Cleared in finally because the property is JVM-wide and would leak into later tests.
			System.clearProperty("callavel.debug");
		}

		try {
			m.getModelClass("Missing");
			fail();
		} catch (ClassNotFoundException e) {
			// A name with neither a compiled class nor a dsrc source fails with CALLAVEL060007.
			assertTrue(e.getMessage(), e.getMessage().startsWith("CALLAVEL060007"));
		}
	}

	@Test
	public void initPutsLibsAndClassPathOnDynamicCompile() throws Exception {
		File libs = tmp.newFolder("j5libs");
		jar(new File(libs, "a.jar"), "j5.A");
		File b = jar(new File(home, "b.jar"), "j5.B");
		File cp = tmp.newFolder("j5cp");
		classes(cp, "j5.C");
		// libs is a directory of jars, b a single jar, cp a class directory; Uses compiles only if
		// all three reach the dynamic compiler.
		ModelLoader.init(Arrays.asList(libs.getPath(), b.getPath()), cp.getPath());

		write(new File(model("/j5/app", ""), "dsrc/Uses.java"), "public class Uses { j5.A a; j5.B b; j5.C c; }");
		assertEquals("Uses", ModelLoader.load("/j5/app").getModelClass("Uses").getName());
	}

	@Test
	public void unLoadDropsModelAndItsDependents() throws Exception {
		model("/j6/base", "");
		model("/j6/app", "<include>/j6/base</include>");
		model("/j6/other", "");
		Model app = ModelLoader.load("/j6/app");
		Model base = ModelLoader.load("/j6/base");
		Model other = ModelLoader.load("/j6/other");

		ModelLoader.unLoad("/j6/base");
		ModelLoader.unLoad("/j6/never");
		// app includes base, so it is dropped with it; other is unrelated and stays cached.
		assertNotSame(app, ModelLoader.load("/j6/app"));
		assertNotSame(base, ModelLoader.load("/j6/base"));
		assertSame(other, ModelLoader.load("/j6/other"));
	}

	@Test
	public void unLoadByConfigUnloadsListedModelsAndDeletesFile() throws Exception {
		model("/j7/a", "");
		Model a = ModelLoader.load("/j7/a");
		File list = new File(home, "unload.txt");
		// Blank trailing lines in the list must be tolerated.
		write(list, "/j7/a\n\n");

		ModelLoader.unLoadByConfig(list.getPath());
		assertFalse(list.exists());
		assertNotSame(a, ModelLoader.load("/j7/a"));
		// A second call after the file is deleted must not throw.
		ModelLoader.unLoadByConfig(list.getPath());
	}

	@Test
	public void loadRefusesBadPathsCyclesAndConfigs() throws Exception {
		model("/e/a", "<include>/e/b</include>");
		model("/e/b", "<include>/e/a</include>");
		model("/e/empty", "<include></include>");
		// The cycle message lists the chain from the start back to itself.
		assertLoadFails("/e/a", "CALLAVEL060014", "/e/a -> /e/b -> /e/a");
		assertLoadFails("", "CALLAVEL060011", "");
		assertLoadFails("e/a", "CALLAVEL060012", "e/a");
		assertLoadFails("/e/unknown", "CALLAVEL060005", "/e/unknown");
		assertLoadFails("/e/empty", "CALLAVEL060015", "CALLAVEL060019");
	}

	private static void assertLoadFails(String path, String msgId, String text) {
		try {
			ModelLoader.load(path, NONE, NONE);
			fail(path);
		} catch (RuntimeException e) {
			// Message and cause message are joined so the expected text may come from either.
			String all = e.getMessage() + (e.getCause() == null ? "" : e.getCause().getMessage());
			assertTrue(all, e.getMessage().startsWith(msgId) && all.contains(text));
		}
	}
}
