/*
 * ImageView that clips its drawing to a rounded rectangle with an 8 dp corner radius. The clip
 * path is rebuilt from the current size on every draw.
 */
package com.elbefen.mynciclib.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elbefen.mynciclib.helper.DataDispose;

/**
 * 圆角图片
 */
public class RoundCornerImageView extends ImageView {
	private float radius;
	private Path path = new Path();
	private RectF rect = new RectF();

	public RoundCornerImageView(Context context) {
		this(context, null);
	}

	public RoundCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = DataDispose.dip2px(context, 8);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		path.reset();
		rect.set(0, 0, getWidth(), getHeight());
		path.addRoundRect(rect, radius, radius, Path.Direction.CW);
		// The canvas state is saved before clipping and restored after the image draws, so the
		// clip does not affect anything drawn later on the same canvas.
		int save = canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
