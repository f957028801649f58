/*
 * Shows the signed-in user's profile page (name, masked ID number, gender icon, avatar, five
 * order-status badges), or a login prompt when no user id is set. showData reads the local
 * MsgUserInf row and starts a GetDataRunnable that sends socket requests; results come back
 * through the handler's what-codes 4 and 5, which set the avatar and the badges. Changing the
 * avatar runs a request chain through onActivityResult: camera or file picker, then
 * ImageRotateActivity, then a system crop, then sendFaceImg uploads the result. MyReceiver and
 * onResume trigger reloads, background images and repeat badge fetches.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.helper.CheckData;
import com.elbefen.medicalcenter.lib.ImgScrollView;
import com.elbefen.mynciclib.fileexplorer.FileExplorerTabActivity;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.helper.UpdateManager;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.BitmapAsyncImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 个人设置主界面
 * */
public class CopyOfSelfActivity extends Activity implements View.OnClickListener{

	/**
	 * what-codes for the handler below: 1 reloads the avatar after an upload, 2 sets the header
	 * background, 3 ends data clearing, 4 applies fetched user info and 5 applies the pay counts.
	 */
	public final int UPLOAD_DATA1 = 1;//上传数据1到handler
	public final int UPLOAD_DATA2 = 2;//上传数据2到handler
	public final int UPLOAD_DATA3 = 3;//上传数据3到handler	
	public final int UPLOAD_DATA4 = 4;//上传数据4到handler	
	public final int UPLOAD_DATA5 = 5;//上传数据5到handler		
	public final int NONE = 4;
	/**
	 * Request codes for the avatar chain, in the order they run: camera or file choice, then
	 * rotation, then crop.
	 */
	public final int PHOTOCAMERA = 5;//表示相机拍照
	public final int PHOTOCHOOSE = 6;//图库选择需要裁剪的图片
	public final int PHOTOROTATE = 7;//图像旋转
	public final int PHOTOCUT = 8;//表示对资源进行裁切
	public final String IMAGE_UNSPECIFIED = "image/*";
	
	private Context context = null;
	
	private BaseDialog progressDialog = null;		
	/**
	 * Indexes matter: the avatar dialog treats index 0 as camera and index 1 as gallery, and any
	 * other index only closes the dialog.
	 */
	String[] mItems = { "拍照", "从相册选择","取消" };
	/**
	 * Disk path of the cached header background, set by the "setbg" broadcast and read by handler
	 * what-code 2.
	 */
	String selfimgbg = "";
	
	//大屏幕背景
	private ImgScrollView imgscrollview;
	//主体部分
	private View view;
	//返回键	
	private View backview;	
	//头像
	private ImageView selfimg;
	//性别
	private ImageView sexview;
	//用户名
	private TextView selfname;
	//手机号码
	private TextView phonenum;
	//身份证号
	private TextView idcard;
	//检查更新
	private View check_update;
	//关于
	private View about;
	//清理数据
	private View clear_data;
	//二维码
	private View selfqrcode;

	
	//我的功能1-5
	private View sfunction1,sfunction2,sfunction3,sfunction4,sfunction5;
	
	/**
	 * Red badge counters shown on the five order-status entries; disposePay fills them and the
	 * logged-out branch of showData hides them.
	 */
	private TextView unreadText1,unreadText2,unreadText3,unreadText4,unreadText5;
	//登录后的布局
	private View linearLayout2;
	//非登录后的布局，主要显示登录的按钮
	private View linearLayout3;
	//登录按钮
	private View unloginbtn;
	//注销按钮
	private View logout;
	//用户信息点击的布局区域
	private View selflayout;
	/**
	 * Counts failed avatar downloads. It is a field, so the retry budget in setImageView is shared
	 * by every call made on this activity.
	 */
	private int imageErrorCount = 0;
	/**
	 * Page index of this screen inside its host; a "switch" broadcast only refreshes this screen
	 * when its curpage equals this value.
	 */
	private int curpage = -1;
	//定义广播接收对象
	private MyReceiver receiver;
	
