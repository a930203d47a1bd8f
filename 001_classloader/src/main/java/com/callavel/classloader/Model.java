/*
 * Models are named modules linked by includes and uses; init first initialises every dependency
 * recursively, records back-links on them, then builds a class loader over the model's classes
 * directory and lib jars, plus a dynamic compiler. Qualified class names go straight to that
 * loader, while simple names are loaded from dclasses and, when absent or in debug mode, compiled
 * from dsrc first. The model loader searches its own URLs, then each include's loader, then each
 * use's loader, remembering misses. unLoad tears down dependents before detaching from
 * dependencies and closing the loader.
 */
package com.callavel.classloader;

import static com.callavel.common.SystemUtils.check;
import static com.callavel.common.SystemUtils.isEmptyString;
import static com.callavel.common.SystemUtils.isNotEmptyString;
import static com.callavel.common.SystemUtils.isNotNull;
import static com.callavel.common.SystemUtils.isNull;

import com.callavel.common.MessageUtils;
import com.callavel.common.SystemUtils;
import com.callavel.filesystem.FileSystem;
import com.callavel.filesystem.FileSystemWrapper;
import com.callavel.message.ClassLoaderMessages;
import com.callavel.message.CommonMessages;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * 模块定义<br/>
 * 其下目录结构为：
 * classes
 * lib
 * dsrc
 * dclasses
 *
 */
public class Model {
    /**
     * Full name: the key in allIncludes, the basis of equals and hashCode, and the root of every
     * file system path built here.
     */
    private String name = null;
    //被依赖的模块
    private Set<Model> includes = new HashSet<Model>();
    // 依赖的模块
    private Set<Model> uses = new HashSet<Model>();
    /**
     * Models whose includes contain this one; each adds itself in its own init, and unLoad unloads
     * them first.
     */
    private Set<Model> includedBy = new HashSet<Model>();
    /**
     * Models whose uses contain this one, filled and drained the same way as includedBy.
     */
    private Set<Model> usedBy = new HashSet<Model>();
    /**
     * Transitive closure of includes keyed by full name, with this model itself removed.
     */
    private Map<String, Model> allIncludes = new HashMap<String, Model>();
    /**
     * Each used model together with that model's transitive includes, keyed by full name.
     */
    private Map<String, Model> allUses = new HashMap<String, Model>();
    /**
     * Canonical paths of this loader's URLs plus the classPaths of each direct include; because
     * includes are initialised first, theirs are already transitive.
     */
    private Set<String> classPaths = new HashSet<String>();
    /**
     * Built in init and set back to null in unLoad; other models' loaders call into it while
     * searching includes and uses.
     */
    private ModelClassLoader loader = null;
    /**
     * Exists only between init and unLoad, so getModelClass needs init to have run.
     */
    private DynamicCompiler dynamicCompiler = null;
    private boolean loaded = false;
    /**
     * Set before recursing in unLoad, so a model that is reached again through a back-link returns
     * at once.
     */
    private boolean unloaded = false;
    private static Logger logger = Logger.getLogger(Model.class);

    protected Model(String name) {
        this.name = name;
    }

    protected void init() {// 递归初始化所依赖的模块
        if (loaded) {//如果已经装载，则直接返回
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("initial model :" + this.getFullName());
        }
        // 优先初始化依赖的所有模块
        for (Model inc : includes) {
            // Dependencies are initialised first so that their loaders and classPaths already
            // exist when this model's are built from them.
            inc.init();
        }
        // 优先初始化依赖的所有共享模块
        for (Model use : uses) {
            use.init();
        }
        // 收集当前模块依赖的所有模块，以及间接的共享模块
        this.collectIncludes(this.allIncludes);
        this.allIncludes.remove(this.getFullName()); //自身不能依赖自己
        for (Model use : uses) {
            // For example, if this model uses S and S includes T, allUses ends up holding both S
            // and T.
            use.collectIncludes(this.allUses);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(this.getFullName() + "模型引用 ,allIncludes -> " + allIncludes.keySet() + ", allUses ->" + allUses.keySet());
        }

        // Back-links let unLoad reach every model that depends on this one.
        for (Model inc : includes) {
            inc.includedBy.add(this);
        }
        for (Model use : uses) {
            use.usedBy.add(this);
        }

        List<URL> urls = new ArrayList<URL>();
        // The classes directory sits under the model's native path and is added only when it
        // exists, ahead of the lib jars.
        File cf = new File(FileSystemWrapper.instance().getNativePath(this.getFullName()), "classes");
        try {
            // 增加classes路径
            if (cf.exists())
                urls.add(cf.toURI().toURL());
            // 增加lib下所有jar，jar中的类就不支持动态装载了
            List<File> libJars = FileSystemWrapper.instance().getFiles(this.getFullName() + "/lib", ".jar", false);
            for (File jar : libJars) {
                urls.add(jar.toURI().toURL());
            }
        } catch (Exception e) {
            // Any failure while building the URLs is wrapped with the model's full name as the
            // message parameter.
            throw ClassLoaderException.create(e, "CALLAVEL060000", this.getFullName());
        }
        // 利用URLClassLoader组织模块的类型装载路径
        this.loader = new ModelClassLoader(urls.toArray(new URL[urls.size()]));
        // 搜集模块的完整ClassPath
        collectClassPaths();
        // 准备模块的动态装载逻辑
        this.dynamicCompiler = new DynamicCompiler();

        // Set only once every step has succeeded, so an exception leaves loaded false and a later
        // init starts over.
        loaded = true;
    }

