/*
 * Shows a splash screen while a background thread makes sure the UI configuration is stored in the
 * UIData file under ApplicationApp.savePath, then opens MainActivity. onCreate starts
 * getUIRunnable on a new thread, which touches no views and reports back only by posting
 * UPLOAD_DATA1 (success) or UPLOAD_DATA2 (failure) to handler on the main thread. A cached,
 * non-empty UIData file skips the network request. The splash stays up for about three seconds,
 * and onStop can cancel a queued launch if the activity is stopped within its first second.
 */
package com.elbefen.medicalcenter.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import java.io.File;

/**
 * 启动界面
 *
 */
public class LoadingActivity extends Activity{

	private ImageView imageview = null;
	private final int UPLOAD_DATA1 = 1;			//启动成功
	private final int UPLOAD_DATA2 = 2;			//启动失败
	private final int UPLOAD_DATA3 = 3;
	private Context context = null;
	private String UIDataPath = ApplicationApp.savePath + "/UIData";
	private long starttime = 0;

	/**
	 * Created as a field while the activity is built, so it is bound to the main thread's looper;
	 * the worker thread can post results and have them handled where UI work is allowed.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {//主线程Handler操作UI

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				Intent intent = new Intent();
				intent.setClass(LoadingActivity.this, MainActivity.class);
				context.startActivity(intent);
				finish();
				break;
			case UPLOAD_DATA2:
				Toast.makeText(context, "数据获取失败，请重试！", Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
		};
	};
	
	long time = 0;
	/*
	 * 其他异步操作1
	 */
	private Runnable getUIRunnable = new Runnable() {     
        @Override  
        public void run() {    
        	try{
        	    time = System.currentTimeMillis();
        	    File file = new File(UIDataPath);
        	    if (file.exists() && file.length() > 0) {
        	    	// A cached config was found, so no request is made and the splash is held for
        	    	// a fixed 3000 ms.
        	    	handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 3000);
        	    	return;
        	    }       	    
        		String getmsg = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port, "[\"get_config\"]",30000);
            	// Only a reply starting with "+" counts as success, and the text after the prefix
            	// is what gets saved.
            	if(getmsg.startsWith("+")){
            		String str = getmsg.substring(1);
            		try{
            			FileDispose.writeFile(ApplicationApp.savePath, "/UIData", str);
            			long runtime = System.currentTimeMillis();
            			// Pads the splash to 3 s from when the runnable started. If the request
            			// and the write took 1200 ms, the launch is delayed 1800 ms; past 3000 ms
            			// it is sent at once.
            			if(Math.abs(runtime - time)>3000){
        	    			handler.sendEmptyMessage(UPLOAD_DATA1);
            			}
            			else{
        	    			handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 3000-Math.abs(runtime - time));
        	    		}
            			return;
    	    		}catch(Exception e){
    	    			e.printStackTrace();
    	    		}
            	}
        	}catch (Exception e) {e.printStackTrace();}
        	// Reached on a reply not starting with "+", a failed write, or any exception, so the
        	// user sees the failure toast and the splash closes.
        	handler.sendEmptyMessage(UPLOAD_DATA2);
        }     
    };
	/*
	 * 加载主界面
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);		
		starttime = System.currentTimeMillis();
		context = this;
		
		imageview = (ImageView) findViewById(R.id.loadingimg);
		new Thread(getUIRunnable).start(); 
	}
	
	@Override
	protected void onStop() {
		// If the activity is stopped within a second of creation, a queued launch of MainActivity
		// is dropped and the splash closes.
		if (System.currentTimeMillis() - starttime < 1000) {
			handler.removeMessages(UPLOAD_DATA1);
			finish();
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (imageview != null) {
			imageview.setImageBitmap(null);
		}
		super.onDestroy();
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		// Every key, Back included, is consumed, so the user cannot leave the splash by a key
		// press.
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			return true;
		} 
		else 
		{ 
			return true;
		} 
	} 
	
	// 防止用户设置字体大小
	@Override
	public Resources getResources() {
		// Runs on every call and resets the configuration to defaults, so the system font scale
		// has no effect on this screen.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

}
