/*
 * Lets one finger drag and two fingers pinch-zoom an ImageView by rewriting its image matrix. Each
 * gesture keeps a snapshot in startMatrix, and every move rebuilds the transform from that
 * snapshot rather than adding to the previous frame. After every event the view is switched to
 * MATRIX scale type and given the current matrix.
 */
package com.elbefen.mynciclib.lib;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 单指拖动、双指缩放图片
 */
public class MulitPointTouchListener implements View.OnTouchListener {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private ImageView imageView;
	private Matrix matrix = new Matrix();
	private Matrix startMatrix = new Matrix();
	private int mode = NONE;
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float startDistance = 1f;

	public MulitPointTouchListener(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			matrix.set(imageView.getImageMatrix());
			startMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = distance(event);
			// Pinches whose fingers start 10 px apart or less are ignored, since a tiny starting
			// distance would make the scale ratio jump.
			if (startDistance > 10f) {
				startMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2,
						(event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		// Lifting any finger ends the gesture; the finger still down moves nothing until a new
		// ACTION_DOWN.
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(startMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				float newDistance = distance(event);
				if (newDistance > 10f) {
					// Example: fingers 100 px apart at pointer-down and 150 px apart now give a
					// scale of 1.5 around the midpoint saved at pointer-down.
					float scale = newDistance / startDistance;
					matrix.set(startMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setImageMatrix(matrix);
		return true;
	}

	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
