/*
 * Walks a yes/no decision tree for one diagnosis entry fetched from the server. getDataFromId runs
 * on a worker thread, sends the request over ElbefenSocket, gunzips and checks the reply with
 * CheckData, and stores the parsed tree in diagnosedata. It then messages the main-thread handler,
 * which renders the node. Each yes or no tap replaces diagnosedata with that child node and calls
 * setContent. setContent shows the node's question while both branches exist; otherwise it passes
 * the node to DiagnoseKeShiChooseActivity and finishes.
 */
package com.elbefen.medicalcenter.diagnose;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.helper.CheckData;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnoseRequestActivity extends Activity {

    /**
     * Handler message codes: 1 means the tree loaded and 2 means the request failed.
     */
    public final int UPLOAD_DATA1 = 1;
    public final int UPLOAD_DATA2 = 2;
    public final int UPLOAD_DATA3 = 3;
    ProgressBar diagnoserequestprogressBar;
    JSONObject diagnosedata = null;
    String diagnoseid = "";
    Context context = null;

    TextView titletext = null;
    private View headLeft = null;
    private ImageView diagnose_cancel, diagnose_ok;
    private TextView diagnose_type_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnoserequest);

        init();
        addListener();
    }

    private void init() {
        context = this;

        headLeft = findViewById(R.id.headLeft);
        titletext = (TextView) findViewById(R.id.titletext);
        diagnose_cancel = (ImageView) findViewById(R.id.diagnose_cancel);
        diagnose_ok = (ImageView) findViewById(R.id.diagnose_ok);
        diagnose_type_container = (TextView) findViewById(R.id.diagnose_type_container);
        diagnoserequestprogressBar = (ProgressBar) findViewById(R.id.diagnoserequestprogressBar);

        try {
            Bundle ex = this.getIntent().getExtras();
            titletext.setText(ex.getString("title"));
            // The id extra picks which tree the server returns; the title extra only labels the
            // header.
            diagnoseid = ex.getString("id");

            getDataFromId(diagnoseid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addListener() {
        headLeft.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                DiagnoseRequestActivity.this.finish();
            }
        });

        diagnose_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    // Before data arrives diagnosedata is null, so the swallowed exception makes
                    // the tap do nothing. A node without a "no" child also leaves the current node
                    // in place.
                    diagnosedata = diagnosedata.getJSONObject("no");
                    setContent();
                } catch (Exception e) {
                }
            }
        });

        diagnose_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    diagnosedata = diagnosedata.getJSONObject("yes");
                    setContent();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage can touch
     * views safely after the worker posts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_DATA1:
                    setContent();
                    diagnoserequestprogressBar.setVisibility(View.GONE);
                    break;
                case UPLOAD_DATA2:
                    diagnoserequestprogressBar.setVisibility(View.GONE);
                    Toast.makeText(context, "网络连接异常", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    public void getDataFromId(final String clickid) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONArray request = new JSONArray();
                    request.put("guide_project");
                    request.put("diagnose");
                    request.put(clickid);

                    // The command is "regzip " followed by the JSON array, for example regzip
                    // ["guide_project","diagnose","7"] for id "7".
                    byte[] resultbyte = ElbefenSocket.GZIPReadLineSocket(
                            ApplicationApp.ipAdd, ApplicationApp.port, null,
                            "regzip " + request.toString(), 30000);

                    if (resultbyte != null) {
                        // 解压压缩流
                        String result = DataDispose.decompressionByteToStringGZIP(resultbyte);

                        String data = CheckData.CheckStrReturn(result, context);

                        if (data != null && data.length() > 0) {
                            // The first character of the checked string is dropped before parsing
                            // the rest as the tree's JSON object.
                            diagnosedata = new JSONObject(data.substring(1));

                            // The early return means the failure message below is sent only when
                            // the reply is null, empty, rejected by CheckData or fails to parse.
                            handler.sendEmptyMessage(DiagnoseRequestActivity.this.UPLOAD_DATA1);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                handler.sendEmptyMessage(DiagnoseRequestActivity.this.UPLOAD_DATA2);
            }
        }).start();
    }

    public void setContent() {
        try {
            // a node without "yes"/"no" branches is a final result
            diagnosedata.getJSONObject("yes");
            diagnosedata.getJSONObject("no");

            diagnose_type_container.setText(diagnosedata.getString("diagnose"));


        } catch (JSONException e) {
            e.printStackTrace();
            try {
                Intent intent = new Intent();
                intent.setClass(context, DiagnoseKeShiChooseActivity.class);
                // The whole leaf node is passed on, and the next screen reads its "diagnose" text
                // and "deptlist" array.
                intent.putExtra("data", diagnosedata.toString());
                startActivity(intent);

                // Finishing here means Back from the department list skips the finished question
                // sequence.
                finish();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }


    }

    /**
     * Resets the configuration to defaults on each resource lookup, so system font scaling does
     * not change these screens.
     */
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
