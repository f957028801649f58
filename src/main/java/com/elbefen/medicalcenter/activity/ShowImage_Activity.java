/*
 * Shows one user's face picture full screen with zoom controls. init looks up the user row for the
 * current account and the "id" extra and derives a cache file path from the face URL. A cached
 * file is decoded at once; otherwise a worker thread asks the server for the large face URL,
 * downloads it with percentage updates, writes it to the image cache and decodes it. The worker
 * never touches views: it stores loadsize or facebitmap and posts a code to handler, which updates
 * the progress text, shows the bitmap or hides the progress overlay. Buttons rescale the image
 * matrix within limits, and the header's left button closes the screen.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.helper.CheckData;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.lib.MulitPointTouchListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 显示大图
 */
public class ShowImage_Activity extends Activity {

    /**
     * Message codes for handler: 1 refreshes the percentage, 2 shows facebitmap, and 3 hides the
     * progress overlay after a failure.
     */
    private final int UPLOAD_DATA1 = 1;
    private final int UPLOAD_DATA2 = 2;
    private final int UPLOAD_DATA3 = 3;

    /**
     * Written by init or by the download thread just before message 2 is posted; read on the main
     * thread when that message runs.
     */
    private Bitmap facebitmap = null;
    private ImageView dView = null;
    private RelativeLayout showprogress = null;
    private TextView progresscount = null;
    /**
     * Download percentage from 0 to 100, written by the worker thread and shown by message 1.
     */
    private int loadsize = 0;

    private String imagepath = "";

    private String smallimageurl = "";
    /**
     * Filled by loadData with the host prefixed, and then passed to loadImage.
     */
    private String bigimageurl = "";
    private String smallimagemd5 = "";
    private String bigimagemd5 = "";
    /**
     * Taken from the intent's "id" extra; it selects the database row and is sent in the server
     * request.
     */
    private String id = "";

