/*
 * Custom modal dialog whose layout is picked by color and whose visible parts are picked by style.
 * The constructor sets the content view, looks up every child view, shows the parts the chosen
 * style needs, and wires both buttons to onClick. onClick forwards the pressed view and the input
 * text to the BaseDialogListener and then dismisses. onStart plays an entry animation on the
 * window's content frame, and the exit animations are prepared alongside.
 */
package com.elbefen.mynciclib.lib;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbefen.mynciclib.R;
import com.elbefen.mynciclib.helper.DataDispose;

public class BaseDialog extends Dialog implements View.OnClickListener {

	/**
	 * The window's android.R.id.content frame, which is the target of the entry and exit
	 * animations.
	 */
	public View mDialogView;
	public AnimationSet mModalInAnim;
	public AnimationSet mModalOutAnim;
	public Animation mOverlayOutAnim;

	public LinearLayout buttonlayout, dialogcontentlayout;
	public LinearLayout progresslayout;
	public TextView content, progresstextcontent;
	public EditText intput_et;
	/**
	 * When this is null, init hides the button row whatever the style.
	 */
	BaseDialogListener cdListener;
	public Context context;
	public TextView dtv;
	public ImageView titleline;
	public int dialogStyle = 0;
	public int dialoglayColor = 0;

	// 默认样式的参数
	public static final int DIALOG_BASE = 0x0;
	// 进度条
	public static final int DIALOG_PROGRESSBAR = 0x1;

	// 文字和进度条
	public static final int DIALOG_PROGRESS = 0x2;
	// 自定义输入框
	public static final int DIALOG_INPUT = 0x3;

	public static final int DIALOG_COLOR_BLUE = 0x0;
	public static final int DIALOG_COLOR_RED = 0x1;
	public static final int DIALOG_SELF_DEFINE = 10;
	public TextView dialogtitle = null;
	public Button dialogsure = null, dialogcancel = null;
	public ProgressBar progressBar = null;

	/**
	 * 初始化对话框
	 * 
	 * @param context
	 * @param DIALOG_STYLE
	 *            对话框的样式
	 * @param dialoglayoutColor
	 *            对话框的颜色
	 * @param listener
	 *            事件监听
	 */
	public BaseDialog(Context context, int DIALOG_STYLE, int dialoglayoutColor,
			BaseDialogListener listener) {
		super(context, R.style.alert_dialog);
		this.context = context;
		dialogStyle = DIALOG_STYLE;
		dialoglayColor = dialoglayoutColor;
		cdListener = listener;
		// Only DIALOG_COLOR_BLUE and DIALOG_COLOR_RED select a layout here.
		if (DIALOG_COLOR_BLUE == dialoglayoutColor) {
			setContentView(R.layout.basedialoglayout);
		} else if (DIALOG_COLOR_RED == dialoglayoutColor) {
			setContentView(R.layout.d41112_basedialoglayout);
		}
		// The views must be looked up first, because init and addListener use the fields filled in
		// here.
		findViewId();
		init();
		addListener();
	}

	public BaseDialog(Context context, int dialog_style,
			BaseDialogListener listener) {
		super(context, R.style.alert_dialog);
		this.context = context;
		dialogStyle = dialog_style;
		cdListener = listener;
		// This constructor always uses the blue layout, and dialoglayColor stays 0.
		setContentView(R.layout.basedialoglayout);
		findViewId();
		init();
		addListener();
	}

	private void findViewId() {
		dialogtitle = (TextView) findViewById(R.id.dialogtitle);
		titleline = (ImageView) findViewById(R.id.titleline);
		content = (TextView) findViewById(R.id.dialogcontent);
		intput_et = (EditText) findViewById(R.id.intput_et);
		dialogsure = (Button) findViewById(R.id.dialogsure);
		dtv = (TextView) findViewById(R.id.dtv);
		dialogcancel = (Button) findViewById(R.id.dialogcancel);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progresslayout = (LinearLayout) findViewById(R.id.progresslayout);
		buttonlayout = (LinearLayout) findViewById(R.id.buttonlayout);
		progresstextcontent = (TextView) findViewById(R.id.progresstextcontent);
		dialogcontentlayout = (LinearLayout) findViewById(R.id.dialogcontentlayout);
	}

