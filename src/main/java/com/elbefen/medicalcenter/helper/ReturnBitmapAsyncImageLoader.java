package com.elbefen.medicalcenter.helper;

import android.graphics.Bitmap;

import com.elbefen.mynciclib.lib.BitmapAsyncImageLoader;

/**
 * mynciclib's BitmapAsyncImageLoader for callers whose callback takes no TAG: downloads the image
 * to savePath on a thread and hands the bitmap (null on failure) back on the calling thread.
 */
public class ReturnBitmapAsyncImageLoader {

	private final BitmapAsyncImageLoader loader = new BitmapAsyncImageLoader();

	public Bitmap loadBitmap(String imageUrl, String savePath,
			final BitmapImageCallback imageCallback) {
		return loader.loadBitmap(imageUrl, savePath,
				new BitmapAsyncImageLoader.BitmapImageCallback() {
					public void imageLoaded(Bitmap imageBitmap, String imageUrl, String TAG) {
						imageCallback.imageLoaded(imageBitmap, imageUrl);
					}
				}, "");
	}

	// 回调函数,获取图片
	public interface BitmapImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}
}
