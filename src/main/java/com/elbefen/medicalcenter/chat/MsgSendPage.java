/*
 * Runs one conversation. onCreate checks the sendgroup JSON array, marks the group read and loads
 * its messages from the local database into listData, which MsgSendAdapter renders. Text, position
 * and voice go through sendMsg, which stores a draft row and hands it to adapter.reSend on a
 * worker thread. Photos and files go through sendFile, which stores file records and starts an
 * UploadFile kept in the shared static uploadfileSendData. The static groupid is rewritten by
 * every lookup or insert and is read when send results update the group. Broadcasts keep the list
 * in step with new messages, send results and transfer progress.
 */
package com.elbefen.medicalcenter.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.content.MsgSendContent;
import com.elbefen.medicalcenter.helper.UploadFile;
import com.elbefen.medicalcenter.helper.VoiceCondimentDialog;
import com.elbefen.mynciclib.fileexplorer.FileExplorerTabActivity;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会话界面
 * 显示一个会话组(extra sendgroup, 如 ["3","9"])的消息, 发送文字、图片、语音、文件和位置,
 * 进入时把消息标记为已读, 并接收其他界面发来的广播(新消息、发送结果、文件传输进度)。
 */
public class MsgSendPage extends Activity implements View.OnClickListener {

	/** 当前会话组在 MsgGroupList 中的 id, 会话组还不存在时为 -1 */
	public static long groupid = -1;
	/** 正在上传或下载的文件 */
	public static List<UploadFile> uploadfileSendData = new ArrayList<UploadFile>();
	/** ImageRotate 保存的拍照图片路径 */
	public static String tuyaPath = "";

	/**
	 * Request codes for onActivityResult; each must stay distinct. The result codes checked there
	 * (12, 13, 23) are set by the activities that were started.
	 */
	private final int PHOTO_CHOOSE = 1;		// 相册选取图片
	private final int FILE_CHOOSE = 2;		// 选取文件
	private final int PHOTO_CAMERA = 3;		// 拍照
	private final int IMAGE_ROTATE = 4;		// 图片处理(相册)
	private final int PHOTO_ROTATE = 5;		// 图片处理(拍照)
	private final int POSITION_CHOOSE = 6;	// 发送位置

	/**
	 * The only message the handler acts on: one amplitude poll of the running recorder.
	 */
	private final int UPLOAD_DATA2 = 2;		// 录音音量

	private String TAG = "mams";
	private Context context = null;

	private RelativeLayout return_layout = null;
	private TextView msgtitle = null;
	private Button addpeople = null;
	private ListView msgsendlist = null;
	private TextView empty = null;
	private Button voice_chat = null;
	private EditText msgcontentEt = null;
	private Button sendvoicdBtn = null;
	private Button sendmenu = null;
	private Button sendBtn = null;
	private LinearLayout input_layout = null;
	private Button sendimageBtn = null;
	private Button sendphotoBtn = null;
	private Button sendfileBtn = null;
	private Button sendpositionBtn = null;

	/**
	 * JSON array text of member ids, such as ["3","9"]. It is matched as plain text against
	 * MsgGroupList.usergroupid and against the sendgroup of each broadcast.
	 */
	private String sendgroup = "";
	/**
	 * Shared with the adapter and rebuilt by querySQL. Code that searches it from another thread
	 * holds the MsgSendPage.class lock.
	 */
	private List<MsgSendContent> listData = null;
	private MsgSendAdapter adapter = null;
	private MyReceiver receiver = null;

	/**
	 * Set just before the camera starts, and read when the PHOTO_CAMERA result comes back.
	 */
	private String photoPath = "";

	private MediaRecorder recorder = null;
	private VoiceCondimentDialog voiceDialog = null;
	private String voicePath = "";
	/**
	 * Start time of the current recording in milliseconds, used by stopRecord to work out the
	 * length in seconds.
	 */
	private long voiceStartTime = 0;

