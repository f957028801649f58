/*
 * Owns the single camera used for scanning through a static instance: init creates it for a
 * context, and get returns it to the scanning classes. openDriver opens and configures the camera,
 * and startPreview and stopPreview bracket the scan. requestPreviewFrame and requestAutoFocus each
 * hand one frame or one focus result to a Handler as a message. getFramingRect gives the centered
 * scan box in screen pixels, getFramingRectInPreview maps it into preview pixels, and
 * buildLuminanceSource cuts that region out of a frame for decoding.
 */
package com.elbefen.medicalcenter.qrcamera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * 扫码用的摄像头：打开、预览、取一帧、自动对焦，以及屏幕上的扫描框和它在预览帧中的位置
 */
public final class CameraManager {

	private static final String TAG = "CameraManager";

	/**扫描框大小的范围（像素），ScanCodeActivity 在 init 之前设置**/
	public static int MIN_FRAME_WIDTH = 240;
	public static int MIN_FRAME_HEIGHT = 240;
	public static int MAX_FRAME_WIDTH = 480;
	public static int MAX_FRAME_HEIGHT = 480;

	/**对焦完成后再次对焦的间隔**/
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private static CameraManager cameraManager;

	private final Context context;
	private final CameraConfigurationManager configManager;
	private Camera camera;
	private boolean previewing;

