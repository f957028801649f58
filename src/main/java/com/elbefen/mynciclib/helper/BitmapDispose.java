/*
 * Static helpers that decode, reshape and save Bitmaps. Decoding comes from resources, files,
 * content or file URIs, or Base64 text, with getBitmapfrom_File and MatricBitmap_compress limiting
 * size to save memory. Round, grayscale and drawable conversions draw into new ARGB_8888 bitmaps,
 * and the two save methods share one writer. Failures are printed and give null, or nothing for
 * the savers, instead of throwing.
 */
package com.elbefen.mynciclib.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 图片处理；失败时返回null
 */
public class BitmapDispose {

	/** 从文件解码时长边的上限，超过则按2的幂缩小采样 */
	private static final int MAX_DECODE_SIZE = 1280;

	/**
	 * 取图片中间的正方形裁成圆形
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = Math.min(width, height);
		// The centered square is cut from the longer side: a 300x200 bitmap gives size 200, left
		// 50, top 0.
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The canvas starts fully transparent and the oval is painted as a mask; with SRC_IN the
		// bitmap then keeps pixels only inside the oval, leaving the corners transparent.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawOval(new RectF(0, 0, size, size), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size),
				new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * 灰度图
	 */
	public static Bitmap toGrayscale(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(gray);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// A saturation of 0 turns the color matrix into a luminance mix, so every pixel becomes
		// gray while alpha is kept.
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return gray;
	}

	/**
	 * 资源图片转Bitmap（非位图的drawable按其固有大小绘制）
	 */
	public static Bitmap getBitmap_from_Resouce(int resId, Context context) {
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
					resId);
			// decodeResource gives null for non-bitmap resources such as vector or shape
			// drawables, which are then drawn through drawableToBitmap.
			if (bitmap == null)
				bitmap = drawableToBitmap(context.getResources().getDrawable(resId));
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 从文件解码，过大时缩小采样
	 */
	public static Bitmap getBitmapfrom_File(File file) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the width and height without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), options);
			int sample = 1;
			// The sample doubles until the long side fits: 4000x3000 checks 4000, then 2000, then
			// 1000, so sample is 4; a size of 0 or less leaves it at 1.
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIZE) {
				sample *= 2;
			}
			// New options clear inJustDecodeBounds, since with it still set the second decode
			// would return no pixels.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 从Uri(content://、file://)解码
	 */
	public static Bitmap decodeUriAsBitmap(Uri uri, Context context) {
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				// The stream is closed even when decoding throws; a failure to open is caught
				// below and gives null.
				in.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Base64字符串转Bitmap
	 */
	public static Bitmap Base64StringtoBitmap(String base64) {
		try {
			// Malformed Base64 makes decode throw, which is caught and gives null; bytes that are
			// not an image make decodeByteArray return null.
			byte[] data = Base64.decode(base64, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 按inSampleSize解码文件，再用矩阵缩放到长边不超过maxSize
	 */
	public static Bitmap MatricBitmap_compress(String filePath, int maxSize,
			int inSampleSize) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
			if (bitmap == null)
				return null;
			// The sample size is applied first, then the bitmap is only shrunk, never enlarged: a
			// long side of 2000 with maxSize 1000 gives scale 0.5, while a long side of 800
			// returns the decoded bitmap as is.
			int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (longSide <= maxSize)
				return bitmap;
			float scale = (float) maxSize / longSide;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null)
			return null;
		if (drawable instanceof BitmapDrawable)
			return ((BitmapDrawable) drawable).getBitmap();
		// Drawables without an intrinsic size, such as a color, report -1, and createBitmap
		// rejects sizes below 1, so each side is at least 1 pixel.
		int w = Math.max(drawable.getIntrinsicWidth(), 1);
		int h = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	public static Drawable bitmapToDrawable(Bitmap bitmap) {
		// Uses the system Resources, so the drawable's density comes from the system display
		// metrics and not from the app's resources.
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	/**
	 * 保存为PNG
	 * 
	 * @param quality
	 *            0-100
	 */
	public static void saveBitmap_PNG(String filePath, Bitmap bitmap, int quality) {
		save(filePath, bitmap, Bitmap.CompressFormat.PNG, quality);
	}

	/**
	 * 保存为JPEG
	 * 
	 * @param quality
	 *            0-100
	 */
	public static void saveBitmap_JPEG(String filePath, Bitmap bitmap, int quality) {
		save(filePath, bitmap, Bitmap.CompressFormat.JPEG, quality);
	}

	private static void save(String filePath, Bitmap bitmap,
			Bitmap.CompressFormat format, int quality) {
		try {
			File file = new File(filePath);
			// Missing parent folders are created first so the FileOutputStream can open the path.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless and ignores quality; only JPEG uses the 0-100 value.
				bitmap.compress(format, quality, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
