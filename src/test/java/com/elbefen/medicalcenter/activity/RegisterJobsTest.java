/*
 * Drives the registration screens against the stub server with Robolectric, starting each test
 * logged out on a fresh server. Each test types into fields, clicks, and then checks toasts, the
 * activity started next and the users and SMS codes the server store holds. The wizard pages must
 * be opened in order, because open builds each page from the intent the previous one started. The
 * wizard test ends by logging in with the account it made. The other tests cover a phone already
 * in use, resending the code and the one-page form.
 */
package com.elbefen.medicalcenter.activity;

import static com.elbefen.medicalcenter.TestSupport.*;
import static org.junit.Assert.*;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.stubserver.Store;
import com.elbefen.stubserver.StubServer;

/** The 4-step registration wizard opened from the login form, and the one-page form. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {

	/**
	 * The stub server's data, read after freshServer so each test sees only the server it just
	 * started.
	 */
	private Store store;

	@Before
	public void loggedOut() {
		freshServer();
		store = StubServer.instance().store();
		// Tests begin logged out; a later login sets this to the user's id, which the wizard test
		// checks at its end.
		ApplicationApp.selfId = -1;
	}

	@After
	public void tearDown() {
		// Stops this test's server; the next test's @Before starts another.
		StubServer.stop();
	}

	/** Opens the activity the given one started last (taking it off the queue of started activities). */
	private static <T extends Activity> T open(Class<T> c, Activity by) {
		// Taking the intent off the queue means a second open for the same page fails here with
		// "nothing started".
		Intent from = Shadows.shadowOf(by).getNextStartedActivity();
		assertNotNull("nothing started", from);
		assertEquals(c.getName(), from.getComponent().getClassName());
		// Building from the started intent hands the new page the extras the previous page put in
		// it.
		return Robolectric.buildActivity(c, from).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void toast(String text) {
		// Used after steps that call the server, whose toast may come later, so the test waits
		// instead of reading the latest toast at once.
		waitFor("toast " + text, () -> ShadowToast.showedToast(text));
	}

	@Test
	public void wizardRegistersNewUserWhoThenLogsIn() {
		Login_WebActivity form = LoginJobsTest.loginForm();
		form.findViewById(R.id.registerid).performClick();
		final RegisterPage1Activity p1 = open(RegisterPage1Activity.class, form);
		Button next1 = (Button) p1.findViewById(R.id.registerbtn);
		type(p1, R.id.telephone, "1390000000");
		assertFalse(next1.isEnabled()); // ten digits are not enough
		// Eleven digits enable the button; the same number is then looked up in the server's SMS
		// log.
		type(p1, R.id.telephone, "13900000009");
		assertTrue(next1.isEnabled());
		next1.performClick();
		// Page 2 opens only after the server has answered, so its code is logged by the time the
		// wait ends.
		waitFor("page 2", () -> nextStarted(p1) != null);
		String code = store.lastSmsCode("13900000009");
		assertNotNull("the server logs the code", code);

		final RegisterPage2Activity p2 = open(RegisterPage2Activity.class, p1);
		Button resend = (Button) p2.findViewById(R.id.reget_auth_code);
		// The resend button starts disabled while its countdown runs.
		assertFalse(resend.isEnabled());
		Button next2 = (Button) p2.findViewById(R.id.registerbtn);
		type(p2, R.id.auth_code, "000");
		assertFalse(next2.isEnabled());
		// A six-digit code sure to differ from the real one: "111111" if the real code is
		// "000000", otherwise "000000".
		type(p2, R.id.auth_code, code.equals("000000") ? "111111" : "000000");
		next2.performClick();
		toast("验证码错误");
		// A wrong code starts no page.
		assertNull(nextStarted(p2));
		type(p2, R.id.auth_code, code);
		next2.performClick();
		waitFor("page 3", () -> nextStarted(p2) != null);

		RegisterPage3Activity p3 = open(RegisterPage3Activity.class, p2);
		p3.findViewById(R.id.registerbtn).performClick();
		// The password checks run before any request, so the toast is already there to read.
		assertEquals("请填写密码", ShadowToast.getTextOfLatestToast());
		type(p3, R.id.password, "secret1");
		type(p3, R.id.repassword, "secret2");
		p3.findViewById(R.id.registerbtn).performClick();
		assertEquals("密码填写不一致，请重新填写", ShadowToast.getTextOfLatestToast());
		type(p3, R.id.repassword, "secret1");
		p3.findViewById(R.id.registerbtn).performClick();

		final RegisterPage4Activity p4 = open(RegisterPage4Activity.class, p3);
		type(p4, R.id.realname, "赵六");
		p4.findViewById(R.id.registerbtn).performClick();
		assertEquals("请填写必要信息", ShadowToast.getTextOfLatestToast());
		type(p4, R.id.selfid, "110101199001011234");
		type(p4, R.id.address, "北京");
		p4.findViewById(R.id.sexdata2).performClick();
		p4.findViewById(R.id.registerbtn).performClick();
		// Page 4 finishing marks the registration as done.
		waitFor("page 4 to close", () -> p4.isFinishing());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// The earlier pages are finished through the main looper, so it is run before they are
		// checked.
		ShadowLooper.idleMainLooper(0, TimeUnit.MILLISECONDS);
		assertTrue(p1.isFinishing() && p2.isFinishing() && p3.isFinishing());

		Store.User u = store.userByAccount("13900000009");
		assertEquals("secret1", u.password);
		assertEquals("赵六", u.realname);
		assertEquals("110101199001011234", u.idcard);
		assertEquals("北京", u.address);
		// Tapping sexdata2 stores gender "2".
		assertEquals("2", u.gender);
		login("13900000009", "secret1");
		assertEquals(u.id, ApplicationApp.selfId);
	}

	@Test
	public void registeredPhoneIsRefusedAndCodeCanBeResent() {
		// Page 1 is built alone here, not through the login form.
		final RegisterPage1Activity p1 = Robolectric.buildActivity(RegisterPage1Activity.class).setup().get();
		type(p1, R.id.telephone, "13800000001");
		p1.findViewById(R.id.registerbtn).performClick();
		toast("该手机号已注册");
		assertNull(nextStarted(p1));
		// No SMS code is sent to a phone that is already registered.
		assertNull(store.lastSmsCode("13800000001"));

		// Page 2 is built without an intent, so the phone it resends to is set here in page 1's
		// static field.
		RegisterPage1Activity.telephonestr = "13900000008";
		final RegisterPage2Activity p2 = Robolectric.buildActivity(RegisterPage2Activity.class).setup().get();
		Button resend = (Button) p2.findViewById(R.id.reget_auth_code);
		assertEquals("60 秒后重发", resend.getText().toString());
		resend.performClick();
		waitFor("the code to be sent", () -> store.lastSmsCode("13900000008") != null);
	}

	@Test
	public void onePageFormChecksFieldsAndRegisters() {
		final RegisterPageActivity a = Robolectric.buildActivity(RegisterPageActivity.class).setup().get();
		type(a, R.id.telephone, "13900000007");
		type(a, R.id.password, "pw1");
		type(a, R.id.repassword, "pw1");
		type(a, R.id.name, "钱七");
		type(a, R.id.selfid, "110101199202021111");
		a.findViewById(R.id.registerbtn).performClick();
		assertEquals("请填写必要信息", ShadowToast.getTextOfLatestToast()); // e-mail missing
		type(a, R.id.email, "q@example.com");
		type(a, R.id.repassword, "pw2");
		a.findViewById(R.id.registerbtn).performClick();
		assertEquals("密码填写不一致，请重新填写", ShadowToast.getTextOfLatestToast());
		type(a, R.id.repassword, "pw1");
		a.findViewById(R.id.registerbtn).performClick();
		toast("注册成功");
		Store.User u = store.userByAccount("13900000007");
		assertEquals("钱七", u.realname);
		assertEquals("q@example.com", u.email);
		// The form stays open after success, so the same filled fields can be sent once more.
		assertFalse(a.isFinishing());
		// the same phone again: the server's message
		a.findViewById(R.id.registerbtn).performClick();
		toast("该手机号已注册");
	}
}
