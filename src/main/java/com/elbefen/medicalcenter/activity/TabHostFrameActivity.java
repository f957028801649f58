/*
 * Hosts seven tabbed child activities inside an ActivityGroup, with a custom row of BorderTextView
 * headers above the tab content. onCreate hides the keyboard and the title, then runs initData,
 * getViewId and InitTabHost in that order. initData builds the tab list as JSON and creates the
 * header list. InitTabHost creates one header and one intent-based tab for each entry. Clicking a
 * header switches to its tab and swaps the header colours so that only the chosen one is inverted.
 */
package com.elbefen.medicalcenter.activity;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.elbefen.medicalcenter.R;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BorderTextView;
import com.elbefen.mynciclib.lib.CustomTabHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 标签页框架
 * 
 */
public class TabHostFrameActivity extends ActivityGroup{
	public CustomTabHost tabHost;
	/**
	 * Entry i is the header for tab i; MyOnClickListener relies on this index match to recolour
	 * the headers.
	 */
	private List<BorderTextView> textlist;
	public Context context;
	private LinearLayout directionhead;
	/**
	 * Entries hold title, bgcolor and activityname; the field is null if building the list failed,
	 * and then no tabs are created.
	 */
	private JSONArray pagecontent;
	private final int UPLOAD_DATA1=1;
	private final int UPLOAD_DATA2=2;
	
