/*
 * Stores the promotion settings in one private shared-preferences file and fills them from a
 * server. visitAndSaveDiggInfo encrypts the saved version with the app's package name, fetches and
 * decrypts the reply, and downloads the image. Only then does it save the package, interval,
 * version and publish flag through the setters, which the getters read back with defaults for
 * first use.
 */
package com.brirarix.gamecenter.digg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DiggUtils {
	private static final String DIGG_PREFERENCES = "digg.preferences";

	public static boolean isNetWorkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Needs both available and connected; a missing ConnectivityManager or no active
			// network counts as offline.
			if (ni != null && ni.isAvailable() && ni.isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Once a package has been seen installed, the cached key returns true without asking the
	 * PackageManager, so later uninstalls are not noticed here; getPackageInfo throwing means not
	 * installed, and that result is not cached.
	 */
	public static boolean isInstalled(Context ctx, String packageName) {
		SharedPreferences sp = ctx.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		if (!sp.contains(packageName)) {

			PackageManager packageManager = ctx.getPackageManager();
			try {
				packageManager.getPackageInfo(
						packageName, PackageManager.GET_ACTIVITIES);
			} catch (Exception e) {
				return false;
			}

			sp.edit().putInt(packageName, 1).commit();
		}

		return true;
	}

	public static boolean setLastDispalyTime(Context context, long value) {
		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		return sp.edit().putLong("last_dig_time", value).commit();
	}

	public static long getLastDispalyTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		// Returns -1 when nothing was saved; openAds treats a negative value as never shown.
		return sp.getLong("last_dig_time", -1);
	}

	public static boolean setDigPkgName(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		return sp.edit().putString("app_dig_pkgname", value).commit();
	}

	/**
	 * The default comes from the string resource dig_pkgname, looked up by name at runtime; it is
	 * read even when a stored value exists, so the resource must be present or getString throws.
	 */
	public static String getDigPkgName(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("dig_pkgname", "string",
				context.getPackageName());

		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		return sp.getString("app_dig_pkgname", res.getString(id));
	}

	public static boolean setDigVersion(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		return sp.edit().putString("app_dig_ver", value).commit();
	}

	public static String getDigVersion(Context context) {
		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		return sp.getString("app_dig_ver", "0");
	}

	public static boolean setDigTime(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		return sp.edit().putString("app_dig_time", value).commit();
	}

	public static String getDigTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		// The default is 43,200,000 ms, the same 12 hours openAds uses for non-positive values.
		return sp.getString("app_dig_time", "43200000");
	}

	public static boolean setDigUrl(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		return sp.edit().putString("app_dig_url", value).commit();
	}

	public static String getDigUrl(Context context) {
		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		// Holds the MD5-based file name of the downloaded image, not the URL itself.
		return sp.getString("app_dig_url", "");
	}

	public static boolean setDigPublish(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		return sp.edit().putString("app_dig_publish", value).commit();
	}

	public static String getDigPublish(Context context) {
		SharedPreferences sp = context.getSharedPreferences(DIGG_PREFERENCES,
				Context.MODE_PRIVATE);
		// The default "0" keeps openAds from showing anything until the server has set another
		// value.
		return sp.getString("app_dig_publish", "0");
	}

	/**
	 * 服务器请求数据， 并将请求的结果保存
	 */
	public static DiggInfo visitAndSaveDiggInfo(Context ctx) {

		DiggInfo diggInfo = new DiggInfo();
		try {

			final String SIGN = "#o#";

			// 获取已保存的推广版本号和当前包名
			String version = DiggUtils.getDigVersion(ctx);
			String packageName = ctx.getPackageName();
			// 组装queryParam进行加密
			String queryParam = version + SIGN + packageName;
			String pwd = "CHANGEME"; // 加密密钥
			CookieCrypt crypt = new CookieCrypt(pwd);
			queryParam = URLEncoder.encode(crypt.encrypt(queryParam), "UTF-8");
			String url = "http://digg.example/a/a.php?t=2&a=" + queryParam;

			String responContent = Utils.getURLContent(url);

			// An empty, blank or "0" reply returns null and leaves the saved settings untouched.
			if (responContent != null && !responContent.trim().equals("")
					&& !responContent.trim().equals("0")) {
				// 请求后的结果进行解密
				responContent = crypt.decrypt(responContent.trim());
				JSONObject json = new JSONObject(responContent);
				// getJSONObject and getString throw on a missing key, which lands in the catch
				// below.
				JSONObject item = json.getJSONObject("info");

				// 组装DiggInfo对象
				diggInfo.up_package = item.getString("up_package"); // 更新package
				diggInfo.up_time = item.getString("up_time"); // 更新时间
				diggInfo.up_url = item.getString("up_url"); // 更新连接URL
				diggInfo.up_version = item.getString("up_version"); // 更新版本版本号
				diggInfo.up_publish = item.getString("is_publish"); // 线上配置

				if (diggInfo.up_url!=null && !"".equals(diggInfo.up_url)) {
					// 图片缓存为MD5(url)
					String md5FileName = Utils.MD5(diggInfo.up_url);
					// Settings are written only after the download succeeds, so a failed download
					// keeps the previous package, interval, version and publish flag.
					boolean downloaded = Utils.downLoadFile(diggInfo.up_url,
							md5FileName);
					// 下载完成---保存
					if (downloaded) {
						DiggUtils.setDigUrl(ctx, md5FileName);
						DiggUtils.setDigPkgName(ctx, diggInfo.up_package);
						DiggUtils.setDigTime(ctx, diggInfo.up_time);
						DiggUtils.setDigVersion(ctx, diggInfo.up_version);
						DiggUtils.setDigPublish(ctx, diggInfo.up_publish);
					}
				}

			} else {
				diggInfo = null;
			}
		} catch (Exception e) {
			// On any exception the method still returns the DiggInfo created above, possibly
			// partly filled, rather than null.
			e.printStackTrace();
		}

		return diggInfo;
	}

	/**
	 * 组装推广来源与目标参数
	 */
	public static void visitDiggApi2(Context ctx) {

		try {
			String fromPkg = ctx.getPackageName();
			String toPkg = DiggUtils.getDigPkgName(ctx);

			Map<String, String> diggParams = new HashMap<String, String>();
			diggParams.put("digg_from", fromPkg);
			diggParams.put("digg_to", toPkg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
