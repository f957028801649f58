/*
 * Second registration step: the user enters the SMS code, which is checked against the server. The
 * phone number is read from static fields of RegisterPage1Activity, and the typed code is written
 * back into one of them. The request is sent over a socket as a JSON array. A reply starting with
 * "+" opens RegisterPage3Activity, and one starting with "-" shows its message. A 60-second
 * countdown keeps the resend button disabled: the timer thread lowers timecount and the
 * main-thread handler redraws the button. A broadcast with the shared registration action closes
 * the screen. The receiver is registered in addListener and unregistered in onDestroy, so
 * addListener must run once per creation.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.lib.BaseDialog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

/**
 * 注册流程第二步，填写短信验证码
 */
public class RegisterPage2Activity extends Activity implements View.OnClickListener{

	/**
	 * Set to this in onCreate; the dialogs and toasts raised from the async callbacks use it.
	 */
	private Context context = null;
	
	private BaseDialog progressDialog;// 进度条
	
	private EditText auth_code;
	private Button registerbtn;
	public View mainView = null;
	public View titleView = null;
	public View headLeft = null;
	private View rightView = null;
	private TextView titleTextView = null;
	public static int sex = 1;//性别
	
	//清除输入框
	private Button telephone_clear;
	
	
	private Button reget_auth_code;//重新获取验证码
	//60秒倒计时
	Timer timer = null;
	/**
	 * Seconds left in the countdown. The timer thread writes it and the main thread reads it;
	 * getAuthFunction sets it back to 60.
	 */
	int timecount = 60;
	/**
	 * Runs on the Timer's background thread, so it only changes the counter and posts a message.
	 * The button itself is updated in handler on the main thread. Starting from 60 with one tick
	 * per second, the 60th tick leaves timecount at 0, cancels the timer and still sends one last
	 * message. A TimerTask runs on one timer only, so each countdown takes a new one.
	 */
	TimerTask task = newCountdownTask();

