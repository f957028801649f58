/*
 * Exercises the main screen reached through the splash activity: configured home cells and
 * services-grid items, the pull-down menu and its results, share, about, logout, the update
 * download, the push service, kick-out on rejected security codes, crash-log upload, and smaller
 * rules such as the back-press exit. Most tests start a fresh stub server and call openMain, which
 * waits for the splash to start MainActivity and empties the started-activity queue, so each later
 * next() returns only what the test's own step started. A menu choice runs in two steps: the menu
 * is built from the intent the main screen started, and its result is handed back with
 * receiveResult. The server is stopped after every test.
 */
package com.elbefen.medicalcenter.activity;

import static com.elbefen.medicalcenter.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.chat.LocationActivity;
import com.elbefen.medicalcenter.chat.MsgMainActivity;
import com.elbefen.medicalcenter.chat.NearbyClinicActivity;
import com.elbefen.medicalcenter.diagnose.DiagnoseMainFragmentActivity;
import com.elbefen.medicalcenter.helper.CheckData;
import com.elbefen.medicalcenter.helper.MyShareDialog;
import com.elbefen.medicalcenter.schedule.DeskClockMainActivity;
import com.elbefen.mynciclib.helper.CrashHandler;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.pushmessage.MessageService;
import com.elbefen.stubserver.Store;
import com.elbefen.stubserver.StubServer;

