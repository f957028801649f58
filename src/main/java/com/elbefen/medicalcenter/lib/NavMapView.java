/*
 * Draws a highlight for the pressed region of a map made of same-sized overlay bitmaps, and
 * reports taps by index. setBitmaps sizes everything from the first bitmap, scaled so its height
 * is 4/5 of the screen height. which() converts a touch to bitmap pixels and returns the first
 * bitmap with a non-zero pixel there. A press records that index and onDraw paints only that
 * bitmap. A release over the same index calls the listener, and then the highlight clears.
 */
package com.elbefen.medicalcenter.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.elbefen.medicalcenter.utils.ScreenUtils;

public class NavMapView extends View
{

    /** 一组可点击的图片 */
    private Bitmap[] mBitmaps;
    /**
     * 按屏幕高度缩放图片的矩阵
     */
    Matrix matrix;
    /**
     * 放大的倍数，如果是1表示不放大
     */
    private float scale = 1f;

    /**
     * 原始的图片大小
     */
    private int imgwidth = 0;
    /**
     * Taken from the first bitmap, and which() bounds-checks every bitmap against them, so all
     * entries are expected to have this size.
     */
    private int imgheight = 0;

    /**
     *  判断点击的是哪张图片,记录点击的图片序号,如果值为-1表示点击非图片处,
     *  值为0表示点击的是第0张图片,以此类推
     */
    int clickItem = -1;

    private Context context;
    public NavMapView(Context context)
    {
        super(context);
        this.context = context;
    }

    public NavMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public final void setBitmaps(Bitmap[] bitmap)
    {
        this.mBitmaps = bitmap;
        if(bitmap!=null && bitmap.length>0)
        {
            imgwidth = bitmap[0].getWidth();
            imgheight = bitmap[0].getHeight();
            // Example: a 2000-pixel-high screen gives fh = 1600, and an 800-pixel-high bitmap
            // gives scale 2. A null or empty array keeps the previous scale, which starts at 1.
            float fh = ScreenUtils.getScreenHeight(context)*4/5f;
            scale = fh/bitmap[0].getHeight();
        }
        matrix = new Matrix();
        matrix.postScale(scale,scale);
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Only the pressed bitmap is drawn; while nothing is pressed the view paints nothing of
        // its own.
        if(mBitmaps!=null && clickItem!=-1)
            canvas.drawBitmap(mBitmaps[clickItem], matrix, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            clickItem = which(event.getX(), event.getY());
            if (clickItem != -1)
                this.invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL)
        {
            int c = which(event.getX(), event.getY());
            // A click fires only when release lands on the same bitmap as the press. CANCEL only
            // clears the press, and nothing fires while no listener is set.
            if (event.getAction() == MotionEvent.ACTION_UP && c == clickItem && clickItem != -1
                    && clickBitmapListener != null)
            {
                clickBitmapListener.ClickBitmap(c);
            }
            clickItem = -1;
            this.invalidate();
        }
        // Always returning true consumes the DOWN, so the later MOVE, UP and CANCEL events come to
        // this view.
        return true;
    }

    /**
     * 确定点击的是哪一张图片
     */
    public int which(float x, float y)
    {
        // Converts view coordinates to bitmap pixels. Example: with scale 2, a touch at (300, 500)
        // tests pixel (150, 250).
        x = x / scale;
        y = y / scale;
        if (mBitmaps != null)
        {
            for (int i = 0; i < mBitmaps.length; i++)
            {
                // The bounds test is the same for every index, so a touch outside the image
                // returns -1 on the first pass.
                if(x >=0 && y >=0 && x < imgwidth && y < imgheight)
                {
                    Bitmap mBitmap = mBitmaps[i];
                    Log.e("tag","x="+x+" y="+y);
                    // A hit is any non-zero packed ARGB value. The loop returns the first match,
                    // so earlier bitmaps win where regions overlap.
                    if (mBitmap.getPixel((int) x, (int) y) != 0)//Alpha!=0
                    {
                        return i;
                    }
                }else
                {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * @param clickBitmapListener
     *            the clickBitmapListener to set
     */
    public final void setOnClickBitmapListener(
            OnClickBitmapListener clickBitmapListener)
    {
        this.clickBitmapListener = clickBitmapListener;
    }

    /**
     * 图片点击事件回调
     */
    public interface OnClickBitmapListener
    {
        public void ClickBitmap(int position);
    }

    /**
     * Stays null until set, and onTouchEvent checks for null before calling it.
     */
    private OnClickBitmapListener clickBitmapListener;

}
