/*
 * Shows the recording status of a voice message as a title-less, wrap-content dialog. Its public
 * methods only post codes to the inner handler, and the handler does the view work: swapping the
 * volume icon, the cancel hint image and text, or which of the load, send and cancel layouts is
 * visible. Because every update is queued, it takes effect on the handler's thread after the
 * calling code returns, in the order the calls were made. While the showcancel flag is set,
 * setStep posts nothing, so the volume icon stays as it was.
 */
package com.elbefen.medicalcenter.helper;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.medicalcenter.R;

public class VoiceCondimentDialog extends Dialog {

	private ImageView soundImg;// 音量图标
	private ImageView record_cancel_img;// 上滑取消图标
	private TextView record_cancel_txt;// 上滑取消文字
	private LinearLayout voicesendLayout = null;// 层布局
	private LinearLayout voicecancelLayout = null;// 层布局
	private LinearLayout voiceloadLayout = null;// 层布局
	private LinearLayout record_dialog = null;
	private boolean showcancel = false;// 是否显示正在上滑取消
	private boolean issend=true;
	/**
	 * Message codes read by the handler: 1 to 4 choose a volume icon, 5 and 6 the cancel hint, and
	 * 7 to 9 which of the three layouts is shown.
	 */
	private final int UPLOAD_DATA1 = 0x01;// 接受Step更改图标
	private final int UPLOAD_DATA2 = 0x02;
	private final int UPLOAD_DATA3 = 0x03;
	private final int UPLOAD_DATA4 = 0x04;
	private final int UPLOAD_DATA5 = 0x05;// 设置取消提示图标
	private final int UPLOAD_DATA6 = 0x06;
	private final int UPLOAD_DATA7 = 0x07;
	private final int UPLOAD_DATA8 = 0x08;
	private final int UPLOAD_DATA9 = 0x09;

	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that creates the
	 * dialog, and all view changes run on that thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case UPLOAD_DATA1:
				// 播音话筒图标1
				soundImg.setImageResource(R.drawable.speak1);
				break;
			case UPLOAD_DATA2:
				// 播音话筒图标2
				soundImg.setImageResource(R.drawable.speak2);
				break;
			case UPLOAD_DATA3:
				// 播音话筒图标3
				soundImg.setImageResource(R.drawable.speak3);
				break;
			case UPLOAD_DATA4:
				// 播音话筒图标无声音
				soundImg.setImageResource(R.drawable.speak0);
				break;
			case UPLOAD_DATA5:
				// 提示取消的图标
				record_cancel_img.setImageResource(R.drawable.record_not_send);
				record_cancel_txt.setText("松开后取消发送");
				break;
			case UPLOAD_DATA6:
				// 提示操作信息图标
				record_cancel_img.setImageResource(R.drawable.record_delete);
				record_cancel_txt.setText("滑到这里取消");
				break;
			
			case UPLOAD_DATA7:
				// 显示加载界面
				voiceloadLayout.setVisibility(View.VISIBLE);
				voicesendLayout.setVisibility(View.GONE);
				voicecancelLayout.setVisibility(View.GONE);
				break;
				
			case UPLOAD_DATA8:
				// 显示发送界面
				voiceloadLayout.setVisibility(View.GONE);
				voicesendLayout.setVisibility(View.VISIBLE);
				voicecancelLayout.setVisibility(View.GONE);
				break;
				
			case UPLOAD_DATA9:
				// 显示取消界面
				voiceloadLayout.setVisibility(View.GONE);
				voicesendLayout.setVisibility(View.GONE);
				voicecancelLayout.setVisibility(View.VISIBLE);
				break;
			// None of this class's methods posts a code outside 1 to 9, so this branch runs only
			// for codes sent from elsewhere.
			default:
				// 默认图标
				soundImg.setImageResource(R.drawable.speak0);
				break;
			}
		}

	};

	/**
	 * requestWindowFeature has to come before setContentView, because Android rejects feature
	 * requests once content has been added.
	 */
	public VoiceCondimentDialog(Context context, int theme) {
		super(context, theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voicedialog);
		// 实例化控件
		soundImg = (ImageView) findViewById(R.id.soundImg);
		record_cancel_img = (ImageView) findViewById(R.id.record_cancel_img);
		record_cancel_txt = (TextView) findViewById(R.id.record_cancel_txt);
		voicesendLayout= (LinearLayout) findViewById(R.id.voicesendlayout);
		voicecancelLayout= (LinearLayout) findViewById(R.id.voicecancellayout);
		voiceloadLayout= (LinearLayout) findViewById(R.id.voiceloadlayout);
		record_dialog = (LinearLayout) findViewById(R.id.record_dialog);


		// The window's attributes are WindowManager.LayoutParams, which is why the cast when
		// setting them back is valid; wrap content sizes the window to the inflated layout.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
		// The dialog starts in the send state; the load layout keeps whatever visibility the XML
		// gives it.
		showcancel=false;
		voicesendLayout.setVisibility(View.VISIBLE);
		voicecancelLayout.setVisibility(View.GONE);

	}

	// 得到继续上滑标志位
	public boolean isShowcancel() {
		return showcancel;

	}
	
	public boolean getIssend(){
		return issend;
	}
	
	public void setIssend(boolean issend){
		this.issend=issend;
	}
	

	// 设置继续上滑标志位
	public void setShowcancel(boolean showcancel) {
		this.showcancel = showcancel;
	}

	// 发送消息让下面提示框显示取消发送语音信息
	public void cancelSend() {

		// A zero delay still queues the message, so the hint changes after any messages already
		// waiting on the handler.
		handler.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
	}

	// 发送消息让下面提示框显示取消语音信息提示信息
	public void cancelShow() {

		handler.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);

	}
	
	// 返回动态提示框的宽度
	public int returnWidth(){
		
		// Returns 0 until the dialog has been shown and laid out, so callers need to wait until
		// then to get a real size.
		return record_dialog.getWidth();
		
	}
	
	// 返回动态提示框的高度
	public int returnHeight(){
		return record_dialog.getHeight();
		
	}
	
	public void ShowLoad(){
		handler.sendEmptyMessageDelayed(UPLOAD_DATA7, 0);
	}
	
	public void ShowSend(){
		handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
	}
	
	public void ShowCancel(){
		handler.sendEmptyMessageDelayed(UPLOAD_DATA9, 0);
	}

	protected void onStop() {
		this.dismiss();
	}

	public void setStep(int step) {
		// While the cancel flag is set, level updates are dropped. Example: setStep(2) posts code
		// 2 and shows speak2, while setStep(0) or setStep(7) falls to the default case, posts code
		// 4 and shows speak0.
		if (!showcancel) {
			switch (step) {

			case 1:
				handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
				break;
			case 2:
				handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
				break;
			case 3:
				handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
				break;
			case 4:
				handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
				break;
			default:
				handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
				break;
			}
		}
	}

}
