/*
 * Hosts a two-page ViewPager. Page 0 is DiagnoseImgChooseFragment and page 1 is
 * DiagnoseTextChooseFragment, both built once in init and held in viewData. init also loads
 * guide_project.ini from assets into the static bodydata. addListener keeps the page-dot images
 * and the titlesex icon in step with the selected page, and registers the close receiver that
 * onDestroy unregisters. onKeyDown reads the image fragment's showType to decide whether Back
 * leaves the activity.
 */
package com.elbefen.medicalcenter.diagnose;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.medicalcenter.R;
import com.elbefen.mynciclib.helper.FileDispose;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the two-page diagnosis picker and finishes when a "com.elbefen.medicalcenter.diagnose"
 * broadcast arrives with action "close".
 */
public class DiagnoseMainFragmentActivity extends FragmentActivity {

    /**
     * Static, so any class can read it without a reference to this activity. It is rewritten on
     * every init, and if parsing fails it keeps whatever an earlier instance stored, or null.
     */
    public static JSONObject bodydata = null;
    Context context;
    ViewPager viewpager;
    TextView titletext = null;
    private View headLeft = null;
    List<Fragment> viewData = null;
    /**
     * point1 and point2 are the page indicators for pages 0 and 1, and titlesex is shown only on
     * page 1.
     */
    ImageView titlesex, point1, point2;
    private MyReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnosemainfragment);

        init();
        addListener();
    }

    /**
     * @Description:加载内容，控件
     */
    private void init() {
        context = this;

        headLeft = findViewById(R.id.headLeft);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        titletext = (TextView) findViewById(R.id.titletext);
        titlesex = (ImageView) findViewById(R.id.titlesex);
        point1 = (ImageView) findViewById(R.id.point1);
        point2 = (ImageView) findViewById(R.id.point2);

        try {
            // Only JSONException is caught here, and the pager is still built even when parsing
            // fails.
            bodydata = new JSONObject(FileDispose.readDataFromAssets(context, "guide_project.ini"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        viewData = new ArrayList<Fragment>();
        viewData.add(new DiagnoseImgChooseFragment(context));
        // The text page receives the titlesex view from the shared header so it can work with that
        // icon.
        viewData.add(new DiagnoseTextChooseFragment(context, titlesex));

        // The adapter shares the viewData list, so page order is list order: index 0 is the image
        // page and index 1 is the text page.
        MainFragmentAdapter viewADP = new MainFragmentAdapter(getSupportFragmentManager(), viewData);
        viewpager.setAdapter(viewADP);
    }

    /**
     * @Description:添加监听
     */
    public void addListener() {
        headLeft.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                DiagnoseMainFragmentActivity.this.finish();
            }
        });

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // Any page other than 0 counts as the text page. The same else branch would also
                // serve a third page if one were added.
                if (arg0 == 0) {
                    titlesex.setVisibility(View.GONE);
                    point1.setImageResource(R.drawable.icon_pagination_checked);
                    point2.setImageResource(R.drawable.icon_pagination_common);
                } else {
                    titlesex.setVisibility(View.VISIBLE);
                    point1.setImageResource(R.drawable.icon_pagination_common);
                    point2.setImageResource(R.drawable.icon_pagination_checked);
                }
            }
        });

        receiver = new MyReceiver();
        IntentFilter filter01 = new IntentFilter();
        filter01.addAction("com.elbefen.medicalcenter.diagnose");
        // The receiver is registered here and not in onCreate, so addListener must run exactly
        // once per instance to pair with the unregister in onDestroy.
        this.registerReceiver(receiver, filter01);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("tag", "MainActivity onKeyDown");
        // back on the image page in a head view rotates the image instead of leaving
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewpager.getCurrentItem() == 0) {
                // The cast assumes index 0 is always the image fragment; reordering viewData would
                // throw ClassCastException here.
                if (((DiagnoseImgChooseFragment) viewData.get(0)).showType == DiagnoseImgChooseFragment.MAN_HEAD || ((DiagnoseImgChooseFragment) viewData.get(0)).showType == DiagnoseImgChooseFragment.WOMAN_HEAD) {
                    ((DiagnoseImgChooseFragment) viewData.get(0)).rotateAnim();
                    // Returning without calling super keeps the default Back handling from
                    // starting, so the activity does not finish.
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // The null check covers an instance destroyed before addListener registered the receiver.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    private class MyReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action, missing extras or missing "action" key throws, and the catch
                // leaves the activity open.
                if (intent.getAction().equals("com.elbefen.medicalcenter.diagnose")) {
                    Bundle bundle = intent.getExtras();
                    if (bundle.getString("action").equals("close")) {
                        DiagnoseMainFragmentActivity.this.finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * FragmentPagerAdapter asks getItem only when its manager lacks the fragment. Here getItem
     * returns the prebuilt instances, so the pager shows these exact objects.
     */
    public class MainFragmentAdapter extends FragmentPagerAdapter {
        List<Fragment> viewData;

        public MainFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            viewData = fragments;
        }

        @Override
        public Fragment getItem(int id) {
            return viewData.get(id);
        }

        @Override
        public int getCount() {
            return viewData.size();
        }
    }

    /**
     * Returns resources with the configuration reset to defaults on every call, matching the other
     * diagnosis screens.
     */
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }
}
