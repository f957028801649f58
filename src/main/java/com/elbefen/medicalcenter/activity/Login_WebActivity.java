/*
 * Runs one screen that acts either as a login form or as an in-app web browser, depending on
 * intent extras read in init. Pages are fetched off the UI thread by WebDataTask, rendered with
 * loadDataWithBaseURL and pushed onto webdatalist, which serves as the back stack that webviewBack
 * pops. After each page finishes loading, addClickListener injects script that wires marked page
 * elements to the JavascriptInterface bridge. Login, payment lookups and social login run on
 * worker threads or Volley callbacks and hand results to the handler, whose message code picks the
 * UI update. A receiver registered in addListener and removed in onDestroy lets other screens
 * refresh, switch or close this one.
 */
package com.elbefen.medicalcenter.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.chat.LocationActivity;
import com.elbefen.medicalcenter.content.WebDataContent;
import com.elbefen.medicalcenter.diagnose.DiagnoseMainFragmentActivity;
import com.elbefen.medicalcenter.helper.HttpGetHtml;
import com.elbefen.medicalcenter.qqsharesdk.QQLogin;
import com.elbefen.medicalcenter.qqsharesdk.qqlogininterface;
import com.elbefen.medicalcenter.wxapi.PayActivity;
import com.elbefen.medicalcenter.zhifubao.ZhiFuBaoPayActivity;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.helper.PinYin;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.ProgressWebView;
import com.elbefen.mynciclib.view.LoadingDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@SuppressLint({ "DefaultLocale", "CutPasteId", "HandlerLeak" })
public class Login_WebActivity extends Activity implements View.OnClickListener {

	// Static flags that init sets to true each time an instance starts, so they are shared by
	// every instance of this activity.
	public static boolean isloadpay=false;
	public static boolean isloadweb=true;
	/* 实例化成员对象 */
	private Context context;
	private ProgressWebView webView;
	private View webtitle;
	private ProgressBar webProgressBar;
	private View loginlayout;
	private RelativeLayout errorlayout, linelayout;
	private EditText username, password;
	private Button loginbtn, username_clear, password_clear;
	private TextView forgetpwd, registerid,textView1,textView2;
	private View weixinlogin, qqlogin;
	public View loginLeft;
	private View logintitle;
	private View weblayout;
	// Registered in addListener and unregistered in onDestroy; the two calls must stay paired.
	private MyReceiver receiver;

	// Reply to the checkpay request, written by getalipyRunnable on a worker thread and read by
	// the handler's UPLOAD_DATA4 branch; a leading "+" carries JSON and a leading "-" carries an
	// error message.
	String produceContent;
	BaseDialog askdialog;
	// Handler message codes: 1 runs loadJSData, 2 finishes a successful login, 3 shows an error
	// and re-enables the login button, 4 handles the payment reply, 5 applies titletext, 6 starts
	// the type-2 login, 7 runs return_wxLogin and 8 shows the progress dialog.
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	private final int UPLOAD_DATA4 = 4;
	private final int UPLOAD_DATA5 = 5;
	private final int UPLOAD_DATA6 = 6;
	private final int UPLOAD_DATA7 = 7;
	private final int UPLOAD_DATA8 = 8;
	// Request code used for both payment activities, so onActivityResult handles their results in
	// the same branch.
	private final int ZHIFUBAO_VALUE = 27;
	int dialogWidth = 480;
	Dialog loadingDialog;
	
	// Assigned inside login_QQLogin's worker thread and read in onActivityResult for the two
	// request codes forwarded to Tencent.
	QQLogin qqloginapi;
	/* 实例化成员对象 end */

	/* 实例化Web界面参数 */
	private String titletext = null;
	private TextView titletv = null;
	private View headLeft = null;
	private Button rightBtn = null;
	private String showType = "";
	private String loadUrl = null,errorUrl=null;
	// Stack of successfully loaded pages; the last entry is the page on screen, webviewBack pops
	// it and shouldOverrideUrlLoading truncates it when an earlier URL is revisited.
	private List<WebDataContent> webdatalist=null;
	// Script built by the date picker callback and loaded by the handler's UPLOAD_DATA1 branch,
	// because WebView calls must be made on the UI thread.
	private String loadJSData="";
	private int curpage = -1;
	// isWebActivity picks web mode at creation, isInner hides the title bars and sends links to a
	// new screen, and isDistory is set in onDestroy so late callbacks stop touching views.
	private boolean isWebActivity = false,isInner=false,isDistory=false;

	/* 实例化Web界面参数end */

