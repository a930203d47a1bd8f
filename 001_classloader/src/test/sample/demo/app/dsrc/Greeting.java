/**
 * A dynamic sample class in the default package; its toString returns a greeting naming module
 * /demo/app.
 */
public class Greeting {
	public String toString() {
		return "你好，来自模块/demo/app的动态类";
	}
}
