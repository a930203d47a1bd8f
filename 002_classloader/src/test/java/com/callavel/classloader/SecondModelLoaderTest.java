/*
 * Tests for the ModelLoader that Model calls back. They cover licence checks before loading,
 * trimming of include and use values, extra given includes, unloading of dependents, unload lists
 * with surrounding whitespace, and libs added by init with a null class path. Each test uses its
 * own module paths because loaded models are cached statically.
 */
package com.callavel.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * 第二部分的ModelLoader：Model回调的是它（removeModel及动态编译路径）
 */
public class SecondModelLoaderTest extends ModelTestSupport {
	private static final List<String> NONE = Collections.emptyList();

	@Test
	public void loadRunsLicenceChecksFirst() throws Exception {
		model("/k0/app", "");
		try {
			// Any RuntimeException passes; the test does not check which message id is raised.
			ModelLoader.load("/k0/app");
			fail();
		} catch (RuntimeException e) {
			// 主目录下没有所检查的文件
		}
	}

	@Test
	public void loadTrimsConfigNamesAndAddsGivenModels() throws Exception {
		classes(new File(model("/k1/base", null), "classes"), "k1.B");
		classes(new File(model("/k1/given", null), "classes"), "k1.G");
		model("/k1/shared", "<include>../base</include>");
		// Spaces and newlines around the include and use values must be trimmed for base and
		// $UI/shared to resolve.
		model("/k1/app", "<label language=\"zh\">应用</label><include> /k1/base </include><use>\n$UI/shared\n</use>");

		Model app = ModelLoader.load("/k1/app", Arrays.asList("/k1/given"), NONE);
		assertEquals("k1.G", app.getModelClass("k1.G").getName());
		// The same class from app and shared shows base is a single cached model.
		assertSame(app.getModelClass("k1.B"), ModelLoader.load("/k1/shared", NONE, NONE).getModelClass("k1.B"));
	}

	@Test
	public void unLoadDropsDependentsFromThisCache() throws Exception {
		model("/k2/base", "");
		model("/k2/app", "<include>/k2/base</include>");
		Model app = ModelLoader.load("/k2/app", NONE, NONE);

		ModelLoader.unLoad("/k2/base");
		assertNotSame(app, ModelLoader.load("/k2/app", NONE, NONE));
	}

	@Test
	public void unLoadByConfigUnloadsListedModelsAndDeletesFile() throws Exception {
		model("/k3/a", "");
		Model a = ModelLoader.load("/k3/a", NONE, NONE);
		File list = new File(home, "unload.txt");
		// Spaces around the listed path must be trimmed for the unload to match.
		write(list, " /k3/a \n");

		ModelLoader.unLoadByConfig(list.getPath());
		assertFalse(list.exists());
		assertNotSame(a, ModelLoader.load("/k3/a", NONE, NONE));
	}

	@Test
	public void initPutsLibsOnDynamicCompile() throws Exception {
		File libs = tmp.newFolder("k4libs");
		jar(new File(libs, "a.jar"), "k4.A");
		// With a null class path, only the jars in the libs directory are added.
		ModelLoader.init(Arrays.asList(libs.getPath()), null);

		write(new File(model("/k4/app", ""), "dsrc/Uses.java"), "public class Uses { k4.A a; }");
		assertEquals("Uses", ModelLoader.load("/k4/app", NONE, NONE).getModelClass("Uses").getName());
	}
}