    /**
     * 初始后再调用该方法，这样能保证所有的父模块都被初始
     */
    private void collectClassPaths() {
        try {
            for (URL url : loader.getURLs()) {
                // Each URL is turned back into a File via its URI so that the stored entry is a
                // canonical file system path.
                classPaths.add(new File(url.toURI()).getCanonicalPath());
            }
            for (Model inc : includes) {
                classPaths.addAll(inc.classPaths);
            }
        } catch (Exception e) {
            throw ClassLoaderException.create(e, "CALLAVEL060001");
        }
    }

    /**
     * Depth-first walk over includes; a model already in the map stops the walk, so shared
     * dependencies are added once and cycles end.
     */
    private void collectIncludes(Map<String, Model> incs) {
        check(isNotNull(incs), CommonMessages.class, "CALLAVEL050006", new Object[] { "incs" });
        if (incs.containsKey(this.getFullName())) {
            return;
        }
        incs.put(this.getFullName(), this);
        for (Model inc : includes) {
            inc.collectIncludes(incs);
        }
    }

    protected void unLoad() {
        if (unloaded) {
            return;
        }
        unloaded = true;

        logger.debug("unload model :" + this.getFullName() + " ...");
        // Done before dependents are unloaded, while unloaded is already true.
        ModelLoader.removeModel(name);
        
        //先卸载依赖当前的项目
        for (Model m : copyOf(includedBy)) {
            m.unLoad();
        }
        for (Model m : copyOf(usedBy)) {
            m.unLoad();
        }

        //清除依赖
        for (Model m : copyOf(includes)) {
            // Drops this model's back-links so its dependencies no longer reach it.
            m.includedBy.remove(this);
        }
        for (Model m : copyOf(uses)) {
            m.usedBy.remove(this);
        }
        
        allIncludes.clear();
        allUses.clear();
        includedBy.clear();
        includes.clear();
        uses.clear();
        usedBy.clear();
        classPaths.clear();
        // A failing close is ignored so that unloading still finishes and the references below are
        // cleared.
        try {// 关闭类装载器，释放lib下jar的文件句柄
            loader.close();
        } catch (Exception e) {
        }
        loader = null;
        dynamicCompiler = null;
        logger.debug("unload model :" + this.getFullName() + " finished");
    }
    
    /**
     * Snapshot list used so that the source set can be modified while the copy is walked.
     */
    private List<Model> copyOf(Collection<Model> ms) {
    	List<Model> rst = new ArrayList<Model>();
    	rst.addAll(ms);
    	return rst;
    }

    /**
     * Delegates to the dynamic compiler, so it only works between init and unLoad.
     */
    public Class<?> getModelClass(final String className) throws ClassNotFoundException, IOException {
        return dynamicCompiler.loadDynamicClass(className);
    }

    protected boolean isLoaded() {
        return loaded;
    }

    protected void addInclude(Model inc) {
        check(isNotNull(inc), CommonMessages.class, "CALLAVEL050006", new Object[] { "model" });
        this.includes.add(inc);
    }

    protected void addUse(Model use) {
        check(isNotNull(use), CommonMessages.class, "CALLAVEL050006", new Object[] { "model" });
        this.uses.add(use);
    }

