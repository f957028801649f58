/*
 * Drives the app's map screens under Robolectric: the navigation tab and navigation page, the
 * location picker opened from a chat, and the nearby-places screen. The current position comes
 * from the "stubs.location" system property, a "lat,lon,address" string. setUp sets it to HOME,
 * tearDown clears it and stops the stub server, and tests change it mid-run to stand for a new
 * fix. Work posted to the main looper is advanced with idle(ms), so that delayed searches and
 * route replies land before the asserts run. The helpers find the BaiduMap as the first child of
 * the mainlayout holder and read its markers and route polyline back from the map's overlays.
 */
package com.elbefen.medicalcenter.chat;

import static com.elbefen.medicalcenter.TestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.LoadingActivity;
import com.elbefen.medicalcenter.activity.MainActivity;
import com.elbefen.stubserver.StubServer;

/** The hospital map and route, sending my location in chat, and the nearby pharmacies and clinics. */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
	/**
	 * The stub fix used by every test unless one overrides it. The map centre and the sent
	 * position are expected to carry back these exact latitude and longitude numbers.
	 */
	private static final String HOME = "27.7128,106.9527,贵州省遵义市汇川区人民路";
	/**
	 * The navigation target. It lies only a few metres from HOME, yet assertLatLng's 1e-9
	 * tolerance still tells the two apart, so route ends and marker positions are checked exactly.
	 */
	private static final LatLng HOSPITAL = new LatLng(27.712827, 106.952681);

	@Before
	public void setUp() {
		System.setProperty("stubs.location", HOME);
		// Resets the static click time that the app debounces on, so a click from an earlier test
		// cannot swallow the first click here.
		ApplicationApp.clickTime = 0;
	}

	@After
	public void tearDown() {
		System.clearProperty("stubs.location");
		// Stops the server so the next test's freshServer begins without this test's stored
		// messages.
		StubServer.stop();
	}

	@Test
	public void hospitalMapShowsTargetMyLocationRoutesAndMapType() throws Exception {
		freshServer();
		MainActivity main = openMain();
		// the navigation tab builds its map only when the tab is chosen
		View tabMain = pageWith(main, R.id.positionbtn);
		// Before the tab is chosen, the holder is still empty, so map() would fail here with no
		// child at index 0.
		assertEquals(0, ((ViewGroup) tabMain.findViewById(R.id.mainlayout)).getChildCount());
		clickText(main.findViewById(R.id.bottomlayout), "导航");
		idle(100);
		BaiduMap tab = map(tabMain);
		assertEquals(View.GONE, tabMain.findViewById(R.id.poslay).getVisibility());
		// The target marker is the first overlay the tab adds.
		Marker target = (Marker) tab.getOverlays().get(0);
		assertLatLng(HOSPITAL, target.getPosition());
		tab.getOnMarkerClickListener().onMarkerClick(target);
		assertEquals("示例中心", ((Button) tab.getInfoWindow().getBitmapDescriptor().getView()).getText().toString());
		// Clicking the open info window is expected to close it, which leaves no info window on
		// the map.
		tab.getInfoWindow().getOnInfoWindowClickListener().onInfoWindowClick();
		assertNull(tab.getInfoWindow());
		// Both my-location data and the map centre come from the HOME fix.
		assertEquals(27.7128, tab.getMyLocationData().getLatitude(), 1e-9);
		assertLatLng(new LatLng(27.7128, 106.9527), tab.getMapCenter());

		// the navigation action opens the same map on its own page, with its buttons
		MainActivity.click_JSONObject(main, new JSONObject("{\"local_input\":\"navigation\"}"), "");
		LocationActivity page = Robolectric.buildActivity(LocationActivity.class, nextStarted(main)).setup().get();
		idle(100);
		BaiduMap map = map(page.getWindow().getDecorView());
		// As its own page, the map shows the poslay button row and hides possend, which only the
		// chat picker shows.
		assertEquals(View.VISIBLE, page.findViewById(R.id.poslay).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.possend).getVisibility());
		assertLatLng(new LatLng(27.7128, 106.9527), map.getMapCenter());
		// I walk on; 定位 takes the next fix and re-centres on it
		System.setProperty("stubs.location", "27.7050,106.9400,贵州省遵义市汇川区北京路");
		page.findViewById(R.id.positionbtn).performClick();
		idle(100);
		assertLatLng(new LatLng(27.7050, 106.9400), map.getMapCenter());

		page.findViewById(R.id.driveBtn).performClick();
		idle(100);
		List<LatLng> drive = routePoints(map);
		assertLatLng(new LatLng(27.7050, 106.9400), drive.get(0));
		assertLatLng(HOSPITAL, drive.get(drive.size() - 1));
		// The drive route here has three points, while the walk route further down has two. The
		// first point is the new fix, not HOME.
		assertEquals(3, drive.size());
		// Switching to walking replaces the line and its end markers instead of adding to them, so
		// the count stays at four.
		assertEquals(4, map.getOverlays().size()); // target marker, line, start and end markers
		page.findViewById(R.id.walkBtn).performClick();
		idle(100);
		assertEquals(2, routePoints(map).size());
		assertEquals(4, map.getOverlays().size());

		// The button toggles between the two map types, and its label names the type now shown.
		Button type = (Button) page.findViewById(R.id.satellite_viewbtn);
		type.performClick();
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
		assertEquals("卫星", type.getText().toString());
		type.performClick();
		assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());
		assertEquals("普通", type.getText().toString());
	}

	@Test
	public void sendMyLocationInChatReturnsPositionAndAddress() throws Exception {
		// The login gives the chat an account whose outgoing message the stub server can store.
		freshServer();
		login("13800000001", "123456");
		// sendgroup is a JSON array of two user ids. The position message is later looked up as a
		// message to user 2.
		Intent chat = new Intent(RuntimeEnvironment.getApplication(), MsgSendPage.class)
				.putExtra("sendgroup", "[\"1\",\"2\"]").putExtra("name", "李娜");
		MsgSendPage page = Robolectric.buildActivity(MsgSendPage.class, chat).setup().get();
		// The position button starts LocationActivity for a result, which the shadow hands back
		// with the intent.
		page.findViewById(R.id.sendpositionBtn).performClick();
		Intent asked = Shadows.shadowOf(page).getNextStartedActivityForResult().intent;
		LocationActivity where = Robolectric.buildActivity(LocationActivity.class, asked).setup().get();
		idle(100);
		// In picker mode the send button shows, the route buttons are hidden, and no target marker
		// is placed.
		assertEquals(View.VISIBLE, where.findViewById(R.id.possend).getVisibility());
		assertEquals(View.GONE, where.findViewById(R.id.driveBtn).getVisibility());
		assertTrue(map(where.getWindow().getDecorView()).getOverlays().isEmpty()); // no target marker
		where.findViewById(R.id.possend).performClick();
		assertTrue(where.isFinishing());
		// The picker finishes with result code 12 and the extras send, lat, lon and pos, read from
		// the HOME fix.
		assertEquals(12, Shadows.shadowOf(where).getResultCode());
		Intent back = Shadows.shadowOf(where).getResultIntent();
		assertTrue(back.getBooleanExtra("send", false));
		assertEquals(27.7128, back.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(106.9527, back.getDoubleExtra("lon", 0), 1e-9);
		assertEquals("贵州省遵义市汇川区人民路", back.getStringExtra("pos"));

		// Feeding that result back into the chat page sends the message, and waitFor polls until
		// the server has stored it for user 2.
		Shadows.shadowOf(page).receiveResult(asked, 12, back);
		waitFor("the position message at the server", () -> !StubServer.instance().store().messagesTo(2).isEmpty());
		String sent = StubServer.instance().store().messagesTo(2).get(0).content;
		// The stored content must carry the address, the latitude and a "pos" key. The message
		// text passed to assertTrue is shown if the check fails.
		assertTrue(sent, sent.contains("贵州省遵义市汇川区人民路") && sent.contains("27.7128") && sent.contains("pos"));

		// the position in the chat opens the map with it as the target
		idle(100);
		// Clicking the bubble should open the map with the sent point as its target. Unlike the
		// picker, this map shows the route buttons.
		clickText(page.findViewById(R.id.msgsendlist), "贵州省遵义市汇川区人民路");
		LocationActivity shown = Robolectric.buildActivity(LocationActivity.class, nextStarted(page)).setup().get();
		BaiduMap map = map(shown.getWindow().getDecorView());
		Marker target = (Marker) map.getOverlays().get(0);
		assertLatLng(new LatLng(27.7128, 106.9527), target.getPosition());
		map.getOnMarkerClickListener().onMarkerClick(target);
		assertEquals("贵州省遵义市汇川区人民路", ((Button) map.getInfoWindow().getBitmapDescriptor().getView()).getText().toString());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.driveBtn).getVisibility());
	}

	@Test
	public void nearbySearchPutsMarkersOfEachKindAndTappedOneIsRouteTarget() throws Exception {
		freshServer();
		MainActivity main = openMain();
		// clickText climbs from the label to the nearest clickable parent, which is the cell the
		// user taps.
		clickText(main.getWindow().getDecorView(), "附近诊所");
		NearbyClinicActivity near = Robolectric.buildActivity(NearbyClinicActivity.class, nextStarted(main)).setup().get();
		View root = near.getWindow().getDecorView();
		BaiduMap map = map(root);
		CheckBox pharmacies = (CheckBox) find(root, "药店"), clinics = (CheckBox) find(root, "诊所");
		// after the first fix the pharmacies are searched, a second later the clinics
		idle(600);
		assertTrue(pharmacies.isChecked());
		assertFalse(clinics.isChecked());
		assertEquals(12, markers(map, R.drawable.my_pharmacy).size()); // 14 within 5 km, one page of 12
		idle(1000);
		assertTrue(clinics.isChecked());
		List<Marker> found = markers(map, R.drawable.my_clinic);
		assertEquals(8, found.size());
		// 20 overlays are the 12 pharmacy markers plus the 8 clinic markers, with no route yet.
		assertEquals(20, map.getOverlays().size());
		// 检索 shows the two kinds
		assertEquals(View.GONE, root.findViewById(R.id.CheckBox).getVisibility());
		near.findViewById(R.id.retrieve).performClick();
		assertEquals(View.VISIBLE, root.findViewById(R.id.CheckBox).getVisibility());

		// The clinic markers come back in overlay order. The first one is expected to be the
		// clinic whose name and position the info window then shows.
		Marker nearest = found.get(0);
		map.getOnMarkerClickListener().onMarkerClick(nearest);
		assertEquals("仁和诊所", ((Button) map.getInfoWindow().getBitmapDescriptor().getView()).getText().toString());
		// The info window opens at the tapped place, and that place becomes the route's end.
		assertLatLng(new LatLng(27.7150, 106.9555), map.getInfoWindow().getPosition());
		near.findViewById(R.id.walkBtn).performClick();
		idle(100);
		List<LatLng> walk = routePoints(map);
		// The walk route runs from the current fix (HOME) to the tapped clinic.
		assertLatLng(new LatLng(27.7128, 106.9527), walk.get(0));
		assertLatLng(new LatLng(27.7150, 106.9555), walk.get(1));
		// 23 overlays are the 20 markers, the route line, and its start and end markers.
		assertEquals(20 + 3, map.getOverlays().size()); // markers redrawn under the route
		near.findViewById(R.id.driveBtn).performClick();
		idle(100);
		assertEquals(3, routePoints(map).size());

		// 定位 re-centres on the next fix; 卫星 switches the map type
		System.setProperty("stubs.location", "27.7200,106.9600,贵州省遵义市汇川区大连路");
		near.findViewById(R.id.positionbtn).performClick();
		idle(100);
		assertLatLng(new LatLng(27.7200, 106.9600), map.getMapCenter());
		near.findViewById(R.id.satellite_viewbtn).performClick();
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
	}

	@Test
	public void checkboxesLockForASecondAfterEachToggleAndNoneFoundIsSaid() throws Exception {
		freshServer();
		// Built without an intent, as the nearby screen needs none.
		NearbyClinicActivity near = Robolectric.buildActivity(NearbyClinicActivity.class).setup().get();
		View root = near.getWindow().getDecorView();
		BaiduMap map = map(root);
		CheckBox pharmacies = (CheckBox) find(root, "药店"), clinics = (CheckBox) find(root, "诊所");
		// Showing the checkbox row first lets the test tap the boxes directly.
		near.findViewById(R.id.retrieve).performClick();
		// 1600 ms covers the 600 ms pharmacy search plus the one second before the clinic box is
		// checked automatically.
		idle(1600);
		assertTrue(pharmacies.isChecked() && clinics.isChecked());
		// the automatic check of 诊所 locked both boxes: a tap now does nothing
		assertFalse(pharmacies.isClickable() || clinics.isClickable());
		// The boxes are locked, so this tap does nothing and 药店 stays checked.
		tap(pharmacies);
		assertTrue(pharmacies.isChecked());
		// The lock lasts one second, after which both boxes are clickable again.
		idle(1000);
		assertTrue(pharmacies.isClickable() && clinics.isClickable());
		// unlocked: unchecking 药店 leaves only the clinics, and locks again
		tap(pharmacies);
		assertFalse(pharmacies.isChecked());
		assertFalse(clinics.isClickable());
		// Lets the map redraw after the pharmacy markers are taken off.
		idle(100);
		assertEquals(0, markers(map, R.drawable.my_pharmacy).size());
		assertEquals(8, markers(map, R.drawable.my_clinic).size());
		// Only 100 ms into the new lock, this tap is ignored, so 诊所 stays checked. The second tap
		// below comes after the lock and unchecks it.
		tap(clinics);
		assertTrue(clinics.isChecked());
		idle(1000);
		tap(clinics);
		assertFalse(clinics.isChecked());
		// With neither box checked, no marker is left on the map.
		assertTrue(map.getOverlays().isEmpty());

		// far from every place: nothing found
		System.setProperty("stubs.location", "26.5800,106.7100,贵州省贵阳市云岩区");
		NearbyClinicActivity far = Robolectric.buildActivity(NearbyClinicActivity.class).setup().get();
		idle(600);
		assertEquals("没有搜索到相关的信息哦！", ShadowToast.getTextOfLatestToast());
		// A search that finds nothing leaves the map empty and shows only the toast.
		assertTrue(map(far.getWindow().getDecorView()).getOverlays().isEmpty());
	}

	@Test
	public void pharmaciesCanBeUncheckedBeforeTheClinicsWereEverShown() throws Exception {
		freshServer();
		NearbyClinicActivity near = Robolectric.buildActivity(NearbyClinicActivity.class).setup().get();
		View root = near.getWindow().getDecorView();
		CheckBox pharmacies = (CheckBox) find(root, "药店"), clinics = (CheckBox) find(root, "诊所");
		near.findViewById(R.id.retrieve).performClick();
		// A manual check of 药店 before the automatic search. A second later the lock has passed,
		// and the next tap unchecks it.
		tap(pharmacies); // before the automatic search
		idle(1000);
		tap(pharmacies);
		// Neither box is checked, so the manual toggle stopped the automatic sequence from ever
		// checking 诊所.
		assertFalse(pharmacies.isChecked() || clinics.isChecked());
		assertTrue(map(root).getOverlays().isEmpty());
	}

	@Test
	public void routeNeedsBothEndsAndSaysWhenNoneIsFound() throws Exception {
		freshServer();
		// nearby: a route before any place was tapped has no end node
		NearbyClinicActivity near = Robolectric.buildActivity(NearbyClinicActivity.class).setup().get();
		BaiduMap nearMap = map(near.getWindow().getDecorView());
		// Waits for both automatic searches, which leave the 20 markers on the map.
		idle(1600);
		// No place has been tapped, so the route has no end. It fails with a toast and leaves the
		// markers untouched.
		near.findViewById(R.id.driveBtn).performClick();
		idle(100);
		assertEquals("未获取到数据，请重试!", ShadowToast.getTextOfLatestToast());
		assertEquals(20, nearMap.getOverlays().size());

		// the hospital map from abroad: the route service finds no route
		System.setProperty("stubs.location", "35.6812,139.7671,東京都千代田区丸の内");
		// These are the extras a navigation page reads: the mode, the target's coordinates and its
		// label, and the current page.
		Intent nav = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class).putExtra("type", 1)
				.putExtra("lat", HOSPITAL.latitude).putExtra("lon", HOSPITAL.longitude).putExtra("pos", "示例医院")
				.putExtra("curpage", -1);
		LocationActivity page = Robolectric.buildActivity(LocationActivity.class, nav).setup().get();
		BaiduMap map = map(page.getWindow().getDecorView());
		idle(100);
		page.findViewById(R.id.driveBtn).performClick();
		idle(100);
		assertEquals("抱歉，未找到结果", ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.walkBtn).performClick();
		idle(100);
		assertEquals("抱歉，未找到结果", ShadowToast.getTextOfLatestToast());
		// The failed route attempts add nothing, so only the target marker remains.
		assertEquals(1, map.getOverlays().size()); // the target marker only
	}

	// ---- helpers ----

	private static List<Marker> markers(BaiduMap map, int icon) {
		// Keeps only the markers whose icon has the given drawable resource id, such as pharmacy
		// or clinic.
		List<Marker> out = new ArrayList<Marker>();
		for (Overlay o : map.getOverlays())
			if (o instanceof Marker && ((Marker) o).getIcon().getResourceId() == icon)
				out.add((Marker) o);
		return out;
	}

	/** A finger tap (down and up), as a user makes it: a view that is not clickable ignores it. */
	private static void tap(View v) {
		// A real down-and-up touch goes through the view's own clickable and enabled checks, which
		// performClick would bypass. This is how the lock is observed.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// Runs any work the tap posted before the caller asserts.
		idle(0);
	}


	private static MainActivity openMain() {
		// The splash screen starts the main screen only after its own asynchronous work, so
		// waitFor polls for the started intent.
		final LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor("the main screen", () -> nextStarted(splash) != null);
		return Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup().get();
	}

	/** The embedded page (under the main screen's pager) that holds the given view id. */
	private static View pageWith(MainActivity main, int id) {
		// The pager's adapter holds its pages in a private listViews field, read through
		// reflection.
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) main.findViewById(R.id.viewpager);
		List<View> pages = org.robolectric.util.ReflectionHelpers.getField(pager.getAdapter(), "listViews");
		for (View p : pages)
			if (p.findViewById(id) != null)
				return p;
		throw new AssertionError("no page with that view");
	}

	private static BaiduMap map(View root) {
		// The screens add the MapView as the first child of the mainlayout holder.
		ViewGroup holder = (ViewGroup) root.findViewById(R.id.mainlayout);
		return ((MapView) holder.getChildAt(0)).getMap();
	}

	private static List<LatLng> routePoints(BaiduMap map) {
		// The first Polyline overlay is taken as the route. If there is none, the test fails.
		for (Overlay o : map.getOverlays())
			if (o instanceof Polyline)
				return ((Polyline) o).getPoints();
		throw new AssertionError("no route on the map");
	}

	private static void clickText(View root, String text) {
		// The view that carries the text may have no listener, so the loop walks up to the first
		// parent that does.
		View v = find(root, text);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due, including
		// delayed searches.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private static void assertLatLng(LatLng want, LatLng got) {
		// Checks each coordinate within 1e-9, since LatLng equality is not relied on.
		assertEquals(want.latitude, got.latitude, 1e-9);
		assertEquals(want.longitude, got.longitude, 1e-9);
	}
}
