/*
 * A ScrollView whose header image stretches when the user drags down and springs back on release.
 * initView has to run first: it adds the single child layout, finds the header ImageView and
 * records the screen width. setHeadSrc or setHeadImage then scales the bitmap to that width, saves
 * its base size and a default matrix, and turns on the gesture. onTouchEvent grows the image's
 * layout size and matrix by half the drag distance. On release it posts to mHandler, which shrinks
 * the image every 20 ms until it is back at the default matrix, sharing matrix, currentMatrix and
 * scaleY with the touch code.
 */
package com.elbefen.medicalcenter.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.elbefen.medicalcenter.R;

public class ImgScrollView extends ScrollView {

	private ImageView imageView;// 用于显示图片的imageView
	private Bitmap bmp;// 图片资源
	private Context mContext;
	private boolean isHaveHead = false; // 是否显示背景图片
	private float imgHeight;// 背景图片高度
	private float imgWidth;// 背景图片宽度
	/**
	 * Holds the downward drag distance in pixels from the last move; the spring-back handler
	 * shrinks it at each step.
	 */
	private float scaleY = 0;// Y轴拉伸的值

	private Matrix matrix = new Matrix(); // 实际控制显示的图片matrix
	private Matrix currentMatrix = new Matrix(); // 存储某时刻matrix
	private Matrix defaultMatrix = new Matrix();// 默认初始matrix,用于复原
	private int mode = 0;// 是否是拖动
	private final int MODE_DRAG = 1;
	private PointF startPoint = new PointF();// 记录开始拖动事件坐标
	private static final int BACK_SCALE = 0; // 复原修改参数
	private int displayWidth;

	public ImgScrollView(Context context) {
		super(context);
		mContext = context;
	}

	public ImgScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public ImgScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * 
	 * @param layout
	 *            当前fragment布局
	 */
	View innerView;
	/**
	 * Only the first call does anything, because innerView is set. A ScrollView can host only one
	 * direct child, so adding a second layout would throw.
	 */
	public void initView(View layout) {
		if(innerView==null){
		innerView = layout;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager mWm = (WindowManager) mContext
				.getSystemService(mContext.WINDOW_SERVICE);
		mWm.getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		imageView = (ImageView) innerView.findViewById(R.id.self_bgimg);
		addView(innerView);
		}
	}