    protected String getFullName() {
        return this.name;
    }

    /**
     * 计算模块中对象的完整路径
     *
     * @param parent 父路径
     * @param child  子路径
     */
    protected static String normalizedPath(String parent, String child) {
        // Resolves child against parent into an absolute path with no '.', '..' or empty segments.
        // For example, parent "/app/page" and child "../x/./y" become "/app/page/../x/./y", whose
        // segments app, page, .., x, ., y leave the stack holding app, x, y, giving "/app/x/y".
        check(isNotEmptyString(child), CommonMessages.class, "CALLAVEL050006", new Object[] { "child" });
        if ("/".equals(child)) {
            return "/";
        }

        // The first non-empty segment of parent replaces every "$UI" in child; for example, parent
        // "/shop/a" and child "$UI/img" give "/shop/img".
        if (child.startsWith("$UI")) {// 将$UI替换为父路径的第一段
            check(isNotEmptyString(parent), ClassLoaderMessages.class, "CALLAVEL060002", new Object[] { child, parent });
            check(parent.startsWith("/"), ClassLoaderMessages.class, "CALLAVEL060003", new Object[] { parent });
            String[] arr = parent.split("/");
            String uiName = null;
            for (String s : arr) {
                if (!s.equals("")) {
                    uiName = s;
                    break;
                }
            }
            child = child.replace("$UI", "/" + uiName);
        }

        // Relative children are appended to parent, which must itself be absolute.
        if (!child.startsWith("/")) {
            check(isNotEmptyString(parent), ClassLoaderMessages.class, "CALLAVEL060002", new Object[] { child, parent });
            check(parent.startsWith("/"), ClassLoaderMessages.class, "CALLAVEL060003", new Object[] { parent });
            child = parent + "/" + child;
        }

        // The leading slash is dropped before splitting; split also drops trailing empty strings,
        // so "/a/" is treated like "/a".
        String[] names = child.substring(1).split("/");
        Stack<String> path = new Stack<String>();

        for (String name : names) {
            // forbid empty name
            check(isNotEmptyString(name), ClassLoaderMessages.class, "CALLAVEL060004", new Object[] { child });

            if (".".equals(name)) {
                continue;
            }
            if ("..".equals(name)) {
                // A '..' that would climb above the root fails instead of being ignored.
                check(!path.isEmpty(), ClassLoaderMessages.class, "CALLAVEL060004", new Object[] { child });
                path.pop();
                continue;
            }
            path.push(name);
        }

        StringBuffer buf = new StringBuffer();
        for (String name : path) {
            buf.append("/").append(name);
        }
        String r = buf.toString();
        // An empty result means every segment was popped, as with "/a/..", and becomes "/".
        return isEmptyString(r) ? "/" : r;
    }

    /**
     * Equality depends only on the full name, so the Model sets and maps here treat models with
     * the same name as one.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Model) {
            Model m = (Model) obj;
            if (name == null) {
                return m.getFullName() == null;
            } else {
                return name.equals(m.getFullName());
            }
        }
        return false;
    }

    public int hashCode() {
        // Keeps hashCode consistent with equals when the name is null.
        return (name == null) ? 221 : name.hashCode();
    }

    public String toString() {
        return "|M|" + name;
    }

    /*
     * 动态类装载实现
     */
    private class DynamicCompiler {
        /**
         * Dynamic classes already loaded, keyed by simple class name.
         */
        private HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();
        /**
         * Class path passed to the compiler, fixed when this object is built during init.
         */
        private String classPath = null;// 协助动态装载，编译路径
        private FileSystem fileSystem = FileSystemWrapper.instance();
        /**
         * Output directory for compiled dynamic classes, named dclasses under the model's native
         * path.
         */
        private File dynamicClassDir = null; // 动态类保存目录

