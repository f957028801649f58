/*
 * Robolectric tests of the user page and the screens it opens, run with native graphics so that
 * bitmaps, JPEG files and QR codes hold real pixels. Most tests follow openMain, then selfTab,
 * then login. They tap entries and follow the intents that get started. click, choose and
 * lastStarted empty the application's queue of started activities, so each one returns only what
 * its own step started. Results from outside screens are handed back by answer, which looks up the
 * request code the app used. The scanner's controller is kept in a field, so openScanner and
 * tearDown can close it before the next scanner or test.
 */
package com.elbefen.medicalcenter.activity;

import static com.elbefen.medicalcenter.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.graphics.*;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.chat.MsgSendPage;
import com.elbefen.medicalcenter.helper.DES3;
import com.elbefen.medicalcenter.qrcamera.CameraManager;
import com.elbefen.mynciclib.fileexplorer.FileExplorerTabActivity;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.stubserver.StubServer;
import com.google.zxing.*;
import com.google.zxing.common.*;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * The jobs of the user page, with real pixels (native graphics). The test plays the outside parts: a
 * surface on a bitmap, the camera app and the system crop (answering the results asked for), the media provider,
 * and frames for Robolectric's camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UserPageJobsTest.ShadowDrawnSurfaceView.class)
public class UserPageJobsTest {

	/**
	 * Controller of the scanner opened last; it stays null in tests that never open one.
	 */
	private ActivityController<ScanCodeActivity> scanner;

	@After
	public void tearDown() {
		if (scanner != null)
			scanner.pause().stop().destroy(); // its camera and decoding thread go
		StubServer.stop();
	}

	// ---- the jobs ----

	@Test
	public void userTabShowsProfileAndOrderCountsAndOpensEachEntry() throws Exception {
		freshServer();
		MainActivity main = openMain();
		SelfActivity self = selfTab(main);
		// logged out: the login button row shows and the entries open the login form
		assertEquals(View.VISIBLE, self.findViewById(R.id.my_selflinearlayout3).getVisibility());
		assertEquals(View.GONE, self.findViewById(R.id.logout).getVisibility());
		for (int id : new int[] { R.id.my_self_unloginbtn, R.id.selflayout, R.id.sfunction1, R.id.menu_button_4, R.id.my_selfimg })
			assertEquals("", click(self, id).getStringExtra("loadUrl"));

		login("13800000001", "123456");
		// The order counts arrive after a server request, so the test waits for the first badge.
		waitFor("the order counts", () -> self.findViewById(R.id.unreadText1).getVisibility() == View.VISIBLE);
		assertEquals("张伟", text(self, R.id.my_self_selfname));
		assertEquals("手机号码:13800000001", text(self, R.id.my_self_phonenum));
		// Eighteen digits keep the first ten and the last four, and the four in between become
		// "****": 1101011980 + **** + 1234.
		assertEquals("身份证号:1101011980****1234", text(self, R.id.my_self_idcard));
		assertEquals(R.drawable.male, shadowOf(((ImageView) self.findViewById(R.id.my_self_sexview)).getDrawable()).getCreatedFromResId());
		// seeded orders of user 1: one each 待支付, 待就诊, 已就诊
		assertEquals("1", text(self, R.id.unreadText1));
		assertEquals("1", text(self, R.id.unreadText2));
		assertEquals("1", text(self, R.id.unreadText3));
		// A status with no orders hides its badge.
		assertEquals(View.GONE, self.findViewById(R.id.unreadText4).getVisibility());
		assertEquals(View.GONE, self.findViewById(R.id.unreadText5).getVisibility());
		// The bottom bar shows the total, 1 + 1 + 1 = 3.
		assertTrue(texts(main.findViewById(R.id.bottomlayout)).contains("3"));

		// Base of every loadUrl below; every page URL carries orgid=1.
		String h = "http://updates.example/";
		assertEquals(h + "member.php?orgid=1&action=viewaccount", click(self, R.id.selflayout).getStringExtra("loadUrl"));
		int[] status = { R.id.sfunction1, R.id.sfunction2, R.id.sfunction3, R.id.sfunction4, R.id.sfunction5 };
		// The five status entries map in order to status=1 through status=5.
		for (int i = 0; i < status.length; i++)
			assertEquals(h + "myhosreg.php?orgid=1&status=" + (i + 1), click(self, status[i]).getStringExtra("loadUrl"));
		assertEquals(h + "myhosreg.php?orgid=1", click(self, R.id.menu_button_1).getStringExtra("loadUrl"));
		assertEquals(h + "patient.php?action=list&orgid=1", click(self, R.id.menu_button_2).getStringExtra("loadUrl"));
		assertEquals(h + "attention.php?orgid=1", click(self, R.id.menu_button_3).getStringExtra("loadUrl"));
		assertEquals(h + "message.php?orgid=1", click(self, R.id.menu_button_5).getStringExtra("loadUrl"));
		assertEquals(ShowQRCodeActivity.class.getName(), click(self, R.id.menu_button_4).getComponent().getClassName());
		assertEquals(ScanCodeActivity.class.getName(), click(self, R.id.menu_button_6).getComponent().getClassName());
		// The call entry starts a tel: intent, not a page.
		assertEquals("tel:0000000000", click(self, R.id.call_me).getDataString());
	}

