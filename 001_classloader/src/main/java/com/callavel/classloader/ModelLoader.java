/*
 * Loads named models and caches them in a static map, building each one's include and use
 * dependencies from the *.config.xml files in its directory. load starts a recursive walk in
 * loadModel that keeps a stack of models still being built to catch cycles, and loadDependencies
 * feeds parseConfig's results back into loadModel. unLoadByConfig reads model names from a text
 * file and unloads each of them. The public load and unload methods are synchronized on the class,
 * so they share the cache one at a time.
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
	private final static Logger logger = Logger.getLogger(ModelLoader.class);
	/**
	 * Cache keyed by model name; an entry is added only after all of that model's dependencies
	 * have loaded.
	 */
	private static Map<String, Model> models = new HashMap<String, Model>();
	private static List<String> dynamicLibPath = new ArrayList<String>();
	private static String dynamicClassPath;

	// 模型配置文件的命名空间及元素
	public final static String MODEL_URI = "http://www.callavel.com/model";
	private static final QName MODEL_QNAME = new QName(MODEL_URI, "model");
	private static final QName INCLUDE_QNAME = new QName(MODEL_URI, "include");
	private static final QName USE_QNAME = new QName(MODEL_URI, "use");
	private static final QName LABEL_QNAME = new QName(MODEL_URI, "label");

	/**
	 * 外围的类加载器需注册的动态库路径，用于动态库的加载
	 * @param libPath
	 * @param classPath
	 */
	public static void init(List<String> libPath, String classPath) {
		// Library paths add up over repeated calls, but the class path is replaced each time.
		dynamicLibPath.addAll(libPath);
		dynamicClassPath = classPath;
	}
	
	public static List<String> getDynamicLibPath() {
		return dynamicLibPath;
	}

	public static String getDynamicClassPath() {
		return dynamicClassPath;
	}

	public synchronized static Model load(String modelName) {
		SystemUtils.check(SystemUtils.isNotEmptyString(modelName), ClassLoaderMessages.class, "CALLAVEL060011" );		
		SystemUtils.check(modelName.startsWith("/"), ClassLoaderMessages.class, "CALLAVEL060012", modelName );
		// The model returned from the cache also gets init called on every load, and its
		// dependencies get no init call here.
		Model m = loadModel(modelName, new Stack<String>(), new ArrayList<String>(), new ArrayList<String>());
		m.init();
		return m;
	}
	
	/**
	 * 带有预配置信息的模块加载。
	 * 注意：
	 * 		1、递归依赖将抛出异常，“无依赖，先依赖，后被依赖”才可以。
	 */
	public synchronized static Model load(String modelName, List<String> includes, List<String> uses) {
		SystemUtils.check(SystemUtils.isNotEmptyString(modelName), ClassLoaderMessages.class, "CALLAVEL060011" );		
		SystemUtils.check(modelName.startsWith("/"), ClassLoaderMessages.class, "CALLAVEL060012", modelName );
		// The given includes and uses apply only to this top model; each dependency is loaded with
		// empty lists. loadDependencies copies them into sets, so the caller's lists are left
		// unchanged.
		Model m = loadModel(modelName, new Stack<String>(), includes, uses);
		m.init();
		return m;
	}

	protected static void removeModel(String modelName) {
		// Drops only the cache entry, so the next load of this name parses its configuration
		// again.
		models.remove(modelName);
	}

	public synchronized static void unLoad(String modelName) {
		SystemUtils.check(SystemUtils.isNotEmptyString(modelName), ClassLoaderMessages.class, "CALLAVEL060011" );		
		SystemUtils.check(modelName.startsWith("/"), ClassLoaderMessages.class, "CALLAVEL060012", modelName );
		Model model = models.get(modelName);
		// A name that is not cached is ignored without error.
		if (model != null) {
			model.unLoad();
		}
	}

	public synchronized static void unLoadByConfig(String configPath) {
		File uFile = new File(configPath);
		// A missing file means there is nothing to unload, so the method just returns.
		if (!uFile.exists()){
			return;
		}
		
		List<String> modelNames = readList(configPath);
		if (!modelNames.isEmpty()) {
			for (String modelName : modelNames) {
				try {
					if (modelName!=null&&!"".equals(modelName)) {
						logger.info("卸载模块 " + modelName + " ....");
						unLoad(modelName);
					}
				} catch (Exception e) {
					// The first failure stops the loop, so later names stay loaded and the file is
					// not deleted.
					ClassLoaderException ce = ClassLoaderException.create(e, "CALLAVEL060013", modelName );
					logger.error(ce.getMessage(), ce);
					throw ce;
				}
			}
		}
		// The file is deleted only after every listed model has been unloaded.
		uFile.delete();
		logger.info("模块卸载结束.");
		
	}

	private static List<String> readList(String configPath) {
		List<String> reList = new ArrayList<String>();
		File configFile =new File(configPath);
		BufferedReader reader = null;
		if (configFile.exists()) {
			try {				
				// Reads one model name per line in the platform's default charset, trimmed, with
				// blank lines skipped. A read error is printed and whatever was read so far is
				// returned.
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
				String lineStr;
				while (( lineStr = reader.readLine())!= null) {
					String modelName = lineStr.trim();
					if (!"".equals(modelName)) {
						reList.add(modelName.trim());
					}
				}				
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != reader) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return reList;
	}

	private static Model loadModel(String modelName, Stack<String> stack, List<String> includes, List<String> uses) {
		SystemUtils.check(SystemUtils.isNotEmptyString(modelName), ClassLoaderMessages.class, "CALLAVEL060011" );		
		SystemUtils.check(modelName.startsWith("/"), ClassLoaderMessages.class, "CALLAVEL060012", modelName );
		// The stack holds the models whose dependencies are still being loaded, so meeting one
		// again means a cycle. For example, a stack of [/a, /b] followed by a request for /a
		// reports "/a -> /b -> /a".
		if (stack.contains(modelName)) {
			StringBuffer path = new StringBuffer();
			for (String p : stack) {
				if (path.length() > 0) {
					path.append(" -> ");
				}
				path.append(p);
			}
			path.append(" -> ");
			path.append(modelName);
			ClassLoaderException ce = ClassLoaderException.create("CALLAVEL060014", path.toString() );
			logger.error(ce.getMessage(), ce);
			throw ce;
		}
		// A model in the middle of loading is not in the cache yet, which is why the cycle check
		// has to run before this lookup.
		Model m = models.get(modelName);
		if (m == null) {
			logger.info("加载模块：" + modelName + " ...");
			m = new Model(modelName);
			stack.push(modelName);
			loadDependencies(m, stack, includes, uses);
			// If loadDependencies throws, the pop is skipped and the model is not cached. The
			// stack is built new for each public load, so the leftover entry is thrown away.
			stack.pop();
			models.put(modelName, m);
			logger.info("加载模块：" + modelName + " ");
		}
		return m;
	}
	
	private static void loadDependencies(Model model, Stack<String> stack, List<String> includes, List<String> uses) {
		// Sets merge the preconfigured names with the names from the config files and drop
		// duplicates. Includes are loaded before uses, but HashSet order within each group is not
		// fixed.
		Set<String> incs = new HashSet<String>();
		Set<String> us = new HashSet<String>();
		incs.addAll(includes);
		us.addAll(uses);
		parseConfig(model, incs, us);
		for (String inc : incs) {
			model.addInclude(loadModel(inc, stack, new ArrayList<String>(), new ArrayList<String>()));
		}
		for (String u : us) {
			model.addUse(loadModel(u, stack, new ArrayList<String>(), new ArrayList<String>()));
		}
	}

	private static boolean isStartElement(XMLStreamReader reader, QName qname) {
		return (SystemUtils.isNotNull(reader) && reader.isStartElement() && qname.equals(reader.getName()));
	}

	private static boolean isEndElement(XMLStreamReader reader, QName qname) {
		return (SystemUtils.isNotNull(reader) && reader.isEndElement() && qname.equals(reader.getName()));
	}

	/**
	 * 加载模型配置文件，提取include、use信息。
	 * @param model
	 * @param includes
	 * @param uses
	 */
	private static void parseConfig(Model model, Set<String> includes, Set<String> uses) {
		XMLInputFactory factory = new MXParserFactory();
		String nativePath =FileSystemWrapper.instance().getNativePath(model.getFullName()); 
		SystemUtils.check(SystemUtils.isNotEmptyString(nativePath), ClassLoaderMessages.class, "CALLAVEL060005", model.getFullName()  );		
		// Each file ending in ".config.xml" is parsed in turn, and its entries are added to the
		// same two sets.
		List<File> configFiles = FileSystemWrapper.instance().getFiles(model.getFullName(), ".config.xml", false);
		for (File configFile : configFiles) {
			if (logger.isDebugEnabled()) {
				logger.debug("加载模型：" + model.getFullName() + "读取配置文件" + configFile.getAbsolutePath() + "...");
			}
			FileReader fr = null;
			XMLStreamReader reader = null;
			try {
				fr = new FileReader(configFile);
				reader = factory.createXMLStreamReader(fr);
				SystemUtils.check(SystemUtils.isNotNull(reader), ClassLoaderMessages.class, "CALLAVEL060017" );
				while (reader.hasNext()) {
					// The model element itself is skipped, and start elements with other names are
					// passed over without error.
					if (reader.isStartElement() && !isStartElement(reader, MODEL_QNAME)) {
						if (isStartElement(reader, LABEL_QNAME)) {
							SystemUtils.check(SystemUtils.isNotNull(reader.getAttributeValue(null, "language")), 
									ClassLoaderMessages.class, "CALLAVEL060016", model.getFullName(), configFile.getAbsolutePath() );						
							// getElementText leaves the reader on the matching end element, which
							// the check below asserts before next() moves on.
							reader.getElementText();
							SystemUtils.check(isEndElement(reader, LABEL_QNAME), ClassLoaderMessages.class, "CALLAVEL060018", model.getFullName(), configFile.getAbsolutePath() );
						}else if (isStartElement(reader, INCLUDE_QNAME)) {
							String path = reader.getElementText();
							SystemUtils.check(SystemUtils.isNotEmptyString(path), ClassLoaderMessages.class, "CALLAVEL060019", model.getFullName(), configFile.getAbsolutePath() );
							// The path is resolved against this model's full name, so what goes
							// into the set is a model name ready for loadModel.
							includes.add(Model.normalizedPath(model.getFullName(), path));
							SystemUtils.check(isEndElement(reader, INCLUDE_QNAME), ClassLoaderMessages.class, "CALLAVEL060020", model.getFullName(), configFile.getAbsolutePath() );							
						}  else if (isStartElement(reader, USE_QNAME)) {
							String path = reader.getElementText();
							SystemUtils.check(SystemUtils.isNotEmptyString(path), ClassLoaderMessages.class, "CALLAVEL060021", model.getFullName(), configFile.getAbsolutePath() );
							uses.add(Model.normalizedPath(model.getFullName(), path));							
							SystemUtils.check(isEndElement(reader, USE_QNAME), ClassLoaderMessages.class, "CALLAVEL060022", model.getFullName(), configFile.getAbsolutePath() );														
						} else if (isEndElement(reader, MODEL_QNAME)) {
							return;
						}
					}
					reader.next();
				}
			} catch (Exception e) {
				// Any failure, including a failed check above, is wrapped with this model's name
				// and rethrown.
				ClassLoaderException ce = ClassLoaderException.create(e, "CALLAVEL060015", model.getFullName() );
				logger.error(ce.getMessage(), ce);
				throw ce;
			} finally {
				try {
					// If the reader or the file reader was never created, the failed close is
					// caught and ignored.
					fr.close();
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
