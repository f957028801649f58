/*
 * Robolectric tests of the launcher screen. With the server running, the launcher must cache the
 * UI config in the UIData file and start MainActivity, whose header, footer and pager are then
 * built from that config. With neither server nor cached file, it must show a failure toast and
 * finish without starting anything. The server is stopped after each test.
 */
package com.elbefen.medicalcenter;

import static com.elbefen.medicalcenter.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.view.View;
import android.support.v4.view.ViewPager;

import com.elbefen.medicalcenter.activity.LoadingActivity;
import com.elbefen.medicalcenter.activity.MainActivity;
import com.elbefen.stubserver.StubServer;

/**
 * The start: the launcher fetches the UI config from the server, then the main screen is built from it.
 * Run alone (see README) it prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@After
	public void tearDown() {
		StubServer.stop();
	}

	@Test
	public void splashFetchesConfigAndOpensMainScreenBuiltFromIt() {
		freshServer();
		File uiData = new File(ApplicationApp.savePath, "UIData");
		final LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor("the main screen to be started", () -> nextStarted(splash) != null);
		// By the time the main screen is started, the fetched config must already be written to
		// UIData.
		assertTrue(uiData.length() > 0);
		Intent next = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		List<String> head = texts(main.get().findViewById(R.id.toplayout));
		List<String> foot = texts(main.get().findViewById(R.id.bottomlayout));
		System.out.println("[start] header: " + head);
		System.out.println("[start] footer: " + foot);
		ViewPager pages = (ViewPager) main.get().findViewById(R.id.viewpager);
		// The pager's adapter keeps its page views in a private field named listViews, read here
		// by reflection to get the open page.
		List<View> pageViews = ReflectionHelpers.getField(pages.getAdapter(), "listViews");
		List<String> page = texts(pageViews.get(pages.getCurrentItem()));
		System.out.println("[start] open page (" + pages.getAdapter().getCount() + " pages): " + page);
		// The pager must hold one page per visible footer text.
		assertEquals(foot.size(), pages.getAdapter().getCount());
		assertTrue(page.toString(), page.contains("预约挂号"));
		assertFalse(head.isEmpty());
		assertTrue(foot.toString(), foot.containsAll(java.util.Arrays.asList("首页", "消息", "我的")));

		// the second start uses the cached config without asking the server
		StubServer.stop();
		final LoadingActivity again = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor("the cached start", () -> nextStarted(again) != null);
	}

	@Test
	public void splashWithoutServerOrCacheShowsFailureAndCloses() {
		freshServer();
		// The server is started only so freshServer clears the cached file and resets state, then
		// stopped, so neither source has the config.
		StubServer.stop();
		final LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor("the splash to close", () -> splash.isFinishing());
		assertEquals("数据获取失败，请重试！", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(splash));
	}
}
