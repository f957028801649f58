/*
 * Third registration step: the user enters a password and repeats it. Both fields start from
 * static strings in RegisterPage1Activity and are written back there when the user leaves by the
 * back key or the title back button, so the typed text returns on the next visit. The submit
 * button is enabled only while both fields are non-empty. Submitting opens RegisterPage4Activity
 * when the two entries are equal and shows a toast otherwise. A broadcast with the shared
 * registration action finishes the screen; its receiver is registered in addListener and
 * unregistered in onDestroy.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.R;

/**
 * 注册流程第三步，设置密码
 */
public class RegisterPage3Activity extends Activity implements View.OnClickListener{

	private Context context = null;
	
	
	private EditText password;
	private EditText repassword;
	private Button registerbtn;
	public View mainView = null;
	public View titleView = null;
	public View headLeft = null;
	private View headRight = null;
	private TextView titleTextView = null;
	//清除输入框
	private Button password_clear;
	private Button repassword_clear;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//输入法默认不弹出
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); 	// 设置无标题栏
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_registerpage3);
		
		context = this;
		
		getViewId();
		
		addListener();
	}

	
	/**
	 * Works out the initial widget state from the stored strings, because the text watchers are
	 * not attached yet.
	 */
	private void getViewId() {
		password = (EditText) findViewById(R.id.password);
		repassword = (EditText) findViewById(R.id.repassword);
		registerbtn = (Button) findViewById(R.id.registerbtn);
		
		password_clear = (Button) findViewById(R.id.password_clear);
		repassword_clear = (Button) findViewById(R.id.repassword_clear);
		mainView = findViewById(R.id.mainView);
		titleView = mainView.findViewById(R.id.titlelayout);
		headLeft = titleView.findViewById(R.id.headLeft);
		titleTextView = (TextView) titleView.findViewById(R.id.titletext);
		headRight = titleView.findViewById(R.id.headRight);
		
		// Requires RegisterPage1Activity.passwordstr and repasswordstr to be non-null; a null
		// value would throw here.
		if (RegisterPage1Activity.passwordstr.length()>0) {
			password_clear.setVisibility(View.VISIBLE);
		}
		else {
			password_clear.setVisibility(View.INVISIBLE);
		}
		
		if (RegisterPage1Activity.repasswordstr.length()>0) {
			repassword_clear.setVisibility(View.VISIBLE);
		}
		else {
			repassword_clear.setVisibility(View.INVISIBLE);
		}
		
		//设置按钮事件。只有输入框有值的时候按钮才能执行
		if (RegisterPage1Activity.passwordstr.length()>0 && RegisterPage1Activity.repasswordstr.toString().length()>0) {
			registerbtn.setEnabled(true);
			registerbtn.setTextColor(Color.parseColor("#ffffff"));
			registerbtn.setBackgroundResource(R.drawable.blue_btn);
		}
		else {
			registerbtn.setEnabled(false);
			registerbtn.setTextColor(Color.parseColor("#dfdfdf"));
			registerbtn.setBackgroundResource(R.drawable.blue_unable);
		}
		
		// These setText calls run before addListener attaches the watchers, so they do not fire
		// them; the button state set above stays as it is.
		password.setText(RegisterPage1Activity.passwordstr);
		repassword.setText(RegisterPage1Activity.repasswordstr);
	}

	
	private void addListener() {
		registerbtn.setOnClickListener(this);
		headLeft.setOnClickListener(this);
		password_clear.setOnClickListener(this);
		repassword_clear.setOnClickListener(this);
		password.addTextChangedListener(pwatcher);
		repassword.addTextChangedListener(rpwatcher);
		
		((Button)headRight).setVisibility(View.INVISIBLE);
		titleTextView.setText("注册");
		
		//注册广播，收到后关闭本页
		receiver = new MyReceiver();
		//实例化过滤器并设置要过滤的广播  
		IntentFilter intentFilter = new IntentFilter();
		// Same action as in RegisterPage2Activity, so one broadcast closes both registration
		// pages.
		intentFilter.addAction("com.elbefen.medicalcenter.registerpage");
		//注册广播  
		this.registerReceiver(receiver, intentFilter);

	}
	    
    MyReceiver receiver;
    @Override
    protected void onDestroy() {
    	// 注销广播接收者 
        this.unregisterReceiver(receiver);
        
    	super.onDestroy();
    }


	//广播接收者
    private class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("tag", "收到广播 " + intent.getAction());
			if (intent.getAction().equals("com.elbefen.medicalcenter.registerpage")) {
				RegisterPage3Activity.this.finish();
			}
		}
    }

	/**
	 * Watches the first field. The enable check reads both EditTexts directly, because s covers
	 * only the field being edited.
	 */
	private TextWatcher pwatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
			try {
				// 显示或隐藏清除按钮
				if (s.toString().length() > 0) {
					password_clear.setVisibility(View.VISIBLE);
				} else {
					password_clear.setVisibility(View.INVISIBLE);
				}

				// 设置按钮事件。只有输入框有值的时候按钮才能执行
				if (password.getText().toString().length() > 0 && repassword.getText().toString().length() > 0) {
					registerbtn.setEnabled(true);
					registerbtn.setTextColor(Color.parseColor("#ffffff"));
					registerbtn.setBackgroundResource(R.drawable.blue_btn);
				} else {
					registerbtn.setEnabled(false);
					registerbtn.setTextColor(Color.parseColor("#dfdfdf"));
					registerbtn.setBackgroundResource(R.drawable.blue_unable);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while updating the widgets closes the screen.
				finish();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

/**
 * Same as pwatcher, but it toggles the confirmation field's clear button.
 */
private TextWatcher rpwatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
			try {
				// 显示或隐藏清除按钮
				if (s.toString().length() > 0) {
					repassword_clear.setVisibility(View.VISIBLE);
				} else {
					repassword_clear.setVisibility(View.INVISIBLE);
				}

				// 设置按钮事件。只有输入框有值的时候按钮才能执行
				if (password.getText().toString().length() > 0 && repassword.getText().toString().length() > 0) {
					registerbtn.setEnabled(true);
					registerbtn.setTextColor(Color.parseColor("#ffffff"));
					registerbtn.setBackgroundResource(R.drawable.blue_btn);
				} else {
					registerbtn.setEnabled(false);
					registerbtn.setTextColor(Color.parseColor("#dfdfdf"));
					registerbtn.setBackgroundResource(R.drawable.blue_unable);
				}
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	
	//执行注册
	private void registerFunction(){
		// The values are saved before validation, so they survive a return to this page even when
		// the check fails.
		RegisterPage1Activity.passwordstr = password.getText().toString();
		RegisterPage1Activity.repasswordstr = repassword.getText().toString();
		if (RegisterPage1Activity.passwordstr.length()>0 && RegisterPage1Activity.repasswordstr.length()>0) {
			//如果填写的密码一致，就可以进入下一步了
			if (RegisterPage1Activity.passwordstr.equals(RegisterPage1Activity.repasswordstr)) {
				Intent intent = new Intent();
				intent.setClass(this, RegisterPage4Activity.class);
				// This page stays on the back stack under RegisterPage4Activity; the registration
				// broadcast can close it.
				startActivity(intent);
			}
			else {
				Toast.makeText(context, "密码填写不一致，请重新填写", Toast.LENGTH_SHORT).show();
			}
		}
		else {
			Toast.makeText(context, "请填写密码", Toast.LENGTH_SHORT).show();
		}
	}

	// 监听返回键事件，保存已填写的密码后关闭
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key saves both fields before finishing, as the title back button does; other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			RegisterPage1Activity.passwordstr = password.getText().toString();
			RegisterPage1Activity.repasswordstr = repassword.getText().toString();
			finish();
			// Returning true consumes the key, so the default back handling does not also run.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headLeft:
			// Saves both entries so that getViewId restores them the next time this page opens.
			RegisterPage1Activity.passwordstr = password.getText().toString();
			RegisterPage1Activity.repasswordstr = repassword.getText().toString();
			finish();
			break;
		case R.id.registerbtn:
			registerFunction();
			break;
		case R.id.password_clear:
			password.setText("");
			break;
		case R.id.repassword_clear:
			repassword.setText("");
			break;
		default:
			break;
		}
		
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();    
		Configuration config=new Configuration();    
		config.setToDefaults();    
		res.updateConfiguration(config,res.getDisplayMetrics() );    
		return res;
	}
}
