/*
 * Single-page registration that collects telephone, email, password twice, name, ID number,
 * address and sex, checks them and registers over ElbefenSocket. registerFunction copies the
 * inputs into string fields on the UI thread and starts RegisterGetDataTask. The task first asks
 * the server for a security code with a "seccode" request, and only then sends "register" with
 * that code and the copied fields. A toast reports success or the server's message, and the page
 * stays open either way.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterPageActivity extends Activity implements
		View.OnClickListener {
	private Context context = null;
	
	//基本控件
	public View mainView = null;
	public View titleView = null;
	public View headLeft = null;
	private View headRight = null;
	private ImageView leftImage = null;
	private TextView titleTextView = null;
	
	private EditText telephone;
	private EditText email;
	private EditText password;
	private EditText repassword;
	private EditText name;
	private EditText selfid;
	private EditText address;
	private Button registerbtn;
	
	private RadioGroup sexgroup;
	
	private ProgressBar progress;
	
	//数据对象
	private String telephonestr;
	private String emailstr;
	private String passwordstr;
	private String repasswordstr;
	private String namestr;
	private String selfidstr;
	private String addressstr;
	/**
	 * Defaults to 1, matching the first radio option; the listener sets 1 or 2.
	 */
	private int sex = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		context = this;
		getViewId();
		addListener();
	}
	
	// 获得界面中各控件的实例
	private void getViewId() {
		telephone = (EditText) findViewById(R.id.telephone);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		repassword = (EditText) findViewById(R.id.repassword);
		name = (EditText) findViewById(R.id.name);
		selfid = (EditText) findViewById(R.id.selfid);
		address = (EditText) findViewById(R.id.address);
		registerbtn = (Button) findViewById(R.id.registerbtn);
		progress = (ProgressBar) findViewById(R.id.progress);
		
		// 获得头部控件实例
		mainView = findViewById(R.id.mainView);
		titleView = mainView.findViewById(R.id.titlelayout);
		headLeft = titleView.findViewById(R.id.headLeft);
		leftImage = (ImageView) titleView.findViewById(R.id.leftImage);
		titleTextView = (TextView) titleView.findViewById(R.id.titleTextView);
		headRight = titleView.findViewById(R.id.headRight);
		
		sexgroup = (RadioGroup) findViewById(R.id.sexRadioGroup);
	}

	// 给界面控件注册监听接口
	private void addListener() {
		registerbtn.setOnClickListener(this);
		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
		((Button) headRight).setVisibility(View.INVISIBLE);
		titleTextView.setText("注册");
		sexgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.sexdata1) {
					sex = 1;
				} else if (checkedId == R.id.sexdata2) {
					sex = 2;
				}
			}
		});
	}
	
	/**
	 * Runs on the task's worker thread. It returns the raw reply, or an empty string if the
	 * request throws, and an empty result makes the task skip registration.
	 */
	private String getSeccodeCode(){
		String str = "";
		try {
			JSONArray jdata = new JSONArray();
			jdata.put("seccode");
			str = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port, jdata.toString(), 30000);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void registerFunction() {
		// A visible progress bar means a request is still running.
		if (progress.getVisibility() == View.VISIBLE) {
			return;
		}
		telephonestr = telephone.getText().toString();
		emailstr = email.getText().toString();
		passwordstr = password.getText().toString();
		repasswordstr = repassword.getText().toString();
		namestr = name.getText().toString();
		selfidstr = selfid.getText().toString();
		addressstr = address.getText().toString();
		// Every field except address must be non-empty, and then both passwords must match
		// exactly. Example: password "abc" with repeat "abd" gives the mismatch toast and sends no
		// request.
		if (telephonestr.length() > 0 && emailstr.length() > 0 && passwordstr.length() > 0 && repasswordstr.length() > 0 && namestr.length() > 0 && selfidstr.length() > 0) {
			if (!passwordstr.equals(repasswordstr)) {
				Toast.makeText(context, "密码填写不一致，请重新填写", Toast.LENGTH_SHORT).show();
			} else {
				progress.setVisibility(View.VISIBLE);
				new RegisterGetDataTask().execute();
			}
		} else {
			Toast.makeText(context, "请填写必要信息", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headLeft:
			// Closes without keeping the inputs.
			finish();
			break;
		case R.id.registerbtn:
			registerFunction();
			break;
		default:
			break;
		}
	}
	
	
	private class RegisterGetDataTask extends AsyncTask<Void, Void, List<String>> {
		String resultStr;
		@Override
		protected List<String> doInBackground(Void... params) {
			try {
				String sccode = getSeccodeCode();
				// Without a code no register request is sent, so resultStr stays null and
				// onPostExecute falls into its catch path.
				if(sccode.length()>0){
					JSONObject jObject = new JSONObject();
					jObject.put("code", sccode);
					// These fields were set in registerFunction before execute, so the worker
					// reads the values from that submit.
					jObject.put("telephone", telephonestr);
					jObject.put("password", passwordstr);
					jObject.put("email", emailstr);
					jObject.put("realname", namestr);
					jObject.put("idcard", selfidstr);
					jObject.put("address", addressstr);
					jObject.put("sex", sex+"");
		
					JSONArray jdata = new JSONArray();
					jdata.put("register");
					// Unlike RegisterPage4Activity, the JSON text goes into the array without URL
					// encoding.
					jdata.put(jObject.toString());
					resultStr = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port, jdata.toString(), 30000);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(List<String> result) {
			try {
				// A "+" reply only shows a toast and does not close the page. A "-" reply shows
				// the text after the sign.
				if (resultStr.length() > 0) {
					if (resultStr.startsWith("+")) {
						// 成功
						Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
						
					} else if (resultStr.startsWith("-")) {
						// 失败
						Toast.makeText(context, resultStr.substring(1), Toast.LENGTH_SHORT).show();
					}
				}
				progress.setVisibility(View.GONE);
			} catch (Exception e) {
				// Reached when resultStr is null or a view update throws. Hiding the bar allows
				// another submit.
				progress.setVisibility(View.GONE);
				ApplicationApp.toastShow("登录失败,请重试");
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * Same default-configuration reset as in RegisterPage4Activity.
	 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
	    Configuration config = new Configuration();
	    config.setToDefaults();
	    res.updateConfiguration(config, res.getDisplayMetrics());
	    return res;
	}
}
