/*
 * Shows the diagnosis text passed in the "data" extra and lists its candidate departments. Tapping
 * a department that has an id opens the hospital registration web page for it. init parses the
 * JSON into two parallel lists: listdata holds the labels and listdataId the ids, added in step so
 * one list position indexes both. The item listener relies on that pairing. It sends two close
 * broadcasts, launches the web page and then finishes itself.
 */
package com.elbefen.medicalcenter.diagnose;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiagnoseKeShiChooseActivity extends Activity {

    TextView content;
    ListView contentview;
    JSONObject diagnosedata = null;
    Context context = null;
    TextView titletext = null;
    private View headLeft = null;
    public ArrayAdapter<String> adapter = null;
    public List<String> listdata = new ArrayList<String>();
    public  List<String> listdataId = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosekeshichoose);

        init();
        addListener();
    }

    private void init() {
        context = this;

        headLeft = findViewById(R.id.headLeft);
        titletext = (TextView) findViewById(R.id.titletext);

        content = (TextView) findViewById(R.id.content);
        contentview = (ListView) findViewById(R.id.contentview);

        try {
            Bundle ex = this.getIntent().getExtras();
            // A missing extras bundle or "data" string throws here, and the outer catch leaves the
            // list empty with no adapter attached.
            diagnosedata = new JSONObject(ex.getString("data"));

            content.setText(diagnosedata.getString("diagnose"));

            // Each deptlist element is itself an array whose index 0 is the label and index 1 the
            // id, for example ["Cardiology","12"].
            JSONArray choosekeshi = diagnosedata.getJSONArray("deptlist");
            for (int i = 0; i < choosekeshi.length(); i++) {
                // A missing label throws out of the whole loop, so no adapter is set and the list
                // shows nothing, not even the entries already read.
                String keshi = choosekeshi
                        .getJSONArray(i).getString(0);
                // entries without an id are marked with "-1"
                String keshiid = "-1";
                // Only the id lookup has its own catch, so a label-only entry still appears in the
                // list but keeps the placeholder id.
                try {
                    keshiid = choosekeshi.getJSONArray(i).getString(1);
                } catch (Exception e) {
                }

                listdata.add(keshi);
                listdataId.add(keshiid);
            }

            // The adapter is built on listdata itself, and each row shows its label in the
            // diagnosetext view of diagnose_chooseitem.
            adapter = new ArrayAdapter<String>(this, R.layout.diagnose_chooseitem, R.id.diagnosetext, listdata);
            contentview.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addListener() {
        headLeft.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                DiagnoseKeShiChooseActivity.this.finish();
            }
        });

        contentview.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    // arg2 is the tapped position, which matches the listdataId index because both
                    // lists were filled in the same order.
                    if (listdataId.get(arg2).equals("-1")) {
                        Toast.makeText(context, "抱歉，未查询到相应科室！", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        // Asks any receiver registered for the Login action to close before the
                        // web page opens.
                        intent.setAction("com.elbefen.medicalcenter.Login");
                        intent.putExtra("actopm", "close");
                        context.sendBroadcast(intent);

                        // The department id becomes the category parameter, so id "12" gives
                        // ".../hosreg.php?orgid=1&action=viewmode&category=12" on the configured
                        // server address.
                        String url = "http://" + ApplicationApp.ipAdd + "/hosreg.php?orgid=1&action=viewmode&category=" + listdataId.get(arg2);
                        MainActivity.startLogin_WebActivity(context, url, -1, "", false, "", true);

                        // DiagnoseMainFragmentActivity's receiver listens for this action and
                        // finishes on "close", which removes the picker host from the back stack.
                        Intent bintent = new Intent();
                        bintent.setAction("com.elbefen.medicalcenter.diagnose");
                        bintent.putExtra("action", "close");
                        sendBroadcast(bintent);

                        // Finishing here means Back from the web page does not return to this
                        // list.
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "数据解析出错!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    class DiagnoseId {
        public String keshi = "";
        public String keshiid;

        public DiagnoseId(String ke, String keid) {
            keshi = ke;
            keshiid = keid;
        }

        public String getKeshi() {
            return keshi;
        }

        public void setKeshi(String keshi) {
            this.keshi = keshi;
        }

        public String getKeshiid() {
            return keshiid;
        }

        public void setKeshiid(String keshiid) {
            this.keshiid = keshiid;
        }
    }

    ;

    /**
     * setToDefaults resets fields such as fontScale to default values, so each resource lookup
     * ignores the user's font-size and similar settings.
     */
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

}
