/*
 * Static helpers grouped by data type: dp conversion, MD5 hex digests, time formatting and
 * rounding, GZIP and Base64 conversion, an HTTP download to a file, device and package checks, and
 * ACTION_VIEW intents for files by MIME type. Stream reading and closing go through FileDispose.
 * Most failing operations print the exception and return "" or false instead of throwing.
 */
package com.elbefen.mynciclib.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * 通用数据处理
 */
public class DataDispose {

	/**
	 * dp 转 px
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel before truncation: 15dp at density 1.5 is 22.5 +
		// 0.5, which gives 23.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 字符串的MD5（32位小写十六进制）
	 */
	public static String getMD5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The text is hashed as UTF-8 bytes, so Chinese text gives the same digest on every
			// device; any exception gives "".
			return toHex(md.digest(str.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 文件的MD5（32位小写十六进制），文件不可读时返回""
	 */
	public static String FileMD5(String filePath) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(filePath);
			// Reading in 8 KB chunks hashes files of any size without loading them into memory; an
			// unreadable or missing file gives "".
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				md.update(buffer, 0, len);
			}
			return toHex(md.digest());
		} catch (Exception e) {
			return "";
		} finally {
			FileDispose.closeQuietly(in);
		}
	}

	/**
	 * 已安装程序包(APK文件)的MD5，用于升级检查
	 */
	public static String getPackageMD5(Context context) {
		// getPackageCodePath is the installed APK file, so the digest changes whenever a different
		// build is installed.
		return FileMD5(context.getPackageCodePath());
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns a negative byte into 0 to 255 (-1 becomes "ff"), and %02x
			// pads to two digits ("0a"), so a 16-byte MD5 always yields 32 characters.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * 毫秒时间转为 yyyy-MM-dd HH:mm:ss
	 */
	public static String LongTimetoString(long time) {
		// A new SimpleDateFormat per call uses the device's default time zone and locale and
		// avoids sharing a formatter between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/**
	 * 当前时间
	 */
	public static String showTime() {
		return LongTimetoString(System.currentTimeMillis());
	}

	/**
	 * 四舍五入保留scale位小数
	 */
	public static double roundDoubleChange(double value, int scale) {
		// BigDecimal.valueOf goes through the double's shortest decimal text, so 2.345 with scale
		// 2 rounds half up to 2.35 rather than being thrown off by the binary value.
		return BigDecimal.valueOf(value).setScale(scale, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
	}

	/**
	 * GZIP数据解压为UTF-8字符串，失败时返回""
	 */
	public static String decompressionByteToStringGZIP(byte[] data) {
		try {
			// readStream reads and closes the GZIP stream and decodes the result as UTF-8; data
			// that is not GZIP throws and gives "".
			return FileDispose.readStream(new GZIPInputStream(new ByteArrayInputStream(data)));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 读取文件并转为Base64字符串
	 */
	public static String readFileBase64(String filePath) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(filePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			// NO_WRAP keeps the Base64 text on one line, without the line breaks DEFAULT would
			// insert.
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			FileDispose.closeQuietly(in);
		}
	}

	/**
	 * Base64数据写入目录dirPath下的新文件(时间戳.suffix)，返回文件路径，失败返回""
	 */
	public static String writeFileBase64(String base64Data, String dirPath,
			String suffix) {
		File file = null;
		FileOutputStream out = null;
		try {
			// Decoding comes before any file is made, so malformed Base64 fails without creating a
			// file.
			byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
			File dir = new File(dirPath);
			dir.mkdirs();
			// The file name is the current time in milliseconds plus the suffix, for example
			// 1700000000000.png with suffix "png".
			file = new File(dir, System.currentTimeMillis() + "." + suffix);
			out = new FileOutputStream(file);
			out.write(data);
			out.close();
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			// out is non-null only once the file was opened, so only then is the partly written
			// file removed.
			if (out != null) {
				FileDispose.closeQuietly(out);
				file.delete();
			}
			return "";
		}
	}

	/**
	 * 下载url到savePath，成功返回true
	 */
	public static boolean savetHttpFile(String url, String savePath) {
		File file = new File(savePath);
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url)
					.openConnection();
			// Connect and read each time out after 15 seconds, ending in the failure branch.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Any status other than 200, including redirects, returns false before anything is
			// written.
			if (conn.getResponseCode() != 200) {
				conn.disconnect();
				return false;
			}
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			conn.disconnect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			FileDispose.closeQuietly(out, in);
			if (conn != null)
				conn.disconnect();
			// On any failure the file at savePath is deleted so no partial download stays behind.
			file.delete();
			return false;
		}
	}

	/**
	 * 设备标识：ANDROID_ID，没有时用保存下来的随机标识
	 */
	public static String loadDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// ANDROID_ID is preferred; only when it is null or empty is a random 32-character hex id,
		// a UUID without dashes, made once and stored in preferences for later calls.
		if (id != null && id.length() > 0)
			return id;
		SharedPreferences sp = context.getSharedPreferences("mynciclib_device",
				Context.MODE_PRIVATE);
		id = sp.getString("deviceid", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("deviceid", id).commit();
		}
		return id;
	}

	/**
	 * 设备信息(JSON文本)
	 */
	public static String getDeviceInf(Context context) {
		try {
			JSONObject inf = new JSONObject();
			inf.put("manufacturer", Build.MANUFACTURER);
			inf.put("model", Build.MODEL);
			inf.put("release", Build.VERSION.RELEASE);
			// sdk is stored as a number while the other fields are strings, for example
			// {"manufacturer":"...","model":"...","release":"...","sdk":19,"package":"..."}.
			inf.put("sdk", Build.VERSION.SDK_INT);
			inf.put("package", context.getPackageName());
			return inf.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 包名为packageName的进程是否在运行
	 */
	public static boolean applicationIsRunning(Context context,
			String packageName) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am
				.getRunningAppProcesses();
		if (list == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo info : list) {
			// A process name is matched exactly, so a package whose processes use other names is
			// not found through them.
			if (info.processName.equals(packageName))
				return true;
		}
		return false;
	}

	/**
	 * 程序是否已安装
	 */
	public static boolean isApplicationInstalled(Context context,
			String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which becomes false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 是否有应用能处理该Intent
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones
		// startActivity can reach with this intent.
		return context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
				.size() > 0;
	}

	private static Intent viewIntent(Uri uri, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FLAG_ACTIVITY_NEW_TASK lets these intents be started from a Context that is not an
		// Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, type);
		return intent;
	}

	private static Intent fileIntent(String path, String type) {
		return viewIntent(Uri.fromFile(new File(path)), type);
	}

	public static Intent getAllIntent(String path) {
		return fileIntent(path, "*/*");
	}

	public static Intent getApkFileIntent(String path) {
		return fileIntent(path, "application/vnd.android.package-archive");
	}

	public static Intent getAudioFileIntent(String path) {
		return fileIntent(path, "audio/*");
	}

	public static Intent getVideoFileIntent(String path) {
		return fileIntent(path, "video/*");
	}

	public static Intent getImageFileIntent(String path) {
		return fileIntent(path, "image/*");
	}

	public static Intent getPptFileIntent(String path) {
		return fileIntent(path, "application/vnd.ms-powerpoint");
	}

	public static Intent getExcelFileIntent(String path) {
		return fileIntent(path, "application/vnd.ms-excel");
	}

	public static Intent getWordFileIntent(String path) {
		return fileIntent(path, "application/msword");
	}

	public static Intent getPdfFileIntent(String path) {
		return fileIntent(path, "application/pdf");
	}

	public static Intent getChmFileIntent(String path) {
		return fileIntent(path, "application/x-chm");
	}

	/**
	 * @param isUrl
	 *            true时path是网址
	 */
	public static Intent getTextFileIntent(String path, boolean isUrl) {
		if (isUrl)
			return viewIntent(Uri.parse(path), "text/plain");
		return fileIntent(path, "text/plain");
	}

	public static Intent getHtmlFileIntent(String path) {
		return fileIntent(path, "text/html");
	}

	public static Intent getZIPFileIntent(String path) {
		return fileIntent(path, "application/zip");
	}
}
