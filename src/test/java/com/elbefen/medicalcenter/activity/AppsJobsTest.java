/*
 * Robolectric tests that drive the services grid, the tool apps screen, the tab and pager frame
 * activities and the content provider test against the stub server. They check screens, started
 * intents, dialogs, toasts, saved files and logs. Each test starts from freshServer, and the
 * server is stopped after it. The helpers at the end open screens, find views by their text and
 * fake taps, long presses and pull-down gestures. Both tap helpers idle the main looper, so work
 * posted by a click runs before the assertions.
 */
package com.elbefen.medicalcenter.activity;

import static com.elbefen.medicalcenter.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.helper.DownLoadApp;
import com.elbefen.mynciclib.db.ProviderTest;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.stubserver.Json;
import com.elbefen.stubserver.Store;
import com.elbefen.stubserver.StubServer;

/** The services grid, the tool apps, the template frames and the content provider. */
@RunWith(RobolectricTestRunner.class)
public class AppsJobsTest {

	/**
	 * The application and its shadow, used to read and consume the activities the app starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = Shadows.shadowOf(app);

	@After
	public void tearDown() {
		StubServer.stop();
	}

	// ---- the jobs ----

	@Test
	public void servicesTabShowsTheAppsThreeARowAndRunsTheirActions() throws Exception {
		// The test edits store.apps directly; later fetches from the server must return the edited
		// list.
		Store store = freshServer().store();
		final Application_Activity grid = openServicesTab();
		final ListView list = (ListView) grid.findViewById(R.id.mainListView);
		final List<Object> apps = store.apps;
		// Three apps per row, so the row count rounds up: 7 apps give (7 + 2) / 3 = 3 rows, 9 give
		// 3 and 10 give 4.
		waitFor("the app list", () -> list.getAdapter().getCount() == (apps.size() + 2) / 3);
		// The visible texts must be the heading followed by every app name in store order, which
		// grid builds.
		waitFor("the rows", () -> texts(list).equals(grid(apps)));
		// The first child also holds the heading, so the first row's three names sit at indices 1
		// to 3.
		assertEquals(Arrays.asList("预约挂号", "我的预约", "智能导诊"), texts(list.getChildAt(0)).subList(1, 4));
		// each icon is fetched once, kept at savePath + iconurl + iconhash + "1" and shown
		for (Object o : apps)
			waitFor("icon of " + o, () -> iconFile((Map<?, ?>) o).length() > 0);
		// The icon view mamsItemImage2 in the third child must show a decoded bitmap once the
		// icons have arrived.
		waitFor("the icons shown", () -> ((ImageView) list.getChildAt(2).findViewById(R.id.mamsItemImage2))
				.getDrawable() instanceof BitmapDrawable);
		// a tap runs the item's action: 客服电话 dials its number
		drain();
		// Earlier started intents were drained, so getNextStartedActivity below returns the one
		// this tap starts.
		tap(list, "客服电话");
		Intent dial = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
		// pulling the list down fetches it again
		Object first;
		// Edited inside synchronized(store), so the change does not interleave with any other code
		// holding the same lock.
		synchronized (store) {
			// The list goes from eight apps to seven: still three rows, but the last row now has
			// only one filled slot.
			first = store.apps.remove(0);
		}
		// pull fakes a drag on the refresh view; the list must then be fetched again and redrawn.
		pull(grid.findViewById(R.id.uprefresh));
		waitFor("the shorter list", () -> texts(list).equals(grid(apps)));
		// seven, then nine: the slots left empty in the last row show again when filled
		synchronized (store) {
			// Adding the removed app twice makes nine, filling the two slots the last row left
			// empty before.
			store.apps.addAll(Arrays.asList(first, first));
		}
		pull(grid.findViewById(R.id.uprefresh));
		waitFor("the longer list", () -> texts(list).equals(grid(apps)));
	}

	@Test
	public void toolAppsDownloadInstallOpenAndUninstall() throws Exception {
		Store store = freshServer().store();
		// Logging in first gives the app a security code; the installed tool is later opened with
		// it.
		login("13800000001", "123456");
		final AddTools_Activity tools = openToolsWithScreenControlInstalled();
		final ViewGroup flow = (ViewGroup) tools.findViewById(R.id.personlayout);
		assertEquals(Arrays.asList("屏幕控制", "智能控制", "血压记录"), texts(flow));
		// The fetched list is also saved to toollist.inf in the app's files dir; the server-down
		// case in the next test reads it back.
		assertTrue(new File(app.getFilesDir(), "toollist.inf").exists());
		// Each tool icon is saved under realPath followed by the MD5 of its icon URL.
		for (Object o : store.tools)
			waitFor("icon of " + o, () -> new File(DownLoadApp.realPath
					+ DataDispose.getMD5(Json.str(((Map<?, ?>) o).get("icon_url")))).length() > 0);

		// installed: opened with the login extras
		drain();
		tap(flow, "屏幕控制");
		// An installed tool is launched with the user id, the security code of the store's user 1,
		// and the server address and port.
		Intent open = shadowApp.getNextStartedActivity();
		assertEquals("com.elbefen.screencontrol.ScreenControl", open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("id"));
		assertEquals(store.user(1).scode, open.getStringExtra("securitycode"));
		assertEquals(ApplicationApp.ipAdd, open.getStringExtra("ipadd"));
		assertEquals(ApplicationApp.port, open.getIntExtra("port", 0));

		// not installed: offers the download, then hands the package to the installer
		tap(flow, "血压记录");
		// Tapping a tool that is not installed asks first; the dialog's sure button starts the
		// download.
		BaseDialog ask = (BaseDialog) ShadowDialog.getLatestDialog();
		assertEquals("是否下载此工具?", ask.content.getText().toString());
		ask.dialogsure.performClick();
		// The installer starts only after the download finishes, so waitFor keeps running the
		// looper until its intent appears.
		waitFor("the installer", () -> shadowApp.peekNextStartedActivity() != null);
		Intent install = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// Canonical paths are compared, so differences in how realPath and the file URI spell the
		// same location do not matter.
		assertEquals(new File(DownLoadApp.realPath, "bloodpressure.apk").getCanonicalPath(), apk.getCanonicalPath());
		// The saved package must match, byte for byte, what the store serves at that path.
		assertArrayEquals(store.toolFiles.get("/tools/bloodpressure.apk"), Files.readAllBytes(apk.toPath()));
		assertEquals("下载成功！", ShadowToast.getTextOfLatestToast());

		// long press: uninstall mode
		longPress(flow, "智能控制");
		// A long press enters uninstall mode and shows the delete badge. In that mode, a tap on a
		// tool that is not installed only shows a toast. A tap on an installed tool asks the
		// system to delete its package.
		assertEquals(View.VISIBLE, clickable(flow, "智能控制").findViewById(R.id.delItemImagetool).getVisibility());
		tap(flow, "智能控制");
		assertEquals("应用程序未安装", ShadowToast.getTextOfLatestToast());
		tap(flow, "屏幕控制");
		Intent uninstall = shadowApp.getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.elbefen.screencontrol", uninstall.getDataString());
		// back leaves uninstall mode first
		tools.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back while in uninstall mode only leaves the mode; the screen stays open and the badges
		// hide again.
		assertFalse(tools.isFinishing());
		assertEquals(View.GONE, clickable(flow, "智能控制").findViewById(R.id.delItemImagetool).getVisibility());
	}

	@Test
	public void failuresLeaveTheListsAsTheyWere() throws Exception {
		Store store = freshServer().store();
		// Clearing the security code makes the app treat the user as logged out without going
		// through the login form.
		ApplicationApp.securitycode = "";
		ViewGroup flow = (ViewGroup) openToolsWithScreenControlInstalled().findViewById(R.id.personlayout);
		// logged out, an installed tool is not opened
		drain();
		tap(flow, "屏幕控制");
		assertNull(shadowApp.getNextStartedActivity());
		// a package the server cannot deliver reaches no installer
		synchronized (store) {
			// With no package files, the server cannot deliver the download, so a failure toast
			// must appear and no installer may start.
			store.toolFiles.clear();
		}
		tap(flow, "血压记录");
		((BaseDialog) ShadowDialog.getLatestDialog()).dialogsure.performClick();
		waitFor("the failed download", () -> "下载失败，请检查网络！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowApp.getNextStartedActivity());

		// server down: the tools screen shows the list it stored and says the fetch failed
		StubServer.stop();
		// A new tools screen opened with the server down must fall back to the toollist.inf saved
		// when the list was fetched above.
		final ViewGroup again = (ViewGroup) Robolectric.buildActivity(AddTools_Activity.class).setup().get()
				.findViewById(R.id.personlayout);
		assertEquals(Arrays.asList("屏幕控制", "智能控制", "血压记录"), texts(again));
		waitFor("the failure", () -> "获取数据失败！".equals(ShadowToast.getTextOfLatestToast()));
		// Exactly three children: the failed fetch adds nothing to the stored list.
		assertEquals(3, again.getChildCount());
		// and the services grid stays empty without a word
		ShadowToast.reset();
		// Toasts were reset just before, so the final assertNull shows that the grid's failed
		// refresh shows none.
		ApplicationMain_Activity group = Robolectric.buildActivity(ApplicationMain_Activity.class).setup().get();
		final Application_Activity grid = (Application_Activity) group.getLocalActivityManager().getActivity("activity01");
		final View header = grid.findViewById(R.id.uprefresh);
		pull(header);
		// The header shows its refreshing text straight after the pull, then returns to its
		// default text once the failed fetch ends the refresh.
		assertTrue(texts(header).contains("正在刷新..."));
		waitFor("the refresh to end", () -> texts(header).contains("下拉刷新"));
		assertEquals(0, ((ListView) grid.findViewById(R.id.mainListView)).getAdapter().getCount());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/**
	 * The empty shadows let the framework's TabHost run, so switching tabs really starts each
	 * tab's activity.
	 */
	@Test
	@Config(shadows = { RealTabHost.class, RealTabSpec.class })
	public void tabFrameOpensItsPagesByName() throws Exception {
		freshServer();
		TabHostFrameActivity frame = Robolectric.buildActivity(TabHostFrameActivity.class).setup().get();
		ViewGroup head = (ViewGroup) frame.findViewById(R.id.directionhead);
		// Seven tab names in the head; only the content of the current tab is read, which is page
		// 0 at first.
		assertEquals(Arrays.asList("页面0", "页面1", "页面2", "页面3", "页面4", "页面5", "页面6"), texts(head));
		assertEquals(Arrays.asList("页面0"), pageTexts(frame.tabHost));
		find(head, "页面3").performClick();
		assertEquals(3, frame.tabHost.getCurrentTab());
		// Clicking the name at index 3 switches to tab 3, whose embedded activity must be
		// MainActivity4.
		assertTrue(frame.getLocalActivityManager().getCurrentActivity() instanceof MainActivity4);
		assertEquals(Arrays.asList("页面3"), pageTexts(frame.tabHost));
	}

