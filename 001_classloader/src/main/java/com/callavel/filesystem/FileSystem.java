package com.callavel.filesystem;

import java.io.File;
import java.util.List;

/**
 * 模型的文件系统：模型路径/x/y即应用主目录下的x/y目录
 */
public interface FileSystem {

	/** 路径对应的本地目录，不存在时为null */
	String getNativePath(String path);

	/** 路径对应的本地文件，文件可不存在 */
	String getRealPath(String path);

	/** 路径对应的已存在的本地目录 */
	List<File> getPaths(String path);

	/** 路径下名称以suffix结尾的文件，recursive时包括子目录；目录不存在时为空 */
	List<File> getFiles(String path, String suffix, boolean recursive);

	/** 同getFiles，返回绝对路径；nativePath为true时path为本地目录而非模型路径 */
	List<String> getFilesPath(String path, boolean nativePath, String suffix, boolean recursive);
}
