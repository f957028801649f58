/*
 * Shows a dialog that offers either share targets or a confirm/close button row, chosen by judge.
 * Every click on these views is forwarded to one listener. Views are looked up in onCreate, so the
 * public enter, progress and butview1 fields stay null until the dialog has been shown.
 */
package com.elbefen.medicalcenter.helper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elbefen.medicalcenter.R;

public class MyShareDialog extends Dialog implements View.OnClickListener{

	private Context context;
	public Button enter;
	private Button close;
	private LeaveMyDialogListener listener;
	private LinearLayout shareview;
	private LinearLayout shaweixin;
	private LinearLayout shareweixinp;
	private LinearLayout shareqq;
	private LinearLayout sharemsg;
	public LinearLayout progress;
	public LinearLayout butview1;
	private LinearLayout butview;
	int judge = 0;

	public MyShareDialog(Context context,LeaveMyDialogListener listener,int judge) {
		super(context,R.style.sharedialog);
		this.judge = judge;
		this.context = context;
		this.listener = listener;
	}
	/**
	 * Without a listener, clicks on every item are ignored.
	 */
	public MyShareDialog(Context context,int judge) {
		super(context,R.style.sharedialog);
		this.judge = judge;
		this.context = context;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.my_share_dialog);
		
		shareview = (LinearLayout)findViewById(R.id.shareview);
		shaweixin = (LinearLayout)findViewById(R.id.sharebut_weixin);
		shareweixinp = (LinearLayout)findViewById(R.id.sharebut_weixinpyq);
		shareqq = (LinearLayout)findViewById(R.id.sharebut_QQ);
		sharemsg = (LinearLayout)findViewById(R.id.sharebut_msg);
		shaweixin.setOnClickListener(this);
		shareweixinp.setOnClickListener(this);
		shareqq.setOnClickListener(this);
		sharemsg.setOnClickListener(this);
		
		
		butview = (LinearLayout)findViewById(R.id.buttonview);
		enter = (Button)findViewById(R.id.yes);
		close = (Button)findViewById(R.id.close);
		enter.setOnClickListener(this);
		// Starts unclickable (after its listener, which makes it clickable). It is public, along
		// with progress and butview1, so the caller can enable it and switch views.
		enter.setClickable(false);
		close.setOnClickListener(this);
		progress = (LinearLayout)findViewById(R.id.progress);
		butview1 = (LinearLayout)findViewById(R.id.butview1);
		
		// A judge of 0 shows only the share targets; any other value shows only the button row.
		if(judge == 0){
			butview.setVisibility(View.GONE);
		}else{
			shareview.setVisibility(View.GONE);
			
		}

	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onClick(v);
		}
	}
	/**
	 * Receives the clicked share target, enter button or close button.
	 */
	public interface LeaveMyDialogListener {  
		public void onClick(View v);  
	}

}