	@Test
	public void changeAvatarWithTheCameraOnMyPage() throws Exception {
		freshServer();
		MainActivity main = openMain();
		SelfActivity self = selfTab(main);
		login("13800000001", "123456");
		String oldFace = ApplicationApp.selfFace;
		// Registers MediaScanner under the media authority, so the camera's output uri resolves to
		// a file.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);

		click(self, R.id.my_selfimg);
		Intent capture = choose("拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the camera app writes its photo where it was asked to (the media provider's uri of the app's file)
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test writes the photo through the content resolver, which sends it into
		// MediaScanner.openFile and on to the app's file.
		OutputStream photoOut = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out);
		photo(480, 360).compress(Bitmap.CompressFormat.JPEG, 90, photoOut);
		photoOut.close();
		// RESULT_OK with no data, as from a camera app that wrote to EXTRA_OUTPUT.
		answer(self, capture, Activity.RESULT_OK, null);

		String face = rotateCropAndUpload(self);
		assertNotEquals(oldFace, face);
		String url = "http://updates.example" + face;
		// The face URL is the server base plus the path the upload returned.
		waitFor("the new face on my page", () -> ApplicationApp.memoryCache.get(url) != null);
		// The disk cache names a file after the MD5 of its URL with "1" appended.
		assertTrue(new File(ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getMD5(url) + "1").exists());
		assertNotNull(((ImageView) self.findViewById(R.id.my_selfimg)).getDrawable());
	}

