/*
 * First registration step. The user enters a phone number, the server is asked whether it is
 * already registered, and if not a verification code is requested and RegisterPage2Activity is
 * opened. The register button stays disabled until the field holds more than ten characters. A
 * click starts GetDataTask (register_checkrepeat); on a "+" reply it chains GetAuth_CodeDataTask
 * (register_sendcode), and one non-cancelable progress dialog covers both requests. Form values
 * live in public static fields so they outlive this instance, and onDestroy resets most of them. A
 * broadcast receiver lets another page close this one.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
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

import org.json.JSONArray;

/**
 * 注册获取验证码界面
 *
 */
public class RegisterPage1Activity extends Activity implements OnClickListener {

	private Context context = null;

	private EditText telephone = null;
	private Button registerbtn = null;
	private Button telephone_clear = null;

	private BaseDialog progressDialog = null; // 自定义加载

	/**
	 * Static, so the background tasks read it directly and it is kept after this screen is left;
	 * it is refreshed from the field on each register click.
	 */
	public static String telephonestr = ""; //获取输入框中电话
	public static String auth_codestr = "";
	public static String passwordstr = "";
	public static String repasswordstr = "";
	public static String realnamestr = "";
	public static String addressstr = "";
	public static String selfidstr = "";
	public static String emailstr = "";
	public static int sex = 1;
	
