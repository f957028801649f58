/*
 * Hosts the app's main screen, which a JSON layout configuration drives: it builds a header bar, a
 * footer navigation bar and a paged body of embedded activities from that configuration. At start
 * it shows the copy cached in the UIData file, then fetches the configuration over a socket on a
 * background thread. The Handler rebuilds the screen on the UI thread only when the fetched text
 * differs from the cached one. Static helpers turn configured click actions into screen launches,
 * dialogs or logout, and a broadcast receiver reacts to connectivity changes, unread badge
 * updates, page jumps, close requests and scanned QR codes.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.adapter.MyViewPagerAdapter;
import com.elbefen.medicalcenter.chat.ContactsPage;
import com.elbefen.medicalcenter.chat.LocationActivity;
import com.elbefen.medicalcenter.chat.MsgListPage;
import com.elbefen.medicalcenter.chat.MsgMainActivity;
import com.elbefen.medicalcenter.chat.MsgSendPage;
import com.elbefen.medicalcenter.chat.NearbyClinicActivity;
import com.elbefen.medicalcenter.diagnose.DiagnoseMainFragmentActivity;
import com.elbefen.medicalcenter.helper.CheckData;
import com.elbefen.medicalcenter.helper.DES3;
import com.elbefen.medicalcenter.helper.GetDataFunction;
import com.elbefen.medicalcenter.helper.MyShareDialog;
import com.elbefen.medicalcenter.lib.NoScrollViewPager;
import com.elbefen.medicalcenter.qqsharesdk.QQLogin;
import com.elbefen.medicalcenter.qqsharesdk.ShareForQQ;
import com.elbefen.medicalcenter.schedule.Alarms;
import com.elbefen.medicalcenter.schedule.DeskClockMainActivity;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.helper.PinYin;
import com.elbefen.mynciclib.helper.UpdateManager;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends ActivityGroup so that each body page can be a full activity run through
 * getLocalActivityManager, with its decor view handed to the ViewPager as a plain page. Several
 * public static fields expose state to other screens; they stay valid only while an instance of
 * this activity lives.
 */
public class MainActivity extends ActivityGroup implements View.OnClickListener {

    //定位图标和文本
    public static TextView mDialogText;
    /**
     * Set in initData together with mDialogText, and used again in onDestroy to remove that
     * overlay view from the window.
     */
    public static WindowManager mWindowManager;//窗口管理器

    /**
     * Filled by LoadUI from the configuration's "options" object. aboutJSONArray below holds that
     * object's "aboutus" array; both stay null until a configuration containing them has been
     * loaded.
     */
    public static JSONObject optionsJSONObject = null;
    private NoScrollViewPager viewpager;
    private ArrayList<View> viewpagerList;
    private LinearLayout toplayout, bottomlayout;
    private RelativeLayout netlayout;
    public static JSONArray aboutJSONArray = null;
    private MyReceiver receiver;

    QQLogin qqlogin;

    /**
     * Static reference to the running instance, assigned in initData and cleared in onDestroy; the
     * static helpers logout and clickArray use it, so they depend on this activity being alive.
     */
    public static Context context = null;
    private ArrangeLayout topArrangeLayout = null;
    private ArrangeLayout bottomArrangeLayout = null;
    ProgressBar mainProgressBar = null;


    private MyViewPagerAdapter viewpagerAdapter = null;
    /**
     * The raw configuration text and its parsed form. The background fetch writes them and the
     * UI-thread handler reads them; mainData is set to null only when the fetch throws, which the
     * UPLOAD_DATA3 branch takes as a fatal load failure.
     */
    private String mainData = "";
    private JSONObject mainDataJO = null;
    /**
     * Cache file for the last configuration received. initUIView reads it at start, and the
     * UPLOAD_DATA2 branch of the handler rewrites it after each new configuration arrives.
     */
    private String UIDataPath = ApplicationApp.savePath + "/UIData";//UI数据记录文件
    RelativeLayout menuHeader = null;
    /**
     * Height in pixels reserved for the header. LoadUI sets it from the built header's viewHeight,
     * falling back to 45 dp whenever that height is 0.
     */
    public static int menulayoutMarginTop = 0;

    /**
     * Message codes for the handler. UPLOAD_DATA2 means a new configuration is ready and
     * UPLOAD_DATA3 means the fetch has finished; the progress dialog is requested with the literal
     * 4.
     */
    private final int UPLOAD_DATA1 = 1;
    private final int UPLOAD_DATA2 = 2;
    private final int UPLOAD_DATA3 = 3;
    private final int UPLOAD_DATA4 = 4;
    private final int UPLOAD_DATA5 = 5;

    /**
     * Pager index of the map page, or -1 when the configuration has no map page.
     * MyOnPageChangeListener compares it with the selected page to turn swiping off while the map
     * is shown.
     */
    private int mappage = -1;

    BaseDialog askdialog = null;

    /**
     * Created only when the update check reports a newer version. onDestroy calls stopDialog on it
     * so that no update dialog outlives the activity.
     */
    private UpdateManager update = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // initData runs first because it assigns the static context that every later step uses,
        // and getViewId has to run before addListener because addListener attaches a click
        // listener to netlayout.
        initData();
        getViewId();
        addListener();

