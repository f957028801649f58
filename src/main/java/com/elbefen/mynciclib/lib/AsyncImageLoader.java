/*
 * Loads a network image as a Drawable. It reserves a unique temporary file path and hands download
 * and decoding to BitmapAsyncImageLoader. That loader's callback deletes the file, wraps any
 * decoded bitmap in a BitmapDrawable and passes it, or null, to the caller's callback. The
 * method's own return value is always null.
 */
package com.elbefen.mynciclib.lib;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;

/**
 * 异步加载网络图片为Drawable，结果在调用线程(UI线程)回调。下载与解码交给BitmapAsyncImageLoader，
 * 图片先存入临时文件，解码后删除。
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * @return 总是null，图片通过回调返回（加载失败时为null）
	 */
	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		final File temp;
		try {
			temp = File.createTempFile("asyncimage", null);
			// Only the unique name is needed, so the empty file is removed right away and just its
			// path is passed on.
			temp.delete();
		} catch (IOException e) {
			e.printStackTrace();
			// If no temporary file can be made, the callback gets null at once, on the calling
			// thread.
			imageCallback.imageLoaded(null, imageUrl);
			return null;
		}
		new BitmapAsyncImageLoader().loadBitmap(imageUrl, temp.getPath(),
				new BitmapAsyncImageLoader.BitmapImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, String url, String TAG) {
						temp.delete();
						imageCallback.imageLoaded(bitmap == null ? null
								: new BitmapDrawable(bitmap), url);
					}
				}, null);
		return null;
	}
}
