/*
 * Bundle holding the shared argument-check message, whose {0} receives the parameter name.
 */
package com.callavel.message;

import java.util.ListResourceBundle;

/**
 * 通用消息
 */
public class CommonMessages extends ListResourceBundle {
	private static final Object[][] contents = {
		{ "CALLAVEL050006", "参数{0}不能为空" },
	};

	@Override
	protected Object[][] getContents() {
		return contents;
	}
}
