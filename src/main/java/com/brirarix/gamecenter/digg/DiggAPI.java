/*
 * Opens DiggActivity as a promotion screen, either automatically when conditions hold or on
 * demand, and refreshes its settings on a background thread. openAds reads the values DiggUtils
 * keeps in shared preferences, and the background refresh is what updates them.
 */
package com.brirarix.gamecenter.digg;

import android.content.Context;
import android.content.Intent;

public class DiggAPI implements DiggConstant {

    public static final String TAG = "DiggAPI";

	/**
	 * 广告条使用
	 * AndroidManifest.xml需配置 DiggActivity对应的activity
	 */
    public static void openAds(Context ctx){
		long lastDplTime = DiggUtils.getLastDispalyTime(ctx);
				
		// 获取推广信息
		int publishFlag = DiggUtils.getDigPublish(ctx).equals("0") ? 0 : 1;

		long curTime = System.currentTimeMillis();

		// 检查app是否安装, 未安装才显示
		boolean blNetWorkAvailable = DiggUtils
				.isNetWorkAvailable(ctx);
		boolean isInstalled = DiggUtils.isInstalled(ctx,
				DiggUtils.getDigPkgName(ctx));

		if (!blNetWorkAvailable || isInstalled) {
			return;
		}

		// A zero or negative stored interval falls back to 12 hours; a non-numeric one throws
		// NumberFormatException.
		long digTime = Long.parseLong(DiggUtils.getDigTime(ctx));
		if (digTime <= 0) {
			digTime = 12 * 60 * 60 * 1000;
		}
		// E.g. last shown at 1,000,000 with interval 43,200,000: the screen opens at 44,200,000 or
		// later; -1 means never shown.
		if (publishFlag != 0
							&& (lastDplTime < 0 || curTime - lastDplTime >= digTime)) {
			// Saved before starting the activity, so the interval counts from this display.
			DiggUtils.setLastDispalyTime(ctx, curTime);
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClass(ctx, DiggActivity.class);
			intent.putExtra("isAutoClose", true);
			ctx.startActivity(intent);
		}

    }
    
    /**
	 * 向服务器请求数据，并将数据进行保存
	 */
	public static void getOnlineInfo(Context ctx){
		new Thread() {
			@Override
			public void run() {
				DiggUtils.visitAndSaveDiggInfo(ctx);
			}
		}.start();
	}
	
	/**
	 * 更多广告使用
	 * AndroidManifest.xml需配置 DiggActivity对应的activity
	 */
    public static void openMoreBoard(Context ctx){
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(ctx, DiggActivity.class);
		intent.putExtra("isAutoClose", false);
		ctx.startActivity(intent);
    }
}