        public DynamicCompiler() {
            Set<String> paths = new HashSet<String>();// 去除重复
            // Paths collected are this model's classPaths plus each direct use's classPaths; the
            // HashSet removes duplicates, so their order is not fixed.
            paths.addAll(classPaths);
            for (Iterator<Model> iter = Model.this.uses.iterator(); iter.hasNext();) {
                Model m  = iter.next();
                paths.addAll(m.classPaths);
            }
            StringBuffer buf = new StringBuffer();
            for (String path : paths) {
                if (buf.length() > 0) {
                    buf.append(File.pathSeparator);
                }
                buf.append(path);
            }
            try {
                String pl  = ClassLoaderUtils.pathFromLoaders(Model.class);
                if(buf.length()>0){
                	buf.append(File.pathSeparator);
                }
                // Paths obtained from ClassLoaderUtils for Model's class are appended after the
                // model paths.
                buf.append(pl);
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                // The encoding failure is rethrown unchecked, which aborts init.
                throw new RuntimeException(e1.getMessage(),e1);
            }
            // 处理动态类加载classPath及动态类加载LibPath
            if (ModelLoader.getDynamicClassPath() != null) {
                if (buf.length() > 0) {
                    buf.append(File.pathSeparator);
                }
                buf.append(ModelLoader.getDynamicClassPath());
            }
            // Dynamic lib entries that end in .jar are appended as they are; any other entry is
            // treated as a location to search for jars.
            if (!ModelLoader.getDynamicLibPath().isEmpty()) {
                for (String libPath : ModelLoader.getDynamicLibPath()) {
                    if(libPath.endsWith(".jar")){
                        if (buf.length() > 0) {
                            buf.append(File.pathSeparator);
                        }
                        buf.append(libPath);
                    }else{
                        for (String path : fileSystem.getFilesPath(libPath, true, ".jar", false)) {
                            if (buf.length() > 0) {
                                buf.append(File.pathSeparator);
                            }
                            buf.append(path);
                        }
                    }
                }
            }
            classPath = buf.toString();

            String nativePath = fileSystem.getNativePath(Model.this.getFullName());
            // A model without a native path fails here because dclasses could not be placed.
            check(isNotEmptyString(nativePath), ClassLoaderMessages.class, "CALLAVEL060005", new Object[] { Model.this.getFullName() });
            dynamicClassDir = new File(nativePath, "dclasses");

            if (logger.isDebugEnabled()) {
                logger.debug(Model.this.getFullName() + "下的classpath:" + classPath);
                logger.debug(Model.this.getFullName() + "下的动态class目录：" + dynamicClassDir.getAbsolutePath());
            }
        }

        /**
         * Qualified names go straight to the model loader. Simple names come from the cache, else
         * from dclasses, and are compiled from dsrc when no class exists or, in debug mode, when
         * the source is newer than the class file.
         */
        public synchronized Class<?> loadDynamicClass(String className) throws ClassNotFoundException, IOException {
            if (logger.isDebugEnabled()) {
                logger.debug("在" + getFullName() + "中查找dynamic类：" + className);
            }
            if (className == null || "".equals(className)) {
                throw new ClassNotFoundException(MessageUtils.getMessage(ClassLoaderMessages.class, "CALLAVEL060008", new Object[] { getFullName() }));
            }

            if (className.indexOf('.') != -1) {// 已经带有包路径了，直接从loader中装载
                // Qualified names bypass dsrc and dclasses completely; only simple names are
                // treated as dynamic.
                return loader.loadClass(className);
            }

            Class<?> clz = classes.get(className);
            // 如果内存中没有编译好的类，则从工作目录中装载
            if (clz == null) {
                try {
                    // Failures here are swallowed, so a missing or unloadable class file simply
                    // leads to the compile path below.
                    clz = loadFromDir(className);
                    if (clz != null) {
                        classes.put(className, clz);
                    }
                } catch (Exception e) {
                }
            }

            // 如果不是调试模式，则只从class目录尝试装载，如果成功了则不再检查java类
            if (SystemUtils.isDebug() || clz == null) {
                File javaFile = this.getSourceFile(className);
                if (!isNull(javaFile) && javaFile.exists()) {// 找到对应的java类
                    // The check is repeated under the lock before compiling.
                    if (clz == null || isStale(className)) {// 没有编译或编译过期
                        synchronized (this) {// 同步
                            // double check
                            if (clz == null || isStale(className)) {// 没有编译或编译过期
                                compile(className);// 编译
                                // loadFromDir builds a fresh loader, so a recompiled class is a
                                // new Class object that replaces the cached one.
                                clz = loadFromDir(className);
                                classes.put(className, clz);
                            }
                        }
                    }
                } else {
                    // Reached when no source exists, including in debug mode when a class was
                    // loaded but its source has since been removed.
                    throw new ClassNotFoundException(
                            MessageUtils.getMessage(ClassLoaderMessages.class, "CALLAVEL060007", new Object[] { Model.this.getFullName(), className }));
                }
            }

            return clz;
        }

