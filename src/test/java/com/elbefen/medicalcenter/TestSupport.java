package com.elbefen.medicalcenter;

import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elbefen.medicalcenter.activity.Login_WebActivity;

import com.elbefen.stubserver.StubServer;

/** What the job tests share: the replacement server, waiting on the app's own threads, reading screens. */
public final class TestSupport {
	private TestSupport() {}

	/** Starts the replacement server afresh from its seed data and forgets the app's cached UI config. */
	public static StubServer freshServer() {
		host();
		StubServer.stop();
		StubServer server = StubServer.start();
		new File(ApplicationApp.savePath, "UIData").delete();
		ApplicationApp.toast = null;
		return server;
	}

	/**
	 * Completes Robolectric as the app's host: at SDK 35 an activity started through LocalActivityManager
	 * (the embedded pages of MainActivity and the other ActivityGroups) asks a system service Robolectric
	 * lacks unless the SDK-sandbox activity flag is off, as it is on the phones this app was written for.
	 */
	public static void host() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** Runs the main looper (clock included) until the condition holds, for up to 20 s of real time. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (System.currentTimeMillis() < end) {
				ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
				if (Boolean.TRUE.equals(condition.call())) return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/**
	 * Logs in through the app's own login form (Login_WebActivity in login mode, as
	 * MainActivity.startLogin_WebActivity opens it) and waits until the form closes.
	 */
	public static void login(String account, String password) {
		Intent form = new Intent(RuntimeEnvironment.getApplication(), Login_WebActivity.class)
				.putExtra("loadUrl", "").putExtra("curpage", -1).putExtra("title", "")
				.putExtra("isInner", false).putExtra("showType", "").putExtra("isWebActivity", false);
		final Login_WebActivity activity = Robolectric.buildActivity(Login_WebActivity.class, form).setup().get();
		((EditText) activity.findViewById(R.id.username)).setText(account);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		activity.findViewById(R.id.loginbtn).performClick();
		waitFor("the login to finish", () -> activity.isFinishing());
	}

	/** The activity the given one started last, or null. */
	public static Intent nextStarted(Activity from) {
		return Shadows.shadowOf(from).peekNextStartedActivity();
	}

	/** The first text view under a view (itself included) that shows exactly the text, or null. */
	public static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** How many receivers a screen's own receiver classes hold registered now. */
	public static long receiversOf(Class<?> screen) {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver.getClass().getEnclosingClass() == screen).count();
	}

	/** Every visible text under a view, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}
}