	@Test
	public void pagerFrameOpensItsWebPagesByName() throws Exception {
		freshServer();
		ViewPagerFrameActivity frame = Robolectric.buildActivity(ViewPagerFrameActivity.class).setup().get();
		assertEquals(7, frame.viewPager.getAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			// Each page's activity is registered as viewpageactivity01 followed by its index, and
			// the first child of its content view is the WebView.
			WebActivity page = (WebActivity) frame.getLocalActivityManager().getActivity("viewpageactivity01" + i);
			ViewGroup content = (ViewGroup) page.getWindow().getDecorView().findViewById(android.R.id.content);
			WebView web = (WebView) content.getChildAt(0);
			assertEquals("http://www.sina.com.cn/", Shadows.shadowOf(web).getLastLoadedUrl());
		}
		find(frame.findViewById(R.id.directionhead), "页面2").performClick();
		assertEquals(2, frame.viewPager.getCurrentItem());
		// The last broadcast tells the pages which one was selected, with its index in clickPage.
		Intent selected = shadowApp.getBroadcastIntents().get(shadowApp.getBroadcastIntents().size() - 1);
		assertEquals("com.elbefen.medicalcenter.loadwebpage", selected.getAction());
		assertEquals(2, selected.getIntExtra("clickPage", -1));
	}

