/*
 * Robolectric tests that open Login_WebActivity in its web mode against the stub server and check
 * page loading, cookies, link handling, the login form, the error view, the JavaScript bridge and
 * the order payment flow, plus HttpGetHtml against small local HTTP servers. Each test starts
 * logged out with a fresh stub server and stops it afterwards. Most tests build an activity with
 * page(), then call shown() to wait for the loaded HTML and simulate the WebView finishing the
 * page, which makes the activity inject its bridge script. bridge() and runPageScript() then call
 * into that bridge the way page script would.
 */
package com.elbefen.medicalcenter.activity;

import static com.elbefen.medicalcenter.TestSupport.*;
import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.chat.LocationActivity;
import com.elbefen.medicalcenter.content.WebDataContent;
import com.elbefen.medicalcenter.diagnose.DiagnoseMainFragmentActivity;
import com.elbefen.medicalcenter.helper.HttpGetHtml;
import com.elbefen.medicalcenter.wxapi.PayActivity;
import com.elbefen.medicalcenter.zhifubao.ZhiFuBaoPayActivity;
import com.elbefen.stubserver.Store;
import com.elbefen.stubserver.StubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Portal pages in Login_WebActivity's web mode, its JS bridge, and paying an order. */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {

	/**
	 * Base address for every portal page; tests pick out the page they expect by a path fragment
	 * of it, such as "/member.php".
	 */
	private static final String HOST = "http://updates.example";

	/**
	 * Runs before each test: a fresh stub server, selfId -1 and clickTime 0. Cookies are cleared
	 * so no uid or scode from an earlier test can satisfy the cookie assertions.
	 */
	@Before
	public void loggedOut() {
		freshServer();
		ApplicationApp.selfId = -1;
		ApplicationApp.clickTime = 0;
		CookieManager.getInstance().removeAllCookie();
	}

	/**
	 * Stops the stub server after each test, including tests that already stopped it themselves.
	 */
	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** A page as MainActivity.startLogin_WebActivity(ctx, url, -1, title, isInner, "", true) opens it. */
	private static Login_WebActivity page(String url, boolean inner) {
		// The extras mirror the MainActivity call quoted above. setup() runs create, start and
		// resume, so the activity begins loading loadUrl as soon as it is built.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Login_WebActivity.class).putExtra("loadUrl", url)
				.putExtra("curpage", -1).putExtra("title", "页面").putExtra("isInner", inner).putExtra("showType", "")
				.putExtra("isWebActivity", true);
		return Robolectric.buildActivity(Login_WebActivity.class, i).setup().get();
	}

	private static ShadowWebView web(Activity a) {
		// The shadow exposes what the WebView was asked to load, its history, its client and its
		// registered interfaces.
		return Shadows.shadowOf((WebView) a.findViewById(R.id.my_web_view));
	}

	/** Waits for a page whose address contains the given text; then lets the WebView report it loaded. */
	private static String shown(Activity a, String urlPart) {
		final ShadowWebView w = web(a);
		// Polls until loadDataWithBaseURL has been called with a base URL containing urlPart. An
		// earlier load of another page does not satisfy the wait, so after a link the helper waits
		// for the new page.
		waitFor("a page " + urlPart, () -> w.getLastLoadDataWithBaseURL() != null
				&& w.getLastLoadDataWithBaseURL().baseUrl.contains(urlPart));
		String url = w.getLastLoadDataWithBaseURL().baseUrl;
		// Pushing the address into history gives the back button a page to return to.
		// onPageFinished is what makes the activity inject its bridge script (checked after the
		// first shown call in the first test).
		w.pushEntryToHistory(url);
		w.getWebViewClient().onPageFinished((WebView) a.findViewById(R.id.my_web_view), url);
		return w.getLastLoadDataWithBaseURL().data;
	}

	/** Answers with the body when the code is 200, else with the code alone. */
	private static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		// A length of -1 sends headers with no body, so a 405 or 404 answer carries only its
		// status code.
		ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
		if (code == 200) {
			OutputStream o = ex.getResponseBody();
			o.write(body);
			o.close();
		}
		ex.close();
	}

	private static Intent started(Activity a) {
		// getNextStartedActivity removes the intent it returns, so repeated calls walk through the
		// started activities and give null once none are left.
		return Shadows.shadowOf(a).getNextStartedActivity();
	}

	private static Login_WebActivity.JavascriptInterface bridge(Activity a) {
		// "listener" is the name the injected script uses as window.listener.
		return (Login_WebActivity.JavascriptInterface) web(a).getJavascriptInterface("listener");
	}

	/**
	 * Runs the pay part of the script the app injects once a page has loaded, as a WebView would: each
	 * element whose data-mobile is alipay or wxpay starts that payment at once. Returns how many it started.
	 */
	private static int runPageScript(Activity a, String html) {
		// First requires that the injected script really contains the openalipayDialog call, so
		// the loop below mimics something the app injects.
		assertTrue(web(a).getLastLoadedUrl().contains("window.listener.openalipayDialog(allels[i].getAttribute('value'),'wxpay')"));
		int n = 0;
		// Matches every opening tag with data-mobile="alipay" or "wxpay" preceded by whitespace;
		// group 1 is the pay type. For example <a data-mobile="wxpay" value="5"> leads to
		// openalipayDialog("5","wxpay") and a count of 1; a tag without value passes null.
		Matcher tag = Pattern.compile("<[^>]*\\sdata-mobile=\"(alipay|wxpay)\"[^>]*>").matcher(html);
		for (; tag.find(); n++) {
			Matcher value = Pattern.compile("\\svalue=\"([^\"]*)\"").matcher(tag.group());
			bridge(a).openalipayDialog(value.find() ? value.group(1) : null, tag.group(1));
		}
		return n;
	}

	@Test
	public void pageLoadsWithCookiesLinksOpenInPlaceTelDialsAndBackReturns() {
		// Logging in first lets the page request carry uid and scode cookies.
		login("13800000001", "123456");
		Store.User me = StubServer.instance().store().user(1);
		Login_WebActivity a = page(HOST + "/member.php?orgid=1&action=viewaccount", false);
		String data = shown(a, "/member.php");
		// The name and id card number come from the stub user, so the page was fetched as that
		// user.
		assertTrue(data, data.contains("张伟") && data.contains(me.idcard));
		assertEquals(View.VISIBLE, a.findViewById(R.id.my_web_view).getVisibility());
		String cookies = CookieManager.getInstance().getCookie(HOST + "/member.php");
		assertTrue(cookies, cookies.contains("uid=1") && cookies.contains("scode=" + me.scode));
		// the page finished: the bridge script is injected
		assertTrue(web(a).getLastLoadedUrl().startsWith("javascript:(function(){var allels"));

		WebView wv = (WebView) a.findViewById(R.id.my_web_view);
		// For a page that is not inner, an http link is taken over by the client (true) and starts
		// no activity: it loads in this same activity.
		assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(wv, HOST + "/myhosreg.php?orgid=1&status=1"));
		assertNull(started(a));
		data = shown(a, "/myhosreg.php");
		assertTrue(data, data.contains("待付款"));

		// A tel: link becomes an ACTION_VIEW intent carrying the same tel: address.
		web(a).getWebViewClient().shouldOverrideUrlLoading(wv, "tel:4000000000");
		Intent dial = started(a);
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());

		a.findViewById(R.id.headLeft).performClick(); // back to the first page
		assertTrue(web(a).getLastLoadDataWithBaseURL().baseUrl.contains("/member.php"));
		// clickTime is reset between the two back clicks so the second one is not affected by the
		// timing of the first.
		ApplicationApp.clickTime = 0;
		a.findViewById(R.id.headLeft).performClick(); // nothing left: closes
		assertTrue(a.isFinishing());
		// headRight finishes a fresh page directly.
		Login_WebActivity b = page(HOST + "/member.php", false);
		b.findViewById(R.id.headRight).performClick(); // "主页"
		assertTrue(b.isFinishing());
	}

	@Test
	public void loginRedirectShowsFormAndLoggingInShowsThePage() {
		// Without login the server redirects to its login page. The activity then hides weblayout,
		// shows its own login form and broadcasts the selfactivity action with extra "logout".
		final Login_WebActivity a = page(HOST + "/myhosreg.php?orgid=1", false);
		waitFor("the login form", () -> a.findViewById(R.id.weblayout).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.loginlayout).getVisibility());
		List<String> actions = new ArrayList<String>();
		// Each broadcast is recorded as "<intent action> <action extra>" so the logout broadcast
		// can be matched as one string.
		for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			actions.add(i.getAction() + " " + i.getStringExtra("action"));
		assertTrue(actions.toString(), actions.contains("com.elbefen.medicalcenter.selfactivity logout"));

		((EditText) a.findViewById(R.id.username)).setText("13800000001");
		((EditText) a.findViewById(R.id.password)).setText("123456");
		// Submitting the form loads the originally requested page, not the login page, and keeps
		// the activity open.
		a.findViewById(R.id.loginbtn).performClick();
		String data = shown(a, "/myhosreg.php");
		assertTrue(data, data.contains("张伟"));
		assertEquals(View.GONE, a.findViewById(R.id.loginlayout).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.weblayout).getVisibility());
		assertFalse(a.isFinishing());
	}

	@Test
	public void errorViewRetriesAndEmbeddedTabOpensLinksInNewPage() {
		// With the server down the load fails: the progress bar is hidden, the WebView is gone and
		// nothing is passed to loadDataWithBaseURL.
		StubServer.stop();
		final Login_WebActivity a = page(HOST + "/find_pwd.php", false);
		waitFor("the error view", () -> a.findViewById(R.id.webProgressBar).getVisibility() == View.GONE);
		assertEquals(View.GONE, a.findViewById(R.id.my_web_view).getVisibility());
		assertNull(web(a).getLastLoadDataWithBaseURL());
		StubServer.start();
		// Once the server is back, clicking the error layout retries the same address.
		a.findViewById(R.id.errorlayout).performClick();
		assertTrue(shown(a, "/find_pwd.php").contains("找回密码"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.my_web_view).getVisibility());

		// as MainActivity embeds an http_open navbar page
		Login_WebActivity tab = page(HOST + "/find_pwd.php", true);
		shown(tab, "/find_pwd.php");
		assertEquals(View.GONE, tab.findViewById(R.id.webtitle).getVisibility());
		web(tab).getWebViewClient().shouldOverrideUrlLoading((WebView) tab.findViewById(R.id.my_web_view),
				HOST + "/find_pwd.php?action=sendcode&phone=13800000001");
		Intent next = started(tab);
		assertEquals(Login_WebActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isWebActivity", false));
		assertTrue(next.getStringExtra("loadUrl").endsWith("action=sendcode&phone=13800000001"));
		tab.findViewById(R.id.headLeft).performClick(); // an embedded page stays
		assertFalse(tab.isFinishing());
	}

	@Test
	public void bridgeMethodsDoWhatTheySay() {
		Login_WebActivity a = page(HOST + "/find_pwd.php", false);
		shown(a, "/find_pwd.php");
		Login_WebActivity.JavascriptInterface js = bridge(a);
		// from target 17 on, script reaches only the bridge methods marked @JavascriptInterface (no getClass)
		assertTrue(a.getApplicationInfo().targetSdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1);
		// Every window.listener.X call in the injected script must name a bridge method carrying
		// @JavascriptInterface; otherwise the WebView would not expose it at that target.
		for (Matcher called = Pattern.compile("window\\.listener\\.(\\w+)").matcher(web(a).getLastLoadedUrl()); called.find();)
			for (java.lang.reflect.Method m : js.getClass().getMethods())
				if (m.getName().equals(called.group(1)))
					assertNotNull(m.getName(), m.getAnnotation(android.webkit.JavascriptInterface.class));

		js.setTitle("预约挂号");
		// The condition is always true, so this wait passes on its first check before the title is
		// read.
		waitFor("the title", () -> true);
		assertEquals("预约挂号", ((TextView) a.findViewById(R.id.titletext)).getText().toString());

		js.openNavigation();
		Intent nav = started(a);
		assertEquals(LocationActivity.class.getName(), nav.getComponent().getClassName());
		assertEquals(1, nav.getIntExtra("type", 0));
		// The coordinate is compared within 1e-9 because it is a double extra.
		assertEquals(27.712827, nav.getDoubleExtra("lat", 0), 1e-9);

		js.openHttp(HOST + "/hosreg.php?orgid=1", "挂号");
		Intent http = started(a);
		assertEquals(HOST + "/hosreg.php?orgid=1", http.getStringExtra("loadUrl"));
		assertEquals("挂号", http.getStringExtra("title"));

		js.openSmartDiagnose();
		assertEquals(DiagnoseMainFragmentActivity.class.getName(), started(a).getComponent().getClassName());

		// The first argument is the index of the field to fill. The date's month 03 shows as 2
		// because DatePicker months count from 0. Setting month 3, day 5 and confirming writes
		// '2015-04-05' into allels[2], so one is added back.
		js.openDataDialog("2", "2015-03-02");
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2015, d.getDatePicker().getYear());
		assertEquals(2, d.getDatePicker().getMonth());
		d.updateDate(2015, 3, 5);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the date script", () -> web(a).getLastLoadedUrl().contains("allels[2].value='2015-04-05'"));

		js.closePage();
		assertTrue(a.isFinishing());
	}

	@Test
	public void payingAnOrderEndsUnpaidWithFailureMessage() {
		login("13800000001", "123456");
		Store store = StubServer.instance().store();
		Store.Order order = null;
		// Keeps the last order of user 1 whose status is 1; its pay links are expected in the list
		// page.
		for (Store.Order o : store.ordersOf(1))
			if (o.status == 1)
				order = o;
		final Login_WebActivity a = page(HOST + "/myhosreg.php?orgid=1&status=1", false);
		String list = shown(a, "/myhosreg.php");
		// The order list has no data-mobile pay element, so just showing it starts no payment.
		assertEquals(0, runPageScript(a, list)); // opening the order list starts no payment

		// Each pay type is paired with the screen that must be started for it.
		Object[][] ways = { { "alipay", ZhiFuBaoPayActivity.class }, { "wxpay", PayActivity.class } };
		for (Object[] way : ways) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screenClass = (Class<? extends Activity>) way[1];
			// The pay link is built from the order id and pay type and must appear exactly so in
			// the list HTML.
			String link = "/hosreg.php?orgid=1&action=pay&orderid=" + order.id + "&paytype=" + way[0];
			assertTrue(list, list.contains("href=\"" + link + "\""));
			web(a).getWebViewClient().shouldOverrideUrlLoading((WebView) a.findViewById(R.id.my_web_view), HOST + link);
			assertEquals(1, runPageScript(a, shown(a, "paytype=" + way[0]))); // its pay page starts one
			// The pay screen is started asynchronously after openalipayDialog, so the test waits
			// for it. It must use request code 27 and carry the order id as a string in its JSON
			// data.
			waitFor("the pay screen", () -> Shadows.shadowOf(a).peekNextStartedActivityForResult() != null);
			org.robolectric.shadows.ShadowActivity.IntentForResult pay = Shadows.shadowOf(a).getNextStartedActivityForResult();
			assertEquals(screenClass.getName(), pay.intent.getComponent().getClassName());
			assertEquals(27, pay.requestCode);
			assertTrue(pay.intent.getStringExtra("data").contains("\"orderid\":\"" + order.id + "\""));
			// The pay screen built from that intent reports the order as unpaid. Its button
			// finishes it, and its result is handed back to the web page, which shows the failure
			// toast while the order stays at status 1.
			Activity screen = Robolectric.buildActivity(screenClass, pay.intent).setup().get();
			assertTrue(texts(screen.getWindow().getDecorView()).toString().contains("订单未支付"));
			screen.findViewById(R.id.goto_pay_btn).performClick();
			assertTrue(screen.isFinishing());
			Shadows.shadowOf(a).receiveResult(pay.intent, Shadows.shadowOf(screen).getResultCode(),
					Shadows.shadowOf(screen).getResultIntent());
			assertEquals("支付失败,请重试!", ShadowToast.getTextOfLatestToast());
			assertEquals(1, order.status);
		}

		// An unknown order id is refused with a toast. With the server stopped, the request fails
		// with another toast, and neither case starts a pay screen.
		bridge(a).openalipayDialog("99", "alipay");
		waitFor("the refusal", () -> "订单不存在".equals(ShadowToast.getTextOfLatestToast()));
		StubServer.stop();
		bridge(a).openalipayDialog(String.valueOf(order.id), "alipay");
		waitFor("the failure", () -> "获取失败,请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Shadows.shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void httpGetHtmlCookiesAddressesCharsetsAndGetFallback() throws Exception {
		// logged out: no cookies, the redirect is followed and the final address returned as it is
		WebDataContent w = HttpGetHtml.getCookieHtmlData(RuntimeEnvironment.getApplication(), HOST + "/Member.php");
		// Logged out, the redirect is followed and w.url holds the final login address.
		assertEquals(HOST + "/login.php", w.url);
		assertEquals("utf-8", w.encodetype);
		login("13800000001", "123456");
		w = HttpGetHtml.getCookieHtmlData(RuntimeEnvironment.getApplication(), HOST + "/Member.PHP?orgid=1");
		// Logged in, the mixed-case address comes back unchanged.
		assertEquals(HOST + "/Member.PHP?orgid=1", w.url);
		assertTrue(w.data.contains("张伟"));

		// a server of its own: 405 for POST, GBK body declared in the page only; 404 elsewhere
		final List<String> seen = new ArrayList<String>();
		// Port 0 lets the system choose a free port; the real one is read back into base.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			// Records the method, the ELBEFEN header and the Cookie header of each request, in
			// order, for the checks after the server stops.
			seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("ELBEFEN") + " "
					+ ex.getRequestHeaders().getFirst("Cookie"));
			byte[] b = "<meta content=\"text/html; charset=\"gbk\"\">中文".getBytes(Charset.forName("GBK"));
			// /Page answers 405 to POST and 200 to GET; any other path gets 404. The body names
			// gbk only in its meta tag, and the Content-Type header names no charset.
			int code = ex.getRequestURI().getPath().equals("/Page") ? ex.getRequestMethod().equals("POST") ? 405 : 200 : 404;
			reply(ex, code, "text/html", b);
		});
		s.start();
		try {
			String base = "http://127.0.0.1:" + s.getAddress().getPort();
			// The POST is refused, so the data comes from the GET fallback: two requests are
			// recorded, and the page is decoded as gbk from the meta tag.
			w = HttpGetHtml.getCookieHtmlData(RuntimeEnvironment.getApplication(), base + "/Page");
			assertEquals(base + "/Page", w.url); // the GET keeps the address as given
			assertEquals("gbk", w.encodetype);
			assertTrue(w.data, w.data.endsWith("中文"));
			// A 404 answer and a null address both give null.
			assertNull(HttpGetHtml.getCookieHtmlData(RuntimeEnvironment.getApplication(), base + "/none"));
			assertNull(HttpGetHtml.getCookieHtmlData(RuntimeEnvironment.getApplication(), null));
		} finally {
			s.stop(0);
		}
		String scode = StubServer.instance().store().user(1).scode;
		// The first request is the POST with header value Elbefen/1 and the scode cookie; the
		// second is the GET with the uid cookie.
		assertTrue(seen.toString(), seen.get(0).startsWith("POST Elbefen/1 ") && seen.get(0).contains("scode=" + scode));
		assertTrue(seen.toString(), seen.get(1).startsWith("GET Elbefen/1 ") && seen.get(1).contains("uid=1"));
	}

	@Test
	public void httpGetHtmlKeepsAPageWhoseBodyNamesNoCharset() throws Exception {
		// /Get refuses the POST, so its page comes through the GET fallback
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			// /Post answers the POST at once; /Get refuses it, so only its page comes through the
			// GET. Here the charset appears only in the Content-Type header.
			int code = ex.getRequestURI().getPath().equals("/Get") && ex.getRequestMethod().equals("POST") ? 405 : 200;
			byte[] b = "<p>中文</p>".getBytes(Charset.forName("UTF-8"));
			reply(ex, code, "text/html; charset=utf-8", b);
		});
		s.start();
		try {
			// Both paths must yield the same body and utf-8, whichever request produced it.
			for (String path : new String[] { "/Post", "/Get" }) {
				WebDataContent w = HttpGetHtml.getCookieHtmlData(RuntimeEnvironment.getApplication(),
						"http://127.0.0.1:" + s.getAddress().getPort() + path);
				assertNotNull(path, w);
				assertEquals("<p>中文</p>", w.data);
				assertEquals("utf-8", w.encodetype);
			}
		} finally {
			s.stop(0);
		}
	}
}