    private Button smallImageBtn = null;
    private Button bigImageBtn = null;
    private TextView titletext = null;
    private Button headRight = null;
    private View headLeft;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_DATA1:
                    progresscount.setText(loadsize + "%");
                    break;
                case UPLOAD_DATA2:
                    showprogress.setVisibility(View.GONE);
                    dView.setImageBitmap(facebitmap);
                    // A new multi-touch listener is attached each time message 2 runs, and only
                    // once a bitmap is displayed.
                    dView.setOnTouchListener(new MulitPointTouchListener(dView));
                    break;
                case UPLOAD_DATA3:
                    showprogress.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showimage);
        getViewId();
        init();
        addListener();
    }

    /**
     * Any exception, including a missing extras bundle or a failed query, ends in the "数据错误" toast
     * with nothing loaded.
     */
    private void init() {
        try {
            context = this;
            Intent intent = getIntent();
            id = intent.getExtras().getString("id");
            // sqlEscapeString wraps each value in single quotes and doubles inner quotes, so an id
            // of 7 becomes '7'. String.valueOf turns a null id into the text "null".
            String sqlString = "SELECT * from MsgUserInf  where username="
                    + DatabaseUtils.sqlEscapeString(String.valueOf(ApplicationApp.accountName))
                    + " and id=" + DatabaseUtils.sqlEscapeString(String.valueOf(id));
            Cursor c = ApplicationApp.mamsDB.querySQL(sqlString);
            if (c.moveToFirst()) {
                imagepath = ApplicationApp.savePath
                        + "/img/imgcache/"
                        + DataDispose.getMD5("http://" + ApplicationApp.ipAdd
                        + c.getString(c
                        .getColumnIndex("faceurl"))) + "1";
                titletext.setText(c.getString(c.getColumnIndex("loginname")));
                // The cursor is closed only after both columns have been read from it.
                c.close();

                File file = new File(imagepath);
                if (file.exists()) {
                    facebitmap = BitmapDispose.getBitmapfrom_File(file);
                    // Posting with no delay sends the cached image through the same handler step
                    // as a downloaded one.
                    handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
                } else {
                    File file2 = new File(imagepath);
                    if (file2.exists()) {
                        dView.setImageBitmap(BitmapDispose
                                .getBitmapfrom_File(file2));
                    }
                    // Network I/O runs off the main thread because Android throws
                    // NetworkOnMainThreadException there. A false loadData result and any thrown
                    // exception both post message 3.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (loadData()) {
                                    loadImage(bigimageurl);
                                } else {
                                    handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
                            }
                        }
                    }).start();
                }
            } else {
                // When no row matches, the cursor is closed and nothing is loaded.
                c.close();
            }
        } catch (Exception e) {
            ApplicationApp.toastShow("数据错误");
        }

    }

    /**
     * Must run before init, which writes to titletext and dView.
     */
    private void getViewId() {
        showprogress = (RelativeLayout) findViewById(R.id.showprogress);
        progresscount = (TextView) findViewById(R.id.progresscount);
        dView = (ImageView) findViewById(R.id.myImage);
        smallImageBtn = (Button) findViewById(R.id.smallImageBtn);
        bigImageBtn = (Button) findViewById(R.id.bigImageBtn);
        headLeft = findViewById(R.id.headLeft);
        titletext = (TextView) findViewById(R.id.titletext);
        headRight = (Button) findViewById(R.id.headRight);
        headRight.setVisibility(View.GONE);
    }

    private void addListener() {
        smallImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 of the matrix values is the horizontal scale. Shrinking is refused below
                // 0.5; otherwise each press multiplies the scale by 0.8 about view point (200,
                // 200), so 0.6 becomes 0.48 and the next press does nothing.
                float[] p = new float[9];
                Matrix matrix = dView.getImageMatrix();
                matrix.getValues(p);
                if (p[0] < 0.5) {
                    return;
                } else {
                    // ImageView applies setImageMatrix only in MATRIX scale type, so the switch
                    // must come before the matrix is set.
                    dView.setScaleType(ImageView.ScaleType.MATRIX);
                    matrix.postScale((float) 0.8, (float) 0.8, (float) 200,
                            (float) 200);
                    dView.setImageMatrix(matrix);
                    dView.invalidate();
                }
            }
        });

        bigImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float[] p = new float[9];
                Matrix matrix = dView.getImageMatrix();
                matrix.getValues(p);
                // Enlarging is refused above 4; otherwise each press multiplies the scale by 1.2,
                // so 3.9 becomes 4.68 and the next press does nothing.
                if (p[0] > 4) {
                    return;
                } else {
                    dView.setScaleType(ImageView.ScaleType.MATRIX);
                    matrix.postScale((float) 1.2, (float) 1.2, (float) 200,
                            (float) 200);
                    dView.setImageMatrix(matrix);
                    dView.invalidate();
                }
            }
        });

        headLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes only when more than 1000 ms have passed since the shared static
                // ApplicationApp.clickTime, then stamps it. A tap 400 ms after the last recorded
                // click is ignored.
                if (Math.abs(System.currentTimeMillis()
                        - ApplicationApp.clickTime) > 1000) {
                    ApplicationApp.clickTime = System.currentTimeMillis();
                    finish();
                }

            }
        });
    }

    /**
     * Back closes the screen. Every key returns false and no key is passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return false;
            default:
                break;
        }
        return false;

    }

    /**
     * Sends [command, selfId, securitycode, id], each URL-encoded, with a 30 s timeout. Returns
     * true only when the reply started with "+" and the fields were set.
     */
    private boolean loadData() {
        boolean res = false;

        // 创建服务器消息
        try {
            JSONArray jsonget_user = new JSONArray();
            jsonget_user.put("get_user_info");
            jsonget_user.put(URLEncoder.encode(ApplicationApp.selfId + "",
                    "UTF-8"));
            jsonget_user.put(URLEncoder
                    .encode(ApplicationApp.securitycode, "UTF-8"));
            jsonget_user.put(URLEncoder.encode(id, "UTF-8"));

            String result = ElbefenSocket.mySocket(ApplicationApp.ipAdd,
                    ApplicationApp.port, null, jsonget_user.toString(), 30000);

            // 检查及获取数据
            String data = CheckData.CheckStrReturn(result, context);
            // The reply first goes through CheckData. Only text starting with "+" is used: the
            // rest is parsed as a JSON object, and a missing key throws, which makes the result
            // false.
            if (data != null && data.startsWith("+")) {
                JSONObject json_con = new JSONObject(data.substring(1,
                        data.length()));
                bigimageurl = "http://" + ApplicationApp.ipAdd
                        + json_con.getString("bigfaceurl");
                bigimagemd5 = json_con.getString("bigfacemd5");
                res = true;
            }
        } catch (Exception e) {
            res = false;
        }

        return res;
    }

    /**
     * Runs on the worker thread and buffers the whole body in memory before anything is written to
     * disk. Exceptions from connecting or reading go up to the thread's run method, which posts
     * message 3.
     */
    public void loadImage(String url) throws java.io.IOException {
        URL myURL = new URL(url);
        URLConnection conn = myURL.openConnection();
        conn.connect();
        InputStream is = conn.getInputStream();
        int fileSize = conn.getContentLength();// 根据响应获取文件大小

        // An unknown (-1) content length still downloads, only without percentage updates. A
        // missing stream hides the progress overlay.
        if (is == null) {
            handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int downLoadFileSize = 0;
            try {
                while (true) {
                    int numread = is.read(buf);
                    if (numread == -1) {
                        break;
                    }
                    baos.write(buf, 0, numread);
                    downLoadFileSize += numread;
                    if (fileSize > 0) {
                        // 下载进度百分比
                        loadsize = (downLoadFileSize * 100) / fileSize;
                        // One message is posted per chunk, and each shows whatever loadsize holds
                        // when it runs, so several may show the same value.
                        handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
                    }
                }
            } finally {
                try {
                    // Runs in finally, so the stream is closed even when a read throws.
                    is.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            File file = new File(ApplicationApp.savePath
                    + "/img/imgcache/");
            if (!file.exists()) {
                // The cache folder is created on first use, before the write below.
                file.mkdirs();
            }

            // Written under the MD5 of the full URL plus "1", as init and the other screens name
            // their cache files.
            String pathString = ApplicationApp.savePath
                    + "/img/imgcache/" + DataDispose.getMD5(url) + "1";
            // The bitmap is decoded back from the file just written, not from the buffer.
            FileDispose.writeByteFileSdcard(pathString, baos.toByteArray());
            baos.reset();
            baos.close();

            File imagefile = new File(pathString);
            facebitmap = BitmapDispose.getBitmapfrom_File(imagefile);
            handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
        }
    }

    /**
     * Same font-scale override as the scanner screen: each call resets the configuration to its
     * defaults.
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