	@Test
	public void providerTestInsertsAClientIdAndReadsItBack() throws Exception {
		freshServer();
		ShadowLog.clear();
		// ProviderTest writes its results to the log under the tag testdb; the log was cleared
		// first, so only this run's lines count.
		new ProviderTest(app).test();
		List<String> log = new java.util.ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("testdb"))
			log.add(item.msg);
		assertTrue(log.toString(), log.contains("clientid=qqxladcid"));
		assertTrue(log.toString(), log.contains("insert success! the id is 1"));
	}

	// ---- helpers ----

	/** Robolectric's own TabHost stand-in starts no tab content; these empty shadows run the framework's TabHost. */
	@Implements(TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** The launcher, the main screen it opens, then its 应用 tab, where the services page is embedded. */
	private Application_Activity openServicesTab() {
		// Cleared so the assertNotNull below cannot pass on a value left over from an earlier
		// test.
		ApplicationMain_Activity.context = null;
		Robolectric.buildActivity(LoadingActivity.class).setup();
		waitFor("the main screen to be started", () -> shadowApp.peekNextStartedActivity() != null);
		// The intent the launcher started is consumed here and used to build the main screen.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowApp.getNextStartedActivity()).setup().get();
		tap(main.findViewById(android.R.id.content), "应用");
		assertNotNull(ApplicationMain_Activity.context);
		return (Application_Activity) ((ApplicationMain_Activity) ApplicationMain_Activity.context)
				.getLocalActivityManager().getActivity("activity01");
	}

	/**
	 * The tools screen (nothing in the app opens it) with no stored list, its downloads under the
	 * external files dir (the device's /sdcard), one tool installed; once it has fetched the list.
	 */
	private AddTools_Activity openToolsWithScreenControlInstalled() {
		// realPath must end with a separator, because file names are appended to it directly.
		DownLoadApp.realPath = new File(app.getExternalFilesDir(null), "toolsDownload").getPath() + "/";
		app.deleteFile("toollist.inf");
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.elbefen.screencontrol";
		// Registering the package with the shadow package manager makes the app see this tool as
		// installed.
		Shadows.shadowOf(app.getPackageManager()).installPackage(installed);
		AddTools_Activity tools = Robolectric.buildActivity(AddTools_Activity.class).setup().get();
		final ViewGroup flow = (ViewGroup) tools.findViewById(R.id.personlayout);
		// The screen counts as ready once the fetched list has produced three tool items.
		waitFor("the tool list", () -> flow.getChildCount() == 3);
		return tools;
	}

	/** What the grid shows for the apps: its heading, then the names row by row. */
	private static List<String> grid(List<Object> apps) {
		List<String> out = new java.util.ArrayList<String>();
		out.add("全部应用");
		for (Object o : apps)
			out.add(Json.str(((Map<?, ?>) o).get("name")));
		return out;
	}

	private static File iconFile(Map<?, ?> app) {
		return new File(ApplicationApp.savePath + Json.str(app.get("iconurl")) + Json.str(app.get("iconhash")) + "1");
	}

	/** The texts of the page the tab host shows. */
	private static List<String> pageTexts(TabHost host) {
		return texts(host.getCurrentView());
	}

	private static View clickable(View root, String text) {
		View v = find(root, text);
		assertNotNull(text, v);
		// Climbs from the matched text to the nearest ancestor with a click listener, since the
		// text view itself may have none.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		return v;
	}

	private static void tap(View root, String text) {
		ApplicationApp.clickTime = 0;
		clickable(root, text).performClick();
		// Idling the main looper runs the work the click posted before the caller asserts.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	private static void longPress(View root, String text) {
		clickable(root, text).performLongClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	/** A finger pulling the view's content down and letting go. */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 10, moves to 300 and then to 700, a 690 px drag far beyond the
		// touch slop, and is released at the same point.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 700, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 700, 0));
	}

	/**
	 * Empties the queue of started activities, so the next getNextStartedActivity sees only
	 * intents started afterwards.
	 */
	private void drain() {
		while (shadowApp.getNextStartedActivity() != null) {
		}
	}
}