	public View mainView = null;
	public View titleView = null;
	public View headLeft = null;
	private View rightView = null;
	private TextView titleTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registerpage1);

		context = this;

		getViewId();
		addListener();
	}

	// 控件初始化
	private void getViewId() {
		telephone = (EditText) findViewById(R.id.telephone);
		registerbtn = (Button) findViewById(R.id.registerbtn);
		telephone_clear = (Button) findViewById(R.id.telephone_clear);
		
		mainView = findViewById(R.id.mainView);
		titleView = mainView.findViewById(R.id.titlelayout);
		headLeft = titleView.findViewById(R.id.headLeft);
		titleTextView = (TextView)titleView.findViewById(R.id.titletext);
		rightView = titleView.findViewById(R.id.headRight);
		
		// Starts in the same disabled look that the watcher uses for input of ten characters or
		// fewer.
		registerbtn.setEnabled(false);
		registerbtn.setTextColor(Color.parseColor("#dfdfdf"));
		registerbtn.setBackgroundResource(R.drawable.blue_unable);
	}

	private void addListener() {
		registerbtn.setOnClickListener(this);
		headLeft.setOnClickListener(this);
		telephone_clear.setOnClickListener(this);
		telephone.addTextChangedListener(watcher);
		((Button) rightView).setVisibility(View.INVISIBLE);
		titleTextView.setText("注册");
		
		// Another page can close this one by broadcasting "com.elbefen.medicalcenter.registerpage".
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elbefen.medicalcenter.registerpage");
		// Unregistered in onDestroy, so the receiver lives for the whole activity, including while
		// later pages are on top of it.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		// Clears the shared form values so that the next registration starts empty.
		telephonestr = "";
		passwordstr = "";
		repasswordstr = "";
		realnamestr = "";
		addressstr = "";
		selfidstr = "";
		emailstr = "";
		sex = 1;
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	MyReceiver receiver;
	// 广播
	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.e("tag", "收到广播 " + intent.getAction());
			// Matches the only action in the filter, so any broadcast delivered here closes the
			// page.
			if (intent.getAction().equals(
					"com.elbefen.medicalcenter.registerpage")) {
				finish();
			}
		}
	}

	private void registerFunction() {// 注册

		telephonestr = telephone.getText().toString();
		
		
		// The button is normally enabled only past ten characters, so this branch mainly guards
		// against an empty field.
		if (telephonestr.length() > 0 ) {
			// The task starts before the dialog exists, but onPostExecute runs on the main thread
			// only after this click handler returns, so progressDialog is set by then.
			new GetDataTask().execute();
			progressDialog = new BaseDialog(context, BaseDialog.DIALOG_PROGRESS, null);
			progressDialog.setProgressText("正在获取中,请稍后...");
			// Non-cancelable, so the dialog stays until one of the tasks dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		else {
			Toast.makeText(context, "请填写必要信息", Toast.LENGTH_SHORT).show();
		}

	}

	/*
	 * click
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.headLeft:
			finish();
			break;
		case R.id.registerbtn:
			registerFunction();
			break;
		case R.id.telephone_clear:
			telephone.setText("");
			break;
		default:
			break;
		}
	}

	/*
	 * watcher
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			try {
				// The clear button is visible only while there is text to clear.
				if (s.toString().length()>0) {
					telephone_clear.setVisibility(View.VISIBLE);
				}
				else {
					telephone_clear.setVisibility(View.INVISIBLE);
				}
				// 判断
				if (s.toString().length()>10) {
					registerbtn.setEnabled(true);
					registerbtn.setTextColor(Color.parseColor("#ffffff"));
					registerbtn.setBackgroundResource(R.drawable.blue_btn);
				}
				else {
					registerbtn.setEnabled(false);
					registerbtn.setTextColor(Color.parseColor("#dfdfdf"));
					registerbtn.setBackgroundResource(R.drawable.blue_unable);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				finish();
			}
		}
	};

	/*
	 * 耗时操作
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<String>> {
		String resultStr = "";

		@Override
		protected List<String> doInBackground(Void... params) {
			try {
				// The request is a JSON array of the command and the phone number, for example
				// ["register_checkrepeat","12345678901"].
				JSONArray jsonArray = new JSONArray();
				jsonArray.put("register_checkrepeat");
				jsonArray.put(telephonestr);
				resultStr = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port, jsonArray.toString(),30000);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			// The reply is passed on through resultStr rather than the return value; an exception
			// leaves it empty.
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			try{
				if(resultStr.length() > 0){
					// A "+" reply means the number can be used, so sending the code starts at once
					// and the dialog stays up for this second request.
					if(resultStr.startsWith("+")){
						new GetAuth_CodeDataTask().execute();
					}
					else if(resultStr.startsWith("-")){
						progressDialog.dismiss();
						Toast.makeText(context, resultStr.substring(1), Toast.LENGTH_SHORT).show();
					}
					else{
						// Any other reply, or an empty one, just closes the dialog without a
						// message.
						progressDialog.dismiss();
					}
				}
				else{
					progressDialog.dismiss();
				}
			}catch (Exception e) {
				// On an exception the dialog is still dismissed where possible, and a generic
				// failure toast is shown.
				try{
					progressDialog.dismiss();
				}catch (Exception e2) {}
				ApplicationApp.toastShow("操作失败,请重试");
			}
			super.onPostExecute(result);
		}
	}
	
	/*
	 * 耗时操作
	 */
	private class GetAuth_CodeDataTask extends AsyncTask<Void, Void, List<String>> {
		String resultStr = "";

		@Override
		protected List<String> doInBackground(Void... params) {
			try {
				JSONArray jdata = new JSONArray();
				jdata.put("register_sendcode");
				jdata.put(telephonestr);
				resultStr = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port, jdata.toString(),30000);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			try{
				if(resultStr.length() > 0){
					// Once the code is sent, the code entry page opens; this page is not finished
					// here.
					if(resultStr.startsWith("+")){
						Intent intent = new Intent();
						intent.setClass(context, RegisterPage2Activity.class);
						startActivity(intent);
					}
					else if(resultStr.startsWith("-")){
						Toast.makeText(context, resultStr.substring(1), Toast.LENGTH_SHORT).show();
					}
				}
			}catch (Exception e) {
				try{
					progressDialog.dismiss();
				}catch (Exception e2) {}
				ApplicationApp.toastShow("操作失败,请重试");
				super.onPostExecute(result);
				return;
			}
			// Dismissed on every path that threw no exception, whatever the reply was.
			try{
				progressDialog.dismiss();
			}catch (Exception e) {}
			super.onPostExecute(result);
		}
	}
	// 防止用户设置字体大小
	@Override
	public Resources getResources() {
		// Resets the configuration to defaults on each call, so the system font scale setting is
		// ignored.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
}
