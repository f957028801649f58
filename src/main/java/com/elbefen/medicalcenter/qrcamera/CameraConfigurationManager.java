/*
 * Chooses and applies camera settings for scanning. initFromCameraParameters reads the screen
 * size, notes portrait when the screen is taller than wide, and picks a preview size.
 * setDesiredCameraParameters then applies that size, auto focus if the camera supports it, and a
 * 90-degree display rotation in portrait. The calls must come in that order, since the second uses
 * the cameraResolution set by the first. The chosen size is also copied to the static previewWidth
 * and previewHeight.
 */
package com.elbefen.medicalcenter.qrcamera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/**
 * 摄像头参数：按屏幕比例选预览尺寸、设置对焦方式和显示方向
 */
public final class CameraConfigurationManager {

	/**选定的预览尺寸（摄像头原始方向），ScanCodeActivity 按它设置预览视图的大小**/
	public static int previewWidth;
	public static int previewHeight;

	/**预览尺寸的像素上限，过大的帧解码太慢**/
	private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

	private final Context context;
	private Point screenResolution;
	private Point cameraResolution;
	/**竖屏时预览画面需要旋转 90 度显示**/
	private boolean portrait;
	/**摄像头支持自动对焦**/
	private boolean autoFocus;

	CameraConfigurationManager(Context context) {
		this.context = context;
	}

	/**
	 * 读取屏幕大小并选出预览尺寸
	 */
	void initFromCameraParameters(Camera camera) {
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point screen = new Point();
		display.getSize(screen);
		screenResolution = screen;
		portrait = screen.y > screen.x;
		cameraResolution = findBestPreviewSize(camera.getParameters(), screen);
		previewWidth = cameraResolution.x;
		previewHeight = cameraResolution.y;
	}

	/**
	 * 把选出的参数设置到摄像头
	 */
	void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		List<String> focusModes = parameters.getSupportedFocusModes();
		// autoFocus is known only after this call; CameraManager reads it through isAutoFocus
		// before it asks for focus.
		autoFocus = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
		if (autoFocus) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.setParameters(parameters);
		if (portrait) {
			// 摄像头画面是横向的，竖屏时顺时针转 90 度显示
			camera.setDisplayOrientation(90);
		}
	}

	/**
	 * 长宽比与屏幕最接近的预览尺寸，比例相同时取像素多的
	 */
	private Point findBestPreviewSize(Camera.Parameters parameters, Point screen) {
		// Ratios are long side over short side, so the camera's landscape sizes compare fairly
		// with a portrait screen. Example: 1080x1920 gives 1.78, and a 1280x720 preview matches it
		// exactly.
		float screenRatio = (float) Math.max(screen.x, screen.y)
				/ Math.min(screen.x, screen.y);
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			int pixels = size.width * size.height;
			// Sizes above 1920x1080 pixels are skipped, even when their ratio matches best.
			if (pixels > MAX_PREVIEW_PIXELS) {
				continue;
			}
			float ratio = (float) Math.max(size.width, size.height)
					/ Math.min(size.width, size.height);
			float diff = Math.abs(ratio - screenRatio);
			if (best == null || diff < bestDiff
					|| (diff == bestDiff && pixels > best.width * best.height)) {
				best = size;
				bestDiff = diff;
			}
		}
		// When every supported size is too large, the camera's current preview size is kept.
		if (best == null) {
			best = parameters.getPreviewSize();
		}
		return new Point(best.width, best.height);
	}

	Point getScreenResolution() {
		return screenResolution;
	}

	Point getCameraResolution() {
		return cameraResolution;
	}

	boolean isPortrait() {
		return portrait;
	}

	boolean isAutoFocus() {
		return autoFocus;
	}

}