	@Test
	public void changeAvatarFromThePictureFilesOnMyOwnContactCard() throws Exception {
		freshServer();
		openMain();
		login("13800000001", "123456");
		// DCIM sits on the external storage that openMain marked as mounted.
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		writeJpeg(new File(dcim, "me.jpg"), photo(300, 400));

		// as the chat screen opens it when I tap my own face
		Intent card = new Intent(RuntimeEnvironment.getApplication(), DetailInfActivity.class).putExtra("id", 1L);
		DetailInfActivity detail = Robolectric.buildActivity(DetailInfActivity.class, card).setup().get();
		click(detail, R.id.user_face);
		Intent pick = choose("从相册选择");
		assertEquals(FileExplorerTabActivity.class.getName(), pick.getComponent().getClassName());
		FileExplorerTabActivity picker = Robolectric.buildActivity(FileExplorerTabActivity.class, pick).setup().get();
		// Folders are listed with a trailing slash, so the picker first enters DCIM/ and then
		// picks the file.
		pickItem(picker, "DCIM/");
		pickItem(picker, "me.jpg");
		// The picker's own result code and intent are handed to the card that asked.
		answer(detail, pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		String face = rotateCropAndUpload(detail);
		// The new face path is the upload for user 1.
		assertTrue(face.startsWith("/avatar/1_"));
	}

	@Test
	public void viewMyAvatarAndZoomIt() throws Exception {
		freshServer();
		MainActivity main = openMain();
		SelfActivity self = selfTab(main);
		login("13800000001", "123456");
		String url = "http://updates.example" + ApplicationApp.selfFace;
		// The face is cached first, so the viewer reads it from the cache.
		waitFor("my face cached", () -> ApplicationApp.memoryCache.get(url) != null);

		click(self, R.id.my_selfimg);
		Intent view = choose("查看头像");
		assertEquals("1", view.getStringExtra("id"));
		ShowImage_Activity show = Robolectric.buildActivity(ShowImage_Activity.class, view).setup().get();
		// Lets the viewer load the cached face before it is checked.
		ShadowLooper.idleMainLooper();
		assertEquals("张伟", text(show, R.id.titletext));
		ImageView image = (ImageView) show.findViewById(R.id.myImage);
		File cached = new File(ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getMD5(url) + "1");
		// The viewer shows the disk-cached file pixel for pixel.
		assertTrue(((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(cached.getPath())));
		assertEquals(View.GONE, show.findViewById(R.id.showprogress).getVisibility());
		// the small face is shown enlarged to fit (5x): zooming in stops above 4x, zooming out goes on
		float fit = scale(image);
		assertEquals(5f, fit, 0.001f);
		show.findViewById(R.id.bigImageBtn).performClick();
		// At 5x, which is above 4x, zooming in changes nothing.
		assertEquals(fit, scale(image), 0.001f);
		show.findViewById(R.id.smallImageBtn).performClick();
		// 5 × 0.8 = 4.
		assertEquals(fit * 0.8f, scale(image), 0.001f);
		show.findViewById(R.id.bigImageBtn).performClick();
		// 4 is not above 4, so zooming in goes on: 4 × 1.2 = 4.8.
		assertEquals(fit * 0.8f * 1.2f, scale(image), 0.001f);

		// opened without an id
		Robolectric.buildActivity(ShowImage_Activity.class).setup();
		assertEquals("数据错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearLocalDataEmptiesMessagesAndFiles() throws Exception {
		freshServer();
		MainActivity main = openMain();
		SelfActivity self = selfTab(main);
		login("13800000001", "123456");
		String url = "http://updates.example" + ApplicationApp.selfFace;
		waitFor("my face shown", () -> ApplicationApp.memoryCache.get(url) != null);
		// A group row is added, so the clearing has something to remove.
		ApplicationApp.mamsDB.execSQL("insert into MsgGroupList(username,groupname,lastmessage,lastmessagetime,messagecount,messagetype,usergroupid,modify,unreadcount,other) values('13800000001','李娜','hi',0,1,'1','[\"1\",\"2\"]','0',0,'')");
		assertTrue(count("MsgGroupList") > 0);
		File face = new File(ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getMD5(url) + "1");
		File ui = new File(ApplicationApp.savePath, "UIData");
		assertTrue(face.exists() && ui.exists());

		click(self, R.id.clear_data);
		// The clear entry asks first in a dialog.
		View ask = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(texts(ask).contains("确定要清除所有数据吗？"));
		ask.findViewById(R.id.dialogsure).performClick();
		// The clearing ends with its toast, so the test waits for it.
		waitFor("the clearing", () -> "清理完成".equals(ShadowToast.getTextOfLatestToast()));
		for (String table : new String[] { "MsgGroupList", "MsgList", "MsgContent", "FileInf" })
			assertEquals(table, 0, count(table));
		// User rows are kept.
		assertTrue(count("MsgUserInf") > 0);
		// the files are gone (downloads still running may put theirs back), the folder itself is there
		assertFalse(face.exists());
		assertFalse(ui.exists());
		// The app's folder itself stays.
		assertTrue(new File(ApplicationApp.savePath).isDirectory());
		// the face is fetched again to be viewed
		click(self, R.id.my_selfimg);
		ShowImage_Activity show = Robolectric.buildActivity(ShowImage_Activity.class, choose("查看头像")).setup().get();
		// The cache was emptied, so the viewer fetches the face again and hides its progress once
		// it has it.
		waitFor("the face fetched", () -> show.findViewById(R.id.showprogress).getVisibility() == View.GONE);
		assertNotNull(((ImageView) show.findViewById(R.id.myImage)).getDrawable());
	}

	@Test
	public void myQrCardReadsBackAsMyIdNameAndPhone() throws Exception {
		freshServer();
		MainActivity main = openMain();
		SelfActivity self = selfTab(main);
		login("13800000001", "123456");
		Intent open = click(self, R.id.menu_button_4);
		ShowQRCodeActivity card = Robolectric.buildActivity(ShowQRCodeActivity.class, open).setup().get();
		assertEquals("张伟", text(card, R.id.selfname));
		assertEquals("我的号码:13800000001", text(card, R.id.phonenum));

		SurfaceView surface = (SurfaceView) card.findViewById(R.id.qrsurface);
		BitmapHolder holder = ((ShadowDrawnSurfaceView) Shadow.extract(surface)).holder;
		// A surface change makes the card draw the code, through the shadowed holder, into a
		// 400x400 bitmap.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 400, 400);
		assertEquals(57 * 6, surface.getLayoutParams().width); // version 10, 6 px a module

		// the card as a camera sees it, with the white around it
		Bitmap seen = Bitmap.createBitmap(440, 440, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(seen);
		c.drawColor(Color.WHITE);
		// Drawn 20 px in on a white 440x440 bitmap, which gives the code its white border for the
		// reader.
		c.drawBitmap(holder.bitmap, 20, 20, null);
		int[] px = new int[440 * 440];
		seen.getPixels(px, 0, 440, 0, 0, 440, 440);
		String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(440, 440, px)))).getText();
		JSONObject qr = new JSONObject(read);
		// "U" marks a user card, and each DATA field is DES3-encoded.
		assertEquals("U", qr.getString("T"));
		JSONObject data = qr.getJSONObject("DATA");
		assertEquals("1", DES3.decode(data.getString("UID")));
		assertEquals("张伟", DES3.decode(data.getString("NAME")));
		assertEquals("13800000001", DES3.decode(data.getString("PHONE")));
		assertEquals(ApplicationApp.selfFace, DES3.decode(data.getString("FACEURL")));

		// A touch anywhere closes the card.
		card.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(card.isFinishing());
	}

	@Test
	public void scanningAUserCardOpensTheChatWithThemAndStoresThem() throws Exception {
		freshServer();
		MainActivity main = openMain();
		SelfActivity self = selfTab(main);
		login("13800000001", "123456");
		// A user for the scanned card to name, put into the stub store before the scan.
		com.elbefen.stubserver.Store.User stranger = new com.elbefen.stubserver.Store.User();
		stranger.id = 9;
		stranger.account = stranger.telephone = "13800000009";
		stranger.realname = "赵六";
		stranger.avatar = "/static/avatar/9.png";
		StubServer.instance().store().users.put(9L, stranger);
		// The receiver is wrapped before the scan, so any broadcast it gets afterwards is handled
		// with the main screen as its context.
		mainReceiverGetsMainScreen(main);

		ScanCodeActivity scan = openScanner(click(self, R.id.menu_button_6));
		feed(scan, userCard("9", "赵六", "13800000009"), BarcodeFormat.QR_CODE);
		waitFor("the scanner to close", () -> scan.isFinishing());
		// Runs what the closing scanner posted, so the chat start is queued.
		ShadowLooper.idleMainLooper();

		Intent chat = lastStarted();

		assertEquals(MsgSendPage.class.getName(), chat.getComponent().getClassName());
		// The chat group is a JSON array of both ids, own id first.
		assertEquals("[\"1\",\"9\"]", chat.getStringExtra("sendgroup"));
		Cursor u = ApplicationApp.mamsDB.querySQL("select loginname,phone from MsgUserInf where id=9");
		assertTrue(u.moveToFirst());
		assertEquals("赵六", u.getString(0));
		u.close();
		Cursor g = ApplicationApp.db.rawQuery("select groupname from MsgGroupList where usergroupid=?", new String[] { "[\"1\",\"9\"]" });
		assertTrue(g.moveToFirst());
		assertEquals("赵六", g.getString(0));
		g.close();
	}

	@Test
	public void scanningADoctorCodeOpensBookingAndOtherCodesAreIgnored() throws Exception {
		freshServer();
		MainActivity main = openMain();
		SelfActivity self = selfTab(main);
		login("13800000001", "123456");
		mainReceiverGetsMainScreen(main);

		// a barcode that is not a QR code: the scanner stays open and scans on
		ScanCodeActivity scan = openScanner(click(self, R.id.menu_button_6));
		feed(scan, "4006381333931", BarcodeFormat.EAN_13);
		// Two seconds pass and the scanner is still open after the EAN-13 code.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertFalse(scan.isFinishing());

		// a doctor's code: the booking page of that doctor
		JSONObject ys = new JSONObject().put("T", "YS").put("DATA",
				new JSONObject().put("B", DES3.encode("1")).put("Y", DES3.encode("101")));
		feed(scan, ys.toString(), BarcodeFormat.QR_CODE);
		waitFor("the scanner to close", () -> scan.isFinishing());
		ShadowLooper.idleMainLooper();
		Intent booking = lastStarted();
		assertEquals("http://updates.example/hosreg.php?orgid=1&action=viewdoctorschedul&category=1&doctor=101",
				booking.getStringExtra("loadUrl"));
		assertEquals("预约挂号", booking.getStringExtra("title"));

		// a code of another kind is ignored; one that is not the hospital's is refused
		ShadowToast.reset();
		assertNull(scanAndClose(self, new JSONObject().put("T", "X").put("DATA", "y").toString()));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(scanAndClose(self, "http://example.org/"));
		assertEquals("请扫描医院指定二维码!", ShadowToast.getTextOfLatestToast());
		// A YS code whose DATA is empty gets the parse-error toast.
		assertNull(scanAndClose(self, new JSONObject().put("T", "YS").put("DATA", new JSONObject()).toString()));
		assertEquals("数据解析出错!", ShadowToast.getTextOfLatestToast());
	}

	// ---- the rules ----

	@Test
	public void idCardNumberIsShownWithFourDigitsMasked() throws Exception {
		freshServer();
		MainActivity main = openMain();
		SelfActivity self = selfTab(main);
		login("13800000001", "123456");
		// An eighteen-digit number is masked; an eight-digit one is shown as it is.
		String[][] cases = { { "110101198001011234", "1101011980****1234" }, { "12345678", "12345678" } };
		for (String[] c : cases) {
			// Saved with commit, then the reload broadcast makes the page read the new value.
			ApplicationApp.preferences.edit().putString("selfcardid", c[0]).commit();
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent("com.elbefen.medicalcenter.selfactivity").putExtra("action", "reload"));
			ShadowLooper.idleMainLooper();
			assertEquals("身份证号:" + c[1], text(self, R.id.my_self_idcard));
		}
	}