	private String bgcolor="#ffffff";
	/**
	 * choosecolor is the selected background and the unselected text colour; nochoosecolor is the
	 * reverse.
	 */
	private String choosecolor="#454648";
	private String nochoosecolor="#ffffff";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//隐藏软键盘
		//隐藏标题(setContentView之前)
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabhostframe);
		// initData and getViewId must run before InitTabHost, which needs pagecontent, textlist,
		// tabHost and directionhead.
		initData();
		getViewId();
		InitTabHost();
		addListener();
	}
	
	/**
	 * 初始化页面数据
	 */
	public void initData()
	{
		try
		{
		  pagecontent=getGData();
	  	context=this;
	  	
	  	DisplayMetrics dm=new DisplayMetrics();
		  getWindowManager().getDefaultDisplay().getMetrics(dm);//取屏幕的高和宽
		  
		  textlist=new ArrayList<BorderTextView>();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds seven entries titled 页面0 to 页面6 that all launch the same activity with the shared
	 * bgcolor; on a JSON error it returns null.
	 */
	public JSONArray getGData() 
	{
		JSONArray array;
		try
		{
			array=new JSONArray();
	    JSONObject homejObject= new JSONObject();
	    homejObject.put("title", "页面0");
	    homejObject.put("bgcolor", bgcolor);
	    homejObject.put("activityname", "com.elbefen.medicalcenter.activity.MainActivity4");
	    array.put(homejObject);
	    
	    JSONObject homejObject1= new JSONObject();
	    homejObject1.put("title", "页面1");
	    homejObject1.put("bgcolor", bgcolor);
	    homejObject1.put("activityname", "com.elbefen.medicalcenter.activity.MainActivity4");
	    array.put(homejObject1);
	    
	    JSONObject homejObject2= new JSONObject();
	    homejObject2.put("title", "页面2");
	    homejObject2.put("bgcolor", bgcolor);
	    homejObject2.put("activityname", "com.elbefen.medicalcenter.activity.MainActivity4");
	    array.put(homejObject2);
	    
	    JSONObject homejObject3= new JSONObject();
	    homejObject3.put("title", "页面3");
	    homejObject3.put("bgcolor", bgcolor);
	    homejObject3.put("activityname", "com.elbefen.medicalcenter.activity.MainActivity4");
	    array.put(homejObject3);
	    
	    JSONObject homejObject4= new JSONObject();
	    homejObject4.put("title", "页面4");
	    homejObject4.put("bgcolor", bgcolor);
	    homejObject4.put("activityname", "com.elbefen.medicalcenter.activity.MainActivity4");
	    array.put(homejObject4);
	    
	    JSONObject homejObject5= new JSONObject();
	    homejObject5.put("title", "页面5");
	    homejObject5.put("bgcolor", bgcolor);
	    homejObject5.put("activityname", "com.elbefen.medicalcenter.activity.MainActivity4");
	    array.put(homejObject5);
	    
	    JSONObject homejObject6= new JSONObject();
	    homejObject6.put("title", "页面6");
	    homejObject6.put("bgcolor", bgcolor);
	    homejObject6.put("activityname", "com.elbefen.medicalcenter.activity.MainActivity4");
	    array.put(homejObject6);
		}catch(Exception e)
		{
			array=null;
			e.printStackTrace();
		}
		
    return array;
	}
	
	private void getViewId() 
	{
		tabHost = (CustomTabHost) findViewById(android.R.id.tabhost);
		// InitTabHost calls setup again with the local activity manager, which tabs with intent
		// content need.
		tabHost.setup();
		directionhead=(LinearLayout)findViewById(R.id.directionhead);
	}
	
	private void addListener()
	{
		
	}
	
	/*
	 * 初始化标签页
	 */
	private void InitTabHost()
	{
		// Emptied so that header indexes start at 0 and match tab indexes.
		textlist.clear();
		tabHost.setup(getLocalActivityManager());
		if(pagecontent!=null&&pagecontent.length()>0)
		{
			for(int i=0;i<pagecontent.length();i++)
			{
				try
				{
					JSONObject temp=pagecontent.getJSONObject(i);
					
					BorderTextView tView=new BorderTextView(context);
					// Tab 0 starts with the inverted, selected colours to match setCurrentTab(0)
					// below.
					if(i==0)
				  {
				    //页面设置
				    tView.setTextColor(Color.parseColor(nochoosecolor));
				    tView.setBackgroundColor(Color.parseColor(choosecolor));
				  }
				  else
				  {
				    //页面设置
				    tView.setTextColor(Color.parseColor(choosecolor));
				    tView.setBackgroundColor(Color.parseColor(nochoosecolor));
				  }
			      
			      // length is 25dp in pixels; each header asks for 4*length by length and its
			      // weight of 1 shares the free space, with a length/4 margin only at the two
			      // outer ends, e.g. density 2 gives 200 by 50 px and 12 px margins.
			      int length=DataDispose.dip2px(context, 25);
			      LinearLayout.LayoutParams tpars=new LinearLayout.LayoutParams(length*4,length);
						tpars.weight=1;
						if(i==0)
							tpars.leftMargin=length/4;
						if(i==pagecontent.length()-1)
							tpars.rightMargin=length/4;
						tView.setLayoutParams(tpars);
						tView.setTextSize(DataDispose.dip2px(context, 8));
					tView.setText(temp.getString("title"));
						tView.setGravity(Gravity.CENTER);
					// Each listener keeps its own index i, so a click selects the tab added in the
					// same loop pass.
					tView.setOnClickListener(new MyOnClickListener(i));
				  
					directionhead.addView(tView);
				  textlist.add(tView);
				  
					// Starts the activity named in the entry and passes the whole entry JSON as
					// the "content" extra.
					Intent intent=new Intent();
	    		intent.setClassName(getApplication(), temp.getString("activityname"));
				  Bundle bundle=new Bundle();
				  bundle.putString("content", temp.toString());
				  intent.putExtras(bundle);
					
					// The tab tag is the index as a string.
					tabHost.addTab(tabHost
							.newTabSpec(i+"")
							.setIndicator("activity01"+i, null)
							.setContent(
									intent));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
  		}
			// Runs after all tabs are added, matching the header colours set for index 0.
			tabHost.setCurrentTab(0);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	/**
	 * Returns false for every key without calling super, so this group reports keys as unhandled;
	 * a back press is only logged.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
  {
  	// 退出键/返回键
  	if (keyCode == KeyEvent.KEYCODE_BACK)
  	{
  		Log.e("bbs","TabHostFrameActivity onKeyDown KEYCODE_BACK");
  		return false;
  	}
  	return false;
  }
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Same default-configuration override as elsewhere, keeping text size independent of the
	 * system font setting.
	 */
	@Override
	public Resources getResources() {
		//使用默认配置，字体大小不随系统设置变化
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
	
	//事件处理类
	public class MyOnClickListener implements View.OnClickListener
	{
		/**
		 * The tab position this header selects.
		 */
		private int index=0;
		public MyOnClickListener(int i){
			index=i;
		}
		public void onClick(View v) 
		{
			// Switches the tab first, then resets every other header and inverts the chosen one.
			tabHost.setCurrentTab(index);
			
			for(int i=0;i<textlist.size();i++)
			{
				if(i!=index)
				{
					textlist.get(i).setTextColor(Color.parseColor(choosecolor));
					textlist.get(i).setBackgroundColor(Color.parseColor(nochoosecolor));
				}
			}
			
			textlist.get(index).setTextColor(Color.parseColor(nochoosecolor));
			textlist.get(index).setBackgroundColor(Color.parseColor(choosecolor));
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler()
  {
		// Every message falls into the default branch and is ignored.
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				default:
					break;
			}
		}
  };
}
