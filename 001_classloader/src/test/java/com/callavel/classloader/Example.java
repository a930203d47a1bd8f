/*
 * Loads module /demo/app from callavel.home, compiles and instantiates its dynamic class Greeting,
 * prints it, then unloads the module.
 */
package com.callavel.classloader;

/**
 * 例子：装载示例主目录（callavel.home）下的模块/demo/app，动态编译并装载其中的类，然后卸载模块
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Model model = ModelLoader.load("/demo/app");
		Class<?> clz = model.getModelClass("Greeting");
		System.out.println(clz + " -> " + clz.newInstance());
		ModelLoader.unLoad("/demo/app");
	}
}
