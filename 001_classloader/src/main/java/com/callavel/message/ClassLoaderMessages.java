/*
 * Bundle of class-loading error texts keyed by CALLAVEL0600xx ids; MessageUtils finds it by class
 * name, and {n} placeholders take the parameters passed to SystemUtils.check or
 * BaseRuntimeException.
 */
package com.callavel.message;

import java.util.ListResourceBundle;

/**
 * 类装载的消息
 */
public class ClassLoaderMessages extends ListResourceBundle {
	/**
	 * Each row pairs an id with a MessageFormat pattern; looking up an id absent here makes
	 * getString throw MissingResourceException, and a literal apostrophe in a pattern would need
	 * doubling.
	 */
	private static final Object[][] contents = {
		{ "CALLAVEL060000", "模块{0}的类路径初始化失败" },
		{ "CALLAVEL060001", "收集模块的类路径失败" },
		{ "CALLAVEL060002", "无法计算路径{0}：父路径{1}为空" },
		{ "CALLAVEL060003", "父路径{0}必须以/开头" },
		{ "CALLAVEL060004", "路径{0}不合法" },
		{ "CALLAVEL060005", "模块{0}不存在" },
		{ "CALLAVEL060006", "在模块{0}中找不到类{1}" },
		{ "CALLAVEL060007", "模块{0}中找不到动态类{1}的源文件" },
		{ "CALLAVEL060008", "在模块{0}中查找的类名为空" },
		{ "CALLAVEL060009", "模块{0}没有dsrc目录" },
		{ "CALLAVEL060010", "模块{0}中的动态类{1}编译失败：{2}" },
		{ "CALLAVEL060011", "模块名不能为空" },
		{ "CALLAVEL060012", "模块名{0}必须以/开头" },
		{ "CALLAVEL060013", "卸载模块{0}失败" },
		{ "CALLAVEL060014", "模块循环依赖：{0}" },
		{ "CALLAVEL060015", "读取模块{0}的配置文件失败" },
		{ "CALLAVEL060016", "模块{0}的配置文件{1}中label缺少language属性" },
		{ "CALLAVEL060017", "无法创建配置文件的XML读取器" },
		{ "CALLAVEL060018", "模块{0}的配置文件{1}中label元素没有正确结束" },
		{ "CALLAVEL060019", "模块{0}的配置文件{1}中include为空" },
		{ "CALLAVEL060020", "模块{0}的配置文件{1}中include元素没有正确结束" },
		{ "CALLAVEL060021", "模块{0}的配置文件{1}中use为空" },
		{ "CALLAVEL060022", "模块{0}的配置文件{1}中use元素没有正确结束" },
		{ "CALLAVEL060023", "找不到动态编译器com.sun.tools.javac.Main" },
	};

	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
