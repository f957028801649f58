/*
 * Shows a picture file, lets the user rotate it, zoom the view and pick a decode size with a seek
 * bar, then writes it back as JPEG and returns a result code to the caller. The intent extras
 * type, path and clickType choose the layout and the result code. Decoding runs on worker threads
 * that post numbered messages to the handler, which updates the view, shows the compressed size
 * and turns the buttons off (3) or on (4). The shared bm field is replaced by each load, rotation
 * and resize, and is recycled after saving or in onDestroy. A receiver registered in addListener
 * and removed in onDestroy closes the screen on broadcast.
 */
package com.elbefen.medicalcenter.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.MulitPointTouchListener;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;

/**
 * 照片处理类
 */

public class ImageRotate extends Activity{
    private static String TAG = "mams";
    /**
     * Static, so it outlives this activity: the next opening starts the seek bar at the position
     * computed by the last decode.
     */
    private static int seekbarpos = 0;		//记录seekbar变化

    /**
     * These values match the msg.what numbers posted to handler below (1 shown, 2 resized, 3
     * disable, 4 enable, 5 dismiss dialog, 6 set seek bar).
     */
    private final int UPLOAD_DATA1 = 1;
    private final int UPLOAD_DATA2 = 2;
    private final int UPLOAD_DATA3 = 3;
    private final int UPLOAD_DATA4 = 4;
    private final int UPLOAD_DATA5 = 5;
    private final int UPLOAD_DATA6 = 6;

    private ImageView imageview = null;
    private Button rotateBtn = null;
    private Button bigBtn = null;
    private Button smallBtn = null;
    private ImageView sendreturn = null;
    private Button sendBtn= null;
    private TextView imagesize = null;
    private TextView imageContent = null;
    private Bitmap bm = null;
    private float scaleW = 1;		//horizontal scale used when rotating
    private float scaleH = 1;		//vertical scale used when rotating

    private BaseDialog loadingDialog;

    private RelativeLayout return_layout;

    private String getfileName = "";
    private float curDegrees = 90;	//rotate the picture angle
    public  Matrix matrix = new Matrix();

    public String type = "";

    private SeekBar seekBar = null;
    float btwidth = 0;			//image width before set to imageview
    float btheight = 0;			//image height before set to imageview

    private ByteArrayOutputStream baos = null;		//get the image size

    /**
     * Holds the layout's scale type, read in addListener, so case UPLOAD_DATA1 can restore it
     * after changebm or case UPLOAD_DATA2 switched the view to MATRIX.
     */
    private ScaleType scaletype = null;

    private final int savequality = 90;       //图片压缩质量
    private final int maxsize = 209;          //seekbar每档对应的图片边长

