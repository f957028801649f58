/*
 * Drives the chat screens end to end under Robolectric against StubServer. Most tests log a seeded
 * user in and work MsgSendPage and its helper activities through clicks, touches and simulated
 * activity results. Each test then checks both the app's SQLite tables, through count, and the
 * stub server's Store. Tests that switch sides close the open chat, log out and log in as the
 * other user, so the background sync or a push broadcast delivers what the first user sent. The
 * static helpers here are also imported by ContactsAndListTest.
 */
package com.elbefen.medicalcenter.chat;

import static com.elbefen.medicalcenter.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.LoadingActivity;
import com.elbefen.medicalcenter.activity.MainActivity;
import com.elbefen.stubserver.StubServer;
import com.elbefen.stubserver.Store;

/** The chat between two seeded users: sending, delivery (list and push), media, message actions. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	@After
	public void tearDown() {
		// Runs after every test, so a server started by one test never outlives it.
		StubServer.stop();
	}

	/**
	 * Builds the splash screen and waits until it has started its successor. It then builds
	 * MainActivity with that very intent, so the main screen gets whatever extras the splash put
	 * in.
	 */
	public static MainActivity openMain() {
		final LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		waitFor("the main screen", () -> nextStarted(splash) != null);
		return Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup().get();
	}

	/**
	 * Returns the first column of the first row as an int, or 0 when no row comes back. Every
	 * argument is turned into its String.valueOf form because rawQuery binds only strings, so
	 * count(sql, 1) binds "1". The cursor is closed in finally even when getInt throws.
	 */
	static int count(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
		Cursor c = ApplicationApp.db.rawQuery(sql, a);
		try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
	}

	static Store store() {
		return StubServer.instance().store();
	}

	/**
	 * Opens MsgSendPage with a conversation key such as ["1","2"], the JSON list of member ids,
	 * passed as the sendgroup extra. The controller is returned so callers can drive pause, stop
	 * and destroy.
	 */
	static ActivityController<MsgSendPage> chat(String group) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MsgSendPage.class).putExtra("sendgroup", group);
		return Robolectric.buildActivity(MsgSendPage.class, i).setup();
	}

	/**
	 * The click only starts the send, which may finish later, so callers wait on MsgList
	 * afterwards.
	 */
	static void type(MsgSendPage page, String text) {
		((EditText) page.findViewById(R.id.msgcontentEt)).setText(text);
		page.findViewById(R.id.sendBtn).performClick();
	}

	/** A request on the server's line, as another device of the given user would make it. */
	static String request(String json) throws Exception {
		// Opens a new socket to the address and port the app itself uses, writes one JSON array
		// ended by a newline, and returns the first line of the reply. The socket closes with the
		// try block, so each call is one round trip.
		try (Socket s = new Socket(ApplicationApp.ipAdd, ApplicationApp.port)) {
			OutputStream out = s.getOutputStream();
			out.write((json + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	/**
	 * The unread count of the conversation between users 1 and 2 as stored for the given account.
	 * It is 0 while that row does not exist yet, because count returns 0 when no row comes back.
	 */
	static int unread(String account) {
		return count("select unreadcount from MsgGroupList where username=? and usergroupid='[\"1\",\"2\"]'", account);
	}

	@Test
	public void textFromContactsReachesTheOtherUserByListAndPush() throws Exception {
		freshServer();
		login("13800000001", "123456");
		MainActivity main = openMain();
		MsgMainActivity hub = (MsgMainActivity) main.getLocalActivityManager().getActivity("viewpageactivity01");
		ContactsPage contacts = (ContactsPage) hub.getLocalActivityManager().getActivity("viewpageactivity011");
		ListView list = ReflectionHelpers.getField(contacts, "actualListView");
		waitFor("the contacts", () -> list.getAdapter().getCount() == 5); // refresh header, search, 3 friends
		// Positions 0 and 1 are the refresh header and the search row, so position 3 is the second
		// friend, 李娜.
		list.performItemClick(null, 3, 3); // K 客服中心, L 李娜, W 王芳
		Intent open = nextStarted(contacts);
		assertEquals("[\"1\",\"2\"]", open.getStringExtra("sendgroup"));

		// Building the chat from the exact intent the contacts list started shows that the list's
		// extras are enough to open it.
		ActivityController<MsgSendPage> pc = Robolectric.buildActivity(MsgSendPage.class, open).setup();
		MsgSendPage page = pc.get();
		assertTrue(texts(page.findViewById(R.id.msgtitle)).contains("李娜"));
		type(page, "你好，李娜");
		// A successful text send gets sendtype 1 and a failed one sendtype 2, so this waits until
		// the app has recorded the success.
		waitFor("the message to be sent", () -> count("select count(*) from MsgList where sendtype=1") == 1);
		Store.Message sent = store().messagesTo(2).get(0);
		assertEquals(1, sent.from);
		assertTrue(sent.content.contains("你好，李娜"));
		assertEquals(1, count("select count(*) from MsgGroupList where messagetype=1 and usergroupid='[\"1\",\"2\"]'"));
		String scode1 = store().user(1).scode;

		// Closing the chat before switching users keeps it from marking user 2's incoming message
		// as read, which the unread checks below rely on.
		pc.pause().stop().destroy();
		// the other user logs in on this device: the background sync fetches it (get_list, read_list)
		MainActivity.logout();
		login("13800000002", "123456");
		waitFor("the message to arrive", () -> unread("13800000002") == 1);
		assertTrue(store().messagesTo(2).get(0).undelivered.isEmpty());
		// the group key is the same from this side: the smaller id first
		waitFor("user 2's contacts", () -> contacts.adapter.listData.size() == 3
				&& "张伟".equals(contacts.adapter.listData.get(2).getLoginname()));
		// Position 4 is the last of three friends after the two header rows, which the wait above
		// fixed as 张伟. The key opened from user 2's side must therefore equal the one user 1 used.
		list.performItemClick(null, 4, 4);
		assertEquals("[\"1\",\"2\"]", nextStarted(contacts).getStringExtra("sendgroup"));
		waitFor("the notification", () -> shadowOf(ApplicationApp.nm).getAllNotifications().size() == 1);
		Notification note = shadowOf(ApplicationApp.nm).getAllNotifications().get(0);
		assertEquals("你有1条未读消息", String.valueOf(note.tickerText));
		Intent fromNote = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(MsgSendPage.class.getName(), fromNote.getComponent().getClassName());
		assertEquals("[\"1\",\"2\"]", fromNote.getStringExtra("sendgroup"));

		// a second message comes by the push line: the server pushes ["new",mid], the app reads it
		int pushes = store().pushes().size();
		// Sends as user 1, using the session code saved before the logout, to recipient list [2].
		// The message holds one text part whose JSON is escaped twice, because it travels inside a
		// string of the outer array. A reply starting with + is taken as success.
		assertTrue(request("[\"send\",\"1\",\"" + scode1 + "\",\"[2]\",\"{}\","
				+ "\"[{\\\"type\\\":\\\"text\\\",\\\"content\\\":\\\"还在吗\\\",\\\"encode\\\":\\\"\\\"}]\"]").startsWith("+"));
		Store.Push push = store().pushes().get(pushes);
		assertEquals(2, push.uid);
		// The recorded push message is handed to the app as the broadcast it handles for pushes,
		// without a push socket.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.elbefen.medicalcenter.pushmessage").putExtra("data", push.message));
		waitFor("the pushed message", () -> unread("13800000002") == 2);

		// the conversation list shows it with its unread count; opening it from the notification reads it
		MsgListPage msgs = (MsgListPage) hub.getLocalActivityManager().getActivity("viewpageactivity010");
		// Unread 2 is the message that arrived through the sync plus the pushed one.
		waitFor("the list", () -> msgs.listData.size() == 1 && msgs.listData.get(0).getUnread() == 2);
		ListView rows = (ListView) msgs.findViewById(R.id.centercontentlistview);
		// populateItems makes the ListView create its rows, so getChildAt finds them without a
		// real layout pass.
		shadowOf(rows).populateItems();
		List<String> row = texts(rows.getChildAt(0));
		assertTrue(row.toString(), row.containsAll(java.util.Arrays.asList("张伟", "还在吗", "2")));
		MsgSendPage read = Robolectric.buildActivity(MsgSendPage.class, fromNote).setup().get();
		ListView bubbles = (ListView) read.findViewById(R.id.msgsendlist);
		shadowOf(bubbles).populateItems();
		// Two bubbles, in send order with the oldest first.
		assertEquals(2, bubbles.getChildCount());
		assertTrue(texts(bubbles.getChildAt(0)).contains("你好，李娜"));
		assertTrue(texts(bubbles.getChildAt(1)).contains("还在吗"));
		// Opening the chat leaves every MsgList row of user 2 with isread 0.
		assertEquals(0, count("select count(*) from MsgList where username='13800000002' and isread!=0"));
		waitFor("the list to be read", () -> msgs.listData.get(0).getUnread() == 0);
	}

	@Test
	public void pictureVoiceFileAndPlaceAreSentAndTheFileDownloadedByTheOtherSide() throws Exception {
		freshServer();
		// Storage is mounted so the picture, the voice note and the file can be written under its
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		login("13800000001", "123456");
		ActivityController<MsgSendPage> pc = chat("[\"1\",\"2\"]");
		MsgSendPage page = pc.get();
		File dir = Environment.getExternalStorageDirectory();
		File png = new File(dir, "scan.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// picture: the picker, then ImageRotate, then the upload and the send
		page.findViewById(R.id.sendimageBtn).performClick();
		Intent pick = nextStarted(page);
		assertTrue(pick.getBooleanExtra("ischoosePic", false));
		// The picker reports its choice as a path in the data extra.
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("data", png.getPath()));
		Intent rotate = nextStarted(page);
		assertEquals(ImageRotate.class.getName(), rotate.getComponent().getClassName());
		ImageRotate editor = Robolectric.buildActivity(ImageRotate.class, rotate).setup().get();
		editor.findViewById(R.id.imagesend).performClick();
		waitFor("the edited picture", () -> editor.isFinishing());
		// The editor ends with result code 13, and the page is handed that code and the editor's
		// result intent as if the editor had returned.
		assertEquals(13, shadowOf(editor).getResultCode());
		shadowOf(page).receiveResult(rotate, 13, shadowOf(editor).getResultIntent());
		// A picture is stored with type tuya, which kinds() looks for.
		waitFor("the picture to be sent", () -> kinds().contains("tuya"));

		// voice note: hold to talk, release after a second
		View talk = page.findViewById(R.id.sendvoicdBtn);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Pressing makes the page choose a recording path, kept in voicePath. The test writes a
		// small file starting with #!AMR there, so the upload on release has something to send.
		String voice = ReflectionHelpers.getField(page, "voicePath");
		Files.write(new File(voice).toPath(), new byte[] { '#', '!', 'A', 'M', 'R', '\n', 1, 2 });
		// Sleeping 1100 ms makes the hold last more than the one second the step above describes.
		Thread.sleep(1100);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor("the voice note to be sent", () -> kinds().contains("voice"));

		// a file through UploadFile
		File doc = new File(dir, "report.txt");
		Files.write(doc.toPath(), "检查报告".getBytes(StandardCharsets.UTF_8));
		page.findViewById(R.id.sendfileBtn).performClick();
		shadowOf(page).receiveResult(nextStarted(page), Activity.RESULT_OK, new Intent().putExtra("data", doc.getPath()));
		waitFor("the file to be sent", () -> kinds().contains("file"));
		// The file id is the Store key ending in .txt. The download below is saved under that same
		// name.
		String fileId = store().files().keySet().stream().filter(k -> k.endsWith(".txt")).findFirst().get();
		assertEquals("检查报告", new String(store().files().get(fileId), StandardCharsets.UTF_8));

		// my place: LocationActivity type 0
		page.findViewById(R.id.sendpositionBtn).performClick();
		Intent where = nextStarted(page);
		// Type 0 opens the map for the user's own place. possend becomes visible once a fix
		// exists, and clicking it ends the map with code 12.
		assertEquals(0, where.getIntExtra("type", -1));
		LocationActivity map = Robolectric.buildActivity(LocationActivity.class, where).setup().get();
		waitFor("a fix", () -> map.findViewById(R.id.possend).getVisibility() == View.VISIBLE);
		map.findViewById(R.id.possend).performClick();
		assertEquals(12, shadowOf(map).getResultCode());
		shadowOf(page).receiveResult(where, 12, shadowOf(map).getResultIntent());
		waitFor("the place to be sent", () -> kinds().contains("pos"));
		waitFor("all four marked sent", () -> count("select count(*) from MsgList where sendtype in (1,5)") == 4); // 5: a sent file

		// the other side receives all four and downloads the file
		pc.pause().stop().destroy(); // an open chat marks what arrives for it as read
		MainActivity.logout();
		login("13800000002", "123456");
		// All four arrive unread because the chat was closed first.
		waitFor("the four messages", () -> unread("13800000002") == 4);
		MsgSendPage other = chat("[\"1\",\"2\"]").get();
		ListView bubbles = (ListView) other.findViewById(R.id.msgsendlist);
		shadowOf(bubbles).populateItems();
		View get = null;
		// The loop keeps the last bubble with a visible filesend button. Only the file message is
		// expected to show one, so get is set by the end.
		for (int i = 0; i < bubbles.getChildCount(); i++) {
			View b = bubbles.getChildAt(i).findViewById(R.id.filesend);
			if (b != null && b.getVisibility() == View.VISIBLE) get = b;
		}
		get.performClick();
		// The download first asks for confirmation in a dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogsure).performClick();
		File got = new File(ApplicationApp.savePath + "/files/" + fileId);
		// Lengths are compared because the file can exist before it has been fully written.
		waitFor("the download", () -> got.length() == doc.length());
		assertEquals("检查报告", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void failedMessageIsResentCopiedAndDeleted() throws Exception {
		freshServer();
		login("13800000001", "123456");
		String scode = store().user(1).scode;
		MsgSendPage page = chat("[\"1\",\"3\"]").get();
		// Three spaces count as empty, so nothing is sent and a toast asks for content.
		type(page, "   ");
		assertEquals("请输入发送内容!", ShadowToast.getTextOfLatestToast());
		// With the server down, both sends fail and stay as sendtype 2 rows.
		StubServer.stop();
		type(page, "明天复诊");
		waitFor("the send to fail", () -> count("select count(*) from MsgList where sendtype=2") == 1);
		type(page, "带上病历");
		waitFor("the second to fail", () -> count("select count(*) from MsgList where sendtype=2") == 2);
		assertEquals(2, count("select messagetype from MsgGroupList where usergroupid='[\"1\",\"3\"]'")); // 2: 草稿
		// The restarted server's store is given user 1's old session code, so the app's session
		// still works without a new login.
		StubServer.start().store().user(1).scode = scode; // the server is back, the session still valid

		ListView bubbles = (ListView) page.findViewById(R.id.msgsendlist);
		// Bubble 0 is the first failed message. Resending it makes it the only sendtype 1 row and
		// puts exactly one message on the server for user 3.
		choose(bubbles, 0, "重发信息");
		waitFor("the resend", () -> count("select count(*) from MsgList where sendtype=1") == 1);
		assertEquals(1, store().messagesTo(3).size());
		assertTrue(store().messagesTo(3).get(0).content.contains("明天复诊"));

		// The clipboard gets the bare text, not the JSON content.
		choose(bubbles, 0, "复制信息");
		ClipboardManager cm = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("明天复诊", cm.getPrimaryClip().getItemAt(0).getText().toString());

		// Deleting bubble 1, the second failed message, leaves one MsgList row and a messagecount
		// of 1.
		choose(bubbles, 1, "删除信息");
		assertEquals(1, bubbles.getAdapter().getCount());
		assertEquals(1, count("select count(*) from MsgList"));
		assertEquals(1, count("select messagecount from MsgGroupList"));
	}

	/** Long-presses bubble i of the chat and picks an item of its menu. */
	private static void choose(ListView bubbles, int i, String item) {
		// Rows are created first so the long-press target exists. The menu is the latest dialog
		// shown.
		shadowOf(bubbles).populateItems();
		bubbles.getChildAt(i).findViewById(R.id.linearcon).performLongClick();
		ViewGroup menu = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.commit_theme_list);
		for (int k = 0; k < menu.getChildCount(); k++)
			if (menu.getChildAt(k) instanceof TextView && item.equals(((TextView) menu.getChildAt(k)).getText().toString())) {
				menu.getChildAt(k).performClick();
				// Idling the main looper runs the work posted by the click before the caller
				// checks its effects.
				ShadowLooper.idleMainLooper();
				return;
			}
		// Reached only if no TextView in the menu has exactly this text.
		fail(item + " not in the menu");
	}

	/**
	 * Lists the media kinds found in messages stored for user 2 by searching each raw content for
	 * "type":"kind". A kind is added once per matching message, and text messages match none of
	 * the four.
	 */
	private static List<String> kinds() {
		List<String> l = new java.util.ArrayList<String>();
		for (Store.Message m : store().messagesTo(2))
			for (String k : new String[] { "tuya", "voice", "file", "pos" })
				if (m.content.contains("\"type\":\"" + k + "\"")) l.add(k);
		return l;
	}

	@Test
	public void pictureEditorOpenedWithoutExtrasJustCloses() {
		// Without type and path extras the editor is already finishing after setup. destroy then
		// ends the controller's lifecycle.
		ActivityController<ImageRotate> editor = Robolectric.buildActivity(ImageRotate.class).setup();
		assertTrue(editor.get().isFinishing());
		editor.destroy();
	}

	/**
	 * Native graphics mode backs bitmaps with real pixels, so decoding, saving and drawing the
	 * picture do real work.
	 */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void savedPictureStaysDrawableUntilTheEditorCloses() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File png = new File(Environment.getExternalStorageDirectory(), "scan.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ImageRotate.class).putExtra("type", "image").putExtra("path", png.getPath());
		ImageRotate editor = Robolectric.buildActivity(ImageRotate.class, open).setup().get();
		View image = editor.findViewById(R.id.myImage);
		// The test waits for both a drawable and an enabled send button, so the click below is not
		// lost.
		waitFor("the picture", () -> ((android.widget.ImageView) image).getDrawable() != null && editor.findViewById(R.id.imagesend).isEnabled());
		editor.findViewById(R.id.imagesend).performClick();
		waitFor("the save", () -> editor.isFinishing());
		// Idling first runs the main-thread work still pending from the save. The draw below then
		// sees the view as it is after the editor closed, and passes only if its picture can still
		// be drawn.
		ShadowLooper.idleMainLooper();
		image.draw(new android.graphics.Canvas(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))); // the screen redraws as the save dialog goes
	}
}
