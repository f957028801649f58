/*
 * Fetches an image URL on a background thread, decodes it, saves it as a PNG under the app's save
 * directory, and reports back on the handler's thread through a callback. A per-URL map of soft
 * references is checked first, and a hit returns the cached Drawable directly. Otherwise null is
 * returned at once and the callback later gets the drawable and a success flag. The save path and
 * size are fields shared by all download threads, so each thread sets them and downloads while
 * holding the loader's lock.
 */
package com.elbefen.medicalcenter.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.FileDispose;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class BitmapAsyncImageLoader
{
	// 图片下载保存路径与尺寸
	private String savePath = null;
	private String imgSize = null;
	/**
	 * Set by loadImageFromUrl and read right after it under the same lock, so each download thread
	 * sees its own result.
	 */
	private boolean isloadsuccess = false;

	public interface BitmapImageCallback
	{
		void imageLoaded(Drawable imageDrawable, String imageUrl, boolean isloadsuccess);
	}

	// 图片缓存对象
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	public Drawable loadDrawable(final String imageUrl, final BitmapImageCallback imageCallback, String imgPath, String imgSize)
	{
		final String path = imgPath;
		final String size = imgSize;

		SoftReference<Drawable> cached;
		synchronized (imageCache)
		{
			cached = imageCache.get(imageUrl);
		}
		if (cached != null)
		{
			// 从缓存中获取
			SoftReference<Drawable> softReference = cached;
			Drawable drawable = softReference.get();
			if (drawable != null)
			{
				// 如果不为空则返回

				return drawable;
			}
		}

		// 在内存中没有图片
		// 该handler用于接收下载图片线程的消息
		final Handler handler = new Handler()
		{

			@Override
			public void handleMessage(Message message)
			{
				// 调用方法更新UI，具体的方法参照上面定义的接口
				// 其中参数1为下载的图片(Drawable)；参数2为对应的图片地址(String)

				imageCallback.imageLoaded((Drawable) message.obj, imageUrl, message.arg1 == 1);
			}

		};
		// 建立并开启一个线程用于下载图片
		new Thread()
		{

			@Override
			public void run()
			{
				// 获取图片
				Drawable drawable;
				boolean success;
				// Holding the loader's lock keeps other threads from changing savePath, imgSize or
				// isloadsuccess between setting them and reading the result.
				synchronized (BitmapAsyncImageLoader.this)
				{
					savePath = path;
					BitmapAsyncImageLoader.this.imgSize = size;
					drawable = loadImageFromUrl(imageUrl);
					success = isloadsuccess;
				}
				// 加入缓存
				synchronized (imageCache)
				{
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				// 获得消息对象
				Message msg = handler.obtainMessage(0, success ? 1 : 0, 0, drawable);

				// 用消息对象传递下载好的图片
				handler.sendMessage(msg);
			}
		}.start();
		return null;
	}

	// 下载图片的方法
	public Drawable loadImageFromUrl(String url)
	{
		isloadsuccess = false;
		URL m;
		InputStream i = null;
		try
		{
			m = new URL(url);
			i = (InputStream) m.getContent();

		} catch (MalformedURLException e1)
		{
			e1.printStackTrace();
			return null;
		} catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		Bitmap bitmap = BitmapFactory.decodeStream(i);
		FileDispose.closeQuietly(i);

		// 构造相对路径
		String[] pathItem = savePath.replace("/", "@").split("@");
		String pathtemp = "";
		for (int item = 1; item < pathItem.length - 1; item++)
		{
			pathtemp += "/" + pathItem[item];
		}
		// 创建文件夹
		File facedir = new File(ApplicationApp.savePath + pathtemp);
		facedir.mkdirs();

		// 保存图片
		try
		{
			BitmapDispose.saveBitmap_PNG(ApplicationApp.savePath + savePath + imgSize + "1", bitmap, 100);
			isloadsuccess = true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
	// ^^^^^上面所涉及到的下载图片的过程，最关键的在于loadDrawable的返回值是null，而在之后通过访问接口完成主线程的UI更新的^^^^^
}
