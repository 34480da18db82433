/*
 * Gathers static helpers used across the app. They cover a process-wide map for handing objects
 * between screens, MD5 hex digests of text and files, and date formatting and parsing in one
 * default pattern. They also copy files and arrays, load downsampled bitmaps, query network state
 * through BusConfig's main context, and strip or decode HTML.
 */
package bus.dat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;

import bus.ent.BusConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 公用工具方法
 */
public final class BusUtils {
	/** 日期的默认格式 */
	static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	/** 界面之间传递的对象，读取后仍保留 */
	static HashMap<String, Object> mExtras = new HashMap<String, Object>();

	/**
	 * This overwrites any earlier value under the same key. getExtra does not remove it, so a
	 * value stays until it is replaced or the map is cleared.
	 */
	public static void putExtra(String key, Object value) {
		mExtras.put(key, value);
	}

	public static Object getExtra(String key) {
		return mExtras.get(key);
	}

	/** 字符串(UTF-8)的MD5，小写十六进制 */
	public static String getMD5(String text) {
		// Both a missing algorithm and an unsupported charset are caught and reported as null, so
		// callers must check the result for null.
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** 文件内容的MD5，读取失败返回null */
	public static String getMD5(File file) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				md.update(buf, 0, len);
			}
			return toHex(md.digest());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException e) { }
			}
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xff turns the signed byte into 0..255, so negative bytes print as two
			// hex digits. For example, byte -1 gives ff, and the 16 MD5 bytes give 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	public static String toBase36(int value) {
		return Integer.toString(value, 36);
	}

	public static String dateToString(Date date) {
		return dateToString(date, DATE_PATTERN);
	}

	public static String dateToString(Date date, String pattern) {
		// A new formatter is built on every call, which keeps this usable from several threads,
		// since SimpleDateFormat instances are not thread-safe.
		return new SimpleDateFormat(pattern).format(date);
	}

	/** 按 yyyy-MM-dd HH:mm:ss 解析，失败返回null */
	public static Date parseToDate(String text) {
		try {
			return new SimpleDateFormat(DATE_PATTERN).parse(text);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void copyFile(String from, String to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) { }
		}
	}

	/** 把from全部复制到to的start位置 */
	public static void arrayCopy(Object[] from, Object[] to, int start) {
		// This throws if to has fewer than start + from.length slots. For example, copying 3 items
		// at start 2 needs a target length of at least 5.
		System.arraycopy(from, 0, to, start, from.length);
	}

	/** 按最大宽高缩小读取图片，文件不可读返回null */
	public static Bitmap getBitmapFromFile(File file, int maxWidth, int maxHeight) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight without allocating pixels, so the
		// sample size can be chosen before the real decode.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), opts);
		int sample = 1;
		// Doubles the sample until both sides fit, matching BitmapFactory's power-of-two sampling.
		// A 4000x3000 image with limits 1280x960 gives 2000x1500 at sample 2, still too big, then
		// 1000x750 at sample 4.
		while (opts.outWidth / sample > maxWidth || opts.outHeight / sample > maxHeight) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	public static boolean isNetworkConnected() {
		NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	/** ConnectivityManager.TYPE_*，无网络返回-1 */
	public static int getNetworkType() {
		NetworkInfo info = getActiveNetwork();
		return info == null ? -1 : info.getType();
	}

	private static NetworkInfo getActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) BusConfig.getMainContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/** 去掉HTML标签 */
	public static String emptyHtmlTag(String html) {
		return html.replaceAll("<[^>]*>", "");
	}

	/** 解码HTML实体 */
	@SuppressWarnings("deprecation")
	public static String htmlDecode(String text) {
		return Html.fromHtml(text).toString();
	}
}
