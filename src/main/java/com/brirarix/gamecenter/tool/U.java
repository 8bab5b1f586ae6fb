package com.brirarix.gamecenter.tool;

import android.content.Context;

public class U {

	/**
	 * 获取字符串资源
	 */
	public static String R(Context context, int id) {
		return context.getString(id);
	}
}
