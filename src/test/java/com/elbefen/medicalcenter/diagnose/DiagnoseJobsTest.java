/*
 * Walks the smart-triage flow under Robolectric against the stub server: body map, part list,
 * symptoms, yes/no questions, diagnosis, departments and booking. Tests read app state directly
 * from the activities' and fragments' fields, such as viewData, showType, listdata and adapter.
 * Each hand-off is confirmed through the next started intent and its extras, which assertStarted
 * pops and checks. Taps on the body map are given in picture pixels and turned into view
 * coordinates with the image view's private scale field. ApplicationApp.clickTime is reset before
 * every tap or click, so the app's debounce lets it through. Lists and questions served by the
 * stub server arrive asynchronously, so the tests poll for them with waitFor.
 */
package com.elbefen.medicalcenter.diagnose;

import static com.elbefen.medicalcenter.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.LoadingActivity;
import com.elbefen.medicalcenter.activity.Login_WebActivity;
import com.elbefen.medicalcenter.activity.MainActivity;
import com.elbefen.medicalcenter.content.DiagnoseExListContent;
import com.elbefen.stubserver.StubServer;

/**
 * Smart triage: the body map and the part list lead to a part's symptoms, a symptom to the
 * yes/no questions, the diagnosis to its departments and a department to the booking page.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseJobsTest {

	@After
	public void tearDown() {
		// Stops the stub server so the next test's freshServer begins from its initial data.
		StubServer.stop();
	}

	@Test
	public void bodyMapTapOpensTheSymptomsOfThatPart() {
		freshServer();
		DiagnoseMainFragmentActivity triage = openTriageFromMainScreen();
		// The pager's first page is the body map, and it opens on the man's front view.
		DiagnoseImgChooseFragment map = (DiagnoseImgChooseFragment) triage.viewData.get(0);
		assertEquals(DiagnoseImgChooseFragment.MAN_FRONT, map.showType);

		tap(map, 100, 120); // the man's chest
		Intent chest = assertStarted(triage, DiagnoseChooseActivity.class);
		// The part is passed on as clickid, a string id, and showname, which becomes the symptom
		// list's title.
		assertEquals("4", chest.getStringExtra("clickid"));
		assertEquals("胸部", chest.getStringExtra("showname"));
		final DiagnoseChooseActivity symptoms = Robolectric.buildActivity(DiagnoseChooseActivity.class, chest).setup().get();
		// The symptom list fills from the server, so the test waits until it holds two entries.
		waitFor("the chest's symptoms", () -> symptoms.listdata.size() == 2);
		assertEquals(Arrays.asList("胸痛", "咳嗽"), symptoms.listdata);
		assertEquals("胸部", ((TextView) symptoms.findViewById(R.id.titletext)).getText().toString());

		// the head zooms in; its face is a part of its own; the rotate button leads back
		tap(map, 100, 40);
		assertEquals(DiagnoseImgChooseFragment.MAN_HEAD, map.showType);
		// Zooming into the head starts no activity.
		assertNull(nextStarted(triage));
		tap(map, 100, 150);
		Intent face = assertStarted(triage, DiagnoseChooseActivity.class);
		assertEquals("2", face.getStringExtra("clickid"));
		assertEquals("耳眼口鼻", face.getStringExtra("showname"));
		// The rotate button returns from the head view to the front view.
		click(map.rotatebtn);
		assertEquals(DiagnoseImgChooseFragment.MAN_FRONT, map.showType);

		// the woman, turned round: her back and the part below it
		click(map.sexbtn);
		assertEquals(DiagnoseImgChooseFragment.WOMAN_FRONT, map.showType);
		click(map.rotatebtn);
		// The turn is animated, so the view type only changes after a second of looper time.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS); // the half turns
		assertEquals(DiagnoseImgChooseFragment.WOMAN_BACK, map.showType);
		// The same point as the man's chest lands on the woman's back. The woman's parts carry the
		// 101 to 110 ids.
		tap(map, 100, 120);
		Intent back = assertStarted(triage, DiagnoseChooseActivity.class);
		assertEquals("106", back.getStringExtra("clickid"));
		assertEquals("背部", back.getStringExtra("showname"));
		tap(map, 100, 235);
		assertEquals("110", assertStarted(triage, DiagnoseChooseActivity.class).getStringExtra("clickid"));
	}

	@Test
	public void partListExpandsToSymptomsAndASymptomOpensTheQuestions() {
		freshServer();
		DiagnoseMainFragmentActivity triage = Robolectric.buildActivity(DiagnoseMainFragmentActivity.class).setup().get();
		// The second page is the part list. The sex toggle in the title bar shows on this page.
		triage.viewpager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, triage.titlesex.getVisibility());
		final DiagnoseTextChooseFragment page = (DiagnoseTextChooseFragment) triage.viewData.get(1);
		assertEquals(Arrays.asList("头部", "耳眼口鼻", "颈部", "胸部", "腹部", "背部", "上肢", "下肢", "生殖器", "排泄部"),
				groups(page, false));

		triage.titlesex.performClick(); // to the woman's parts
		// After the toggle, the same ten groups carry the woman's ids from 101 to 110.
		assertEquals(Arrays.asList("101", "102", "103", "104", "105", "106", "107", "108", "109", "110"), groups(page, true));

		final ExpandableListView list = page.exlistview;
		// With every group collapsed, flat position 8 is group 8.
		list.performItemClick(null, 8, 8); // 生殖器
		waitFor("the part's symptoms", () -> list.isGroupExpanded(8) && page.adapter.getChildrenCount(8) == 2);
		assertEquals("月经不调", page.adapter.getChild(8, 0));
		assertEquals("尿频尿痛", page.adapter.getChild(8, 1));

		// Once group 8 is open, the child's flat position has to be computed, since it is no
		// longer its group index.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(8, 1)), 1);
		Intent questions = assertStarted(triage, DiagnoseRequestActivity.class);
		assertEquals("尿频尿痛", questions.getStringExtra("title"));
		assertEquals("117", questions.getStringExtra("id"));
	}

	@Test
	public void triageIsRebuiltAfterTheScreenTurns() {
		freshServer();
		DiagnoseMainFragmentActivity triage = Robolectric.buildActivity(DiagnoseMainFragmentActivity.class).setup()
				.recreate().get();
		ShadowLooper.idleMainLooper();
		DiagnoseTextChooseFragment page = (DiagnoseTextChooseFragment) triage.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":1"); // the one the pager shows
		triage.titlesex.performClick(); // the restored part list still switches to the woman's parts
		assertEquals("101", groups(page, true).get(0));
	}

	@Test
	public void questionsLeadToADepartmentWhoseBookingPageClosesTheTriage() {
		freshServer();
		DiagnoseMainFragmentActivity triage = Robolectric.buildActivity(DiagnoseMainFragmentActivity.class).setup().get();
		final DiagnoseChooseActivity symptoms = Robolectric.buildActivity(DiagnoseChooseActivity.class,
				new Intent().putExtra("clickid", "4").putExtra("showname", "胸部")).setup().get();
		waitFor("the chest's symptoms", () -> symptoms.listdata.size() == 2);
		// The first symptom, 胸痛, starts the questions with id 108.
		symptoms.contentview.performItemClick(null, 0, 0);
		Intent ask = assertStarted(symptoms, DiagnoseRequestActivity.class);
		assertEquals("108", ask.getStringExtra("id"));

		final DiagnoseRequestActivity request = Robolectric.buildActivity(DiagnoseRequestActivity.class, ask).setup().get();
		assertEquals("胸痛", ((TextView) request.findViewById(R.id.titletext)).getText().toString());
		final TextView question = (TextView) request.findViewById(R.id.diagnose_type_container);
		// The first question comes from the server, so the test waits for its text.
		waitFor("the first question", () -> "疼痛是否持续超过15分钟？".equals(question.getText().toString()));
		// Answering no moves to the next question on the same screen.
		request.findViewById(R.id.diagnose_cancel).performClick(); // no
		assertEquals("是否伴有咳嗽？", question.getText().toString());
		// Answering yes here reaches a diagnosis, which finishes this screen and starts the
		// department list.
		request.findViewById(R.id.diagnose_ok).performClick(); // yes: a diagnosis
		assertTrue(request.isFinishing());

		DiagnoseKeShiChooseActivity depts = Robolectric.buildActivity(DiagnoseKeShiChooseActivity.class,
				assertStarted(request, DiagnoseKeShiChooseActivity.class)).setup().get();
		assertEquals("可能为呼吸道疾病。", ((TextView) depts.findViewById(R.id.content)).getText().toString());
		// The diagnosis text and its single department come from the result the request screen
		// passed on.
		assertEquals(Arrays.asList("呼吸内科"), depts.listdata);

		depts.contentview.performItemClick(null, 0, 0);
		Intent booking = assertStarted(depts, Login_WebActivity.class);
		// The booking URL ends with the chosen department's id as its category.
		String url = booking.getStringExtra("loadUrl");
		assertEquals("http://updates.example/hosreg.php?orgid=1&action=viewmode&category=13", url);
		assertTrue(booking.getBooleanExtra("isWebActivity", false));
		// Running the looper lets the screens close, and the department list, the symptom list and
		// the triage screen are all expected to finish.
		ShadowLooper.idleMainLooper();
		assertTrue(depts.isFinishing());
		assertTrue(symptoms.isFinishing());
		assertTrue(triage.isFinishing());
		// Category 13 in the URL is the server's id for the department that was chosen.
		assertEquals("呼吸内科", StubServer.instance().store().department(13)); // the page the server shows for it
	}

	@Test
	public void triageRules() {
		freshServer();
		// a tap outside every part opens nothing and keeps the view
		DiagnoseMainFragmentActivity triage = Robolectric.buildActivity(DiagnoseMainFragmentActivity.class).setup().get();
		DiagnoseImgChooseFragment map = (DiagnoseImgChooseFragment) triage.viewData.get(0);
		// Neither point hits a part, so nothing starts and the front view stays.
		tap(map, 5, 5); // beside the body
		tap(map, 100, 300); // between the legs
		assertNull(nextStarted(triage));
		assertEquals(DiagnoseImgChooseFragment.MAN_FRONT, map.showType);

		// the yes branch at the root ends at once in its own diagnosis
		final DiagnoseRequestActivity request = Robolectric.buildActivity(DiagnoseRequestActivity.class,
				new Intent().putExtra("title", "胸痛").putExtra("id", "108")).setup().get();
		final TextView question = (TextView) request.findViewById(R.id.diagnose_type_container);
		waitFor("the first question", () -> question.getText().length() > 0);
		// Yes on the root question needs no further questions and starts the department list at
		// once.
		request.findViewById(R.id.diagnose_ok).performClick();
		Intent leaf = assertStarted(request, DiagnoseKeShiChooseActivity.class);
		DiagnoseKeShiChooseActivity depts = Robolectric.buildActivity(DiagnoseKeShiChooseActivity.class, leaf).setup().get();
		assertEquals("警惕心绞痛或心肌梗死，请立即就医。", ((TextView) depts.findViewById(R.id.content)).getText().toString());
		assertEquals(Arrays.asList("急诊科", "心血管内科"), depts.listdata);
		// listdataId runs parallel to listdata, so the first department has id 15 and the second
		// id 12.
		assertEquals(Arrays.asList("15", "12"), depts.listdataId);

		// a failed reply (an unknown symptom): the screen's message and no question
		final DiagnoseRequestActivity unknown = Robolectric.buildActivity(DiagnoseRequestActivity.class,
				new Intent().putExtra("title", "?").putExtra("id", "999")).setup().get();
		// The progress bar hides when the reply arrives, failure included.
		waitFor("the failure", () -> unknown.findViewById(R.id.diagnoserequestprogressBar).getVisibility() == View.GONE);
		assertEquals("网络连接异常", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) unknown.findViewById(R.id.diagnose_type_container)).getText().toString());
		// With no question loaded, yes starts nothing.
		unknown.findViewById(R.id.diagnose_ok).performClick();
		assertNull(nextStarted(unknown));

		// a department without an id has no booking page
		DiagnoseKeShiChooseActivity noId = Robolectric.buildActivity(DiagnoseKeShiChooseActivity.class,
				new Intent().putExtra("data", "{\"diagnose\":\"请到导诊台咨询。\",\"deptlist\":[[\"导诊台\"]]}")).setup().get();
		noId.contentview.performItemClick(null, 0, 0);
		assertEquals("抱歉，未查询到相应科室！", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(noId));
		// The screen stays open after the toast, so the user can pick another department.
		assertFalse(noId.isFinishing());
	}

	/** The smart-triage cell of the main screen, as a user reaches it after the splash. */
	private static DiagnoseMainFragmentActivity openTriageFromMainScreen() {
		// Resets the debounce before the first click the main screen receives.
		ApplicationApp.clickTime = 0;
		final LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor("the main screen to be started", () -> nextStarted(splash) != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity())
				.setup().get();
		View cell = withText(main.getWindow().getDecorView(), "智能导诊");
		assertNotNull("the main screen offers smart triage", cell);
		while (!cell.hasOnClickListeners())
			cell = (View) cell.getParent();
		cell.performClick();
		Intent open = assertStarted(main, DiagnoseMainFragmentActivity.class);
		return Robolectric.buildActivity(DiagnoseMainFragmentActivity.class, open).setup().get();
	}

	private static View withText(View v, String text) {
		// A depth-first search that returns the first TextView whose text matches exactly, or
		// null.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Presses and releases the body map at a point of its pictures (picture pixels). */
	private static void tap(DiagnoseImgChooseFragment map, int x, int y) {
		ApplicationApp.clickTime = 0; // past the debounce
		// Multiplying by the image view's private scale turns picture pixels into view
		// coordinates. The half-pixel offset aims at the pixel's centre.
		float s = ReflectionHelpers.getField(map.rentiimg, "scale");
		map.rentiimg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * s + 0.5f, y * s + 0.5f, 0));
		map.rentiimg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * s + 0.5f, y * s + 0.5f, 0));
	}

	private static void click(View v) {
		ApplicationApp.clickTime = 0;
		v.performClick();
	}

	private static Intent assertStarted(Activity from, Class<?> what) {
		// Pops the next started intent, so each call checks a new start. Fails if nothing was
		// started or if the class is wrong.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull(what.getSimpleName() + " started", i);
		assertEquals(what.getName(), i.getComponent().getClassName());
		return i;
	}

	private static List<String> groups(DiagnoseTextChooseFragment page, boolean ids) {
		List<String> out = new ArrayList<String>();
		// Lists the adapter's groups, by id or by label.
		for (DiagnoseExListContent g : page.adapter.getTreeNode())
			out.add(ids ? g.getId() : g.getText());
		return out;
	}

	@Test
	public void aClosedSymptomListLeavesNoReceiverBehind() {
		freshServer();
		// receiversOf counts the receivers registered by the given activity class. The closed and
		// destroyed list must leave that count as it was.
		long before = receiversOf(DiagnoseChooseActivity.class);
		var symptoms = Robolectric.buildActivity(DiagnoseChooseActivity.class,
				new Intent().putExtra("clickid", "4").putExtra("showname", "胸部")).setup();
		// Closes through the title bar's back button before the lifecycle is run down.
		symptoms.get().findViewById(R.id.headLeft).performClick(); // the user closes it
		symptoms.pause().stop().destroy();
		assertEquals(before, receiversOf(DiagnoseChooseActivity.class));
	}
}