        // The update check runs as an AsyncTask. It does not block the UI build that follows.
        CheckSoftUpdate();//软件更新检测
        initUIView();
        // Shows the cached layout at once, then refreshes it from the network; getUIRunnable
        // reports back through the handler, since views may only be touched on the UI thread.
        new Thread(getUIRunnable).start();
    }

    /**
     * Sets up the static context and header margin, creates the floating position label, and
     * rearms the stored alarms.
     */
    public void initData() {
        context = this;
        // Default header height of 45 dp, converted to pixels. LoadUI replaces it once a header
        // has been built.
        menulayoutMarginTop = DataDispose.dip2px(context, 45);
        // The label is inflated without a parent and starts invisible, so it takes no space or
        // attention until some other code shows it.
        mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The overlay is sized to its content and made neither touchable nor focusable, so touches
        // and key events pass through to the activity beneath it; TRANSLUCENT allows its
        // background to be see-through.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Adds the label straight to the window rather than to the layout; onDestroy must remove
        // it with removeViewImmediate.
        mWindowManager.addView(mDialogText, lp);

        // Rearms the saved alarms each time the main screen is created.
        Alarms.setNextAlert(context);//激活所有的闹钟

    }

    private void getViewId() {
        netlayout = (RelativeLayout) this.findViewById(R.id.netlayout);
        toplayout = (LinearLayout) this.findViewById(R.id.toplayout);
        viewpager = (NoScrollViewPager) this.findViewById(R.id.viewpager);
        bottomlayout = (LinearLayout) this.findViewById(R.id.bottomlayout);
        mainProgressBar = (ProgressBar) this.findViewById(R.id.mainProgressBar);
    }

    /**
     * The receiver stays registered until onDestroy unregisters it, so it handles broadcasts only
     * while this activity exists.
     */
    private void addListener() {
        netlayout.setOnClickListener(this);
        // 创建 BroadcastReceiver
        receiver = new MyReceiver();
        // 创建 IntentFilter
        IntentFilter filter = new IntentFilter();
        // Connectivity changes drive both the no-network banner and a retry of the configuration
        // fetch when nothing has been loaded yet.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The app's own action, used for close or exit, unread counts, page jumps and scanned QR
        // data; logout also sends it to reset the schedule badge.
        filter.addAction("com.elbefen.medicalcenter.MY_RECEIVER");
        // 注册 BroadcastReceiver
        registerReceiver(receiver, filter);
    }

    /**
     * Shows the cached configuration if there is one. An empty or missing cache leaves only the
     * progress bar visible, which the handler hides once the fetch has finished.
     */
    private void initUIView() {
        try {
            File file = new File(UIDataPath);
            // A zero-length file counts as no cache, so an empty write is never parsed as JSON.
            if (file.exists() && file.length() > 0) {
                mainData = FileDispose.readFile(UIDataPath);
                mainDataJO = new JSONObject(mainData);
                LoadUI();

                // After a cached layout is built, the personal center screen is told to set its
                // background.
                Intent intent = new Intent();
                intent.setAction("com.elbefen.medicalcenter.selfactivity");
                intent.putExtra("action", "setbg");
                context.sendBroadcast(intent);
            } else {
                mainProgressBar.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one pager page for each embedded navigation item. Each page is an activity started
     * under an id and shown through its decor view; the curpage extra tells that activity its own
     * index in the pager.
     */
    private void InitViewPager() {
        try {
            viewpagerList = new ArrayList<View>();
            // Without a "foot" section the body becomes a single home page built from the "body"
            // object, and no footer bar drives paging.
            if (mainDataJO.optJSONObject("foot") == null) {
                Intent intent = new Intent();
                intent.putExtra("data", mainDataJO.getJSONObject("body").toString());
                intent.setClass(context, HomeActivity.class);
                View view00 = getLocalActivityManager().startActivity("viewpageactivity00", intent).getDecorView();
                viewpagerList.add(view00);
            } else {
                // Each entry in "datas" is a JSON array. Position 0 holds the plugin kind, the
                // first array at position 8 holds the click action as [type, target], and element
                // 1 of the first array at position 9 says where the target is shown.
                JSONArray navbar = mainDataJO.getJSONObject("foot").getJSONArray("datas");//获取footplugin的所有内容
                for (int i = 0; i < navbar.length(); i++) {
                    JSONArray dataContent = navbar.getJSONArray(i);
                    // Only navbar entries create pages. Other plugin kinds in the footer are
                    // skipped here.
                    if (dataContent.getString(0).equals("navbar")) {
                        Log.e("navbar", " dataContent.getString(0)=" + dataContent.getString(0));

                        JSONArray clickAction = dataContent.getJSONArray(8).getJSONArray(0);
                        // Only items whose display target is "body" become pager pages, and they
                        // are added in configuration order; other items are left to ArrangeLayout.
                        if (dataContent.getJSONArray(9).getJSONArray(0).getString(1).equals("body")) {//按顺序显示在viewpager上
                            if (clickAction.getString(0).equals("local_input") && clickAction.getString(1).equals("message")) {//消息
                                Intent intent = new Intent();
                                // curpage is the list size taken before the add, so it equals this
                                // page's index in the pager. For example, the third embedded item
                                // gets curpage 2.
                                intent.putExtra("curpage", viewpagerList.size());
                                intent.setClass(context, MsgMainActivity.class);
                                View view00 = getLocalActivityManager().startActivity("viewpageactivity0" + i, intent).getDecorView();
                                viewpagerList.add(view00);
                            } else if (clickAction.getString(0).equals("local_input") && clickAction.getString(1).equals("singlemessage")) {//单项消息
                                Intent intent = new Intent();
                                intent.putExtra("curpage", viewpagerList.size());
                                intent.setClass(context, MsgListPage.class);
                                View view00 = getLocalActivityManager().startActivity("viewpageactivity0" + i, intent).getDecorView();
                                viewpagerList.add(view00);
                            } else if (clickAction.getString(0).equals("local_input") && clickAction.getString(1).equals("contacts")) {//联系人
                                Intent intent = new Intent();
                                intent.putExtra("curpage", viewpagerList.size());
                                intent.setClass(context, ContactsPage.class);
                                View view00 = getLocalActivityManager().startActivity("viewpageactivity0" + i, intent).getDecorView();
                                viewpagerList.add(view00);
                            } else if (clickAction.getString(0).equals("local_input") && clickAction.getString(1).equals("index")) {//主页
                                Intent intent = new Intent();
                                intent.putExtra("curpage", viewpagerList.size());
                                intent.putExtra("data", mainDataJO.getJSONObject("body").toString());
                                intent.setClass(context, HomeActivity.class);
                                // The home page id also carries the current time, so it is new on
                                // every rebuild and never matches an activity the
                                // LocalActivityManager already holds under an earlier id. The
                                // other pages use "viewpageactivity0" plus the loop index.
                                View view00 = getLocalActivityManager().startActivity("viewpageactivity0" + i + System.currentTimeMillis(), intent).getDecorView();
                                viewpagerList.add(view00);
                            } else if (clickAction.getString(0).equals("local_input") && clickAction.getString(1).equals("user")) {//个人中心
                                Intent intent = new Intent();
                                intent.putExtra("curpage", viewpagerList.size());
                                intent.setClass(context, SelfActivity.class);
                                View view00 = getLocalActivityManager().startActivity("viewpageactivity0" + i, intent).getDecorView();
                                viewpagerList.add(view00);
                            } else if (clickAction.getString(0).equals("local_input") && clickAction.getString(1).equals("schedule")) {//日程提醒
                                Intent intent = new Intent();
                                intent.putExtra("curpage", viewpagerList.size());
                                intent.setClass(context, DeskClockMainActivity.class);
                                View view00 = getLocalActivityManager().startActivity("viewpageactivity0" + i, intent).getDecorView();
                                viewpagerList.add(view00);
                            } else if (clickAction.getString(0).equals("local_input") && clickAction.getString(1).equals("navigation")) {//地图
                                // Records the map page index so that swiping can be turned off on
                                // it. The location activity receives fixed coordinates, a label
                                // and type 2; click_JSONObject opens the same screen standalone
                                // with type 1 and curpage -1.
                                mappage = viewpagerList.size();
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putDouble("lat", 27.712827);
                                bundle.putDouble("lon", 106.952681);
                                bundle.putInt("curpage", viewpagerList.size());
                                bundle.putInt("type", 2);
                                bundle.putString("pos", "示例中心");
                                intent.putExtras(bundle);
                                intent.setClass(context, LocationActivity.class);
                                View view00 = getLocalActivityManager().startActivity("viewpageactivity0" + i, intent).getDecorView();
                                viewpagerList.add(view00);
                            } else if (clickAction.getString(0).equals("local_input") && clickAction.getString(1).equals("application")) {//应用
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putInt("curpage", viewpagerList.size());
                                intent.putExtras(bundle);
                                intent.setClass(context, ApplicationMain_Activity.class);
                                View view00 = getLocalActivityManager().startActivity("viewpageactivity0" + i, intent).getDecorView();
                                viewpagerList.add(view00);
                            } else if (clickAction.getString(0).equals("http_open")) {//网址
                                Intent intent = new Intent();
                                intent.putExtra("loadUrl", clickAction.getString(1).toString());
                                intent.putExtra("curpage", viewpagerList.size());
                                intent.putExtra("title", "");
                                intent.putExtra("isInner", true);
                                intent.putExtra("showType", "");
                                intent.putExtra("isWebActivity", true);
                                intent.setClass(context, Login_WebActivity.class);
                                View view00 = getLocalActivityManager().startActivity("viewpageactivity0" + i, intent).getDecorView();
                                viewpagerList.add(view00);
                            }


                        }
                    }

                }
            }

        } catch (Exception e) {
            // A malformed entry ends the loop, but the pages built before it are kept, because the
            // adapter below is created outside the try.
            e.printStackTrace();
        }
        // The adapter is set even when the list is empty, so the pager always has an adapter after
        // a rebuild.
        viewpagerAdapter = new MyViewPagerAdapter(viewpagerList, context);
        viewpager.setAdapter(viewpagerAdapter);
        viewpager.setCurrentItem(0);
        // This listener controls swipe locking on the map page, announces page switches by
        // broadcast, and keeps the footer highlight in step with the pager.
        viewpager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    //软件更新检测
    private void CheckSoftUpdate() {
        // Runs the version check off the UI thread; onPostExecute decides on the UI thread whether
        // an update dialog is needed.
        new UpdateGetDataTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are only logged here and still pass through the request-code checks
        // below.
        if (resultCode == RESULT_CANCELED)
            Log.e("tag", "-->onActivityResult " + requestCode + " resultCode=" + resultCode);

        // Results with request codes 11101 or 10102 are passed to Tencent's result handler
        // together with the QQ login listener.
        if (requestCode == 11101 || requestCode == 10102) {//QQ登录回调
            Tencent.onActivityResultData(requestCode, resultCode, data, qqlogin.loginListener);
        }
        // Request code 2 is used by the drop and schedule actions in clickArray and
        // click_JSONObject. The returned "action" extra picks setting, logout, about, exit or
        // share.
        if (requestCode == 2) {//用于选择下拉框
            Bundle bundle = null;
            // Any result without extras makes bundle.getString throw, and the method then returns
            // without acting.
            try {
                bundle = data.getExtras();
                bundle.getString("action");
            } catch (Exception e1) {
                return;
            }
            try {
                // "setting" is accepted but leads to no action here.
                if (bundle.getString("action").toString().equals("setting")) {
                } else if (bundle.getString("action").toString().equals("logout")) {
                    // Logout asks for confirmation first. The dialog is cancelled on any button,
                    // and logout runs only if the sure button was pressed.
                    askdialog = new BaseDialog(context, BaseDialog.DIALOG_BASE, new BaseDialogListener() {
                        public void OnClick(View view, String editTextStr) {
                            askdialog.cancel();
                            if (view.getId() == R.id.dialogsure) {
                                logout();
                            }
                        }
                    });
                    askdialog.setContentText("确定要注销吗？");
                    askdialog.show();
                } else if (bundle.getString("action").toString().equals("about")) {
                    aboutMe(context);//显示关于我们
                } else if (bundle.getString("action").toString().equals("exit")) {
                    // "exit" finishes this activity.
                    finish();
                } else if (bundle.getString("action").toString().equals("share")) {
                    adddialog_share();//分享
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    MyShareDialog dialog;

    //分享
    private void adddialog_share() {
        // The debounce below shares ApplicationApp.clickTime with other code, so a click anywhere
        // that updates it within the last second also blocks share clicks.
        dialog = new MyShareDialog(this, new MyShareDialog.LeaveMyDialogListener() {
            public void onClick(View view) {
                // Math.abs also lets a click through when the clock has moved backwards by more
                // than a second since the stored time.
                if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
                    ApplicationApp.clickTime = System.currentTimeMillis();
                    try {
                        switch (view.getId()) {
                            case R.id.sharebut_weixin:
                                wechatShare(0);// 分享至微信好友
                                break;
                            case R.id.sharebut_weixinpyq://分享至微信朋友圈
                                wechatShare(1);// 分享至好友圈（微信）
                                break;
                            case R.id.sharebut_QQ:
                                QQshare();
                                break;
                            case R.id.sharebut_msg://短信邀请
                                sendSMS("【示例中心APP下载地址：" + appaddress + "】");
                                break;
                        }
                        // The dialog closes only after a handled click; if the chosen share
                        // throws, the catch skips this line and the dialog stays open.
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Shares the app download link as a web page, with title, description and thumbnail, through
     * the WeChat SDK. flag 0 sends to a chat session and any other value sends to the timeline.
     */
    private void wechatShare(int flag) {
        try {
            IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
            //未安装微信时提示用户安装
            if (api.isWXAppInstalled()) {
                // The progress dialog is requested only when WeChat is installed; otherwise a
                // toast is shown and the method returns before any request is built.
                handler.sendEmptyMessage(4);// 显示加载对话框
                api.registerApp("YOUR_WECHAT_APP_ID");
            } else {
                Toast.makeText(this, "微信未安装！请安装微信后重试！", Toast.LENGTH_SHORT).show();
                return;
            }
            // 微网页对象
            WXWebpageObject webpage = new WXWebpageObject();
            // 添加链接
            webpage.webpageUrl = appaddress;
            // 微信媒体对象
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = sharetitle;// 标题
            msg.description = sharecontent;// 描述
            Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share_icon);// 分享的图片在此传值
            msg.setThumbImage(thumb);

            // 发送消息接口
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // 自动生成事件标识符
            req.transaction = String.valueOf(System.currentTimeMillis());
            // 发送的媒体内容
            req.message = msg;
            // For example, the share dialog's friend button passes 0, which selects
            // WXSceneSession, and its timeline button passes 1, which selects WXSceneTimeline.
            req.scene = (flag == 0) ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);
        } catch (Exception e) {
            Toast.makeText(this, "未知错误，请检查您的手机是否安装了微信！或者升级微信版本！", Toast.LENGTH_SHORT).show();
        }
    }


    //分享到QQ
    private void QQshare() {
        try {

            // Checks the QQ package by name before building share parameters; when it is missing,
            // a toast replaces the share.
            if (DataDispose.isApplicationInstalled(context, "com.tencent.mobileqq")) {
                handler.sendEmptyMessage(4);// 显示加载对话框
                Platform.ShareParams sp = new Platform.ShareParams();
                sp.setTitleUrl(appaddress); // 标题的超链接
                sp.setTitle(sharetitle);
                sp.setText(sharecontent);
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.share_icon);// 分享的图片在此传值
                sp.setImageData(thumb);
                // Two images are set: the bundled share_icon bitmap as image data, and a URL for
                // the launcher icon on the configured server address.
                sp.setImageUrl("http://" + ApplicationApp.ipAdd + "/static/images/ic_launcher.png");
                Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
                qq.setPlatformActionListener(new ShareForQQ(this)); // 设置分享事件回调
                qq.share(sp);
            } else {
                Toast.makeText(this, "QQ未安装！请安装QQ后重试！", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "未知错误，请检查您的手机是否安装了QQ！或者升级QQ版本！", Toast.LENGTH_SHORT).show();
        }
    }

    //短信邀请
    private void sendSMS(String smsBody) {
        // "smsto:" with no number opens the messaging app without a recipient, so the user chooses
        // one. The body is prefilled through the "sms_body" extra.
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", smsBody);
        startActivity(intent);
        return;
    }


    private String appaddress = "http://app.example/client/";
    //分享内容
    private String sharetitle = "示例中心下载地址";
    private String sharecontent = "我正在使用“示例中心”你也来下载吧！";

    /**
     * Clears the local session, wiping the alarms table, the in-memory account fields, the stored
     * preferences and the WebView cookies. It then broadcasts refresh requests so the personal
     * center, web and message-list screens reload in their logged-out state.
     */
    public static void logout() {
        try {
            // Alarms are tied to the account, so they are deleted before the account fields are
            // reset.
            ApplicationApp.mamsDB.execSQL("delete from alarms");//清除闹钟表
            ApplicationApp.selfId = -1;
            ApplicationApp.securitycode = "";
            ApplicationApp.accountName = "";
            // Mirrors the in-memory reset in the preferences, so a restart also comes up logged
            // out; selfId -1 is the logged-out value that clickArray and MyReceiver test for.
            SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
            editor.putLong("selfId", -1);
            editor.putString("accountName", "");
            editor.putString("securitycode", "");
            editor.putString("selfcardid", "");
            editor.commit();

            // The cookie sync manager is created with the static context before its instance is
            // fetched, and sync writes the cookie removal out.
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();

            // Each screen listens for its own action name and reads the "action" extra to decide
            // what to reload.
            Intent intent = new Intent();//刷新个人中心相关界面
            intent.setAction("com.elbefen.medicalcenter.selfactivity");
            intent.putExtra("action", "reload");
            ApplicationApp.context.sendBroadcast(intent);

            Intent intent11 = new Intent();//刷新网页界面
            intent11.setAction("com.elbefen.medicalcenter.webactivity");
            intent11.putExtra("action", "refresh");
            ApplicationApp.context.sendBroadcast(intent11);

            Intent intent31 = new Intent();//刷新消息列表
            intent31.setAction("com.elbefen.medicalcenter.msglistpage");
            intent31.putExtra("action", "refresh");
            ApplicationApp.context.sendBroadcast(intent31);

            ApplicationApp.nm.cancelAll();//取消所有的通知

            // Resets the schedule badge to 0. This activity's own MyReceiver handles this
            // broadcast in its setunreadcount branch, and the broadcast is sent through the static
            // context.
            Intent intent41 = new Intent();
            intent41.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
            intent41.putExtra("action", "setunreadcount");
            intent41.putExtra("type", "schedule");//schedule-日程  msg-消息数量
            intent41.putExtra("unreadcount", 0);
            context.sendBroadcast(intent41);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set in onDestroy. The update task checks it so that it does not open an update dialog for a
     * destroyed activity.
     */
    private boolean isDestroy = false;


    /**
     * Activity暂停
     */
    @Override
    protected void onPause() {
        try {
            if (askdialog != null) {
                askdialog.isShowing();
            }
            askdialog.dismiss();
        } catch (Exception e) {

        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in addListener before the views it touches are
        // released.
        unregisterReceiver(receiver);
        isDestroy = true;
        // Cancels the back-press timer so that no pending reset task runs after the activity is
        // gone.
        timer.cancel();

        if (update != null)
            update.stopDialog();

        try {
            // The overlay was added directly to the window, so it must be removed here or the
            // window manager would keep it.
            if (mWindowManager != null && mDialogText != null) {
                mWindowManager.removeViewImmediate(mDialogText);
            }
            if (viewpagerAdapter != null) {
                viewpagerList.clear();
                viewpagerAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears the static context so the static helpers stop referring to this finished
        // activity.
        context = null;

        if (topArrangeLayout != null) {
            topArrangeLayout.onDestory();
        }
        if (bottomArrangeLayout != null) {
            bottomArrangeLayout.onDestory();
        }

        System.gc();
        super.onDestroy();
    }


    /**
     * Rebuilds the whole screen from mainDataJO in four independent steps: header, pager, footer
     * and options. Each step has its own try, so a missing or malformed section skips only that
     * step; the header is built first because its height sets menulayoutMarginTop.
     */
    private void LoadUI() throws Exception {
        toplayout.removeAllViews();//删除所有子窗体
        bottomlayout.removeAllViews();//删除所有子窗体
        // Both containers were emptied above, so a rebuild replaces the old bars instead of
        // stacking new ones under them.
        try {
            //构建头部图层
            topArrangeLayout = new ArrangeLayout(context, mainDataJO.getJSONObject("head"));
            toplayout.addView(topArrangeLayout);
            // For example, a header whose viewHeight is 0 leaves the fallback of 45 dp converted
            // to pixels.
            menulayoutMarginTop = topArrangeLayout.viewHeight;
            if (menulayoutMarginTop == 0) {
                menulayoutMarginTop = DataDispose.dip2px(context, 45);
            }
        } catch (Exception e) {

        }
        // The footer setup below reads viewpagerList, so the pager has to be built before it.
        try {
            InitViewPager();
        } catch (Exception e) {

        }
        try {
            //构建footplugin图层
            bottomArrangeLayout = new ArrangeLayout(context, mainDataJO.getJSONObject("foot"));
            bottomlayout.addView(bottomArrangeLayout);
            bottomArrangeLayout.setChoosePage();
            // The footer's default page is applied only when the pager has more than one page;
            // with one page, index 0 is already shown.
            if (viewpagerList.size() > 1) {
                viewpager.setCurrentItem(bottomArrangeLayout.defaultchoosePage);
            }
        } catch (Exception e) {

        }

        try {
            // If "options" is missing, both statics keep their previous values, since the
            // assignments are skipped when getJSONObject throws.
            optionsJSONObject = mainDataJO.getJSONObject("options");
            aboutJSONArray = optionsJSONObject.getJSONArray("aboutus");
        } catch (Exception e) {

        }
    }

    /**
     * Runs on a worker thread. It requests the configuration, stores it only when it is new, and
     * always ends by posting UPLOAD_DATA3 so the UI thread can hide the progress bar.
     */
    private Runnable getUIRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Sends the JSON command ["get_config"] to the configured host and port, passing
                // 30000 as the last argument.
                String ss = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port, "[\"get_config\"]", 30000);
                Log.i("tag", "ss.length()=" + ss.length());
                // A reply starting with "+" carries the configuration after that first character;
                // for example "+{...}" yields "{...}". Any other reply leaves the cached data in
                // place.
                if (ss.startsWith("+")) {//如果获取构造数据成功并且与源数据不同则刷新UI,否则取本地数据
                    String result = ss.substring(1);
                    try {
                        // With no cached data, any parsable reply is applied. With a cache, only a
                        // reply that differs from it triggers a rebuild, so an unchanged
                        // configuration does not rebuild the screen.
                        if (mainData == null || mainData.length() == 0) {
                            mainData = result;
                            mainDataJO = new JSONObject(mainData);
                            handler.sendEmptyMessage(UPLOAD_DATA2);
                        } else if (!result.equals(mainData)) {
                            mainData = result;
                            mainDataJO = new JSONObject(mainData);
                            handler.sendEmptyMessage(UPLOAD_DATA2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Only an exception from the request itself clears mainData; the UPLOAD_DATA3
                // message that follows then closes the activity with a failure toast.
                mainData = null;
                e.printStackTrace();
            }
            // Sent on every path, including after UPLOAD_DATA2. The messages are handled in order,
            // so the rebuild runs before this final check.
            handler.sendEmptyMessage(UPLOAD_DATA3);
        }
    };

    /**
     * Runs on the main thread and is the only place where this class changes its views after a
     * background fetch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A new configuration is first written to the cache file and then used to rebuild
                // the screen, so the next start shows it straight away.
                case UPLOAD_DATA2://获取成功
                    try {
                        mainProgressBar.setVisibility(View.GONE);
                        if (mainData != null) {
                            FileDispose.writeFile(ApplicationApp.savePath, "/UIData", mainData.toString());
                            LoadUI();
                        } else {
                            Toast.makeText(context, "数据获取失败,请重新获取!", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Marks the end of the fetch. The failure toast and finish happen only when the
                // fetch threw, because that is the only path that sets mainData to null.
                case UPLOAD_DATA3:
                    mainProgressBar.setVisibility(View.GONE);
                    if (mainData == null) {
                        Toast.makeText(context, "数据获取失败,请重新获取!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    break;
                // Requested by the WeChat and QQ share paths. It reuses askdialog, which onPause
                // tries to dismiss.
                case 4:
                    askdialog = new BaseDialog(context, BaseDialog.DIALOG_PROGRESS, null);
                    askdialog.setProgressText("正在加载中,请稍后...");
                    askdialog.setCancelable(true);
                    askdialog.show();
                    break;


            }
        }
    };

    /**
     * The no-network banner sends the user to the system Wi-Fi settings.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.netlayout://更改网络
                Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(wifiSettingsIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Moves the pager to a fixed page index on click; index defaults to the first page.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private int index = 0;//默认选择在第一个

        public MyOnClickListener(int i) {
            index = i;
        }

        public void onClick(View v) {
            viewpager.setCurrentItem(index);// ViewPager 选择到tab点击的页面
        }
    }


    /**
     * Swipe locking, the web switch broadcast and the footer highlight all change on page
     * selection only.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageSelected(int arg0) {
            try {
                // Swiping is turned off only on the map page; for example, with mappage 2,
                // selecting page 2 locks swiping and any other page unlocks it.
                if (mappage == arg0) {//地图页面 禁用滑动
                    viewpager.setNoScroll(true);
                } else {
                    viewpager.setNoScroll(false);
                }
                // Tells the embedded web pages which page is now current through the curpage
                // extra, which each of them received when it was created.
                Intent intent = new Intent();
                intent.setAction("com.elbefen.medicalcenter.webactivity");
                intent.putExtra("action", "switch");
                intent.putExtra("curpage", arg0);
                sendBroadcast(intent);
            } catch (Exception e) {

            }
            // Runs outside the try so the footer highlight is updated even if the broadcast step
            // fails.
            if (bottomArrangeLayout != null)
                bottomArrangeLayout.setChooseBG(arg0);
        }
    }


    /**
     * 实现点击事件
     *
     * @param context
     * @param jd
     * @param showText 用于传送网页的标题
     */
    public static void clickArray(Context context, JSONArray jd, String showText) {
        // jd is laid out as [type, target, extra]. Position 2 holds a login-required flag, a phone
        // number or a show type, depending on the action.
        try {
            // When position 2 reads as true and no one is logged in, the login page opens instead
            // of the action. If position 2 is missing or not a boolean, the exception is ignored
            // and the action runs.
            if (jd.getBoolean(2) && ApplicationApp.selfId == -1) {
                startLogin_WebActivity(context, "", -1, "", false, "", false);
                return;
            }
        } catch (Exception e) {

        }
        // Unknown types or targets fall through and do nothing.
        try {
            if (jd.getString(0).equals("http_open")) {
                String showType = "";
                try {
                    // The show type is read from the same position 2 used for the login flag, and
                    // stays "" when that position is missing.
                    showType = jd.getString(2);
                } catch (Exception e1) {
                }
                startLogin_WebActivity(context, jd.getString(1), -1, showText, false, showType, true);
            } else if (jd.getString(0).equals("local_input")) {
                // camera_rq opens the scanner. Its result comes back to MyReceiver through a
                // camera_rq broadcast.
                if (jd.getString(1).equals("camera_rq")) {
                    Intent rqintent = new Intent();
                    rqintent.setClass(context, ScanCodeActivity.class);
                    context.startActivity(rqintent);
                } else if (jd.getString(1).equals("tel")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + jd.getString(2)));//跳转到拨号界面，同时传递电话号码
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (jd.getString(1).equals("user")) {
                    if (ApplicationApp.selfId == -1) {
                        startLogin_WebActivity(context, "", -1, "", false, "", false);
                    } else {
                        Intent rqintent = new Intent();
                        rqintent.setClass(context, SelfActivity.class);
                        context.startActivity(rqintent);
                    }
                } else if (jd.getString(1).equals("message")) {
                    Intent rqintent = new Intent();
                    rqintent.putExtra("curpage", -1);
                    rqintent.setClass(context, MsgMainActivity.class);
                    context.startActivity(rqintent);
                } else if (jd.getString(1).equals("drop")) {
                    // The cast requires an Activity context; a result with request code 2 is
                    // handled by onActivityResult.
                    Intent intent = new Intent();
                    intent.setClass(context, PullChooseActivity.class);
                    ((Activity) context).startActivityForResult(intent, 2);
                } else if (jd.getString(1).equals("nearshop")) {
                    Intent rqintent = new Intent();
                    rqintent.setClass(context, NearbyClinicActivity.class);
                    context.startActivity(rqintent);
                } else if (jd.getString(1).equals("smartdiagnose")) {
                    Intent diagnoseintent = new Intent();
                    diagnoseintent.setClass(context, DiagnoseMainFragmentActivity.class);
                    context.startActivity(diagnoseintent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dispatch as clickArray, but keyed by object fields: a usable "http_open" wins and
     * returns, and only otherwise is "local_input" checked. Missing keys throw and are caught, so
     * a jd with neither key does nothing.
     */
    public static void click_JSONObject(Context context, JSONObject jd, String showText) {
        try {
            try {
                // getString throws when the key is absent, which moves on to the local_input
                // branch.
                String action = jd.getString("http_open");
                // The text "null" is treated as empty, the same as an empty string, so such an
                // entry never opens a web page.
                if (action.length() > 0 && !action.equals("null")) {
                    String showType = "";
                    try {
                        showType = jd.getString("show_type");
                    } catch (Exception e1) {
                    }
                    startLogin_WebActivity(context, action, -1, showText, false, showType, true);
                    return;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                // Each local action reads its extra data from its own key, such as "tel" for the
                // number and "text" for the alert message.
                String action = jd.getString("local_input");
                if (action.length() > 0 && !action.equals("null")) {

                    if (action.equals("camera_rq")) {
                        Intent rqintent = new Intent();
                        rqintent.setClass(context, ScanCodeActivity.class);
                        context.startActivity(rqintent);
                    } else if (action.equals("tel")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + jd.getString("tel")));//跳转到拨号界面，同时传递电话号码
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else if (action.equals("user")) {//跳转个人中心
                        if (ApplicationApp.selfId == -1) {
                            startLogin_WebActivity(context, "", -1, "", false, "", false);
                        } else {
                            Intent rqintent = new Intent();
                            rqintent.setClass(context, SelfActivity.class);
                            context.startActivity(rqintent);
                        }
                    } else if (action.equals("message")) {//跳转消息
                        Intent rqintent = new Intent();
                        rqintent.putExtra("curpage", -1);
                        rqintent.setClass(context, MsgMainActivity.class);
                        context.startActivity(rqintent);
                    } else if (action.equals("drop")) {//跳转到下拉框列表选择
                        Intent intent = new Intent();
                        intent.setClass(context, PullChooseActivity.class);
                        ((Activity) context).startActivityForResult(intent, 2);
                    } else if (action.equals("schedule")) {//跳转到日程提醒列表选择
                        // The schedule screen is opened for result with code 2, the same code the
                        // drop chooser uses, so its result goes through the same action checks in
                        // onActivityResult.
                        Intent intent = new Intent();
                        intent.setClass(context, DeskClockMainActivity.class);
                        ((Activity) context).startActivityForResult(intent, 2);
                    } else if (action.equals("navigation")) {
                        // Opens the map standalone with type 1 and curpage -1, unlike the embedded
                        // map page, which uses type 2 and its pager index.
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putDouble("lat", 27.712827);
                        bundle.putDouble("lon", 106.952681);
                        bundle.putInt("curpage", -1);
                        bundle.putInt("type", 1);
                        bundle.putString("pos", "示例中心");
                        intent.putExtras(bundle);
                        intent.setClass(context, LocationActivity.class);
                        ((Activity) context).startActivity(intent);
                    } else if (action.equals("nearshop")) {//跳转到附近的诊所列表界面
                        Intent nearshopintent = new Intent();
                        nearshopintent.setClass(context, NearbyClinicActivity.class);
                        context.startActivity(nearshopintent);
                    } else if (action.equals("smartdiagnose")) {//跳转到智能导诊
                        Intent diagnoseintent = new Intent();
                        diagnoseintent.setClass(context, DiagnoseMainFragmentActivity.class);
                        context.startActivity(diagnoseintent);
                    } else if (action.equals("alert")) {//获得弹出框
                        // Without a "text" key no dialog is shown.
                        String showtext;
                        try {
                            showtext = jd.getString("text");
                        } catch (Exception e1) {
                            return;
                        }
                        try {
                            // A local askdialog is used here, so this alert does not replace the
                            // activity's askdialog field.
                            BaseDialog askdialog = new BaseDialog(context, BaseDialog.DIALOG_BASE, new BaseDialogListener() {
                                public void OnClick(View view, String editTextStr) {
                                }
                            });
                            askdialog.setButtonText("确定", "");
                            askdialog.setContentText(showtext);
                            askdialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 弹出自定义的关于界面
     */
    public static void aboutMe(Context context) {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        // 获取当前应用的包信息，用于显示版本号
        PackageInfo packInfo = null;
        // Only a failed package lookup is caught. The dialog is built only once the version name
        // is known, because the third line shows it.
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            View aboutView = LayoutInflater.from(context).inflate(R.layout.aboutlayout, null);
            TextView content1 = (TextView) aboutView.findViewById(R.id.dialogcontent);
            TextView content2 = (TextView) aboutView.findViewById(R.id.dialogcontent2);
            TextView content3 = (TextView) aboutView.findViewById(R.id.dialogcontent3);
            TextView content4 = (TextView) aboutView.findViewById(R.id.dialogcontent4);

            content1.setText("400-000-0000");
            content1.setAutoLinkMask(Linkify.PHONE_NUMBERS);
            content1.setMovementMethod(LinkMovementMethod.getInstance());
            content2.setText("http://www.vendor.example");
            content2.setAutoLinkMask(Linkify.WEB_URLS);
            content2.setMovementMethod(LinkMovementMethod.getInstance());
            // The third line joins fixed text with the installed version name.
            content3.setText("Since 20141207 " + packInfo.versionName);
            content4.setText("示例科技");
            BaseDialog ask = new BaseDialog(context, BaseDialog.DIALOG_SELF_DEFINE, null);
            ask.setTitleText("关于我们");
            ask.setSelfDefineView(aboutView);
            ask.show();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * 跳转至WebView页面
     */
    public static void startLogin_WebActivity(Context context, String loadUrl, int curpage,
                                              String title, boolean isInner, String showType, boolean isWeb) {
        // Shared launcher for the web screen. Login is requested with an empty URL and
        // isWebActivity false, while web links pass the URL and true.
        Intent intent = new Intent();
        intent.setClass(context, Login_WebActivity.class);
        intent.putExtra("loadUrl", loadUrl);
        intent.putExtra("curpage", curpage);
        intent.putExtra("title", title);
        intent.putExtra("isInner", isInner);
        intent.putExtra("showType", showType);
        intent.putExtra("isWebActivity", isWeb);
        context.startActivity(intent);
    }

    /**
     * Fetches the version check result in the background and, on the UI thread, shows the update
     * dialog and records the date of the check.
     */
    private class UpdateGetDataTask extends AsyncTask<Void, Void, List<String>> {
        private String content = null;

        @Override
        protected List<String> doInBackground(Void... params) {
            try {
                content = CheckData.get_update_version(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<String> result) {
            try {
                // "new" and an empty string both mean no update is offered; the isDestroy check
                // keeps a late result from opening a dialog on a finished activity.
                if (!content.isEmpty() && !content.equals("new") && !isDestroy) {
                    update = new UpdateManager(context, ApplicationApp.updateUrl, content);
                    SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
                    // Stores the first ten characters of the formatted current time under
                    // "update".
                    editor.putString("update", DataDispose.LongTimetoString(System.currentTimeMillis()).substring(0, 10));
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Back needs two presses within two seconds to finish; a single press only shows a hint.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("tag", "MainActivity onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first press sets isQuit and schedules its reset after 2000 ms, and a second
            // press before the reset finishes the activity.
            if (!isQuit) {
                isQuit = true;
                Toast.makeText(getBaseContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
                TimerTask task = null;
                task = new TimerTask() {
                    @Override
                    public void run() {
                        isQuit = false;
                    }
                };
                // The task runs on the Timer's thread; onDestroy cancels the timer, which drops a
                // reset still pending.
                timer.schedule(task, 2000);
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared between the UI thread and the timer thread, which clears it two seconds after the
     * first back press.
     */
    private Boolean isQuit = false;
    private Timer timer = new Timer();


    /**
     * Every lookup resets the resource configuration to the platform defaults, so settings such as
     * a changed font scale do not change how this activity's resources are measured.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        // Applies the default configuration with the current display metrics before returning the
        // same Resources object.
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    // 拼接进SQL语句前转义单引号
    private static String sqlEscape(String value) {
        // Doubles each single quote so a value can sit inside a quoted SQL string; for example
        // "O'Neil" becomes "O''Neil", and null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 实现类，接收广播
     */
    private class MyReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread, so it can change views directly. An exception anywhere in a
         * branch is caught once at the end.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The banner shows whenever there is no usable network. When a network comes back
                // and no configuration is loaded yet, the fetch is started again.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    if (info != null && info.isAvailable()) {
                        netlayout.setVisibility(View.GONE);
                        // Checks the parsed object rather than the text, because a failed fetch
                        // may leave mainData null or unchanged.
                        if (mainDataJO == null) {
                            new Thread(getUIRunnable).start();
                        }
                    } else {
                        netlayout.setVisibility(View.VISIBLE);
                    }
                } else if (intent.getAction().equals("com.elbefen.medicalcenter.MY_RECEIVER")) {//接收广播
                    // Only "close" and "exit" finish the activity. The checks below still run on
                    // the same broadcast, since finish does not return from this method.
                    if (!intent.getExtras().getString("action").equals("close") && !intent.getExtras().getString("action").equals("exit")) {
                    } else {
                        finish();
                    }

                    // The unread count and its type are passed to the footer, which places the
                    // badge; "schedule" and "msg" are the types used elsewhere in this file.
                    if (intent.getExtras().getString("action").equals("setunreadcount")) {
                        Log.e("tag", "setunreadcount =" + intent.getExtras().getInt("unreadcount") + " type=" + intent.getExtras().getString("type"));
                        if (bottomArrangeLayout != null)
                            bottomArrangeLayout.setUnreadCount(intent.getExtras().getInt("unreadcount"), intent.getExtras().getString("type"));
                    } else if (intent.getExtras().getString("action").equals("skip")) {
                        Log.e("tag", "skippage=" + intent.getExtras().getInt("skippage"));
                        // Jumps the pager to the index in "skippage".
                        viewpager.setCurrentItem(intent.getExtras().getInt("skippage"));
                    } else if (intent.getExtras().getString("action").equals("camera_rq")) {//接收摄像头扫描到的二维码的内容
                        if (ApplicationApp.selfId == -1) {
                            ApplicationApp.toastShow("请先登录!");
                        } else {
                            try {
                                JSONObject jodata = new JSONObject(intent.getExtras().getString("data"));
                                // Builds the doctor schedule URL from the DES3-decoded fields B
                                // and Y and opens it in the web screen with a booking title.
                                if (jodata.getString("T").equals("YS")) {//如果是医院医生

                                    try {
                                        JSONObject YSData = jodata.getJSONObject("DATA");
                                        String url = "http://" + ApplicationApp.ipAdd + "/hosreg.php?orgid=1&action=viewdoctorschedul&category=";
                                        url += DES3.decode(YSData.getString("B"));
                                        url += "&doctor=" + DES3.decode(YSData.getString("Y"));
                                        Log.e("tag", "scanURL=" + url);
                                        startLogin_WebActivity(context, url, -1, "预约挂号", false, "", true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "数据解析出错!", Toast.LENGTH_SHORT).show();
                                    }
                                } else if (jodata.getString("T").equals("U")) {//如果是好友分享

                                    // This check repeats the outer login check, so it has no
                                    // effect on the result at this point.
                                    if (ApplicationApp.selfId == -1) {
                                        Toast.makeText(context, "请先登录！", Toast.LENGTH_SHORT).show();
                                    } else {
                                        JSONObject UData = jodata.getJSONObject("DATA");
                                        String uid = DES3.decode(UData.getString("UID"));
                                        String name = DES3.decode(UData.getString("NAME"));
                                        String phone = DES3.decode(UData.getString("PHONE"));
                                        String faceurl = "";
                                        try {
                                            faceurl = DES3.decode(UData.getString("FACEURL"));
                                        } catch (Exception e) {
                                        }
                                        JSONArray groupid = new JSONArray();
                                        long otherid = Long.parseLong(uid);

                                        // The group id lists the two user ids in ascending order,
                                        // so both users get the same key. For example, with selfId
                                        // 42 and uid "17" it is ["17","42"], and with selfId 5 and
                                        // uid "17" it is ["5","17"].
                                        if (ApplicationApp.selfId > otherid) {
                                            groupid.put(uid);
                                            groupid.put("" + ApplicationApp.selfId);
                                        } else {
                                            groupid.put("" + ApplicationApp.selfId);
                                            groupid.put(uid);
                                        }

                                        // The contact's index letter is the first pinyin initial
                                        // of the name; a name with no initials gets "?".
                                        String nameH = PinYin.hanziToPingHead(name);
                                        if (nameH.length() == 0) {
                                            nameH = "?";
                                        } else {
                                            nameH = nameH.substring(0, 1);
                                        }
                                        // A contact row is inserted only when no row with this id
                                        // exists yet, so scanning the same card again keeps the
                                        // stored row.
                                        Cursor cc = ApplicationApp.mamsDB.querySQL("select * from MsgUserInf where id=" + uid);
                                        if (!cc.moveToFirst()) {
                                            cc.close();
                                            // Text values from the scan and the account go through
                                            // sqlEscape before they are joined into the statement.
                                            ApplicationApp.mamsDB.execSQL("replace into MsgUserInf(username,id,letter,phone,loginname,groupname,groupid,rolename,roleid,faceurl,sex,workphone,birthday,address,qq,email,remark,hash) values('" + sqlEscape(ApplicationApp.accountName) + "','" + uid + "','" + sqlEscape(nameH) + "','" + sqlEscape(phone) + "','" + sqlEscape(name) + "','','','','','" + sqlEscape(faceurl) + "','','','','','','','','')");
                                        } else {
                                            cc.close();
                                        }

                                        // A conversation row is created only if none exists for
                                        // this user pair; its message count, unread count and last
                                        // message time all start at 0.
                                        Cursor c = ApplicationApp.mamsDB.querySQL("select * from MsgGroupList where usergroupid='" + groupid.toString() + "'");
                                        if (!c.moveToFirst()) {
                                            String sql = "insert into MsgGroupList(username,groupname,lastmessage,lastmessagetime,messagecount,messagetype,usergroupid,modify,unreadcount,other) values('" + sqlEscape(ApplicationApp.accountName) + "','" + sqlEscape(name) + "','',0,0,'1','" + groupid.toString() + "','0',0,'')";
                                            Log.e("tag", "sql=" + sql);
                                            c.close();
                                            ApplicationApp.mamsDB.execSQL(sql);
                                        } else {
                                            c.close();
                                        }

                                        // Opens the chat for the pair, then fetches the contact's
                                        // profile from the server.
                                        Intent intent1 = new Intent();//打开与该用户的会话界面
                                        intent1.setClass(context, MsgSendPage.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("sendgroup", groupid.toString());
                                        intent1.putExtras(bundle);
                                        context.startActivity(intent1);
                                        GetDataFunction.getUserInf(uid);//获取用户信息数据
                                    }
                                }
                            } catch (Exception e) {
                                // Covers JSON parse errors, unknown key layouts and a non-numeric
                                // UID for both QR types.
                                Toast.makeText(context, "请扫描医院指定二维码!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

}