	// 初始化
	private void init() {
		// Each style makes visible only the parts it uses; for example, DIALOG_PROGRESS shows the
		// progress row but not the button row.
		switch (dialogStyle) {
		case DIALOG_BASE:// 基本格式
			content.setVisibility(View.VISIBLE);
			buttonlayout.setVisibility(View.VISIBLE);
			break;
		case DIALOG_PROGRESSBAR:// 进度条
			progressBar.setVisibility(View.VISIBLE);
			buttonlayout.setVisibility(View.VISIBLE);
			break;
		case DIALOG_PROGRESS:// 显示文字和进度条
			progresslayout.setVisibility(View.VISIBLE);
			break;

		case DIALOG_INPUT:// 输入框
			intput_et.setVisibility(View.VISIBLE);
			buttonlayout.setVisibility(View.VISIBLE);
			break;

		case DIALOG_SELF_DEFINE:// 显示自定义View
			dialogcontentlayout.setVisibility(View.VISIBLE);
			buttonlayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

		if (cdListener == null) {
			buttonlayout.setVisibility(View.GONE);
		}
		// 窗口大小随内容自适应
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		mDialogView = getWindow().getDecorView().findViewById(
				android.R.id.content);
		getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
		// Loaded here and played each time onStart runs.
		mModalInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(
				getContext(), R.anim.modal_in);
	}

	public void setTitleLeft() {
		// Replaces the title's centering with vertical-only gravity and pads it 30dp from the left
		// and 15dp from the top, converted through DataDispose.dip2px.
		dialogtitle.setGravity(Gravity.CENTER_VERTICAL);
		dialogtitle.setPadding(DataDispose.dip2px(context, 30),
				DataDispose.dip2px(context, 15), 0, 0);
		titleline.setVisibility(View.VISIBLE);
	}

	// 添加按钮的事件监听
	public void addListener() {
		// Both buttons route to this dialog's onClick, which then calls the listener.
		dialogsure.setOnClickListener(this);
		dialogcancel.setOnClickListener(this);
		mModalOutAnim = (AnimationSet) OptAnimationLoader.loadAnimation(
				getContext(), R.anim.modal_out);
		mModalOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the content, then posts Dialog's own dismiss so that it runs after this
				// animation callback has returned.
				mDialogView.setVisibility(View.GONE);
				mDialogView.post(new Runnable() {
					@Override
					public void run() {
						BaseDialog.super.dismiss();
					}
				});
			}
		});
		mOverlayOutAnim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				WindowManager.LayoutParams wlp = getWindow().getAttributes();
				// The window fades from opaque to clear; for example, at interpolatedTime 0.25 the
				// alpha is 0.75.
				wlp.alpha = 1 - interpolatedTime;
				getWindow().setAttributes(wlp);
			}
		};
		// The fade runs for 120 ms.
		mOverlayOutAnim.setDuration(120);
	}

	public void setTitleText(String titleText) {
		dialogtitle.setText(titleText);
	}

	public void setEditTextHint(String hinttext) {
		intput_et.setHint(hinttext);
	}

	public void setProgressText(String progressStr) {
		progresstextcontent.setText(progressStr);
	}

	public void setContentText(String contentText) {
		content.setText(contentText);
	}

	public void setSelfDefineView(View view) {
		// Each call appends another child; init shows this container only for DIALOG_SELF_DEFINE.
		dialogcontentlayout.addView(view);
	}

	public void setAllTextSize(int size) {
		// The int overload of setTextSize uses sp units; the progress text and the input field
		// keep their own sizes.
		dialogtitle.setTextSize(size);
		content.setTextSize(size);
		dialogsure.setTextSize(size);
		dialogcancel.setTextSize(size);
	}

	public void setButtonText(String sureStr, String cancelStr) {
		// Shows the button row even when init hid it for a null listener.
		buttonlayout.setVisibility(View.VISIBLE);
		if (null != sureStr && !sureStr.isEmpty()) {
			dialogsure.setText(sureStr);
		} else {
			// A null or empty label hides that button and also hides dtv.
			dtv.setVisibility(View.GONE);
			dialogsure.setVisibility(View.GONE);
		}
		if (null != cancelStr && !cancelStr.isEmpty()) {
			dialogcancel.setText(cancelStr);
		} else {
			dtv.setVisibility(View.GONE);
			dialogcancel.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置按钮是否显示
	 * 
	 * @param Visibility
	 *            0是显示 8 是不显示
	 */
	public void setButtonLayoutVisibility(int Visibility) {
		buttonlayout.setVisibility(Visibility);
	}

	/**
	 * 设置显示的进度
	 * 
	 * @param value
	 *            0-100
	 */
	public void setProgressValue(int value) {
		progressBar.setProgress(value);
	}

	protected void onStart() {
		// The entry animation starts before Dialog's own onStart runs.
		mDialogView.startAnimation(mModalInAnim);
		super.onStart();
	}

	public void onStop() {
		// A stopped dialog is always dismissed.
		dismiss();
	}

	public void onClick(View v) {
		if (cdListener != null)
			cdListener.OnClick(v, intput_et.getText().toString());
		dismiss();
	}
}
