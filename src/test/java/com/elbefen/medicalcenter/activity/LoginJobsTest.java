/*
 * Drives the login activity under Robolectric against the stub socket server, checking input
 * checks, server refusals, what a successful login stores, the WeChat and QQ buttons and the
 * forgot-password hand-off. Each test starts logged out because loggedOut resets the static
 * session fields of ApplicationApp and MessageService and empties MsgUserInf; those statics
 * outlive one activity and would otherwise carry an earlier login into the next test. loginForm
 * builds the activity with an empty loadUrl and isWebActivity false, submit types both fields and
 * taps the button, and column reads query results. Server replies arrive on other threads, so
 * outcomes are awaited through waitFor rather than asserted at once.
 */
package com.elbefen.medicalcenter.activity;

import static com.elbefen.medicalcenter.TestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.pushmessage.MessageService;
import com.elbefen.stubserver.Store;
import com.elbefen.stubserver.StubServer;

/** The login form of Login_WebActivity, its WeChat/QQ buttons and the forgot-password link. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	@Before
	public void loggedOut() {
		// Gives the test its own server state before any session field is touched.
		freshServer();
		// -1 is the logged-out id; the tests assert it after every failed login.
		ApplicationApp.selfId = -1;
		ApplicationApp.securitycode = "";
		ApplicationApp.boardcastId = "";
		MessageService.boardcastid = "";
		// Drops profile and friend rows from an earlier login, so the row lists read after this
		// login hold its rows alone.
		ApplicationApp.mamsDB.execSQL("delete from MsgUserInf", new Object[0]);
	}

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/**
	 * setup() runs the activity through create, start and resume, so the form's views and
	 * listeners exist when it is returned.
	 */
	static Login_WebActivity loginForm() {
		Intent form = new Intent(RuntimeEnvironment.getApplication(), Login_WebActivity.class)
				.putExtra("loadUrl", "").putExtra("curpage", -1).putExtra("title", "")
				.putExtra("isInner", false).putExtra("showType", "").putExtra("isWebActivity", false);
		return Robolectric.buildActivity(Login_WebActivity.class, form).setup().get();
	}

	/**
	 * Both fields are set before the click, so the button's handler reads the pair being tested.
	 */
	private static void submit(Login_WebActivity a, String account, String password) {
		((EditText) a.findViewById(R.id.username)).setText(account);
		((EditText) a.findViewById(R.id.password)).setText(password);
		a.findViewById(R.id.loginbtn).performClick();
	}

	/**
	 * Each args entry binds to a ? placeholder in order; the result holds column 0 of every row as
	 * text, and is empty when no row matches.
	 */
	private static List<String> column(String sql, String... args) {
		List<String> out = new ArrayList<String>();
		Cursor c = ApplicationApp.db.rawQuery(sql, args);
		while (c.moveToNext())
			out.add(c.getString(0));
		// The cursor is closed after the last row is read, even when the query returns no rows.
		c.close();
		return out;
	}

	@Test
	public void loginChecksInputThenStoresProfileFriendsPrefsSyncsMessagesAndCloses() throws Exception {
		// a message from 李娜 waits on the server for 张伟
		String scode2 = new JSONArray(ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port,
				"[\"login\",\"13800000002\",\"123456\",\"android\",\"\"]", 30000).substring(1)).getString(1);
		// The login reply is a one-character status followed by a JSON array, so substring(1)
		// strips the status and index 1 of the array holds the session code. With that code, user
		// 2 sends one text item to the recipient list [1], which leaves a message waiting for user
		// 1 before the form opens.
		String sent = ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port, "[\"send\",\"2\",\"" + scode2
				+ "\",\"[1]\",\"{}\",\"[{\\\"type\\\":\\\"text\\\",\\\"content\\\":\\\"hello\\\"}]\"]", 30000);
		// A leading "+" marks an accepted command; the reply is the assertion's message if it
		// fails.
		assertTrue(sent, sent.startsWith("+"));
		final Store store = StubServer.instance().store();

		final Login_WebActivity a = loginForm();
		// An empty account or an empty password gives the same toast.
		submit(a, "", "123456");
		assertEquals("请输入账号或密码!", ShadowToast.getTextOfLatestToast());
		submit(a, "13800000001", "");
		assertEquals("请输入账号或密码!", ShadowToast.getTextOfLatestToast());

		submit(a, "13800000001", "wrong");
		// the server's words stay the last ones: no message of the form's own follows them
		waitFor("the refusal", () -> ShadowToast.showedToast("密码错误"));
		// The pause and the looper idle let any toast queued behind the server's reply appear, so
		// the equality check shows that nothing replaced the refusal.
		Thread.sleep(300);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		// After a refusal the button is enabled again, the form stays open and no user id is set.
		assertTrue(a.findViewById(R.id.loginbtn).isEnabled());
		assertFalse(a.isFinishing());
		assertEquals(-1, ApplicationApp.selfId);

		submit(a, "13800000001", "123456");
		// Finishing the form is the last visible step of a successful login; the checks below read
		// what it stored.
		waitFor("the form to close", () -> a.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		Store.User me = store.user(1);
		assertEquals(1, ApplicationApp.selfId);
		assertEquals(me.scode, ApplicationApp.securitycode);
		assertEquals(1, ApplicationApp.preferences.getLong("selfId", -1));
		assertEquals("13800000001", ApplicationApp.preferences.getString("accountName", ""));
		assertEquals(me.scode, ApplicationApp.preferences.getString("securitycode", ""));
		// The server's id-card value is kept under the preference key selfcardid.
		assertEquals(me.idcard, ApplicationApp.preferences.getString("selfcardid", null));
		// the push id came from the push server and went to the login server
		assertFalse(ApplicationApp.boardcastId.isEmpty());
		// The id given to the login server matches the one the app holds.
		assertEquals(ApplicationApp.boardcastId, me.boardcastId);
		// own row (name, phone, face) and one row per friend, lettered by pinyin
		assertEquals(java.util.Arrays.asList("张伟", "13800000001", me.avatar, "Z"),
				column("select loginname from MsgUserInf where id=1 union all select phone from MsgUserInf where id=1"
						+ " union all select faceurl from MsgUserInf where id=1 union all select letter from MsgUserInf where id=1"));
		// The friends come back as rows with ids 2, 3 and 4, beside user 1's own row.
		assertEquals(java.util.Arrays.asList("2", "3", "4"), column("select id from MsgUserInf where id<>1 order by id"));
		assertEquals(java.util.Arrays.asList("L"), column("select letter from MsgUserInf where id=2"));
		// the message sync fetched the waiting message
		waitFor("the waiting message to be fetched", () -> {
			// The store is read under its own lock because server threads change it while this
			// test waits.
			synchronized (store) {
				return store.messagesTo(1).get(0).undelivered.isEmpty();
			}
		});
	}

	@Test
	public void loginFailsWithoutPushIdOrOnUnknownAccount() {
		final Login_WebActivity a = loginForm();
		submit(a, "13999999999", "123456");
		// An unknown account gets the server's own refusal text as a toast.
		waitFor("the server's message", () -> ShadowToast.showedToast("账号不存在"));
		// offline (no push id to be had, no server): the form stays, with the app's own message
		StubServer.stop();
		// Clearing toasts keeps the wait below from matching the earlier refusal.
		ShadowToast.reset();
		submit(a, "13800000001", "123456");
		waitFor("the error", () -> "登录出错，请检查！".equals(ShadowToast.getTextOfLatestToast()));
		// With no server, the button is enabled again and no user id is set.
		assertTrue(a.findViewById(R.id.loginbtn).isEnabled());
		assertEquals(-1, ApplicationApp.selfId);
	}

	@Test
	public void weChatAndQqButtonsReportClientsNotInstalled() throws Exception {
		Login_WebActivity plain = loginForm();
		// With no device id set, the WeChat button is hidden.
		assertEquals(View.GONE, plain.findViewById(R.id.weixinlogin).getVisibility());

		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Once the telephony shadow reports a device id, a newly built form shows both social
		// buttons.
		Shadows.shadowOf(tm).setDeviceId("867064018259448");
		Login_WebActivity a = loginForm();
		assertEquals(View.VISIBLE, a.findViewById(R.id.weixinlogin).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.qqlogin).getVisibility());
		a.findViewById(R.id.weixinlogin).performClick();
		// Robolectric has no WeChat client installed, so the tap gives the not-installed toast.
		assertEquals("微信客户端未安装，请确认!", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.qqlogin).performClick();
		waitFor("the QQ error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("QQ登录失败"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("QQ客户端未安装"));
		// a completed QQ sign-in goes on to ask for the user's info, which no QQ client here can give
		ShadowToast.reset();
		// Calls the QQ listener directly with a token, openid and expiry, as a finished QQ sign-in
		// would.
		a.qqloginapi.loginListener.onComplete(new JSONObject().put("access_token", "t").put("openid", "o").put("expires_in", "60"));
		waitFor("the user-info error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("QQ登录失败"));
		// Neither QQ failure logs anyone in.
		assertEquals(-1, ApplicationApp.selfId);
	}

	@Test
	public void forgotPasswordOpensFindPwdPageAndClosesForm() {
		Login_WebActivity a = loginForm();
		// The link starts a web-mode Login_WebActivity with its own URL and title, and finishes
		// this form.
		a.findViewById(R.id.forgetpwd).performClick();
		Intent next = nextStarted(a);
		assertEquals(Login_WebActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("http://updates.example/find_pwd.php", next.getStringExtra("loadUrl"));
		assertEquals("密码找回", next.getStringExtra("title"));
		assertTrue(next.getBooleanExtra("isWebActivity", false));
		assertTrue(a.isFinishing());
	}
}
