/*
 * Draws the scan overlay over the camera preview from CameraManager's framing rect: a dim mask
 * around the box, a white outline, four colored corners and a scan line that moves down on each
 * redraw. Each onDraw schedules the next redraw of the box area 80 ms later, so the animation runs
 * as long as the view keeps drawing. Nothing is drawn until the camera has been opened and the box
 * is known.
 */
package com.elbefen.medicalcenter.qrcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 盖在摄像头预览上的取景框：框外半透明遮罩、扫描框和上下移动的扫描线
 */
public final class ViewfinderView extends View {

	/**重绘间隔（扫描线动画）**/
	private static final long ANIMATION_DELAY = 80L;

	private static final int MASK_COLOR = 0x60000000;
	private static final int FRAME_COLOR = 0xffffffff;
	private static final int CORNER_COLOR = 0xff2998ed;
	private static final int SCAN_LINE_COLOR = 0xff2998ed;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixels per dp, so the strokes and corners keep their physical size across screens.
	 */
	private final float density;

	/**扫描线的位置（相对扫描框顶部）**/
	private int scanLineOffset = 0;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * 重画取景框
	 */
	public void drawViewfinder() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Rect frame = CameraManager.get().getFramingRect();
		if (frame == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();

		// 框外遮罩
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// Four rectangles cover the areas above, left of, right of and below the box, leaving the
		// box itself clear.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		// 扫描框
		float stroke = Math.max(1f, density);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame, paint);

		// 四个角
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(CORNER_COLOR);
		float cornerLength = 16 * density;
		float cornerWidth = 4 * density;
		// Each corner is two bars, one along the top or bottom edge and one along the side, each
		// 16 dp long and 4 dp thick.
		canvas.drawRect(frame.left, frame.top, frame.left + cornerLength, frame.top + cornerWidth, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + cornerWidth, frame.top + cornerLength, paint);
		canvas.drawRect(frame.right - cornerLength, frame.top, frame.right, frame.top + cornerWidth, paint);
		canvas.drawRect(frame.right - cornerWidth, frame.top, frame.right, frame.top + cornerLength, paint);
		canvas.drawRect(frame.left, frame.bottom - cornerWidth, frame.left + cornerLength, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - cornerLength, frame.left + cornerWidth, frame.bottom, paint);
		canvas.drawRect(frame.right - cornerLength, frame.bottom - cornerWidth, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.right - cornerWidth, frame.bottom - cornerLength, frame.right, frame.bottom, paint);

		// 扫描线：每次重绘下移一段，到底后回到顶部
		float lineHeight = 2 * density;
		// Wraps to the top once the line would pass the bottom of the box.
		if (scanLineOffset + lineHeight > frame.height()) {
			scanLineOffset = 0;
		}
		paint.setColor(SCAN_LINE_COLOR);
		canvas.drawRect(frame.left + cornerWidth, frame.top + scanLineOffset,
				frame.right - cornerWidth, frame.top + scanLineOffset + lineHeight, paint);
		scanLineOffset += Math.max(1, frame.height() / 50);

		// Only the box area is marked dirty for the next frame, since only the scan line changes.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top,
				frame.right, frame.bottom);
	}

}
