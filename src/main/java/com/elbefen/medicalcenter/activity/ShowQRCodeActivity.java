/*
 * Shows the signed-in user's name, phone number, round avatar and sex icon, and draws a QR code of
 * that user's data onto a SurfaceView. onCreate binds the views, registers this activity as the
 * surface callback, fills in the profile and registers a broadcast receiver. The avatar is looked
 * up in the shared memory cache, then in a disk file, and otherwise downloaded in the background.
 * Each surfaceChanged builds a JSON payload with DES3-encoded fields, encodes it as a QR code and
 * resizes the surface to the drawn width. Any touch, or an "exit" or "close" broadcast, finishes
 * the activity, and onDestroy unregisters the receiver.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.helper.DES3;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BitmapAsyncImageLoader;
import com.swetake.util.Qrcode;

import java.io.File;

import org.json.JSONObject;

public class ShowQRCodeActivity extends Activity 
  implements SurfaceHolder.Callback{
	private Context context;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only lives as long as this
	 * activity.
	 */
	private MyReceiver receiver;//广播接收者
	
	//本人数据
	private ImageView selfimg;
  //性别
	private ImageView sexview;
	private TextView selfname;
	private TextView phonenum;
	
	private SurfaceView qrsurface;
	private SurfaceHolder qrsurfaceholder;
	
	/**
	 * two is a pixel offset added to every cell's left and top edge and once to the returned
	 * width; three is the side of one QR module in pixels, so a 57-module version-10 code is
	 * 57*6+0 = 342 px wide.
	 */
	int two=0;
	int three=6;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showqrcode);
		context = this;
		getViewId();
		
		// Drawing needs a live surface for lockCanvas, so the QR code is drawn from the surface
		// callbacks rather than here.
		qrsurfaceholder = qrsurface.getHolder();
		qrsurfaceholder.addCallback(this);
		
		//数据显示
		showData();
		
		//动态广播注册
		receiver = new MyReceiver();
		// Only this action reaches MyReceiver, which then checks the "action" extra.
		IntentFilter filter=new IntentFilter();
		filter.addAction("com.elbefen.medicalcenter.MY_RECEIVER");
		registerReceiver(receiver, filter);
	}
	
	private void getViewId()
	{
		//本人数据
		selfimg = (ImageView)findViewById(R.id.selfimg);
    //性别
		sexview = (ImageView)findViewById(R.id.sexview);
		selfname = (TextView)findViewById(R.id.selfname);
		phonenum = (TextView)findViewById(R.id.phonenum);
		
		qrsurface = (SurfaceView)findViewById(R.id.qrsurface);
	}
	
	/**
	 * Runs only when selfId is not -1; any exception is printed and the views keep their layout
	 * defaults.
	 */
	private void showData()
	{
		try
		{
			if(ApplicationApp.selfId!=-1)
			{
				//昵称
				if(ApplicationApp.selfName!=null&&ApplicationApp.selfName.equals("")==false)
					selfname.setText(ApplicationApp.selfName);
				else
					selfname.setText("");
				phonenum.setText("我的号码:"+ApplicationApp.accountName);
				
				// The tag holds the avatar path and is passed to the async loader as its TAG.
				selfimg.setTag(ApplicationApp.selfFace);
			  //设置默认图片
			  selfimg.setImageBitmap(BitmapDispose.toRoundBitmap(BitmapDispose.getBitmap_from_Resouce(R.drawable.contact_face,context)));
			  // The default round face is set first, so it stays if the path is empty, is the
			  // literal text "null", or the load fails.
			  if(ApplicationApp.selfFace!=null&&ApplicationApp.selfFace.length()>0
			  		&&ApplicationApp.selfFace.equals("null")==false)
			  {
			  	// The stored face path is relative and is appended to the server address.
			  	setImageView("http://"+ApplicationApp.ipAdd+ApplicationApp.selfFace,selfimg);
			  }
				
				//性别
				try
				{
					// sex 1 shows the male icon, 2 the female icon, any other value hides it; if
					// no row matches, the icon keeps its layout state, and if the query throws,
					// the icon is hidden.
					Cursor c=ApplicationApp.mamsDB.querySQL("select * from MsgUserInf where id="+ApplicationApp.selfId);
					if(c.moveToFirst())
					{
						if(c.getInt(c.getColumnIndex("sex"))==1)
						{
							sexview.setImageResource(R.drawable.male);
							sexview.setVisibility(View.VISIBLE);
						}
						else if(c.getInt(c.getColumnIndex("sex"))==2)
						{
							sexview.setImageResource(R.drawable.fmale);
							sexview.setVisibility(View.VISIBLE);
						}
						else
						{
							sexview.setImageBitmap(null);
							sexview.setVisibility(View.GONE);
						}
					}
					c.close();
				}
				catch(Exception e)
				{
					sexview.setVisibility(View.GONE);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up path in the memory cache, then in the disk cache file, and otherwise starts a
	 * download; each hit is shown rounded.
	 */
	public void setImageView(String path,ImageView image)
	{
	  if(ApplicationApp.memoryCache.get(path)!=null)
	  {
	  	try
	  	{
		  	image.setImageBitmap(BitmapDispose.toRoundBitmap(ApplicationApp.memoryCache.get(path)));
	  	}catch(Exception e){}
	  }
	  else
	  {
			// The disk cache name is the MD5 of the URL with "1" appended.
			String savePath=ApplicationApp.savePath+"/img/imgcache/"+DataDispose.getMD5(path)+"1";
		  File facefile=new File(savePath);
		  if(facefile.exists()==false)
			{
			  BitmapAsyncImageLoader asyncImageLoader = new BitmapAsyncImageLoader();
			  asyncImageLoader.loadBitmap(path, 
						 savePath, 
						 new BitmapAsyncImageLoader.BitmapImageCallback() 
						 {
										// The callback always updates selfimg, not the image
										// argument, and caches the unrounded bitmap under the URL
										// the loader reports.
										@Override
										public void imageLoaded(Bitmap imageBitmap,String imageUrl,String TAG)
										{
											if(selfimg!=null&&imageBitmap!=null)
										  	try
										  	{
											  	selfimg.setImageBitmap(BitmapDispose.toRoundBitmap(imageBitmap));
											  	ApplicationApp.memoryCache.put(imageUrl, imageBitmap);
										  	}catch(Exception e){}
										}
			 				}, image.getTag().toString());
			}
		  else
		  {
		  	try
		  	{
			  	// A decode that runs out of memory is swallowed, leaving the image as it was.
			  	Bitmap bitmap=BitmapFactory.decodeFile(facefile.getPath());
			  	image.setImageBitmap(BitmapDispose.toRoundBitmap(bitmap));
			  	ApplicationApp.memoryCache.put(path, bitmap);
		  	}
		  	catch(Exception e)
	  		{
		  		e.printStackTrace();
	  		}
		  	catch(OutOfMemoryError e)
		  	{}
		  }
	  }
	}
	
	/**
	 * Returns the drawn width in pixels, or 0 when the text is empty or encoding fails, in which
	 * case nothing is drawn.
	 */
	public int AndroidQREncode(String strEncoding,int qrcodeVersion)
	{
	    //生成二维码
	     //使用8BitByte编码，可纠错等级为M的二维码
	    try
	    {  
	        Qrcode testQrcode  = new  Qrcode();             
	        // Error correction level M with byte mode; the symbol version comes from the caller.
	        testQrcode.setQrcodeErrorCorrect('M');    
	        testQrcode.setQrcodeEncodeMode('B');
	        testQrcode.setQrcodeVersion(qrcodeVersion);
	           
	        // 编码时设置编码类型请使用getBytes(String charset)方法，
	        // 解码时请使用(new String(barcodeBytes, charset))，其中charset取值类似UTF-8/GB18030/UTF-16/GBK等
	        byte[] bytesEncoding = strEncoding.getBytes("utf-8");
	        // An empty string skips drawing and falls through to return 0.
	        if (bytesEncoding.length > 0)
	        {
	            boolean[][] bEncoding = testQrcode.calQrcode(bytesEncoding);
	            return drawQRCode(bEncoding, Color.parseColor("#000000"));
	        }
	    }catch (Exception e)
	    {           
	        e.printStackTrace();
	    }
	    return 0;
	}
	
/**
 * Locks the surface canvas, paints it white, fills one square per true module, then posts the
 * canvas.
 */
private int drawQRCode(boolean[][] bRect, int colorFill)
  {
      Canvas mCanvas01 = qrsurfaceholder.lockCanvas();
      mCanvas01.drawColor(Color.parseColor("#ffffff"));
      Paint mPaint01 = new Paint();
      mPaint01.setStyle(Paint.Style.FILL);
      mPaint01.setColor(colorFill);
      mPaint01.setStrokeWidth(2);
      int intPadding=0;
      for (int i = 0; i < bRect.length; i++)
      {
          for (int j = 0; j < bRect.length; j++) 
          {
              // The first index is the column (x) and the second the row (y); bRect.length bounds
              // both because the matrix is square.
              if (bRect[j][i])
                  mCanvas01.drawRect(new Rect(three * j+intPadding+two, three * i+intPadding+two, three * j+intPadding+two + three, three * i+intPadding+two + three), mPaint01);
          }
      }
      // The canvas must be unlocked and posted, or nothing appears and the surface stays locked.
      qrsurfaceholder.unlockCanvasAndPost(mCanvas01);
      return (bRect.length * three + two);
  }
	
	//点击任意处关闭此界面
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consumes every touch and closes the screen on the first event.
		finish();
		return true;
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
  }

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		//生成二维码数据
		try
		{
			// Builds {"T":"U","DATA":{"UID","NAME","PHONE","FACEURL"}}, with each inner value
			// DES3-encoded and the numeric id turned into a string first.
			JSONObject qrdata=new JSONObject();
			//数据类型
			qrdata.put("T", "U");
			JSONObject selfdata=new JSONObject();
		  //用户id
			selfdata.put("UID", DES3.encode(ApplicationApp.selfId+""));
		  //用户姓名
			selfdata.put("NAME", DES3.encode(ApplicationApp.selfName));
		  //用户号码
			selfdata.put("PHONE", DES3.encode(ApplicationApp.accountName));
		  //用户头像地址
			selfdata.put("FACEURL", DES3.encode(ApplicationApp.selfFace));
		  qrdata.put("DATA", selfdata);
		  // Version 10 is fixed; the surface is then made a vwidth-square so it fits the drawn
		  // code, which means a failed encode leaves it 0 by 0.
		  int vwidth=AndroidQREncode(qrdata.toString(), 10);
	  	ViewGroup.LayoutParams lp = qrsurface.getLayoutParams();
	  	lp.width=vwidth;
	  	lp.height=vwidth;
	  	qrsurface.setLayoutParams(lp);
		}catch(Exception e){e.printStackTrace();}
  }

	public void surfaceDestroyed(SurfaceHolder holder) {
  }
	
	//动态广播接收者
	private class MyReceiver extends BroadcastReceiver 
	{
		/**
		 * Finishes only when the extra "action" is "exit" or "close"; a missing extra throws,
		 * which is caught and printed.
		 */
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try
			{
				Bundle bundle = intent.getExtras();
				if(intent.getAction().equals("com.elbefen.medicalcenter.MY_RECEIVER"))
				{
					if(bundle.getString("action").equals("exit")||bundle.getString("action").equals("close"))
					{
						finish();
					}
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			// Unregistering may throw, and that exception is swallowed so super.onDestroy still
			// runs.
			this.unregisterReceiver(receiver);
		}
		catch(Exception e)
		{}
		
		super.onDestroy();
	}
	
	/**
	 * Resets the configuration to defaults on every call, so text keeps its default scale whatever
	 * the system font size is.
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
}
