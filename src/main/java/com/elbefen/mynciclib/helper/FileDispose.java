/*
 * File helpers built on byte streams: copying, recursive delete, reading text from assets or
 * files, and writing bytes or UTF-8 text. readStream and closeQuietly are the shared pieces that
 * the reading methods here and DataDispose build on. Failures are printed and end as "", -1 or no
 * effect instead of exceptions.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 文件处理
 */
public class FileDispose {

	/**
	 * Closes each stream, reader or socket that is not null; a failing close is only printed.
	 */
	public static void closeQuietly(Closeable... items) {
		for (Closeable item : items) {
			try {
				if (item != null)
					item.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 复制文件
	 * 
	 * @param rewrite
	 *            目标存在时是否覆盖
	 * @return 0 成功，-1 失败
	 */
	public static int copyfile(File fromFile, File toFile, boolean rewrite) {
		// -1 is returned when the source is missing, not a plain file or unreadable, and also when
		// the target exists and rewrite is false.
		if (!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead()) {
			return -1;
		}
		if (toFile.exists()) {
			if (!rewrite)
				return -1;
			toFile.delete();
		}
		if (toFile.getParentFile() != null)
			toFile.getParentFile().mkdirs();
		try {
			// The nested try/finally blocks close the output and then the input even when a read
			// or write throws.
			FileInputStream in = new FileInputStream(fromFile);
			try {
				FileOutputStream out = new FileOutputStream(toFile);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * 删除文件，或删除文件夹及其中全部内容
	 */
	public static void deleteFile(File file) {
		// Children are deleted first, depth first, because File.delete removes a folder only when
		// it is empty.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * 读取assets中的文本文件
	 */
	public static String readDataFromAssets(Context context, String fileName) {
		try {
			// readStream closes the asset stream; any failure, including a missing asset, gives
			// "".
			return readStream(context.getAssets().open(fileName));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 读取文本文件
	 */
	public static String readFile(String filePath) {
		try {
			return readStream(new FileInputStream(filePath));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 读取流中的UTF-8文本，读完关闭流
	 */
	public static String readStream(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// The stream is closed even when a read fails, so callers can pass a new stream
			// without closing it themselves.
			in.close();
		}
		// All bytes are collected before decoding, so a multi-byte UTF-8 character split across
		// two buffer reads is still decoded correctly.
		return new String(out.toByteArray(), "UTF-8");
	}

	/**
	 * 字节数据写入文件
	 */
	public static void writeByteFileSdcard(String filePath, byte[] data) {
		try {
			File file = new File(filePath);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			// An existing file at filePath is replaced, not appended to.
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 文本写入文件 dirPath + fileName
	 */
	public static void writeFile(String dirPath, String fileName, String content) {
		try {
			File dir = new File(dirPath);
			dir.mkdirs();
			// fileName is resolved inside dirPath, and an existing file there is overwritten.
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
