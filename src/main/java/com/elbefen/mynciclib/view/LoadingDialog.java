/*
 * Builds and immediately shows a dialog with no title, holding a spinner and a message on a white
 * rounded card laid out in code. The window background is made transparent so only the card's
 * rounded shape shows. The window is sized to three quarters of the width passed in.
 * getLoadingDialog hands back the shown dialog so the caller can dismiss it.
 */
package com.elbefen.mynciclib.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbefen.mynciclib.helper.DataDispose;

/**
 * 加载中对话框：转圈和提示文字，宽度为屏幕宽度的3/4，创建后即显示
 */
public class LoadingDialog {
	private Dialog dialog;

	public LoadingDialog(Context context, int dialogWidth, String message,
			boolean cancelable) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		int padding = DataDispose.dip2px(context, 16);
		layout.setPadding(padding, padding, padding, padding);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(DataDispose.dip2px(context, 6));
		layout.setBackgroundDrawable(bg);

		ProgressBar progressBar = new ProgressBar(context);
		layout.addView(progressBar, new LinearLayout.LayoutParams(
				DataDispose.dip2px(context, 36), DataDispose.dip2px(context, 36)));

		TextView text = new TextView(context);
		text.setText(message);
		text.setTextColor(Color.BLACK);
		text.setTextSize(16);
		text.setPadding(padding, 0, 0, 0);
		layout.addView(text, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		dialog = new Dialog(context);
		// This must come before setContentView, because requesting a window feature after content
		// is set throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(cancelable);
		// The back key cancels only when cancelable is true; touches outside never cancel.
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = window.getAttributes();
		// Integer arithmetic: a dialogWidth of 1080 gives 810 px, and 1081 also gives 810 (3243 /
		// 4 rounds down). Multiplying before dividing keeps the result close to three quarters.
		params.width = dialogWidth * 3 / 4;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		dialog.show();
	}

	public Dialog getLoadingDialog() {
		return dialog;
	}
}
