/*
 * An activity that fetches an application list from a server over a reused TCP socket on a
 * background thread and shows it in a ListView, three items per row. A fetch starts on create, on
 * pull-to-refresh and on each "com.elbefen.medicalcenter.selfactivity" broadcast. The fetch thread
 * sends its result to the handler, which updates mainListData and the adapter. Message 14 always
 * ends the refresh animation, whether the fetch succeeded or not. ApplicationMain_Activity starts
 * this activity and shows its window as a pager page.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.adapter.applicationListViewAdapter;
import com.elbefen.medicalcenter.content.MamsContent;
import com.elbefen.medicalcenter.content.ThreeMamsContent;
import com.elbefen.medicalcenter.helper.CheckData;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.view.LoadingDialog;
import com.elbefen.mynciclib.view.UpPullToRefreshView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 第一个Activity
 */
public class Application_Activity extends Activity implements UpPullToRefreshView.OnHeaderRefreshListener {
	private  final int UPLOAD_DATA1_1 = 11;
	private  final int UPLOAD_DATA1_2 = 12;
	private  final int UPLOAD_DATA1_3 = 13;//刷新适配器
	private  final int UPLOAD_DATA1_4 = 14;//下拉刷新完成
	private  final int UPLOAD_DATA1_5 = 15;
	/**
	 * Carries a List<ThreeMamsContent> in msg.obj.
	 */
	private  final int UPLOAD_DATA1_6 = 16;//更新列表数据
	private  final int UPLOAD_DATA1_7 = 17;//显示等待界面
	private  final int UPLOAD_DATA1_8 = 18;//停止显示等待界面
	private  final int UPLOAD_DATA1_9 = 19;//请求数据失败
	JSONArray dataArray;
	/**
	 * The adapter is bound to this same list object, so it is refilled in place with clear and
	 * addAll in handler case 16 and never reassigned.
	 */
	public  List<ThreeMamsContent> mainListData=new ArrayList<ThreeMamsContent>();//主数据
	private Dialog loadingDialog;					//进度对话框
	private Context context=null;			//context
	private MyReceiver receiver;  				//广播接收器
	private UpPullToRefreshView uprefresh=null;   //下拉控件
	private ListView mainListView=null;  //主选择
	private applicationListViewAdapter gridadapter=null;//主适配器
	/**
	 * A socket is reused across fetches while sockettime is non-zero and less than 120000 ms old;
	 * a zero value forces a new connection.
	 */
	private Socket mamssocket=null;//socket
	private long sockettime=0;//sockettime

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_application);
		context=this;
		// Records this screen in the app-wide lastpage field.
		ApplicationApp.lastpage="Application_Activity";
		getViewId();
		init();
		addListener();
	}

	private void getViewId() {//得到实例
		uprefresh=(UpPullToRefreshView)findViewById(R.id.uprefresh);
		mainListView=(ListView)findViewById(R.id.mainListView);
	}

	/**
	 * 初始化界面
	 */
	private void init() {
		// The adapter is bound before the first fetch so that later in-place changes to
		// mainListData show up.
		gridadapter=new applicationListViewAdapter(this,mainListData);
		mainListView.setAdapter(gridadapter);
		gridadapter.notifyDataSetChanged();
		/**
		 * 注册广播接收器
		 */
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elbefen.medicalcenter.selfactivity");
		registerReceiver(receiver, filter);
		// The first fetch starts only after the receiver is registered.
		getAppList();
	}
	/**
	 * 设置点击事件监听
	 */
	private void addListener() {
		uprefresh.setOnHeaderRefreshListener(this);
	}

	/**
	 * 获取网络数据
	 * @param action1 所要请求的数据
	 * @param action2 其他东西
	 * @param pos 位置
	 * @return 返回每三项一组的数据列表, 失败时返回null
	 */
	private List<ThreeMamsContent> getNetData(String action1,String action2,int pos){
		List<ThreeMamsContent> list=null;
		try {
			JSONArray jsonsynchronization=new JSONArray();
			jsonsynchronization.put(URLEncoder.encode(action1,"UTF-8"));///action1
			jsonsynchronization.put(URLEncoder.encode(ApplicationApp.selfId+"","UTF-8"));/// 用户身份
			jsonsynchronization.put(URLEncoder.encode(ApplicationApp.securitycode,"UTF-8"));// 用户身份验证码
			jsonsynchronization.put(URLEncoder.encode(action2,"UTF-8"));
			//Socket有效性 2分钟
			SocketAddress isa=null;
			// A new connection is opened when there is no socket, no recorded time, a socket older
			// than 2 minutes, or a closed one. The old socket is closed first, and connecting
			// times out after 30000 ms.
			if(mamssocket==null||sockettime==0||Math.abs(System.currentTimeMillis()-sockettime)>120000||mamssocket.isClosed()){
				closeMamsSocket();
				mamssocket=new Socket();
				isa = new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
				mamssocket.connect(isa, 30000);
			}
			byte[] resultbyte=ElbefenSocket.GZIPReadLineSocket(ApplicationApp.ipAdd, ApplicationApp.port,mamssocket, "regzip "+jsonsynchronization.toString(), 30000);
			if(resultbyte==null){
				return null;
			}
			String result=DataDispose.decompressionByteToStringGZIP(resultbyte);
			result= CheckData.CheckStrReturn(result,context);
			// A reply that does not start with "+" yields null, so the caller reports a failure.
			if(result==null||!result.startsWith("+")){
				return null;
			}
			list=new ArrayList<ThreeMamsContent>();
			if(result!=null&&result.length()>0&&result.startsWith("+")){
				// Only a successful reply refreshes sockettime, so the two-minute reuse window
				// counts from the last good reply.
				sockettime=System.currentTimeMillis();
				JSONArray jsonArray=new JSONArray(result.substring(1,result.length()));
				// Each row takes indexes i, i+1 and i+2, and a missing item is left null. Seven
				// objects give rows (0,1,2), (3,4,5) and (6,null,null); each item's id is its
				// index as a string.
				for (int i = 0; i < jsonArray.length(); i+=3) {
					MamsContent con1= new MamsContent(i+"", jsonArray.getJSONObject(i), "data");
					MamsContent con2=null;
					MamsContent con3=null;
					if(i+1<jsonArray.length()){
						con2=new MamsContent(i+1+"", jsonArray.getJSONObject(i+1), "data");
					}
					if(i+2<jsonArray.length()){
						con3=new MamsContent(i+2+"", jsonArray.getJSONObject(i+2), "data");
					}
					ThreeMamsContent con=new ThreeMamsContent(con1, con2, con3);
					list.add(con);
				}
			}
		}catch (Exception ie) {
			ie.printStackTrace();
			return null;
		}
		return list;
	}

	/**
	 * 获取应用列表
	 */
	public void getAppList(){
		// Each call starts a new thread. Locking on the activity makes overlapping fetches, such
		// as a refresh and a broadcast, run one after another over the shared socket. A failed
		// fetch closes the socket so the next one reconnects.
		new Thread(new Runnable() {
			public void run() {
				// The thread never enters Looper.loop(), so it ends after each fetch.
				Looper.prepare();

				try{
					//更改适配器
					synchronized (Application_Activity.this) {
						List<ThreeMamsContent> data=getNetData("getapplist","", 0);
						if(data==null){
							closeMamsSocket();
						}else{
							// The handler was created with the activity, so the list and adapter
							// are changed on that thread rather than on this fetch thread.
							handler.sendMessageDelayed(handler.obtainMessage(UPLOAD_DATA1_6, data), 0);
						}
					}

				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// Sent in finally, so the refresh header is reset even after a failure or an
					// exception.
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1_4,0);
				}
			}
		}).start();
	}

	/**
	 * 关闭所有的socket
	 */
	private void closeMamsSocket(){
		// Input, output and the socket are each closed in their own try, so one failure does not
		// stop the rest. The field always ends null, which makes getNetData open a fresh
		// connection.
		if(mamssocket!=null){
			try{
				mamssocket.getInputStream().close();
			}catch(Exception e){}
			try{
				mamssocket.getOutputStream().close();
			}catch(Exception e){}
			try{
				mamssocket.close();
				mamssocket=null;
			}catch(Exception e){
				mamssocket=null;
			}
		}
	}

	/**
	 * 退出的时候注销广播接收器
	 */
	@Override
	protected void onDestroy() {
		// The socket is closed here as well, so no connection stays open after the activity ends.
		unregisterReceiver(receiver);
		closeMamsSocket();
		super.onDestroy();
	}

	/**
	 *  监听是否按下返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key is reported as not handled here.
		return false;

	}

	/**
	 * 下拉刷新事件
	 */
	@Override
	public void onHeaderRefresh(UpPullToRefreshView view) {
		try{
			getAppList();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 进度效果
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPLOAD_DATA1_3: {//刷新列表
					if(gridadapter!=null){
						gridadapter.notifyDataSetChanged();
					}
					break;
				}
				case UPLOAD_DATA1_4: {
					uprefresh.onHeaderRefreshComplete();
					break;
				}
				case UPLOAD_DATA1_6: {//更新列表数据
					// Rows are copied into mainListData and the message's list is emptied; the
					// refresh layout is made visible again, undoing case 18.
					List<ThreeMamsContent> temp = (List<ThreeMamsContent>) msg.obj;
					//显示父布局
					try {
						if (uprefresh != null) {
							uprefresh.setVisibility(View.VISIBLE);
						}
						if (gridadapter != null) {
							mainListData.clear();
							mainListData.addAll(temp);
							temp.clear();
							temp = null;
						}
					} catch (Exception e) {
					}
					gridadapter.notifyDataSetChanged();
					break;
				}
				case UPLOAD_DATA1_7: {//显示加载对话框
					try {
						WindowManager windowManager = getWindowManager();
						Display display = windowManager.getDefaultDisplay();
						int screenWidth = display.getWidth();
						// The dialog is built on the host activity's static context, using the
						// current screen width.
						LoadingDialog ld = new LoadingDialog(ApplicationMain_Activity.context, screenWidth, "正在获取数据中...请稍后...", true);
						loadingDialog = ld.getLoadingDialog();
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				}
				case UPLOAD_DATA1_8: {
					//关闭加载对话框并隐藏父布局
					try {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						if (uprefresh != null) {
							// GONE hides the refresh layout and frees its space until case 16
							// shows it again.
							uprefresh.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				case UPLOAD_DATA1_9: {
					try {
						if (loadingDialog != null) {
							loadingDialog.dismiss();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Shows a failure toast after the dialog is dismissed.
					ApplicationApp.toastShow("获取数据失败");
					break;
				}
			}
		}
	};


	/**
	 * 解决多语言问题
	 */
	@Override
	public Resources getResources() {
		// Each call resets the resources to a default configuration, the same as in the host
		// activity.
		Resources res = super.getResources();
		Configuration config=new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config,res.getDisplayMetrics() );
		return res;
	}

	/**
	 * 广播接收器消息
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if (intent.getAction()
						.equals("com.elbefen.medicalcenter.selfactivity")) {
					// Each matching broadcast starts a full new fetch, serialized with any fetch
					// already running.
					getAppList();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
