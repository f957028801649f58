/*
 * Least-recently-used bitmap cache keyed by string, built on an access-ordered, synchronized
 * LinkedHashMap. put, remove and checkSize keep size equal to the byte total of all cached
 * bitmaps. When a put pushes size over limit, entries are evicted starting with the one used
 * longest ago.
 */
package com.elbefen.mynciclib.lib;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SmartMemoryCache {
	private static final String TAG = "MemoryCache";
	// 最后一个参数true代表使用访问顺序，false代表使用插入顺序
	private Map<String, Bitmap> cache = Collections
			.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
	/**
	 * The sum of getSizeInBytes for every cached bitmap, in bytes.
	 */
	private long size = 0;// current allocated size
	private long limit = 10000000;// max memory in bytes

	/**
	 * Replaces the default limit; for example, a 256 MB maximum heap gives a 64 MB limit.
	 */
	public SmartMemoryCache() {
		// use 25% of available heap size
		setLimit(Runtime.getRuntime().maxMemory() / 4);
	}

	// 设置缓存的大小
	public void setLimit(long new_limit) {
		limit = new_limit;
		Log.i(TAG,
				"MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
	}

	// 从缓存中取得对应URL的图片
	public Bitmap get(String id) {
		// id为null抛出异常的话，就返回null
		Bitmap bitmap = null;
		try {
			// Because the map is access-ordered, a hit also marks the entry as most recently used.
			bitmap = !cache.containsKey(id) ? null : cache.get(id);
		} catch (NullPointerException ex) {
		}
		return bitmap;
	}

	// 向缓存中添加图片
	public void put(String id, Bitmap bitmap) {
		try {
			// put returns the bitmap it replaced, and that bitmap's size is subtracted; for
			// example, replacing a 40,000-byte bitmap with a 90,000-byte one raises size by
			// 50,000.
			size -= getSizeInBytes(cache.put(id, bitmap));
			size += getSizeInBytes(bitmap);
			checkSize();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	// 移除对应URL的图片
	public void remove(String id) {
		try {
			Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
			Map.Entry<String, Bitmap> entry;
			while (iter.hasNext()) {
				entry = iter.next();
				String key = entry.getKey();

				// A linear scan that matches keys with equals and removes at most one entry.
				if (id.equals(key)) {
					size -= getSizeInBytes(entry.getValue());
					iter.remove();
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// LRU算法的实现！
	private void checkSize() {
		Log.i(TAG, "cache size=" + size + " length=" + cache.size());

		// 如果内部空间已经不足了，就清理空间，减少内存的占用！
		if (size > limit) {
			// least recently accessed item will be the first one iterated
			Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
			// For example, with a 100 MB limit and size at 104 MB, evicting a 3 MB oldest entry
			// leaves 101 MB, and evicting a 2 MB one leaves 99 MB, where eviction stops.
			while (iter.hasNext()) {
				Map.Entry<String, Bitmap> entry = iter.next();
				// 真正的清理代码！最先访问的将最先被清除出堆栈！
				size -= getSizeInBytes(entry.getValue());
				iter.remove();
				if (size <= limit)
					break;
			}
			Log.i(TAG, "Clean cache. New size " + cache.size());
		}
	}

	// 清空整个图片的缓存！
	public void clear() {
		Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
		Map.Entry<String, Bitmap> entry;
		while (iter.hasNext()) {
			entry = iter.next();
			Bitmap bmp = entry.getValue();
			// Every cached bitmap is recycled, so callers must stop using any bitmap they got from
			// get.
			bmp.recycle();
			iter.remove();
		}

		// 将内部存储空间清除！等待系统自动的回收！
		cache.clear();
		size = 0;
	}

	// 返回图像对应的字节数
	long getSizeInBytes(Bitmap bitmap) {
		if (null == bitmap)
			return 0;
		// For example, a 100×100 ARGB_8888 bitmap has 400 row bytes, which gives 40,000 bytes.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
