/*
 * Final registration step that lets the user edit real name, ID number, address, email and sex,
 * then submits the whole registration to the server. The field values live in static fields of
 * RegisterPage1Activity. This screen reads them to prefill its inputs and writes them back when it
 * is left by the back key, by the header's left view or by a submit. Submitting starts
 * RegisterGetDataTask, which sends a "register" request over ElbefenSocket in the background and,
 * on a "+" reply, broadcasts success and closes the page. Text watchers keep the clear buttons and
 * the register button in step with the inputs.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterPage4Activity extends Activity implements
		View.OnClickListener {
	private Context context = null;
	
	//基本控件
	public View mainView = null;
	public View titleView = null;
	public View headLeft = null;
	private View headRight = null;
	private TextView titleTextView = null;
	
	private EditText realname;
	private EditText selfid;
	private EditText address;
	private EditText email;
	private Button registerbtn;
	
	private RadioGroup sexgroup;
	
	private Button realname_clear;
	private Button selfid_clear;
	private Button address_clear;
	private Button email_clear;
	
	private ProgressBar progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when the screen opens, even if an input takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Must run before setContentView, because requesting a window feature after the content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registerpage4);
		context = this;
		// getViewId prefills the inputs before addListener attaches the watchers, so those setText
		// calls don't fire them. That is why getViewId sets the clear buttons and the register
		// button state itself.
		getViewId();
		addListener();
	}
	
	// 获得界面中各控件的实例
	private void getViewId() {
		realname = (EditText) findViewById(R.id.realname);
		selfid = (EditText) findViewById(R.id.selfid);
		address = (EditText) findViewById(R.id.address);
		email = (EditText) findViewById(R.id.email);
		registerbtn = (Button) findViewById(R.id.registerbtn);
		realname_clear = (Button) findViewById(R.id.realname_clear);
		selfid_clear = (Button) findViewById(R.id.selfid_clear);
		address_clear = (Button) findViewById(R.id.address_clear);
		email_clear = (Button) findViewById(R.id.email_clear);
		progress = (ProgressBar) findViewById(R.id.progress);
		
		// 获得头部控件实例
		mainView = findViewById(R.id.mainView);
		titleView = mainView.findViewById(R.id.titlelayout);
		headLeft = titleView.findViewById(R.id.headLeft);
		titleTextView = (TextView) titleView.findViewById(R.id.titletext);
		headRight = titleView.findViewById(R.id.headRight);
		
		sexgroup = (RadioGroup) findViewById(R.id.sexRadioGroup);
		
		// A clear button shows only for a field that already holds text; INVISIBLE keeps its
		// layout space.
		if(RegisterPage1Activity.realnamestr.length()>0){
			realname_clear.setVisibility(View.VISIBLE);
		}else{
			realname_clear.setVisibility(View.INVISIBLE);
		}
		if(RegisterPage1Activity.selfidstr.length()>0){
			selfid_clear.setVisibility(View.VISIBLE);
		}else{
			selfid_clear.setVisibility(View.INVISIBLE);
		}
		if(RegisterPage1Activity.addressstr.length()>0){
			address_clear.setVisibility(View.VISIBLE);
		}else{
			address_clear.setVisibility(View.INVISIBLE);
		}
		if(RegisterPage1Activity.emailstr.length()>0){
			email_clear.setVisibility(View.VISIBLE);
		}else{
			email_clear.setVisibility(View.INVISIBLE);
		}
		// Register is enabled only when both real name and ID number are non-empty. The name and
		// ID watchers and registerFunction apply the same rule.
		if (RegisterPage1Activity.realnamestr.length() > 0 && RegisterPage1Activity.selfidstr.toString().length() > 0) {
			registerbtn.setEnabled(true);
			registerbtn.setTextColor(Color.parseColor("#ffffff"));
			registerbtn.setBackgroundResource(R.drawable.blue_btn);
		} else {
			registerbtn.setEnabled(false);
			registerbtn.setTextColor(Color.parseColor("#dfdfdf"));
			registerbtn.setBackgroundResource(R.drawable.blue_unable);
		}
		realname.setText(RegisterPage1Activity.realnamestr);
		selfid.setText(RegisterPage1Activity.selfidstr);
		address.setText(RegisterPage1Activity.addressstr);
		email.setText(RegisterPage1Activity.emailstr);
		// A sex of 1 checks the first option; any other value, including 2, checks the second.
		if(RegisterPage1Activity.sex==1){
			sexgroup.check(R.id.sexdata1);
		}else{
			sexgroup.check(R.id.sexdata2);
		}
	}

	// 给界面控件注册监听接口
	private void addListener() {
		registerbtn.setOnClickListener(this);
		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
		realname_clear.setOnClickListener(this);
		selfid_clear.setOnClickListener(this);
		address_clear.setOnClickListener(this);
		email_clear.setOnClickListener(this);
		realname.addTextChangedListener(rnwatcher);
		selfid.addTextChangedListener(siwatcher);
		address.addTextChangedListener(addwatcher);
		email.addTextChangedListener(emailwatcher);
		((Button) headRight).setVisibility(View.INVISIBLE);
		titleTextView.setText("注册");
		// Writes the choice straight into the shared static so it survives leaving this page. An
		// unknown id leaves the value unchanged.
		sexgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.sexdata1) {
					RegisterPage1Activity.sex = 1;
				} else if (checkedId == R.id.sexdata2) {
					RegisterPage1Activity.sex = 2;
				}
			}
		});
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
		// Saves the inputs to the shared statics first, because the background task reads its
		// payload from there rather than from the views.
		RegisterPage1Activity.realnamestr = realname.getText().toString();
		RegisterPage1Activity.selfidstr = selfid.getText().toString();
		RegisterPage1Activity.addressstr = address.getText().toString();
		RegisterPage1Activity.emailstr = email.getText().toString();
		// Address and email may be empty; only name and ID are required. Example: name "A" with an
		// empty ID gives the toast and sends no request.
		if (RegisterPage1Activity.realnamestr.length() > 0 && RegisterPage1Activity.selfidstr.length() > 0) {
			progress.setVisibility(View.VISIBLE);
			new RegisterGetDataTask().execute();
		} else {
			Toast.makeText(context, "请填写必要信息", Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Saves the current inputs to the shared statics so they are kept when this page is
        	// reopened, then closes without submitting.
        	RegisterPage1Activity.realnamestr = realname.getText().toString();
    		RegisterPage1Activity.selfidstr = selfid.getText().toString();
    		RegisterPage1Activity.addressstr = address.getText().toString();
    		RegisterPage1Activity.emailstr = email.getText().toString();
        	finish();
        	return true;
        }
        // Other keys go to the default handling.
        return super.onKeyDown(keyCode, event);
    }
    
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headLeft:
			// Same save-and-close as the back key.
			RegisterPage1Activity.realnamestr = realname.getText().toString();
    		RegisterPage1Activity.selfidstr = selfid.getText().toString();
    		RegisterPage1Activity.addressstr = address.getText().toString();
    		RegisterPage1Activity.emailstr = email.getText().toString();
			finish();
			break;
		case R.id.registerbtn:
			registerFunction();
			break;
		case R.id.realname_clear:
			// Clearing fires the field's watcher, which hides its clear button. For name or ID it
			// also disables register.
			realname.setText("");
			break;
		case R.id.selfid_clear:
			selfid.setText("");
			break;
		case R.id.email_clear:
			email.setText("");
			break;
		case R.id.address_clear:
			address.setText("");
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * The reply is passed through the resultStr field rather than the return value, which is
	 * always null.
	 */
	private class RegisterGetDataTask extends AsyncTask<Void, Void, List<String>> {
		String resultStr;
		@Override
		protected List<String> doInBackground(Void... params) {
			try {
				JSONObject jObject = new JSONObject();
				// Code, telephone and password come from shared statics set by earlier steps; this
				// page never edits them.
				jObject.put("code", RegisterPage1Activity.auth_codestr);
				jObject.put("telephone", RegisterPage1Activity.telephonestr);
				jObject.put("email", RegisterPage1Activity.emailstr);
				jObject.put("password", RegisterPage1Activity.passwordstr);
				jObject.put("realname", RegisterPage1Activity.realnamestr);
				jObject.put("idcard", RegisterPage1Activity.selfidstr);
				jObject.put("address", RegisterPage1Activity.addressstr);
				// Sex is sent as text, so 1 becomes "1".
				jObject.put("sex", RegisterPage1Activity.sex+"");

				JSONArray jdata = new JSONArray();
				jdata.put("register");
				// The request is a two-element array: the command name, then the URL-encoded JSON
				// object text.
				jdata.put(URLEncoder.encode(jObject.toString()));
				resultStr = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port, jdata.toString(), 30000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(List<String> result) {
			try {
				// A reply starting with "+" means success, and one starting with "-" carries an
				// error message after the sign. An empty reply or any other prefix just hides the
				// progress bar. If the request failed, resultStr is null, so length() throws and
				// the catch path hides the bar and shows the retry toast.
				if (resultStr.length() > 0) {
					if (resultStr.startsWith("+")) {
						// 成功
						Toast.makeText(context, "注册成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setAction("com.elbefen.medicalcenter.registerpage");
						// Announces the success to any receiver registered for this action, then
						// closes the page.
						context.sendBroadcast(intent);
						finish();
					} else if (resultStr.startsWith("-")) {
						// 失败
						Toast.makeText(context, resultStr.substring(1), Toast.LENGTH_SHORT).show();
					}
				}
				// Hiding the bar lets registerFunction accept a new submit.
				progress.setVisibility(View.GONE);
			} catch (Exception e) {
				// The nested try keeps a failure here from skipping the toast below.
				try {
					progress.setVisibility(View.GONE);
				} catch (Exception e2) {
				}
				ApplicationApp.toastShow("操作失败,请重试");
			}
			super.onPostExecute(result);
		}
	}
	
	
	/**
	 * Name watcher: toggles the name clear button and re-checks the register rule using the
	 * current text of both required fields.
	 */
	private TextWatcher rnwatcher = new TextWatcher() {  
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
   
        }  
    
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) {  
        	try {
        		if(s.toString().length()>0){
            		realname_clear.setVisibility(View.VISIBLE);
            	}else{
            		realname_clear.setVisibility(View.INVISIBLE);
            	}
        		if (realname.getText().toString().length() > 0 && selfid.getText().toString().length() > 0) {
        			registerbtn.setEnabled(true);
            		registerbtn.setTextColor(Color.parseColor("#ffffff"));
            		registerbtn.setBackgroundResource(R.drawable.blue_btn);
        		}else{
        			registerbtn.setEnabled(false);
            		registerbtn.setTextColor(Color.parseColor("#dfdfdf"));
            		registerbtn.setBackgroundResource(R.drawable.blue_unable);
        		}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while updating the views closes the page.
				finish();
			}
            
        }  
    
        @Override  
        public void afterTextChanged(Editable s) {  
   
        }  
    };  
    
	/**
	 * ID watcher: same logic as the name watcher, but it toggles the ID clear button.
	 */
	private TextWatcher siwatcher = new TextWatcher() {  
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
   
        }  
    
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) {  
        	try {
        		if(s.toString().length()>0){
        			selfid_clear.setVisibility(View.VISIBLE);
            	}else{
            		selfid_clear.setVisibility(View.INVISIBLE);
            	}
        		if (realname.getText().toString().length() > 0 && selfid.getText().toString().length() > 0) {
        			registerbtn.setEnabled(true);
            		registerbtn.setTextColor(Color.parseColor("#ffffff"));
            		registerbtn.setBackgroundResource(R.drawable.blue_btn);
        		}else{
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
        public void afterTextChanged(Editable s) {  
   
        }  
    };  
	
	/**
	 * The address and email watchers only toggle their clear buttons, because those fields don't
	 * affect whether register is enabled.
	 */
	private TextWatcher addwatcher = new TextWatcher() {  
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
   
        }  
    
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) {  
        	try {
        		if(s.toString().length()>0){
        			address_clear.setVisibility(View.VISIBLE);
            	}else{
            		address_clear.setVisibility(View.INVISIBLE);
            	}
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
        	  
        }  
    
        @Override  
        public void afterTextChanged(Editable s) {  
   
        }  
    };
    
	private TextWatcher emailwatcher = new TextWatcher() {  
        @Override  
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {  
   
        }  
    
        @Override  
        public void onTextChanged(CharSequence s, int start, int before, int count) {  
        	try {
        		if(s.toString().length()>0){
        			email_clear.setVisibility(View.VISIBLE);
            	}else{
            		email_clear.setVisibility(View.INVISIBLE);
            	}
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
            
        }  
    
        @Override  
        public void afterTextChanged(Editable s) {  
   
        }  
    };
    
	/**
	 * Replaces the resource configuration with a default one on every lookup, so settings such as
	 * font scale are reset before resources are read.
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
