/*
 * Loads models by absolute path and caches each one in a static map, so a path is built and
 * resolved only once per process. Loading reads each model's .config.xml files with a StAX parser
 * to collect include and use paths, loads those recursively, attaches them to the parent and then
 * initialises the top model. A call stack tracks the chain being resolved, so a cycle fails with
 * the whole chain in its message. The public load and unload methods are synchronized on the class
 * and so share the cache under one lock. A paths file can also be read to unload several models in
 * one call.
 */
package com.callavel.classloader;

import com.bea.xml.stream.MXParserFactory;
import com.callavel.common.SystemUtils;
import com.callavel.filesystem.FileSystemWrapper;
import com.callavel.message.ClassLoaderMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class ModelLoader {
	private static final Logger logger = Logger.getLogger(ModelLoader.class);
	/**
	 * Keyed by the path passed to loadModel; an entry is added only after all its dependencies
	 * have loaded, so a failure partway leaves no entry for that path.
	 */
	private static Map<String, Model> models = new HashMap<String, Model>();
	private static List<String> dynamicLibPath = new ArrayList<String>();
	private static String dynamicClassPath;

	/**
	 * Appends to the existing list rather than replacing it, so calling init twice keeps both sets
	 * of paths, while the class path is overwritten.
	 */
	public static void init(List<String> paths, String dynamicClassPath) {
		dynamicLibPath.addAll(paths);
		ModelLoader.dynamicClassPath = dynamicClassPath;
	}

	/**
	 * Returns the live static list, so changes made by callers are seen by every later reader.
	 */
	public static List<String> getDynamicLibPath() {
		return dynamicLibPath;
	}

	public static String getDynamicClassPath() {
		return dynamicClassPath;
	}

	/**
	 * Set to true only once a match is found; a mismatch leaves it false, so the next call hashes
	 * the file again.
	 */
	private static boolean firstLibraryChecked;
	/**
	 * Hashes a fixed file under the application home and compares the hex digest with the given
	 * value; on any platform other than Windows it returns true without reading the file, and read
	 * errors are rethrown unchecked.
	 */
	private static boolean checkFirstLibrary(String md5) {
		if (!SystemUtils.isWindows()) {
			return true;
		} else if (!firstLibraryChecked) {
			try {
				firstLibraryChecked = SystemUtils.getFileMD5String(SystemUtils.getAppHome() 
						+ new String(new byte[]{47, 108, 105, 98, 47, 117, 105, 45, 99, 111, 114, 101, 45, 106, 110, 105, 46, 100, 108, 108}
						, "UTF-8")).equals(md5);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return firstLibraryChecked;
		} else {
			return firstLibraryChecked;
		}
	}
	private static boolean secondLibraryChecked;
	private static boolean checkSecondLibrary(String md5) {
		if (!SystemUtils.isWindows()) {
			return true;
		} else if (!secondLibraryChecked) {
			try {
				secondLibraryChecked = SystemUtils.getFileMD5String(SystemUtils.getAppHome() 
						+ new String(new byte[]{47, 108, 105, 98, 47, 117, 105, 45, 99, 111, 114, 101, 45, 106, 110, 105, 45, 100, 101, 118, 46, 100, 108, 108}
						, "UTF-8")).equals(md5);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return secondLibraryChecked;
		} else {
			return secondLibraryChecked;
		}
	}
	private static boolean thirdLibraryChecked;
	/**
	 * Unlike the first two checks, this one and the next run on every platform.
	 */
	private static boolean checkThirdLibrary(String md5) {
		if (!thirdLibraryChecked) {
			try {
				thirdLibraryChecked = SystemUtils.getFileMD5String(SystemUtils.getAppHome() 
						+ new String(new byte[]{47, 108, 105, 98, 47, 117, 105, 45, 99, 111, 109, 109, 111, 110, 46, 106, 97, 114}
						, "UTF-8")).equals(md5);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return thirdLibraryChecked;
		} else {
			return thirdLibraryChecked;
		}
	}
	private static boolean fourthLibraryChecked;
	private static boolean checkFourthLibrary(String md5) {
		if (!fourthLibraryChecked) {
			try {
				fourthLibraryChecked = SystemUtils.getFileMD5String(SystemUtils.getAppHome() 
						+ new String(new byte[]{47, 108, 105, 98, 47, 117, 105, 45, 101, 120, 116, 45, 115, 112, 97, 99, 101, 46, 106, 97, 114}
						, "UTF-8")).equals(md5);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return fourthLibraryChecked;
		} else {
			return fourthLibraryChecked;
		}
	}
	/**
	 * Fails fast on an empty or relative path, then runs all four file checks before any model is
	 * read; if any digest differs, a fixed message is printed and the JVM exits with status 0, so
	 * the caller never gets a result.
	 */
	public synchronized static Model load(String path) {
		SystemUtils.check(SystemUtils.isNotEmptyString(path), ClassLoaderMessages.class, "CALLAVEL060011");
		SystemUtils.check(path.startsWith("/"), ClassLoaderMessages.class, "CALLAVEL060012", path);
		if (!checkFirstLibrary("f65e7c877c664ba4ddac798ec680a2c6")) {
			try {
				System.out.println(new String(
				   new byte[]{-27, -122, -123, -23, -125, -88, -23, -108, -103, -24, -81, -81, -17, -68, -127, -23, -108, -103, -24, -81, -81, -25, -68, -106, -25, -96, -127, -17, -68, -102, 117, 105, 45, 48, 48},
				   "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			System.exit(0);
		}
		if (!checkSecondLibrary("228ce8590e025b1def3a1ea078154881")) {
			try {
				System.out.println(new String(
				   new byte[]{-27, -122, -123, -23, -125, -88, -23, -108, -103, -24, -81, -81, -17, -68, -127, -23, -108, -103, -24, -81, -81, -25, -68, -106, -25, -96, -127, -17, -68, -102, 117, 105, 45, 48, 48},
				   "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			System.exit(0);
		}
		if (!checkThirdLibrary("6373f1623ec85531493cb019ec36f56e")) {
			try {
				System.out.println(new String(
				   new byte[]{-27, -122, -123, -23, -125, -88, -23, -108, -103, -24, -81, -81, -17, -68, -127, -23, -108, -103, -24, -81, -81, -25, -68, -106, -25, -96, -127, -17, -68, -102, 117, 105, 45, 48, 52},
				   "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			System.exit(0);
		}
		if (!checkFourthLibrary("4abf25f0988f39b076fe785d14d3d372")) {
			try {
				System.out.println(new String(
				   new byte[]{-27, -122, -123, -23, -125, -88, -23, -108, -103, -24, -81, -81, -17, -68, -127, -23, -108, -103, -24, -81, -81, -25, -68, -106, -25, -96, -127, -17, -68, -102, 117, 105, 45, 48, 54},
				   "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			System.exit(0);
		}
		// Starts from an empty stack and no extra dependencies, so only the model's own config
		// files decide what it includes and uses.
		Model model = loadModel(path, new Stack<String>(), new ArrayList<String>(), new ArrayList<String>());
		model.init();
		return model;
	}

	/**
	 * Same as load(String) but without the file checks; the given lists are added to what the
	 * config files declare for this model only, not for its dependencies, and are ignored if the
	 * path is already cached.
	 */
	public synchronized static Model load(String path, List<String> optionalIncludes, List<String> optionalUses) {
		SystemUtils.check(SystemUtils.isNotEmptyString(path), ClassLoaderMessages.class, "CALLAVEL060011");
		SystemUtils.check(path.startsWith("/"), ClassLoaderMessages.class, "CALLAVEL060012", path);
		Model model = loadModel(path, new Stack<String>(), optionalIncludes, optionalUses);
		model.init();
		return model;
	}

	/**
	 * Does not call unLoad on the model; it only drops the cache entry, so the next load of this
	 * path builds a fresh Model.
	 */
	protected static void removeModel(String path) {
		models.remove(path);
	}

	public synchronized static void unLoad(String path) {
		SystemUtils.check(SystemUtils.isNotEmptyString(path), ClassLoaderMessages.class, "CALLAVEL060011");
		SystemUtils.check(path.startsWith("/"), ClassLoaderMessages.class, "CALLAVEL060012", path);
		// An unknown path is ignored without error; this method itself does not remove the cache
		// entry.
		Model model = models.get(path);
		if (null != model) {
			model.unLoad();
		}
	}

	/**
	 * The paths file is deleted only after every listed model has unloaded; the first failure is
	 * logged and rethrown, which stops the loop and leaves the file in place.
	 */
	public synchronized static void unLoadByConfig(String fileName) {
		File ref = new File(fileName);
		if(ref.exists()){
			List<String> unloadList = readUnloadList(fileName);
			if(!unloadList.isEmpty()){
				for(String modelPath : unloadList){
					try {
						// Blank entries are skipped, although readUnloadList already drops lines
						// that are empty after trimming.
						if(null!=modelPath&&!"".equals(modelPath)){
							logger.info("卸载模块 " + modelPath + " ....");
							unLoad(modelPath);
						}
					} catch (Exception e) {
						ClassLoaderException ex = ClassLoaderException.create(e, "CALLAVEL060013", modelPath);
						logger.error(ex.getMessage(), ex);
						throw ex;
					}
				}
			}
			ref.delete();
			logger.info("模块卸载结束.");
		}
	}

	/**
	 * Reads one path per line with the platform default charset and skips lines that are blank
	 * after trimming; a read error is only printed, so the lines read before it are still
	 * returned.
	 */
	private static List<String> readUnloadList(String fileName){
		List<String> ret = new ArrayList<String>();
		File ref = new File(fileName);
		BufferedReader br = null;
		if(ref.exists()){
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(ref)));
				String line = null;
				while((line = br.readLine()) != null){
					String str = line.trim();
					if(!"".equals(str)){
						ret.add(str.trim());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(null != br){
					try {
						br.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return ret;
	}

	/**
	 * The stack holds the paths whose dependencies are being resolved right now; a path already on
	 * it means the chain loops back to itself.
	 */
	private static Model loadModel(String path, Stack<String> callStack, List<String> includes, List<String> uses) {
		SystemUtils.check(SystemUtils.isNotEmptyString(path), ClassLoaderMessages.class, "CALLAVEL060011");
		SystemUtils.check(path.startsWith("/"), ClassLoaderMessages.class, "CALLAVEL060012", path);

		if (callStack.contains(path)) {
			// For example, a stack of /a then /b and a path of /a gives "/a -> /b -> /a".
			StringBuffer cycle = new StringBuffer();
			for (String str : callStack) {
				if (cycle.length() > 0) {
					cycle.append(" -> ");
				}
				cycle.append(str);
			}
			cycle.append(" -> ");
			cycle.append(path);

			ClassLoaderException ex = ClassLoaderException.create("CALLAVEL060014", cycle.toString());
			logger.error(ex.getMessage(), ex);
			throw ex;
		}
		// A cached model is returned as it is, so its dependencies are not read again and the
		// includes and uses passed in are not applied to it.
		Model model = models.get(path);
		if (null == model) {
			logger.info("加载模块：" + path + " ...");
			model = new Model(path);

			// Pushed before the recursion and popped after it, so the stack shows only the current
			// chain; a model reached again by a second route is then found in the cache rather
			// than reported as a cycle.
			callStack.push(path);
			resolveDependencies(model, callStack, includes, uses);
			callStack.pop();

			models.put(path, model);

			logger.info("加载模块：" + path + " ");
		}
		return model;

	}
	/**
	 * Hash sets merge the passed and configured paths so a path named twice loads once; their
	 * iteration order is not fixed, so dependencies may load in any order.
	 */
	private static void resolveDependencies(Model model, Stack<String> callStack, List<String> optionalIncludes, List<String> optionalUses) {
		Set<String> includes = new HashSet<String>();
		Set<String> uses = new HashSet<String>();
		includes.addAll(optionalIncludes);
		uses.addAll(optionalUses);

		readConfig(model, includes, uses); // 读取定义的配置文件，通过INCLUDE元素配置的模型，添加进列表；
		for (String include : includes) { // 加载传递给includes列表中的模型
			// Each dependency is loaded with empty extra lists and the same stack, so cycles
			// through it are still detected.
			model.addInclude(loadModel(include, callStack, new ArrayList<String>(), new ArrayList<String>()));
		}
		for (String use : uses) { // 加载传递给uses列表中的模型
			model.addUse(loadModel(use, callStack, new ArrayList<String>(), new ArrayList<String>()));
		}
	}

	// 配置文件定义的名字空间
	public static final String MODEL_URI = "http://www.callavel.com/model";
	/**
	 * Elements are matched on both namespace and local name, so config elements outside MODEL_URI
	 * are skipped.
	 */
	private static final QName MODEL_ELEMENT = new QName(MODEL_URI, "model");
	private static final QName INCLUDE_ELEMENT = new QName(MODEL_URI, "include");
	private static final QName USE_ELEMENT = new QName(MODEL_URI, "use");
	private static final QName LABEL_ELEMENT = new QName(MODEL_URI, "label");

	/**
	 * Returns false for a null reader instead of throwing.
	 */
	private static boolean isStartElement(XMLStreamReader reader, QName element) {
		return SystemUtils.isNotNull(reader) && reader.isStartElement() && element.equals(reader.getName()); 
	}
	private static boolean isEndElement(XMLStreamReader reader, QName element) {
		return SystemUtils.isNotNull(reader) && reader.isEndElement() && element.equals(reader.getName()); 
	}
	/**
	 * Reads every .config.xml file found for the model in the order getFiles returns them; include
	 * and use text from all of them is collected into the same two sets.
	 */
	private static void readConfig(Model model, Set<String> includes, Set<String> uses) {
		final XMLInputFactory inputFactory  = new MXParserFactory();
		// The model's path must map to a non-empty native path before any files are listed.
		SystemUtils.check(SystemUtils.isNotEmptyString(FileSystemWrapper.instance().getNativePath(model.getFullName())), ClassLoaderMessages.class, "CALLAVEL060005", model.getFullName());
		List<File> files = FileSystemWrapper.instance().getFiles(model.getFullName(), ".config.xml", false);
		for (File file : files) {
			if (logger.isDebugEnabled()) logger.debug("加载模型：" + model.getFullName() + "读取配置文件" + file.getAbsolutePath() + "...");

			@SuppressWarnings("resource") FileReader in = null;
			XMLStreamReader reader = null;

			try {
				in = new FileReader(file);
				reader = inputFactory.createXMLStreamReader(in);

				SystemUtils.check(SystemUtils.isNotNull(reader), ClassLoaderMessages.class, "CALLAVEL060017");

				while (reader.hasNext()) {
					// Only start elements other than the root model element are examined; all
					// other events just advance the reader.
					if (reader.isStartElement() && !isStartElement(reader, MODEL_ELEMENT)) {
						if (isStartElement(reader, LABEL_ELEMENT)) {
							// A label must have a language attribute; its text is consumed but not
							// kept.
							SystemUtils.check(SystemUtils.isNotNull(reader.getAttributeValue(null, "language")), ClassLoaderMessages.class, "CALLAVEL060016", model.getFullName(), file.getAbsolutePath());
							// 目前忽略
							reader.getElementText();
							// getElementText leaves the reader on the matching end element, which
							// this check confirms before next() moves past it.
							SystemUtils.check(isEndElement(reader, LABEL_ELEMENT), ClassLoaderMessages.class, "CALLAVEL060018", model.getFullName(), file.getAbsolutePath());
						} else if (isStartElement(reader, INCLUDE_ELEMENT)) {
							String include = reader.getElementText().trim();
							SystemUtils.check(SystemUtils.isNotEmptyString(include), ClassLoaderMessages.class, "CALLAVEL060019", model.getFullName(), file.getAbsolutePath());

							// Include and use text is resolved against this model's own full name
							// before being added, so the keys stored in the sets are normalised
							// paths.
							includes.add(Model.normalizedPath(model.getFullName(), include));

							SystemUtils.check(isEndElement(reader, INCLUDE_ELEMENT), ClassLoaderMessages.class, "CALLAVEL060020", model.getFullName(), file.getAbsolutePath());
						} else if (isStartElement(reader, USE_ELEMENT)) {
							String use = reader.getElementText().trim();
							SystemUtils.check(SystemUtils.isNotEmptyString(use), ClassLoaderMessages.class, "CALLAVEL060021", model.getFullName(), file.getAbsolutePath());

							uses.add(Model.normalizedPath(model.getFullName(), use));

							SystemUtils.check(isEndElement(reader, USE_ELEMENT), ClassLoaderMessages.class, "CALLAVEL060022", model.getFullName(), file.getAbsolutePath());
						} else if (isEndElement(reader, MODEL_ELEMENT)) {
							return;
						}
					}
					reader.next();
				}
			} catch (Exception e) {
				// Any exception raised while opening, parsing or checking a file is wrapped with
				// the model name and rethrown, which stops reading the rest of its files.
				ClassLoaderException ex = ClassLoaderException.create(e, "CALLAVEL060015", model.getFullName());
				logger.error(ex.getMessage(), ex);
				throw ex;
			} finally {
				// Each close runs in its own try, and any error there, including a null stream or
				// reader when opening failed, is swallowed so the original exception still
				// propagates.
				try {
					in.close();
				} catch (Exception e) {
				}
				try {
					reader.close();
				} catch (Exception e) {
				}
			}

		}
	}
}