	// ---- helpers ----

	/** The surface a compositor would give the SurfaceView: a canvas on a bitmap the test can read. */
	@Implements(SurfaceView.class)
	public static class ShadowDrawnSurfaceView extends ShadowSurfaceView {
		/**
		 * Each shadowed SurfaceView has its own holder, reached through Shadow.extract.
		 */
		final BitmapHolder holder = new BitmapHolder();

		@Implementation
		protected SurfaceHolder getHolder() {
			// The app draws on this holder, so what it draws lands in the bitmap.
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	/** The media provider's "scan_file": the platform turns an old app's file:// photo target into its content uri. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Paths in the order scan_file got them; path number n (counting from 1) is the last
		 * segment of the uri it was given.
		 */
		private final List<String> files = new ArrayList<String>();

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			files.add(arg);
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
			return out;
		}

		@Override
		public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			File f = new File(files.get(Integer.parseInt(uri.getLastPathSegment()) - 1));
			return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.parseMode(mode));
		}

		/**
		 * The other operations do nothing: they return true, null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		/**
		 * A 1x1 placeholder until the first surface change.
		 */
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

		@Override
		public void emitSurfaceChanged(int format, int width, int height) {
			// The bitmap is swapped before super notifies the callbacks, so a callback that draws
			// gets a canvas of the new size.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			super.emitSurfaceChanged(format, width, height);
		}

		@Override
		public Canvas lockCanvas() {
			// Each lock returns a new canvas on the current bitmap.
			return new Canvas(bitmap);
		}
	}

	/** The phone has its SD card in (the app keeps its files there, and the photo step saves only there). */
	private MainActivity openMain() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((ApplicationApp) RuntimeEnvironment.getApplication()).createFileDir();
		ApplicationApp.selfId = -1;
		// These statics outlive a test, so each test starts logged out.
		ApplicationApp.selfFace = ApplicationApp.selfName = ApplicationApp.accountName = "";
		// Cleared so faces are fetched anew in every test.
		ApplicationApp.memoryCache.clear();
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The splash starts the main screen only after a wait.
		waitFor("the main screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** A result back to the screen that asked, an embedded page through its group (Robolectric records no asker). */
	private static void answer(Activity asker, Intent request, int resultCode, Intent data) {
		// Asks the instrumentation's shadow for the request code the app used when it started this
		// intent.
		Object asked = ReflectionHelpers.callInstanceMethod(
				Shadow.extract(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()),
				"getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, request));
		Activity host = asker.getParent() != null ? asker.getParent() : asker;
		// For an embedded page, the group gets the page's embedded id so it can route the result
		// to that page.
		String who = asker.getParent() != null ? ReflectionHelpers.getField(asker, "mEmbeddedID") : null;
		shadowOf(host).internalCallDispatchActivityResult(who, ReflectionHelpers.getField(asked, "requestCode"), resultCode, data);
	}

	/** As on a device, the main screen's receiver gets the main screen (Robolectric passes the sender's context). */
	private static void mainReceiverGetsMainScreen(MainActivity main) {
		// Every receiver declared inside MainActivity is replaced by a wrapper that calls it with
		// the main screen as its context.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.broadcastReceiver.getClass().getEnclosingClass() == MainActivity.class) {
				BroadcastReceiver registered = w.broadcastReceiver;
				w.broadcastReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						registered.onReceive(main, intent);
					}
				};
			}
	}

	private static SelfActivity selfTab(MainActivity main) {
		// Tabs are hosted as viewpageactivity00 to viewpageactivity09; the first SelfActivity is
		// returned.
		for (int i = 0; i < 10; i++) {
			Activity a = main.getLocalActivityManager().getActivity("viewpageactivity0" + i);
			if (a instanceof SelfActivity)
				return (SelfActivity) a;
		}
		throw new AssertionError("no user tab");
	}

	/** Taps a view (past the app's debounce) and returns what it started, or null. */
	private static Intent click(Activity a, int id) {
		// Empties the queue first, so only what this click starts is returned.
		lastStarted();
		// Resets the app's click time, so the tap is not dropped as too soon after the previous
		// one.
		ApplicationApp.clickTime = 0;
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		return lastStarted();
	}

	private static Intent lastStarted() {
		Intent last = null, i;
		// Keeps the last intent in the queue and discards the earlier ones.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			last = i;
		return last;
	}

	/** Picks an entry of the chooser dialog on screen and returns what it started. */
	private static Intent choose(String entry) {
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Matches the entry's whole text.
		View item = find(root, v -> v instanceof TextView && entry.equals(((TextView) v).getText().toString()));
		assertNotNull(entry, item);
		item.performClick();
		ShadowLooper.idleMainLooper();
		return lastStarted();
	}

	/**
	 * Depth first, the view before its children; returns the first match, or null.
	 */
	private static View find(View v, java.util.function.Predicate<View> what) {
		if (what.test(v))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), what);
			if (f != null)
				return f;
		}
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void pickItem(FileExplorerTabActivity picker, String name) {
		// The first ListView under the picker's content.
		ListView list = (ListView) find(picker.findViewById(android.R.id.content), v -> v instanceof ListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(list.getAdapter().getItem(i))) {
				// Clicks position i with no item view, passing i as the id.
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(name);
	}

	/** The photo step (saved as it is), the crop (a 256x256 JPEG where asked) and the upload; the new face path. */
	private static String rotateCropAndUpload(Activity host) throws Exception {
		// After the photo or pick result, the app opens its rotate page.
		Intent rotateIntent = lastStarted();
		assertEquals(ImageRotateActivity.class.getName(), rotateIntent.getComponent().getClassName());
		ImageRotateActivity rotate = Robolectric.buildActivity(ImageRotateActivity.class, rotateIntent).setup().get();
		// Waits for both the image and the enabled send button.
		waitFor("the photo to load", () -> ((ImageView) rotate.findViewById(R.id.myImage)).getDrawable() != null
				&& rotate.findViewById(R.id.imagesend).isEnabled());
		rotate.findViewById(R.id.imagesend).performClick();
		waitFor("the photo to be saved", () -> rotate.isFinishing());
		answer(host, rotateIntent, shadowOf(rotate).getResultCode(), shadowOf(rotate).getResultIntent());

		Intent crop = lastStarted();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop asks for a 256-pixel-wide output.
		assertEquals(256, crop.getIntExtra("outputX", 0));
		// The crop's data is a file uri, read here as a path.
		Bitmap photo = BitmapFactory.decodeFile(crop.getData().getPath());
		assertNotNull(photo);
		Uri cropped = crop.getParcelableExtra("output");
		// Writes what a crop app would: the photo scaled to 256x256 at the output path.
		writeJpeg(new File(cropped.getPath()), Bitmap.createScaledBitmap(photo, 256, 256, true));
		// Cleared so the wait below sees the upload's own toast.
		ShadowToast.reset();
		answer(host, crop, Activity.RESULT_OK, new Intent().setData(cropped));

		waitFor("the upload", () -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
		String face = StubServer.instance().store().user(1).avatar;
		assertEquals(face, ApplicationApp.selfFace);
		// The server stored the 256-pixel image under the new path.
		Bitmap stored = BitmapFactory.decodeByteArray(StubServer.instance().store().images.get(face), 0,
				StubServer.instance().store().images.get(face).length);
		assertEquals(256, stored.getWidth());
		// The local user row has the new path as well.
		Cursor c = ApplicationApp.mamsDB.querySQL("select faceurl from MsgUserInf where id=1");
		assertTrue(c.moveToFirst());
		assertEquals(face, c.getString(0));
		c.close();
		return face;
	}

	private static Bitmap photo(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.rgb(200, 160, 120));
		Paint p = new Paint();
		p.setColor(Color.rgb(40, 60, 160));
		// For 480x360, a circle of radius 120 centred at (240,180) on a plain background.
		c.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 3f, p);
		return b;
	}

	private static void writeJpeg(File f, Bitmap b) throws Exception {
		// Creates missing folders, for example DCIM/.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static float scale(ImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		// The x scale of the matrix the view draws with.
		return m[Matrix.MSCALE_X];
	}

	private static int count(String table) {
		Cursor c = ApplicationApp.db.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static String userCard(String uid, String name, String phone) throws Exception {
		// The card format myQrCardReadsBackAsMyIdNameAndPhone reads back, with FACEURL built as
		// /static/avatar/<uid>.png.
		return new JSONObject().put("T", "U").put("DATA", new JSONObject().put("UID", DES3.encode(uid))
				.put("NAME", DES3.encode(name)).put("PHONE", DES3.encode(phone)).put("FACEURL", DES3.encode("/static/avatar/" + uid + ".png"))).toString();
	}

	/** Opens the scanner as started, with its preview surface coming up (so the camera opens). */
	private ScanCodeActivity openScanner(Intent started) {
		assertEquals(ScanCodeActivity.class.getName(), started.getComponent().getClassName());
		if (scanner != null)
			scanner.pause().stop().destroy(); // the one before has closed
		// setup brings the scanner up to resumed.
		scanner = Robolectric.buildActivity(ScanCodeActivity.class, started).setup();
		ScanCodeActivity scan = scanner.get();
		BitmapHolder holder = ((ShadowDrawnSurfaceView) Shadow.extract(scan.findViewById(R.id.preview_view))).holder;
		// Loops over a copy, so a callback that adds or removes callbacks does not disturb the
		// loop.
		for (SurfaceHolder.Callback cb : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			cb.surfaceCreated(holder);
		// A portrait 320x427 preview surface.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 427);
		// Gives the scanner time to open the camera.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		return scan;
	}

	/** One preview frame (landscape, NV21) holding the code upright on the portrait screen, in the scan frame. */
	private static void feed(ScanCodeActivity scan, String content, BarcodeFormat format) throws Exception {
		// The camera is read by reflection from the CameraManager singleton.
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		Rect frame = CameraManager.get().getFramingRectInPreview();
		// a QR code at 3 px a module; a bar code at the frame's width
		int k = format == BarcodeFormat.QR_CODE ? 3 : 1, side = k == 3 ? 0 : frame.width() * 3 / 4;
		BitMatrix code = new MultiFormatWriter().encode(content, format, side, side / 3);
		int cw = code.getWidth() * k, ch = code.getHeight() * k;
		// NV21 holds w*h luma bytes followed by w*h/2 chroma bytes. The luma is filled light
		// (230), and the chroma is left at 0.
		byte[] yuv = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(yuv, 0, w * h, (byte) 230);
		// Centres the code in the scan frame.
		int left = frame.centerX() - cw / 2, top = frame.centerY() - ch / 2;
		for (int y = 0; y < ch; y++)
			for (int x = 0; x < cw; x++)
				if (code.get(x / k, y / k)) {
					int dx = left + x, dy = top + y; // on screen; the camera's frame is turned a quarter left
					// Screen x becomes row h-1-dx and screen y becomes column dy. With w=640 and
					// h=480, screen point (0,0) lands at index 479*640.
					yuv[(h - 1 - dx) * w + dy] = 20;
				}
		// The scanner has asked for a frame once previewHandler is set.
		waitFor("the scanner to ask for a frame", () -> ReflectionHelpers.getField(CameraManager.get(), "previewHandler") != null);
		((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(yuv);
	}

	/** Scans a QR code with a fresh scanner from my page; returns what got started. */
	private Intent scanAndClose(SelfActivity self, String content) throws Exception {
		ScanCodeActivity scan = openScanner(click(self, R.id.menu_button_6));
		feed(scan, content, BarcodeFormat.QR_CODE);
		waitFor("the scanner to close", () -> scan.isFinishing());
		ShadowLooper.idleMainLooper();
		// Returns whatever the closing scanner started, or null.
		return lastStarted();
	}

	@Test
	public void avatarFetchedOnceIsViewedFromTheCacheAfter() throws Exception {
		freshServer();
		selfTab(openMain());
		login("13800000001", "123456");
		String url = "http://updates.example" + ApplicationApp.selfFace;
		waitFor("my face cached", () -> ApplicationApp.memoryCache.get(url) != null);
		File cached = new File(ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getMD5(url) + "1");
		// Deleting the disk copy makes the face look as if it was never fetched.
		assertTrue(cached.delete()); // as a face never fetched before
		Intent view = new Intent(RuntimeEnvironment.getApplication(), ShowImage_Activity.class).putExtra("id", "1");
		ShowImage_Activity show = Robolectric.buildActivity(ShowImage_Activity.class, view).setup().get();
		waitFor("the download", () -> show.findViewById(R.id.showprogress).getVisibility() == View.GONE);
		// The download left the file the next view reads instead of fetching.
		assertTrue(cached.exists()); // the file the next view reads instead of fetching
	}

	@Test
	public void olderCopyOfTheUserPageOpensLoggedOutAndLoggedIn() throws Exception {
		freshServer();
		openMain();
		CopyOfSelfActivity loggedOut = Robolectric.buildActivity(CopyOfSelfActivity.class).setup().get();
		// Logged out, the older page still shows its update entry.
		assertTrue(texts(loggedOut.getWindow().getDecorView()).contains("检查更新"));
		assertEquals(View.GONE, loggedOut.findViewById(R.id.logout).getVisibility());

		login("13800000001", "123456");
		// With no face stored, the page must still open.
		ApplicationApp.mamsDB.execSQL("update MsgUserInf set faceurl=null where id=1"); // no face stored
		CopyOfSelfActivity in = Robolectric.buildActivity(CopyOfSelfActivity.class).setup().get();
		waitFor("the order counts", () -> in.findViewById(R.id.unreadText1).getVisibility() == View.VISIBLE);
		assertEquals("张伟", text(in, R.id.selfname));
		assertEquals(View.VISIBLE, in.findViewById(R.id.logout).getVisibility());

		// a new face from the camera is shown once uploaded
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// On this page the profile row opens the photo chooser.
		click(in, R.id.selflayout);
		Intent capture = choose("拍照");
		OutputStream photoOut = RuntimeEnvironment.getApplication().getContentResolver()
				.openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		photo(480, 360).compress(Bitmap.CompressFormat.JPEG, 90, photoOut);
		photoOut.close();
		answer(in, capture, Activity.RESULT_OK, null);
		String url = "http://updates.example" + rotateCropAndUpload(in);
		waitFor("the new face", () -> ApplicationApp.memoryCache.get(url) != null);
	}

	@Test
	public void closedUserPagesLeaveNoReceiverBehind() {
		freshServer();
		openMain();
		for (Class<? extends Activity> page : java.util.Arrays.asList(SelfActivity.class, CopyOfSelfActivity.class)) {
			// Opening and destroying each page must leave its receiver count as it was.
			long before = receiversOf(page);
			Robolectric.buildActivity(page).setup().pause().stop().destroy();
			assertEquals(page.getSimpleName(), before, receiversOf(page));
		}
	}
}