	/**
	 * 使用默认背景图片
	 */
	public void setHeadSrc() {
		// Decodes the default image only while no bitmap is set, so it does nothing after
		// setHeadImage. Example: a 1080-pixel screen and a 540×300 bitmap give scale 2, so the
		// base size is 1080×600.
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.self_bg);
			// 获取和屏幕宽的比例
			float scale = (float) displayWidth / (float) bmp.getWidth();
			matrix.postScale(scale, scale, 0, 0);
			imageView.setImageMatrix(matrix);
			// defaultMatrix is what the spring-back handler restores when shrinking ends.
			defaultMatrix.set(matrix);
			imgHeight = (float) (bmp.getHeight()) * scale;
			imgWidth = (float) (bmp.getWidth()) * scale;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					(int) imgWidth, (int) imgHeight);
			imageView.setLayoutParams(layoutParams);
			isHaveHead = true;
		}
	}

	public void setHeadImage(Bitmap bm) {
		bmp = bm;
		// A fresh matrix keeps repeated calls from stacking their scales on one another.
		matrix = new Matrix(); // 实际控制显示的图片matrix
		// The MATRIX scale type is needed for setImageMatrix to affect drawing.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setImageBitmap(bm);
		// 获取和屏幕宽的比例
		float scale = (float) displayWidth / (float) bm.getWidth();
		matrix.postScale(scale, scale, 0, 0);
		imageView.setImageMatrix(matrix);
		defaultMatrix.set(matrix);
		imgHeight = (float) (bm.getHeight()) * scale;
		imgWidth = (float) (bm.getWidth()) * scale;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int) imgWidth, (int) imgHeight);
		imageView.setLayoutParams(layoutParams);
		isHaveHead = true;
	}

	/**
	 * 处理手势
	 */
	float scale = 1;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isHaveHead) {
			return super.onTouchEvent(ev);
		}
		// UP and CANCEL fall through into POINTER_UP, so they start the spring-back and also clear
		// the drag mode.
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHandler.sendEmptyMessage(BACK_SCALE);
		case MotionEvent.ACTION_POINTER_UP:
			mode = 0;
			break;
		case MotionEvent.ACTION_DOWN:
			int[] location = new int[2];
			imageView.getLocationInWindow(location);
			// A drag starts only when the image's top is at or below the top of the window, so no
			// stretch begins while the header is scrolled out of view above.
			if (location[1] >= 0) {
				mode = MODE_DRAG;
				currentMatrix.set(imageView.getImageMatrix());
				startPoint.set(ev.getX(), ev.getY());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_DRAG) {
				float dx = ev.getX() - startPoint.x;
				float dy = ev.getY() - startPoint.y;
				// dy/2 + h ≤ 3h limits the drag to dy ≤ 4h. Example: h = 600 and dy = 200 give
				// scale 700/600 ≈ 1.17. Beyond dy = 2400 a move changes nothing, and the last
				// stretch stays.
				if (dy / 2 + imgHeight <= imgHeight * 3f) {
					matrix.set(currentMatrix);
					scale = 1;
					if ((dy / 2 + imgHeight) / imgHeight > 1) {
						scale = (dy / 2 + imgHeight) / imgHeight;
					}

					// Upward moves leave the size alone, and the matrix is reset from
					// currentMatrix before each scale, so scales never compound.
					if (dy > 0) {
						scaleY = dy;
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								(int) (imgWidth * scale),
								(int) (imgHeight * scale));
						imageView.setLayoutParams(layoutParams);
						// Scaling about the horizontal centre and the top edge makes the image
						// grow downward and equally to both sides.
						matrix.postScale(scale, scale, imgWidth / 2, 0);
						imageView.setImageMatrix(matrix);
					}
				}
			}
			break;
		}

		if (scale != 1) {
			super.onTouchEvent(ev);
			return true;
		}
		return super.onTouchEvent(ev);
	}

	// 使HeaderImg复原
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!isHaveHead)
				return;
			switch (msg.what) {
			case BACK_SCALE:
				// Example with scaleY = 200 and h = 600: the scale is 700/600. scaleY then steps
				// through 99, 48.5, 23.25, 10.625, 4.3125, 1.15625 and -0.42, so there are seven
				// shrinking frames before the reset.
				float scale = (scaleY / 2 + imgHeight) / imgHeight;
				if (scaleY > 0) {
					matrix.set(currentMatrix);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							(int) (imgWidth * scale), (int) (imgHeight * scale));
					imageView.setLayoutParams(layoutParams);
					matrix.postScale(scale, scale, imgWidth / 2, 0);
					imageView.setImageMatrix(matrix);
					scaleY = scaleY / 2 - 1;
					// Code 0 is BACK_SCALE, so this queues the next frame 20 ms later.
					mHandler.sendEmptyMessageDelayed(0, 20);
				} else {
					// The last step restores the exact base size and the default matrix and clears
					// scaleY, so a new drag starts from rest.
					scaleY = 0;
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
							(int) (imgWidth), (int) (imgHeight));
					imageView.setLayoutParams(layoutParams);
					matrix.set(defaultMatrix);
					imageView.setImageMatrix(matrix);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 界面销毁时 用于消除内存警告
	 */
	public void onDestory() {
		// This drops the ImageView's reference to the bitmap; the bmp field still keeps its own
		// reference.
		try {
			if (imageView != null) {
				imageView.setImageBitmap(null);
				imageView.setImageMatrix(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