/** The jobs of the main screen: config actions, pull-down menu, share, about, log out, update, push, kick-out, crash log. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

	/**
	 * The application all screens are built on; broadcasts and started activities are recorded on
	 * its shadow.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the queues of started activities and sent broadcasts that next, peek and the broadcast
	 * checks read.
	 */
	private final ShadowApplication shadowApp = Shadows.shadowOf(app);

	@After
	public void tearDown() {
		StubServer.stop();
	}

	// ---- the jobs ----

	@Test
	public void configActionsOpenTheirScreens() throws Exception {
		// Logged out at first, so cells that require a session are expected to open the login
		// form.
		freshServer();
		MainActivity main = openMain();
		// Page 0 of the main pager is the home page holding the configured cells.
		View home = page(main, 0);
		// logged out: a cell whose action asks for login opens the login form
		assertLoginForm(click(home, "预约挂号"));
		assertEquals(ScanCodeActivity.class.getName(), click(home, "扫一扫").getComponent().getClassName());
		// The hotline cell dials the configured number instead of opening a screen.
		Intent dial = click(home, "客服电话");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
		assertLoginForm(click(home, "个人中心"));
		assertEquals(NearbyClinicActivity.class.getName(), click(home, "附近诊所").getComponent().getClassName());
		assertEquals(DiagnoseMainFragmentActivity.class.getName(), click(home, "智能导诊").getComponent().getClassName());
		assertEquals(PullChooseActivity.class.getName(), click(home, "更多").getComponent().getClassName());
		Intent msg = click(home, "消息");
		assertEquals(MsgMainActivity.class.getName(), msg.getComponent().getClassName());
		// The message screen is built from the intent the cell started and must stay open.
		MsgMainActivity msgScreen = Robolectric.buildActivity(MsgMainActivity.class, msg).setup().get();
		assertFalse(msgScreen.isFinishing());

		// the object form: items as the services grid hands them over
		assertEquals(DeskClockMainActivity.class.getName(), tap(main, "{\"local_input\":\"schedule\",\"http_open\":\"\"}").getComponent().getClassName());
		// A tel item dials the number in its own tel field.
		assertEquals("tel:4000000000", tap(main, "{\"local_input\":\"tel\",\"http_open\":\"\",\"tel\":\"4000000000\"}").getDataString());
		// An alert item starts no screen; it shows a dialog with the item's text.
		assertNull(tap(main, "{\"local_input\":\"alert\",\"http_open\":\"\",\"text\":\"请携带身份证。\"}"));
		assertEquals("请携带身份证。", ((BaseDialog) ShadowDialog.getLatestDialog()).content.getText().toString());
		// An item with http_open opens a web page, taking its title from the name and its showType
		// from show_type.
		Intent mine = tap(main, "{\"name\":\"我的预约\",\"local_input\":\"\",\"http_open\":\"http://updates.example/myhosreg.php?orgid=1\",\"show_type\":\"H_NEWS\"}");
		assertEquals("http://updates.example/myhosreg.php?orgid=1", mine.getStringExtra("loadUrl"));
		assertEquals("H_NEWS", mine.getStringExtra("showType"));
		assertEquals("我的预约", mine.getStringExtra("title"));
		// The message item passes curpage -1.
		assertEquals(-1, tap(main, "{\"local_input\":\"message\",\"http_open\":\"\"}").getIntExtra("curpage", 0));
		Intent nav = tap(main, "{\"local_input\":\"navigation\",\"http_open\":\"\"}");
		assertEquals(LocationActivity.class.getName(), nav.getComponent().getClassName());
		// The navigation item opens the location screen with type 1 and a fixed latitude.
		assertEquals(1, nav.getIntExtra("type", 0));
		assertEquals(27.712827, nav.getDoubleExtra("lat", 0), 1e-9);

		// logged in: the user cell opens the user's page, the booking cell its page
		login("13800000001", "123456");
		// Drops the screens the login started so the next click's intent comes first.
		drain();
		// Once logged in, the user cell opens the user's page instead of the login form.
		assertEquals(SelfActivity.class.getName(), click(home, "个人中心").getComponent().getClassName());
		Intent booking = click(home, "预约挂号");
		assertEquals("http://updates.example/hosreg.php?orgid=1", booking.getStringExtra("loadUrl"));
		// The booking cell now opens its web page, with isWebActivity set.
		assertTrue(booking.getBooleanExtra("isWebActivity", false));
	}

	@Test
	public void pullDownMenuReachesMainScreenHandlers() {
		freshServer();
		MainActivity main = openMain();
		PullChooseActivity menu = openMenu(main);
		// While logged out, the logout entry is labelled as login.
		assertEquals("登    录", ((TextView) menu.findViewById(R.id.chooselogout)).getText().toString());
		// Logged out, this entry opens the login form itself and closes the menu.
		menu.findViewById(R.id.choose_2).performClick();
		assertLoginForm(next());
		assertTrue(menu.isFinishing());

		menu = openMenu(main);
		menu.findViewById(R.id.choose_4).performClick();
		assertEquals(ScanCodeActivity.class.getName(), next().getComponent().getClassName());

		// choose_3 comes back to the main screen as a result and opens the about dialog.
		chooseInMenu(main, R.id.choose_3);
		assertEquals("关于我们", ((BaseDialog) ShadowDialog.getLatestDialog()).dialogtitle.getText().toString());
		// choose_5 makes the main screen open the share dialog.
		chooseInMenu(main, R.id.choose_5);
		assertTrue(ShadowDialog.getLatestDialog() instanceof MyShareDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		login("13800000001", "123456");
		drain();
		menu = openMenu(main);
		// With a session, the same entry is labelled as logout.
		assertEquals("注    销", ((TextView) menu.findViewById(R.id.chooselogout)).getText().toString());
		chooseIn(main, menu, R.id.choose_2);
		// With a session, the entry asks for confirmation instead of acting at once.
		assertEquals("确定要注销吗？", ((BaseDialog) ShadowDialog.getLatestDialog()).content.getText().toString());

		chooseInMenu(main, R.id.choose_6);
		// choose_6 closes the main screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void shareOffersWeChatQqAndSms() {
		freshServer();
		MainActivity main = openMain();
		shareVia(main, R.id.sharebut_weixin);
		// No WeChat client is installed here, so sharing only toasts.
		assertEquals("微信未安装！请安装微信后重试！", ShadowToast.getTextOfLatestToast());
		shareVia(main, R.id.sharebut_QQ);
		assertEquals("QQ未安装！请安装QQ后重试！", ShadowToast.getTextOfLatestToast());
		shareVia(main, R.id.sharebut_msg);
		// The SMS button starts an SMS compose intent whose body holds the client download link.
		Intent sms = next();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("http://app.example/client/"));
		// Starting the SMS share dismisses the share dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aboutShowsHotlineSiteAndVersion() {
		freshServer();
		MainActivity main = openMain();
		chooseInMenu(main, R.id.choose_3);
		// Collects every text shown in the dialog's window, so the check does not depend on the
		// layout.
		List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("关于我们", "400-000-0000",
				"http://www.vendor.example", "Since 20141207 1.0", "示例科技")));
	}

	@Test
	public void logOutClearsTheUsersTracesAfterConfirming() {
		freshServer();
		MainActivity main = openMain();
		login("13800000001", "123456");
		drain();
		// An alarm row is inserted so the test can show that confirmed logout deletes it.
		ApplicationApp.mamsDB.execSQL("insert into alarms(hour,minutes,message) values(8,30,'服药')");
		CookieManager.getInstance().setCookie("http://updates.example/", "uid=1");
		assertEquals(1L, ApplicationApp.preferences.getLong("selfId", -1));
		// Clears earlier broadcasts so only those sent by the logout are checked.
		shadowApp.clearBroadcastIntents();

		chooseInMenu(main, R.id.choose_2);
		BaseDialog ask = (BaseDialog) ShadowDialog.getLatestDialog();
		// Cancelling leaves the session and the alarm rows as they were.
		ask.dialogcancel.performClick();
		assertEquals(1L, ApplicationApp.selfId);
		assertEquals(1, count("alarms"));

		chooseInMenu(main, R.id.choose_2);
		((BaseDialog) ShadowDialog.getLatestDialog()).dialogsure.performClick();
		// Confirming clears the session id, alarms, stored account, code and cookies, and
		// broadcasts refreshes to the user page, web pages and message list.
		assertEquals(-1L, ApplicationApp.selfId);
		assertEquals(0, count("alarms"));
		assertEquals(-1L, ApplicationApp.preferences.getLong("selfId", 0));
		assertEquals("", ApplicationApp.preferences.getString("securitycode", "x"));
		assertEquals("", ApplicationApp.preferences.getString("accountName", "x"));
		assertNull(CookieManager.getInstance().getCookie("http://updates.example/"));
		List<String> told = new ArrayList<String>();
		for (Intent i : shadowApp.getBroadcastIntents())
			told.add(i.getAction() + ":" + i.getStringExtra("action"));
		assertTrue(told.toString(), told.containsAll(java.util.Arrays.asList("com.elbefen.medicalcenter.selfactivity:reload",
				"com.elbefen.medicalcenter.webactivity:refresh", "com.elbefen.medicalcenter.msglistpage:refresh")));
		// A newly opened menu shows the login label again.
		assertEquals("登    录", ((TextView) openMenu(main).findViewById(R.id.chooselogout)).getText().toString());
	}

	@Test
	public void updateCheckOffersTheNewVersionAndInstallsIt() throws Exception {
		// published as the README says: update.json names a package file in the server's data folder
		File data = Files.createTempDirectory("stubserver-data").toFile();
		// The default server data is copied into a temporary folder, which is then given a package
		// file and an update.json that points to it.
		for (File f : new File("stubs/server/data").listFiles())
			Files.copy(f.toPath(), new File(data, f.getName()).toPath());
		byte[] apk = "PK-new-version".getBytes("UTF-8");
		Files.write(new File(data, "medcenter-2.apk").toPath(), apk);
		Files.write(new File(data, "update.json").toPath(),
				"{\"update\":{\"package\":\"medcenter-2.apk\",\"note\":\"新版本：修复了预约问题。\"}}".getBytes("UTF-8"));
		// The server reads this property when it starts; it is cleared at once so later servers
		// use the default folder.
		System.setProperty("stubserver.data", data.getPath());
		Store store = freshServer().store();
		System.clearProperty("stubserver.data");
		final MainActivity main = openMain();
		// The offer arrives asynchronously after start-up, so the test waits until the newest
		// dialog is the update dialog.
		waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof BaseDialog
				&& "软件更新".equals(((BaseDialog) ShadowDialog.getLatestDialog()).dialogtitle.getText().toString()));
		BaseDialog offer = (BaseDialog) ShadowDialog.getLatestDialog();
		assertEquals("新版本：修复了预约问题。", offer.content.getText().toString());
		// Confirming downloads the package and then starts the installer.
		offer.dialogsure.performClick();
		waitFor("the installer", () -> peek() != null);
		Intent install = next();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File file = new File(main.getCacheDir(), "update.apk");
		// The installer points at update.apk in the cache folder, which holds the exact bytes the
		// server offered.
		assertEquals("file://" + file, install.getDataString());
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

		// the user's page asks again: the same hash as the package answers that this is the newest
		store.setUpdate(DataDispose.getPackageMD5(app), "", apk);
		// clickTime is reset before the tap, as the helpers do before each of theirs.
		ApplicationApp.clickTime = 0;
		// Page 5 is the user's page, which has its own update-check button.
		page(main, 5).findViewById(R.id.check_update).performClick();
		// Once the published hash matches the package's own, the check reports the newest version.
		waitFor("the answer", () -> "当前版本已是最新".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void failedUpdateDownloadClosesItsDialogAndSaysSo() {
		// A hash that differs from the package's makes the app offer the update at start.
		freshServer().store().setUpdate("another-version", "新版本", new byte[] { 1 });
		MainActivity main = openMain();
		// A directory at the package's path makes writing the download fail.
		new File(main.getCacheDir(), "update.apk").mkdirs(); // the package cannot be written where it goes
		waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof BaseDialog);
		((BaseDialog) ShadowDialog.getLatestDialog()).dialogsure.performClick();
		// After confirming, the newest dialog is the download progress dialog.
		Dialog download = ShadowDialog.getLatestDialog();
		assertTrue(download.isShowing());
		waitFor("the failure", () -> "更新异常，请您重新下载！".equals(ShadowToast.getTextOfLatestToast()));
		// The failure closes that dialog, toasts, and starts no installer.
		assertFalse(download.isShowing());
		assertNull(peek());
	}

	@Test
	public void configWithoutFooterShowsTheHomePageAlone() throws Exception {
		Store store = freshServer().store();
		JSONObject ui = new JSONObject(store.uiData);
		// Without the "foot" section the pager has one page.
		ui.remove("foot");
		store.uiData = ui.toString();
		MainActivity main = openMain();
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
		// Page 0 is hosted as the local activity viewpageactivity00.
		assertTrue(main.getLocalActivityManager().getActivity("viewpageactivity00") instanceof HomeActivity);
		assertTrue(texts(page(main, 0)).contains("预约挂号"));
	}

	@Test
	public void imageGroupSwipesToItsTextItem() throws Exception {
		Store store = freshServer().store();
		JSONObject ui = new JSONObject(store.uiData);
		// The first group in the home body; entries 7 and 8 each get one more element, a text item
		// and the action tied to it.
		JSONArray group = ui.getJSONObject("body").getJSONArray("datas").getJSONArray(0);
		group.getJSONArray(7).put(new JSONArray("[\"text\",0,0,1,1,\"门诊公告\",\"333333\",\"999999\",0.3]"));
		group.getJSONArray(8).put(new JSONArray("[\"local_input\",\"smartdiagnose\"]"));
		store.uiData = ui.toString();
		// The banner image is found by its URL tag; its parent is the image group's pager.
		View banner1 = page(openMain(), 0).findViewWithTag("http://updates.example/static/ui/banner1.png");
		ViewPager banner = (ViewPager) banner1.getParent();
		// Moving two items ahead brings the appended text item into the pager's views.
		banner.setCurrentItem(banner.getCurrentItem() + 2);
		assertTrue(texts(banner).contains("门诊公告"));
	}

	@Test
	public void pushServiceRegistersListensAndHandsLinesToTheApp() throws Exception {
		Store store = freshServer().store();
		MessageService.boardcastid = "";
		ApplicationApp.boardcastId = "";
		// Only create runs here; the start command below starts the service's work.
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
		// the app binds the service at start (PushManager.startWork); let that bind reach it
		shadowApp.setComponentNameAndServiceForBindService(
				new android.content.ComponentName(app, MessageService.class), service.get().onBind(new Intent()));
		// startWork binds to the service registered above.
		ApplicationApp.pushM.startWork(app);
		// its alarm starts it: it registers and listens
		service.startCommand(0, 1);
		// Registration with the push server ends when a broadcast id is kept.
		waitFor("the broadcast id kept", () -> !ApplicationApp.boardcastId.isEmpty());
		String bcid = ApplicationApp.boardcastId;
		// The server stores the same id under this device's id, and the default preferences keep
		// it.
		assertEquals(bcid, store.devices.get(DataDispose.loadDeviceId(app)));
		assertEquals(bcid, PreferenceManager.getDefaultSharedPreferences(app).getString("boardcastid", ""));
		assertNotNull(ApplicationApp.pushM.aidlService);
		// The listener's start is seen through the pushreload broadcast.
		waitFor("the listener", () -> shadowApp.getBroadcastIntents().stream()
				.anyMatch(i -> "android.intent.action.pushreload".equals(i.getAction())));
		// the key goes to this app alone, from the listener and from a later bind
		ApplicationApp.pushM.aidlService.setApplicationName(app.getPackageName());
		// Keeps only the broadcasts that carry the id: one from the listener and one from the
		// later bind, each addressed to this app's package.
		List<Intent> keys = new ArrayList<Intent>();
		for (Intent i : shadowApp.getBroadcastIntents())
			if (i.hasExtra("boardcastid"))
				keys.add(i);
		assertEquals(2, keys.size());
		for (Intent i : keys)
			assertEquals(app.getPackageName(), i.getPackage());

		// the id goes with the login; a message to this user is pushed and fetched by the app
		login("13800000001", "123456");
		// Login carried the push id to the server.
		assertEquals(bcid, store.user(1).boardcastId);
		// Gives user 2 a known code so the raw socket send below is accepted.
		store.user(2).scode = "s2";
		// The send goes straight to the server port, with its content URL-encoded.
		String reply = ElbefenSocket.mySocket("updates.example", 1235, new JSONArray().put("send").put("2").put("s2")
				.put("[1]").put("").put(URLEncoder.encode("[{\"type\":\"text\",\"content\":\"到了吗\"}]", "UTF-8")).toString(), 10000);
		assertTrue(reply, reply.startsWith("+"));
		// The app stores the pushed message once; count also accepts a where clause after the
		// table name.
		waitFor("the pushed message stored", () -> count("MsgContent where content='到了吗'") == 1);
		assertTrue(store.pushes().get(store.pushes().size() - 1).delivered);
		// The server marks the push delivered and removes user 1 from the message's undelivered
		// set.
		assertFalse(store.messages().get(store.messages().size() - 1).undelivered.contains(1L));
		// The listening thread is read by reflection so the test can check that destroying the
		// service ends it.
		Thread listener = ReflectionHelpers.getField(service.get(), "thread");
		service.destroy();
		waitFor("the listening thread to end", () -> !listener.isAlive());
	}

	@Test
	public void rejectedSecurityCodeKicksTheUserOut() throws Exception {
		Store store = freshServer().store();
		MainActivity main = openMain();
		login("13800000001", "123456");
		drain();
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Gives every source a duration so Robolectric's media players can be prepared and
		// started; each created player is collected.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// the server no longer takes the user's code; the user pulls the message list (消息 tab) to refresh it
		store.user(1).scode = "issued-elsewhere";
		// The message tab is hosted as viewpageactivity01 and its list as viewpageactivity010.
		Activity msgMain = main.getLocalActivityManager().getActivity("viewpageactivity01");
		Activity list = ((MsgMainActivity) msgMain).getLocalActivityManager().getActivity("viewpageactivity010");
		((com.elbefen.medicalcenter.chat.MsgListPage) list).onHeaderRefresh(null);
		// A rejected code starts the kick-out screen with the reason, clears the session and plays
		// the alarm sound.
		waitFor("the kick-out screen", () -> peek() != null && KickOut.class.getName().equals(peek().getComponent().getClassName()));
		Intent kick = next();
		assertEquals("安全码不正确", kick.getStringExtra("kickout_con"));
		assertEquals(-1L, ApplicationApp.selfId);
		waitFor("the alarm sound", () -> players.stream()
				.anyMatch(p -> p.getSourceResId() == R.raw.alarm && p.getState() == ShadowMediaPlayer.State.STARTED));
		KickOut screen = Robolectric.buildActivity(KickOut.class, kick).setup().get();
		assertEquals("您已被迫下线: 安全码不正确\n请重新登录!",
				((TextView) screen.findViewById(R.id.kickout_content)).getText().toString());
		// The screen's button closes it.
		screen.findViewById(R.id.kickout).performClick();
		assertTrue(screen.isFinishing());

		// a kick-out that is the first push after a start, before the start's list fetch, is the only one shown
		login("13800000001", "123456");
		// The start's list fetch must finish before the app is restarted, so the only message
		// thread afterwards is the one the push starts.
		waitFor("the list fetched", () -> !messageThreadRunning());
		drain();
		((ApplicationApp) app).onCreate();
		// A kickout push arrives as a broadcast carrying a JSON array of the type and the reason.
		app.sendBroadcast(new Intent("com.elbefen.medicalcenter.pushmessage").putExtra("data", "[\"kickout\",\"账号已在其他设备登录\"]"));
		waitFor("the pushed kick-out", () -> peek() != null);
		assertEquals("账号已在其他设备登录", next().getStringExtra("kickout_con"));
		waitFor("the push handled", () -> !messageThreadRunning());
		// After the push is handled and the looper is idle, no second kick-out screen has been
		// started.
		ShadowLooper.idleMainLooper();
		assertNull(next());
	}

	private static boolean messageThreadRunning() {
		// A message thread is found by its class-name suffix among all live threads.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("MsgDispose$MessageThread"));
	}

	@Test
	public void crashIsLoggedAndSentAtTheNextStart() throws Exception {
		Store store = freshServer().store();
		// The crash log path and file name come from ApplicationApp; an older log is deleted
		// first.
		File log = new File(ApplicationApp.savePath, ApplicationApp.errfileName);
		log.delete();
		// the app's handler passes the crash on to the one before it; keep that one from ending the test JVM
		Thread.UncaughtExceptionHandler before = ReflectionHelpers.getField(ApplicationApp.mamsCrashHandler, "mDefaultHandler");
		// The earlier handler is swapped for a no-op and restored in the finally block.
		ReflectionHelpers.setField(ApplicationApp.mamsCrashHandler, "mDefaultHandler", (Thread.UncaughtExceptionHandler) (t, e) -> {});
		// Without a server the upload cannot happen, so the log stays on disk.
		StubServer.stop(); // no network: the log stays on disk
		try {
			// The uncaught exception on this thread reaches the app's crash handler.
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("预约列表为空");
			});
			crashing.start();
			crashing.join();
		} finally {
			ReflectionHelpers.setField(ApplicationApp.mamsCrashHandler, "mDefaultHandler", before);
		}
		String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		// The log holds the exception, the end marker and the app's version name.
		assertTrue(written, written.contains("java.lang.IllegalStateException: 预约列表为空") && written.contains("error over")
				&& written.contains("APK versionName:1.0"));

		store = StubServer.start().store();
		// A new handler's init runs the start-up step, which sends the log from the previous run
		// and deletes it.
		CrashHandler next = new CrashHandler();
		next.init(app, ApplicationApp.savePath, ApplicationApp.errfileName);
		// Makes the app's handler the default again for the tests that follow.
		Thread.setDefaultUncaughtExceptionHandler(ApplicationApp.mamsCrashHandler);
		final Store s = store;
		waitFor("the log sent and deleted", () -> !s.crashLogs().isEmpty() && !log.exists());
		Store.CrashLog sent = store.crashLogs().get(0);
		assertEquals("com.elbefen.medicalcenter", sent.pkg);
		// The version is sent as a JSON array of version code and name.
		assertEquals("[\"1\",\"1.0\"]", sent.version);
		assertTrue(sent.log.contains("预约列表为空"));
	}

	// ---- the rules they rest on ----

	@Test
	public void checkReturnKicksOutOnSecurityRepliesAndToastsOthers() {
		freshServer();
		openMain();
		// Each pair maps a reply to the reason the kick-out screen must show.
		String[][] kicks = { { "-安全效验失败", "安全效验失败" }, { "-100", "软件校验失败" }, { "-200x", "用户不存在" },
				{ "-300", "密码不正确" }, { "-400", "安全码不正确" }, { "-500", "安全码过期" } };
		for (String[] k : kicks) {
			// Set before each reply because each kick-out resets it to -1.
			ApplicationApp.selfId = 3;
			assertNull(CheckData.CheckStrReturn(k[0], app));
			assertEquals(k[0], -1L, ApplicationApp.selfId);
			assertEquals(k[1], next().getStringExtra("kickout_con"));
		}
		ApplicationApp.selfId = 3;
		// Other "-" replies only toast their text and keep the session.
		assertNull(CheckData.CheckStrReturn("-账号不存在", app));
		assertEquals("账号不存在", ShadowToast.getTextOfLatestToast());
		// "+" replies come back unchanged; empty, null and unprefixed replies give null.
		assertEquals("+[1]", CheckData.CheckStrReturn("+[1]", app));
		assertNull(CheckData.CheckStrReturn("", app));
		assertNull(CheckData.CheckStrReturn(null, app));
		assertNull(CheckData.CheckStrReturn("600", app));
		assertEquals(3L, ApplicationApp.selfId);
		// None of the non-kick-out replies started a screen.
		assertNull(next());
	}

	@Test
	public void updateCheckAnswersNothingWithoutAHashOrAServer() throws Exception {
		freshServer();
		// An empty answer both when no hash is published and when no server is reachable.
		assertEquals("", CheckData.get_update_version(app)); // no hash published
		StubServer.stop();
		assertEquals("", CheckData.get_update_version(app));
	}

	@Test
	public void secondBackPressExits() {
		freshServer();
		MainActivity main = openMain();
		// The first back press only toasts; the second one finishes the screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	// ---- helpers ----

	/** The launcher, then the main screen it opens; the started-activity list is left empty. */
	private MainActivity openMain() {
		// The splash starts the main screen on its own once it is ready, so its start is awaited.
		final LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor("the main screen to be started", () -> peek() != null);
		// The main screen is built from the exact intent the splash started.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next()).setup().get();
		drain();
		return main;
	}

	private static View page(MainActivity main, int i) {
		ViewPager pages = (ViewPager) main.findViewById(R.id.viewpager);
		// The pager adapter's views are read from its private listViews field.
		List<View> views = ReflectionHelpers.getField(pages.getAdapter(), "listViews");
		return views.get(i);
	}

	/** Taps the cell showing the text and returns the screen it started (or null). */
	private Intent click(View root, String text) {
		View v = find(root, text);
		assertNotNull(text, v);
		// The text may sit in a child view, so the search climbs to the nearest ancestor that has
		// a click listener.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		// Reset before each tap so the previous tap's time has no effect on this one.
		ApplicationApp.clickTime = 0;
		v.performClick();
		return next();
	}

	/** An item of the services grid tapped: MainActivity.click_JSONObject with the item's object and name. */
	private Intent tap(MainActivity main, String item) throws Exception {
		JSONObject jo = new JSONObject(item);
		// Passes the item's name, or an empty string when it has none.
		MainActivity.click_JSONObject(main, jo, jo.optString("name"));
		return next();
	}

	/** Opens the pull-down menu from the header's drop button, as MainActivity starts it (for result). */
	private PullChooseActivity openMenu(MainActivity main) {
		// The drop button is found through the header title text.
		Intent menu = click(main.findViewById(R.id.toplayout), "健康医疗中心");
		assertEquals(PullChooseActivity.class.getName(), menu.getComponent().getClassName());
		// Kept because the menu's result must be returned against the intent that started it.
		lastMenuIntent = menu;
		return Robolectric.buildActivity(PullChooseActivity.class, menu).setup().get();
	}

	/**
	 * The intent of the most recent openMenu call, read by chooseIn.
	 */
	private Intent lastMenuIntent;

	private void chooseInMenu(MainActivity main, int entry) {
		chooseIn(main, openMenu(main), entry);
	}

	/** Taps a menu entry and hands the menu's result to the main screen, as the system does when it closes. */
	private void chooseIn(MainActivity main, PullChooseActivity menu, int entry) {
		menu.findViewById(entry).performClick();
		// Each entry closes the menu before its result is delivered.
		assertTrue(menu.isFinishing());
		// Returns the menu's result code and data to the main screen.
		Shadows.shadowOf(main).receiveResult(lastMenuIntent, Shadows.shadowOf(menu).getResultCode(),
				Shadows.shadowOf(menu).getResultIntent());
	}

	private void shareVia(MainActivity main, int button) {
		// Opens a new share dialog from the menu each time.
		chooseInMenu(main, R.id.choose_5);
		Dialog share = ShadowDialog.getLatestDialog();
		ApplicationApp.clickTime = 0;
		share.findViewById(button).performClick();
	}

	private static void assertLoginForm(Intent i) {
		assertEquals(Login_WebActivity.class.getName(), i.getComponent().getClassName());
		// The form opens in native mode with an empty URL.
		assertFalse(i.getBooleanExtra("isWebActivity", true));
		assertEquals("", i.getStringExtra("loadUrl"));
	}

	private Intent next() {
		// Removes and returns the oldest started intent, or null when none is queued.
		return shadowApp.getNextStartedActivity();
	}

	private Intent peek() {
		// Looks at the oldest started intent without removing it.
		return shadowApp.peekNextStartedActivity();
	}

	private void drain() {
		// Empties the started-activity queue.
		while (next() != null) {
		}
	}

	private static int count(String table) {
		// The argument is appended to the SQL text, so it may carry a where clause.
		android.database.Cursor c = ApplicationApp.db.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void homeBodyKeepsItsHeightWhenMeasuredUnconstrained() {
		freshServer();
		ArrangeLayout body = (ArrangeLayout) ((ViewGroup) page(openMain(), 0).findViewById(R.id.content_ll)).getChildAt(0);
		// as a scrolling parent measures it
		body.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Even when measured with no height limit, as a scrolling parent measures it, the body
		// keeps the height it computed itself.
		assertEquals(body.viewHeight, body.getMeasuredHeight());
	}

	@Test
	public void shareDialogsYesButtonWaitsToBeEnabled() {
		freshServer();
		final List<View> clicked = new ArrayList<View>();
		MyShareDialog dialog = new MyShareDialog(openMain(), v -> clicked.add(v), 1);
		dialog.show();
		// A tap before the button is made clickable reaches no listener.
		touch(dialog.enter);
		assertTrue(clicked.isEmpty());
		dialog.enter.setClickable(true); // as a caller enables it
		touch(dialog.enter);
		assertEquals(1, clicked.size());
	}

	private static void touch(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		// A down and an up at (1,1) make up a tap; idling the looper then runs the click it posts.
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}
}
