/*
 * Shows the user's profile page: name, masked ID number, sex icon, round avatar and five
 * order-status badges, with a menu that opens web pages, scanning, a QR code, an update check,
 * data clearing and logout. showData first fills the page from the local MsgUserInf table.
 * GetDataRunnable then fetches the avatar and order counts over a socket on a worker thread and
 * passes them to the main thread through handler message codes, where disposePay fills the badges.
 * Changing the avatar is a chain of activity results: camera or file picker, then rotation, then
 * the system crop, then sendFaceImg uploads the file and message 1 reloads the picture.
 * MyReceiver, registered in addListener and unregistered in onDestroy, lets other screens trigger
 * reloads, background images, logout and count refreshes.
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
import android.view.View.OnClickListener;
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
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener; onClick dispatches on view id for every control
 * registered in addListener.
 */
public class SelfActivity extends Activity implements OnClickListener{
	
	/*******自定义头布局********/
	private View view;
	/**
	 * All views below are looked up in the inflated self_inner layout held by view, not in the
	 * activity's content view.
	 */
	private View backview;//返回布局
	
    private TextView selfname,phonenum,idcard;//姓名居民健康卡号
    private View check_update,about,clear_data;//检测更新
    private ImageView call_me;//电话我
    private View selflayout;
    private ImageView selfimg,sexview;
    private View sfunction1,sfunction2,sfunction3,sfunction4,sfunction5;
    private TextView unreadText1,unreadText2,unreadText3,unreadText4,unreadText5;
    private View linearLayout2,linearLayout3,unloginbtn,logout;
    private ImgScrollView imgscrollview;
    
    private LinearLayout menubut01,menubut02,menubut03,menubut04,menubut05,menubut06;
    
    
	/**
	 * Registered in addListener and unregistered in onDestroy, so both calls are paired over the
	 * activity's life.
	 */
	private MyReceiver receiver;
	/**
	 * Used as handler message codes; only UPLOAD_DATA1 is referenced by name, as the
	 * upload-success message sent by sendFaceImg.
	 */
	public final int UPLOAD_DATA1=1;
	public final int UPLOAD_DATA2=2;
	public final int UPLOAD_DATA3=3;
	public final int UPLOAD_DATA4=4;
	public final int UPLOAD_DATA5=5;
	public final int UPLOAD_DATA6=6;
	
	WindowManager windowmanager = this.getWindowManager();
	
    /**
     * NONE (4) serves three roles: fallback for curpage when the starting intent has no extras, a
     * result code that onActivityResult ignores, and the handler message that loads the avatar
     * from dataJSON.
     */
    public final int NONE=4;
	/**
	 * The PHOTO constants are request codes that link each startActivityForResult call to its
	 * branch in onActivityResult.
	 */
	public final int PHOTOCAMERA=5;// 拍照修改头像
	public final int PHOTOCHOOSE=6;// 相册选择照片
	public final int PHOTOROTATE=7;// 旋转照片
	
	public final int PHOTOCUT=8;// 裁剪
		
	public final String IMAGE_UNSPECIFIED = "image/*";
    
    private Context context=null;
    private BaseDialog progressDialog=null;
    int dialogWidth;
    /**
     * The array index is the choice id read back in selfimgClick: 0 view avatar, 1 camera, 2
     * album, 3 cancel, so the order must not change.
     */
    String[] mItems=new String[]{"查看头像","拍照","从相册选择","取消"};
    
    /**
     * Disk cache path of the header background image; it is also the memoryCache key that handler
     * message 2 reads.
     */
    String selfimgbg="";//头像背景
    /**
     * Retry counter for failed avatar downloads in setImageView; it is only incremented in the
     * shown code, never reset.
     */
    private int imageErrorCount=0;//图片加载错误次数
    
    /**
     * Page index this screen occupies in the host; a webactivity "switch" broadcast with the same
     * curpage triggers a refresh.
     */
    private int curpage=-1;
    /**
     * Order counts from the paycount reply; written by the worker thread, read by disposePay on
     * the main thread, and set to null on logout.
     */
    private JSONObject dJSON = null;
    
    /**
     * Holds the last count-fetching thread so onResume and the switch broadcast can skip starting
     * another one while it is alive.
     */
    private Thread getThread = null;
 
