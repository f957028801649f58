/*
 * Blocking HTTP GET that streams the response to a file in 8 KB chunks. After each write it
 * reports the running byte count to the listener. getappMax holds a value for this call only after
 * download has read the response headers.
 */
package com.elbefen.medicalcenter.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件到指定路径（在调用者的线程中阻塞执行），通过 DownloadFileListener 报告已下载的字节数
 */
public class DownloadUtil {

	/**文件总大小（字节），用作进度条最大值**/
	private int appMax = 0;

	public DownloadUtil() {
	}

	/**
	 * 文件总大小，服务器未给出时为 -1
	 */
	public int getappMax() {
		return appMax;
	}

	/**
	 * 下载 url 到 savePath
	 * @return 下载完成返回 true，失败返回 false（失败时删除不完整的文件）
	 */
	public boolean download(String url, String savePath, DownloadFileListener listener) {
		File file = new File(savePath);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(12000);
			connection.setReadTimeout(12000);
			// A non-200 reply returns before the file is opened, so nothing is written or deleted.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return false;
			}
			appMax = connection.getContentLength();
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			FileOutputStream out;
			try {
				out = new FileOutputStream(file);
			} catch (Exception e) {
				in.close();
				connection.disconnect();
				throw e;
			}
			byte[] buffer = new byte[8192];
			long total = 0;
			int len;
			try {
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					total += len;
					// The count is cumulative: reads of 8192, 8192 and 3616 bytes report 8192,
					// 16384 and 20000.
					listener.downLoadNotify(total);
				}
			} finally {
				out.close();
				in.close();
				connection.disconnect();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a null listener or a path with no parent directory, removes
			// the partial file.
			file.delete();
			return false;
		}
	}

}