        /**
         *
         * 检查编译后的class文件是否已经过期
         *
         * @param className
         */
        public boolean isStale(String className) {
            // A missing class file counts as stale; otherwise the source must exist and is stale
            // when newer, e.g. a source modified at 2000 ms against a class file at 1500 ms.
            check(isNotEmptyString(className), ClassLoaderMessages.class, "CALLAVEL060008", new Object[] { Model.this.getFullName() });

            File classFile = this.getClassFile(className);
            if (!isNull(classFile) && classFile.exists()) {// 找到对应的class文件
                File javaFile = this.getSourceFile(className);
                check(javaFile != null && javaFile.exists(), ClassLoaderMessages.class, "CALLAVEL060007", new Object[] { Model.this.getFullName(), className });
                return javaFile.lastModified() > classFile.lastModified();
            }

            return true;
        }

        private Class<?> loadFromDir(String className) throws IOException, ClassNotFoundException {
            // Each call gets a new loader whose parent is the model loader. Calling findClass
            // directly skips parent delegation, so the dclasses copy is tried first, then includes
            // and uses through the overridden findClass.
            ModelClassLoader dynamicLoader = new ModelClassLoader(new URL[] { dynamicClassDir.toURL() }, Model.this.loader);
            return dynamicLoader.findClass(className);
        }

