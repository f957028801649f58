/*
 * Shows a Baidu map whose role depends on the integer "type" extra: type 0 lets the user take
 * their current position and return it to the caller, while types 1 and 2 mark a passed-in
 * position and plan driving or walking routes to it from the device. onCreate reads views and
 * extras, then for any type other than 2 builds the map at once and broadcasts an exit to other
 * location pages; type 2 only registers a receiver and builds its map later, when a "switch"
 * broadcast carries a matching curpage. The location listener fills selfll, lat, lon and posStr,
 * which the route and send buttons read. onDestroy stops location, destroys the map and
 * unregisters the receiver.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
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
import com.elbefen.medicalcenter.activity.MainActivity;
import com.elbefen.mynciclib.helper.DataDispose;

/**
 * 位置
 */
public class LocationActivity extends Activity implements View.OnClickListener, BaiduMap.OnMapClickListener,
        OnGetRoutePlanResultListener {
    private Context context = null;

    private RelativeLayout mainlayout = null;

    /**
     * False until a fix has been recorded; positionbtn resets it so the next fix overwrites the
     * own position and recenters the camera.
     */
    boolean allowLocation = false;
    private LatLng selfll = null;
    /**
     * lat and lon stay 0.0 until the first fix, and possend treats 0.0 in either as no position.
     */
    double lon = 0.0;
    double lat = 0.0;
    String posStr = "";
    // MapView 是地图主控件
    MapView mMapView;
    BaiduMap mBaiduMap;
    BitmapDescriptor mCurrentMarker;
    // LocationClient类是定位SDK的核心类
    LocationClient mLocClient;
    public MyLocationListenner myListener = new MyLocationListenner();

    /**
     * Stays -1 when the intent has no extras, because init swallows the resulting exception;
     * extras without "type" give 0.
     */
    private int type = -1;// 0:发布页位置;1:查看页位置;2:查看位置路径
    /**
     * Only set for types 1 and 2, so it is null for type 0 and the route buttons refuse to search.
     */
    private LatLng otherll = null;
    private double otherlat = 0.0;
    private double otherlon = 0.0;
    private String otherposStr = "";

    /**
     * Compared with the curpage of "switch" broadcasts to decide whether this page is the visible
     * one.
     */
    private int curpage = -1;

    private MyLocationConfiguration.LocationMode mCurrentMode;
    OverlayManager routeOverlay = null;
    boolean useDefaultIcon = false;
    RoutePlanSearch mSearch = null;
    Button positionbtn;
    Button driveBtn;
    Button walkBtn;
    Button satellite_viewbtn;
    private ImageView lineone, linetwo, linethree;
    PlanNode selfNode;
    PlanNode otherNode;

    private View return_layout = null;
    private View possend = null;
    private View poslay = null;

    private InfoWindow mInfoWindow;
    private MyReceiver receiver = null;// 广播接收者

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so these calls precede
        // setContentView.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);// 隐藏软键盘
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 不显示标题栏
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_location);
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
        }

        context = this;
        getViewId();

        addListener();

        init();

        // Type 2 listens for three actions and defers the map until a switch broadcast arrives.
        if (type == 2) {
            receiver = new MyReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.elbefen.medicalcenter.MY_RECEIVER");
            intentFilter.addAction("com.elbefen.medicalcenter.locationpage");
            intentFilter.addAction("com.elbefen.medicalcenter.webactivity");
            registerReceiver(receiver, intentFilter);
        } else {
            // Other types build the map immediately and listen only for MY_RECEIVER, so the
            // locationpage exit they send next does not reach this instance.
            initLocationMap();

            receiver = new MyReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.elbefen.medicalcenter.MY_RECEIVER");
            registerReceiver(receiver, intentFilter);

            // 通知其他位置页面退出
            Intent intent = new Intent();
            // Type 2 pages that receive this exit finish only if they have already built their
            // map.
            intent.setAction("com.elbefen.medicalcenter.locationpage");
            intent.putExtra("action", "exit");
            sendBroadcast(intent);
        }
    }

    private void getViewId() {
        mainlayout = (RelativeLayout) findViewById(R.id.mainlayout);

        positionbtn = (Button) findViewById(R.id.positionbtn);
        driveBtn = (Button) findViewById(R.id.driveBtn);
        walkBtn = (Button) findViewById(R.id.walkBtn);
        satellite_viewbtn = (Button) findViewById(R.id.satellite_viewbtn);

        return_layout = findViewById(R.id.return_layout);
        possend = findViewById(R.id.possend);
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
        possend.setOnClickListener(this);
    }

    /**
     * Example: extras with type 1, lat, lon and pos fill the other* fields and otherll; with type
     * 0 those fields keep their 0.0 and empty defaults.
     */
    private void init() {
        try {
            type = getIntent().getExtras().getInt("type");
            if (type == 1 || type == 2) {
                otherlat = getIntent().getExtras().getDouble("lat");
                otherlon = getIntent().getExtras().getDouble("lon");
                otherll = new LatLng(otherlat, otherlon);
                otherposStr = getIntent().getExtras().getString("pos");
            }
            curpage = getIntent().getExtras().getInt("curpage");
        } catch (Exception e) {
        }
    }

    private void initLocationMap() {
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        // The map view is created in code and fills mainlayout rather than being declared in the
        // layout.
        mMapView = new MapView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mMapView.setLayoutParams(lp);
        mainlayout.addView(mMapView);

        // 移动设置控件在button上
        ZoomControls zoomControls = (ZoomControls) mMapView.getChildAt(2);//获得缩放控件的View。如果不想显示缩放控件，将其设置为GONE
        zoomControls.setPadding(0, 0, 0, DataDispose.dip2px(this, 60));

        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);

        // 相机
        MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLng(new LatLng(27.606506, 106.933056));
        mBaiduMap.setMapStatus(u1);

        // Type 2 builds its location client on the context held by MainActivity instead of this
        // activity.
        if (type == 2)
            mLocClient = new LocationClient(MainActivity.context);
        else
            mLocClient = new LocationClient(context);

        mLocClient.registerLocationListener(myListener); // 注册监听函数

        // GPS on, bd09ll coordinates, a fix every 10000 ms (every 10 seconds), and address data,
        // which the listener reads through getAddrStr.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setScanSpan(10000);
        option.setAddrType("all");
        mLocClient.setLocOption(option);
        mLocClient.start();

        // Types 1 and 2 get the target marker, its popup and route search; type 2 also hides
        // poslay, and other types hide the route buttons and two divider images.
        if (type == 1) {
            initOverlay();
            initPopView();
            initRoutePlan();
        } else if (type == 2) {
            poslay.setVisibility(View.GONE);
            initOverlay();
            initPopView();
            initRoutePlan();
        } else {
            driveBtn.setVisibility(View.GONE);
            walkBtn.setVisibility(View.GONE);
            lineone.setVisibility(View.GONE);
            linetwo.setVisibility(View.GONE);
        }
    }


    // 初始化路线规划
    private void initRoutePlan() {
        mBaiduMap.setOnMapClickListener(this);
        // 初始化搜索模块，注册事件监听
        mSearch = RoutePlanSearch.newInstance();
        mSearch.setOnGetRoutePlanResultListener(this);
    }

    private void initPopView() {
        // 定义Marker点击事件监听
        BaiduMap.OnMarkerClickListener listener = new BaiduMap.OnMarkerClickListener() {
            // Returns true for every marker, consuming the click, but only mMarkerA gets an info
            // window showing otherposStr; tapping that window hides it again.
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // 设置InfoWindow
                Button button = new Button(getApplicationContext());
                button.setBackgroundResource(R.drawable.popup);

                if (marker == mMarkerA) {
                    button.setTextColor(Color.parseColor("#000000"));
                    button.setText(otherposStr);
                    InfoWindow.OnInfoWindowClickListener listenerA = new InfoWindow.OnInfoWindowClickListener() {

                        @Override
                        public void onInfoWindowClick() {
                            //隐藏InfoWindow
                            mBaiduMap.hideInfoWindow();

                        }
                    };
                    LatLng ll = marker.getPosition();
                    mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button), ll, -47, listenerA);
                    mBaiduMap.showInfoWindow(mInfoWindow);
                }
                return true;
            }
        };
        mBaiduMap.setOnMarkerClickListener(listener);
    }

    // 添加覆盖物
    private Marker mMarkerA;
    /**
     * Shared by every marker that initOverlay adds and recycled once in destoryMap.
     */
    BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.iconmarka);

    /**
     * Each call adds a new marker and replaces mMarkerA, so callers clear the map first to avoid
     * stacking markers.
     */
    public void initOverlay() {
        // add marker overlay
        LatLng llA = new LatLng(otherlat, otherlon);
        OverlayOptions ooA = new MarkerOptions().position(llA)
                .icon(bdA).zIndex(9).draggable(true);
        mMarkerA = (Marker) (mBaiduMap.addOverlay(ooA));
    }

    // 重置覆盖物
    public void clearOverlay(View view) {
        mBaiduMap.clear();
    }

    @Override
    protected void onPause() {
        // mMapView is null for a type 2 page before its first switch broadcast, and after
        // destoryMap.
        if(mMapView != null)
            mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if(mMapView != null)
            mMapView.onResume();
        super.onResume();
    }

    /**
     * The location client is stopped first, and mMapView is nulled afterwards so any late fix is
     * ignored by the listener's null check.
     */
    private void destoryMap() {
        mainlayout.removeAllViews();
        if (mMapView != null) {
            try {
                if (mLocClient != null) {
                    mLocClient.stop();
                    mLocClient.unRegisterLocationListener(myListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(mSearch != null)
                    mSearch.destroy();

                if(mBaiduMap != null)
                    mBaiduMap.setMyLocationEnabled(false);

                mMapView.onDestroy();
                mMapView = null;

                // bdA is recycled only when a map was built, since this block is skipped while
                // mMapView is null.
                bdA.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Exceptions are swallowed here so super.onDestroy still runs.
        try {
            destoryMap();
            if (receiver != null)
                unregisterReceiver(receiver);
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * Every fix moves the my-location dot, with a fixed direction of 100; only the first fix after
     * allowLocation is cleared records the own position.
     */
    public class MyLocationListenner implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // map view 销毁后不在处理新接收的位置
            if (location == null || mMapView == null)
                return;
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                            // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);

            // Example: the first fix sets lat, lon, selfll and posStr and recenters the camera;
            // fixes every 10 seconds after that only move the dot, until positionbtn clears the
            // flag.
            if (!allowLocation) {
                // Only type 0 shows the send button, and only once a position is known.
                if (type == 0)
                    possend.setVisibility(View.VISIBLE);
                allowLocation = true;
                lat = location.getLatitude();
                lon = location.getLongitude();
                selfll = new LatLng(lat, lon);// 自己的经纬度
                posStr = location.getAddrStr();

                // 相机
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(selfll);
                mBaiduMap.animateMapStatus(u);
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {

        }
    }

    @Override
    public void onClick(View v) {
        // return_layout closes the page, positionbtn asks for a new fix, the drive and walk
        // buttons start a route search, satellite_viewbtn toggles the map type and possend returns
        // the position.
        switch (v.getId()) {
            case R.id.return_layout:
                finish();
                break;
            case R.id.positionbtn:// 重新定位
                if (mLocClient == null)
                    break;
                mLocClient.requestLocation();
                allowLocation = false;
                break;
            case R.id.driveBtn:
                if (mBaiduMap == null)
                    break;
                // Clearing removes any earlier route and the target marker, so initOverlay
                // restores the marker before the new search.
                mBaiduMap.clear();
                initOverlay();
                selfNode = PlanNode.withLocation(selfll);
                otherNode = PlanNode.withLocation(otherll);
                // Without a fix or a target position no search is made and a toast asks the user
                // to retry.
                if (selfll == null || otherll == null) {
                    ApplicationApp.toastShow("未获取到数据，请重试!");
                    return;
                }
                mSearch.drivingSearch(new DrivingRoutePlanOption()
                        .from(selfNode)
                        .to(otherNode));
                break;
            case R.id.walkBtn:
                if (mBaiduMap == null)
                    break;
                mBaiduMap.clear();
                initOverlay();
                selfNode = PlanNode.withLocation(selfll);
                otherNode = PlanNode.withLocation(otherll);
                if (selfll == null || otherll == null) {
                    ApplicationApp.toastShow("未获取到数据，请重试!");
                    return;
                }
                mSearch.walkingSearch(new WalkingRoutePlanOption()
                        .from(selfNode)
                        .to(otherNode));
                break;
            case R.id.satellite_viewbtn:
                if (mBaiduMap == null)
                    break;
                // The label names the map type currently shown, so "卫星" switches to the normal map
                // and relabels the button "普通", and the reverse.
                if (((Button) v).getText().equals("卫星")) {
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
                    ((Button) v).setText("普通");
                } else {
                    mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
                    ((Button) v).setText("卫星");
                }
                break;
            case R.id.possend:
                // Returns result code 12 with send, lat, lon and pos only when a fix exists;
                // otherwise the page closes without setting a result.
                if (lat != 0.0 && lon != 0.0) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("send", true);
                    bundle.putDouble("lat", lat);
                    bundle.putDouble("lon", lon);
                    bundle.putString("pos", posStr);
                    setResult(12, getIntent().putExtras(bundle));
                }
                finish();
                break;
        }
    }

    /**
     * A null or failed result shows a toast; otherwise the first route line is drawn and the view
     * zooms to fit it.
     */
    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
            return;
        }

        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            DrivingRouteOverlay overlay = new DrivingRouteOverlay(mBaiduMap);
            routeOverlay = overlay;
            // The overlay replaces the popup listener as marker click handler, so the target
            // marker stops showing its info window after a route is drawn.
            mBaiduMap.setOnMarkerClickListener(overlay);
            overlay.setData(result.getRouteLines().get(0));
            overlay.addToMap();
            overlay.zoomToSpan();
        }
    }


    /**
     * Only driving and walking searches are issued, so transit results are not handled.
     */
    @Override
    public void onGetTransitRouteResult(TransitRouteResult result) {

    }

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
            return;
        }
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            WalkingRouteOverlay overlay = new WalkingRouteOverlay(mBaiduMap);
            mBaiduMap.setOnMarkerClickListener(overlay);
            routeOverlay = overlay;
            overlay.setData(result.getRouteLines().get(0));
            overlay.addToMap();
            overlay.zoomToSpan();
        }
    }

    @Override
    public void onMapClick(LatLng point) {

    }

    /**
     * Returning false leaves POI taps to the map's default handling.
     */
    @Override
    public boolean onMapPoiClick(MapPoi poi) {
        return false;
    }

    /**
     * 排除系统字体大小对APP的影响
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * MY_RECEIVER exit or close always finishes; a locationpage exit finishes only a page whose
     * map exists; a webactivity switch with a matching curpage builds or resumes the map, and a
     * different curpage pauses it.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();

                if (intent.getAction().equals("com.elbefen.medicalcenter.MY_RECEIVER")) {
                    if (bundle.getString("action").equals("exit") || bundle.getString("action").equals("close"))
                        finish();
                } else if (intent.getAction().equals("com.elbefen.medicalcenter.locationpage")) {
                    if (intent.getExtras().getString("action").equals("exit")) {
                        if (mMapView != null) {
                            finish();
                        }
                    }
                } else if (intent.getAction().equals("com.elbefen.medicalcenter.webactivity")) {
                    if (intent.getExtras().getString("action").equals("switch")) {
                        if (intent.getExtras().getInt("curpage") == curpage) {
                            if (mMapView == null) {
                                initLocationMap();
                            } else
                                mMapView.onResume();
                        } else if (mMapView != null) {
                            mMapView.onPause();
                        }
                    }
                }
            } catch (Exception e) {
                // A broadcast without an "action" extra throws inside onReceive and is only logged
                // here.
                e.printStackTrace();
            }
        }
    }
}
