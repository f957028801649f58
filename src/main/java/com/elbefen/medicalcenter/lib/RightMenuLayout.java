/*
 * Hosts a right-side menu that slides in and out by animating the right margin of its second child
 * view. scrollToRightMenu flips the visible flag, swaps the toggle button's background, and starts
 * a RightMenuScrollTask that steps the margin between -slideWidth (hidden) and 0 (shown). The task
 * posts each step back to the UI thread, which writes it into the shared rightMenuLayoutParams.
 * setSlideWidthdp and setClickButton must be called before the first toggle, because slideWidth
 * starts at 0 and clickBtn starts null. While the menu is open, a touch left of it closes the
 * menu.
 */
package com.elbefen.medicalcenter.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.elbefen.medicalcenter.R;
import com.elbefen.mynciclib.helper.DataDispose;

public class RightMenuLayout extends RelativeLayout {

    private boolean isMenuVisible;
    private int screenWidth;
    public View rightMenuLayout;
    public LayoutParams rightMenuLayoutParams;

    private Context context;
    /**
     * Menu width in pixels, converted from slideWidthdp. It stays 0 until setSlideWidthdp runs,
     * and at 0 the slide finishes in a single step.
     */
    private int slideWidth;
    Button clickBtn;
    public static int slideWidthdp = 60;

    public RightMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
        rightMenuLayout=findViewById(R.id.right_menu);
        isMenuVisible = false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Child index 1 is taken as the menu, so the layout needs at least two children. Its
        // params object is reused by the scroll task on every step.
        rightMenuLayout = getChildAt(1);
        rightMenuLayoutParams = (LayoutParams) rightMenuLayout.getLayoutParams();
    }

    public void setSlideWidthdp(int slideWidthdp) {
        this.slideWidthdp = slideWidthdp;
        this.slideWidth = DataDispose.dip2px(context, this.slideWidthdp);
    }

    public void setClickButton(Button btn){
        clickBtn = btn;
    }

    /**
     * 展开或收起右边菜单
     */
    public void scrollToRightMenu() {
        // Before the flag flips, the button is given the background for the state being entered:
        // menuclick_p when opening and menuclick_n when closing.
        if(isMenuVisible){
            clickBtn.setBackgroundResource(R.drawable.menuclick_n);
        } else {
            clickBtn.setBackgroundResource(R.drawable.menuclick_p);
        }
        if (isMenuVisible) {
            isMenuVisible = false;
            // The sign of the speed picks the direction: positive opens the menu towards margin 0,
            // negative hides it towards -slideWidth.
            new RightMenuScrollTask().execute(-5);
        } else  {
            isMenuVisible = true;
            new RightMenuScrollTask().execute(5);
        }
    }

    /**
     * 右边菜单是否可见
     *
     * @return
     */
    public boolean isRightLayoutVisible() {
        return isMenuVisible;
    }

    public View getRightMenuLayout() {
        return rightMenuLayout;
    }


    public void setRightMenu(View view){
        ((RelativeLayout)rightMenuLayout).addView(view);
    }
    class RightMenuScrollTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... speed) {
            int rightLayoutParamsmargin;
            // 根据传入的速度来滚动界面，当滚动到达左边界或右边界时，跳出循环。
            if (speed[0] > 0) {
                // Worked example with slideWidth 120 and speed 5: the margin goes -115, -110 … 0,
                // for 24 published steps. The next step reaches 5, which exceeds 0 and is clamped
                // to 0, ending the loop.
                rightLayoutParamsmargin = -slideWidth;
                while (true) {
                    rightLayoutParamsmargin += speed[0];
                    if (rightLayoutParamsmargin > 0) {
                        rightLayoutParamsmargin = 0;
                        break;
                    }
                    publishProgress(rightLayoutParamsmargin);
                    // 为了要有滚动效果产生，每次循环使线程睡眠5毫秒，这样肉眼才能够看到滚动动画。
                    sleep(5);
                }
            } else {
                rightLayoutParamsmargin = 0 ;
                while (true) {
                    rightLayoutParamsmargin += speed[0];
                    // Closing mirrors opening. From 0 the margin goes -5 … -120, all published,
                    // and -125 is clamped back to -slideWidth.
                    if (rightLayoutParamsmargin < -slideWidth) {
                        rightLayoutParamsmargin = -slideWidth;
                        break;
                    }
                    publishProgress(rightLayoutParamsmargin);
                    // 为了要有滚动效果产生，每次循环使线程睡眠5毫秒，这样肉眼才能够看到滚动动画。
                    sleep(5);
                }
            }
            return rightLayoutParamsmargin;
        }

        @Override
        protected void onProgressUpdate(Integer... rightMargin) {
            rightMenuLayoutParams.rightMargin = rightMargin[0];
            rightMenuLayout.setLayoutParams(rightMenuLayoutParams);
        }

        @Override
        protected void onPostExecute(Integer rightMargin) {
            // Re-applies the clamped end value, so the menu lands exactly at 0 or at -slideWidth.
            rightMenuLayoutParams.rightMargin = rightMargin;
            rightMenuLayout.setLayoutParams(rightMenuLayoutParams);
        }

    }
    /**
     * 使当前线程睡眠指定的毫秒数。
     *
     * @param millis
     * 指定当前线程睡眠多久，以毫秒为单位
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean isIntercept = false;
        // 菜单展开时点击菜单以外的区域则收起菜单
        if (isMenuVisible&&event.getX()<(screenWidth-slideWidth)) {
            scrollToRightMenu();
            isIntercept = true;
        }
        return isIntercept;
    }
}
