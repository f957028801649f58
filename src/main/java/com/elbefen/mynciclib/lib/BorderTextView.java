/*
 * TextView that draws a rectangular outline over its own drawing, in its current text color and
 * with a 2-pixel stroke.
 */
package com.elbefen.mynciclib.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带边框的TextView（边框颜色同文字颜色）
 */
public class BorderTextView extends TextView {
	private Paint paint = new Paint();

	public BorderTextView(Context context) {
		this(context, null);
	}

	public BorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(getCurrentTextColor());
		// The color is read on every draw so the outline follows text color changes. The 1-pixel
		// inset keeps the 2-pixel stroke, which is centered on the rectangle's edge, inside the
		// view.
		canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
	}
}
