/*
 * Network and file helpers for the promotion: an HTTP GET read fully into memory, saving a
 * download into the digg folder on external storage, and the lower-case MD5 hex of a string.
 */
package com.brirarix.gamecenter.digg;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Utils {

	/**
	 * 推广图片的缓存目录
	 */
	public static File getDiggDir() {
		return new File(Environment.getExternalStorageDirectory(), "digg");
	}

	/**
	 * GET请求, 返回内容; 失败返回null
	 */
	public static String getURLContent(String url) {
		// Any failure, including a non-200 status or a timeout, becomes null, so callers must
		// check for it.
		try {
			return new String(get(url), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 下载文件, 保存到缓存目录
	 */
	public static boolean downLoadFile(String url, String fileName) {
		try {
			byte[] data = get(url);
			File dir = getDiggDir();
			// mkdirs returns false when the folder already exists; its result is ignored, and a
			// real failure shows up at FileOutputStream instead.
			dir.mkdirs();
			OutputStream out = new FileOutputStream(new File(dir, fileName));
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns 32 lower-case hex digits, two per digest byte; masking with 0xff turns the byte -1
	 * into the int 255, written as ff.
	 */
	public static String MD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] get(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Both timeouts are 10 seconds; a stalled server throws SocketTimeoutException, which
			// the public callers catch.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