    /**
     * 0 shows a progress dialog while saving; 1 hides the seek bar and size labels; 2 only
     * relabels the send button; 1, 5 and 10 also pick the result code for the photo type.
     */
    private int clickType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or the no-title flag is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagerotate);

        // If the intent has no extras, getExtras gives null and the exception path closes the
        // screen before any view or listener is set up.
        try{
            Intent intent = getIntent();
            Bundle bunde = intent.getExtras();

            type = bunde.getString("type");
            getfileName = bunde.getString("path");		//获取
            clickType = bunde.getInt("clickType");
        }catch(Exception e1){
            receiver = null;		//not registered yet, so onDestroy leaves it
            finish();
            return;
        }

        imageview = (ImageView)findViewById(R.id.myImage);
        rotateBtn =(Button)findViewById(R.id.rotateImageBtn); 		//圖像旋轉
        smallBtn = (Button)findViewById(R.id.smallImageBtn);
        bigBtn = (Button)findViewById(R.id.bigImageBtn);
        seekBar =(SeekBar)findViewById(R.id.seekBar1);
        sendBtn = (Button)findViewById(R.id.imagesend);
        sendreturn = (ImageView)findViewById(R.id.sendreturn);
        imageContent = (TextView)findViewById(R.id.imageContent);
        imagesize = (TextView)findViewById(R.id.imagesize);
        return_layout = (RelativeLayout)findViewById(R.id.return_layout);

        imageview.setOnTouchListener(new MulitPointTouchListener(imageview));

        return_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Taps closer than 1000 ms to the last one recorded in the app-wide clickTime are
                // ignored, so a double tap cannot run imageExit twice.
                if(Math.abs(System.currentTimeMillis()-ApplicationApp.clickTime)>1000){
                    ApplicationApp.clickTime = System.currentTimeMillis();

                    if(!type.equals("faceImage")){			//头像发送时不返回界面
                        Bundle bundle = new Bundle();
                        bundle.putString("used", "no");
                        ImageRotate.this.setResult(18, getIntent().putExtras(bundle));
                    }
                    // For image or photo types, imageExit sets a new result that replaces the code
                    // 18 set above; other types keep code 18.
                    imageExit();
                }
            }
        });

        if(clickType == 1){
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try{
                        sendBtn.setText("确定");
                        seekBar.setVisibility(View.GONE);
                        imageContent.setVisibility(View.GONE);
                        imagesize.setVisibility(View.GONE);
                    }catch(Exception e){}
                }
            }).start();
        }else if(clickType == 2){		//保存对话图片的宽度和高度不变,直接确定
            sendBtn.setText("确定");
        }

        // addListener must run first: it sets the seek bar, creates baos, records the scale type
        // and registers the receiver that onDestroy unregisters.
        addListener();		//加载listener
        initBitmap();		//通过handler

    }

    private void addListener(){
        // Uses the static position from the previous decode; case UPLOAD_DATA6 updates it once
        // initBitmap has decoded this file.
        seekBar.setProgress(seekbarpos);			//设置seekbar初值

        // One buffer serves every size measurement; the handler resets it after each use so the
        // byte counts do not add up.
        baos = new ByteArrayOutputStream();

        scaletype = imageview.getScaleType();

        //旋转
        rotateBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    // The view is cleared before the rotated bitmap is set. Any failure reloads
                    // the file at the 1024 limit through initBitmap.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) imageview.getDrawable();
                    imageview.setImageBitmap(null);
                    if(bitmapDrawable!=null&&bitmapDrawable.getBitmap().isRecycled()){					//添加深度Recycle
                        bitmapDrawable.getBitmap().recycle();
                    }
                    imageview.setImageBitmap(myrotate());
                }catch(Exception e){
                    ApplicationApp.toastShow("图片操作出错！");
                    initBitmap();
                }catch(OutOfMemoryError e){
                    seekBar.setEnabled(true);
                    ApplicationApp.toastShow("图片操作出错,重新加载！");
                    initBitmap();
                }

            }
        });
        //缩小
        smallBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // p[0] is the x scale of the view's image matrix; zooming out stops below 0.2, and
                // zooming in stops above 8 in the next listener.
                float[] p = new float[9];
                imageview.getImageMatrix().getValues(p);
                if(p[0] < 0.2){

                }else{
                    changebm(0.8f);
                }
            }
        });
        //放大
        bigBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                float[] p = new float[9];
                imageview.getImageMatrix().getValues(p);
                if(p[0] > 8){

                }else{
                    changebm(1.2f);
                }
            }
        });
        //返回
        sendreturn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                if(!type.equals("faceImage")){
                    Bundle bundle = new Bundle();
                    bundle.putString("used", "no");
                    ImageRotate.this.setResult(18, getIntent().putExtras(bundle));
                }
                imageExit();
            }
        });
        //保存
        sendBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Saving only starts when external storage is mounted; otherwise a toast is shown
                // and nothing is written.
                if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){//判断是否存在

                    ApplicationApp.savePath= Environment.getExternalStorageDirectory().getPath()+ "/Elbefen/.medicalcenter";

                    if(clickType == 0){
                        try{
                            loadingDialog = new BaseDialog(ImageRotate.this, BaseDialog.DIALOG_PROGRESS, null);
                            loadingDialog.setProgressText("图片保存中...请稍后...");
                            loadingDialog.show();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    new Thread(new Runnable(){
                        @Override
                        public void run() {
                            try{
                                // The edited bm is written as JPEG at quality 90 over the same
                                // path it was decoded from.
                                FileOutputStream b = new FileOutputStream(getfileName);
                                bm.compress(Bitmap.CompressFormat.JPEG, savequality, b);
                                b.flush();
                                b.close();
                            }catch(Exception e){
                                try{
                                    // On a write error the dialog is dismissed and the thread
                                    // returns, leaving the screen open with no result set.
                                    handler.sendEmptyMessageDelayed(5, 0);
                                    Log.e(ApplicationApp.TAG,"write exceptione ");
                                }catch(Exception e1){
                                    handler.sendEmptyMessageDelayed(5, 0);
                                }
                                return;
                            }
                            try{
                                // bm is recycled only after compress has finished writing it to
                                // the file, and on the UI thread once the view no longer shows it.
                                runOnUiThread(new Runnable(){
                                    @Override
                                    public void run() {
                                        imageview.setImageBitmap(null);
                                        if(bm!=null&&!bm.isRecycled()){
                                            bm.recycle();
                                            System.gc();
                                            bm = null;
                                            Log.d(TAG, "ImageRotate sendBtn bm recycle");
                                        }
                                    }
                                });
                                // Message 5 dismisses the progress dialog on the UI thread;
                                // setResult and finish below then run on this worker thread.
                                handler.sendEmptyMessageDelayed(5,0);

                                Bundle bundle = new Bundle();
                                bundle.putString("send", "yes");
                                bundle.putString("used", "yes");					//此处意味着相册可使用
                                bundle.putString("path", getfileName);

                                // Result codes: image gives 13; photo gives 23 for clickType 10
                                // (the path is also stored in MsgSendPage.tuyaPath), 18 for 1 and
                                // 14 for 5; faceImage gives 8. Every one carries send, used and
                                // path extras.
                                if(type.equals("image")){
                                    ImageRotate.this.setResult(13,getIntent().putExtras(bundle));
                                }else if(type.equals("photo")){
                                    if(clickType == 10){		//图片涂鸦
                                        MsgSendPage.tuyaPath = getfileName;
                                        ImageRotate.this.setResult(23, getIntent().putExtras(bundle));
                                    }else if(clickType == 1){	//我的头像
                                        ImageRotate.this.setResult(18,getIntent().putExtras(bundle));
                                    }else if(clickType == 5){		//选取头像
                                        ImageRotate.this.setResult(14,getIntent().putExtras(bundle));
                                    }
                                }else if(type.equals("faceImage")){
                                    ImageRotate.this.setResult(8,getIntent().putExtras(bundle));
                                }
                                ImageRotate.this.finish();
                                return;
                            }catch(Exception e){}
                            handler.sendEmptyMessageDelayed(5,0);
                        }
                    }).start();
                }else{
                    ApplicationApp.toastShow("无法存储图片,请检查!");
                }
            }
        });
        //改变图片质量大小
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Message 3 turns off rotate, seek bar and send until message 4 arrives after the
                // new decode.
                handler.sendEmptyMessageDelayed(3,0);
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        // Lets code on this worker thread that needs a Looper run, such as a toast
                        // on the error path.
                        Looper.prepare();
                        try{
                            // Each step of ten progress units adds 209 pixels to the size limit,
                            // with a floor of one step: progress 85 gives 8 × 209 = 1672, and
                            // progress 5 gives 1 × 209 = 209.
                            int s = seekBar.getProgress()/10;
                            if(s<=0){
                                s = 1;
                            }
                            Log.e(TAG, "s*maxsize="+s*maxsize);
                            // The new bitmap replaces bm without recycling the old one here; case
                            // UPLOAD_DATA2 swaps it into the view.
                            bm = revitionImageSize(getfileName, s*maxsize);
                            handler.sendEmptyMessageDelayed(2,0);		//获取图片成功
                            handler.sendEmptyMessageDelayed(4,0);
                        }catch(Exception e){
                            handler.sendEmptyMessageDelayed(4,0);
                            // On failure the file is decoded again at the 1024 limit, so the view
                            // is reloaded.
                            initBitmap();				//通过handler
                        }catch(OutOfMemoryError e){
                            handler.sendEmptyMessageDelayed(4,0);
                            initBitmap();
                        }
                    }
                }).start();
            }
        });

        //注册intent
        IntentFilter filter = new IntentFilter();
        // The action string must match what MyReceiver checks in onReceive.
        filter.addAction("com.elbefen.medicalcenter.MY_RECEIVER");
        ImageRotate.this.registerReceiver(receiver, filter);
    }

    /**
     * 获取 的图片bm
     * @param path 图片路径
     * @param size 最大边长
     * @return 按2的幂缩小后的图片,失败时为null
     */
    public static Bitmap revitionImageSize(String path,int size) {
        Bitmap bitmap=null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
            // allocated; if the file cannot be decoded, both are -1, so the loop below stops at i
            // = 0.
            BitmapFactory.decodeFile(path, options);
            // Finds the smallest i for which both sides shifted right by i fit in size. Example:
            // 3000×2000 with size 1024 fails at i = 0 (3000) and i = 1 (1500), and fits at i = 2
            // (750×500).
            int i = 0;
            while (true) {
                if ((options.outWidth >> i <= size)&& (options.outHeight >> i <= size)) {
                    break;
                }
                i += 1;
            }

            // inSampleSize is 2 to the power i, so the 3000×2000 example decodes at 4 and comes
            // out 750×500.
            options.inSampleSize = (int) Math.pow(2.0D, i);
            // With sample 4 this stores 17, which case UPLOAD_DATA6 turns into progress 17 × 5 =
            // 85. Every call sets it, including seek bar resizes.
            seekbarpos = 21 - options.inSampleSize;		//初始图片大小对应的seekbar位置
            Log.e(TAG,"1压缩比inSampleSize= "+options.inSampleSize);

            options.inJustDecodeBounds = false;
            // The second decode reads pixels at the chosen sample size; null here reaches case
            // UPLOAD_DATA1, which closes the screen.
            bitmap = BitmapFactory.decodeFile(path, options);
            Log.e(TAG,"2压缩成功inSampleSize= "+options.inSampleSize);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }
    /**
     * 初始加载图片和压缩图片
     */
    private void initBitmap(){
        // The buttons are disabled first; the finally block always posts message 4 to turn them on
        // again, even when decoding fails.
        handler.sendEmptyMessageDelayed(3,0);
        new Thread(new Runnable(){
            @Override
            public void run() {
                Looper.prepare();
                try{
                    // 1024 is the size limit for the first load, so each side is at most 1024
                    // pixels.
                    bm =  revitionImageSize(getfileName,1024);
                    handler.sendEmptyMessageDelayed(1, 0);
                    // Message 6 is posted after message 1, so the seek bar moves to the position
                    // computed by this decode.
                    handler.sendEmptyMessageDelayed(6, 0);
                }catch(Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "getImageError");
                }catch(OutOfMemoryError e){
                    ApplicationApp.toastShow("图片过大,压缩出错！");
                    Log.e(TAG, "getImageError");
                }finally{
                    handler.sendEmptyMessageDelayed(4,0);
                }
            }
        }).start();
    }

    /******************************************************************retate**********************************************************************/
    public Bitmap myrotate(){		//图片旋转
        scaleW*=1.0;
        scaleH*=1.0;
        Matrix mt = new Matrix();
        mt.set(imageview.getImageMatrix());		//当前imagemt
        mt.postScale(scaleW, scaleH);			//缩放

        int bmpW = bm.getWidth();
        int bmpH = bm.getHeight();
        // setRotate replaces the matrix contents with a 90-degree clockwise turn, so the
        // createBitmap below builds a turned copy with the sides swapped: a 750×500 bitmap becomes
        // 500×750.
        mt.setRotate(curDegrees);
        //用矩陣創建新的Bitmap
        Bitmap bm1 = Bitmap.createBitmap(bm, 0, 0, bmpW, bmpH,mt, true);

        // The source is recycled only after createBitmap has copied it, and bm then points to the
        // rotated copy that the caller shows.
        if(bm!=null&&!bm.isRecycled()){
            bm.recycle();					//回收原来的图片内存
            bm = null;
        }
        bm = bm1;
        return bm;
    }

    private void changebm(float s){				//放大和缩小
        imageview.setScaleType(ScaleType.MATRIX);
        matrix.set(imageview.getImageMatrix());			//获取imageview的bm矩阵
        // Scales the current view matrix about the view point (200, 200): 0.8 zooms out and 1.2
        // zooms in. The bitmap itself is not changed.
        matrix.postScale(s, s, 200, 200);				// 放大缩小
        imageview.setImageMatrix(matrix);
    }

    /**
     * 监听bm大小
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_DATA1:
                    if(bm==null){
                        ApplicationApp.toastShow("图片加载出错");
                        finish();
                        return; //生成bitmap后判断是否存在
                    }
                    // Restores the layout scale type so a new load is fitted again and drops any
                    // MATRIX zoom.
                    imageview.setScaleType(scaletype);
                    imageview.setImageBitmap(bm);//设置imageview最大度1024*1024
                    btwidth = bm.getWidth();
                    btheight = bm.getHeight();

                    // The displayed size is the length of a quality-90 JPEG of bm in memory, not
                    // the size of the file on disk.
                    bm.compress(Bitmap.CompressFormat.JPEG, savequality, baos);     //获得图片大小
                    long filelong1 = baos.size();
                    String filesize1 ="";
                    // Whole MB uses two decimals, whole KB truncates, otherwise bytes: 2,500,000
                    // bytes gives 2.38MB, and 500,000 gives 488KB.
                    if((filelong1/1024/1024) > 0) {
                        filesize1 =  roundDoubleChange(filelong1/1024.0/1024.0, 2)+"MB";
                    }else if((filelong1/1024) > 0){
                        filesize1 = filelong1/1024+"KB";
                    }else{
                        filesize1 = filelong1+"B";
                    }
                    imagesize.setText("大小:"+filesize1);
                    Log.d(TAG, "大小:"+filesize1);
                    baos.reset();
                    break;
                case UPLOAD_DATA2:
                    try{
                        imageview.setScaleType(ScaleType.MATRIX);
                        Matrix ma = new Matrix();
                        ma.set(imageview.getImageMatrix());
                        // Scaling by old size over new size keeps the picture the same size on
                        // screen: going from 750 wide to 1500 wide scales by 0.5.
                        ma.preScale(btwidth/bm.getWidth(), btheight/bm.getHeight());;
                        imageview.setImageMatrix(ma);			//设置压缩缩放比例

                        bm.compress(Bitmap.CompressFormat.JPEG, savequality, baos);     //获得图片大小
                        long filelong = baos.size();
                        String filesize ="";
                        if((filelong/1024/1024) > 0) {
                            filesize =  roundDoubleChange(filelong/1024.0/1024.0, 2)+"MB";
                        }else if((filelong/1024) > 0){
                            filesize = filelong/1024+"KB";
                        }else{
                            filesize = filelong+"B";
                        }

                        BitmapDrawable bitmapDrawable = (BitmapDrawable) imageview.getDrawable();
                        if(bitmapDrawable!=null&&bitmapDrawable.getBitmap().isRecycled()){					//添加深度Recycle
                            bitmapDrawable.getBitmap().recycle();
                        }
                        imageview.setImageBitmap(bm);
                        btwidth = bm.getWidth();
                        btheight = bm.getHeight();

                        // The label uses the same MB/KB/B thresholds as case UPLOAD_DATA1.
                        imagesize.setText("大小:"+filesize);
                        baos.reset();
                    }catch(Exception e){
                        rotateBtn.setEnabled(true);
                        seekBar.setEnabled(true);
                        sendBtn.setEnabled(true);
                    }catch(OutOfMemoryError e){
                        rotateBtn.setEnabled(true);
                        seekBar.setEnabled(true);
                        sendBtn.setEnabled(true);
                        ApplicationApp.toastShow("图片过大,压缩出错！");
                        initBitmap();
                    }
                    break;
                case UPLOAD_DATA3:
                    try{
                        // Disables rotate, seek bar and send so no second decode or save can start
                        // while bm is being replaced.
                        rotateBtn.setEnabled(false);
                        seekBar.setEnabled(false);
                        sendBtn.setEnabled(false);
                    }catch(Exception e){
                        Log.e(TAG, "seekBar exception e");
                    }
                    break;
                case UPLOAD_DATA4:
                    try{
                        rotateBtn.setEnabled(true);
                        seekBar.setEnabled(true);
                        sendBtn.setEnabled(true);
                    }catch(Exception e){
                        Log.e(TAG, "seekBar exception e");
                    }
                    break;
                case UPLOAD_DATA5:
                    if(loadingDialog!=null){
                        loadingDialog.dismiss();
                    }
                    break;
                case UPLOAD_DATA6:			//初始保存
                    // Turns the stored position, 21 minus the sample size, into progress by
                    // multiplying it by 100/20, which is 5.
                    seekBar.setProgress(seekbarpos*(100/20));
                    break;
            }
        }
    };

    /******************************************************************intent**********************************************************************/
    @Override
    protected void onDestroy() {
        // Frees the current bitmap if the save path has not already done so.
        if(bm!=null&&!bm.isRecycled()){
            bm.recycle();
            System.gc();
            bm = null;
            Log.d(TAG, "ImageRotate sendBtn bm recycle");
        }

        // Null only when onCreate failed before addListener registered it, so unregisterReceiver
        // is never called for an unregistered receiver.
        if(receiver!=null){
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {		//判断返回键
        // Only the back key is handled; returning false leaves every key unconsumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                imageExit();
                break;
        }
        return false;
    }

    /**
     * 退出接口
     */
    private void imageExit(){
        Bundle bundle = new Bundle();
        bundle.putString("send", "not");
        // Result 13 for image and 14 for photo, with send set to not; other types finish without
        // setting a result here.
        if(type.equals("image")){
            ImageRotate.this.setResult(13,getIntent().putExtras(bundle));
        }else if(type.equals("photo")){
            ImageRotate.this.setResult(14,getIntent().putExtras(bundle));
        }
        finish();
    }

    /**
     * 保留小数位数的double类型,四舍五入
     * @param value(要转化的double类型)
     * @param newScale（需要保留的位数）
     * @return
     */
    public static double roundDoubleChange(double value,int newScale) {
        // A negative scale returns the value unchanged. Example: 1.456 with scale 2 gives 1.46,
        // and 1.005 gives 1.01.
        if(newScale<0){
            // A negative scale returns the value unchanged. Otherwise BigDecimal.valueOf uses the
            // double's shortest decimal string, so 1.005 rounds half up to 1.01 and 1.456 gives
            // 1.46.
            return value;
        }else{
            value = BigDecimal.valueOf(value).setScale(newScale, BigDecimal.ROUND_HALF_UP).doubleValue(); //四舍五入
        }
        return value;
    }

    /**
     *  Keep the default configuration (font scale) regardless of system settings
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // The configuration is reset to defaults on every resource lookup, so a system font scale
        // never reaches this screen's text.
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {       //提醒
            try{
                Bundle bundle = intent.getExtras();
                // An "exit" or "close" action finishes the screen; a missing action extra throws,
                // and the catch below logs it.
                if (intent.getAction().equals("com.elbefen.medicalcenter.MY_RECEIVER")) {
                    if(bundle.getString("action").equals("exit")){			//退出
                        finish();
                    }else if(bundle.getString("action").equals("close")){	//退出
                        finish();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Created with the activity so addListener can register it; onCreate sets it to null when the
     * intent extras are missing.
     */
    private MyReceiver receiver = new MyReceiver();
}
