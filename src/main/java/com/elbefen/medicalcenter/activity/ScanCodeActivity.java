/*
 * Runs a camera barcode scanner whose only handled result is a QR code. onCreate fixes a square
 * scan frame in CameraManager's static limits and then initialises CameraManager. The camera opens
 * once a preview surface exists, either straight from onResume or from surfaceCreated, and
 * initCamera then builds the CaptureActivityHandler, which is given this activity and the decode
 * settings. Decoded results arrive in handleDecode, which broadcasts non-empty QR text on the
 * app's shared receiver action and closes the screen. The same action carrying "exit" or "close"
 * also closes it, and onPause stops the handler before it releases the camera.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.qrcamera.CameraConfigurationManager;
import com.elbefen.medicalcenter.qrcamera.CameraManager;
import com.elbefen.medicalcenter.qrcamera.CaptureActivityHandler;
import com.elbefen.medicalcenter.qrcamera.InactivityTimer;
import com.elbefen.medicalcenter.qrcamera.ViewfinderView;

import java.io.IOException;
import java.util.Vector;

import org.json.JSONArray;

/**
 * 二维码识别；
 */
public class ScanCodeActivity extends Activity implements SurfaceHolder.Callback,
        View.OnClickListener {
    int dialogWidth = 0;
    /**
     * Holds this activity so the delayed 105 message can build the InactivityTimer.
     */
    Activity activity = null;
    /**
     * Null whenever the camera is not running: initCamera creates it after the driver opens, and
     * onPause stops it and clears it. getHandler returns it as it stands, null included.
     */
    private CaptureActivityHandler handler;
    private ViewfinderView viewfinderView;
    /**
     * Tracks whether the preview surface exists. surfaceCreated sets it and surfaceDestroyed
     * clears it, and onResume reads it to choose between opening the camera now and waiting for
     * the callback.
     */
    private boolean hasSurface;
    /**
     * This class only ever assigns null to this field and to characterSet; both are passed as they
     * are to CaptureActivityHandler.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    /**
     * What codes handled by shandler: 102 to 104 show result toasts and 105 creates the inactivity
     * timer.
     */
    private final int UPLOAD_DATA102 = 102;
    private final int UPLOAD_DATA103 = 103;
    private final int UPLOAD_DATA104 = 104;
    private final int UPLOAD_DATA105 = 105;// 启动无操作计时器
    private final int UPLOAD_DATA106 = 106;

    SurfaceView surfaceView;

    private TextView titletext;

    private View codeOk, codeCancel;

    Context context;

    int entertime = 0;
    /**
     * Built with no looper argument, so it runs on the thread that constructs the activity. Here
     * that is the UI thread, which lets it show toasts.
     */
    private Handler shandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case UPLOAD_DATA102:
                    Toast.makeText(ScanCodeActivity.this, "操作失败，请重试!",
                            Toast.LENGTH_SHORT).show();
                    break;
                case UPLOAD_DATA103:
                    Toast.makeText(ScanCodeActivity.this, "操作成功",
                            Toast.LENGTH_SHORT).show();
                    break;
                case UPLOAD_DATA104:
                    Toast.makeText(ScanCodeActivity.this, "操作失败！",
                            Toast.LENGTH_SHORT).show();
                    break;
                case UPLOAD_DATA105:
                    // onDestroy removes any pending 105 message, so the timer is not created after
                    // the screen is gone.
                    inactivityTimer = new InactivityTimer(activity);
                    break;
                default:
                    break;
            }
        }
    };
    private MyReceiver receiver;

    /**
     * Closes the screen only for the shared action with an "action" extra of "exit" or "close".
     * The "camera_rq" broadcast that handleDecode sends does not match, so it never closes the
     * screen through this receiver. Missing extras raise an exception, which is caught and only
     * printed.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (intent.getAction().equals(
                        "com.elbefen.medicalcenter.MY_RECEIVER")
                        && (bundle.getString("action").equals("exit") || bundle
                        .getString("action").equals("close")))
                    ScanCodeActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // requestWindowFeature must run before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        context = this;
        activity = this;
        // Writes the static frame limits before CameraManager is initialised and before any driver
        // is opened.
        setScanWidthHeight();
        // 初始化 CameraManager
        CameraManager.init(getApplication());
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        codeOk = findViewById(R.id.headRight);
        codeCancel = findViewById(R.id.headLeft);

        titletext = (TextView) this.findViewById(R.id.titletext);
        titletext.setText("二维码/条码扫描");
        // The right header button is hidden but still gets the listener; both buttons only finish
        // the activity.
        codeOk.setVisibility(View.GONE);
        codeOk.setOnClickListener(this);
        codeCancel.setOnClickListener(this);

        hasSurface = false;

        // Until this message arrives, about 1.5 s after creation, inactivityTimer is null. A
        // decode in that window skips the timer update in handleDecode.
        shandler.sendEmptyMessageDelayed(UPLOAD_DATA105, 1500);

        // Registered here and unregistered in onDestroy; the unregister is wrapped in try/catch.
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elbefen.medicalcenter.MY_RECEIVER");
        registerReceiver(receiver, filter);
    }

    /**
     * Uses the shorter screen side for all four limits, so the minimum and maximum are equal and
     * the frame is a fixed square. For example, 1080x1920 or 1920x1080 both give 1080 * 3 / 5 =
     * 648. A zero reading falls back to 320, which gives 192.
     */
    private void setScanWidthHeight() {
        DisplayMetrics metric = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metric);

        int width = metric.widthPixels; // 屏幕宽度（像素）

        int height = metric.heightPixels; // 屏幕高度（像素）

        // 默认状态下为正中间建立边长为短边 3/5 大小的扫描区域
        if (width >= height) {
            width = height;

        }

        if (width <= 0) {
            width = 320;
        }

        CameraManager.MIN_FRAME_WIDTH = (width * 3) / 5;
        CameraManager.MIN_FRAME_HEIGHT = (width * 3) / 5;
        CameraManager.MAX_FRAME_WIDTH = (width * 3) / 5;
        CameraManager.MAX_FRAME_HEIGHT = (width * 3) / 5;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.headLeft:
                finish();
                break;
            case R.id.headRight:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // activity在paused时但不会stopped,因此surface仍旧存在；
            // surfaceCreated()不会调用，因此在这里初始化camera
            initCamera(surfaceHolder);
        } else {
            // 重置callback，等待surfaceCreated()来初始化camera
            surfaceHolder.addCallback(this);
            // Since API 11 Android ignores this setting and picks the surface type automatically.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // 如果surfaceView已经渲染完毕，会回调surfaceCreated，在surfaceCreated中调用initCamera()

        decodeFormats = null;
        characterSet = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The handler is stopped before the driver closes, and it is cleared so the next
        // initCamera builds a fresh one.
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onDestroy() {
        // Any pending 105 message is dropped first, so no new timer can appear after shutdown.
        shandler.removeMessages(UPLOAD_DATA105);
        try {
            if (inactivityTimer != null)
                inactivityTimer.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * If openDriver throws, the method returns without creating a handler, so no decoding runs and
     * nothing tells the user. The null check keeps a second call, from onResume or surfaceCreated,
     * from making a duplicate handler.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (IOException | RuntimeException ioe) {
            return;
        }
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats,
                    characterSet);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        int wprev = 0;
        int hprev = 0;
        // Puts the shorter preview side in wprev and the longer side in hprev, whichever way the
        // camera reports them, so the ratio is always at least 1.
        if (CameraConfigurationManager.previewWidth < CameraConfigurationManager.previewHeight) {
            wprev = CameraConfigurationManager.previewWidth;
            hprev = CameraConfigurationManager.previewHeight;
        } else {
            wprev = CameraConfigurationManager.previewHeight;
            hprev = CameraConfigurationManager.previewWidth;
        }
        // Sizes the surface to the preview's aspect ratio at full width. A 1920x1080 preview on a
        // 1080 px wide surface gives 1080/1920*... ratio 1.777, height 1919.
        float ratio = (float) hprev / wprev;
        int surfaceHeight = (int) (width * ratio);
        @SuppressWarnings("deprecation")
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(width,
                surfaceHeight);

        surfaceView.setLayoutParams(rl);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard stops a repeated callback from opening the camera a second time while the
        // surface flag is already set.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public Handler getHandler() {
        return handler;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Cancels any pending 106 message and counts the decode as activity for the timer. Only a
     * non-empty QR_CODE text is broadcast, with action "camera_rq" and the text under "data", and
     * then the screen closes. Other formats and empty text leave the screen open. Any exception,
     * for example a null format, closes the screen without a broadcast.
     */
    public void handleDecode(Result result, Bitmap barcode) {
        shandler.removeMessages(UPLOAD_DATA106);
        try {
            if (inactivityTimer != null)
                inactivityTimer.onActivity();
            codetype = result.getBarcodeFormat().name();
            code = result.getText();
            if (code != null && !code.isEmpty()) {
                if (codetype.equals("QR_CODE")) {
                    Intent intentTempR = new Intent();
                    intentTempR.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
                    Bundle bTempR = new Bundle();
                    bTempR.putString("action", "camera_rq");
                    bTempR.putString("data", code);
                    intentTempR.putExtras(bTempR);
                    sendBroadcast(intentTempR);
                    finish();
                    return;
                }
            }
        } catch (Exception e) {
            finish();
            return;
        }
    }

    /**
     * codetype and code hold the format name and text of the latest decode.
     */
    String codetype = "";
    private String code;
    JSONArray dataJSONArray = null;

    /**
     * Back closes the screen and consumes the key; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Each call overwrites the resource configuration with Configuration defaults, whose fontScale
     * is 1. Text therefore ignores the system font-size setting.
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