	/**下一帧交给它**/
	private Handler previewHandler;
	private int previewMessage;
	/**对焦完成后通知它**/
	private Handler autoFocusHandler;
	private int autoFocusMessage;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// The handler is cleared after one delivery, so each requestPreviewFrame yields at
			// most one message; a frame arriving after stopPreview finds null and is dropped.
			if (previewHandler != null) {
				Point size = configManager.getCameraResolution();
				// Width and height travel in arg1 and arg2 so the decoder can index the raw frame.
				previewHandler.obtainMessage(previewMessage, size.x, size.y, data)
						.sendToTarget();
				previewHandler = null;
			}
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (autoFocusHandler != null) {
				// The message is delayed instead of focusing again at once, so the next focus
				// starts 1.5 seconds after this one ends, whether it succeeded or not.
				autoFocusHandler.sendMessageDelayed(
						autoFocusHandler.obtainMessage(autoFocusMessage),
						AUTO_FOCUS_INTERVAL_MS);
				autoFocusHandler = null;
			}
		}
	};

	public static void init(Context context) {
		// A new instance is made only for a different context; the same context keeps the existing
		// instance and its camera.
		if (cameraManager == null || cameraManager.context != context) {
			cameraManager = new CameraManager(context);
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	private CameraManager(Context context) {
		this.context = context;
		this.configManager = new CameraConfigurationManager(context);
	}

	/**
	 * 打开摄像头并把预览显示到 holder
	 * @throws IOException 没有摄像头或预览无法显示
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		// A second call while the camera is open does nothing, so the surface is not attached
		// again.
		if (camera == null) {
			// Camera.open with no argument opens the first back-facing camera and returns null
			// when there is none.
			camera = Camera.open();
			if (camera == null) {
				throw new IOException("no back-facing camera");
			}
			camera.setPreviewDisplay(holder);
			configManager.initFromCameraParameters(camera);
			configManager.setDesiredCameraParameters(camera);
		}
	}

	/**
	 * 释放摄像头
	 */
	public void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			previewing = false;
			previewHandler = null;
			autoFocusHandler = null;
		}
	}

	public void startPreview() {
		if (camera != null && !previewing) {
			camera.startPreview();
			previewing = true;
		}
	}

	public void stopPreview() {
		if (camera != null && previewing) {
			// The pending frame callback is removed before the preview stops, so no frame is
			// delivered afterwards.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			previewHandler = null;
			autoFocusHandler = null;
			previewing = false;
		}
	}

	/**
	 * 取下一帧预览：以 message（arg1 宽，arg2 高，obj 数据）发给 handler
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		if (camera != null && previewing) {
			previewHandler = handler;
			previewMessage = message;
			camera.setOneShotPreviewCallback(previewCallback);
		}
	}

	/**
	 * 自动对焦一次，完成后隔一段时间以 message 通知 handler
	 */
	public void requestAutoFocus(Handler handler, int message) {
		// Without auto-focus support no request is made and no message comes back, so the focus
		// loop ends quietly.
		if (camera != null && previewing && configManager.isAutoFocus()) {
			autoFocusHandler = handler;
			autoFocusMessage = message;
			try {
				camera.autoFocus(autoFocusCallback);
			} catch (RuntimeException e) {
				// 部分设备在对焦中途会拒绝新的对焦请求
				Log.w(TAG, "autoFocus failed", e);
				autoFocusHandler = null;
			}
		}
	}

	/**
	 * 屏幕上的扫描框（居中），摄像头未打开过时为 null
	 */
	public Rect getFramingRect() {
		Point screen = configManager.getScreenResolution();
		if (screen == null) {
			return null;
		}
		// Example: a 1080x1920 screen gives 810x1440, which is clamped to 480x480 and centered at
		// (300, 720).
		int width = clamp(screen.x * 3 / 4, MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);
		int height = clamp(screen.y * 3 / 4, MIN_FRAME_HEIGHT, MAX_FRAME_HEIGHT);
		int left = (screen.x - width) / 2;
		int top = (screen.y - height) / 2;
		return new Rect(left, top, left + width, top + height);
	}

	/**
	 * 扫描框在预览帧（按屏幕方向摆正后）中的位置。预览按屏幕宽度铺开（见
	 * ScanCodeActivity.surfaceChanged），所以两个方向按同一比例换算。
	 */
	public Rect getFramingRectInPreview() {
		Rect frame = getFramingRect();
		if (frame == null) {
			return null;
		}
		Point camera = configManager.getCameraResolution();
		Point screen = configManager.getScreenResolution();
		// In portrait the camera's landscape size is swapped to match the screen's orientation.
		int previewWidth = configManager.isPortrait() ? camera.y : camera.x;
		int previewHeight = configManager.isPortrait() ? camera.x : camera.y;
		// Example: a 1280x720 preview on a 1080x1920 screen gives previewWidth 720 and a scale of
		// 0.667, so the box (300, 720)-(780, 1200) becomes (200, 480)-(520, 800).
		float scale = (float) previewWidth / screen.x;
		Rect rect = new Rect((int) (frame.left * scale), (int) (frame.top * scale),
				(int) (frame.right * scale), (int) (frame.bottom * scale));
		// Clips the box to the preview's bounds before it is used to crop.
		rect.intersect(0, 0, previewWidth, previewHeight);
		return rect;
	}

	/**
	 * 从一帧预览（YUV，摄像头原始方向）取出扫描框内的亮度数据，竖屏时转成显示方向
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		Rect rect = getFramingRectInPreview();
		if (rect == null) {
			return null;
		}
		// Landscape frames are already upright, so the box is cut out directly.
		if (!configManager.isPortrait()) {
			return new PlanarYUVLuminanceSource(data, width, height, rect.left,
					rect.top, rect.width(), rect.height(), false);
		}
		// 画面顺时针转 90 度显示：显示中的 (x, y) 是原帧的 (y, height - 1 - x)
		int w = rect.width();
		int h = rect.height();
		byte[] rotated = new byte[w * h];
		for (int y = 0; y < h; y++) {
			// Copies only the luminance bytes of the box, which sit at the start of a YUV frame
			// with width bytes per source line. The result is already upright, so the source uses
			// the whole array.
			int srcX = rect.top + y;
			for (int x = 0; x < w; x++) {
				int srcY = height - 1 - (rect.left + x);
				rotated[y * w + x] = data[srcY * width + srcX];
			}
		}
		return new PlanarYUVLuminanceSource(rotated, w, h, 0, 0, w, h, false);
	}

	private static int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}
		if (value > max) {
			return max;
		}
		return value;
	}

}
