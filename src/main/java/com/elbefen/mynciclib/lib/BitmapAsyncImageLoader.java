/*
 * Loads an image on a new thread and delivers it through a callback. DataDispose.savetHttpFile
 * fetches the image into a file, and BitmapDispose decodes it. The result, which may be null, is
 * posted through a Handler to imageCallback.
 */
package com.elbefen.mynciclib.lib;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;

import java.io.File;

public class BitmapAsyncImageLoader {
	private String savePath = "";

	public Bitmap loadBitmap(final String imageUrl, final String savePath,
			final BitmapImageCallback imageCallback, final String TAG) {
		// Overwritten on each call; the one-argument loadImageFromUrl uses whichever path was set
		// last.
		this.savePath = savePath;
		// Bound to the calling thread's looper, so imageLoaded runs on that thread, which must
		// have a looper.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, imageUrl, TAG);
			}
		};
		// 定义线程执行程序
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = loadImageFromUrl(imageUrl, savePath); // 获取网络图片
					if (bitmap == null) {
						// A null result is retried once, after 3 seconds.
						Thread.sleep(3000);
						bitmap = loadImageFromUrl(imageUrl, savePath); // 再次下载
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				Message message = handler.obtainMessage(0, bitmap); // 定义消息对象
				handler.sendMessage(message); // 通过消息对象传递参数
			}
		}.start();
		// Always returns null; the bitmap arrives only through imageCallback.
		return null;
	}

	// 从网络获取图片
	public Bitmap loadImageFromUrl(String url) {
		return loadImageFromUrl(url, savePath);
	}

	private Bitmap loadImageFromUrl(String url, String savePath) {
		DataDispose.savetHttpFile(url, savePath);

		File file = new File(savePath);
		// Returns null when no file exists at savePath after the fetch.
		if (file.exists())
			return BitmapDispose.getBitmapfrom_File(file);
		else
			return null;
	}

	// 回调函数,获取图片
	public interface BitmapImageCallback {
		public void imageLoaded(Bitmap imageDrawable, String imageUrl,
				String TAG);
	}
}