	@SuppressLint("JavascriptInterface")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init must run first: it sets context and reads isInner and isWebActivity, which
		// getLoginViewId, handleWebView and addListener all depend on.
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_login_web);
		init();
		getLoginViewId();
		handleWebView();
		addListener();
		if (isWebActivity) {
			// H_NEWS pages get a 50dp top margin, converted to pixels for the screen density.
			if (showType.equals("H_NEWS")) {
				android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) webView
						.getLayoutParams();
				lp.topMargin = DataDispose.dip2px(context, 50);
				webView.setLayoutParams(lp);
			}
			// Runs after handleWebView because the task's onPostExecute renders into webView.
			loadUrlAsyncTask();
		}
		// On a device whose ID equals one of the listed values the login fields are prefilled; a
		// null ID or a thrown exception leaves the fields as they are.
		TelephonyManager systemService=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		    try{
		    	String deviceID=systemService.getDeviceId();
		    	if (deviceID!=null&&deviceID.equals("867064018259448")){
		    		username.setText("13800000001");
		    		password.setText("PASSWORD_PLACEHOLDER");
		    	}else if (deviceID!=null&&deviceID.equals("862372021226832")){
		    		username.setText("13800000002");
		    		password.setText("PASSWORD_PLACEHOLDER");
		    	}else if (deviceID!=null&&deviceID.equals("865072026886864")){
		    		username.setText("13800000003");
		    		password.setText("PASSWORD_PLACEHOLDER");
		    	}
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
	}

	// Any exception while reading extras or binding views, including missing extras, shows a toast
	// and closes the screen.
	private void init() {
		context = this;
		isloadpay=true;
		isloadweb=true;
		isDistory=false;
		try {
			// The page stack is created before any extra is read, so later code can use it even if
			// no page has loaded yet.
			webdatalist=new ArrayList<WebDataContent>();
			titletext = getIntent().getExtras().getString("title");
			loadUrl = getIntent().getExtras().getString("loadUrl");
			Log.e("tag", "loadUrl=" + loadUrl);
			curpage = getIntent().getExtras().getInt("curpage");
			isWebActivity = getIntent().getExtras().getBoolean("isWebActivity");
			isInner = getIntent().getExtras().getBoolean("isInner");
			showType = getIntent().getExtras().getString("showType");
			titletv = (TextView) findViewById(R.id.titletext);
			headLeft = findViewById(R.id.headLeft);
			rightBtn = (Button) findViewById(R.id.headRight);
			errorlayout=(RelativeLayout)findViewById(R.id.errorlayout);
			webProgressBar=(ProgressBar)findViewById(R.id.webProgressBar);
			
			loginlayout = findViewById(R.id.loginlayout);
			weblayout = findViewById(R.id.weblayout);
			logintitle = findViewById(R.id.logintitle);
			webtitle=findViewById(R.id.webtitle);

			// The right header button only calls finish in onClick.
			rightBtn.setText("主页");
			titletv.setText(titletext);
			headLeft.setOnClickListener(this);
			rightBtn.setOnClickListener(this);
			errorlayout.setOnClickListener(this);
			
			// Inner mode hides both title bars and the divider below them.
			if (isInner){
				logintitle.setVisibility(View.GONE);
				webtitle.setVisibility(View.GONE);
				findViewById(R.id.titleline).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			ApplicationApp.toastShow("数据处理出错!");
			finish();
		}
	}

	/* 获取登陆页面组件 */
	private void getLoginViewId() {

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		loginbtn = (Button) findViewById(R.id.loginbtn);

		username_clear = (Button) findViewById(R.id.username_clear);
		password_clear = (Button) findViewById(R.id.password_clear);

		loginLeft = findViewById(R.id.loginLeft);
		registerid = (TextView) findViewById(R.id.registerid);
		forgetpwd = (TextView) findViewById(R.id.forgetpwd);
		
		textView1=(TextView)findViewById(R.id.textView1);
		textView2=(TextView)findViewById(R.id.textView2);
		// The two text views under the form are hidden in inner mode as well.
		if (isInner){
			textView1.setVisibility(View.GONE);
			textView2.setVisibility(View.GONE);
		}
		
		linelayout = (RelativeLayout) findViewById(R.id.linelayout);
		weixinlogin = findViewById(R.id.weixinlogin);
		qqlogin = findViewById(R.id.qqlogin);
		// The social login row is shown only when the device ID matches the listed value;
		// otherwise it keeps its layout visibility, and a failed lookup is only printed.
		TelephonyManager systemService=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    try{
	    	String deviceID=systemService.getDeviceId();
	    	if (deviceID!=null&&deviceID.equals("867064018259448")){
	    		linelayout.setVisibility(View.VISIBLE);
				weixinlogin.setVisibility(View.VISIBLE);
				qqlogin.setVisibility(View.VISIBLE);
	    	}
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
		
		 
	}

	/* 添加监听器 */
	public void addListener() {
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		// The wxlogin action is subscribed only in login mode, so a web-mode instance ignores
		// those broadcasts.
		if (!isWebActivity)
			filter.addAction("com.elbefen.medicalcenter.wxlogin");// 监听微信登录状态
		filter.addAction("com.elbefen.medicalcenter.MY_RECEIVER");
		filter.addAction("com.elbefen.medicalcenter.Login");// 监听登录状态广播
		filter.addAction("com.elbefen.medicalcenter.webactivity");// 监听web状态

		registerReceiver(receiver, filter);

		loginLeft.setOnClickListener(this);
		loginbtn.setOnClickListener(this);
		username_clear.setOnClickListener(this);
		password_clear.setOnClickListener(this);

		registerid.setOnClickListener(this);
		forgetpwd.setOnClickListener(this);

		// Each watcher shows its field's clear button while the field has text.
		username.addTextChangedListener(uwatcher);
		password.addTextChangedListener(pwatcher);

		qqlogin.setOnClickListener(this);
		weixinlogin.setOnClickListener(this);
	}
	
	/* 加载WebView组件 */
	@SuppressLint("SetJavaScriptEnabled")
	public void handleWebView() {
		webView = (ProgressWebView) findViewById(R.id.my_web_view);

		// Creates the webcache folder under savePath when it is missing; mkdirs also creates any
		// parent folders.
		final File file = new File(ApplicationApp.savePath + "/webcache/");
		if (!file.exists()) {
			file.mkdirs();
		}

		WebSettings webSettings = webView.getSettings();
		// Saved passwords, form data, file access and app cache are off, and LOAD_NO_CACHE makes
		// every load go to the network.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportMultipleWindows(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);
		webSettings.setAllowFileAccess(false);
		webSettings.setAppCacheEnabled(false);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.requestFocus();
		// Every navigation passes through MyWebViewClient, which fetches the page itself instead
		// of letting the WebView load it.
		webView.setWebViewClient(new MyWebViewClient());
		// This is the nested WebChromeClient declared below, which drives ProgressWebView's own
		// progress bar.
		webView.setWebChromeClient(new WebChromeClient());
		// 设置JS调用: 4.2 以前的系统可经反射调用任意方法, 不加入原生接口
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			webView.addJavascriptInterface(new JavascriptInterface(this),
					"listener");
	}

	/* 增加Web页 原生代码链接 */
	@SuppressLint("NewApi")
	public void addClickListener() {
		// The script scans every element for a data-mobile value: close, navigation and
		// smartdiagnose get click handlers; title is sent to setTitle right away; http_open moves
		// href into data-mobile-href and blanks the link so a click goes to openHttp; alipay and
		// wxpay call openalipayDialog as soon as the script runs, not on a click. Date inputs are
		// then tagged with their index among all input elements, which openDataDialog later uses
		// to find the same input again.
		String loadJS="javascript:(function(){var allels = document.getElementsByTagName('*');for(var i=0;i<allels.length;i++){"
				+ "\tif(allels[i].getAttribute('data-mobile') == 'close' ){"
				+ "    \tallels[i].onclick=function()  "
				+ "    {          \twindow.listener.closePage();      \t}"
				+ "  \t}"
			+ "else if(allels[i].getAttribute('data-mobile') == 'title' ){"
				+ "    \twindow.listener.setTitle(allels[i].innerHTML);"
				+ "  \t}"
			+ "else if(allels[i].getAttribute('data-mobile') == 'navigation' ){"
				+ "\t \tallels[i].onclick=function(){ "
				+ " \t\t\twindow.listener.openNavigation();"
				+ "\t\t\t}    }"

			+ "else if(allels[i].getAttribute('data-mobile') == 'http_open' ){"
			+ " \t\tallels[i].setAttribute('data-mobile-href',allels[i].href);"
			+ "\t\tallels[i].href='javascript:void(0);';"
			+ "\t \tallels[i].onclick=function(){ "
			+ " \t\t\twindow.listener.openHttp(this.getAttribute('data-mobile-href'),this.innerHTML);"
			+ "\t\t}    }"

			+ "else if(allels[i].getAttribute('data-mobile') == 'alipay' ){        window.listener.openalipayDialog(allels[i].getAttribute('value'),'alipay');"
			+ "      }else if(allels[i].getAttribute('data-mobile') == 'wxpay' ){        window.listener.openalipayDialog(allels[i].getAttribute('value'),'wxpay');      }"

			+"else if(allels[i].getAttribute('data-mobile') == 'smartdiagnose' ){ "
			  +" \t\tallels[i].style.display= \"block\";"
			  +"\t\tallels[i].onclick=function(){ "
			  +" \t\t\t window.listener.openSmartDiagnose();"
			  +"\t\t}    }"
			+"}"
			+"var allels = document.getElementsByTagName('input');"
			+"for(var j=0;j<allels.length;j++){"
			+"\tif(allels[j].getAttribute('data-mobile') == 'date' ){"
			+"    \tallels[j].setAttribute('data-tmp-id',j); "
			+"    \tallels[j].setAttribute('data-tmp-value',allels[j].value);"
			+"    \t\tallels[j].onclick=function()      {          "
			+"\twindow.listener.openDataDialog(this.getAttribute('data-tmp-id'),this.getAttribute('data-tmp-value'));      "
			+"\t}  "
			+"\t}"
			+"}"
			+"})();";
		// A javascript: URL runs in the current document, so this must be called after each page
		// finishes loading.
		webView.loadUrl(loadJS);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Nothing extra is saved, so after recreation the page stack and flags are rebuilt from
		// the intent by onCreate.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/* 切换到登录界面,并广播退出登录 */
	public void disposeLoginPHP() {
		// Used when the server answers with its login page: the form replaces the web view and a
		// logout broadcast goes to the selfactivity receivers.
		weblayout.setVisibility(View.GONE);
		loginlayout.setVisibility(View.VISIBLE);
		Intent intent = new Intent();
		intent.setAction("com.elbefen.medicalcenter.selfactivity");
		intent.putExtra("action", "logout");
		sendBroadcast(intent);
	}

	// Wraps the text in an UPLOAD_DATA3 message so a worker thread can get the toast and button
	// reset done on the UI thread.
	private void sendErrorData(String errordata) {
		Message msg = new Message();
		msg.what = UPLOAD_DATA3;
		Bundle b = new Bundle();
		b.putString("data", errordata);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	private void loadUrlAsyncTask() {
		// A null or empty loadUrl loads nothing.
		if (loadUrl == null || loadUrl.length() == 0)
			return;
		weblayout.setVisibility(View.VISIBLE);
		webProgressBar.setVisibility(View.VISIBLE);
		// When pages are already loaded, the current (last) page is fetched again instead of the
		// starting URL, so a refresh keeps the user's place.
		if (webdatalist.size()>0)
			new WebDataTask(webdatalist.get(webdatalist.size()-1).url).execute();
		else
			new WebDataTask(loadUrl).execute();
	}

	// Page script reaches these methods as window.listener; bridge calls arrive off the UI thread,
	// which is why title and date changes are posted to the handler.
	public class JavascriptInterface {
		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		public void getHtmlData(String html) {
			Log.e("tag", html);
		}
		
		public void printLogData(String data) {
			Log.e("tag", "printLogData="+data);
		}
		
		@android.webkit.JavascriptInterface
		public void openSmartDiagnose(){
			Intent intent=new Intent();
			intent.setClass(context, DiagnoseMainFragmentActivity.class);
			context.startActivity(intent);
		}

		@android.webkit.JavascriptInterface
		public void openNavigation() {
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			// Opens LocationActivity with fixed coordinates and a fixed label.
			bundle.putDouble("lat", 27.712827);
			bundle.putDouble("lon", 106.952681);
			bundle.putInt("curpage", -1);
			bundle.putInt("type", 1);
			bundle.putString("pos","示例医院");
			intent.putExtras(bundle);
			intent.setClass(context, LocationActivity.class);
			startActivity(intent);
		}

		@android.webkit.JavascriptInterface
		public void openHttp(String url, String title) {
			// Hands the link to MainActivity.startLogin_WebActivity so it opens as a separate
			// screen.
			MainActivity.startLogin_WebActivity(context, url, -1, title, false,
					"", true);
		}

		@android.webkit.JavascriptInterface
		public void closePage() {
			finish();
		}

		@android.webkit.JavascriptInterface
		public void setTitle(String title) {
			// The title is stored first and applied by UPLOAD_DATA5 on the UI thread.
			titletext = title;
			handler.sendEmptyMessage(UPLOAD_DATA5);
		}

		@android.webkit.JavascriptInterface
		public void openalipayDialog(String orderidStr, String paytypeStr) {
			Log.e("tag", "orderidStr=" + orderidStr + " paytypeStr="
					+ paytypeStr);
			// orderid and paytype are stored for getalipyRunnable and the UPLOAD_DATA4 branch, and
			// the dialog cannot be cancelled until the reply arrives.
			orderid = orderidStr;

			paytype = paytypeStr;
			progressDialog = new BaseDialog(context, BaseDialog.DIALOG_PROGRESS,
					null);
			progressDialog.setProgressText("获取数据中,请稍后...");
			progressDialog.setCancelable(false);
			progressDialog.show();

			new Thread(getalipyRunnable).start();
		}

		@android.webkit.JavascriptInterface
		public void openDataDialog(String id, String content) {
			// split always returns at least one element, so parsing is always tried; an empty
			// value or one with fewer than three numeric parts throws and falls back to today, and
			// a month part "03" becomes Calendar index 2.
			String[] data = content.split("-");
			Calendar iniTime = Calendar.getInstance();
			int year = iniTime.get(Calendar.YEAR);
			int month = iniTime.get(Calendar.MONTH);
			int day = iniTime.get(Calendar.DAY_OF_MONTH);

			if (data.length>0){
				try{
					year=Integer.parseInt( data[0]);
					month=Integer.parseInt( data[1])-1;
					day=Integer.parseInt( data[2]);
				}catch(Exception e){
					year = iniTime.get(Calendar.YEAR);
					month = iniTime.get(Calendar.MONTH);
					day = iniTime.get(Calendar.DAY_OF_MONTH);
				}
			}
            Dialog dialog = new DatePickerDialog(context,new DatePickerDialog.OnDateSetListener() {                
                @Override
                public void onDateSet(DatePicker dp, int year, int month,int dayOfMonth) {
                	// Builds a zero-padded year-month-day string: month index 2 and day 7 give
                	// year-03-07.
                	String data=year+"-";
                	if (month+1<10)
                		data=data+"0"+(month+1)+"-";
                	else
                		data=data+(month+1)+"-";
                	if (dayOfMonth<10)
                		data=data+"0"+dayOfMonth;
                	else
                		data=data+dayOfMonth;
                	// The chosen date is written into the input at the stored index, and
                	// data-tmp-value is updated so the picker opens on that date next time.
                	loadJSData="javascript:(function(){var allels = document.getElementsByTagName('input');allels["+id+"].value='"+ data +"';allels["+id+"].setAttribute('data-tmp-id','"+id+"'); allels["+id+"].setAttribute('data-tmp-value','"+data+"'); })();";
					handler.sendEmptyMessage(UPLOAD_DATA1);
                }
            },year,month,day);
            dialog.show();			
		}
	}
	
	// The fetched page is passed to onPostExecute through the webData field; doInBackground
	// returns null.
	private class WebDataTask extends AsyncTask<Void, Void, List<String>> {
		private String url="";
		private WebDataContent webData;
		public WebDataTask(String loadurl) {
			url = loadurl;
		}

		@Override
		protected List<String> doInBackground(Void... params) {
			 try {
				// An empty url falls back to loadUrl, while a null url is passed on unchanged.
				if (url != null&&url.length() == 0) {
					url = loadUrl;
				}
				 // Any exception leaves webData null, which onPostExecute treats as a failed load.
				 webData = HttpGetHtml.getCookieHtmlData(context, url);
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
			 return null;
		}
		@Override
		protected void onPostExecute(List<String> result) {
			try {
				// Skipped once the activity is destroyed, because the views may be gone.
				if (!isDistory) {
					if (webData==null){
						// The failed url is kept so that tapping errorlayout can retry it.
						errorUrl=url;
						webView.setVisibility(View.GONE);
						webProgressBar.setVisibility(View.GONE);
					} else if (webData.url.contains("/login.php")) {
						webProgressBar.setVisibility(View.GONE);
						disposeLoginPHP();
					} else if (webData.data == null || webData.data.isEmpty()) {
						
						webView.setVisibility(View.GONE);
						webProgressBar.setVisibility(View.GONE);
					} else {
						// The page URL is the base so relative links resolve against it; the
						// spinner is hidden later by onPageFinished, and only pages that render
						// are pushed onto the stack.
						webView.loadDataWithBaseURL(webData.url, webData.data, "text/html", webData.encodetype,null);
						webView.setVisibility(View.VISIBLE);
						webdatalist.add(webData);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
           super.onPostExecute(result);
		}
	}

	// 接收广播 start
	private class MyReceiver extends BroadcastReceiver {// 广播接收类

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("tag","intent.getAction()="+ intent.getAction()+" action= " + intent.getExtras().getString("action"));
			try {
				if (intent.getAction().equals("com.elbefen.medicalcenter.Login")) {// 登录状态广播
					// refresh fetches the current page again; close finishes the screen unless it
					// shows password recovery or is in inner mode.
					if (intent.getExtras().getString("action").equals("refresh")) {// 重新加载页面
						loadUrlAsyncTask();
					} else if (intent.getExtras().getString("action").equals("close")) {// 退出登录,销毁界面
						if (!loadUrl.endsWith("find_pwd.php")&&!isInner)
									finish();
					}
				} else if (intent.getAction().equals("com.elbefen.medicalcenter.wxlogin")) {// 微信登录状态广播
					if (intent.getExtras().getString("action").equals("wxlogin")) {// 微信登录
						String url=intent.getExtras().getString("url");
						// Only an https URL whose host is api.weixin.qq.com is accepted; it is
						// stored in responseURL and handled on the UI thread by UPLOAD_DATA7.
						if (isWeixinApiUrl(url)) {
							responseURL=url;
							Log.e("tag","responseURL received");
							handler.sendEmptyMessage(UPLOAD_DATA7);
						}
					}
				}else if (intent.getAction().equals("com.elbefen.medicalcenter.webactivity")) {// Web界面状态广播
					if (intent.getExtras().getString("action").equals("switch")) {// 界面切换
						// switch is ignored in web mode; in login mode a selfId of -1 is treated
						// as logged out and shows the form.
						if (isWebActivity)
							return;
						if (ApplicationApp.selfId != -1) {
							weblayout.setVisibility(View.VISIBLE);
							loginlayout.setVisibility(View.GONE);
							// Loads only when the broadcast names this screen's curpage and
							// nothing has been loaded yet, so switching back does not fetch the
							// page twice.
							if (intent.getExtras().getInt("curpage") == curpage
									&& webdatalist.size()==0)
								loadUrlAsyncTask();
						} else {
							weblayout.setVisibility(View.GONE);
							loginlayout.setVisibility(View.VISIBLE);
						}
					}
				} else if (intent.getAction().equals("com.elbefen.medicalcenter.MY_RECEIVER")) {
					Bundle bundle = intent.getExtras();
					// exit and close both just finish this screen.
					if (bundle.getString("action").equals("exit")){// 退出程序
						finish();
					}else if (bundle.getString("action").equals("close")){// 关闭界面
						finish();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 接收广播 end

	/* Web界面 触发事件 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("tag", "shouldOverrideUrlLoading url=" + url);
			try {
				if (isDistory)
					return true;
				// While the login page is showing, any navigation switches to the login form.
				if (view.getUrl()!=null&&view.getUrl().toLowerCase().contains("/login.php")) {
					disposeLoginPHP();
				}else if (view.getUrl()!=null&&url.startsWith("tel:")){
						// tel: links open through ACTION_VIEW.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));  
						startActivity(intent);  
				}else{
					if (!isInner){
						weblayout.setVisibility(View.VISIBLE);
						webProgressBar.setVisibility(View.VISIBLE);
						// Revisiting a URL already on the stack (ignoring case) drops it and every
						// later entry before the new fetch pushes it again: with [A,B,C], a click
						// on B leaves [A], then [A,B].
						for (int i=0;i<webdatalist.size();i++){
							if (webdatalist.get(i).url.equalsIgnoreCase(url)){//清除后面的WEB历史记录
								for (int j=webdatalist.size()-1;j>=i;j--){
									webdatalist.remove(j);
								}
							}
						}
						new WebDataTask(url).execute();
					}else{
						// In inner mode each link opens in a new screen.
						MainActivity.startLogin_WebActivity(context, url, -1, "",
								false, "", true);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			try {
				if (isDistory)
					return;
				Log.e("tag", "onPageFinished view.getUrl()=" + view.getUrl());
				webProgressBar.setVisibility(View.GONE);
				// The bridge script runs again after every load because loadDataWithBaseURL
				// replaces the whole document.
				addClickListener();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.e("tag", "onPageStarted url=" + url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			try {
				if (!isDistory) {
					Log.e("tag", "onReceivedError failingUrl=" + failingUrl);
					// A failed load blanks and hides the WebView; an exception here is silently
					// ignored.
					webView.loadUrl("about:blank");
		            webView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
		
			}
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}

	/* Web页控制 */
	public class WebChromeClient extends android.webkit.WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			try {
				if (!isDistory) {
					// The bar is hidden at 100 and shown again for any lower value.
					if (newProgress == 100)
						webView.progressbar.setVisibility(View.GONE);
					else {
						if (webView.progressbar.getVisibility() == View.GONE)
							webView.progressbar.setVisibility(View.VISIBLE);
						webView.progressbar.setProgress(newProgress);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			Log.e("tag", "onJsAlert url=" + url);
			return super.onJsAlert(view, url, message, result);
		}

	}

	@Override
	protected void onPause() {
		try {
			// Closes the progress dialog shown for the QQ login when the screen leaves the
			// foreground.
			if (askdialog != null && askdialog.isShowing())
				askdialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}

	/* 销毁资源 */
	@Override
	protected void onDestroy() {
		try {
			// Set first so that pending tasks and WebView callbacks stop touching views.
			isDistory = true;
			Log.e("tag", "Login_WebActivity onDestroy");
			// Only login-mode screens (neither inner nor web) send Login/close, which other
			// listening instances act on in their receivers.
			if (!isInner && !isWebActivity) {
				Intent intent = new Intent();
				intent.setAction("com.elbefen.medicalcenter.Login");
				intent.putExtra("action", "close");
				context.sendBroadcast(intent);
			}
			// Pairs with registerReceiver in addListener.
			unregisterReceiver(receiver);

			webView.stopLoading();
			webView.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error ee) {
			ee.printStackTrace();
		}
		super.onDestroy();
	}

	/* button点击事件分配 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.headLeft:
			webviewBack();
			break;
		case R.id.errorlayout:
			// Retries errorUrl only when no load is in progress, judged by whether the spinner is
			// visible.
			if (webProgressBar.getVisibility()!=View.VISIBLE){
				weblayout.setVisibility(View.VISIBLE);
				webProgressBar.setVisibility(View.VISIBLE);
				new WebDataTask(errorUrl).execute();
			}
			break;

		case R.id.loginLeft:
			finish();
			break;
		case R.id.username_clear:
			username.setText("");
			break;
		case R.id.password_clear:
			password.setText("");
			break;
		case R.id.forgetpwd:
			// Opens the password recovery page as a new screen and closes this one.
			MainActivity.startLogin_WebActivity(context, "http://"
					+ ApplicationApp.ipAdd + "/find_pwd.php", -1, "密码找回",
					false, "", true);
			finish();
			break;
		case R.id.registerid:
			Intent rintent = new Intent();
			rintent.setClass(this, RegisterPage1Activity.class);
			startActivity(rintent);
			break;
		case R.id.loginbtn:
			try {
				// Both fields must be non-empty; the button stays disabled until UPLOAD_DATA2 or
				// UPLOAD_DATA3 enables it again.
				if (username.getText().length() > 0
						&& password.getText().length() > 0) {
					WindowManager windowManager = getWindowManager();
					Display display = windowManager.getDefaultDisplay();
					int dialogWidth = display.getWidth();
					LoadingDialog ld = new LoadingDialog(context,
							dialogWidth, "正在提交数据...请稍后...", false);
				    loadingDialog = ld.getLoadingDialog();
					loginbtn.setEnabled(false);
					new Thread(new MyLoginRunnable(0, null, null)).start();
				} else {
					ApplicationApp.toastShow("请输入账号或密码!");
				}
				// The keyboard is hidden in both branches; any failure is only printed.
				InputMethodManager inputMethodManager = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.weixinlogin:
			login_wexinLogin();
			break;
		case R.id.qqlogin:
			login_QQLogin();
			break;
		case R.id.headRight:
			finish();
			break;
		default:
			break;
		}
	}

	// logintype 0 uses the form fields, 1 uses the openid and profile from the QQ callback, 2 uses
	// the profile fetched in return_wxLogin.
	public class MyLoginRunnable implements Runnable {
		private int logintype = 0;
		private JSONObject logindata;
		private JSONObject detaildata;

		public MyLoginRunnable(int logintype, JSONObject logindata,
				JSONObject detaildata) {
			this.logintype = logintype;
			this.logindata = logindata;
			this.detaildata = detaildata;
		}

		@Override
		public void run() {
			try {
				// Request array: the command, then credentials or provider, nickname, avatar URL,
				// full profile JSON, openid and unionid (empty for QQ), followed by "android" and
				// the broadcast ID.
				JSONArray loginArray = new JSONArray();
				String usernameStr = "";
				if (logintype == 0) {
					usernameStr = username.getText().toString();
					loginArray.put("login");
					loginArray.put(usernameStr);
					loginArray.put(password.getText().toString());
				} else if (logintype == 1) {
					usernameStr = this.logindata.getString("openid");
					loginArray.put("extend_login");
					loginArray.put("qq");
					loginArray.put(detaildata.getString("nickname"));
					loginArray.put(detaildata.getString("figureurl_qq_2"));
					loginArray.put(detaildata.toString());
					loginArray.put(usernameStr);
					loginArray.put("");
				} else if (logintype == 2) {
					usernameStr = detaildata.getString("openid");
					loginArray.put("extend_login");
					loginArray.put("wx");
					loginArray.put(detaildata.getString("nickname"));
					loginArray.put(detaildata.getString("headimgurl"));
					loginArray.put(detaildata.toString());
					loginArray.put(usernameStr);
					loginArray.put(detaildata.getString("unionid"));
				}
				loginArray.put("android");
				// 获取广播ID
				if (ApplicationApp.boardcastId != null
						&& ApplicationApp.boardcastId.length() > 0)
					loginArray.put(ApplicationApp.boardcastId);
				else {
					ApplicationApp.boardcastId = ApplicationApp.pushM
							.getBoardCastId();
					if (ApplicationApp.boardcastId != null
							&& ApplicationApp.boardcastId.length() > 0)
						loginArray.put(ApplicationApp.boardcastId);
					else {
						sendErrorData("登录出错，请检查！");
						return;
					}
				}
				String loginparam = loginArray.toString();
				String result = ElbefenSocket.mySocket(ApplicationApp.ipAdd,
						ApplicationApp.port, loginparam, 30000);
				Log.e("tag", "login result received");
				// Replies use a prefix: "+" followed by a JSON array, "-" followed by an error
				// message.
				if (result.startsWith("+")) {
					JSONArray logindata = new JSONArray(result.substring(1));
					// 将登陆用户数据保存到数据库中
					String sname = logindata.getString(4);
					// The index letter is the first letter of the name's pinyin initials, or "?"
					// when none are produced; initials "zs" give "z".
					String snameH = PinYin.hanziToPingHead(sname);
					if (snameH.length() == 0)
						snameH = "?";
					else
						snameH = snameH.substring(0, 1);

					// replace into inserts the row or overwrites the row it conflicts with, so
					// logging in again does not fail on a duplicate.
					ApplicationApp.mamsDB
							.execSQL("replace into MsgUserInf(username,id,letter,phone,loginname,groupname,groupid,rolename,roleid,faceurl,sex,workphone,birthday,address,qq,email,remark,hash) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
									new Object[] { usernameStr,
											String.valueOf(logindata.getLong(0)),
											snameH,
											logindata.getString(7),
											sname,
											"", "", "", "",
											logindata.getString(3),
											logindata.getString(8),
											"", "", "", "", "", "", "" });

					// The friend list is requested with the new user id and security code.
					JSONArray getFriends = new JSONArray();
					getFriends.put("get_friends");
					getFriends.put(logindata.getLong(0) + "");
					getFriends.put(logindata.getString(1));
					String friendsStr = ElbefenSocket.mySocket(
							ApplicationApp.ipAdd, ApplicationApp.port,
							getFriends.toString(), 30000);
					// 保存好友数据
					if (friendsStr.startsWith("+")) {
						// A friend entry that fails to parse is skipped without stopping the rest.
						JSONArray friendArray = new JSONArray(
								friendsStr.substring(1));

						for (int i = 0; i < friendArray.length(); i++) {
							try {
								JSONObject fdata = friendArray.getJSONObject(i);
								String name = fdata.getString("uname");
								String nameH = PinYin.hanziToPingHead(name);
								if (nameH.length() == 0)
									nameH = "?";
								else
									nameH = nameH.substring(0, 1);

								ApplicationApp.mamsDB
										.execSQL("replace into MsgUserInf(username,id,letter,phone,loginname,groupname,groupid,rolename,roleid,faceurl,sex,workphone,birthday,address,qq,email,remark,hash) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
												new Object[] { usernameStr,
														String.valueOf(fdata.getLong("uid")),
														nameH,
														"",
														name,
														"", "", "", "",
														fdata.getString("avatar"),
														"", "", "", "", "", "", "", "" });
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Session fields and preferences are saved only after the friend list
						// succeeds, so a failed friend fetch leaves no stored login.
						ApplicationApp.selfId = logindata.getLong(0);
						ApplicationApp.securitycode = logindata.getString(1);
						ApplicationApp.selfFace = logindata.getString(3);
						ApplicationApp.selfName = logindata.getString(4);
						ApplicationApp.accountName = usernameStr;
						SharedPreferences.Editor et = ApplicationApp.preferences.edit();
						et.putLong("logintype", logintype);
						et.putLong("selfId", ApplicationApp.selfId);
						et.putString("accountName", ApplicationApp.accountName);
						et.putString("securitycode",
								ApplicationApp.securitycode);
						// 保存登陆用户的身份证
						et.putString("selfcardid", logindata.getString(5));
						et.commit();
						// Broadcasts ask the message list, self page and web screens to reload
						// with the new session.
						Intent msgintent = new Intent();
						msgintent.setAction("com.elbefen.medicalcenter.msglistpage");
						msgintent.putExtra("action", "refresh");
						context.sendBroadcast(msgintent);

						Intent selfIntent = new Intent();
						selfIntent.setAction("com.elbefen.medicalcenter.selfactivity");
						selfIntent.putExtra("action", "reload");
						context.sendBroadcast(selfIntent);

						Intent webIntent = new Intent();
						webIntent.setAction("com.elbefen.medicalcenter.webactivity");
						webIntent.putExtra("action", "refresh");
						context.sendBroadcast(webIntent);

						handler.sendEmptyMessage(UPLOAD_DATA2);

						ApplicationApp.msgDispose.setGetListMsg();
						return;
					} else if (friendsStr.startsWith("-")) {
						sendErrorData(friendsStr.substring(1));
						return;
					}
				} else if (result.startsWith("-")) {
					sendErrorData(result.substring(1));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after an exception or a reply with neither prefix, so every failure path
			// ends with a message to the UI.
			sendErrorData("登录出错，请检查！");
		}
	}

	public void login_QQLogin() {
		// The progress dialog is requested through the handler first; the QQ client is then built
		// on a worker thread, and its detail callback starts a type-1 login.
		handler.sendEmptyMessage(UPLOAD_DATA8);
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
						qqloginapi=new QQLogin(context,new qqlogininterface() {
								@Override
								public void getlogindata(JSONObject data) {
									Log.e("tag","getlogindata");
								}
								@Override
								public void getldetaildata(JSONObject data,JSONObject detaildata) {
									Log.e("tag","getldetaildata");
									new Thread(new MyLoginRunnable(1, data,detaildata)).start();
								}
							});
						qqloginapi.qqlogin();
				}
			}).start();
		} catch (Exception e) {
			try {
				if (askdialog != null && askdialog.isShowing())
					askdialog.dismiss();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			
		}
	}

	/* 微信登录 */
	public void login_wexinLogin() {
		// If the app is installed, an auth request with snsapi_userinfo scope is sent; nothing is
		// returned here, and the screen reacts to a later wxlogin broadcast carrying a URL.
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		if (api.isWXAppInstalled()) {
			api.registerApp("WX_APP_ID_PLACEHOLDER");
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo_test";
			api.sendReq(req);
		} else {
			Toast.makeText(context, "微信客户端未安装，请确认!", Toast.LENGTH_SHORT).show();
		}
	}

	// Set by the receiver after isWeixinApiUrl accepts the URL, then requested by return_wxLogin.
	private String responseURL="";

	// null or a non-https scheme gives false; https with host api.weixin.qq.com, in any letter
	// case, gives true.
	private boolean isWeixinApiUrl(String url) {
		if (url == null)
			return false;
		Uri uri = Uri.parse(url);
		return "https".equalsIgnoreCase(uri.getScheme())
				&& "api.weixin.qq.com".equalsIgnoreCase(uri.getHost());
	}

	// Two chained Volley requests: responseURL returns access_token and openid, which build the
	// userinfo URL; that profile goes to responseJSONObject and UPLOAD_DATA6 then starts the
	// type-2 login.
	public void return_wxLogin() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		int dialogWidth = display.getWidth();
		LoadingDialog ld = new LoadingDialog(context, dialogWidth,
				"正在加载中...请稍后...", false);
	    loadingDialog = ld.getLoadingDialog();
		// The dialog can be cancelled, because a first reply lacking token fields is only printed
		// and no message closes the dialog.
		loadingDialog.setCancelable(true);
		loadingDialog.show();
		loginbtn.setEnabled(false);

		
		Response.Listener<String> reListener=new Response.Listener<String> () {
		      
			// 这是成功的回调函数
			@Override
			public void onResponse(String response) {
			Log.e("TAG", "onResponse received");
				try {
					JSONObject jo=new JSONObject(response);
					String detailurl="https://api.weixin.qq.com/sns/userinfo?access_token="+jo.getString("access_token")+"&openid="+jo.getString("openid");
					Response.Listener<JSONObject> deListener=new Response.Listener<JSONObject> () {
					// 这是成功的回调函数
						@Override
						public void onResponse(JSONObject response) {
							Log.e("TAG", "onResponse="+response);
							responseJSONObject=response;
							handler.sendEmptyMessage(UPLOAD_DATA6);
						}
					};
					Response.ErrorListener deerrListener=new Response.ErrorListener() {
					// 这是失败的回调函数
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("TAG", error.getMessage(), error);
							Toast.makeText(ApplicationApp.context, "获取数据失败，请重试！", Toast.LENGTH_SHORT).show();
							handler.sendEmptyMessage(UPLOAD_DATA3);
						}
					};
					JsonObjectRequest jsonObjectRequest1=new JsonObjectRequest(detailurl,null, deListener,deerrListener){

						@Override
						protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
							Response<JSONObject> response1;
							try {
								 // The body is decoded as UTF-8 whatever the header says, and any
								 // parse failure becomes a ParseError sent to the error listener.
								 JSONObject jsonObject=new JSONObject(new 
								 String(response.data,"UTF-8"));
								 response1=Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
							} catch (UnsupportedEncodingException e) {
								 response1=Response.error(new ParseError(e));
							} catch (Exception ex) {
								response1=Response.error(new ParseError(ex));
							}
							return response1;
						}
					};
					ApplicationApp.mQueue.add(jsonObjectRequest1);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		};
		Response.ErrorListener errListener=new Response.ErrorListener() {
		// 这是失败的回调函数
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("TAG", error.getMessage(), error);
				Toast.makeText(ApplicationApp.context, "获取数据失败，请重试！", Toast.LENGTH_SHORT).show();
				// UPLOAD_DATA3 with no data shows the default error text, dismisses the dialog and
				// re-enables the button.
				handler.sendEmptyMessage(UPLOAD_DATA3);
			}
		};
		StringRequest stringRequest = new StringRequest(responseURL,reListener, errListener);
		ApplicationApp.mQueue.add(stringRequest);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, including cancelled payments.
		if (resultCode != Activity.RESULT_CANCELED) {
			// QQ登录回调
			if (requestCode == 11101 || requestCode == 10102) {
				Tencent.onActivityResultData(requestCode,resultCode,data,qqloginapi.loginListener);
			}
			else if(requestCode == ZHIFUBAO_VALUE){
				 try{
						// success clears the stack and loads the paysuccess page for the stored
						// orderid; wait and any other action show a toast and step back one page.
						if (data.getExtras().getString("action")
								.equals("success")) {
							titletext = "待就诊";
							titletv.setText(titletext);
							//进来web界面
							webdatalist.clear();
							loadJSData="";
							loadUrl = "http://" + ApplicationApp.ipAdd
									+ "/hosreg.php?action=paysuccess&orgid=1&orderid="+orderid;
							loadUrlAsyncTask();
						}else if (data.getExtras().getString("action")
								.equals("wait")) {
							Toast.makeText(this, "支付结果确认中,请稍后!",
									Toast.LENGTH_SHORT).show();
							webviewBack();
						}else {
							Toast.makeText(this, "支付失败,请重试!",
									Toast.LENGTH_SHORT).show();
							webviewBack();
						}
				}catch(Exception e){
					e.printStackTrace();
				}
		    }
		}
	}

	/* 添加返回监听器 */
	private void webviewBack() {
		// Taps less than 600 ms after the last recorded one are ignored: taps 300 ms apart run
		// only once; clickTime is shared through ApplicationApp.
		if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 600) {
			ApplicationApp.clickTime = System.currentTimeMillis();
			try {
				// With two or more pages, the second-to-last is shown again and the last is
				// removed; otherwise the screen closes unless it is inner, and any exception also
				// closes it.
				if (webdatalist.size() > 1||(webdatalist.size() > 0&&weblayout.getVisibility()!=View.VISIBLE)) {
					webView.loadDataWithBaseURL(webdatalist.get(webdatalist.size()-2).url,
							webdatalist.get(webdatalist.size()-2).data, "text/html", "UTF-8",
							"");// 返回上一界面
					webdatalist.remove(webdatalist.size()-1);
				}else{
					if (!isInner)
						finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}
	}

	/* 系统返回函数重写 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("tag", "Login_WebActivity onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
					// While the login form is showing outside inner mode, back closes the screen;
					// otherwise it steps back through the page stack.
					if (!isInner&&weblayout.getVisibility() != View.VISIBLE)
						finish();
					else {
						webviewBack();
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/* 修改成默认字体大小,不受APP系统字体设置影响 */
	@Override
	public Resources getResources() {
	    // Runs on every call, so the app's text is never scaled by the system font size setting.
	    Resources res = super.getResources();
	    Configuration config=new Configuration();
	    config.setToDefaults();
	    res.updateConfiguration(config,res.getDisplayMetrics() );
	    return res;
	}

	// Created on the UI thread with the activity, so every branch runs there and may touch views.
	private Handler handler = new Handler() {// Handler 根据不同的消息 更新UI
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				webView.loadUrl(loadJSData);
				break;
			case UPLOAD_DATA2:
				try {
					ApplicationApp.toastShow("登录成功");
					try {
						if (loadingDialog != null)
							loadingDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.e("log", "handler isWebActivity="
							+ isWebActivity);
					// In login mode the screen closes after login; in web mode it broadcasts a
					// Login refresh, shows the web layout and clears the form.
					if (!isWebActivity)
						finish();
					else {
						Intent intent = new Intent();
						intent.setAction("com.elbefen.medicalcenter.Login");
						intent.putExtra("action", "refresh");
						context.sendBroadcast(intent);
						weblayout.setVisibility(View.VISIBLE);
						loginlayout.setVisibility(View.GONE);
						username.setText("");
						password.setText("");
						loginbtn.setEnabled(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA3: {// 登录出错
				String errordata = "登录出错，请检查！";
				try {
					// Falls back to the default text when the message carries no data, as when the
					// Volley error listeners send an empty message.
					errordata = msg.getData().getString("data", errordata);
				} catch (Exception e) {
				}
				try {
					if (loadingDialog != null)
						loadingDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				loginbtn.setEnabled(true);
				Toast.makeText(context, errordata, Toast.LENGTH_SHORT).show();
				break;
			}
			case UPLOAD_DATA4:
				try {
					progressDialog.dismiss();
					// A "+" reply opens the payment activity for the stored paytype with
					// ZHIFUBAO_VALUE; "-" shows the server's text, and anything else, including an
					// empty reply, shows a generic failure.
					if (produceContent != null
							&& produceContent.startsWith("+")) {
						Intent intent;
						if (paytype.equals("alipay")) {
							JSONObject produceDetail = new JSONObject(
									produceContent.substring(1));
							intent = new Intent();
							intent.setClass(context,
									ZhiFuBaoPayActivity.class);
							intent.putExtra("data",
									produceDetail.toString());
							startActivityForResult(intent,
									ZHIFUBAO_VALUE);
						} else if (paytype.equals("wxpay")) {
							JSONObject produceDetail = new JSONObject(
									produceContent.substring(1));
							intent = new Intent();
							intent.setClass(context, PayActivity.class);
							intent.putExtra("data",
									produceDetail.toString());
							startActivityForResult(intent,
									ZHIFUBAO_VALUE);
						}
					} else if (produceContent != null
							&& produceContent.startsWith("-")) {
						ApplicationApp.toastShow(produceContent
								.substring(1));
					} else {
						ApplicationApp.toastShow("获取失败,请重试");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA5: {
				titletv.setText(titletext);
				break;
			}
			case UPLOAD_DATA6:
				new Thread(new MyLoginRunnable(2, null,responseJSONObject)).start();
				break;
			case UPLOAD_DATA7:
				return_wxLogin();
				break;
			case UPLOAD_DATA8:
				try {
					askdialog = new BaseDialog(context, BaseDialog.DIALOG_PROGRESS,
							null);
					askdialog.setProgressText("正在加载中,请稍后...");
					askdialog.setCancelable(true);
					askdialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			default:
				break;
			}
		}
	};

	// Set by openalipayDialog; read by getalipyRunnable, the UPLOAD_DATA4 branch and the
	// paysuccess URL in onActivityResult.
	String orderid = "";
	String paytype = "";

	Runnable getalipyRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// The reply is cleared first so a failed request never reuses an earlier one, and
				// UPLOAD_DATA4 is sent even after an exception so the progress dialog is
				// dismissed.
				produceContent = "";

				JSONArray jdata = new JSONArray();
				jdata.put("checkpay");
				jdata.put(ApplicationApp.selfId + "");
				jdata.put(ApplicationApp.securitycode);
				jdata.put(orderid);

				produceContent = ElbefenSocket.mySocket(ApplicationApp.ipAdd,
						ApplicationApp.port, jdata.toString(), 30000);

			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendEmptyMessage(UPLOAD_DATA4);
		}
	};

	BaseDialog progressDialog;

	/* 登录页面输入账号,密码监听器 */
	private TextWatcher uwatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			try {
				if (cs.toString().length() > 0) {
					username_clear.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE keeps the button's space in the layout, so the field does not
					// shift as text comes and goes.
					username_clear.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}

	};
	private TextWatcher pwatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence cs, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
			try {
				if (s.toString().length() > 0) {
					password_clear.setVisibility(View.VISIBLE);
				} else {
					// Same rule as the username field: the clear button shows only while the
					// password field has text.
					password_clear.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}

		@Override
		public void afterTextChanged(Editable arg0) {

		}

	};

	// Written by the userinfo Volley callback and read by the handler's UPLOAD_DATA6 branch.
	private JSONObject responseJSONObject=null;
}
