/*
 * Shows the symptom list for one body-part id and opens a detail page for the tapped symptom. init
 * reads the "clickid" and "showname" extras, binds an empty list to the ListView and calls
 * getDataFromId, which queries the server on a worker thread. disposeSymptomsData fills
 * templistdata and listdataid on that thread, and the handler copies templistdata into the
 * adapter's list on the main thread. A row tap forwards the symptom text and the id at the same
 * position to DiagnoseRequestActivity, and a broadcast carrying "close" finishes the activity.
 */
package com.elbefen.medicalcenter.diagnose;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.helper.CheckData;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 症状表现选择页，点击后弹出一个页面进行不同的选项选择
 * 
 * @category 症状表现选择页
 */
public class DiagnoseChooseActivity extends Activity {

	public final int UPLOAD_DATA1 = 0X0001;

	public final int UPLOAD_DATA2 = 0X0002;

	public final int UPLOAD_DATA3 = 0X0003;

	public final int UPLOAD_DATA4 = 0X0004;

	public final int UPLOAD_DATA5 = 0X0005;

	public final int UPLOAD_DATA6 = 0X0006;

	Context context = null;

	TextView titletext = null;
	
	ListView contentview;
	
	private View headLeft;
	
	private ProgressBar diagnosechooseprogressBar;
	/**
	 * Backing list of the adapter; it is refilled in place and never replaced, so
	 * notifyDataSetChanged is enough to refresh the view.
	 */
	List<String> listdata;
	public ArrayAdapter<String> adapter = null;
	/**
	 * Symptom ids parallel to listdata: entry i is the id of the row at position i.
	 */
	List<String> listdataid;
	/**
	 * Worker-thread staging list, copied into listdata by the handler and then emptied.
	 */
	List<String> templistdata;

	private String clickid = "";
	
	private String showname = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or the call throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diagnosechoose);
		init();
		addListener();
	}

	private void init() {
		context = this;
		headLeft = findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		contentview = (ListView) findViewById(R.id.contentview);
		diagnosechooseprogressBar = (ProgressBar) findViewById(R.id.diagnosechooseprogressBar);
		// A missing extras bundle throws here and is only logged, so no request is sent and the
		// list stays empty.
		try {
			clickid = getIntent().getExtras().getString("clickid");
			showname = getIntent().getExtras().getString("showname");
			titletext.setText(showname);
			listdata = new ArrayList<String>();
			adapter = new ArrayAdapter<String>(this, R.layout.diagnose_chooseitem,
					R.id.diagnosetext, listdata);

			contentview.setAdapter(adapter);
			getDataFromId(clickid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addListener() {
		headLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DiagnoseChooseActivity.this.finish();
			}
		});
		contentview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes both parallel lists; if no data has arrived yet or an index is
				// out of range, the exception is caught and a toast reports a data parsing error.
				try {
					Intent intent = new Intent();
					intent.setClass(context, DiagnoseRequestActivity.class);
					intent.putExtra("title", listdata.get(position).toString());
					intent.putExtra("id", listdataid.get(position).toString());
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "数据解析出错!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		receiver = new MyReceiver();  
        IntentFilter filter = new IntentFilter();  
        filter.addAction("com.elbefen.medicalcenter.diagnose");  
        registerReceiver(receiver, filter);  
	}

	private MyReceiver receiver;  
    private class MyReceiver extends BroadcastReceiver {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	try {
        		// Finishes only when the extra "action" equals "close"; a missing action or extra
        		// throws and is only logged.
        		if(intent.getAction().equals("com.elbefen.medicalcenter.diagnose")){
        			if(intent.getExtras().getString("action").equals("close")){
        				DiagnoseChooseActivity.this.finish(); 
        			}
        		}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }  
    }
    
	/**
	 * Sends ["guide_project","symptoms",clickid] as text prefixed with "regzip ", gunzips the
	 * reply and checks it with CheckData. Only a non-empty checked string posts UPLOAD_DATA1; a
	 * null reply, empty data or any exception falls through to UPLOAD_DATA2. The first character
	 * of the checked string is dropped before the rest is parsed as a JSON object.
	 */
	@SuppressWarnings("unchecked")
	public void getDataFromId(final String clickid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray request = new JSONArray();
					request.put("guide_project");
					request.put("symptoms");
					request.put(clickid);
					byte[] resultbyte = ElbefenSocket.GZIPReadLineSocket(ApplicationApp.ipAdd,ApplicationApp.port,null,"regzip "+request.toString(),30000);
					if(resultbyte!=null){
						String result = DataDispose.decompressionByteToStringGZIP(resultbyte);
						String data = CheckData.CheckStrReturn(result,context);
						if(data!=null&&data.length()>0){
							JSONObject tempObject = new JSONObject(data.substring(1));
							disposeSymptomsData(tempObject);
							handler.sendEmptyMessage(UPLOAD_DATA1);
							return ;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(UPLOAD_DATA2);
			}
		}).start();
	}
	
	/**
	 * Each value of the response object must be an object with "id" and "symptoms" strings; ids go
	 * to listdataid and texts to templistdata in the same key order, e.g.
	 * {"a":{"id":"7","symptoms":"x"}} gives ["7"] and ["x"]. A malformed entry stops the loop and
	 * returns false, keeping the entries read so far.
	 */
	@SuppressWarnings("unchecked")
	public boolean disposeSymptomsData(JSONObject data) {
		templistdata = new ArrayList<String>();
		listdataid = new ArrayList<String>();
		try {
			for (Iterator jsonid = data.keys(); jsonid.hasNext();) {
				String jsonidtext = jsonid.next().toString();
				JSONObject symptom = data.getJSONObject(jsonidtext);
				listdataid.add(symptom.getString("id"));
				templistdata.add(symptom.getString("symptoms"));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Created on the main thread, so its messages run there and may touch views; UPLOAD_DATA1
	 * publishes the list, UPLOAD_DATA2 hides the spinner and shows a network error toast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				listdata.clear();
				listdata.addAll(templistdata);
				templistdata.clear();
				adapter.notifyDataSetChanged();
				diagnosechooseprogressBar.setVisibility(View.GONE);
				break;
			case UPLOAD_DATA2:
				diagnosechooseprogressBar.setVisibility(View.GONE);
				Toast.makeText(context, "网络连接异常",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Resets the configuration to defaults on every call, so for example the system font scale is
	 * forced back to 1 and text sizes ignore the user's setting.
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