	/**
	 * imgPath is the photo being edited and cutPath the crop output; they are set in earlier
	 * result steps and read in later ones, so the flow order matters.
	 */
	String imgPath="";
	String cutPath="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, which is why it precedes
		// super.onCreate and the layout call.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_setting);
		// Order matters: addListener needs the views found by getViewId, and Init calls showData,
		// which writes to those views.
		getViewId();
	    addListener();
	    Init();
	}
	
	private void Init(){
		context=this;
		try {
			// When the intent has no extras, getExtras() returns null and the exception sets NONE;
			// when extras exist without the key, getInt yields 0.
			curpage=getIntent().getExtras().getInt("curpage");
		} catch (Exception e) {
			curpage=NONE;
		}
				
		WindowManager windowManager = getWindowManager();  
	    Display display = windowManager.getDefaultDisplay();
	    // Screen width in pixels, stored in dialogWidth.
	    dialogWidth=display.getWidth();
	    
	    //显示本地数据
		showData();
		
	}
	
	/**
	 * Fills the header from the local database and picks the logged-in or logged-out layout;
	 * ApplicationApp.selfId of -1 means no user.
	 */
	private void showData() {
		try {
			//设置文字
			if(ApplicationApp.selfId!=-1){
			    // Only the first row for this id is used; with no row nothing on the page changes.
			    Cursor c=ApplicationApp.mamsDB.querySQL("select * from MsgUserInf where id="+ApplicationApp.selfId);
			    if(c.moveToFirst()){
			    	this.selfname.setText(c.getString(c.getColumnIndex("loginname")));
			    	this.phonenum.setText("手机号码:"+c.getString(c.getColumnIndex("phone")));
			    	ApplicationApp.accountName=c.getString(c.getColumnIndex("phone"));
    		    	this.phonenum.setVisibility(View.VISIBLE);
    		    	
    		    	// The stored card number is masked when longer than 8 characters: for 18
    		    	// characters, the first 10 stay, "****" replaces the next 4, and the last 4
    		    	// stay, so the length stays 18.
    		    	String selfidStr = ApplicationApp.preferences.getString("selfcardid", "");
    		    	// At 8 characters or fewer the number is shown unmasked, and idcard visibility
    		    	// is not changed by this branch.
    		    	if(selfidStr.length()>8){
    		    		selfidStr=selfidStr.substring(0, selfidStr.length()-8)+"****"+selfidStr.substring(selfidStr.length()-4, selfidStr.length());
        		    	this.idcard.setVisibility(View.VISIBLE);
    		    	}
    		    	this.idcard.setText("身份证号:"+selfidStr);
			    	
			    	// Sex code 1 shows the male icon, 2 the female icon, and any other value
			    	// clears the icon.
			    	if(c.getInt(c.getColumnIndex("sex"))==1){
			    		this.sexview.setImageResource(R.drawable.male);
			    	}
			    	else if(c.getInt(c.getColumnIndex("sex"))==2){
			    		this.sexview.setImageResource(R.drawable.fmale);
			    	}
			    	else
			    		this.sexview.setImageBitmap(null);

			    	String faceurl=c.getString(c.getColumnIndex("faceurl"));
			    	// The tag holds the raw face URL; setImageView passes it on to the async
			    	// loader as its tag argument.
			    	selfimg.setTag(faceurl);
		    		// The default round placeholder is shown first, so a missing or failed avatar
		    		// still leaves an image.
		    		selfimg.setImageBitmap(BitmapDispose.toRoundBitmap(BitmapDispose.getBitmap_from_Resouce(R.drawable.contact_face, context)));
					// Empty values and the literal text "null" from the database both mean no
					// avatar was uploaded.
					if(faceurl!=null && faceurl.length()>0 && !faceurl.equals("null")){
						setImageView("http://"+ApplicationApp.ipAdd+faceurl,selfimg);
					}
					
		            // The logged-in layout shows logout and linearLayout2 and hides linearLayout3;
		            // the logged-out branch below does the reverse.
		            logout.setVisibility(View.VISIBLE);
		            linearLayout2.setVisibility(View.VISIBLE);
	            
		            linearLayout3.setVisibility(View.GONE);
		            
		            // Passing true makes the runnable fetch the user info (avatar) as well as the
		            // order counts.
		            getThread = new Thread(new GetDataRunnable(true));
					getThread.start();
				
			    	// An empty login name replaces the text set above with a prompt and hides
			    	// phone and ID, so these lines must come after the fills.
			    	if(c.getString(c.getColumnIndex("loginname"))==null || c.getString(c.getColumnIndex("loginname")).equals("")){
			    		this.selfname.setText("点击设置个人信息");
				    	this.phonenum.setVisibility(View.GONE);
				    	idcard.setVisibility(View.GONE);
			    	}
			    } 
			    
			    
			}
			else{
				//注销按钮
	            logout.setVisibility(View.GONE);
	            // Logged out: reset avatar, sex icon, counts and badges, then broadcast an unread
	            // count of 0 so the host screen clears its badge too.
	            linearLayout2.setVisibility(View.GONE);
	            
	            linearLayout3.setVisibility(View.VISIBLE);
	            
				//还原默认,本地没查到文字
				selfimg.setImageBitmap(BitmapDispose.toRoundBitmap(BitmapDispose.getBitmap_from_Resouce(R.drawable.contact_face, context)));
				sexview.setImageBitmap(null);
				
				dJSON = null;
				unreadText1.setVisibility(View.GONE);
				unreadText2.setVisibility(View.GONE);
				unreadText3.setVisibility(View.GONE);
				unreadText4.setVisibility(View.GONE);
				unreadText5.setVisibility(View.GONE);
								
			    Intent intent=new Intent();
				intent.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
  	    	    intent.putExtra("action", "setunreadcount");
  	    	    intent.putExtra("type", "user");
  	    	    intent.putExtra("unreadcount",0);
				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	private void getViewId(){
		imgscrollview=(ImgScrollView)findViewById(R.id.scrollView1);
		
		// The inner layout is inflated without a parent and handed to the custom scroll view,
		// which places it under its header image.
		view=LayoutInflater.from(this).inflate(R.layout.self_inner, null);
		
		backview=view.findViewById(R.id.backview);
		
		imgscrollview.initView(view);
				
		selfimg=(ImageView)view.findViewById(R.id.my_selfimg);
		sexview=(ImageView)view.findViewById(R.id.my_self_sexview);
		selfname=(TextView)view.findViewById(R.id.my_self_selfname);
		phonenum=(TextView)view.findViewById(R.id.my_self_phonenum);
		idcard=(TextView)view.findViewById(R.id.my_self_idcard);
	    
		check_update=view.findViewById(R.id.check_update);
		about=view.findViewById(R.id.about);
		call_me=(ImageView)view.findViewById(R.id.call_me);
                
		selflayout=view.findViewById(R.id.selflayout);
		clear_data=view.findViewById(R.id.clear_data);
		
	    sfunction1=view.findViewById(R.id.sfunction1);
	    sfunction2=view.findViewById(R.id.sfunction2);
	    sfunction3=view.findViewById(R.id.sfunction3);
	    sfunction4=view.findViewById(R.id.sfunction4);
	    sfunction5=view.findViewById(R.id.sfunction5);
	    unreadText1=(TextView)view.findViewById(R.id.unreadText1);
	    unreadText2=(TextView)view.findViewById(R.id.unreadText2);
	    unreadText3=(TextView)view.findViewById(R.id.unreadText3);
	    unreadText4=(TextView)view.findViewById(R.id.unreadText4);
	    unreadText5=(TextView)view.findViewById(R.id.unreadText5);
	    linearLayout2=view.findViewById(R.id.my_selflinearlayout2);
	    linearLayout3=view.findViewById(R.id.my_selflinearlayout3);
	    unloginbtn=view.findViewById(R.id.my_self_unloginbtn);
	    logout=view.findViewById(R.id.logout);
	    
	    menubut01=(LinearLayout)view.findViewById(R.id.menu_button_1);
	    menubut02=(LinearLayout)view.findViewById(R.id.menu_button_2);
	    menubut03=(LinearLayout)view.findViewById(R.id.menu_button_3);
	    menubut04=(LinearLayout)view.findViewById(R.id.menu_button_4);
	    menubut05=(LinearLayout)view.findViewById(R.id.menu_button_5);
	    menubut06=(LinearLayout)view.findViewById(R.id.menu_button_6);
		
	}
	
	private void addListener(){
		
		backview.setOnClickListener(this);
		selfimg.setOnClickListener(this);
	    check_update.setOnClickListener(this);
	    about.setOnClickListener(this);
	    clear_data.setOnClickListener(this);
	    logout.setOnClickListener(this);
	    selflayout.setOnClickListener(this);
	    call_me.setOnClickListener(this);
	    unloginbtn.setOnClickListener(this);
	    sfunction1.setOnClickListener(this);
	    sfunction2.setOnClickListener(this);
	    sfunction3.setOnClickListener(this);
	    sfunction4.setOnClickListener(this);
	    sfunction5.setOnClickListener(this);
	    sexview.setOnClickListener(this);
	    
	    menubut01.setOnClickListener(this);
	    menubut02.setOnClickListener(this);
	    menubut03.setOnClickListener(this);
	    menubut04.setOnClickListener(this);
	    menubut05.setOnClickListener(this);
	    menubut06.setOnClickListener(this);
	    
	    //自定义广播
		receiver = new MyReceiver();
	    IntentFilter filter=new IntentFilter();
	    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    	filter.addAction("com.elbefen.medicalcenter.selfactivity");
    	filter.addAction("com.elbefen.medicalcenter.webactivity");
    	filter.addAction("com.elbefen.medicalcenter.facechange");
	    registerReceiver(receiver, filter);
	}
	
	/**
	 * 异步加载图片
	 * @param path
	 * @param image
	 */
	public void setImageView(String path,ImageView image){
	
	       // Loads a round avatar in three tiers: the in-memory cache keyed by URL, then a disk
	       // file named from the URL's MD5 plus "1", then a network download that also writes that
	       // file. The cache holds the unrounded bitmap, and rounding is done each time it is
	       // shown.
	       if(ApplicationApp.memoryCache.get(path)!=null){
	    	   try {
	    		   image.setImageBitmap(BitmapDispose.toRoundBitmap(ApplicationApp.memoryCache.get(path)));
			   } catch (Exception e) {
			   }
	       }
	       else{
	           String savePath=ApplicationApp.savePath+"/img/imgcache/"+DataDispose.getMD5(path)+"1";
    	       File facefile=new File(savePath);
    	       if(!facefile.exists()){
    	           
    	           //异步加载图片
    	           BitmapAsyncImageLoader asyncImageLoader = new  BitmapAsyncImageLoader();
    	           asyncImageLoader.loadBitmap(path, savePath, new  BitmapAsyncImageLoader.BitmapImageCallback() {
	    			    @Override
	    			    public void imageLoaded(Bitmap imageBitmap,String imageUrl,String TAG) {
	    			        // The callback always writes to the selfimg field, whatever ImageView
	    			        // was passed in, and caches under the URL it reports.
	    			        if(selfimg!=null && imageBitmap!=null){
    	    			    	try {
    	    			    	    selfimg.setImageBitmap(BitmapDispose.toRoundBitmap(imageBitmap));
    	    			    	    
    	    			    	   //缓存找图片
	    	    			       ApplicationApp.memoryCache.put(imageUrl, imageBitmap);
    	    			    	} catch (Exception e) {
    	    			    	}
	    			        }
	    			        else{
	    			        	// On a null bitmap it retries the same URL recursively while the
	    			        	// counter is 0 to 3, so at most four retries in total across all
	    			        	// calls.
	    			        	if(imageErrorCount<=3){
	    			        		imageErrorCount++;
	    			        		setImageView(imageUrl, selfimg);
	    			        	}
	    			        }
	    			    }
    		       }, String.valueOf(image.getTag()));
    	       }
    	       else{
    	           
    	           try {
	    	           // Decode failures, including OutOfMemoryError, are swallowed, leaving
	    	           // whichever image was shown before.
	    	           Bitmap bitmap = BitmapFactory.decodeFile(facefile.getPath());
	    	           image.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
	    	           
	    	           //缓存找图片
	    	           ApplicationApp.memoryCache.put(path, bitmap);
	    	       }
	    	       catch (Exception e) { 
	    	           e.printStackTrace();
	    	       }catch(OutOfMemoryError err){
			       } 
    	       }
	       }
	       
	}
	
	/**
	 * Turns dJSON into the five status badges and broadcasts their sum as the user unread count;
	 * it runs on the main thread through handler message 5.
	 */
	private void disposePay(){
		try {

			if(dJSON==null)
				return;
			
			// Keys are the Chinese status names: awaiting payment, awaiting visit, visited,
			// reviewed and refunded, matching sfunction1 to sfunction5.
			int payCount=0;
    		int remindCount=0;
    		int notSeeCount =0;
    		int evaluationCount=0;
    		int refundCount=0;
    		
    		int totalCount=0;
    		
    		// Each key is read separately, so a missing or non-integer key leaves that count at 0
    		// and out of the total without affecting the others.
    		try{
    			payCount=dJSON.getInt("待支付");
    			totalCount+=payCount;
    		}catch(Exception e){
    		}
    		
    		try{
    			remindCount=dJSON.getInt("待就诊");
    			totalCount +=remindCount;
    		}catch(Exception e){
    		}
    		
    		try{
    			notSeeCount =dJSON.getInt("已就诊");
    			totalCount += notSeeCount;
    		}catch(Exception e){
    		}
    		
    		try{
    			evaluationCount=dJSON.getInt("已评价");
    			totalCount += evaluationCount;
    		}catch(Exception e){
    		}
    		
    		try{
    			refundCount=dJSON.getInt("已退款");
    			totalCount+=refundCount;
    		}catch(Exception e){
    		}
    		
    		
    		// A badge shows only for a nonzero count. For example, {"待支付":2,"已退款":1} shows "2" on
    		// badge 1 and "1" on badge 5, hides the rest, and broadcasts 3.
    		if(payCount!=0){
    			unreadText1.setText(payCount+"");
    			unreadText1.setVisibility(View.VISIBLE);
    		}
    		else{
    			unreadText1.setVisibility(View.GONE);
    		}
    		
    		if(remindCount!=0){
    			unreadText2.setText(remindCount+"");
    			unreadText2.setVisibility(View.VISIBLE);
    		}
    		else{
    			unreadText2.setVisibility(View.GONE);
    		}
    		
    		if(notSeeCount!=0){
    			unreadText3.setText(notSeeCount+"");
    			unreadText3.setVisibility(View.VISIBLE);
    		}
    		else{
    			unreadText3.setVisibility(View.GONE);
    		}
    		
    		if(evaluationCount!=0){
    			unreadText4.setText(evaluationCount+"");
    			unreadText4.setVisibility(View.VISIBLE);
    		}
    		else{
    			unreadText4.setVisibility(View.GONE);
    		}
    		
    		if(refundCount!=0){
    			unreadText5.setText(refundCount+"");
    			unreadText5.setVisibility(View.VISIBLE);
    		}
    		else{
    			unreadText5.setVisibility(View.GONE);
    		}
    		
    		// The host receives action setunreadcount with type user, the same message showData
    		// sends with 0 on logout.
    		Intent intent=new Intent();
			intent.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
   	    	intent.putExtra("action", "setunreadcount");
   	    	intent.putExtra("type", "user");
   	    	intent.putExtra("unreadcount", totalCount);
			context.sendBroadcast(intent);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 头像点击 
	 */
	public void selfimgClick(){
		
		try {
		
            // Builds the avatar menu dialog from mItems: one clickable TextView per item, with a
            // one-pixel divider between items.
            View listView=LayoutInflater.from(context).inflate(R.layout.choose_list, null);
            LinearLayout listLayout=(LinearLayout)listView.findViewById(R.id.commit_theme_list);
						
			// A self-defined dialog that closes on back or an outside touch.
			final BaseDialog loadingDialog=new BaseDialog(context,BaseDialog.DIALOG_SELF_DEFINE,null);
        	loadingDialog.setCancelable(true);
        	loadingDialog.setCanceledOnTouchOutside(true);
        	loadingDialog.setTitleText("选择头像");
        	loadingDialog.setSelfDefineView(listView);
        	loadingDialog.setTitleLeft();
					
			for(int i=0;i<mItems.length;i++){
				
				final int t=i;
				final TextView choose=new TextView(context);
				choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12),DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
				choose.setTextColor(Color.parseColor("#454648"));
				choose.setBackgroundResource(R.drawable.dialog_listitem);
				choose.setGravity(Gravity.CENTER_VERTICAL);
				choose.setTextSize(17);
				choose.setText(mItems[i]);
				// The item's index is stored in its hint and parsed back in onClick to pick the
				// branch.
				choose.setHint(t+"");
				
				choose.setOnClickListener(new OnClickListener() {
			    	
					@Override
					public void onClick(View v) {
						
						// Every click dismisses the dialog first; index 3 (cancel) only dismisses.
						int chooseId=Integer.valueOf(choose.getHint()+"");
						
						loadingDialog.dismiss();
		        		if (chooseId==0) {
		        			Intent intent = new Intent();
		        			intent.setClass(context, ShowImage_Activity.class);
	            			   
	            			Bundle bundle = new Bundle();
		       				bundle.putString("id", ApplicationApp.selfId+"");
		       				intent.putExtras(bundle); 
		            
		       				startActivity(intent);
	         			} else if (chooseId==1) {
	         				
	         				// The upload directory is created first because the camera writes its
	         				// file there through EXTRA_OUTPUT.
	         				File file=new File(ApplicationApp.savePath+"/style/face/upload/");
	    					if(!file.exists())
	    						file.mkdirs();
	    					
	    					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
		            		// The capture goes to a fixed file that the PHOTOCAMERA branch of
		            		// onActivityResult reads back by the same path.
		            		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(ApplicationApp.savePath+"/style/face/upload/","user_temp.jpg1"))); 
		            		startActivityForResult(intent, PHOTOCAMERA); //拍摄之后返回
	         			}
		            	else if(chooseId==2){
		            		Intent intent = new Intent();
		        			intent.setClass(context, FileExplorerTabActivity.class);
		        			intent.putExtra("ischoosePic", true);

		       				startActivityForResult(intent, PHOTOCHOOSE); //选择之后返回
		            		
		            	}
		            	else{
	         				loadingDialog.dismiss();
		            	}
		        	}
			    });
				
				
				listLayout.addView(choose);
				
				// Dividers go only between items, so four items get three lines.
				if(i<mItems.length-1){
				    ImageView line=new ImageView(context);
				    line.setBackgroundColor(Color.parseColor("#d7d7d7"));
				    // The divider height of 1 is in pixels, set through ViewPager.LayoutParams.
				    ViewPager.LayoutParams para=new ViewPager.LayoutParams();
				    para.height=1;
				    line.setLayoutParams(para);
				
				    listLayout.addView(line);
				}
			}
			loadingDialog.show();
										
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drives the avatar chain: camera or album leads to rotation (PHOTOROTATE), rotation leads to
	 * the system crop (PHOTOCUT), and the crop result is saved and uploaded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_CANCELED, or a result code equal to NONE, ends the chain at the current step.
		if(resultCode == NONE || resultCode==RESULT_CANCELED)
			return;
		
		try {
			// fileName is computed from the face URL current before the upload; the cropped PNG is
			// written there.
			String fileName=ApplicationApp.savePath+"/img/imgcache/"+DataDispose.getMD5("http://"+ApplicationApp.ipAdd+ApplicationApp.selfFace)+"1";
			cutPath=ApplicationApp.savePath+"/img/imgcache/selfimg.jpg";
			
			//拍照返回,进入旋转界面
			if(requestCode==PHOTOCAMERA){
			
		        // The camera result is handled before the data null check because a capture with
		        // EXTRA_OUTPUT can return a null Intent.
		        imgPath=ApplicationApp.savePath+"/style/face/upload/user_temp.jpg1";	
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("path", imgPath);
				intent.setClass(context, ImageRotateActivity.class);
				intent.putExtras(bundle); 
				
				startActivityForResult(intent, PHOTOROTATE);
				
				return;
		    }
			
			// From here on every step needs a result Intent; album, rotate and crop results
			// without one are dropped.
			if(data==null)
				return;
			
			//从相册选取图片,复制后进入旋转界面
			if (requestCode==PHOTOCHOOSE){
				
				// The file picker returns the chosen path in the "data" extra.
				String path=data.getExtras().getString("data");	
										
				File fFile=new File(path);// 原始相册中的文件
				// The album file is copied under a millisecond timestamp name, so the rotation
				// step works on a copy and not the original.
				imgPath=ApplicationApp.savePath+"/style/face/upload/"+System.currentTimeMillis()+".jpg1";
								
				File toFile=new File(imgPath);// 目标存储修改后的文件
				if(toFile.exists())
					toFile.delete();
			
				int copytype=FileDispose.copyfile(fFile, toFile,true);
				
				// Rotation starts only when copyfile returns 0; any other value ends the chain
				// silently.
				if(copytype==0){
					
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("path", toFile.getAbsolutePath());
					intent.setClass(context, ImageRotateActivity.class);
					intent.putExtras(bundle); 
				
					startActivityForResult(intent, PHOTOROTATE);
				}
				return;
		    }
			
						
			if(requestCode==PHOTOROTATE){
				
				// Rotation edits imgPath, which the camera or album branch set in an earlier call,
				// so this step relies on that field.
				File picture = new File(imgPath);
				
				File picture2=new File(cutPath);
				// Any old crop output is deleted so the crop step writes a fresh file.
				if(picture2.exists())
				    picture2.delete();
			
			    startPhotoZoom(Uri.fromFile(picture), Uri.fromFile(picture2));
			    return;
			}
			
		    if (requestCode==PHOTOCUT) {
			
		        File picture = new File(cutPath);
		    	Uri uri = Uri.fromFile(picture);
		    	// The crop returns no bitmap data, so the result is decoded from cutPath.
		    	Bitmap photo = BitmapDispose.decodeUriAsBitmap(uri, context);				
				// The image is saved as PNG at quality 95 before it is uploaded.
				BitmapDispose.saveBitmap_PNG(fileName,photo,95);
				
		    	//保存成功，发送图片
				sendFaceImg(fileName);
			}
			    
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "数据处理异常!", Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}  
	
	
	
	/**
	 * 发送头像
	 * @param filename
	 */
	public void sendFaceImg(final String filename){
		
		// Uploads the avatar on a worker thread, since the socket call blocks for up to 30
		// seconds.
		new Thread(new Runnable() {
				
			public void run() {
				try {
			        JSONArray jdata=new JSONArray();
		            
					// Request order: command name, user id, security code, then the file as
					// Base64, URL-encoded.
					jdata.put("upload_avatar");
					jdata.put(ApplicationApp.selfId+"");
					jdata.put(ApplicationApp.securitycode);
				    jdata.put(URLEncoder.encode(DataDispose.readFileBase64(filename)));//Base64后URL编码
					
					String result=ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port,jdata.toString(), 30000);
					// A reply starting with "+" is success and the rest is the new face URL; any
					// other reply changes nothing and shows nothing.
					if(result.startsWith("+")){
					    
						String faceurl=result.substring(1);
						// Single quotes are doubled so the URL stays one SQL string literal.
						ApplicationApp.mamsDB.execSQL("update MsgUserInf set faceurl='"+faceurl.replace("'", "''")+"' where id="+ApplicationApp.selfId);
			    		
						ApplicationApp.selfFace=faceurl;
						
						//清除发布前的头像,重新加载
						ApplicationApp.memoryCache.remove("http://"+ApplicationApp.ipAdd+ApplicationApp.selfFace);
					    
						// The handler thread shows the toast and reloads the avatar, because views
						// can't be touched from this worker thread.
						handler.sendEmptyMessage(1);
			    	  
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	
	/**
	 * 裁剪照片,调用系统裁剪
	 * @param uri
	 * @param uri2
	 */
    public void startPhotoZoom(Uri uri,Uri uri2) {   
        // Asks the system crop activity for a square 256 x 256 cut written to uri2.
        Intent intent = new Intent("com.android.camera.action.CROP");   
        intent.setDataAndType(uri, "image/*");   
        // crop为true是设置在开启的intent中设置显示的view可以剪裁  
        intent.putExtra("crop", "true");   
          
        // aspectX,aspectY是宽高的比例  
        intent.putExtra("aspectX", 1);   
        intent.putExtra("aspectY", 1);   
           
        // outputX,outputY是剪裁图片的宽高  
        intent.putExtra("outputX", 256);   
        intent.putExtra("outputY", 256);   
        intent.putExtra("scale", true);   
        intent.putExtra("output",uri2);   
        // With return-data false the crop is read from the output file and not from the Intent,
        // matching the PHOTOCUT branch.
        intent.putExtra("return-data", false); 
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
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
		
    	// Login_WebActivity.isloadpay marks the counts as stale; GetDataRunnable clears it after a
    	// successful fetch. Only counts are fetched here (false).
    	if(Login_WebActivity.isloadpay && ApplicationApp.selfId!=-1){
    		if(getThread==null || !getThread.isAlive()){
    			getThread=new Thread(new GetDataRunnable(false));
    			getThread.start();
    		}
    	}
    	
		super.onResume();
	}
    
    
    @Override
    protected void onDestroy() {
    	if(imgscrollview!=null){
            imgscrollview.onDestory();
            imgscrollview.destroyDrawingCache();
    	}
    	// Pairs with registerReceiver in addListener.
    	unregisterReceiver(receiver);
    	super.onDestroy();
    }
    
    @Override
	public void onClick(View v) {
    	
		// Clicks are dropped when ApplicationApp.clickInterval(600) returns true.
		if(ApplicationApp.clickInterval(600))
			return;
		
		int viewid = v.getId();
		// The branches up to selflayout work whether or not a user is logged in; selflayout itself
		// opens login when nobody is.
		if(viewid==R.id.my_self_unloginbtn){
			MainActivity.startLogin_WebActivity(context,"", -1,"",false,"",false);
		}else if(viewid==R.id.check_update){//check_update

			new UpdateGetDataTask().execute();
			
        }else if(viewid==R.id.about){//about
        	
			MainActivity.aboutMe(context);
			
        }else if(viewid==R.id.call_me){
        	
        	Intent intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:0000000000"));
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(intent);
        	
        }else if(viewid==R.id.menu_button_6){//扫码二维码

        	try {
    		    Intent rqintent=new Intent();
    		    rqintent.setClass(context, ScanCodeActivity.class);
    		    context.startActivity(rqintent);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        }else if(viewid==R.id.clear_data){//清理数据
        	  
            try {
				// Clearing asks for confirmation; on confirm, clearRunnable starts and a progress
				// dialog stays up until handler message 3 dismisses it.
				askdialog=new BaseDialog(context,BaseDialog.DIALOG_BASE,new BaseDialogListener(){
					@Override
					public void OnClick(View view,String textContent) {
					
						askdialog.cancel();
						
						if(view.getId()==R.id.dialogsure){
							try {
								new Thread(clearRunnable).start();
								
								progressDialog=new BaseDialog(context,BaseDialog.DIALOG_PROGRESS,null);
				    			progressDialog.setProgressText("正在清理中,请稍后...");
				    			progressDialog.setCancelable(false);
				    			progressDialog.show();
							} catch (Exception e) {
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
            
            
        }else if(viewid==R.id.selflayout){
        	// The personal-info page needs a user, so a logged-out tap opens the login page
        	// instead.
        	if(ApplicationApp.selfId==-1){
        		MainActivity.startLogin_WebActivity(context,"", -1,"",false,"",false);
        	}else{
        		MainActivity.startLogin_WebActivity(context,"http://"+ApplicationApp.ipAdd+"/member.php?orgid=1&action=viewaccount", -1,"个人信息",false, "", true);
        	}
        }else{
        	// Avatar tap: login when logged out, otherwise the avatar menu; it returns so the
        	// login gate below isn't applied twice.
        	if(viewid==R.id.my_selfimg){//跳出选择头像
        		Log.e("tag", "viewid="+viewid+" R.id.selfimg="+R.id.my_selfimg);
        		if(ApplicationApp.selfId==-1){
            		MainActivity.startLogin_WebActivity(context,"", -1,"",false, "", false);
            	}
        		else{
        			selfimgClick();
        		}
        		return;
        	}
        	
        	// Every branch below needs a logged-in user, including backview, so a logged-out back
        	// tap opens login and does not finish.
        	if(ApplicationApp.selfId==-1){
        		MainActivity.startLogin_WebActivity(context,"", -1,"",false, "", false);
        		return;
        	}
        	
	       if(viewid==R.id.backview){
			
			   this.finish();
			        
	       }else if(viewid==R.id.selfname || viewid==R.id.phonenum
				||viewid==R.id.sexview || viewid==R.id.idcard){//个人资料页面
				MainActivity.startLogin_WebActivity(context,"http://"+ApplicationApp.ipAdd+"/member.php?orgid=1&action=viewaccount", -1,"个人信息",false, "", true);
						
		   }else if(viewid==R.id.logout){//注销

		       try {
				
					// Logout runs only on the dialog's confirm button.
					askdialog=new BaseDialog(context,BaseDialog.DIALOG_BASE,new BaseDialogListener(){
						@Override
						public void OnClick(View view,String textContent) {
						
							if(view.getId()==R.id.dialogsure){
								try {
									MainActivity.logout();
									
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
					askdialog.setContentText("确定要注销吗？");
					askdialog.show();
				
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else if(viewid==R.id.sfunction1){//待支付
				MainActivity.startLogin_WebActivity(context,"http://"+ApplicationApp.ipAdd+"/myhosreg.php?orgid=1&status=1",-1,"待付款",false, "", true);
			}else if(viewid==R.id.sfunction2){//待就诊
				MainActivity.startLogin_WebActivity(context,"http://"+ApplicationApp.ipAdd+"/myhosreg.php?orgid=1&status=2",-1,"待就诊",false, "", true);
			}else if(viewid==R.id.sfunction3){//已就诊
				MainActivity.startLogin_WebActivity(context,"http://"+ApplicationApp.ipAdd+"/myhosreg.php?orgid=1&status=3",-1,"已就诊",false, "", true);
			}else if(viewid==R.id.sfunction4){//已评价
				MainActivity.startLogin_WebActivity(context,"http://"+ApplicationApp.ipAdd+"/myhosreg.php?orgid=1&status=4",-1,"已评价",false, "", true);
			}else if(viewid==R.id.sfunction5){//已退款
				MainActivity.startLogin_WebActivity(context,"http://"+ApplicationApp.ipAdd+"/myhosreg.php?orgid=1&status=5",-1,"已退款",false, "", true);
			}else if(viewid==R.id.menu_button_1){//我的预约
				try {
					MainActivity.startLogin_WebActivity(context,"http://"+ApplicationApp.ipAdd+"/myhosreg.php?orgid=1",-1,"",false,"",true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(viewid==R.id.menu_button_2){//就诊人
				try {
					MainActivity.startLogin_WebActivity(context,"http://"+ApplicationApp.ipAdd+"/patient.php?action=list&orgid=1",-1,"",false,"",true);
				} catch (Exception e) {
				}
			}else if(viewid==R.id.menu_button_3){//我的关注
				MainActivity.startLogin_WebActivity(context,"http://"+ApplicationApp.ipAdd+"/attention.php?orgid=1",-1,"",false,"",true);
			}else if(viewid==R.id.menu_button_4){//二维码
				try {
		    		Intent intent=new Intent();
		    		intent.setClass(context, ShowQRCodeActivity.class);
		    		startActivity(intent);
				} catch (Exception e) {
				}
			}else if(viewid==R.id.menu_button_5){//我的消息列表
				try {
					MainActivity.startLogin_WebActivity(context,"http://"+ApplicationApp.ipAdd+"/message.php?orgid=1",-1,"",false,"",true);
				} catch (Exception e) {
				}
			}
        }
	}
    
    
	
	/**
	 * Runs on a worker thread started from the clear-data dialog: it empties four message tables,
	 * deletes and recreates the savePath tree, and removes all WebView cookies.
	 */
	Runnable clearRunnable=new Runnable() {
		@Override
		public void run() {
			try {

				//清除数据表
    			ApplicationApp.mamsDB.execSQL("delete from MsgGroupList");
    			ApplicationApp.mamsDB.execSQL("delete from MsgList");
    			ApplicationApp.mamsDB.execSQL("delete from MsgContent");
    			ApplicationApp.mamsDB.execSQL("delete from FileInf");	
    			
    			//删除文件
	            File deleteImg=new File(ApplicationApp.savePath);
	            // The whole directory is deleted and then recreated, so later writes to cache
	            // paths under savePath can proceed.
	            if(deleteImg.exists()){
	            	FileDispose.deleteFile(deleteImg);
	    		}
	            deleteImg.mkdirs();
	            
	            //删除webview的cookie
	            CookieSyncManager.createInstance(context); 
	            // CookieSyncManager is created before use, then synced so the removal is written
	            // out.
	            CookieManager cookieManager = CookieManager.getInstance();
	            cookieManager.removeAllCookie();
	            CookieSyncManager.getInstance().sync(); 
    			
	            // Waits one second before telling the message list to refresh and posting message
	            // 3.
	            Thread.sleep(1000);
	            
	            //刷新消息界面
			    Intent intent=new Intent();
				// Tells the message-list page to reload now that its tables are empty.
				intent.setAction("com.elbefen.medicalcenter.msglistpage");
	    	    intent.putExtra("action", "refresh");
				context.sendBroadcast(intent);
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Message 3 is sent after the try, so it is sent even when the sleep is interrupted.
			handler.sendEmptyMessage(3);
		}
	};
    
	
	/**
	 * 更新Handler
	 */
	Handler handler= new Handler() {
		
        // Created during field initialisation on the main thread, so worker threads post here and
        // the views are updated on the UI thread.
        public void handleMessage(Message msg) {
        	
        	switch(msg.what) {
        	     // Code 1: the upload succeeded; reload the avatar from the new
        	     // ApplicationApp.selfFace URL.
        	     case UPLOAD_DATA1:
        	    	 Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
    	             setImageView("http://"+ApplicationApp.ipAdd+ApplicationApp.selfFace,selfimg);
        	         break;
        	  
        	     // Code 2: show the header background from memory cache, otherwise decode it from
        	     // selfimgbg on disk and cache it under that path.
        	     case 2:
        	    	 if(ApplicationApp.memoryCache.get(selfimgbg)!=null)
        	             imgscrollview.setHeadImage(ApplicationApp.memoryCache.get(selfimgbg));
        	    	 else{
			    		  File file=new File(selfimgbg);
			    		  if(file.exists() && file.length()>0){
					        	  try {
							          Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
							         
							    	  imgscrollview.setHeadImage(bitmap);
							          
							          //缓存找图片
							          ApplicationApp.memoryCache.put(selfimgbg, bitmap);
					        	  } catch (Exception e) { 
				    	              e.printStackTrace();
				    	          }catch(OutOfMemoryError err){
							      } 
					          }
					      }
        	    	 break;
        	         
        	     // Code 3: clearing finished; closes the dialog created in onClick.
        	     case 3:
        	    	 Toast.makeText(context, "清理完成", Toast.LENGTH_SHORT).show();
        	    	 progressDialog.dismiss();
        	       	 break;
        		             
        	     // Code NONE (4): load the avatar named by the first element of dataJSON; a null
        	     // or empty array, as after a failed fetch, does nothing.
        	     case NONE:
        	    	 try {
						if (dataJSON != null) {
							if (dataJSON.length() > 0) {
								String path = dataJSON.getJSONObject(0).getString("avatar");
								path="http://"+ApplicationApp.ipAdd+path;
								setImageView(path,selfimg);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
        	    	 break;
        	     
        	     // Code 5: counts arrived in dJSON.
        	     case 5:
        	    	 disposePay();
        	         break;
        	         
        	         
        	     // Code 6: the face changed elsewhere; reload from the current selfFace URL.
        	     case 6:
	    			 setImageView("http://"+ApplicationApp.ipAdd+ApplicationApp.selfFace,selfimg);
	    			 break;

        	}
        };
    };

    /**
     * The get_user_info reply, written by the worker thread and read by handler message NONE.
     */
    private JSONArray dataJSON = null;
    /**
     * Fetches, over one socket connection, optionally the user info and then the order counts, and
     * posts each result to the handler.
     */
    public class GetDataRunnable implements Runnable {
    	
    	/**
    	 * True also requests user info (the avatar); false requests only the counts.
    	 */
    	boolean isgetInf=true;
    	
    	public GetDataRunnable(boolean getInf){
    		this.isgetInf=getInf;
    	}
    	
		@Override
		public void run() {
			try {
				// One socket is connected here and reused for both requests through the mySocket
				// overload that takes it.
				Socket sc=new Socket();
				SocketAddress isa =new InetSocketAddress(ApplicationApp.ipAdd,ApplicationApp.port);
				sc.connect(isa, 30000);
				
				if(isgetInf){
				    JSONArray jdata = new JSONArray();
				    jdata.put("get_user_info");
				    jdata.put(ApplicationApp.selfId+"");
				    jdata.put(ApplicationApp.securitycode);
				    // The user ids are sent as a JSON array encoded as a string inside the outer
				    // array.
				    JSONArray facedata = new JSONArray();
				    facedata.put(ApplicationApp.selfId+"");
				    jdata.put(facedata.toString());
				    
				    String result = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port,sc,jdata.toString(), 30000);
				    
				    // Only a "+" reply updates dataJSON and posts message NONE.
				    if (result.startsWith("+")) {
					    dataJSON = new JSONArray(result.substring(1));
					    handler.sendEmptyMessage(NONE);
				    }
				}
				
				JSONArray ddata = new JSONArray();
			    ddata.put("paycount");
			    ddata.put(ApplicationApp.selfId+"");
			    ddata.put(ApplicationApp.securitycode);
			    
			    String gresult = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port,sc,ddata.toString(), 30000);
			   
			    // The first character of the count reply is skipped and the rest is parsed as a
			    // JSON object of status counts.
			    dJSON =new JSONObject(gresult.substring(1));
			    
			    handler.sendEmptyMessage(5);
			    
			    // Clearing the flag stops onResume and the switch broadcast from refetching until
			    // another screen sets it again.
			    Login_WebActivity.isloadpay=false;
			       
			} catch (Exception e) {
				e.printStackTrace();
				// On any failure, message NONE is posted with a null array, so the handler does
				// nothing.
				dataJSON = null;
				handler.sendEmptyMessage(NONE);
			}
		}
    }  
    
    /*** 接收消息广播Receiver ***/
	private class MyReceiver extends BroadcastReceiver {
		/**
		 * Dispatches on action: selfactivity (reload, setbg, logout), webactivity (switch) and
		 * facechange.
		 */
		public void onReceive(Context context, Intent intent) {
            try {
				if(intent.getAction().equals("com.elbefen.medicalcenter.selfactivity")){
					 if(intent.getExtras().getString("action").equals("reload")){
						showData();
					}else if(intent.getExtras().getString("action").equals("setbg")){
						try {
							// The background image URL is the first entry of person_img in
							// MainActivity.optionsJSONObject.
							final String imgpath=MainActivity.optionsJSONObject.getJSONArray("person_img").getString(0);
							if(imgpath.length()>0 && !imgpath.equals("null")){
							    // Same naming as setImageView: MD5 of the URL plus "1" under the
							    // image cache.
							    selfimgbg=ApplicationApp.savePath+"/img/imgcache/"+DataDispose.getMD5(imgpath)+"1";
						          
							    File file=new File(selfimgbg);
						       	// A cached, non-empty file is shown at once; otherwise it is
						       	// downloaded on a worker thread, and message 2 is sent only when
						       	// the save reports success.
						       	if(file.exists() && file.length()>0){
						       		handler.sendEmptyMessage(2);
						       	}
						       	else{
						       		new Thread(new Runnable(){
						       		    public void run(){
						       		    	try {
												if(DataDispose.savetHttpFile(imgpath, selfimgbg)){
												    handler.sendEmptyMessage(2);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
							       	  	}
						       		}).start();
						       	}
							}
						} catch (Exception e) {
						}
						
					 }else if(intent.getExtras().getString("action").equals("logout")){
						 MainActivity.logout();	
					 }
				    
				}else if(intent.getAction().equals("com.elbefen.medicalcenter.webactivity")){
					if(intent.getExtras().getString("action").equals("switch")){
					   //切换到本页时刷新
					   if(intent.getExtras().getInt("curpage")==curpage){
						   // Refreshes the header when this page becomes current, and refetches
						   // counts under the same rule as onResume.
						   imgscrollview.setHeadSrc();
						
						   if(Login_WebActivity.isloadpay && ApplicationApp.selfId!=-1){
							   if( getThread==null ||  !getThread.isAlive()){
								    getThread=new Thread(new GetDataRunnable(false));
					    			getThread.start();
							   }
						   }
						   
					   }
					
					}
				 }else if(intent.getAction().equals("com.elbefen.medicalcenter.facechange")){
					 // Routed through the handler, as message 6, to reload the avatar.
					 handler.sendEmptyMessage(6);
				 }

             
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	/**
	 * Checks for an app update off the main thread; the result travels through the content field,
	 * not the return value.
	 */
	private class UpdateGetDataTask extends AsyncTask<Void, Void, List<String>> {
	
		private String content = null;
	
		@Override
		protected List<String> doInBackground(Void... params) {
	           
			content=CheckData.get_update_version(context);
			return null;
		}
		
		@Override
		protected void onPostExecute(List<String> result) {
			 // "new" means the installed version is current; any other non-empty text is passed to
			 // UpdateManager.
			 if (!content.isEmpty()) {
	            	if(content.equals("new")){
	            		Toast.makeText(context, "当前版本已是最新", Toast.LENGTH_SHORT).show();
	            	}
	            	else{
		                new UpdateManager(context,ApplicationApp.updateUrl, content);
		                
		                //设置更新时间记录
				        SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
				        // Stores the first ten characters of the formatted current time under
				        // "update".
				        editor.putString("update", DataDispose.LongTimetoString(System.currentTimeMillis()).substring(0,10));
				        editor.commit();
	            	}
	         }
			super.onPostExecute(result);
		}
    }	
	
    /**
     * Holds the current confirmation dialog so its listener can cancel it.
     */
    BaseDialog askdialog=null;
    
	/**
	 * Returns false for every key without calling the superclass, so Activity's default key
	 * handling does not run here and the key is reported as unhandled.
	 */
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		Log.e("tag","SelfActivity onKeyDown");
		return false;
	}

	/**
	 * Resets the configuration to defaults on every call, so values such as fontScale go back to 1
	 * and text sizes ignore the system font-size setting.
	 */
	@Override
	public Resources getResources() {
	    
		Resources res=super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }
 
}
