/*
 * Covers the messages hub, the conversation list, the contacts tab, group picking and the contact
 * card under Robolectric with StubServer. It reuses openMain, chat, type and count from
 * ChatJobsTest. Pages are reached through the local activity managers of MainActivity and the hub,
 * and driven by clicks, long presses, text input and reflective calls to onRefreshStart. Results
 * are checked in the views, the local tables and the stub Store. Menus are dialogs whose items
 * pick finds by exact text, and lastStarted empties the queue of started intents so a later call
 * sees only new ones.
 */
package com.elbefen.medicalcenter.chat;

import static com.elbefen.medicalcenter.TestSupport.*;
import static com.elbefen.medicalcenter.chat.ChatJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.DetailInfActivity;
import com.elbefen.medicalcenter.activity.MainActivity;
import com.elbefen.medicalcenter.lib.SideBar;
import com.elbefen.stubserver.StubServer;

/** The messages tab (hub, conversation list), the contacts tab, group picking and the contact card. */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndListTest {

	@After
	public void tearDown() {
		StubServer.stop();
	}

	/** Names shown by the contacts list (letters and names, in order). */
	private static List<String> shown(ListView list) {
		// Starting at getHeaderViewsCount leaves out the header rows. A letter row adds its letter
		// and a friend row its name, and an empty list gives an empty result.
		shadowOf(list).populateItems();
		List<String> out = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) out.addAll(texts(list.getChildAt(i)));
		return out;
	}

	/** The activity the given one started last (and forgets the ones before). */
	static Intent lastStarted(Activity from) {
		// Keeps the first intent that getNextStartedActivity hands back and throws the rest away
		// with the empty loop. It returns null when nothing was started, so a call also serves
		// just to drain the queue.
		Intent last = shadowOf(from).getNextStartedActivity();
		while (shadowOf(from).getNextStartedActivity() != null) {
		}
		return last;
	}

	/** Clicks the item with this text in the latest dialog. */
	private static void pick(String item) {
		// Searches the latest dialog's commit_theme_list for a TextView with exactly this text. If
		// none matches, the failure message lists the texts that were there.
		Dialog d = ShadowDialog.getLatestDialog();
		ViewGroup menu = (ViewGroup) d.findViewById(R.id.commit_theme_list);
		for (int k = 0; k < menu.getChildCount(); k++)
			if (menu.getChildAt(k) instanceof TextView && item.equals(((TextView) menu.getChildAt(k)).getText().toString())) {
				menu.getChildAt(k).performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		fail(item + " not in " + texts(menu));
	}

	@Test
	public void hubTabsAndContactsByLetterSearchIndexAndRefresh() {
		freshServer();
		login("13800000001", "123456");
		MainActivity main = openMain();
		MsgMainActivity hub = (MsgMainActivity) main.getLocalActivityManager().getActivity("viewpageactivity01");
		ViewPager pages = (ViewPager) hub.findViewById(R.id.viewager);
		assertEquals(2, pages.getAdapter().getCount());
		// Clicking newmessage moves to page 1, colours its label 0xff2998ed and starts the slide
		// line's animation; mymessage goes back to page 0.
		hub.findViewById(R.id.newmessage).performClick();
		assertEquals(1, pages.getCurrentItem());
		assertEquals(0xff2998ed, ((TextView) hub.findViewById(R.id.newmessage)).getCurrentTextColor());
		assertNotNull(hub.findViewById(R.id.slideline).getAnimation());
		hub.findViewById(R.id.mymessage).performClick();
		assertEquals(0, pages.getCurrentItem());

		ContactsPage contacts = (ContactsPage) hub.getLocalActivityManager().getActivity("viewpageactivity011");
		ListView list = ReflectionHelpers.getField(contacts, "actualListView");
		waitFor("the contacts", () -> list.getAdapter().getCount() == 5);
		// Each letter row comes before its friends, in letter order.
		assertEquals(Arrays.asList("K", "客服中心", "L", "李娜", "W", "王芳"), shown(list));
		// search by first letter, by pinyin heads, by the name
		EditText search = contacts.consearchEt;
		// Search matches a single first letter, the first letter of each character of the name, or
		// the name itself; wx matches no one.
		search.setText("l");
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("L", "李娜"), shown(list));
		search.setText("wf");
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("W", "王芳"), shown(list));
		search.setText("王芳");
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("W", "王芳"), shown(list));
		search.setText("wx");
		ShadowLooper.idleMainLooper();
		assertTrue(shown(list).isEmpty());
		search.setText("1"); // no initial: all are shown, and all are still there after
		ShadowLooper.idleMainLooper();
		assertEquals(3, contacts.adapter.getCount());
		search.setText("");
		ShadowLooper.idleMainLooper();
		assertEquals(3, contacts.adapter.getCount());

		// the side bar jumps to a letter
		SideBar bar = (SideBar) contacts.findViewById(R.id.sideBar);
		bar.layout(0, 0, 24, 280); // 28 letters, 10 px each: W is the 24th
		// A touch at y=235 falls in the 24th 10-px slot, 230 to 240, so the bar shows W and the
		// list selects W's section.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 235, 0));
		assertEquals("W", MainActivity.mDialogText.getText().toString());
		assertEquals(contacts.adapter.getPositionForSection('W'), list.getSelectedItemPosition());
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 235, 0));

		// pull to refresh stores every friend from get_friends
		ApplicationApp.mamsDB.execSQL("delete from MsgUserInf where id!=1");
		StubServer.instance().store().user(1).friends.remove(4L);
		// quarySQL reloads the list from the now nearly empty table, so nothing is shown.
		contacts.quarySQL();
		ShadowLooper.idleMainLooper();
		assertTrue(shown(list).isEmpty());
		// onRefreshStart is called reflectively, in place of the pull gesture.
		ReflectionHelpers.callInstanceMethod(contacts.findViewById(R.id.contactsList), "onRefreshStart");
		waitFor("the refresh", () -> "同步成功".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the friends", () -> shown(list).equals(Arrays.asList("L", "李娜", "W", "王芳")));

		// long press: 发起会话
		lastStarted(main); // drain
		// With 客服中心 gone, position 3 after the two headers is 王芳, whose key with user 1 is
		// ["1","3"].
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
		pick("发起会话");
		Intent chat = lastStarted(main);
		assertEquals(MsgSendPage.class.getName(), chat.getComponent().getClassName());
		assertEquals("[\"1\",\"3\"]", chat.getStringExtra("sendgroup"));

		// failures: no session
		ApplicationApp.securitycode = "";
		ReflectionHelpers.callInstanceMethod(contacts.findViewById(R.id.contactsList), "onRefreshStart");
		waitFor("the failure", () -> "同步失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void conversationListOrdersSyncsDeletesAndMarksRead() {
		freshServer();
		login("13800000001", "123456");
		MainActivity main = openMain();
		MsgMainActivity hub = (MsgMainActivity) main.getLocalActivityManager().getActivity("viewpageactivity01");
		MsgListPage msgs = (MsgListPage) hub.getLocalActivityManager().getActivity("viewpageactivity010");
		// One message goes to user 2 and then one to user 3, each awaited, so [1,3] is the newer
		// conversation.
		type(chat("[\"1\",\"2\"]").pause().stop().destroy().get(), "一");
		waitFor("the first", () -> count("select count(*) from MsgList where sendtype=1") == 1);
		type(chat("[\"1\",\"3\"]").get(), "二");
		waitFor("the second", () -> count("select count(*) from MsgList where sendtype=1") == 2);

		// newest first; unread before read
		waitFor("two rows", () -> groups(msgs).equals(Arrays.asList("[\"1\",\"3\"]", "[\"1\",\"2\"]")));
		// Raising the older conversation's unread count and broadcasting refresh moves it to the
		// top, because unread rows come before read ones. The page then broadcasts the total, 3,
		// with type message.
		ApplicationApp.mamsDB.execSQL("update MsgGroupList set unreadcount=3 where usergroupid='[\"1\",\"2\"]'");
		main.sendBroadcast(new Intent("com.elbefen.medicalcenter.msglistpage").putExtra("action", "refresh"));
		waitFor("unread first", () -> groups(msgs).equals(Arrays.asList("[\"1\",\"2\"]", "[\"1\",\"3\"]")));
		assertEquals("王芳", msgs.listData.get(1).getName());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// reduce((a, b) -> b) keeps the latest of the message-type broadcasts.
		Intent badge = sent.stream().filter(i -> "message".equals(i.getStringExtra("type"))).reduce((a, b) -> b).get();
		assertEquals(3, badge.getIntExtra("unreadcount", -1));

		// long press: view, mark all read, delete (also on the server)
		ListView rows = (ListView) msgs.findViewById(R.id.centercontentlistview);
		lastStarted(main);
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		pick("查看会话");
		assertEquals("[\"1\",\"2\"]", lastStarted(msgs).getStringExtra("sendgroup"));
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		pick("全部标记为已读");
		waitFor("all read", () -> count("select sum(unreadcount) from MsgGroupList") == 0 && msgs.listData.get(0).getUnread() == 0);
		Intent cleared = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "message".equals(i.getStringExtra("type"))).reduce((a, b) -> b).get();
		assertEquals(0, cleared.getIntExtra("unreadcount", -1));
		// Position 1 is the ["1","3"] row. It disappears locally at once and later from the
		// server's chats, whose key holds the ids unquoted, [1,3].
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
		pick("删除会话");
		assertEquals(1, msgs.listData.size());
		assertEquals(0, count("select count(*) from MsgGroupList where usergroupid='[\"1\",\"3\"]'"));
		waitFor("del_chat", () -> !StubServer.instance().store().chats.get(1L).containsKey("[1,3]"));

		// pull: get_chat_list brings back what the server lists
		ApplicationApp.mamsDB.execSQL("delete from MsgGroupList");
		ReflectionHelpers.callInstanceMethod(msgs.findViewById(R.id.msglist), "onRefreshStart");
		waitFor("the sync", () -> "获取会话成功".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the synced row", () -> groups(msgs).equals(Arrays.asList("[\"1\",\"2\"]")));
		MainActivity.logout();
		// After logout the same pull stops with a login prompt.
		ReflectionHelpers.callInstanceMethod(msgs.findViewById(R.id.msglist), "onRefreshStart");
		waitFor("logged out", () -> "请先登录!".equals(ShadowToast.getTextOfLatestToast()));
	}

	private static List<String> groups(MsgListPage page) {
		// Conversation keys in display order, used to check sorting.
		List<String> l = new ArrayList<String>();
		for (com.elbefen.medicalcenter.content.MsgListContent m : page.listData) l.add(m.getSendgroup());
		return l;
	}

	@Test
	public void groupMembersArePickedThenChatted() {
		freshServer();
		login("13800000001", "123456");
		// The picker starts from member list ["1"], user 1 alone.
		AddPersonPage add = Robolectric.buildActivity(AddPersonPage.class, new Intent(RuntimeEnvironment.getApplication(),
				AddPersonPage.class).putExtra("person", "[\"1\"]").putExtra("addpeople", true)).setup().get();
		ViewGroup tiles = (ViewGroup) add.findViewById(R.id.personlayout);
		waitFor("my tile", () -> tiles.getChildCount() == 3); // me, +, -
		add.findViewById(R.id.sendBtn).performClick();
		// Sending with only yourself as a member is refused.
		assertEquals("请添加聊天对象!", ShadowToast.getTextOfLatestToast());

		tiles.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		Intent choose = shadowOf(add).getNextStartedActivityForResult().intent;
		// Tile 1 is the + tile. The chooser gets the current members as [1].
		assertEquals("[1]", choose.getStringExtra("hasperson"));
		FriendListPage friends = Robolectric.buildActivity(FriendListPage.class, choose).setup().get();
		ListView list = (ListView) friends.findViewById(R.id.friendList);
		waitFor("the friends", () -> list.getAdapter().getCount() == 4); // search head + 3
		shadowOf(list).populateItems();
		// Rows 1 to 3, past the search head, select all three friends; right_action2 returns them
		// with result code 17.
		for (int i = 1; i < 4; i++) list.getChildAt(i).findViewById(R.id.friendmainlayout).performClick();
		friends.findViewById(R.id.right_action2).performClick();
		assertEquals(17, shadowOf(friends).getResultCode());
		shadowOf(add).receiveResult(choose, 17, shadowOf(friends).getResultIntent());
		// Three friends added make six tiles: four members, + and -.
		assertEquals(6, tiles.getChildCount());

		tiles.getChildAt(5).performClick(); // "-": delete mode
		// In delete mode the + and - tiles go, leaving the four members.
		waitFor("delete mode", () -> tiles.getChildCount() == 4);
		tiles.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("不能删除自己!", ShadowToast.getTextOfLatestToast());
		View support = tiles.getChildAt(1); // K 客服中心
		assertTrue(texts(support).contains("客服中心"));
		support.performClick();
		ShadowLooper.idleMainLooper();
		// Removing 客服中心 leaves three tiles, so the group sent is users 1, 2 and 3.
		assertEquals(3, tiles.getChildCount());
		add.findViewById(R.id.sendBtn).performClick();
		assertEquals("[\"1\",\"2\",\"3\"]", nextStarted(add).getStringExtra("sendgroup"));
		// Starting the chat also finishes the picker.
		assertTrue(add.isFinishing());
	}

	@Test
	public void contactCardIsRefreshedAndCallsWritesAndChats() {
		freshServer();
		login("13800000001", "123456");
		// Only the server copy of user 2 changes, so the new phone can reach the card and
		// MsgUserInf only through the card's refresh.
		StubServer.instance().store().user(2).telephone = "13912345678";
		StubServer.instance().store().user(2).realname = "单娜"; // 单 reads Shan as a surname
		ApplicationApp.baijiaxing = null; // as after a start: the card asks for the surname table
		int toasts = ShadowToast.shownToastCount();
		DetailInfActivity card = Robolectric.buildActivity(DetailInfActivity.class,
				new Intent().putExtra("id", 2L)).setup().get();
		TextView phone = (TextView) card.findViewById(R.id.phone);
		waitFor("the refresh", () -> "13912345678".equals(phone.getText().toString()));
		assertEquals("lina@example.com", ((TextView) card.findViewById(R.id.email)).getText().toString());
		// The refresh stores the new phone and the letter S for id 2.
		assertEquals(1, count("select count(*) from MsgUserInf where id=2 and phone='13912345678' and letter='S'"));
		assertEquals(toasts, ShadowToast.shownToastCount()); // no error toast

		ApplicationApp.clickTime = 0;
		card.findViewById(R.id.detail_phone).performClick();
		pick("拨打电话");
		Intent call = nextStarted(card);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13912345678", call.getDataString());
		ApplicationApp.clickTime = 0;
		card.findViewById(R.id.detail_phone).performClick();
		pick("发送短信");
		assertEquals("smsto:13912345678", lastStarted(card).getDataString());
		card.findViewById(R.id.detail_email).performClick();
		pick("发送电子邮件");
		// When no app resolves a mailto intent, the card shows a toast and starts nothing. After
		// the package manager is given one, the same pick starts it.
		assertEquals("未找到邮件发送的相关应用", ShadowToast.getTextOfLatestToast());
		Intent mail = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:lina@example.com"));
		android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
		app.activityInfo = new android.content.pm.ActivityInfo();
		app.activityInfo.packageName = "mail.example";
		app.activityInfo.name = "Compose";
		shadowOf(card.getPackageManager()).addResolveInfoForIntent(mail, app);
		card.findViewById(R.id.detail_email).performClick();
		pick("发送电子邮件");
		assertEquals("mailto:lina@example.com", lastStarted(card).getDataString());
		ApplicationApp.clickTime = 0;
		card.findViewById(R.id.send).performClick();
		Intent chat = lastStarted(card);
		assertEquals(MsgSendPage.class.getName(), chat.getComponent().getClassName());
		assertEquals("[\"1\",\"2\"]", chat.getStringExtra("sendgroup"));
	}

	@Test
	public void contactCardCallsTheWorkPhoneFromItsRow() {
		freshServer();
		login("13800000001", "123456");
		ApplicationApp.mamsDB.execSQL("update MsgUserInf set phone='13912345678', workphone='057188886666' where id=2");
		ApplicationApp.securitycode = ""; // no refresh: the card shows the stored contact
		DetailInfActivity card = Robolectric.buildActivity(DetailInfActivity.class,
				new Intent().putExtra("id", 2L)).setup().get();
		ApplicationApp.clickTime = 0;
		card.findViewById(R.id.detail_workphone).performClick();
		pick("拨打电话");
		// The workphone row dials the work number, not the mobile one.
		assertEquals("tel:057188886666", nextStarted(card).getDataString());
	}

	@Test
	public void friendListWithNoChosenPersonShowsEveryContact() {
		freshServer();
		login("13800000001", "123456");
		FriendListPage friends = Robolectric.buildActivity(FriendListPage.class,
				new Intent().putExtra("hasperson", "[]")).setup().get();
		// With an empty hasperson list, user 1 is counted among the rows too.
		waitFor("the friends", () -> friends.adapter.getCount() == 4); // me + 3
	}
}