        /**
         * 编译java文件，产生的class文件可直接动态装载
         *
         * @param className
         * @throws IOException
         */
        private void compile(String className) throws IOException {
            // Compiles one source into dclasses with all dsrc directories as the source path, so
            // dynamic sources it refers to are compiled too; a non-zero result raises an exception
            // that carries the compiler output.
            File java = this.getSourceFile(className);
            check( java != null && java.exists(), ClassLoaderMessages.class, "CALLAVEL060007", new Object[] { Model.this.getFullName(), className });
            if (logger.isDebugEnabled()) {
                logger.debug("dynamic compile, java:" + java.getCanonicalPath() + ", classPath:" + classPath);
            }

            if (!dynamicClassDir.exists()) {
                // Creates the output directory the first time something is compiled.
                dynamicClassDir.mkdirs();
            }

            File classFile = this.getClassFile(className);
            if (classFile != null && classFile.exists()) {
                // The old class file is deleted first, so a failed compile cannot leave the
                // previous class behind to be loaded.
                classFile.delete();
            }

            // dclasses is appended to the class path so that previously compiled dynamic classes
            // resolve.
            String cp = isNull(classPath) ? dynamicClassDir.getCanonicalPath() : classPath + File.pathSeparator + dynamicClassDir.getCanonicalPath();

            StringWriter message = new StringWriter();
            StringBuffer sources = new StringBuffer();

            try {
                List<File> dsrcs = FileSystemWrapper.instance().getPaths(Model.this.getFullName() + "/" + "dsrc");
                for (File dsrc : dsrcs) {
                    // Each entry is prefixed with a separator; the first one is removed by
                    // substring(1) when the arguments are built.
                    sources.append(File.pathSeparator).append(dsrc.getCanonicalPath());
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                throw new RuntimeException(e1);
            }

            // At least one dsrc path is required to compile.
            check(sources.length() != 0, ClassLoaderMessages.class, "CALLAVEL060009", new Object[] { Model.this.getFullName() });

            int result = 0;
            Method compile = this.getCompilerMethod();
            try {
                // Calls the static compile(String[], PrintWriter) with a null target: debug info,
                // 1.8 source and target, UTF-8 sources, output into dclasses, and diagnostics
                // captured in message.
                result = (Integer) compile.invoke(null, new String[] { "-g", "-source", "1.8", "-target", "1.8", "-encoding", "utf-8", "-sourcepath",
                        sources.substring(1), "-d", dynamicClassDir.getCanonicalPath(), "-cp", cp, java.getCanonicalPath() }, new PrintWriter(message, true));
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }

            if (logger.isDebugEnabled()) {
                logger.debug(Model.this.getFullName() + "下编译动态java：" + java.getCanonicalPath() + ", result=" + result + ", message=" + System.getProperty("line.separator") + message.getBuffer().toString());
            }
            if (result != 0) {
                ClassLoaderException e = ClassLoaderException.create("CALLAVEL060010", Model.this.getFullName(), className, System.getProperty("line.separator") + message.getBuffer().toString());
                logger.error(e.getMessage(), e);
                throw e;
            }

        }

        private Method getCompilerMethod() {
            // 通过当前类装载器装载javac并取得其compile方法
            Class<?> compilerClass = null;

            try {
                // The compiler is loaded through the loader that loaded this class, so the JDK
                // tools must be reachable from it.
                compilerClass = getClass().getClassLoader().loadClass("com.sun.tools.javac.Main");
            } catch (ClassNotFoundException e) {
                // A missing compiler is reported as a ClassLoaderException with its own message
                // id.
                throw ClassLoaderException.create(e, "CALLAVEL060023");
            }

            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Main.class: " + compilerClass.getResource("/com/sun/tools/javac/Main.class").toString());
                }
                return compilerClass.getMethod("compile", String[].class, PrintWriter.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        private File getSourceFile(String className) {
            // Dots in the name become directory separators, so "Foo" in model M maps to
            // "M/dsrc/Foo.java", resolved through getRealPath; null means no such file.
            String classFileFullPath = Model.this.getFullName() + "/" + "dsrc" + "/" + className.replace('.', '/') + ".java";
            File f = new File(FileSystemWrapper.instance().getRealPath(classFileFullPath));
            return f.exists() ? f : null;
        }

        private File getClassFile(String className) {
            // Same mapping under dclasses with a .class extension, and null when the file is
            // absent.
            String classFileFullPath = Model.this.getFullName() + "/" + "dclasses" + "/" + className.replace('.', '/') + ".class";
            File f = new File(FileSystemWrapper.instance().getRealPath(classFileFullPath));
            return f.exists() ? f : null;
        }
    }

    /* 专为Model提供的类ClassLoader */
    private class ModelClassLoader extends CallavelURLClassLoader {
        /**
         * Class names this loader has already failed to find; later lookups fail at once without
         * searching again, for as long as this loader lives.
         */
        private Set<String> notFound = new HashSet<String>();

        public ModelClassLoader(final URL[] urls) {
            this(urls, ModelClassLoader.class.getClassLoader());
        }

        public ModelClassLoader(final URL[] urls, ClassLoader parent) {
            super(urls,parent);
        }

        /**
         * 在当前Model的运行环境中查找键值为name的类。 没找到时记录下不可寻址的类，下次再无需搜索
         *
         */
        @Override
        protected Class<?> findClass(final String className) throws ClassNotFoundException {
            // A remembered miss is rethrown at once with the same message as a fresh miss.
            if (notFound.contains(className)) {// 在当前模块已经检查过不存在的类，避免重复查找
                throw new ClassNotFoundException(MessageUtils.getMessage(ClassLoaderMessages.class, "CALLAVEL060006", new Object[] { Model.this.getFullName(), className }));
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("try find class:" + className + " in model:" + Model.this.getFullName());
                }
                Class<?> clz = null;
                try {// 搜索自身
                    // Errors from the loader's own URLs are swallowed so that the search moves on
                    // to the other models.
                    clz = super.findClass(className);
                } catch (Exception e) {
                }
                if (clz != null) {
                    return clz;
                }

                for (Model inc : Model.this.includes) {// 搜索所依赖的同步Model
                    try {
                        // The include's loadClass goes through its own parent and findClass, so
                        // the search reaches that model's includes and uses in turn.
                        clz = inc.loader.loadClass(className);
                    } catch (Exception e) {
                    }
                    if (clz != null) {
                        return clz;
                    }
                }

                for (Model use : Model.this.uses) {// 搜索引用的共享模块
                    try {
                        clz = use.loader.loadClass(className);
                    } catch (Exception e) {
                    }
                    if (clz != null) {
                        return clz;
                    }
                }

                // Recorded only after this loader's own URLs, every include and every use have all
                // missed.
                notFound.add(className);// 搜索失败

                if (logger.isDebugEnabled()) {
                    logger.debug(Model.this.getFullName() + " load class '" + className + "' failed, try in other model.");
                }
                throw new ClassNotFoundException(MessageUtils.getMessage(ClassLoaderMessages.class, "CALLAVEL060006", new Object[] { Model.this.getFullName(), className }));
            }
        }
    }
}
