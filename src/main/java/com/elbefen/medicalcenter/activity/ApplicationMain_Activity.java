/*
 * An ActivityGroup that embeds Application_Activity as the only page of a ViewPager, above a path
 * bar. Page selections and taps on the path bar become broadcasts on
 * "android.intent.action.sourseManagerPageChange" or "android.intent.action.mamsfirst". Which
 * broadcast is sent depends on the last entry of the static pathlist and on the isclickitem flag.
 * A receiver for "android.intent.action.mamsmainboard" lets other screens rewrite the path text,
 * switch pages or dismiss the loading dialog through the handler. The receiver is registered in
 * Init and unregistered in onDestroy, which also empties pathlist.
 */
package com.elbefen.medicalcenter.activity;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.adapter.ApplicationMainAdapter;
import com.elbefen.medicalcenter.content.MamsPathContent;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用资源
 */
public class ApplicationMain_Activity extends ActivityGroup {
    /**
     * Set to this activity in Init; Application_Activity reads it to build its loading dialog, so
     * it is only valid once Init has run.
     */
    public static Context context=null;
    private List<View> listViewPages;
    public ViewPager mamsViewPager;//ViewPager
    /**
     * Static stack of path entries. Its last entry decides what page 1 loads, and the "change"
     * broadcast joins all entries into the path text; it outlives any one instance until onDestroy
     * clears it.
     */
    public static List<MamsPathContent> pathlist=new ArrayList<MamsPathContent>();
    Dialog loadingDialog;			 //进度对话框
    private MyReceiver receiver;	 //广播接收器
    private TextView mamsshowpath=null;//路径显示
    private LinearLayout mamspathLayout=null;//路径显示
    private ApplicationMainAdapter mamsPageadapter =null;//Page适配器
    private int curpage=-1;
    /**
     * Set back to false whenever page 0 is selected; mamsreturnUp uses it to choose between the
     * item-click branch and the page-based branch.
     */
    public static  boolean isclickitem=false;//是否是点击
    /**
     * 进度效果
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;
                case 2:
                    try {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };
    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView, so this call stays ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applicationmain);
        // Views are looked up first because Init needs mamsViewPager and addListener needs both
        // the pager and the path layout.
        getViewId();
        Init();
        addListener();
    }
    private void getViewId() {//得到ID
        mamsViewPager = (ViewPager) findViewById(R.id.mamsViewPager);
        mamsshowpath=(TextView)findViewById(R.id.mamsshowpath);
        mamspathLayout=(LinearLayout) findViewById(R.id.mamspathLayout);
    }
    private void addListener() {//加上OnPageChangeListener监听
        /**
         * 监听page变化
         */
        mamsViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        /**
         *
         * 路径点击
         *
         */
        mamspathLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The boolean result of mamsreturnUp is not used by the click handler.
                mamsreturnUp();
            }
        });

    }
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Page 0 resets the click flag and sends two separate broadcasts, "closeMap" and then
            // "closeWeb".
            switch (position) {
                case 0:
                    isclickitem=false;
                    Log.i("test","page change!");
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.sourseManagerPageChange");
                    intent.putExtra("action", "closeMap");
                    sendBroadcast(intent);
                    Intent intent0 = new Intent();
                    intent0.setAction("android.intent.action.sourseManagerPageChange");
                    intent0.putExtra("action","closeWeb");
                    sendBroadcast(intent0);
                    break;
                case 1:
                    // With no path, or a last entry whose class id is empty, page 1 is simply
                    // selected again and nothing is broadcast. Otherwise the last entry's final
                    // type picks "loadmap", "loadweb" or "changeClassId".
                    if(pathlist.size()==0
                            ||pathlist.get(pathlist.size()-1).getClassid().isEmpty()
                    ){
                        mamsViewPager.setCurrentItem(1);
                    }else{
                        if(pathlist.get(pathlist.size()-1).getFinaltype().equals("map")) {
                            // The dialog is dismissed through the handler before the map load is
                            // requested.
                            handler.sendEmptyMessageDelayed(2, 0);
                            Intent intent1 = new Intent();
                            intent1.setAction("android.intent.action.sourseManagerPageChange");
                            intent1.putExtra("action", "loadmap");
                            sendBroadcast(intent1);
                        }else if(pathlist.get(pathlist.size()-1).getFinaltype().equals("statistics")) {
                            Intent intent2 = new Intent();
                            intent2.setAction("android.intent.action.sourseManagerPageChange");
                            intent2.putExtra("action","loadweb");
                            sendBroadcast(intent2);
                        }else{
                            Intent intent3 = new Intent();
                            intent3.setAction("android.intent.action.sourseManagerPageChange");
                            intent3.putExtra("action","changeClassId");
                            sendBroadcast(intent3);
                        }
                    }
                    break;
                // Selecting page 3 redirects to page 2; every other position does nothing.
                case 3:
                    mamsViewPager.setCurrentItem(2);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {//滑动
        }
        @Override
        public void onPageScrollStateChanged(int arg0) {//状态改变
        }
    }
    /**
     * Starts Application_Activity in the local activity manager under the id "activity01" and uses
     * its window's decor view as the pager's single page.
     */
    private void Init() {//ViewPage 初始化
        context=this;
        listViewPages = new ArrayList<View>();
        View view01 = getLocalActivityManager().startActivity("activity01", new Intent(this, Application_Activity.class)).getDecorView();
        listViewPages.add(view01);
        /**
         * 创建Adapter
         */
        mamsPageadapter = new ApplicationMainAdapter(listViewPages,
                context);
        mamsViewPager.setAdapter(mamsPageadapter);
        mamsViewPager.setCurrentItem(0);
        /**
         * 注册广播接收器
         */
        receiver = new MyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.mamsmainboard");
        // The receiver has to stay registered until onDestroy unregisters it.
        registerReceiver(receiver, filter);
    }


    /**
     * 退出销毁广播
     */
    @Override
    protected void onDestroy() {
        try{
            // Because pathlist is static, clearing it stops an old path from showing up in the
            // next instance.
            pathlist.clear();
            unregisterReceiver(receiver);
            super.onDestroy();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 广播接收器
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                if (intent.getAction()
                        .equals("android.intent.action.mamsmainboard")) {
                    Bundle bundle=intent.getExtras();
                    if(bundle.getString("action").equals("change")){
                        String path="";
                        for (int i = 0; i < pathlist.size(); i++) {
                            path=path+pathlist.get(i).getPath()+"/";
                        }
                        mamsshowpath.setText(path);
                    }else if(bundle.getString("action").equals("skippage")){
                        mamsViewPager.setCurrentItem(intent.getExtras().getInt("intopage"));
                    }else if(bundle.getString("action").equals("setpath")){
                        mamsshowpath.setText(bundle.getString("path"));
                    }else if(bundle.getString("action").equals("mapLoadOver")){
                        handler.sendEmptyMessageDelayed(1, 0);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * 按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false for every key reports it as not handled by this activity.
        return false;
    }


    /**
     * 返回
     */
    private boolean mamsreturnUp(){
        // Returns false only when a path go-up applies but pathlist is empty. With isclickitem
        // set, or on page 1, a non-empty path triggers an "mamsup" broadcast and then page 1 is
        // selected; on any other page it just switches to page 1. Each branch acts only when more
        // than 500 ms have passed since ApplicationApp.clickTime: a tap at 1000 ms and another at
        // 1300 ms give a difference of 300, so the second tap is ignored.
        boolean isreturn=true;
        if(isclickitem) {
            if(pathlist.size()>0) {
                if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500) {
                    ApplicationApp.clickTime = System.currentTimeMillis();
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.mamsfirst");
                    intent.putExtra("action", "mamsup");
                    sendBroadcast(intent);
                    mamsViewPager.setCurrentItem(1);
                }
            }else{
                isreturn=false;
            }
        }else{

                if (mamsViewPager.getCurrentItem() == 1) {
                    if(pathlist.size()>0) {
                        if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500) {
                            ApplicationApp.clickTime = System.currentTimeMillis();
                            Intent intent = new Intent();
                            intent.setAction("android.intent.action.mamsfirst");
                            intent.putExtra("action", "mamsup");
                            sendBroadcast(intent);
                            mamsViewPager.setCurrentItem(1);
                        }
                    }else{
                        isreturn=false;
                    }
                }else{
                    if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) >500) {
                        ApplicationApp.clickTime = System.currentTimeMillis();
                        mamsViewPager.setCurrentItem(1);
                    }
                }
        }
        return isreturn;
    }
    /**
     * 解决多语言问题
     */
    @Override
    public Resources getResources() {
        // On every call the resources' configuration is replaced with a default Configuration, so
        // lookups resolve against those default values instead of the device configuration.
        Resources res = super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }
}
