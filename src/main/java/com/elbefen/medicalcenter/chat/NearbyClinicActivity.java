/*
 * Shows a Baidu map centred on the device's location and searches for two categories of nearby
 * places, drawing each as markers. It can also plan a driving or walking route from the device to
 * a tapped marker. The first accepted location fix stores the device position and starts a chain
 * of Handler messages: the chain checks box 1, waits for that search's result, then checks box 2.
 * Each checkbox listener starts or clears a POI search for its category. Both searches report to
 * one listener, which reads the shared field myselect to decide which list the results fill, so
 * the chain keeps the two searches one after the other. Markers and result data sit in paired
 * lists with matching indexes, which the marker popup relies on to find a place's name and
 * location.
 */
package com.elbefen.medicalcenter.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.mynciclib.helper.DataDispose;

import java.util.ArrayList;

/**
 * Handles taps for its own buttons through onClick. The map click handlers do nothing, and the map
 * click listener is attached only once a POI search has returned successfully.
 */
public class NearbyClinicActivity extends Activity implements View.OnClickListener,
        BaiduMap.OnMapClickListener {

    private Context context = null;
    BitmapDescriptor mCurrentMarker;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    /**
     * Tracks whether the checkbox row is shown. It starts false with the row hidden, and the
     * retrieve button flips it on each tap.
     */
    private boolean isclickretrieve = false;
    // 定位相关
    LocationClient mLocClient;
    /**
     * Registered with the location client in initLocationMap and unregistered in destoryMap.
     */
    public MyLocationListenner myListener = new MyLocationListenner();

    BaiduMap mBaiduMap;
    /**
     * Holds the route overlay drawn most recently; each route callback replaces it.
     */
    OverlayManager routeOverlay = null;
    /**
     * Created on first use by initRoutePlan, which runs after a successful POI result, and
     * destroyed in destoryMap.
     */
    RoutePlanSearch mSearch = null;

    /**
     * Built in code by initLocationMap rather than taken from the layout. destoryMap sets it to
     * null, and the location listener and broadcast receiver test it for null to tell whether the
     * map is still alive.
     */
    MapView mMapView;

    private RelativeLayout mainlayout = null;
    private LinearLayout myRadioGroup;
    private CheckBox myRadioButton1;
    private CheckBox myRadioButton2;

    Button positionbtn;
    Button driveBtn;
    Button walkBtn;
    Button retrieve;
    Button satellite_viewbtn;

    private View return_layout;
    private View possend;
    private View poslay;

    private MyReceiver receiver;
    private ImageView lineone, linetwo, linethree;

    /**
     * Mirror each box's checked state after its listener has run, so each listener knows whether
     * the other category is shown.
     */
    private boolean radio1isclick = false;
    private boolean radio2isclick = false;
    /**
     * Category that the next POI callback stores results for, set by searchPharmacy to 0 or 1. The
     * starting value 9 matches neither branch, so a result arriving before any search is sent adds
     * nothing.
     */
    private int myselect = 9;

    /**
     * True while the automatic category 0 search runs. Its result then schedules the automatic
     * check of box 2.
     */
    private boolean waitFirstResult = false;

    /**
     * False until a fix has been taken as the device position. The first fix sets it to true, and
     * the position button clears it so the next fix is taken again.
     */
    boolean allowLocation = false;

    /**
     * Device position from the accepted fix. lat and lon stay 0 until then, and the send button
     * treats 0 as meaning no fix has arrived.
     */
    private LatLng selfll = null;
    double lon = 0;
    double lat = 0;
    String posStr = "";

    /**
     * Route destination, set when a marker's popup is shown; it is null until a marker is tapped.
     */
    private LatLng otherll = null;
    private double otherlat = 0;
    private double otherlon = 0;
    private String otherposStr = "";

    PlanNode selfNode, otherNode;
    private InfoWindow mInfoWindow;

    ArrayList<LatLng> latlng0;
    ArrayList<LatLng> latlng1;

    /**
     * Marker lists for categories 0 and 1. They are appended in the same order as mysearchdata0
     * and mysearchdata1, so index i in a marker list names the place at index i in its data list.
     */
    private ArrayList<Marker> mMarkerA;
    private ArrayList<Marker> mMarkerB;

    /**
     * Compared with the curpage extra of a switch broadcast. It is not reassigned in this class,
     * so a switch only matches when that extra is -1.
     */
    private int curpage = -1;
    PoiSearch mPoiSearch;
    ArrayList<PoiContentData> mysearchdata0;
    ArrayList<PoiContentData> mysearchdata1;

    /**
     * Marker icon loaded when the activity is constructed and recycled in destoryMap. The place
     * markers use other drawables.
     */
    BitmapDescriptor bdA = BitmapDescriptorFactory
            .fromResource(R.drawable.iconmarka);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hides the soft keyboard. The window feature must be requested before setContentView,
        // which is why these calls come before the layout is set.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        try{
            // If inflating fails, finish() only marks the activity to close, so the lines below
            // still run.
            setContentView(R.layout.activity_location1);
        }catch(Throwable e){
            e.printStackTrace();
            finish();
        }
        context = this;
        // Created before addListener, because addListener attaches the result listener to this
        // instance.
        mPoiSearch = PoiSearch.newInstance();

        // 控件初始化
        getViewId();
        // getViewId must run first, since both of these calls use the views it looks up;
        // initLocationMap adds the map into mainlayout.
        addListener();
        initLocationMap();
        // 注册广播
        receiver = new MyReceiver();
        // Only the MY_RECEIVER action is registered, so this registration delivers only that
        // action to the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.elbefen.medicalcenter.MY_RECEIVER");
        registerReceiver(receiver, filter);

        // Broadcasts exit on the locationpage action. This activity's own filter does not include
        // that action, so the broadcast does not finish the activity itself.
        Intent intent1 = new Intent();
        intent1.setAction("com.elbefen.medicalcenter.locationpage");
        intent1.putExtra("action", "exit");

        sendBroadcast(intent1);
    }

    // 注册广播处理
    private class MyReceiver extends BroadcastReceiver {

        /**
         * Reads the action extra of each broadcast. If that extra is missing, getString returns
         * null and calling equals on it throws; the catch below prints the exception and the
         * activity stays open.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();// 接收广播中的内容
                // 判断广播是否是对应的
                if (intent.getAction()
                        .equals("com.elbefen.medicalcenter.MY_RECEIVER")) {
                    // Both exit and close end this screen.
                    if (bundle.getString("action").equals("exit")
                            || bundle.getString("action").equals("close")) {
                        finish();
                    }
                } else if (intent.getAction().equals(
                        "com.elbefen.medicalcenter.locationpage")) {
                    // Finishes only while the map view still exists, that is, before destoryMap
                    // has run.
                    if (intent.getExtras().getString("action").equals("exit")) {
                        if (null != mMapView) {
                            finish();
                        }
                    }
                } else if (intent.getAction().equals(
                        "com.elbefen.medicalcenter.webactivity")) {
                    if (intent.getExtras().getString("action")
                            .equals("switch")) {
                        // A switch to this page resumes the map, rebuilding it if it was
                        // destroyed; a switch to any other page pauses it.
                        if (intent.getExtras().getInt("curpage") == curpage) {
                            if (mMapView == null) {
                                initLocationMap();
                            } else {
                                mMapView.onResume();
                            }
                        } else {
                            if (mMapView != null) {
                                mMapView.onPause();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getViewId() {
        myRadioGroup = (LinearLayout) findViewById(R.id.CheckBox);
        myRadioButton1 = (CheckBox) findViewById(R.id.CheckBox01);
        myRadioButton2 = (CheckBox) findViewById(R.id.CheckBox02);
        // The checkbox row starts hidden, and the retrieve button shows it.
        myRadioGroup.setVisibility(View.GONE);

        mainlayout = (RelativeLayout) findViewById(R.id.mainlayout);
        positionbtn = (Button) findViewById(R.id.positionbtn);
        driveBtn = (Button) findViewById(R.id.driveBtn);
        walkBtn = (Button) findViewById(R.id.walkBtn);
        retrieve = (Button) findViewById(R.id.retrieve);
        satellite_viewbtn = (Button) findViewById(R.id.satellite_viewbtn);

        return_layout = findViewById(R.id.return_layout);
        possend = findViewById(R.id.possend);
        // The send button starts hidden.
        possend.setVisibility(View.GONE);
        poslay = findViewById(R.id.poslay);

        lineone = (ImageView) findViewById(R.id.lineone);
        linetwo = (ImageView) findViewById(R.id.linetwo);
        linethree = (ImageView) findViewById(R.id.linethree);
    }

    private void addListener() {
        positionbtn.setOnClickListener(this);
        satellite_viewbtn.setOnClickListener(this);
        driveBtn.setOnClickListener(this);
        walkBtn.setOnClickListener(this);
        return_layout.setOnClickListener(this);
        retrieve.setOnClickListener(this);
        possend.setOnClickListener(this);
        // Example: with box 2 checked, unchecking box 1 clears the map, which also removes the
        // category 1 markers. So category 1 is searched again to redraw them, and the category 0
        // data and markers are dropped.
        myRadioButton1
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        Log.e("", "按钮1被点击了！" + isChecked);
                        if (radio2isclick) {
                            if (isChecked) {
                                // Fresh lists are made before the search so that the asynchronous
                                // result fills empty lists.
                                mMarkerA = new ArrayList<Marker>();
                                mysearchdata0 = new ArrayList<PoiContentData>();
                                searchPharmacy(0);
                            } else {
                                mBaiduMap.clear();
                                mMarkerB = new ArrayList<Marker>();
                                mysearchdata1 = new ArrayList<PoiContentData>();
                                // The search is asynchronous, so clearing the category 0 lists
                                // after sending it does not touch the new category 1 results.
                                searchPharmacy(1);
                                mysearchdata0.clear();
                                mMarkerA.clear();
                            }
                        } else {
                            if (isChecked) {
                                mMarkerA = new ArrayList<Marker>();
                                mysearchdata0 = new ArrayList<PoiContentData>();
                                searchPharmacy(0);
                            } else {
                                // Neither box stays checked, so both categories are dropped and
                                // the map is cleared. The category 1 lists may still be null if
                                // box 2 was never checked.
                                mysearchdata0.clear();
                                if (mysearchdata1 != null) {
                                    mysearchdata1.clear();
                                }
                                mMarkerA.clear();
                                if (mMarkerB != null) {
                                    mMarkerB.clear();
                                }
                                mBaiduMap.clear();
                            }
                        }
                        // Recorded after the branch, so the branch above reads only the other
                        // box's state.
                        radio1isclick = isChecked;
                        // Every change locks both boxes for one second; see message 1 in the
                        // handler.
                        handler.sendEmptyMessage(1);
                    }
                });

        // Mirror image of box 1's listener: unchecking box 2 while box 1 is checked clears the map
        // and searches category 0 again to redraw its markers.
        myRadioButton2
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        Log.e("", "按钮2被点击了！" + isChecked);
                        if (radio1isclick) {
                            if (isChecked) {
                                mMarkerB = new ArrayList<Marker>();
                                mysearchdata1 = new ArrayList<PoiContentData>();
                                searchPharmacy(1);
                            } else {
                                mBaiduMap.clear();
                                mMarkerA = new ArrayList<Marker>();
                                mysearchdata0 = new ArrayList<PoiContentData>();
                                searchPharmacy(0);
                                mysearchdata1.clear();
                                mMarkerB.clear();
                            }
                        } else {
                            if (isChecked) {
                                mMarkerB = new ArrayList<Marker>();
                                mysearchdata1 = new ArrayList<PoiContentData>();
                                searchPharmacy(1);
                            } else {
                                // The category 0 lists may be null if box 1 was never checked.
                                if (mysearchdata0 != null) {
                                    mysearchdata0.clear();
                                }
                                mysearchdata1.clear();
                                if (mMarkerA != null) {
                                    mMarkerA.clear();
                                }
                                mMarkerB.clear();
                                mBaiduMap.clear();
                            }
                        }
                        radio2isclick = isChecked;
                        handler.sendEmptyMessage(1);
                    }
                });

        OnGetPoiSearchResultListener getPoiSearch = new OnGetPoiSearchResultListener() {

            @Override
            public void onGetPoiDetailResult(PoiDetailResult detailResult) {

            }

            @Override
            public void onGetPoiResult(PoiResult result) {
                // This test comes before the error test, so box 2 is still scheduled one second
                // later even when the first search finds nothing.
                if (waitFirstResult) {
                    waitFirstResult = false;
                    handler.sendEmptyMessageDelayed(4, 1000);
                }
                // A null result or no match shows a toast and stops. Other errors match neither
                // test and are dropped without a message.
                if (result == null
                        || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
                    Toast.makeText(context, "没有搜索到相关的信息哦！", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                    result.getTotalPoiNum();
                    result.getTotalPageNum();

                    // myselect holds the category of the search sent last. A result from an
                    // earlier search would therefore land in the wrong list, which is why the
                    // automatic chain waits for each result.
                    if (myselect == 0) {
                        // Copies the address, city, location, name and phone number of each
                        // returned place into the category 0 list.
                        for (int i = 0; i < result.getAllPoi().size(); i++) {

                            result.getCurrentPageCapacity();
                            result.getCurrentPageNum();
                            result.getSuggestCityList();

                            PoiContentData PoiContentData1 = new PoiContentData();
                            PoiContentData1.setAddress(result.getAllPoi()
                                    .get(i).address);
                            PoiContentData1
                                    .setCity(result.getAllPoi().get(i).city);
                            PoiContentData1.setLocation(result.getAllPoi()
                                    .get(i).location);
                            PoiContentData1
                                    .setName(result.getAllPoi().get(i).name);
                            PoiContentData1.setPhoneNum(result.getAllPoi()
                                    .get(i).phoneNum);

                            mysearchdata0.add(PoiContentData1);
                        }
                        try {
                            // Markers are built from the whole data list; showPharmacy appends one
                            // marker per location to mMarkerA, keeping the indexes aligned. Any
                            // failure while drawing is swallowed.
                            latlng0 = new ArrayList<LatLng>();
                            for (int i = 0; i < mysearchdata0.size(); i++) {
                                latlng0.add(mysearchdata0.get(i).location);
                            }
                            showPharmacy(latlng0, 0);
                        } catch (Exception e) {

                        }
                    } else if (myselect == 1) {
                        // Same copy as above, into the category 1 list.
                        for (int i = 0; i < result.getAllPoi().size(); i++) {
                            PoiContentData PoiContentData1 = new PoiContentData();
                            PoiContentData1.setAddress(result.getAllPoi()
                                    .get(i).address);
                            PoiContentData1
                                    .setCity(result.getAllPoi().get(i).city);
                            PoiContentData1.setLocation(result.getAllPoi()
                                    .get(i).location);
                            PoiContentData1
                                    .setName(result.getAllPoi().get(i).name);
                            PoiContentData1.setPhoneNum(result.getAllPoi()
                                    .get(i).phoneNum);
                            mysearchdata1.add(PoiContentData1);
                        }
                        try {
                            latlng1 = new ArrayList<LatLng>();
                            for (int i = 0; i < mysearchdata1.size(); i++) {
                                latlng1.add(mysearchdata1.get(i).location);
                            }
                            showPharmacy(latlng1, 1);
                        } catch (Exception e) {

                        }
                    }
                    // Installs the map click listener and creates the route search the first time;
                    // later results reuse the existing instance.
                    initRoutePlan();
                }
            }
        };

        mPoiSearch.setOnGetPoiSearchResultListener(getPoiSearch);
    }

    /**
     * Stores the category in myselect before sending, because the asynchronous result is routed by
     * it. The search asks for up to 12 places within radius 5000 around lat/lon, which are 0 until
     * the first fix. A value other than 0 or 1 sends a search with no keyword set.
     */
    private void searchPharmacy(int page) {
        myselect = page;
        PoiNearbySearchOption nearbySearchOption = new PoiNearbySearchOption();
        nearbySearchOption.pageCapacity(12);
        nearbySearchOption.location(new LatLng(lat, lon));
        if (myselect == 0) {
            nearbySearchOption.keyword("药店");
        } else if (myselect == 1) {
            nearbySearchOption.keyword("诊所");
        }

        nearbySearchOption.radius(5000);
        mPoiSearch.searchNearby(nearbySearchOption);
    }

    /**
     * Type 0 draws markers with the first icon into mMarkerA, and type 1 draws markers with the
     * second icon into mMarkerB; any other type does nothing. Each call reinstalls the popup click
     * listener, replacing a route overlay's listener.
     */
    public void showPharmacy(ArrayList<LatLng> llA, int type) {
        if (type == 0) {
            for (int i = 0; i < llA.size(); i++) {
                BitmapDescriptor myBitmapDescriptor = BitmapDescriptorFactory
                        .fromResource(R.drawable.my_pharmacy);

                // Marker options are set to z-index 9 and draggable.
                OverlayOptions ooA = new MarkerOptions().position(llA.get(i))
                        .icon(myBitmapDescriptor).zIndex(9).draggable(true);
                Marker marker = (Marker) (mBaiduMap.addOverlay(ooA));
                mMarkerA.add(marker);
            }
            initPopView();
            return;
        }
        if (type == 1) {
            for (int i = 0; i < llA.size(); i++) {
                BitmapDescriptor myBitmapDescriptor = BitmapDescriptorFactory
                        .fromResource(R.drawable.my_clinic);

                OverlayOptions ooA = new MarkerOptions().position(llA.get(i))
                        .icon(myBitmapDescriptor).zIndex(9).draggable(true);
                Marker marker = (Marker) (mBaiduMap.addOverlay(ooA));
                mMarkerB.add(marker);
            }
            initPopView();
            return;
        }
    }

    boolean useDefaultIcon = false;
    /**
     * Route results draw the first returned route line and zoom the map to fit it. The overlay
     * then becomes the marker click listener, so taps go to the route markers instead of the place
     * popup until showPharmacy runs again.
     */
    OnGetRoutePlanResultListener OnGetRoutePlanResultListener = new OnGetRoutePlanResultListener() {
        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult result) {
            // A null result or any error shows a toast and stops.
            if (result == null
                    || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(NearbyClinicActivity.this, "抱歉，未找到结果",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                return;
            }
            if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                WalkingRouteOverlay overlay = new WalkingRouteOverlay(
                        mBaiduMap);
                mBaiduMap.setOnMarkerClickListener(overlay);
                routeOverlay = overlay;
                // Only the first of the returned route lines is drawn.
                overlay.setData(result.getRouteLines().get(0));
                overlay.addToMap();
                overlay.zoomToSpan();
            }

        }

        @Override
        public void onGetTransitRouteResult(TransitRouteResult transitResult) {
        }

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult result) {
            // Same handling as the walking result, for a driving route.
            if (result == null
                    || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(NearbyClinicActivity.this, "抱歉，未找到结果",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                DrivingRouteOverlay overlay = new DrivingRouteOverlay(
                        mBaiduMap);
                routeOverlay = overlay;
                mBaiduMap.setOnMarkerClickListener(overlay);
                overlay.setData(result.getRouteLines().get(0));
                overlay.addToMap();
                overlay.zoomToSpan();
            }
        }
    };

    private Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            // Message 1 locks both checkboxes and schedules 2, which unlocks them one second
            // later. Message 3 checks box 1, and 4, which checks box 2, is scheduled one second
            // after the first search's result arrives. This way the two automatic searches do not
            // share myselect at once.
            switch (msg.what) {
                case 1:
                    try {
                        // Pending 1s are removed before 2 is scheduled. After quick repeated
                        // changes several 2s may be pending; the first to run unlocks both boxes
                        // and removes the rest. Example: changes at 0 ms and 400 ms queue 2s for
                        // 1000 ms and 1400 ms, and the one at 1000 ms unlocks both boxes and drops
                        // the other.
                        handler.removeMessages(1);

                        handler.sendEmptyMessageDelayed(2, 1000);

                        // setClickable blocks only taps, so setChecked calls from messages 3 and 4
                        // still change the boxes and run their listeners.
                        myRadioButton1.setClickable(false);
                        myRadioButton2.setClickable(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        handler.removeMessages(2);

                        myRadioButton1.setClickable(true);
                        myRadioButton2.setClickable(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        Log.e("", "1设置了点击！");
                        // If box 1 is already checked, setChecked would not run its listener and
                        // no result would arrive to schedule 4, so 4 is scheduled here directly.
                        if (myRadioButton1.isChecked()) {
                            handler.sendEmptyMessageDelayed(4, 1000);
                        } else {
                            // Set before setChecked, because the listener sends the search right
                            // away and the flag must already be true when the result comes back.
                            waitFirstResult = true;
                            myRadioButton1.setChecked(true);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 4:
                    try {
                        Log.e("", "1设置了点击！");
                        // setChecked(true) on a box that is already checked runs no listener, so
                        // repeating the chain does not search category 1 again.
                        myRadioButton2.setChecked(true);
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    /**
     * Listens for map clicks, and creates the route search and binds its result listener the first
     * time through.
     */
    private void initRoutePlan() {
        mBaiduMap.setOnMapClickListener(this);
        if (mSearch == null) {
            mSearch = RoutePlanSearch.newInstance();
            mSearch.setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener);
        }
    }

    /**
     * The popup looks up the tapped marker by identity, first in mMarkerA and then in mMarkerB,
     * and uses the matching index to read the place's name and location. It returns true so the
     * map does not handle the tap any further.
     */
    private void initPopView() {
        BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {

                Button button = new Button(getApplicationContext());
                button.setBackgroundResource(R.drawable.popup);
                try{
                // Each list's search has its own try block, so a failure in the first list, such
                // as a null list, does not stop the second.
                for (int i = 0; i < mMarkerA.size(); i++) {
                    if (marker == mMarkerA.get(i)) {
                        button.setTextColor(Color.parseColor("#000000"));
                        button.setText(mysearchdata0.get(i).name);
                        // Tapping a marker is what sets the route destination used by the drive
                        // and walk buttons.
                        otherll = mysearchdata0.get(i).location;

                        // Tapping the popup hides it.
                        InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
                            public void onInfoWindowClick() {
                                mBaiduMap.hideInfoWindow();
                            }
                        };
                        LatLng ll = marker.getPosition();
                        // The popup image is taken from the button at the marker's position, with
                        // the fixed vertical offset given here.
                        mInfoWindow = new InfoWindow(
                                BitmapDescriptorFactory.fromView(button), ll,
                                -47, listener);
                        mBaiduMap.showInfoWindow(mInfoWindow);
                        break;
                    }
                }}catch(Exception e){}

                try{
                for (int i = 0; i < mMarkerB.size(); i++) {
                    if (marker == mMarkerB.get(i)) {
                        button.setTextColor(Color.parseColor("#000000"));
                        button.setText(mysearchdata1.get(i).name);
                        otherll = mysearchdata1.get(i).location;
                        InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
                            public void onInfoWindowClick() {
                                mBaiduMap.hideInfoWindow();
                            }
                        };
                        LatLng ll = marker.getPosition();
                        mInfoWindow = new InfoWindow(
                                BitmapDescriptorFactory.fromView(button), ll,
                                -47, listener);
                        mBaiduMap.showInfoWindow(mInfoWindow);
                        break;
                    }
                }}catch(Exception e){}
                return true;
            }
        };
        mBaiduMap.setOnMarkerClickListener(markerClickListener);
    }

    private void initLocationMap() {
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        // The map view is created in code and added to mainlayout, filling it.
        mMapView = new MapView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        mMapView.setLayoutParams(lp);
        // 此处应该先addView,然后get才能获取不为空
        mainlayout.addView(mMapView);
        // The map's third child is taken as its zoom controls and raised by a bottom padding
        // computed by DataDispose.dip2px from 60.
        ZoomControls zoomControls = (ZoomControls) mMapView.getChildAt(2);
        zoomControls.setPadding(0, 0, 0, DataDispose.dip2px(this, 60));
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);// 开启定位图层

        // The map is centred on fixed coordinates until the first fix moves it.
        MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLng(new LatLng(
                27.606506, 106.933056));
        mBaiduMap.setMapStatus(u1);

        mLocClient = new LocationClient(context);
        mLocClient.registerLocationListener(myListener); // 注册监听函数

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A fix is requested every 5000 ms. Each fix updates the location layer, but only the
        // first one after allowLocation is cleared changes the stored position.
        option.setScanSpan(5000);
        option.setAddrType("all");
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    /**
     * 清除所有Overlay
     *
     * @param view
     */
    public void clearOverlay(View view) {
        // Takes a View so it can be bound as a click handler from a layout; it removes every
        // overlay on the map.
        mBaiduMap.clear();
    }

    @Override
    protected void onPause() {
        // MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
        if (null != mMapView) {
            // The map view may already be null after destoryMap.
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
        if (null != mMapView) {
            mMapView.onResume();
        }
        super.onResume();
    }

    /**
     * The map view is taken out of the layout first. Teardown then runs in order: stop the
     * location client, destroy both searches, turn off the location layer and destroy the map.
     * Separate try blocks keep a failure in stopping location from skipping the map teardown. If
     * the map view is already null, only the layout is emptied.
     */
    private void destoryMap() {
        mainlayout.removeAllViews();
        if (null != mMapView) {
            try {
                if (null != mLocClient) {
                    // 关闭定位
                    mLocClient.stop();
                    // 注销监听函数
                    mLocClient.unRegisterLocationListener(myListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {

                if (null != mSearch) {
                    mSearch.destroy();
                }

                if (null != mPoiSearch) {
                    mPoiSearch.destroy();
                }

                if (null != mBaiduMap) {
                    mBaiduMap.setMyLocationEnabled(false);
                }

                mMapView.onDestroy();
                // Once nulled, the location listener and the broadcast receiver stop using the
                // map.
                mMapView = null;
                bdA.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Exceptions are swallowed so super.onDestroy always runs.
            destoryMap();
            if (null != receiver) {
                unregisterReceiver(receiver);
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

    public boolean onMapPoiClick(MapPoi poi) {
        return false;
    }

    public void onMapClick(LatLng point) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_layout:
                finish();
                break;
            case R.id.positionbtn:
                // Asks for a fix now. Clearing allowLocation makes that fix re-centre the map and
                // rerun the automatic search chain.
                mLocClient.requestLocation();
                allowLocation = false;
                break;
            case R.id.driveBtn:
                try {
                    // The map is cleared, which also removes any earlier route, and markers are
                    // redrawn from the stored results into fresh lists so their indexes match the
                    // data lists again. Each category has its own try block, so a category that
                    // was never searched skips only itself.
                    mMarkerA = new ArrayList<Marker>();
                    mMarkerA.clear();
                    mMarkerB = new ArrayList<Marker>();
                    mMarkerB.clear();
                    mBaiduMap.clear();
                    try {
                        latlng0 = new ArrayList<LatLng>();
                        for (int i = 0; i < mysearchdata0.size(); i++) {
                            latlng0.add(mysearchdata0.get(i).location);
                        }
                        showPharmacy(latlng0, 0);
                    } catch (Exception e) {

                    }
                    try {
                        latlng1 = new ArrayList<LatLng>();
                        for (int i = 0; i < mysearchdata1.size(); i++) {
                            latlng1.add(mysearchdata1.get(i).location);
                        }
                        showPharmacy(latlng1, 1);
                    } catch (Exception e) {

                    }
                    // Both ends are needed: selfll comes from the accepted fix and otherll from a
                    // marker tap. If either is missing, a toast asks the user to retry and no
                    // search is sent.
                    selfNode = PlanNode.withLocation(selfll);
                    otherNode = PlanNode.withLocation(otherll);

                    if (selfll == null || otherll == null) {
                        ApplicationApp.toastShow("未获取到数据，请重试!");
                        break;
                    }
                    // The route arrives asynchronously in onGetDrivingRouteResult.
                    mSearch.drivingSearch((new DrivingRoutePlanOption())
                            .from(selfNode).to(otherNode));
                } catch (Exception e) {

                }
                break;
            case R.id.walkBtn:
                try {
                    // Same redraw and endpoint check as the drive button, followed by a walking
                    // search.
                    mMarkerA = new ArrayList<Marker>();
                    mMarkerA.clear();
                    mMarkerB = new ArrayList<Marker>();
                    mMarkerB.clear();
                    mBaiduMap.clear();
                    try {
                        latlng0 = new ArrayList<LatLng>();
                        for (int i = 0; i < mysearchdata0.size(); i++) {
                            latlng0.add(mysearchdata0.get(i).location);
                        }
                        showPharmacy(latlng0, 0);
                    } catch (Exception e) {

                    }
                    try {
                        latlng1 = new ArrayList<LatLng>();
                        for (int i = 0; i < mysearchdata1.size(); i++) {
                            latlng1.add(mysearchdata1.get(i).location);
                        }
                        showPharmacy(latlng1, 1);
                    } catch (Exception e) {

                    }

                    selfNode = PlanNode.withLocation(selfll);
                    otherNode = PlanNode.withLocation(otherll);

                    if (selfll == null || otherll == null) {
                        ApplicationApp.toastShow("未获取到数据，请重试!");
                        break;
                    }
                    mSearch.walkingSearch((new WalkingRoutePlanOption())
                            .from(selfNode).to(otherNode));
                } catch (Exception e) {

                }
                break;
            case R.id.satellite_viewbtn:
                // The button's text doubles as the map-type state. When it reads the satellite
                // label, a tap switches to the normal map and shows the normal label; otherwise it
                // switches to satellite and shows the satellite label.
                if (satellite_viewbtn.getText().equals("卫星")) {
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                    satellite_viewbtn.setText("普通");
                } else {
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                    satellite_viewbtn.setText("卫星");
                }
                break;
            case R.id.possend:
                // A coordinate of exactly 0 counts as no fix. With a fix, result code 12 carries
                // send, lat, lon and pos on the launching intent. The screen closes either way.
                if (!(lat == 0) && !(lon == 0)) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("send", true);
                    bundle.putDouble("lat", lat);
                    bundle.putDouble("lon", lon);
                    bundle.putString("pos", posStr);
                    setResult(12, getIntent().putExtras(bundle));
                }
                finish();
                break;
            case R.id.retrieve:
                try {
                    // Each tap flips the checkbox row between hidden and shown; the ternary simply
                    // negates the flag.
                    if (isclickretrieve) {
                        myRadioGroup.setVisibility(View.GONE);
                        isclickretrieve =
                                (isclickretrieve == false) ? true : false;
                    } else {
                        myRadioGroup.setVisibility(View.VISIBLE);
                        isclickretrieve =
                                (isclickretrieve == false) ? true : false;
                    }
                } catch (Exception e) {
                }
                break;
        }
    }

    @Override
    public Resources getResources() {// 固定字体大小，不随系统字体设置变化
        // Runs on every resource lookup. Each call applies a fresh default Configuration to the
        // shared Resources, so every configuration field, not only the font scale, is reset to its
        // default each time.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        /**
         * Ignores null fixes and fixes that arrive after the map is destroyed. Each other fix
         * updates the location layer using the fix's radius as accuracy and a fixed direction of
         * 100.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null) {
                return;
            }
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            // Only the first fix after allowLocation is cleared stores the position and address
            // and animates the map to it.
            if (!allowLocation) {
                allowLocation = true;
                lat = location.getLatitude();
                lon = location.getLongitude();
                selfll = new LatLng(lat, lon);
                posStr = location.getAddrStr();
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(selfll);
                mBaiduMap.animateMapStatus(u);
                // Fresh category 0 lists are made only when box 1 is unchecked, so results already
                // shown stay in place when the position button brings a new fix.
                if (!myRadioButton1.isChecked()) {
                    mMarkerA = new ArrayList<Marker>();
                    mysearchdata0 = new ArrayList<PoiContentData>();
                }
                // Half a second later, message 3 starts the automatic check of box 1, and then of
                // box 2.
                handler.sendEmptyMessageDelayed(3, 500);
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
}
