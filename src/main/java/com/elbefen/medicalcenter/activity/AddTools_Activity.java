/*
 * Shows a grid of tool apps described by a locally saved JSON list and lets the user download,
 * launch or uninstall each one. onCreate binds the views, then init purges the icon cache when the
 * date key changes, reads toollist.inf into dataArray, builds the grid, and then triggers a
 * pull-to-refresh. The refresh task fetches the list in the background, rereads the file and
 * rebuilds the grid through initViewGroup. initViewGroup fills appList and the FlowLayout in step,
 * and initAPP gives each item its view, its icon (via setApkImg) and its click handler.
 * Long-pressing an item turns on delmode, and a touch on the refresh view or the back key turns it
 * off again. Item clicks and the back button share a 1000 ms debounce stored in
 * ApplicationApp.clickTime.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.content.ToolAppContent;
import com.elbefen.medicalcenter.helper.DownLoadApp;
import com.elbefen.medicalcenter.helper.GetDataFunction;
import com.elbefen.medicalcenter.helper.ReturnBitmapAsyncImageLoader;
import com.elbefen.medicalcenter.lib.FlowLayout;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.view.UpPullToRefreshView;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every item view reports long presses here, and the refresh view reports pull-downs through
 * onHeaderRefresh.
 */
public class AddTools_Activity extends Activity implements View.OnClickListener, View.OnLongClickListener, // 监听组件
		UpPullToRefreshView.OnHeaderRefreshListener // 下拉刷新
{

	private Context context = null;// 上下文

	private String TAG = "mams";// 调试时的标签

	private FlowLayout myViewGroup = null; // 流式布局(用于显示应用软件)

	/**
	 * Holds the parsed contents of toollist.inf and is null until the first successful read.
	 * initViewGroup dereferences it without a check, so callers must ensure it is set.
	 */
	private JSONArray dataArray;

	private View headLeft;// 退出

	/**
	 * Entry order matches the dataArray entries that reached the grid. Click listeners capture an
	 * index into this list, so it is cleared and refilled together with the grid views.
	 */
	private List<ToolAppContent> appList;// 工具内容列表

	private final int UPLOAD_DATA1 = 1; // 长按监听

	private final int UPLOAD_DATA2 = 2;

	private TextView titletext = null;// 标题内容

	private Button headRight = null;// 标题右侧按钮

	private BaseDialog dialog = null; // 下载提示对话框

    private UpPullToRefreshView refreshview; // 下拉刷新对象

	/**
	 * Shared by every item click and overwritten on each one; it is set to null when the package
	 * is not installed.
	 */
	PackageInfo packageInfo;// 应用信息(用于判断是否已安装应用程序)

	private ProgressDialog proDialog; // 等待框

	/**
	 * The long-click listener posts here instead of rebuilding directly, so the grid is rebuilt on
	 * a later message-loop pass, after the long-click callback has returned.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch(msg.what){
			case UPLOAD_DATA1:
				delmode = true;
				initViewGroup();
				break;
			default:
				break;
			}
		}

	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addtools);
		getViewId();// 获取控件
		init();// 初始化
		// This runs after init, so the refresh listener registered there is already in place.
		refreshview.headerRefreshing();//自动执行一次刷新行为
	}

	private void getViewId()//获取控件
	{	
		headLeft=findViewById(R.id.headLeft);
		titletext=(TextView)findViewById(R.id.titletext);
		headRight=(Button)findViewById(R.id.headRight);	
		
		titletext.setText("小工具");
		headRight.setVisibility(View.GONE);

		myViewGroup = (FlowLayout) findViewById(R.id.personlayout);

		refreshview = (UpPullToRefreshView) findViewById(R.id.refreshview1234);
		
	}

	// 初始化
	private void init()
	{
		context = this;// 获取上下文

		appList = new ArrayList<ToolAppContent>();//工具内容列表

		// The first 10 characters of the formatted current time are compared with the stored
		// "toolupdate" value. When they differ, the new value is saved and the folder at
		// DownLoadApp.realPath is deleted, so the purge runs once per change of that prefix.
		String curTime = DataDispose.LongTimetoString(System.currentTimeMillis()).substring(0, 10);
		if(!ApplicationApp.preferences.getString("toolupdate", "").equals(curTime))
		{
			SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
			editor.putString("toolupdate", DataDispose.LongTimetoString(System.currentTimeMillis()).substring(0, 10));
			editor.commit();
			// Deleting this folder removes the cached icons, so setApkImg shows the default icon
			// and initAPP downloads each icon again.
			File deleteImg = new File(DownLoadApp.realPath);// 存储在手机里面的文件夹名字
			FileDispose.deleteFile(deleteImg);// 每天删除一次缓存文件夹
		}
		headLeft.setOnClickListener(this);//退出监听事件
		refreshview.setOnHeaderRefreshListener(this);// 刷新监听事件
		
		readToolList();// 获取存储工具列表
		// dataArray stays null when the file is missing or unreadable, and the grid then stays
		// empty until a refresh succeeds.
		if (dataArray != null)
		{
			initViewGroup();// 添加图标
		}

		// Any touch leaves delete mode. Returning false lets the pull-to-refresh view still handle
		// the same touch.
		refreshview.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(delmode)
				{
					delmode=false;
					initViewGroup();
				}
				return false;
			}});
		// This replaces the listener set a few lines above. A press within 1000 ms of the last
		// recorded click is ignored, and Math.abs also covers a clock that has moved backwards.
		headLeft.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis()-ApplicationApp.clickTime)>1000)
				{
					ApplicationApp.clickTime=System.currentTimeMillis();
					finish();
				}
			}
		});
		
	}

	/**
	 * Entries whose JSON or ToolAppContent construction throws are skipped entirely. If initAPP
	 * returns null, the entry stays in appList without a view, and setApkImg tolerates that.
	 */
	public void initViewGroup()
	{
		myViewGroup.removeAllViews();// 清空流布局控件
		appList.clear();// 清空应用内容

		//循环，增加应用图标
		for (int i = 0; i < dataArray.length(); i++)
		{
			try
			{
				JSONObject jo = dataArray.getJSONObject(i);   //获取其中的一条
				// Appended before initAPP because initAPP reads the entry just added by its index
				// in appList.
				appList.add(new  ToolAppContent( jo, null));  //将JSO数据文件转换为应用内容
				View view=initAPP(jo,appList.size()-1);       //初始化应用图标
				if(view!=null)
				myViewGroup.addView(view);                    //在流布局中添加图标
			}
			catch (Exception e)
			{
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Reads one serialized String from the private file and parses it as a JSON array. On any
	 * failure dataArray keeps its previous value, so a failed read leaves the old grid data in
	 * place.
	 */
	private void readToolList()
	{
		InputStream is = null;
		try
		{
	        is = this.openFileInput("toollist.inf");
	        ObjectInputStream in = new ObjectInputStream(is);
	        dataArray = new JSONArray((String) in.readObject());  //读取文件中的Array添加到dataArray中
	        in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();;
		}
		finally
		{
			FileDispose.closeQuietly(is);
		}
	}

	/**
	 * Refreshes one item's icon: it uses the cached file if present, otherwise the bundled apkicon
	 * drawable. The icon is grayscale when the package is not installed, and the delete badge
	 * follows delmode. It returns false on every path, and callers ignore the result.
	 */
	private boolean  setApkImg(int position)
	{
		try{
		if(appList.get(position).getView()!=null)
		{
			ImageView icon = (ImageView) appList.get(position).getView().findViewById(R.id.ItemImagetool);// 图标

			PackageInfo pInfo = null;
			try
			{
				// A NameNotFoundException leaves pInfo null, which marks the package as not
				// installed below.
				pInfo = context.getPackageManager().getPackageInfo(appList.get(position).getPackageName(), 0);       //判断应用程序是否安装
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
			ImageView delView = (ImageView) appList.get(position).getView().findViewById(R.id.delItemImagetool);  //删除图标
			if(delmode)
			{
				delView.setVisibility(View.VISIBLE);
			}
			else
			{
				delView.setVisibility(View.GONE);
			}
	    	// The cache file name is the MD5 of the icon URL. initAPP and UninstallAPK build the
	    	// same path, so all three refer to the same file.
	    	File fileicon = new File(DownLoadApp.realPath + DataDispose.getMD5(appList.get(position).getApkiconurl()));//存储图标文件

			Bitmap bitmap = null;

			if (fileicon.exists())
			{
				bitmap=BitmapFactory.decodeFile(fileicon.getPath());  //本地读取图标
			}
			else
			{
				bitmap = BitmapDispose.getBitmap_from_Resouce(R.drawable.apkicon, context); // 使用默认图标
			}
			if (pInfo == null) // 未安装
			{		              
				icon.setImageBitmap(BitmapDispose.toGrayscale(bitmap));  //灰度图
			}
			else
			{
				icon.setImageBitmap(bitmap);
			}
		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return false;
	}

	// 初始化应用
	private View initAPP( JSONObject appcontent, final int position)
	{
		View view1 = null;
		try
		{
			view1 = LayoutInflater.from(context).inflate(R.layout.addtoolsitem, null);//工具按钮
			
			appList.get(position).setView(view1);  //工具内容添加布局

			//加载图标
			setApkImg(position);
			File fileicon = new File(DownLoadApp.realPath + DataDispose.getMD5(appList.get(position).getApkiconurl()));
			/** 这里判断是否已下载图标 如果没下载就从远程下载 如果下载 就直接显示 */
			if (!fileicon.exists())
			{
				ReturnBitmapAsyncImageLoader asyncImageLoader = new ReturnBitmapAsyncImageLoader();
				asyncImageLoader.loadBitmap(appList.get(position).getApkiconurl(), DownLoadApp.realPath + DataDispose.getMD5(appList.get(position).getApkiconurl()), new ReturnBitmapAsyncImageLoader.BitmapImageCallback()
				{
					public void imageLoaded(Bitmap imageBitmap, String imageUrl)
					{
						// This matches by URL rather than using the captured position, because
						// appList may have been rebuilt before the download finishes. Every entry
						// sharing the URL gets updated.
						for (int i = 0; i < appList.size(); i++)
						{
							if (appList.get(i).getApkiconurl().equals(imageUrl))
							{
								setApkImg(i);
							}
						}

					}
				});
			}
			
			TextView appname = (TextView) view1.findViewById(R.id.ItemTexttool);// 应用名字
			appname.setText(appList.get(position).getLable());
			
			view1.setTag(appList.get(position).getApkmd5());
			view1.setOnLongClickListener(this); //设置长按监听

			view1.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Both branches below re-query the install state at click time, because
						// the user may have installed or removed the app since the grid was built.
						if(Math.abs(System.currentTimeMillis()-ApplicationApp.clickTime)>1000)
						{
							ApplicationApp.clickTime=System.currentTimeMillis();	
						
							try
							{
								packageInfo = context.getPackageManager().getPackageInfo(appList.get(position).getPackageName(), 0);
							}catch (PackageManager.NameNotFoundException e)
							{
								packageInfo = null;
							}
							if (packageInfo == null)// 未安装
							{
								// Decision table: not installed in delete mode shows a toast; not
								// installed otherwise asks before downloading; installed in delete
								// mode uninstalls; installed otherwise launches, first fetching a
								// security code when none is stored.
								if(delmode)
								{
									ApplicationApp.toastShow("应用程序未安装");
								}
								else
								{
									try
									{
										dialog = new BaseDialog(context, BaseDialog.DIALOG_BASE,
										new BaseDialogListener()
										{
											@Override
											public void OnClick(View view,String string)
											{
												// Either dialog button closes the dialog, but only
												// the dialogsure button starts the download, which
												// receives the item's view.
												dialog.cancel();
												if (view.getId() == R.id.dialogsure)
												{
													try
													{
														new DownLoadApp(appList.get(position).getAppName(), appList.get(position).getPackageName(), appList.get(position).getApkurl(),appList.get(position).getView(), context);
													}
													catch (Exception e)
													{
														e.printStackTrace();
													}
												}
											}
										});
										dialog.setContentText("是否下载此工具?");
										dialog.show();
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}

							}
							else
							{
								if(delmode)
								{
									UninstallAPK(appList.get(position).getPackageName(),position);//卸载应用
								}
								else
								{
									if(ApplicationApp.securitycode.isEmpty())  //读取用户安全码
									{
										try
										{
											// Any previous progress dialog is dismissed first, so
											// proDialog only ever tracks the one currently shown.
											if (proDialog != null)
											{
												proDialog.dismiss();
											}
											proDialog = null;
										}
										catch (Exception e)
										{
											e.printStackTrace();
										}
										// The last argument makes the dialog cancelable, so the
										// back key can close it while the task runs.
										proDialog = ProgressDialog.show(AddTools_Activity.this, "", "正在获取安全码...请稍后...", true, true);
										new GetDataTask(appList.get(position).getPackageName()).execute();

									}
									else
									{
										startApp(appList.get(position).getPackageName());//启动应用
									}
								}
							}
						}
					}
				});

		}
		catch (Exception e)
		{
			e.printStackTrace();
			view1=null;
		}
		return view1;
	}
	/**
	 * Prefers the package's launcher intent. If there is none, it builds an explicit intent: two
	 * packages map to fixed activity classes, and any other package maps to packageName +
	 * ".MainActivity", e.g. "a.b.tool" gives "a.b.tool.MainActivity". The user id, security code,
	 * IP and port are passed as extras.
	 */
	private void startApp(String packageName)
	{
		try
		{
		String enterpoint;
  		if(packageName.equals("com.elbefen.screencontrol"))
  		{
  			enterpoint="com.elbefen.screencontrol.ScreenControl";
  		}else if(packageName.equals("com.elbefen.intelligentcontroller"))
  		{
  			enterpoint="com.elbefen.intelligentcontroller.CC3XSplashScreen";
  		}
  		else
  		{
  			enterpoint=packageName+".MainActivity";
  		}
  		PackageManager pm = context.getPackageManager();
		// 通过getLaunchIntentForPackage得到的intent与直接创建的intent有所不同,它会给intent设置一些flg
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		if (intent == null){
			// 这里通过直接创建intent，然后使用包名+Activity的方式
			intent = new Intent();
			intent.setClassName(packageName, enterpoint);
		}
		Bundle bundle = new Bundle();
		bundle.putString("id", "" + ApplicationApp.selfId);// 用户id
		bundle.putString("securitycode", ApplicationApp.securitycode);// 安全码
		bundle.putString("ipadd", ApplicationApp.ipAdd);// 连接ip
		bundle.putInt("port", ApplicationApp.port);// 连接端口
		intent.putExtras(bundle); // 装载数据

		context.startActivity(intent);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * onPostExecute starts the app only when getsuccess is true and shows a failure toast
	 * otherwise. The progress dialog is dismissed in both cases.
	 */
	private class  GetDataTask extends AsyncTask<Void, Void, String >
    {
		boolean getsuccess=false;
		private String packageName = "";
		public GetDataTask(String packageName) {
			this.packageName = packageName;
		}
		@Override
		protected String doInBackground(Void... params)
		{
			return null;
		}
    	
        @Override
        protected void onPostExecute( String result )
        {
        	try
			{
				if (getsuccess)
				{
					startApp(packageName); 
				}
				else
				{
					Toast.makeText(context, "获取安全码失败！", Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if (proDialog != null)
				{
					proDialog.dismiss();
				}
				proDialog = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
            super.onPostExecute(result);
        }
    }


    /**
     * When true, delete badges are shown and clicks on installed apps uninstall them instead of
     * launching. A long press sets it; a touch on the refresh view or the back key clears it.
     */
    boolean delmode=false;//删除模式开启
    //卸载应用
    private void UninstallAPK(String packagename,int position) 
    {  	
        // ACTION_DELETE with a "package:" URI opens the system uninstall screen. startActivity
        // returns at once, so the icon file below is removed whether or not the user confirms.
        Uri packageURI = Uri.parse("package:"+packagename); 
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI); 
        startActivity(uninstallIntent);
        
        //删除应用的图标文件
    	File fileicon = new File(DownLoadApp.realPath + DataDispose.getMD5(appList.get(position).getApkiconurl()));
        if(fileicon.exists())
        	fileicon.delete();
    }
    // 在界面可见后执行,重新设置应用程序的图标,适应安装后设置图标的变化
    protected void onResume()
    {	
    	
    	try
    	{
    		// Recolors every icon on each return to the screen, so the grayscale or color state
    		// matches installs and uninstalls done elsewhere. appList is created in init, before
    		// the first onResume.
    		for(int i=0;i<appList.size();i++)
    		{
    			setApkImg(i);
    		}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		super.onResume();
    }


	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key first leaves delete mode and only finishes the activity when delete mode is
		// already off.
		if (keyCode == KeyEvent.KEYCODE_BACK)// 按返回键
		{
			if(delmode)
			{
				delmode=false;
				initViewGroup();
			}
			else
				finish();
		}

		return false;
	}

	protected void onDestroy()// 当界面"被释放"时调用
	{
		// The broadcast uses the "android.intent.action.mamsfirst" action with action=appchange
		// when this screen is destroyed, so any receiver registered for that action can refresh
		// its app list.
		Intent intent = new Intent();
		intent.setAction("android.intent.action.mamsfirst");
		intent.putExtra("action", "appchange");
		// 发送广播
		this.sendBroadcast(intent);
		super.onDestroy();
	}
	@Override
	public void onClick(View v)
	{
		switch( v.getId())
		{
			case R.id.headLeft:
				this.finish();
				break;
		}
	}
		@Override
	public void onHeaderRefresh(UpPullToRefreshView view)
	{
		// Each pull starts a new task.
		new GetToolListDataTask().execute();  //获取工具列表
	}
    /**
     * The list is fetched off the UI thread, and the success flag is read afterwards on the UI
     * thread. On success the saved file is reread and the grid rebuilt. onHeaderRefreshComplete is
     * called whether the fetch succeeded or not.
     */
    private class  GetToolListDataTask extends AsyncTask<Void, Void, String >
    {
		boolean getsuccess=false;
    	
        @Override
        protected String doInBackground( Void... params )
        {
        	try
        	{
				if(GetDataFunction.get_toolAppList(context,null))  //获取后台应用工具列表
					getsuccess=true;
        	}catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        	
            return null;
        }
    	
        @Override
        protected void onPostExecute( String result )
        {
        	try
			{
				if (getsuccess) // 传送成功
				{
					readToolList();   	//读取本地存储的工具列表
					initViewGroup();    //添加工具的图标
				}
				else
				{  
					Toast.makeText(context, "获取数据失败！", Toast.LENGTH_SHORT).show();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			refreshview.onHeaderRefreshComplete();// 获取数据结束 后 ，将刷新状态恢复 是自动的  
            super.onPostExecute(result);
        }
    }
	@Override
		public boolean onLongClick(View v)
		{
			// The long press is forwarded to the handler, which turns on delete mode and rebuilds
			// the grid.
			handler.sendEmptyMessage(UPLOAD_DATA1);
			return false;
		}
	
	    @Override
		public Resources getResources()  //系统设置字体不改变
		{
			Resources res = super.getResources();
			Configuration config = new Configuration();
			// setToDefaults resets the font scale, together with the other configuration fields,
			// each time resources are requested, so the system font size setting does not change
			// this screen's text.
			config.setToDefaults(); // 设置默认
			res.updateConfiguration(config, res.getDisplayMetrics());
			return res;
		}
}