	private TimerTask newCountdownTask() {
		return new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();     
				message.what = 1;     
				timecount--;
				if (timecount<=0) {
					// Cancels whatever Timer the field holds when the tick runs, which is the one
					// created last by addListener or getAuthFunction.
					timer.cancel();
				}
				handler.sendMessage(message);
			}
		};
	}
	/**
	 * Built while the activity is constructed on the main thread, so messages are handled there.
	 * Example: a tick leaving timecount at 59 shows "59 秒后重发"; one leaving it at 0 re-enables the
	 * button as "重新发送".
	 */
	Handler handler = new Handler() {     
	    @Override     
	    public void handleMessage(Message msg) {     
	        super.handleMessage(msg);     
	        switch (msg.what) {     
	        case 1:     
	        	if (timecount>0) {
					reget_auth_code.setEnabled(false);
					reget_auth_code.setText(timecount + " 秒后重发");
				}else {
					reget_auth_code.setEnabled(true);
					reget_auth_code.setText("重新发送");
				}
	            break;     
	        }     
	    }     
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//输入法默认不弹出
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// requestWindowFeature has to come before setContentView, otherwise Android throws when
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 	// 设置无标题栏
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_registerpage2);
		
		context = this;
		
		// Must run before addListener, because the listeners attach to the views found here.
		getViewId();
		
		addListener();
	}

	
	private void getViewId() {
		auth_code = (EditText) findViewById(R.id.auth_code);
		registerbtn = (Button) findViewById(R.id.registerbtn);
		reget_auth_code = (Button) findViewById(R.id.reget_auth_code);
		
		telephone_clear = (Button) findViewById(R.id.telephone_clear);
		mainView = findViewById(R.id.mainView);
		// The title widgets are looked up inside the included title layout, not the whole window.
		titleView = mainView.findViewById(R.id.titlelayout);
		headLeft = titleView.findViewById(R.id.headLeft);
		titleTextView = (TextView) titleView.findViewById(R.id.titletext);
		rightView = titleView.findViewById(R.id.headRight);
		
		// The submit button starts disabled and stays so until the watcher sees more than 3
		// characters.
		registerbtn.setEnabled(false);
		registerbtn.setTextColor(Color.parseColor("#dfdfdf"));
		registerbtn.setBackgroundResource(R.drawable.blue_unable);
	}

	
	private void addListener() {
		registerbtn.setOnClickListener(this);
		headLeft.setOnClickListener(this);
		telephone_clear.setOnClickListener(this);
		reget_auth_code.setOnClickListener(this);
		auth_code.addTextChangedListener(watcher);
		
		((Button)rightView).setVisibility(View.INVISIBLE);
		titleTextView.setText("注册");
		
		//注册广播，收到后关闭本页
		receiver = new MyReceiver();
		//实例化过滤器并设置要过滤的广播  
		IntentFilter intentFilter = new IntentFilter();
		// RegisterPage3Activity listens for the same action, so one broadcast closes both steps.
		intentFilter.addAction("com.elbefen.medicalcenter.registerpage");
		//注册广播  
		this.registerReceiver(receiver, intentFilter);
		
		//设置倒计时60秒
		reget_auth_code.setEnabled(false);
		reget_auth_code.setText("60 秒后重发");
		// The timer runs as a daemon. Its first tick comes after 1000 ms and then one every 1000
		// ms, which matches the initial "60 秒后重发" label.
		timer = new Timer(true);
		timer.schedule(task,  1000, 1000);

	}
	    
    MyReceiver receiver;
    @Override
    protected void onDestroy() {
    	// 注销广播接收者 
        this.unregisterReceiver(receiver);
        // Stops further ticks so that no messages are posted for a destroyed screen.
        if (timer != null) {
        	timer.cancel();
        }
        
    	super.onDestroy();
    }


	//广播接收者
    private class MyReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("tag", "收到广播 " + intent.getAction());
			if (intent.getAction().equals("com.elbefen.medicalcenter.registerpage")) {
				RegisterPage2Activity.this.finish();
			}
		}
    }
    
	//输入文字变化事件监听，检测用户输入的内容是否合法
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			try {
				//显示或隐藏清除按钮
				if (s.toString().length()>0) {
					telephone_clear.setVisibility(View.VISIBLE);
				}
				else {
					telephone_clear.setVisibility(View.INVISIBLE);
				}

				//设置按钮事件。只有输入超过3位时按钮才能执行
				if (s.toString().length()>3) {
					registerbtn.setEnabled(true);
					registerbtn.setTextColor(Color.parseColor("#ffffff"));
					registerbtn.setBackgroundResource(R.drawable.blue_btn);
				}
				else {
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
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	//校验验证码
	private void registerFunction(){
		// The code is stored before the length check, so an empty entry also overwrites the shared
		// field.
		RegisterPage1Activity.auth_codestr = auth_code.getText().toString();

        if (auth_code.length()>0) {
        	// 进度条
			progressDialog = new BaseDialog(context, BaseDialog.DIALOG_PROGRESS, null);
			progressDialog.setProgressText("正在获取中,请稍后...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// doInBackground runs off the main thread; onPostExecute runs back on the main thread,
			// where the dialog is dismissed.
			new GetDataTask().execute();
		}
		else {
			Toast.makeText(context, "请填写必要信息", Toast.LENGTH_SHORT).show();
		}
	}
	
	//异步处理方法
	private class GetDataTask extends AsyncTask<Void, Void, List<String>> {

		/**
		 * Holds the raw server reply. It stays "" if the socket call throws, and then
		 * onPostExecute only dismisses the dialog.
		 */
		String resultStr="";
		
		@Override
		protected  List<String> doInBackground(Void... params) {
			
			try{
				JSONArray jdata = new JSONArray();
				// The payload is a JSON array string of the form ["register_checksmscode", phone,
				// code].
				jdata.put("register_checksmscode");//执行动作名称
				jdata.put(RegisterPage1Activity.telephonestr);
				jdata.put(RegisterPage1Activity.auth_codestr);
				
				String ipstr = ApplicationApp.ipAdd;
				int port = ApplicationApp.port;
				resultStr = ElbefenSocket.mySocket(ipstr, port, jdata.toString(), 30000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
			// The return value is not used; onPostExecute reads the outcome from resultStr.
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {

			try {
				// A non-empty reply that starts with neither "+" nor "-" only closes the dialog.
				if (resultStr.length()>0) {
					if (resultStr.startsWith("+")) {
						Intent intent = new Intent();
						intent.setClass(context, RegisterPage3Activity.class);
						startActivity(intent);
					}
					//服务器返回错误代码
					else if (resultStr.startsWith("-")) {
						// substring(1) drops the leading "-"; for example "-code wrong" is shown
						// as "code wrong".
						Toast.makeText(context, resultStr.substring(1), Toast.LENGTH_SHORT).show();
					}
				}
				progressDialog.dismiss();
			} catch (Exception e) {
				//获取数据失败
				try {
					progressDialog.dismiss();
				} catch (Exception e2) {
				}
				ApplicationApp.toastShow("操作失败,请重试");
			}
			super.onPostExecute(result);
		}
	}

	//重新获取验证码
	private void getAuthFunction(){
		//重新开始60秒倒计时
		timecount = 60;
		reget_auth_code.setEnabled(false);
		reget_auth_code.setText("60 秒后重发");
		timer = new Timer(true);
		// A fresh task is needed here, because the field task has already been scheduled on the
		// first timer.
		timer.schedule(newCountdownTask(), 1000, 1000);
		// 进度条
		progressDialog = new BaseDialog(context, BaseDialog.DIALOG_PROGRESS, null);
		progressDialog.setProgressText("正在获取中,请稍后...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		
		new GetAuth_CodeDataTask().execute();
	}
	
	private class GetAuth_CodeDataTask extends AsyncTask<Void, Void, List<String>> {

		String resultStr="";
		
		@Override
		protected  List<String> doInBackground(Void... params) {
			
			try{
				JSONArray jdata = new JSONArray();
				// Same array shape as the check request, with the action "register_sendcode" and
				// the last stored code.
				jdata.put("register_sendcode");//执行动作名称
				jdata.put(RegisterPage1Activity.telephonestr);
				jdata.put(RegisterPage1Activity.auth_codestr);
				
				String ipstr = ApplicationApp.ipAdd;
				int port = ApplicationApp.port;
				resultStr = ElbefenSocket.mySocket(ipstr, port, jdata.toString(), 30000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			 
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {

			try {
				// The dialog is closed first, whatever the reply.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
				//服务器返回错误代码
				if (resultStr.length()>0 && resultStr.startsWith("-")) {
					Toast.makeText(context, resultStr.substring(1), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				//获取数据失败
				try {
					progressDialog.dismiss();
				} catch (Exception e2) {
				}
				ApplicationApp.toastShow("操作失败,请重试");
			}
			super.onPostExecute(result);
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headLeft:
			finish();
			break;
		case R.id.registerbtn://校验验证码
			registerFunction();
			break;
		case R.id.telephone_clear:
			auth_code.setText("");
			break;
		case R.id.reget_auth_code:
			getAuthFunction();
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