	/**
	 * Maps the loudest level since the last poll to a microphone step: above 12000 gives 3, above
	 * 5000 gives 2, above 1000 gives 1, anything else gives 4. For example, an amplitude of 6000
	 * shows step 2.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA2:
				// 按录音音量显示话筒图标, 录音期间每 200ms 一次
				if (recorder != null && voiceDialog != null) {
					try {
						int amplitude = recorder.getMaxAmplitude();
						if (amplitude > 12000) {
							voiceDialog.setStep(3);
						} else if (amplitude > 5000) {
							voiceDialog.setStep(2);
						} else if (amplitude > 1000) {
							voiceDialog.setStep(1);
						} else {
							voiceDialog.setStep(4);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Re-posts itself every 200 ms. The chain ends when releaseRecorder removes
					// the pending message or clears recorder.
					handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 200);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgsendpage);
		context = this;
		// Records this screen in ApplicationApp as the last page opened.
		ApplicationApp.lastpage = "MsgSendPage";

		getViewId();
		addListener();

		try {
			// The parsed array is thrown away; parsing only checks the extra. A missing extra or
			// bad JSON finishes the page before the adapter or receiver exist, which is why
			// onDestroy checks both for null.
			sendgroup = getIntent().getExtras().getString("sendgroup");
			new JSONArray(sendgroup);
		} catch (Exception e) {
			ApplicationApp.toastShow("数据错误!");
			finish();
			return;
		}

		listData = new ArrayList<MsgSendContent>();
		adapter = new MsgSendAdapter(context, listData, empty, msgsendlist);
		msgsendlist.setAdapter(adapter);

		// setRead runs before querySQL so the rows that are loaded already carry their updated
		// read state.
		setTitle();
		setRead();
		querySQL();

		// Registered last, so an early finish above never registers it and onDestroy's null check
		// skips unregistering.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elbefen.medicalcenter.MY_RECEIVER");
		filter.addAction("com.elbefen.medicalcenter.filemsg");
		filter.addAction("com.elbefen.medicalcenter.closesendmsgpage");
		registerReceiver(receiver, filter);
	}

	private void getViewId() {
		return_layout = (RelativeLayout) findViewById(R.id.return_layout);
		msgtitle = (TextView) findViewById(R.id.msgtitle);
		addpeople = (Button) findViewById(R.id.addpeople);
		msgsendlist = (ListView) findViewById(R.id.msgsendlist);
		empty = (TextView) findViewById(R.id.empty);
		voice_chat = (Button) findViewById(R.id.voice_chat);
		msgcontentEt = (EditText) findViewById(R.id.msgcontentEt);
		sendvoicdBtn = (Button) findViewById(R.id.sendvoicdBtn);
		sendmenu = (Button) findViewById(R.id.sendmenu);
		sendBtn = (Button) findViewById(R.id.sendBtn);
		input_layout = (LinearLayout) findViewById(R.id.input_layout);
		sendimageBtn = (Button) findViewById(R.id.sendimageBtn);
		sendphotoBtn = (Button) findViewById(R.id.sendphotoBtn);
		sendfileBtn = (Button) findViewById(R.id.sendfileBtn);
		sendpositionBtn = (Button) findViewById(R.id.sendpositionBtn);
	}

	private void addListener() {
		return_layout.setOnClickListener(this);
		addpeople.setOnClickListener(this);
		voice_chat.setOnClickListener(this);
		sendmenu.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		sendimageBtn.setOnClickListener(this);
		sendphotoBtn.setOnClickListener(this);
		sendfileBtn.setOnClickListener(this);
		sendpositionBtn.setOnClickListener(this);
		msgcontentEt.setOnClickListener(this);
		sendvoicdBtn.setOnTouchListener(new VoiceTouchListener());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.return_layout:
			finish();
			break;
		// This page finishes after starting AddPersonPage, so the member list is changed there
		// rather than here.
		case R.id.addpeople: {	// 添加聊天对象, AddPersonPage 完成后重新打开会话界面
			Intent intent = new Intent();
			intent.setClass(context, AddPersonPage.class);
			Bundle bundle = new Bundle();
			bundle.putString("person", sendgroup);
			bundle.putBoolean("addpeople", true);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
		}
		case R.id.voice_chat:	// 文字和语音输入切换
			if (sendvoicdBtn.getVisibility() == View.VISIBLE) {
				sendvoicdBtn.setVisibility(View.GONE);
				msgcontentEt.setVisibility(View.VISIBLE);
				voice_chat.setText("语音");
			} else {
				// The soft keyboard is closed before the text field is hidden, so it does not stay
				// up over the voice button.
				hideKeyboard();
				input_layout.setVisibility(View.GONE);
				msgcontentEt.setVisibility(View.GONE);
				sendvoicdBtn.setVisibility(View.VISIBLE);
				voice_chat.setText("键盘");
			}
			break;
		case R.id.sendmenu:
			// Toggles the attachment panel. Opening it closes the keyboard so the two do not
			// overlap.
			if (input_layout.getVisibility() == View.VISIBLE) {
				input_layout.setVisibility(View.GONE);
			} else {
				hideKeyboard();
				input_layout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.msgcontentEt:
			// Tapping the text field closes the attachment panel.
			input_layout.setVisibility(View.GONE);
			break;
		case R.id.sendBtn: {
			String text = msgcontentEt.getText().toString();
			// Text that is only whitespace is rejected, but accepted text is sent untrimmed, both
			// as content and as the group's last-message preview.
			if (text.trim().length() == 0) {
				ApplicationApp.toastShow("请输入发送内容!");
			} else if (checkLogin()) {
				msgcontentEt.setText("");
				sendMsg("text", text, text);
			}
			break;
		}
		case R.id.sendimageBtn: {	// 相册
			if (!checkLogin())
				return;
			Intent intent = new Intent();
			intent.setClass(context, FileExplorerTabActivity.class);
			intent.putExtra("ischoosePic", true);
			startActivityForResult(intent, PHOTO_CHOOSE);
			break;
		}
		case R.id.sendphotoBtn: {	// 拍照
			if (!checkLogin())
				return;
			// The photo goes to a new timestamp-named file in the tuya folder. photoPath keeps
			// that name until the camera returns.
			File dir = new File(ApplicationApp.savePath + "/img/style/tuya/");
			if (!dir.exists())
				dir.mkdirs();
			photoPath = ApplicationApp.savePath + "/img/style/tuya/" + System.currentTimeMillis() + ".jpg";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
			startActivityForResult(intent, PHOTO_CAMERA);
			break;
		}
		case R.id.sendfileBtn: {	// 文件
			if (!checkLogin())
				return;
			Intent intent = new Intent();
			intent.setClass(context, FileExplorerTabActivity.class);
			startActivityForResult(intent, FILE_CHOOSE);
			break;
		}
		case R.id.sendpositionBtn: {	// 位置
			if (!checkLogin())
				return;
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("type", 0);
			bundle.putInt("curpage", -1);
			intent.putExtras(bundle);
			intent.setClass(context, LocationActivity.class);
			startActivityForResult(intent, POSITION_CHOOSE);
			break;
		}
		}
	}

	private boolean checkLogin() {
		// A selfId of -1 means no one is logged in. Every send path checks this before starting.
		if (ApplicationApp.selfId == -1) {
			ApplicationApp.toastShow("请先登录!");
			return false;
		}
		return true;
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(msgcontentEt.getWindowToken(), 0);
	}

	/**
	 * 会话标题: 调用方给出的名字, 否则两人会话显示对方的名字, 多人会话显示人数
	 */
	private void setTitle() {
		String name = null;
		try {
			name = getIntent().getExtras().getString("name");
		} catch (Exception e) {
		}
		// A non-empty "name" extra wins; the member lookup below runs only without one.
		if (name != null && name.length() > 0) {
			msgtitle.setText(name);
			return;
		}
		try {
			JSONArray members = new JSONArray(sendgroup);
			// More than two ids counts as a group chat. For example, three ids show "群聊(3)".
			if (members.length() > 2) {
				msgtitle.setText("群聊(" + members.length() + ")");
				return;
			}
			Cursor c = ApplicationApp.mamsDB.quaryUserInId(sendgroup, true);
			if (c.moveToFirst()) {
				do {
					// Every row that is not the logged-in user overwrites the title, so for a
					// two-person chat the other person's loginname is shown.
					if (c.getLong(c.getColumnIndex("id")) != ApplicationApp.selfId) {
						msgtitle.setText(c.getString(c.getColumnIndex("loginname")));
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 会话组 id, 不存在时为 -1 */
	private long findGroupId() {
		// Looks up the group by account name and the exact sendgroup text. It gives the first
		// matching id, or -1 when there is none.
		long id = -1;
		Cursor c = ApplicationApp.db.rawQuery(
				"select id from MsgGroupList where username=? and usergroupid=?",
				new String[] { ApplicationApp.accountName, sendgroup });
		if (c.moveToFirst()) {
			id = c.getLong(0);
		}
		c.close();
		return id;
	}

	/** 从数据库中读取本会话的消息 */
	private void querySQL() {
		// Held while listData is cleared and refilled, so the send thread's indexOf never sees a
		// half-built list.
		synchronized (MsgSendPage.class) {
			listData.clear();
			groupid = findGroupId();
			if (groupid != -1) {
				String sql = "select MsgList.id as msgid,MsgList.fromid,MsgList.sendtype,MsgList.time,"
						+ "MsgList.retype,MsgList.isread,MsgList.other,MsgContent.content,MsgContent.encode,"
						+ "MsgContent.type,FileInf.sendpos,FileInf.filesize,MsgUserInf.loginname,MsgUserInf.faceurl"
						+ " from MsgList join MsgContent on MsgContent.id=MsgList.id and MsgContent.username=MsgList.username"
						+ " left join FileInf on FileInf.id=MsgList.id and FileInf.username=MsgList.username"
						+ " left join MsgUserInf on MsgUserInf.id=MsgList.fromid and MsgUserInf.username=MsgList.username"
						+ " where MsgList.groupid=? and MsgList.username=?"
						+ " order by MsgList.time,MsgList.id,MsgContent._id";
				Cursor c = ApplicationApp.db.rawQuery(sql, new String[] {
						String.valueOf(groupid), ApplicationApp.accountName });
				// One row per MsgContent entry, ordered by time, then message id, then content id.
				// The left joins keep messages that have no file record or sender profile.
				if (c.moveToFirst()) {
					do {
						try {
							// A row that fails to convert is logged and skipped, and the rest
							// still load.
							listData.add(readMsg(c));
						} catch (Exception e) {
							Log.e(TAG, "MsgSendPage querySQL exception");
							e.printStackTrace();
						}
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		refreshList();
		msgsendlist.setSelection(listData.size() - 1);
	}

	/** 刷新列表(主线程) */
	private void refreshList() {
		adapter.notifyDataSetChanged();
		if (listData.size() == 0) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}
	}

	private MsgSendContent readMsg(Cursor c) throws Exception {
		String fromid = c.getString(c.getColumnIndex("fromid"));
		// 收到的消息(sendtype -1、-2)在界面上为 0
		int sendtype = c.getInt(c.getColumnIndex("sendtype"));
		if (sendtype < 0) {
			sendtype = 0;
		}
		String msgtype = c.getString(c.getColumnIndex("type"));
		String content = c.getString(c.getColumnIndex("content"));
		int filehas = 0, filesize = 0;
		// Progress for files and pictures. A FileInf row (non-null filesize) means the transfer is
		// unfinished and sendpos is the progress. Without one, the size is read from the content
		// JSON and counted as fully done. For example, {"filesize":2048} gives 2048 of 2048. A
		// missing key gives 0 of 0.
		if (msgtype.equals("file") || msgtype.equals("tuya")) {
			if (!c.isNull(c.getColumnIndex("filesize"))) {
				// 未传完的文件
				filehas = c.getInt(c.getColumnIndex("sendpos"));
				filesize = c.getInt(c.getColumnIndex("filesize"));
			} else {
				// 已发送的文件不再有传输记录
				try {
					filesize = (int) new JSONObject(content).getLong("filesize");
				} catch (Exception e) {
				}
				filehas = filesize;
			}
		}
		// The address holds only the sender's id.
		JSONArray address = new JSONArray();
		address.put(fromid);
		String name = c.getString(c.getColumnIndex("loginname"));
		String facepath = c.getString(c.getColumnIndex("faceurl"));
		return new MsgSendContent(c.getLong(c.getColumnIndex("msgid")), fromid,
				sendtype, msgtype, c.getLong(c.getColumnIndex("time")), address,
				name, c.getString(c.getColumnIndex("retype")), sendgroup, content,
				filehas, filesize, facepath, c.getString(c.getColumnIndex("encode")),
				c.getInt(c.getColumnIndex("isread")), c.getString(c.getColumnIndex("other")));
	}

	/**
	 * 标记本会话的消息为已读; 只能点击链接标记已读的通知(sendtype -2)除外
	 */
	private void setRead() {
		groupid = findGroupId();
		if (groupid == -1)
			return;
		try {
			// Clears unread flags for this group and account, except for sendtype -2 rows.
			ApplicationApp.mamsDB.execSQL(
					"update MsgList set isread=0 where groupid=? and username=? and isread!=0 and sendtype!=-2",
					new Object[] { groupid, ApplicationApp.accountName });
			// Recounts from the table instead of setting zero, so the -2 notices stay counted. For
			// example, 5 unread rows, one of them -2, leave unreadcount at 1.
			ApplicationApp.mamsDB.execSQL(
					"update MsgGroupList set unreadcount=(select count(*) from MsgList where groupid=? and username=? and isread!=0) where id=?",
					new Object[] { groupid, ApplicationApp.accountName, groupid });
			// The notification id is the group id, so only this conversation's notification is
			// cleared.
			if (ApplicationApp.msgID == groupid && ApplicationApp.nm != null) {
				ApplicationApp.nm.cancel(ApplicationApp.msgID);	// 清除本会话的消息通知
			}
			// Tells the message list page to reload its counts.
			Intent intent = new Intent();
			intent.setAction("com.elbefen.medicalcenter.msglistpage");
			intent.putExtra("action", "refresh");
			sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送文字、位置或语音: 写入会话组和消息(草稿状态), 加到列表, 再由 MsgSendAdapter.reSend
	 * 通过服务器的 send 命令发出
	 */
	private void sendMsg(String msgtype, String content, String lastmessage) {
		try {
			long time = System.currentTimeMillis();
			JSONObject mlother = new JSONObject();
			mlother.put("alarm-level", ApplicationApp.alarm_level);
			// Creates or updates the group row and gives back its id, which replaces the static
			// groupid. The same id keys the message row below.
			groupid = ApplicationApp.mamsDB.insertMsgGroupList(sendgroup, time, lastmessage, 3, "", 0, false);
			long msgid = ApplicationApp.mamsDB.insertMsgList(groupid, 0, time,
					ApplicationApp.selfId, "", "2", mlother.toString());
			ApplicationApp.mamsDB.insertMsgContent(msgid, content, "", msgtype, "");

			JSONArray address = new JSONArray();
			address.put(ApplicationApp.selfId + "");
			// The list entry mirrors the stored row, so it shows right away before any server
			// reply.
			final MsgSendContent msg = new MsgSendContent(msgid, ApplicationApp.selfId + "", 2,
					msgtype, time, address, ApplicationApp.selfName, "", sendgroup, content,
					0, 0, ApplicationApp.selfFace, "", 0, mlother.toString());
			listData.add(msg);
			refreshList();
			msgsendlist.setSelection(listData.size() - 1);

			// Sending runs off the main thread. The message is found again under the lock because
			// querySQL may have rebuilt listData in between; if it is gone (index -1), nothing is
			// sent.
			new Thread() {
				public void run() {
					int index;
					synchronized (MsgSendPage.class) {
						index = listData.indexOf(findMsg(msg.getId()));
					}
					if (index != -1) {
						adapter.reSend(index);
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationApp.toastShow("发送失败");
		}
	}

	/**
	 * 发送图片(tuya)或文件(file): 写入消息和文件记录后由 UploadFile 上传, 上传完成后
	 * UploadFile 发出 send 命令
	 */
	private void sendFile(String path, String msgtype) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				ApplicationApp.toastShow("文件不存在");
				return;
			}
			String filename = file.getName();
			// The file id is the MD5 of the file's bytes plus its extension. For example, a.jpg
			// becomes "<md5>.jpg", and a name without a dot keeps the bare MD5, so identical files
			// share an id.
			String fileid = DataDispose.FileMD5(path);
			if (filename.lastIndexOf(".") != -1) {
				fileid = fileid + filename.substring(filename.lastIndexOf("."));
			}
			JSONObject filejson = new JSONObject();
			filejson.put("fileid", fileid);
			filejson.put("filename", filename);
			filejson.put("filesize", file.length());
			filejson.put("filepath", path);
			// Pictures carry a small preview: the image scaled by
			// ImageRotate.revitionImageSize(path, 200), saved as JPEG at quality 80 and stored as
			// single-line Base64 under "content". A null bitmap leaves the preview out.
			if (msgtype.equals("tuya")) {
				// 图片消息带一张缩略图, 对方在下载前即可显示
				Bitmap thumb = ImageRotate.revitionImageSize(path, 200);
				if (thumb != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					thumb.compress(Bitmap.CompressFormat.JPEG, 80, baos);
					filejson.put("content", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
					thumb.recycle();
				}
			}

			long time = System.currentTimeMillis();
			JSONObject mlother = new JSONObject();
			mlother.put("alarm-level", ApplicationApp.alarm_level);
			groupid = ApplicationApp.mamsDB.insertMsgGroupList(sendgroup, time, filename, 4, "", 0, false);
			long msgid = ApplicationApp.mamsDB.insertMsgList(groupid, 0, time,
					ApplicationApp.selfId, "", "4", mlother.toString());
			ApplicationApp.mamsDB.insertMsgContent(msgid, filejson.toString(), "", msgtype, "");
			ApplicationApp.mamsDB.insertFileInf(msgid, "block", fileid, file.length(), 0,
					file.length(), filename, "", path, "");

			JSONArray address = new JSONArray();
			address.put(ApplicationApp.selfId + "");
			// Shown with sendtype 4, the status written into the message row above, and with 0 of
			// file.length() bytes done.
			MsgSendContent msg = new MsgSendContent(msgid, ApplicationApp.selfId + "", 4,
					msgtype, time, address, ApplicationApp.selfName, "", sendgroup,
					filejson.toString(), 0, (int) file.length(), ApplicationApp.selfFace, "", 0,
					mlother.toString());
			listData.add(msg);
			refreshList();
			msgsendlist.setSelection(listData.size() - 1);

			// The list position given is that of the entry just added.
			UploadFile uploadFile = new UploadFile(msgid, fileid, sendgroup, false,
					listData.size() - 1, getApplicationContext(), filejson.toString(), msgtype);
			// Kept in the static list so later resend or reget broadcasts reuse this transfer
			// through getUploadFile instead of creating a second one.
			uploadfileSendData.add(uploadFile);
			uploadFile.UploadFileSend();
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationApp.toastShow("发送失败");
		}
	}

	/** 列表中 id 为 msgid 的消息 */
	private MsgSendContent findMsg(long msgid) {
		for (int i = 0; i < listData.size(); i++) {
			if (listData.get(i).getId() == msgid) {
				return listData.get(i);
			}
		}
		return null;
	}

	/** 正在传输的文件, 没有时新建一个并记下 */
	private UploadFile getUploadFile(long msgid, String fileid, MsgSendContent msg) {
		// Matches on msgid only; fileid is used only when a new transfer has to be made.
		for (int i = 0; i < uploadfileSendData.size(); i++) {
			if (uploadfileSendData.get(i).getMsgid() == msgid) {
				return uploadfileSendData.get(i);
			}
		}
		UploadFile uploadFile = new UploadFile(msgid, fileid, sendgroup, false,
				listData.indexOf(msg), getApplicationContext(), msg.getContent(), msg.getMsgtype());
		uploadfileSendData.add(uploadFile);
		return uploadFile;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// The picture chooser is judged by data being present, not by resultCode. Only a 0
			// return from copyfile goes on to ImageRotate, which then works on the copy.
			if (requestCode == PHOTO_CHOOSE && data != null) {
				// 复制到应用目录后处理, 不改动相册中的原图
				String path = data.getExtras().getString("data");
				File fFile = new File(path);
				File toFile = new File(ApplicationApp.savePath + "/img/style/tuya/"
						+ System.currentTimeMillis() + ".jpg");
				if (FileDispose.copyfile(fFile, toFile, true) == 0) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("type", "image");
					bundle.putString("path", toFile.getAbsolutePath());
					bundle.putInt("clickType", 0);
					intent.putExtras(bundle);
					intent.setClass(context, ImageRotate.class);
					startActivityForResult(intent, IMAGE_ROTATE);
				}
			} else if (requestCode == PHOTO_CAMERA && resultCode == RESULT_OK) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("type", "photo");
				bundle.putString("path", photoPath);
				bundle.putInt("clickType", 10);
				intent.putExtras(bundle);
				intent.setClass(context, ImageRotate.class);
				startActivityForResult(intent, PHOTO_ROTATE);
			} else if (requestCode == IMAGE_ROTATE && resultCode == 13 && data != null) {
				if ("yes".equals(data.getExtras().getString("send"))) {
					sendFile(data.getExtras().getString("path"), "tuya");
				}
			} else if (requestCode == PHOTO_ROTATE && resultCode == 23) {
				// After editing a camera photo, the path comes from the static tuyaPath, not from
				// the intent.
				sendFile(tuyaPath, "tuya");
			} else if (requestCode == FILE_CHOOSE && data != null) {
				sendFile(data.getExtras().getString("data"), "file");
			} else if (requestCode == POSITION_CHOOSE && resultCode == 12 && data != null) {
				Bundle bundle = data.getExtras();
				if (bundle.getBoolean("send")) {
					JSONObject posjson = new JSONObject();
					posjson.put("pos", bundle.getString("pos"));
					posjson.put("lat", bundle.getDouble("lat"));
					posjson.put("lon", bundle.getDouble("lon"));
					sendMsg("pos", posjson.toString(), "位置");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ApplicationApp.toastShow("数据处理异常!");
		}
		// The attachment panel closes after every result, including failed ones.
		input_layout.setVisibility(View.GONE);
	}

	/**
	 * 按住说话: 按下开始录音, 上滑到取消区域松开则取消, 否则松开发送
	 */
	private class VoiceTouchListener implements View.OnTouchListener {
		private boolean recording = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The touch is still consumed when no one is logged in; only a toast is shown.
				if (!checkLogin())
					return true;
				recording = startRecord();
				if (recording) {
					sendvoicdBtn.setText("松开 结束");
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!recording)
					break;
				// getY is relative to the button, so a value below minus dip2px(context, 50) means
				// the finger moved that far above its top edge. That switches the dialog to
				// cancel.
				if (event.getY() < -DataDispose.dip2px(context, 50)) {
					// The dialog is changed only when the state flips, not on every move event.
					if (!voiceDialog.isShowcancel()) {
						voiceDialog.setShowcancel(true);
						voiceDialog.cancelSend();
						voiceDialog.ShowCancel();
					}
				} else if (voiceDialog.isShowcancel()) {
					voiceDialog.setShowcancel(false);
					voiceDialog.cancelShow();
					voiceDialog.ShowSend();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!recording)
					break;
				recording = false;
				sendvoicdBtn.setText("按住 说话");
				// Only a lift outside the cancel state sends. ACTION_CANCEL always discards the
				// recording.
				stopRecord(event.getAction() == MotionEvent.ACTION_UP && !voiceDialog.isShowcancel());
				break;
			}
			return true;
		}
	}

	/**
	 * Records AMR-NB from the microphone into a new timestamp-named file under savePath/voice/.
	 * prepare must come before start. On any failure it releases the recorder, deletes the partial
	 * file and returns false.
	 */
	private boolean startRecord() {
		try {
			File dir = new File(ApplicationApp.savePath + "/voice/");
			if (!dir.exists())
				dir.mkdirs();
			voicePath = ApplicationApp.savePath + "/voice/" + System.currentTimeMillis() + ".amr";
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voicePath);
			recorder.prepare();
			recorder.start();
			voiceStartTime = System.currentTimeMillis();

			voiceDialog = new VoiceCondimentDialog(context, R.style.dialog);
			voiceDialog.show();
			voiceDialog.ShowSend();
			voiceDialog.cancelShow();
			// Starts the amplitude polling that the handler keeps repeating.
			handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 200);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			releaseRecorder();
			new File(voicePath).delete();
			ApplicationApp.toastShow("无法录音,请检查!");
			return false;
		}
	}

	/** 结束录音, send 为 true 且时长够一秒时发送 */
	private void stopRecord(boolean send) {
		// The length is in whole seconds, truncated. For example, 1.9 s gives 1 and 0.8 s gives 0,
		// which is rejected below as too short.
		long length = (System.currentTimeMillis() - voiceStartTime) / 1000;
		try {
			// MediaRecorder.stop throws when no valid audio was captured. Such a recording is
			// never sent.
			recorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
			send = false;
		}
		releaseRecorder();
		if (voiceDialog != null) {
			voiceDialog.dismiss();
			voiceDialog = null;
		}
		// The "too short" toast appears only when the user meant to send.
		if (send && length < 1) {
			ApplicationApp.toastShow("录音时间太短!");
			send = false;
		}
		if (send) {
			try {
				// Stored as {"content": file path, "voicelength": "3"}, with the length as text.
				JSONObject voicejson = new JSONObject();
				voicejson.put("content", voicePath);
				voicejson.put("voicelength", length + "");
				sendMsg("voice", voicejson.toString(), "声音");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Every recording that is not sent has its file deleted.
			new File(voicePath).delete();
		}
	}

	/**
	 * Pending polls are removed before the release, so the handler never reads a released
	 * recorder. Calling it again only removes messages, because recorder is then null.
	 */
	private void releaseRecorder() {
		handler.removeMessages(UPLOAD_DATA2);
		if (recorder != null) {
			try {
				recorder.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder = null;
		}
	}

	/**
	 * Handles three actions: closing the page, message events (new, offline-saved, send result)
	 * and file-transfer events.
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				if (intent.getAction().equals("com.elbefen.medicalcenter.closesendmsgpage")) {
					finish();
				} else if (intent.getAction().equals("com.elbefen.medicalcenter.MY_RECEIVER")) {
					String action = bundle.getString("action");
					if (action.equals("exit") || action.equals("close")) {
						finish();
					} else if (action.equals("get")) {	// 收到新消息
						// New messages reload the list only when the broadcast's group text equals
						// this page's group.
						if (sendgroup.equals(bundle.getString("sendgroup"))) {
							setRead();
							querySQL();
						}
					} else if (action.equals("getmsglist")) {	// 离线消息已保存
						setRead();
						querySQL();
					} else if (action.equals("send")) {	// 发送结果
						if (!sendgroup.equals(bundle.getString("sendgroup")))
							return;
						// The id is read from "msgid" if present, else from "id". With neither, -1
						// matches nothing and msg is null.
						MsgSendContent msg = findMsg(bundle.getLong("msgid", bundle.getLong("id", -1)));
						// Success updates the shown time when one is given and sets the group's
						// messagetype to 1; any other result sets it to 2. Both use the static
						// groupid.
						if (bundle.getString("sendtype").equals("success")) {
							if (msg != null && bundle.getLong("time") != 0) {
								msg.setTime(bundle.getLong("time"));
							}
							ApplicationApp.mamsDB.execSQL("update MsgGroupList set messagetype=1 where id=?",
									new Object[] { groupid });
						} else {
							ApplicationApp.mamsDB.execSQL("update MsgGroupList set messagetype=2 where id=?",
									new Object[] { groupid });
						}
						refreshList();
					}
				} else if (intent.getAction().equals("com.elbefen.medicalcenter.filemsg")) {
					if (!sendgroup.equals(bundle.getString("sendgroup")))
						return;
					String action = bundle.getString("action");
					if (action.equals("updatedata")) {	// 传输进度, MSG_TYPE 为消息的新状态
						MsgSendContent msg = findMsg(bundle.getLong("id"));
						if (msg != null) {
							// Progress comes as filepos, and MSG_TYPE replaces the entry's
							// sendtype.
							msg.setFilehas(bundle.getInt("filepos"));
							msg.setSendtype(bundle.getInt("MSG_TYPE"));
						}
						refreshList();
					} else if (action.equals("reget")) {	// 下载收到的文件
						MsgSendContent msg = findMsg(bundle.getLong("id"));
						if (msg != null) {
							// Downloads pass the file id as "fileid"; re-uploads below pass it as
							// "blockid".
							getUploadFile(msg.getId(), bundle.getString("fileid"), msg).UploadFileGet();
						}
					} else if (action.equals("resend")) {	// 重新上传
						MsgSendContent msg = findMsg(bundle.getLong("id"));
						if (msg != null) {
							getUploadFile(msg.getId(), bundle.getString("blockid"), msg).UploadFileSend();
						}
					} else if (action.equals("fileerror")) {
						ApplicationApp.toastShow("服务器端文件已损坏,请对方重新发送!");
						refreshList();
					} else {
						refreshList();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 消息通知打开已在前台的会话界面时, 换成通知中的会话组
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		try {
			String newgroup = intent.getExtras().getString("sendgroup");
			// A bad or missing group leaves the page as it was, because the exception is thrown
			// before anything changes.
			new JSONArray(newgroup);
			setIntent(intent);
			if (!newgroup.equals(sendgroup)) {
				adapter.stopVoice();
				sendgroup = newgroup;
				// The title is cleared first because setTitle may find no name to set, and the old
				// group's name would otherwise stay.
				msgtitle.setText("");
				setTitle();
			}
			setRead();
			querySQL();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the attachment panel and only leaves the page when the panel is
		// already hidden.
		if (keyCode == KeyEvent.KEYCODE_BACK && input_layout.getVisibility() == View.VISIBLE) {
			input_layout.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		if (recorder != null) {
			// A recording still running when the page closes is stopped and discarded.
			stopRecord(false);
		}
		if (adapter != null) {
			adapter.stopVoice();
		}
		super.onDestroy();
	}

	@Override
	public Resources getResources() {
		// On each call, the configuration is reset to defaults (font scale 1.0 among them), so the
		// system font size setting does not resize this screen's text.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
}