	/**
	 * Order counts by status from the "paycount" reply; null means nothing to show, and disposePay
	 * returns at once in that case.
	 */
	private JSONObject dJSON = null;
	/**
	 * Holds the running fetch thread so onResume and the receiver can skip starting a second fetch
	 * while one is alive.
	 */
	private Thread getThread = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window features once content is
		// set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Views are looked up before listeners are attached and before Init, since both of those
		// steps use the view fields.
		this.getViewId();
		this.addListener();
		Init();
	}	
	
	private void Init() {
		context = CopyOfSelfActivity.this;
		try {
			//获取当前页码
			curpage = getIntent().getExtras().getInt("curpage");
		} catch (Exception e) {
			//默认在第4个页码
			curpage = 4;
		}		
		//获取显示屏属性
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		// Screen width in pixels, kept in dialogWidth.
		dialogWidth = display.getWidth(); 				
		showData();
	}	
	/*
	 * 显示用户的基本信息	 
	 * */	
	private void showData() {
		try {			
			//检查是否已登陆
			if(ApplicationApp.selfId!=-1) {
				// Only the first row is used; if no row matches selfId, the views keep whatever
				// they showed before.
				Cursor c = ApplicationApp.mamsDB.querySQL("select * from MsgUserInf where id="+ApplicationApp.selfId);
				if(c.moveToFirst()) {
					//用户名
					selfname.setText(c.getString(c.getColumnIndex("loginname")));
					//手机号
					phonenum.setText("手机号码:"+c.getString(c.getColumnIndex("phone")));
					//身份证号
					String selfidStr = ApplicationApp.preferences.getString("selfcardid", "");
					// Keeps the front and the last four characters and covers the four before
					// them. For an 18-character ID: the first 10 characters, then "****", then the
					// last 4, so the length stays 18. Strings of 8 or fewer characters are shown
					// unmasked.
					if(selfidStr.length()>8) {
						selfidStr = selfidStr.substring(0, selfidStr.length()-8)+"****"+selfidStr.substring(selfidStr.length()-4, selfidStr.length());
					}
					idcard.setText("身份证号:"+selfidStr);
					//性别判断
					if(c.getInt(c.getColumnIndex("sex"))==1) {
						sexview.setImageResource(R.drawable.male);
					}else if(c.getInt(c.getColumnIndex("sex"))==2) {
						sexview.setImageResource(R.drawable.fmale);
					}else {
						sexview.setImageBitmap(null);
					}	
					String faceurl = c.getString(c.getColumnIndex("faceurl"));
					// The tag keeps the relative face URL; setImageView passes it on to the async
					// loader as its TAG argument.
					selfimg.setTag(faceurl);
					// The default round face is drawn first, so the slot is never empty while a
					// network image loads or if none exists.
					selfimg.setImageBitmap(BitmapDispose.toRoundBitmap(BitmapDispose.getBitmap_from_Resouce(R.drawable.contact_face, context)));
					//调用方法
					if(!(faceurl==null||faceurl.length()<=0||faceurl.equals("null"))) {
						// The stored faceurl is a server path, so the host from ipAdd is put in
						// front of it before the cache lookup.
						setImageView("http://"+ApplicationApp.ipAdd+faceurl,selfimg);
					}
					logout.setVisibility(View.VISIBLE);
					linearLayout2.setVisibility(View.VISIBLE);
					linearLayout3.setVisibility(View.GONE);
					//开线程获取数据
					getThread = new Thread(new GetDataRunnable(true));
					getThread.start();
					
				}
			}else {
				logout.setVisibility(View.GONE);
				linearLayout2.setVisibility(View.GONE);
				linearLayout3.setVisibility(View.VISIBLE);
				selfimg.setImageBitmap(BitmapDispose.toRoundBitmap(BitmapDispose.getBitmap_from_Resouce(R.drawable.contact_face, context)));
				sexview.setImageBitmap(null);
				// Clearing dJSON makes a later disposePay call do nothing for the signed-out
				// state.
				dJSON = null;
				//隐藏红点
				unreadText1.setVisibility(View.GONE);
				unreadText2.setVisibility(View.GONE);
				unreadText3.setVisibility(View.GONE);
				unreadText4.setVisibility(View.GONE);
				unreadText5.setVisibility(View.GONE);
				//设置总未读数
				Intent intent1 = new Intent();
				// Tells the app-wide receiver that the "user" unread total is now 0, the same
				// broadcast disposePay sends with the real sum.
				intent1.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
				intent1.putExtra("action", "setunreadcount");
				intent1.putExtra("type", "user");
				intent1.putExtra("unreadcount", 0);
				context.sendBroadcast(intent1);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
		/*
	  * 获取ID号
	  * */	
	private void getViewId() {
		/////////////获取ID号////////////////
		imgscrollview = (ImgScrollView) findViewById(R.id.scrollView1);
		view = LayoutInflater.from(this).inflate(R.layout.self_inner,null);
		backview = view.findViewById(R.id.backview);	
		imgscrollview.initView(view);
		selfimg = (ImageView)view.findViewById(R.id.selfimg);//头像
		sexview = (ImageView)view.findViewById(R.id.sexview);//性别
		selfname = (TextView)view.findViewById(R.id.selfname);//用户名
		phonenum = (TextView)view.findViewById(R.id.phonenum);//手机号
		idcard = (TextView)view.findViewById(R.id.idcard);//身份证号
		check_update = view.findViewById(R.id.check_update);
		about = view.findViewById(R.id.about);
		clear_data = view.findViewById(R.id.clear_data);
		selfqrcode = view.findViewById(R.id.menu_button_4);//二维码
		//我的功能
		sfunction1 = view.findViewById(R.id.sfunction1);
		sfunction2 = view.findViewById(R.id.sfunction2);
		sfunction3 = view.findViewById(R.id.sfunction3);
		sfunction4 = view.findViewById(R.id.sfunction4);
		sfunction5 = view.findViewById(R.id.sfunction5);
		unreadText1 = (TextView)view.findViewById(R.id.unreadText1);
		unreadText2 = (TextView)view.findViewById(R.id.unreadText2);
		unreadText3 = (TextView)view.findViewById(R.id.unreadText3);
		unreadText4 = (TextView)view.findViewById(R.id.unreadText4);
		unreadText5 = (TextView)view.findViewById(R.id.unreadText5);	
		linearLayout2 = view.findViewById(R.id.linearLayout2);
		linearLayout3 = view.findViewById(R.id.linearLayout3);		
		unloginbtn = view.findViewById(R.id.unloginbtn);
		logout = view.findViewById(R.id.logout);
		selflayout = view.findViewById(R.id.selflayout);
	}
	
	/*
	 * 设置事件监听
	 * */
	private void addListener() {
		backview.setOnClickListener(this);
		selfimg.setOnClickListener(this);
		selfqrcode.setOnClickListener(this);
		
		check_update.setOnClickListener(this);
		about.setOnClickListener(this);
		clear_data.setOnClickListener(this);
		logout.setOnClickListener(this);
		unloginbtn.setOnClickListener(this);
		//添加功能点击事件
		sfunction1.setOnClickListener(this);
		sfunction2.setOnClickListener(this);
		sfunction3.setOnClickListener(this);
		sfunction4.setOnClickListener(this);
		sfunction5.setOnClickListener(this);
		
		selfname.setOnClickListener(this);
		phonenum.setOnClickListener(this);
		idcard.setOnClickListener(this);
		sexview.setOnClickListener(this);
		selflayout.setOnClickListener(this);
		
		receiver=new MyReceiver();
        //实例化过滤器并设置要过滤的广播
		IntentFilter filter=new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.elbefen.medicalcenter.selfactivity");
        filter.addAction("com.elbefen.medicalcenter.webactivity");
        //注册广播
        registerReceiver(receiver, filter);
	}
	
	/*
	 * 给imageview赋值
	 * 参数：image控件
	 * 参数：path图片路径                                                    
	 * */
	public void setImageView(String path,final ImageView image) {			
		// Lookup order is memory cache, then disk cache, then network download; each lookup below
		// that succeeds fills the memory cache so the next call stops at the first step.
		if(ApplicationApp.memoryCache.get(path)!=null) {
			try {
				image.setImageBitmap(BitmapDispose.toRoundBitmap(ApplicationApp.memoryCache.get(path)));
			} catch (Exception e) {				
			}
		}else {
			// Disk cache name is the MD5 of the full URL plus "1". The crop result in
			// onActivityResult and the background in MyReceiver follow the same naming pattern, so
			// this method finds their files.
			final String savePath = ApplicationApp.savePath+"/img/imgcache/"+DataDispose.getMD5(path)+"1";
			if(!new File(savePath).exists()) {
	    		BitmapAsyncImageLoader asyncImageLoader = new BitmapAsyncImageLoader();
	    		//开启线程载入Bitmap
	    		asyncImageLoader.loadBitmap(path, savePath,new BitmapAsyncImageLoader.BitmapImageCallback() {
	                // The callback always writes to selfimg and not to the image parameter, and it
	                // stores the unrounded bitmap under imageUrl so later calls round it again.
	                public void imageLoaded(Bitmap imageBitmap, String imageUrl,String TAG) {
	                	//赋值
	                	if(selfimg!=null&&imageBitmap!=null) {
	                		try {
	                			selfimg.setImageBitmap(BitmapDispose.toRoundBitmap(imageBitmap));	                			
	                			ApplicationApp.memoryCache.put(imageUrl,imageBitmap);
	                		} catch (Exception e) {
	                		}
	                	}else {
	                		//调用自己错误次数
	                		if(imageErrorCount<=3) {
	                			imageErrorCount++;
	                			setImageView(imageUrl,selfimg);
	                		}	                	
	                	}
	                }
	              },String.valueOf(image.getTag()));
			}else {
				FileInputStream fips;
				try {
					fips = new FileInputStream(new File(savePath));
					// A file that does not decode gives a null bitmap here, which goes on to
					// toRoundBitmap and the cache.
					Bitmap bitmap = BitmapFactory.decodeStream(fips);
					fips.close();
					image.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
					ApplicationApp.memoryCache.put(path,bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}catch (OutOfMemoryError e1) {
				}
			}
		}	  	  
	}
	
	/*
	 * 解析我的付款
	 * */
	private void disposePay() {	
		try {
			// Each key below is read on its own; a missing or non-integer key leaves that count at
			// 0 and does not stop the others.
			if(dJSON==null) return;
			//总未读数
			int unreadcount = 0;
			
			int d1 = 0;
			try {				
				d1 = dJSON.getInt("待支付");
				//加入总数中
				unreadcount = unreadcount+d1;	
			} catch (Exception e) {
			}
			int d2 = 0;
			try {				
				d2 = dJSON.getInt("待就诊");
				//加入总数中
				unreadcount = unreadcount+d2;	
			} catch (Exception e) {
			}
			int d3 = 0;
			try {				
				d3 = dJSON.getInt("已就诊");
				//加入总数中
				unreadcount = unreadcount+d3;	
			} catch (Exception e) {
			}
			int d4 = 0;
			try {				
				d4 = dJSON.getInt("已评价");
				//加入总数中
				unreadcount = unreadcount+d4;	
			} catch (Exception e) {
			}
			int d5 = 0;
			try {				
				d5 = dJSON.getInt("已退款");
				//加入总数中
				unreadcount = unreadcount+d5;	
			} catch (Exception e) {
			}
				
			
			//设置未读数，1个及以上，显示未读数，否则隐藏
			if(d1 != 0) {
				unreadText1.setText(d1+"");
				unreadText1.setVisibility(View.VISIBLE);
			}else {
				unreadText1.setVisibility(View.GONE);
			}
			if(d2 != 0) {
				unreadText2.setText(d2+"");
				unreadText2.setVisibility(View.VISIBLE);
			}else {
				unreadText2.setVisibility(View.GONE);
			}
			if(d3 != 0) {
				unreadText3.setText(d3+"");
				unreadText3.setVisibility(View.VISIBLE);
			}else {
				unreadText3.setVisibility(View.GONE);
			}
			if(d4 != 0) {
				unreadText4.setText(d4+"");
				unreadText4.setVisibility(View.VISIBLE);
			}else {
				unreadText4.setVisibility(View.GONE);
			}
			if(d5 != 0) {
				unreadText5.setText(d5+"");
				unreadText5.setVisibility(View.VISIBLE);
			}else {
				unreadText5.setVisibility(View.GONE);
			}
			//设置总未读数
			Intent intent = new Intent();
			intent.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
			intent.putExtra("action", "setunreadcount");
			intent.putExtra("type", "user");
			intent.putExtra("unreadcount", unreadcount);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * 弹出选择头像来源的对话框
	 * */
	public void selfimgClick() {
		try {
			View listView = LayoutInflater.from(context).inflate(R.layout.choose_list, null);
			LinearLayout listLayout = (LinearLayout)listView.findViewById(R.id.commit_theme_list);
			// The dialog is declared final so each option's click listener can close it.
			final BaseDialog loadingDialog = new BaseDialog(context, BaseDialog.DIALOG_SELF_DEFINE, null);
			loadingDialog.setCancelable(true);
			loadingDialog.setCanceledOnTouchOutside(true);
			loadingDialog.setTitleText("选择头像");
			loadingDialog.setSelfDefineView(listView);
			loadingDialog.setTitleLeft();
			for(int i=0;i<mItems.length;i++) {
				final TextView choose = new TextView(context);
				choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
				choose.setTextColor(Color.parseColor("#454648"));
				choose.setBackgroundResource(R.drawable.dialog_listitem);
				choose.setGravity(Gravity.CENTER_VERTICAL);
				choose.setTextSize(17);
				choose.setText(mItems[i]);
				//用hint保存选项序号
				choose.setHint(i+"");
				choose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int chooseId = Integer.valueOf(""+choose.getHint());
						loadingDialog.dismiss();
						if(chooseId==0) {
							//相机拍照
							File file = new File(ApplicationApp.savePath+"/style/face/upload/");
							if(!file.exists()) {
								file.mkdirs();
							}
							Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
							String filePath = ApplicationApp.savePath+"/style/face/upload/";
							String fileName = "user_temp.jpg1";
							// With EXTRA_OUTPUT set, the photo is written to user_temp.jpg1;
							// onActivityResult rebuilds this same path instead of reading it from
							// the returned intent.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath, fileName)));
							startActivityForResult(intent, PHOTOCAMERA);
						}else if(chooseId==1) {
							//从相册选择
							Intent intent = new Intent();
							intent.setClass(context, FileExplorerTabActivity.class);
							intent.putExtra("ischoosePic", true);
							startActivityForResult(intent, PHOTOCHOOSE);
						}else {
							loadingDialog.dismiss();
						}
					}
				});
				listLayout.addView(choose);
				//选项之间的分割线
				if(i<mItems.length-1) {
					ImageView line = new ImageView(context);
					line.setBackgroundColor(Color.parseColor("#d7d7d7"));
					ViewPager.LayoutParams para = new ViewPager.LayoutParams();
					para.height = 1;
					line.setLayoutParams(para);
					listLayout.addView(line);
				}
			}
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled step ends the whole avatar chain here, and later steps do not run.
		if(resultCode==NONE||resultCode==Activity.RESULT_CANCELED) {
			return;
		}
		try {
			// The crop result is saved under the disk cache name of the current face URL, the same
			// naming that setImageView checks.
			final String fileName = ApplicationApp.savePath+"/img/imgcache/"+DataDispose.getMD5("http://"+ApplicationApp.ipAdd+ApplicationApp.selfFace)+"1";
			cutPath = ApplicationApp.savePath+"/img/imgcache/selfimg.jpg";
			//相机拍照
			if(requestCode==PHOTOCAMERA) {		      		      
				// The camera branch runs before the null-data check because the photo is already
				// in the EXTRA_OUTPUT file, so the returned intent is not needed.
				imgPath = ApplicationApp.savePath+"/style/face/upload/"+"user_temp.jpg1";
				//跳到旋转图像的地方
				Intent intent = new Intent();
				//从Intent获取Bundle
			    Bundle bundle = new Bundle(); 
			    bundle.putString("path", imgPath);
				intent.setClass(context, ImageRotateActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, PHOTOROTATE);  
				return;
			}			
			if(data==null) {
				return;
			}
			//数据是使用Intent返回
			if(requestCode==PHOTOCHOOSE) {
				//截取图片路径
				String path = data.getExtras().getString("data");
				File fFile = new File(path);		                
				//保存图像路径
				imgPath = ApplicationApp.savePath+"/style/face/upload/"+System.currentTimeMillis()+".jpg1";
                File toFile = new File(imgPath);
                //删除已有文件
                if (toFile.exists()) {
                    toFile.delete();
                }
                int copytype = FileDispose.copyfile(fFile, toFile, true);
                // The copy result 0 is taken as success; any other result ends the chain without
                // moving on to rotation.
                if(copytype==0) {
                	//跳到旋转图像的地方
					Intent intent = new Intent();
				    //从Intent获取Bundle
				    Bundle bundle = new Bundle(); 
				    bundle.putString("path", toFile.getAbsolutePath());
					intent.setClass(context, ImageRotateActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, PHOTOROTATE); 
                }
				return;
			}
			//旋转后开始切割图片
			if(requestCode==PHOTOROTATE) {
				// imgPath is a field because it must last from the camera or picker result until
				// this later rotation result.
				File picture = new File(imgPath);
				File picture2 = new File(cutPath);
				//删除已有的图片
				if(picture2.exists()) {
					// The old crop output is removed first, so the file read in the PHOTOCUT step
					// comes only from this crop.
					picture2.delete();
				}
				//开始切割
				startPhotoZoom(Uri.fromFile(picture),Uri.fromFile(picture2));
				return;
			}
			//保存切割后的图片
			if(requestCode==PHOTOCUT) {
				//将切割的照片拿出来
				File picture = new File(cutPath);
				Bitmap photo = BitmapDispose.decodeUriAsBitmap(Uri.fromFile(picture),this);
				// The cropped file is saved as PNG at quality 95 under the cache name, and then
				// that file is sent to the server.
				BitmapDispose.saveBitmap_PNG(fileName, photo,95);
				sendFaceImg(fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "数据处理异常!", Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	//选择图片后保存的路径
	String imgPath = "";
	//选择图片后裁切成头像保存的路径
	String cutPath = "";

	/*
	 * 发送头像图片
	 * */
	public void sendFaceImg(final String fileName) {				
		new Thread(new Runnable() {						
			@Override
			public void run() {				
				try {
					// Request layout: interface name, user id, security code, then the image file
					// as URL-encoded Base64. Positions matter, since the array is sent as is.
					JSONArray jdata = new JSONArray();
					jdata.put("upload_avatar");//接口
					jdata.put(ApplicationApp.selfId+"");//自己id
					jdata.put(ApplicationApp.securitycode);//安全验证码
					jdata.put(URLEncoder.encode(DataDispose.readFileBase64(fileName)));//图像数据
					String result = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port, jdata.toString(),30000);
					// A reply starting with "+" means success, and the rest is the new face path;
					// other replies are ignored without any message.
					if(result.startsWith("+")) {
						String faceurl = result.substring(1);
						// Single quotes are doubled so the path stays valid as an SQL string
						// literal.
						ApplicationApp.mamsDB.execSQL("update MsgUserInf set faceurl='"+faceurl.replace("'", "''")+"' where id="+ApplicationApp.selfId);
						ApplicationApp.selfFace = faceurl;
						//清除已有的缓存图片
						ApplicationApp.memoryCache.remove("http://"+ApplicationApp.ipAdd+ApplicationApp.selfFace);
						handler.sendEmptyMessage(1);			    			    	
					}
				} catch (Exception e) {
					e.printStackTrace();
				}							    		
			}
		}).start();	  	
		
	}
	//裁剪图片方法实现
	public void startPhotoZoom(Uri uri1,Uri uri2) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Asks the system crop activity for a square 256x256 result. return-data false makes it
		// write the image to uri2, which the PHOTOCUT step reads back from cutPath.
		intent.setDataAndType(uri1, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪切
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		
		intent.putExtra("outputX", 256);
		intent.putExtra("outputY", 256);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri2);		
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, PHOTOCUT);
	} 


	@Override
    protected void onRestart() {
		Log.e("tag","SelfActivity onRestart");
    	super.onRestart();
    }
    
    @Override
	protected void onResume() {
		//检查是否在线
		if(Login_WebActivity.isloadpay&&ApplicationApp.selfId!=-1) {
			if(getThread==null||!getThread.isAlive()) {
				//开线程获取数据
				getThread = new Thread(new GetDataRunnable(false));
				getThread.start();
			}
		}
		super.onResume();
	}
    @Override
    protected void onDestroy() {
		//将上一个图片手动释放
		if(imgscrollview!=null) {	
			//释放掉之前的
			imgscrollview.onDestory();
			imgscrollview.destroyDrawingCache();
		}
    	// Pairs with the registerReceiver call in addListener; without it the receiver would
    	// outlive the activity.
    	unregisterReceiver(receiver);
    	super.onDestroy();
    } 
	
	@Override
	public void onClick(View v) {
		// A shared 600 ms guard across the app: taps sooner than that after the last accepted tap
		// are ignored. abs keeps the test working if the clock is set back.
		if(Math.abs(System.currentTimeMillis()-ApplicationApp.clickTime)>600){
			ApplicationApp.clickTime = System.currentTimeMillis();			
			int viewid = v.getId();
			// Login, update check, about and clear data work without signing in. The avatar area
			// opens login when signed out, and every other view shows a "please log in" toast.
			if(viewid==R.id.unloginbtn) {
				MainActivity.startLogin_WebActivity(context, "",-1,"", false,"",false);			
			}else if(viewid==R.id.check_update) {
				new UpdateGetDataTask().execute();	
			}else if(viewid==R.id.about) {
				MainActivity.aboutMe(context);
			}else if(viewid==R.id.clear_data) {
			    try {				    	
			    	askdialog = new BaseDialog(context, BaseDialog.DIALOG_BASE, new BaseDialogListener() {
						@Override
						public void OnClick(View view,String editTextStr) {
							//检查取消按钮				
							askdialog.cancel();
					    	// The dialog is cancelled first, and the clearing only starts when the
					    	// confirm button was the one pressed.
					    	if(view.getId()==R.id.dialogsure) {
							    try {			
					        		//开启一个线程调用后台程序
					            	new Thread(clearRunnable).start();	
							          //设置进度框		
									progressDialog = new BaseDialog(context, BaseDialog.DIALOG_PROGRESS, null);
									progressDialog.setProgressText("正在清理中,请稍后...");
									progressDialog.setCancelable(false);
									progressDialog.show();									   	
							    }catch(Exception e) {
							    	e.printStackTrace();			    	
							    }
							}					    	
						}
			    	});
			    	askdialog.setContentText("确定要清除所有数据吗？");
			    	askdialog.show();
			    } catch (Exception e) {
					e.printStackTrace();
				}
			}else if(viewid==R.id.selfimg||viewid==R.id.selflayout) {
				Log.e("tag","viewid="+viewid+" R.id.selfimg="+R.id.selfimg);
				//还未登陆
				if(ApplicationApp.selfId==-1) {
					MainActivity.startLogin_WebActivity(context, "",-1,"", false,"",false);				
				}else {
					//调用方法
					selfimgClick();
				}
			}else {
				//还未登陆
				if(ApplicationApp.selfId==-1) {
					Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
				}else {
					if(viewid==R.id.backview) {
						finish();
					} else if(viewid==R.id.selfname||viewid==R.id.phonenum||viewid==R.id.sexview||viewid==R.id.idcard) {
						// Name, phone, gender and ID number all open the same account page in the
						// web activity.
						MainActivity.startLogin_WebActivity(context, "http://"+ApplicationApp.ipAdd+"/member.php?orgid=1&action=viewaccount",-1,"个人信息", false,"",true);
					}else if(viewid==R.id.logout) {
						//注销按钮
					    try {				    	
					    	askdialog = new BaseDialog(context, BaseDialog.DIALOG_BASE, new BaseDialogListener() {
								@Override
								public void OnClick(View view,String editTextStr) {						    	
							    	if(view.getId()==R.id.dialogsure) {
									    try {
									    	MainActivity.logout();
									    }catch(Exception e) {
									    	e.printStackTrace();					    	
									    }
									    return;
									}					    	
								}
					    	});
					    	askdialog.setContentText("确定要注销吗？");
					    	askdialog.show();
					    } catch (Exception e) {
							e.printStackTrace();
						}
					}else if(viewid==R.id.sfunction1) {
						//根据不同点击事件，设置点击结果，并传递该页面需显示的地址URL
						MainActivity.startLogin_WebActivity(context, "http://"+ApplicationApp.ipAdd+"/myhosreg.php?orgid=1&status=1",-1,"待付款", false,"",true);
					}else if(viewid==R.id.sfunction2) {
						//根据不同点击事件，设置点击结果，并传递该页面需显示的地址URL
						MainActivity.startLogin_WebActivity(context, "http://"+ApplicationApp.ipAdd+"/myhosreg.php?orgid=1&status=2",-1,"待就诊", false,"",true);
					}else if(viewid==R.id.sfunction3) {
						//根据不同点击事件，设置点击结果，并传递该页面需显示的地址URL
						MainActivity.startLogin_WebActivity(context, "http://"+ApplicationApp.ipAdd+"/myhosreg.php?orgid=1&status=3",-1,"已就诊", false,"",true);
					}else if(viewid==R.id.sfunction4) {
						//根据不同点击事件，设置点击结果，并传递该页面需显示的地址URL
						MainActivity.startLogin_WebActivity(context, "http://"+ApplicationApp.ipAdd+"/myhosreg.php?orgid=1&status=4",-1,"已评价", false,"",true);
					}else if(viewid==R.id.sfunction5) {
						//根据不同点击事件，设置点击结果，并传递该页面需显示的地址URL
						MainActivity.startLogin_WebActivity(context, "http://"+ApplicationApp.ipAdd+"/myhosreg.php?orgid=1&status=5",-1,"已退款", false,"",true);
					}
					
				}
			}
		}
	}
	
    /*
     * 开启一个线程用于清除所有数据
     * */
	Runnable clearRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				//删除数据库数据
				ApplicationApp.mamsDB.execSQL("delete from MsgGroupList");
				ApplicationApp.mamsDB.execSQL("delete from MsgList");	
				ApplicationApp.mamsDB.execSQL("delete from MsgContent");	
				//删除下载数据
				ApplicationApp.mamsDB.execSQL("delete from FileInf");
				//删除保存的图片
		    	File deleteImg = new File(ApplicationApp.savePath);
		    	if(deleteImg.exists()) {
					FileDispose.deleteFile(deleteImg);
		    	}
		    	deleteImg.mkdirs();
		    	//清除cookie
				CookieSyncManager.createInstance(context);
				CookieManager cookieManager =  CookieManager.getInstance();
				cookieManager.removeAllCookie();
				CookieSyncManager.getInstance().sync();	  
				//睡眠1秒钟
				Thread.sleep(1000);						
				//发送广播
				Intent intent = new Intent();
				// Tells the message list screen to reload now that its tables are empty.
				intent.setAction("com.elbefen.medicalcenter.msglistpage");
				intent.putExtra("action", "refresh");
				context.sendBroadcast(intent);		
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			// Sent after the catch, so the progress dialog is also dismissed when the sleep is
			// interrupted.
			handler.sendEmptyMessage(3);
		}
	};    
	
	/*
	 * 处理界面更新消息
	 * */
	private Handler handler = new Handler(){
		 @Override
		 public void handleMessage(Message msg) {
			 Bitmap bitmap = null;
			 switch (msg.what) {
		 	 case UPLOAD_DATA1:
		 		//点击上传
		 		Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
		 		//将新头像放进去
				setImageView("http://"+ApplicationApp.ipAdd+ApplicationApp.selfFace,selfimg);
				break;
		 	 case 2:
	 			//设置背景图
				if(ApplicationApp.memoryCache.get(selfimgbg)!=null) {
					imgscrollview.setHeadImage(ApplicationApp.memoryCache.get(selfimgbg));
				}else {
					if(!(new File(selfimgbg).exists())||new File(selfimgbg).length()<=0) {
						// A missing or empty background file leaves the current header image
						// unchanged.
						return;
					}
					FileInputStream fips;
					try {
						fips = new FileInputStream(new File(selfimgbg));
						bitmap = BitmapFactory.decodeStream(fips);
						fips.close();
						imgscrollview.setHeadImage(bitmap);
						ApplicationApp.memoryCache.put(selfimgbg,bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}catch (OutOfMemoryError e) {
					}
				}
				break;
		 	case UPLOAD_DATA3:
		 		Toast.makeText(context, "清理完成", Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
		 		break;
		 	case UPLOAD_DATA4:
		 		try {
		 			if(dataJSON!=null) {
		 				if(0<dataJSON.length()) {
		 					// Only the first user entry's "avatar" path is used, and it is made
		 					// into a full URL the same way as faceurl in showData.
		 					String path = dataJSON.getJSONObject(0).getString("avatar");
		 					//显示图片
		 					path = "http://"+ApplicationApp.ipAdd+path;
		 					setImageView(path,selfimg);		 							
		 				}		 			
		 			}
		 		} catch (Exception e) {
					e.printStackTrace();				}
		 		break;	
		 	case UPLOAD_DATA5:
		 		//页面设置
		 		disposePay();	
		 		break;
			  default:break;
			}
		}
	};

	private JSONArray dataJSON = null;
	/**
	 * Both requests share one socket opened here with a 30-second connect timeout. The optional
	 * user-info request comes first and the pay count request second; each reply begins with a
	 * status character that is cut off before JSON parsing.
	 */
	public class GetDataRunnable implements Runnable {			 
		boolean isgetInf = true;
		public GetDataRunnable(boolean getInf) {
			isgetInf = getInf;
		}
		@Override
		public void run() {   
			
			try {
			    	Socket sc=new Socket();
		            //向该地址发起连接
					SocketAddress isa=new InetSocketAddress(ApplicationApp.ipAdd, ApplicationApp.port);
					sc.connect(isa, 30000);
					if(isgetInf) {
						JSONArray jdata = new JSONArray();
						//获取用户信息
						jdata.put("get_user_info");
						jdata.put(ApplicationApp.selfId+"");
						jdata.put(ApplicationApp.securitycode);//安全验证码
						JSONArray facedata = new JSONArray();
						facedata.put(ApplicationApp.selfId+"");
						jdata.put(facedata.toString());
						String result = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port,sc, jdata.toString(),30000);
						if(result.startsWith("+")) {
				    		dataJSON = new JSONArray(result.substring(1));	    		
				    		handler.sendEmptyMessage(UPLOAD_DATA4);
						}
					}
			    	JSONArray ddata = new JSONArray();
					ddata.put("paycount");
					ddata.put(ApplicationApp.selfId+"");
					ddata.put(ApplicationApp.securitycode);
					String gresult = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port,sc, ddata.toString(),30000);
					// The first character of the reply is dropped, so "+{...}" parses as the
					// object {...}.
					dJSON = new JSONObject(gresult.substring(1));
					handler.sendEmptyMessage(UPLOAD_DATA5);
					//刷新成功之后将参数改过来
					Login_WebActivity.isloadpay = false;
		    	}catch(Exception e) {
		    		e.printStackTrace();				
		    		//报错后也要发送一个数据
					dataJSON = null;
		    		handler.sendEmptyMessage(UPLOAD_DATA4);  	
		    	}		  
		}
	}
	/*
	 * 接受请求刷新消息广播
	 * */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if(intent.getAction().equals("com.elbefen.medicalcenter.selfactivity")) {
					// Actions on this channel: "reload" runs showData again, "setbg" loads the
					// header background, and "logout" signs out.
					if(intent.getExtras().getString("action").equals("reload")) {
						//刷新消息
						showData();
					}else if(intent.getExtras().getString("action").equals("setbg")) {
						try {
							// The background is the first entry of the "person_img" array in the
							// app options; an empty value or "null" skips it.
							final String imgpath = MainActivity.optionsJSONObject.getJSONArray("person_img").getString(0);	
							if(imgpath.length()>0&&!imgpath.equals("null")) {
								selfimgbg = ApplicationApp.savePath+"/img/imgcache/"+DataDispose.getMD5(imgpath)+"1";	
								if((new File(selfimgbg)).exists()&&(new File(selfimgbg)).length()>0) {
									// The cached file is used when present and not empty;
									// otherwise it is downloaded to the same path, and the handler
									// is only told when the download succeeds.
									handler.sendEmptyMessage(UPLOAD_DATA2);
								}else {
									//开启线程网络连接读取
									new Thread(new Runnable() {													
										@Override
										public void run() {
											try {
												if(DataDispose.savetHttpFile(imgpath,selfimgbg)) {
													handler.sendEmptyMessage(UPLOAD_DATA2);
												};
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).start();
								}
							}
						} catch (Exception e) {
						}
						
					}else if(intent.getExtras().getString("action").equals("logout")) {
						MainActivity.logout();
					}
				}else if(intent.getAction().equals("com.elbefen.medicalcenter.webactivity")) {
					if(intent.getExtras().getString("action").equals("switch")) {
						int curpage = intent.getExtras().getInt("curpage");
						// Only acts when the host switched to this screen's page; it resets the
						// header image and may refresh the counts under the same checks as
						// onResume.
						if(curpage==CopyOfSelfActivity.this.curpage) {
							//设置头像背景
							imgscrollview.setHeadSrc();
							//检查是否重新加载支付信息
							if(Login_WebActivity.isloadpay) {
								if(getThread==null||!getThread.isAlive()) {
									if(ApplicationApp.selfId!=-1) {
										//开线程获取数据
										getThread = new Thread(new GetDataRunnable(false));
										getThread.start();
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/*
	 * 获取软件包更新信息
	 */
	private class UpdateGetDataTask extends AsyncTask<Void, Void, List<String>> {
		 private String content = null;
		// 后台处理部分
		@Override
		protected List<String> doInBackground(Void... params) {
			// The version check runs off the main thread, and its string is kept for
			// onPostExecute.
			content = CheckData.get_update_version(context);
			return null;
		}

		// 这里的result就是上面doInBackground执行后的返回值，所以这里是null
		@Override
		protected void onPostExecute(List<String> result) {
			if(!content.isEmpty()) {
			    	// "new" means the installed version is current. Any other non-empty value goes
			    	// to UpdateManager, and the first ten characters of the formatted current time
			    	// are saved under the "update" preference.
			    	if(content.equals("new")) {
				    	Toast.makeText(context, "当前版本已是最新", Toast.LENGTH_SHORT).show();
			    	}else {
			    		new UpdateManager(context,ApplicationApp.updateUrl,content);
			    		SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
			    		editor.putString("update",DataDispose.LongTimetoString(System.currentTimeMillis()).substring(0, 10));
			    		editor.commit();
			    	}
		    	}

			super.onPostExecute(result);
		}

	}

	// 屏幕宽度
	int dialogWidth;
	//提醒对话框
	BaseDialog askdialog = null;
	/*
	 * 按键处理...
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		Log.e("tag","SelfActivity onKeyDown");
		// Returns false without calling super, so Activity's own key handling, such as Back
		// finishing the screen, is skipped, and the event is reported as unhandled.
		return false;
	}

	
	public Resources getResources() {    
	    Resources res = super.getResources();    
	    Configuration config=new Configuration();    
	    // Resets the configuration on every call, so values such as font scale stay at their
	    // defaults whatever the system settings are.
	    config.setToDefaults();
	    res.updateConfiguration(config,res.getDisplayMetrics() );
	    return res;    
	}
}
