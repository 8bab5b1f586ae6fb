/*
 * Thin wrapper that reads a string resource by id from the given Context.
 */
package com.brirarix.gamecenter.tool;

import android.content.Context;

public class ResUtils {

	/**
	 * 获取字符串资源
	 */
	public static String getString(Context context, int id) {
		return context.getString(id);
	}
}
