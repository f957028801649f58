/*
 * Fetches messages from a server over socket requests, stores them in the local tables behind
 * ApplicationApp.mamsDB, and tells the rest of the app through broadcasts and a status
 * notification. Callers only set work: setGetListMsg asks for the full pending list, and
 * setMsgIdFromBroadCast queues one pushed payload; both then call startThread. MessageThread keeps
 * running while either kind of work remains. A queued 'new' entry goes through getMsgfromId to
 * disposeMsg, which stores and announces one message. The list path goes from serverListSocket to
 * getHistoryMsg, which stores each message with saveHistoryMsg, fetches unknown users with
 * managerUnknowUser and finally calls notifyGetMsg once. sendCrashLog is separate and uploads the
 * error log on its own thread.
 */
package com.elbefen.medicalcenter.helper;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.content.GetMsgContent;
import com.elbefen.medicalcenter.schedule.InteractionAlarms;
import com.elbefen.mynciclib.helper.CheckDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.helper.PinYin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns the worker thread and the reused content socket, while the queue of pending
 * pushed payloads is static.
 */
public class MsgDispose {
	private Context context = null;
	/**
	 * Headers of the latest message handled by notifyGetMsg or disposeMsg; each call overwrites
	 * it.
	 */
	public JSONObject totalHeader;
	public int requestinterval = 0;
	/**
	 * Starts true, so the first worker run fetches the pending list. setGetListMsg sets it again,
	 * and only a successful serverListSocket clears it.
	 */
	public boolean isgetList = true;
	public String TAG = "mc";
	/**
	 * Static, but every constructor replaces it, so queued entries from an earlier instance are
	 * dropped. It is a plain LinkedList, touched both by the caller of setMsgIdFromBroadCast and
	 * by MessageThread, always under the MsgDispose.class lock.
	 */
	private static LinkedList<GetMsgContent> msgIdList = null;
	/**
	 * The current worker. startThread replaces it when it is null, no longer alive, or flagged as
	 * not running.
	 */
	private MessageThread msgThread = null;
	/**
	 * Time of the last successful getMsgfromId. When more than 120000 ms have passed, the worker
	 * closes contentsc before the next fetch.
	 */
	private long getmsgtime = 0;
	/**
	 * Opened by getMsgfromId when null or closed, and handed to GZIPReadLineSocket by
	 * managerUnknowUser.
	 */
	public Socket contentsc;
	/**
	 * Collects recipient ids from saveHistoryMsg, keyed by id so repeats collapse. getHistoryMsg
	 * reads it after each batch and then sets it back to null.
	 */
	public JSONObject usersObj = null;

	public MsgDispose(Context context) {
		this.context = context;
		msgIdList = new LinkedList<GetMsgContent>();
	}

	/**
	 * The flag is set before startThread, so a worker that is already running sees it on its next
	 * loop test.
	 */
	public void setGetListMsg() {
		isgetList = true;
		startThread();
	}

	/**
	 * Queues a raw pushed payload. The worker later parses GetMsgContent.getMsginf as a JSON array
	 * whose first element picks the action: 'new', 'newschedule' or 'kickout'.
	 */
	public void setMsgIdFromBroadCast(String content) {
		synchronized (MsgDispose.class) {
			msgIdList.add(new GetMsgContent(content));
		}
		startThread();
	}

	/**
	 * A new worker is started only when none exists or the previous one has ended or is ending. A live worker
	 * picks up new work because its loop re-reads isgetList and msgIdList on every pass.
	 */
	public synchronized void startThread() {
		try {
			if (msgThread == null) {
				msgThread = new MessageThread();
				msgThread.start();
			} else if (!msgThread.isAlive() || !msgThread.isRunning) {
				if (msgThread != null) {
					msgThread.isRunning = false;
				}
				msgThread = new MessageThread();
				msgThread.start();
			}
		} catch (Exception e) {
			if (msgThread != null) {
				msgThread.isRunning = false;
			}
		}
	}

	/**
	 * Sends two refresh broadcasts, then builds the notification text. A body that is not a JSON
	 * array is shown as it is. Otherwise the last recognised part wins, because every part
	 * overwrites notifycon. Returns false when content or headers are missing or a part fails to
	 * parse; the broadcasts have already gone out by then. Returns true otherwise, including when
	 * msgcontent is null.
	 */
	public boolean notifyGetMsg(JSONObject msgcontent) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.elbefen.medicalcenter.msglistpage");
			intent.putExtra("action", "get");
			context.sendBroadcast(intent);

			Intent intent11 = new Intent();
			intent11.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
			intent11.putExtra("action", "getmsglist");
			context.sendBroadcast(intent11);

			if (msgcontent != null) {
				String content;
				JSONObject headers;
				try {
					content = msgcontent.getString("content");
					headers = msgcontent.getJSONObject("headers");
					totalHeader = headers;
				} catch (Exception e3) {
					Log.e(ApplicationApp.TAG, "MamsServer  notifyGetMsg Exception2");
					return false;
				}
				JSONArray contentJson = null;
				try {
					// A body that does not parse as an array leaves contentJson null and is
					// treated as plain text below.
					contentJson = new JSONArray(content);
				} catch (Exception e2) {

				}
				String notifycon = "";

				try {
					if (contentJson == null) {
						notifycon = content;
					} else {
						for (int i = 0; i < contentJson.length(); i++) {
							JSONObject contentjsonObject;
							contentjsonObject = contentJson.getJSONObject(i);
							if (contentjsonObject.getString("type")
									.equals("text")
									|| contentjsonObject.getString("type")
											.equals("html")) {
								notifycon = contentjsonObject
										.getString("content");
							} else if (contentjsonObject.getString("type")
									.equals("voice")) {
								// Voice data is written to the voice folder only when the
								// autovoice preference is on. The shown text is a fixed label
								// either way.
								if (ApplicationApp.preferences.getBoolean(
										"autovoice", false)) {
									DataDispose.writeFileBase64(
											new JSONObject(contentjsonObject
													.getString("content"))
													.getString("content"),
											ApplicationApp.savePath + "/voice/",
											"amr");
								}
								notifycon = "声音";
							} else if (contentjsonObject.getString("type")
									.equals("pos")) {
								notifycon = "位置";
								// The fixed label stays only when the part has no content field.
								try {
									notifycon = contentjsonObject
											.getString("content");
								} catch (Exception e) {

								}
							} else if (contentjsonObject.getString("type")
									.equals("file")) {
								notifycon = "文件";
							} else if (contentjsonObject.getString("type")
									.equals("tuya")) {
								notifycon = "涂鸦";
							} else if (contentjsonObject.getString("type")
									.equals("write")) {
								notifycon = "手写";
							} else if (contentjsonObject.getString("type")
									.equals("broadcast")) {
								// When headers lack text-to-speech this throws into the catch
								// below, and the method returns false.
								contentjsonObject.put("text-to-speech",
										headers.getString("text-to-speech"));
								contentjsonObject.toString();
								// Falls back from content to title to a fixed label.
								try {
									notifycon = contentjsonObject
											.getString("content");
								} catch (Exception e) {
									try {
										notifycon = contentjsonObject
												.getString("title");
									} catch (Exception e1) {
										notifycon = "通知";
									}
								}
							}
						}
					}
					// Example: for a body of a text part followed by a file part, the notification
					// shows the file label, because the later part overwrote the text.
					ApplicationApp.appNotification
							.addMsgNotificaction(notifycon);
				} catch (Exception e2) {
					Log.e(ApplicationApp.TAG, "MamsServer notifyGetMsg Exception1");
					e2.printStackTrace();
					return false;
				}
			}

			return true;
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e(ApplicationApp.TAG, "MamsServer notifyGetMsg  exception");
			return false;
		}
	}

	/**
	 * Asks the server for the pending message ids with a 'get_list' command that carries the
	 * URL-encoded selfId and securitycode. Returns true when the list is empty or getHistoryMsg
	 * succeeds. Returns false when CheckStrReturn gives null or an empty string, or anything
	 * throws; the worker then sleeps 30 s and tries again.
	 */
	public boolean serverListSocket() {
		String result = "";
		try {
			JSONArray jsonget_list = new JSONArray();
			jsonget_list.put("get_list");
			jsonget_list.put(URLEncoder.encode(ApplicationApp.selfId + "",
					"UTF-8"));
			jsonget_list.put(URLEncoder.encode(ApplicationApp.securitycode,
					"UTF-8"));
			String parString = jsonget_list.toString();
			result = ElbefenSocket.mySocket(ApplicationApp.ipAdd,
					ApplicationApp.port, parString, 65000);
			String data = CheckData.CheckStrReturn(result, context);
			if (data != null && data.length() > 0) {
				// The first character of the reply is dropped before parsing, so a reply of the
				// form '+[...]' yields the array itself.
				JSONArray jsonresult = new JSONArray(result.substring(1,
						result.length()));
				if (jsonresult.length() == 0) {
					return true;
				} else {
					return getHistoryMsg(context, jsonresult);
				}
			}
		} catch (Exception e) {
			try {
				Log.e(TAG, "serverListSocket result exception result=" + result);
			} catch (Exception e1) {
				e1.printStackTrace();
				Log.e(TAG, "Exception mysocket");
			}
		}
		return false;
	}

	/**
	 * Fetches message bodies in batches with 'read_list' and saves each one through
	 * saveHistoryMsg. After each batch, it fetches any recipients from usersObj that are missing
	 * from the local user table. Returns true once all batches are done, and false on an empty
	 * securitycode, an empty reply or a parse failure.
	 */
	public boolean getHistoryMsg(Context context, JSONArray jsonarray) {
		try {
			JSONObject notifiJsonObject = null;
			JSONArray idlist = new JSONArray();
			int listlength = jsonarray.length();
			int alarmcount = 0;
			for (int i = 0; i < listlength; i++) {
				idlist.put(jsonarray.getJSONObject(i).getString("id"));
				// The id is added before this test, so a request goes out at indices 20, 40 and so
				// on and at the last index. The first batch therefore holds 21 ids and later ones
				// 20. Example: 45 ids give batches of 21, 20 and 4.
				if ((i != 0 && i % 20 == 0) || i == listlength - 1) {
					JSONArray jsonget_con = new JSONArray();
					jsonget_con.put("read_list");
					jsonget_con.put(URLEncoder.encode(ApplicationApp.selfId
							+ "", "UTF-8"));
					jsonget_con.put(URLEncoder.encode(
							ApplicationApp.securitycode, "UTF-8"));
					jsonget_con.put(URLEncoder.encode(idlist.toString(),
							"UTF-8"));
					jsonget_con.put(URLEncoder.encode("1", "UTF-8"));
					// An empty securitycode ends the whole run with false before this batch is
					// sent. Batches already saved stay saved.
					if (ApplicationApp.securitycode.isEmpty()) {
						return false;
					}
					String resString = ElbefenSocket.mySocket(
							ApplicationApp.ipAdd, ApplicationApp.port,
							jsonget_con.toString(), 180000);
					// An empty reply also drops every remaining batch.
					if (resString.isEmpty()) {
						return false;
					}
					JSONArray historyMsg = new JSONArray(resString.substring(1,
							resString.length()));
					try {
						for (int m = 0; m < historyMsg.length(); m++) {
							// saveHistoryMsg returns 1 for a message that has a setalarm part;
							// such messages are only counted. Any other result, including -1 on a
							// parse failure, makes the message the candidate, so the last such
							// message of the run is the one notified.
							if (1 == saveHistoryMsg(historyMsg.getJSONObject(m))) {
								alarmcount++;
							} else {
								notifiJsonObject = historyMsg.getJSONObject(m);
							}
						}
						if (usersObj != null) {
							Iterator<?> it = usersObj.keys();
							JSONArray userIds = new JSONArray();
							while (it.hasNext()) {
								userIds.put(it.next().toString());
							}
							Cursor namec = ApplicationApp.mamsDB
									.quaryUserInId(userIds.toString(), true);
							// When fewer rows come back than ids were asked for, the missing users
							// are fetched. All ids are fetched when none are known; otherwise only
							// those absent from the returned id column.
							if (namec.getCount() != userIds.length()) {
								if (namec.getCount() == 0) {
									managerUnknowUser(userIds, null);
								} else if (namec.moveToFirst()) {
									JSONArray jsonarr = new JSONArray();
									do {
										jsonarr.put(namec.getLong(namec
												.getColumnIndex("id")));
									} while (namec.moveToNext());
									managerUnknowUser(userIds, jsonarr);
								}
							}
							// Clearing this here keeps the next batch from checking the same ids
							// again.
							usersObj = null;
							namec.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ApplicationApp.db.setTransactionSuccessful();
						ApplicationApp.db.endTransaction();
					}
					idlist = new JSONArray();
				}
			}
			// No notification is shown when there is no candidate or every listed message was an
			// alarm message. Example: 5 ids with 2 alarm messages give alarmcount 2, so the last
			// of the other three is notified.
			if (notifiJsonObject != null && alarmcount != jsonarray.length()) {
				notifyGetMsg(notifiJsonObject);
			} else {
				Log.e(ApplicationApp.TAG, "不显示通知！getHistoryMsg");
			}

			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads one message by its server id with the 'read' command, sent gzip-framed behind the
	 * 'regzip ' prefix, and hands the parsed object to disposeMsg. Returns disposeMsg's result, or
	 * -1 when no bytes come back, the check gives nothing, or anything throws.
	 */
	public int getMsgfromId(String mid) {
		try {
			JSONArray jsonget_con = new JSONArray();
			jsonget_con.put("read");
			jsonget_con.put(URLEncoder.encode(ApplicationApp.selfId + "",
					"UTF-8"));
			jsonget_con.put(URLEncoder.encode(ApplicationApp.securitycode,
					"UTF-8"));
			jsonget_con.put(URLEncoder.encode(mid, "UTF-8"));
			jsonget_con.put(URLEncoder.encode("1", "UTF-8"));
			// Opens contentsc with a 40 s connect timeout when needed. This request itself passes
			// null as its socket, so the connection opened here is the one managerUnknowUser
			// reuses.
			if (contentsc == null || contentsc.isClosed()) {
				contentsc = new Socket();
				SocketAddress isa = new InetSocketAddress(
						ApplicationApp.ipAdd, ApplicationApp.port);
				contentsc.connect(isa, 40000);
			}
			byte[] resultbyte = ElbefenSocket.GZIPReadLineSocket(
					ApplicationApp.ipAdd, ApplicationApp.port, null, "regzip "
							+ jsonget_con.toString(), 60000);
			if (resultbyte != null) {
				String result = DataDispose
						.decompressionByteToStringGZIP(resultbyte);
				String data = CheckData.CheckStrReturn(result, context);
				if (data != null && data.length() > 0) {
					// As with the list reply, the leading character is dropped before parsing.
					JSONObject jsonObject = new JSONObject(result.substring(1,
							result.length()));
					return disposeMsg(jsonObject, mid);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Stores one live message and announces it. It parses the headers and normalises the recipient
	 * group. It then writes group, message and content rows, plus file info, to mamsDB for each
	 * part, makes sure the sender and group users exist locally, and finally broadcasts the
	 * details and posts a notification. Returns 0 on success or null input, and -1 on a header or
	 * storage failure.
	 */
	public int disposeMsg(JSONObject msgcontent, String mid) {
		if (msgcontent != null) {
			String content;
			String notifycon = "";
			String type = "";
			JSONArray jsonAddress;
			JSONArray sendGroupJson;
			JSONArray contentJson = null;
			JSONObject mlotherJsonObject;
			JSONObject headers;
			long msgid = -1;
			long groupId = 0;
			long time;
			long filesize = 0;
			try {
				content = msgcontent.getString("content");
				headers = msgcontent.getJSONObject("headers");
				totalHeader = headers;
				jsonAddress = new JSONArray();
				jsonAddress.put(headers.getString("elbefen-send-from-id"));
				time = headers.getLong("elbefen-send-time");
				sendGroupJson = headers.getJSONArray("elbefen-send-group");
				mlotherJsonObject = new JSONObject();
				mlotherJsonObject.put("alarm-level",
						headers.getString("alarm-level"));
				mlotherJsonObject.put("smid", mid);
				// Group ids are copied into longs; an entry that cannot be read as a long stays 0.
				long[] tempLong = new long[sendGroupJson.length()];
				for (int i = 0; i < sendGroupJson.length(); i++) {
					try {
						tempLong[i] = sendGroupJson.getLong(i);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e(ApplicationApp.TAG,
								"server getMsgFromId JSON exception 2");
					}
				}
				// An exchange sort into ascending order. Example: [7,3,7] becomes [3,7,7], because
				// 7 and 3 swap at i=0 and nothing moves after that.
				for (int i = 0; i < sendGroupJson.length() - 1; i++) {
					for (int j = i; j < sendGroupJson.length(); j++) {
						if (tempLong[i] > tempLong[j]) {
							long temp = tempLong[j];
							tempLong[j] = tempLong[i];
							tempLong[i] = temp;
						}
					}
				}
				// Rebuilds the group as strings and drops adjacent repeats, so [3,7,7] becomes
				// ['3','7']. The same set of recipients thus gives the same stored group text
				// whatever order the server sent.
				sendGroupJson = new JSONArray();
				long returnlastid = -1;
				for (int i = 0; i < tempLong.length; i++) {
					if (returnlastid != tempLong[i]) {
						sendGroupJson.put("" + tempLong[i]);
					}
					returnlastid = tempLong[i];
				}
			} catch (Exception e) {
				Log.e(ApplicationApp.TAG, "MamsServer Exception2");
				return -1;
			}
			try {
				try {
					contentJson = new JSONArray(content);
				} catch (Exception e2) {
					Log.e(ApplicationApp.TAG,
							"mamsServer getMsgfromId msg type is null");
				}
				if (contentJson == null) {
					// Times are stored and broadcast as the header value times 1000.
					groupId = ApplicationApp.mamsDB.insertMsgGroupList(
							sendGroupJson.toString(), time * 1000, content, 0,
							"", 1, true);
					msgid = ApplicationApp.mamsDB.insertMsgList(groupId, 0,
							time * 1000,
							headers.getLong("elbefen-send-from-id"), "", "-1",
							mlotherJsonObject.toString());
					ApplicationApp.mamsDB.insertMsgContent(msgid, content, "",
							"text", "");
					notifycon = content;
					type = "text";
				} else {
					// Every part inserts a group-list row and overwrites groupId, but only the
					// first part creates the message row. Content from every later part attaches
					// to that same msgid.
					for (int i = 0; i < contentJson.length(); i++) {
						JSONObject contentjsonObject = contentJson
								.getJSONObject(i);
						if (contentjsonObject.getString("type").equals("text")
								|| contentjsonObject.getString("type").equals(
										"html")) {
							notifycon = contentjsonObject.getString("content");
							groupId = ApplicationApp.mamsDB.insertMsgGroupList(
									sendGroupJson.toString(), time * 1000,
									notifycon, 0, "", 1, true);
							if (msgid == -1) {
								msgid = ApplicationApp.mamsDB.insertMsgList(
										groupId, 0, time * 1000,
										headers.getLong("elbefen-send-from-id"),
										"", "-1", mlotherJsonObject.toString());
							}
							ApplicationApp.mamsDB.insertMsgContent(msgid,
									contentjsonObject.getString("content"), "",
									contentjsonObject.getString("type"), "");
							type = "text";
							content = notifycon;
						} else if (contentjsonObject.getString("type").equals(
								"pos")) {
							notifycon = "位置";
							groupId = ApplicationApp.mamsDB.insertMsgGroupList(
									sendGroupJson.toString(), time * 1000,
									notifycon, 0, "", 1, true);
							if (msgid == -1) {
								msgid = ApplicationApp.mamsDB.insertMsgList(
										groupId, 0, time * 1000,
										headers.getLong("elbefen-send-from-id"),
										"", "-1", mlotherJsonObject.toString());
							}
							try {
								content = contentjsonObject
										.getString("content");
							} catch (Exception e) {
								content = contentjsonObject.toString();
							}
							ApplicationApp.mamsDB.insertMsgContent(msgid,
									content, "",
									contentjsonObject.getString("type"), "");
							type = "pos";
						} else if (contentjsonObject.getString("type").equals(
								"file")
								|| contentjsonObject.getString("type").equals(
										"tuya")) {
							// A part whose content is not itself a JSON object is used directly as
							// the file description.
							JSONObject filejson = null;
							try {
								filejson = new JSONObject(contentjsonObject
										.getString("content"));
							} catch (Exception e) {
								filejson = contentjsonObject;
							}
							filejson
									.put("filepath", ApplicationApp.savePath
											+ "/files/"
											+ filejson.getString("fileid"));
							groupId = ApplicationApp.mamsDB.insertMsgGroupList(
									sendGroupJson.toString(), time * 1000,
									filejson.getString("filename"), 0, "", 1,
									true);
							// File info is recorded only when this part also created the message
							// row.
							if (msgid == -1) {
								msgid = ApplicationApp.mamsDB.insertMsgList(
										groupId, 0, time * 1000,
										headers.getLong("elbefen-send-from-id"),
										"", "-1", mlotherJsonObject.toString());
								ApplicationApp.mamsDB.insertFileInf(msgid,
										"block", filejson.getString("fileid"),
										filejson.getLong("filesize"), 0,
										filejson.getLong("filesize"),
										filejson.getString("filename"), "",
										ApplicationApp.savePath + "/files/"
												+ filejson.getString("fileid"),
										"");
							}
							content = filejson.toString();
							filesize = filejson.getLong("filesize");
							ApplicationApp.mamsDB.insertMsgContent(msgid,
									filejson.toString(), "",
									contentjsonObject.getString("type"), "");
							type = contentjsonObject.getString("type");
							File file = new File(ApplicationApp.savePath
									+ "/files/" + filejson.getString("fileid"));
							try {
								// A zero-size file is created empty at once. This happens only
								// when its resolved path stays under the files folder, so a fileid
								// whose path segments lead out of that folder is skipped.
								if (!file.exists()
										&& filejson.getLong("filesize") == 0
										&& isInsideFolder(new File(
												ApplicationApp.savePath + "/files"), file)) {
									file.createNewFile();
								}
							} catch (Exception e) {
								Log.e(ApplicationApp.TAG,
										"MamsServer disposemsg  file filesize exception e");
							}

							if (type.equals("file")) {
								notifycon = "文件";
							} else if (type.equals("tuya")) {
								notifycon = "涂鸦";
							}
						} else if (contentjsonObject.getString("type").equals(
								"voice")) {
							JSONObject voicejson;
							try {
								voicejson = new JSONObject(contentjsonObject
										.getString("content"));
							} catch (Exception e) {
								voicejson = contentjsonObject;
							}
							type = "voice";
							notifycon = "声音";
							// The base64 voice data is written to disk. Only the returned path and
							// voicelength, or a fixed fallback, go into the stored content.
							String voicePath = DataDispose.writeFileBase64(
									voicejson.getString("content"),
									ApplicationApp.savePath + "/voice/", "amr");
							JSONObject json = new JSONObject();
							json.put("content", voicePath);
							try {
								json.put("voicelength",
										voicejson.getString("voicelength"));
							} catch (Exception e) {
								json.put("voicelength", "未知");
							}
							content = json.toString();
							groupId = ApplicationApp.mamsDB.insertMsgGroupList(
									sendGroupJson.toString(), time * 1000,
									"声音", 0, "", 1, true);
							if (msgid == -1) {
								msgid = ApplicationApp.mamsDB.insertMsgList(
										groupId, 0, time * 1000,
										headers.getLong("elbefen-send-from-id"),
										"", "-1", mlotherJsonObject.toString());
							}
							ApplicationApp.mamsDB.insertMsgContent(msgid,
									json.toString(), "",
									contentjsonObject.getString("type"), "");
						} else if (contentjsonObject.getString("type").equals(
								"write")) {
							JSONObject writejson;
							try {
								writejson = new JSONObject(contentjsonObject
										.getString("content"));
							} catch (Exception e) {
								writejson = contentjsonObject;
							}
							type = "write";
							notifycon = "手写";
							String wpath = ApplicationApp.savePath
									+ "/img/write/";
							File writefile = new File(wpath);
							// Creates the write-image folder before the image is written into it.
							writefile.mkdirs();
							String writePath = DataDispose.writeFileBase64(
									writejson.getString("content"), wpath,
									"jpg");
							JSONObject json = new JSONObject();
							json.put("content", writePath);
							content = json.toString();
							groupId = ApplicationApp.mamsDB.insertMsgGroupList(
									sendGroupJson.toString(), time * 1000,
									"手写", 0, "", 1, true);
							if (msgid == -1) {
								msgid = ApplicationApp.mamsDB.insertMsgList(
										groupId, 0, time * 1000,
										headers.getLong("elbefen-send-from-id"),
										"", "-1", mlotherJsonObject.toString());
							}
							ApplicationApp.mamsDB.insertMsgContent(msgid,
									content, "",
									contentjsonObject.getString("type"), "");
						} else if (contentjsonObject.getString("type").equals(
								"broadcast")) {
							contentjsonObject.put("text-to-speech",
									headers.getString("text-to-speech"));
							content = contentjsonObject.toString();
							groupId = ApplicationApp.mamsDB.insertMsgGroupList(
									sendGroupJson.toString(), time * 1000,
									"通知", 0, "", 1, true);
							// A broadcast part stores '-2' instead of '-1' in the message row when
							// read-type is click-link. A missing read-type falls back to '-1'.
							if (msgid == -1) {
								try {
									if (headers.getString("read-type").equals(
											"click-link")) {
										msgid = ApplicationApp.mamsDB
												.insertMsgList(
														groupId,
														0,
														time * 1000,
														headers.getLong("elbefen-send-from-id"),
														"",
														"-2",
														mlotherJsonObject
																.toString());
									} else {
										msgid = ApplicationApp.mamsDB
												.insertMsgList(
														groupId,
														0,
														time * 1000,
														headers.getLong("elbefen-send-from-id"),
														"",
														"-1",
														mlotherJsonObject
																.toString());
									}
								} catch (Exception e) {
									msgid = ApplicationApp.mamsDB
											.insertMsgList(
													groupId,
													0,
													time * 1000,
													headers.getLong("elbefen-send-from-id"),
													"",
													"-1",
													mlotherJsonObject
															.toString());
								}
							}
							ApplicationApp.mamsDB.insertMsgContent(msgid,
									content, "",
									contentjsonObject.getString("type"), "");
							type = contentjsonObject.getString("type");
							try {
								notifycon = contentjsonObject
										.getString("content");
							} catch (Exception e) {
								try {
									notifycon = contentjsonObject
											.getString("title");
								} catch (Exception e1) {
									notifycon = "通知";
								}
							}
						}
					}
				}
				JSONArray tempArray;
				Cursor namec;
				// With fewer than three recipients, only the sender is looked up. If the sender is
				// absent, the whole group is fetched and the sender is queried again. Larger
				// groups first fetch any missing members, as getHistoryMsg does, and then query
				// the sender.
				if (sendGroupJson.length() < 3) {
					tempArray = new JSONArray();
					tempArray.put(headers.getLong("elbefen-send-from-id"));
					namec = ApplicationApp.mamsDB.quaryUserInId(
							tempArray.toString(), true);
					if (!namec.moveToFirst()) {
						managerUnknowUser(sendGroupJson, null);
						namec.close();
						namec = ApplicationApp.mamsDB.quaryUserInId(
								tempArray.toString(), true);
					}
				} else {
					tempArray = new JSONArray();
					for (int i = 0; i < sendGroupJson.length(); i++) {
						tempArray.put(sendGroupJson.getLong(i));
					}
					namec = ApplicationApp.mamsDB.quaryUserInId(
							tempArray.toString(), true);
					if (namec.getCount() != sendGroupJson.length()) {
						if (namec.getCount() == 0) {
							managerUnknowUser(sendGroupJson, null);
						} else if (namec.moveToFirst()) {
							JSONArray jsonarr = new JSONArray();
							do {
								jsonarr.put(namec.getLong(namec
										.getColumnIndex("id")));
							} while (namec.moveToNext());
							managerUnknowUser(sendGroupJson, jsonarr);
						}
					}
					namec.close();
					tempArray = new JSONArray();
					tempArray.put(headers.getLong("elbefen-send-from-id"));
					namec = ApplicationApp.mamsDB.quaryUserInId(
							tempArray.toString(), true);
				}
				try {
					long fromidT = headers.getLong("elbefen-send-from-id");
					if (fromidT != 340) {
						try {
							ApplicationApp.isonline.getString(fromidT + "");
						} catch (Exception e2) {

						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// The broadcast goes out only when the sender row exists, since name and facepath
				// come from it. The notification is posted either way.
				if (namec.moveToFirst()) {
					Intent intent = new Intent();
					intent.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
					intent.putExtra("action", "get");
					intent.putExtra("id", msgid);
					intent.putExtra("fromid",
							headers.getString("elbefen-send-from-id"));
					intent.putExtra("groupid", groupId);
					intent.putExtra("address", jsonAddress.toString());
					intent.putExtra("name",
							namec.getString(namec.getColumnIndex("loginname")));
					intent.putExtra("sendgroup", sendGroupJson.toString());
					intent.putExtra("content", content);
					intent.putExtra("time", 1000 * time);
					intent.putExtra(
							"facepath",
							namec.getString(namec.getColumnIndex("faceurl")));
					// filesize is non-zero only for file and tuya parts, and is cast to int for
					// the extra.
					intent.putExtra("filesize", (int) filesize);
					intent.putExtra("type", type);
					intent.putExtra("mlother", mlotherJsonObject.toString());
					context.sendBroadcast(intent);
				}
				namec.close();
				ApplicationApp.appNotification.addMsgNotificaction(notifycon);
			} catch (Exception e1) {
				Log.e(ApplicationApp.TAG, "MamsServer Exception1");
				e1.printStackTrace();
				return -1;
			}
		}
		return 0;
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String sqlEscape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// Whether a file resolves to a location below the given folder
	private static boolean isInsideFolder(File folder, File file)
			throws IOException {
		String base = folder.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base
				+ File.separator);
	}

	// Queue access shared by setMsgIdFromBroadCast and MessageThread, under one lock
	private static boolean hasQueuedMsg() {
		synchronized (MsgDispose.class) {
			return msgIdList.size() > 0;
		}
	}

	private static GetMsgContent firstQueuedMsg() {
		synchronized (MsgDispose.class) {
			return msgIdList.get(0);
		}
	}

	private static void removeQueuedMsg() {
		synchronized (MsgDispose.class) {
			msgIdList.removeFirst();
		}
	}

	/**
	 * Fetches user info with 'get_user_info' for the ids in sendGroupJson that are not in
	 * finderArray, or for all of them when finderArray is null. Each returned user is written into
	 * MsgUserInf with REPLACE, so existing rows are overwritten. Example: group [1,2,3] with
	 * finderArray [2] requests [1,3].
	 */
	public void managerUnknowUser(JSONArray sendGroupJson, JSONArray finderArray) {
		JSONArray realJsonArray = new JSONArray();
		if (finderArray == null) {
			realJsonArray = sendGroupJson;
		} else {
			boolean result = true;
			// An id counts as known when any found id equals it. The flag is reset after each id.
			for (int i = 0; i < sendGroupJson.length(); i++) {
				for (int j = 0; j < finderArray.length(); j++) {
					try {
						if (sendGroupJson.getLong(i) == finderArray.getLong(j)) {
							result = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (result) {
					try {
						realJsonArray.put(sendGroupJson.getLong(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				result = true;
			}
		}
		try {
			JSONArray arr = new JSONArray();
			arr.put("get_user_info");
			arr.put(ApplicationApp.selfId + "");
			arr.put(ApplicationApp.securitycode);
			arr.put(realJsonArray.toString());
			// Reuses contentsc for the request. The reply is gzip data that is decompressed below.
			byte[] result = ElbefenSocket.GZIPReadLineSocket(
					ApplicationApp.ipAdd, ApplicationApp.port, contentsc,
					"regzip " + arr.toString(), 40000);
			if (result != null) {
				String feedback = DataDispose.decompressionByteToStringGZIP(result);
				// Only a reply that starts with '+' is parsed. The refresh broadcast is sent even
				// when the reply lists no users.
				if (feedback != null && feedback.startsWith("+")) {
					JSONArray userData = new JSONArray(feedback.substring(1));
					if (userData.length() > 0) {
						for (int j = 0; j < userData.length(); j++) {
							JSONObject jsonBack = userData.getJSONObject(j);

							String work_phone = jsonBack
									.getString("telephone");
							String birthday;
							String address;
							String qq;
							String mail;
							String description;
							String loginname;
							String letter;
							birthday = "";
							// The literal string 'null' from the server is stored as an empty
							// value.
							if (jsonBack.getString("address").equals("null")) {
								address = "";
							} else {
								address = jsonBack.getString("address");
							}
							qq = "";
							if (jsonBack.getString("email").equals("null")) {
								mail = "";
							} else {
								mail = jsonBack.getString("email");
							}
							description = "";
							loginname = jsonBack.getString("realname");
							// The index letter comes from the baijiaxing table for the first
							// character of the name, then from PinYin.hanziToPingHead, then '?'.
							// An empty realname makes substring throw in the fallback too. The
							// outer catch then skips the remaining users and the refresh
							// broadcast.
							try {
								letter = ApplicationApp.baijiaxing
										.getString(loginname.substring(0, 1));
							} catch (Exception e) {
								letter = PinYin.hanziToPingHead(loginname
										.substring(0, 1));
								if (letter.length() == 0) {
									letter = "?";
								}
							}
							// Server values pass through sqlEscape. Columns groupname through
							// roleid and the final hash get empty strings, and birthday, qq and
							// remark get their empty locals. The telephone value fills both phone
							// and workphone.
							String insert = "replace  into MsgUserInf(username,id,letter,phone,loginname,groupname,groupid,rolename,roleid,faceurl,sex,workphone,birthday,address,qq,email,remark,hash) "
									+ "values("
									+ "'"
									+ sqlEscape(ApplicationApp.accountName)
									+ "',"
									+ "'"
									+ sqlEscape(jsonBack.getString("id"))
									+ "'," // id
									+ "'"
									+ sqlEscape(letter.toUpperCase())
									+ "',"
									+ "'"
									+ sqlEscape(jsonBack.getString("telephone"))
									+ "',"
									+ "'"
									+ sqlEscape(loginname)
									+ "',"
									+ "'"
									+ "',"
									+ "'"
									+ "',"
									+ "'"
									+ "',"
									+ "'"
									+ "',"
									+ "'"
									+ sqlEscape(jsonBack.getString("avatar"))
									+ "',"
									+ // 头像
									"'"
									+ sqlEscape(jsonBack.getString("gender"))
									+ "',"
									+ // 性别
									"'"
									+ sqlEscape(work_phone)
									+ "',"
									+ "'"
									+ birthday
									+ "',"
									+ "'"
									+ sqlEscape(address)
									+ "',"
									+ "'"
									+ qq
									+ "',"
									+ "'"
									+ sqlEscape(mail)
									+ "',"
									+ "'"
									+ description
									+ "',"
									+ // 描述
									"'" + "')";
							ApplicationApp.mamsDB.execSQL(insert);
						}
					}
					Intent intent = new Intent();
					intent.setAction("com.elbefen.medicalcenter.msglistpage");
					intent.putExtra("action", "get");
					context.sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores one message from the history list much as disposeMsg does, but without broadcasts,
	 * notifications or user lookups; it records recipient ids in usersObj instead. Returns 1 as
	 * soon as a setalarm part is met, with earlier parts already stored. Returns -1 on failure and
	 * 0 otherwise.
	 */
	public int saveHistoryMsg(JSONObject msgcontent) {
		String TAG = "mams his_msg";
		if (msgcontent != null) {
			String content;
			JSONArray jsonAddress;
			JSONArray sendGroupJson;
			JSONArray contentJson = null;
			JSONObject mlotherJsonObject;
			JSONObject headers;
			long msgid = -1;
			long groupId = 0;
			long time;
			try {
				content = msgcontent.getString("content");
				headers = msgcontent.getJSONObject("headers");
				jsonAddress = new JSONArray();
				jsonAddress.put(headers.getString("elbefen-send-from-id"));
				time = headers.getLong("elbefen-send-time");
				sendGroupJson = headers.getJSONArray("elbefen-send-group");
				// usersObj lives across the messages of one batch; a repeated id overwrites the
				// same key.
				if (usersObj == null) {
					usersObj = new JSONObject();
				}
				for (int i = 0; i < sendGroupJson.length(); i++) {
					usersObj.put(sendGroupJson.getString(i),
							sendGroupJson.getString(i));
				}
				mlotherJsonObject = new JSONObject();
				mlotherJsonObject.put("alarm-level",
						headers.getString("alarm-level"));
				// smid is taken from the message's own id field here, while disposeMsg uses the id
				// it was fetched by.
				mlotherJsonObject.put("smid", msgcontent.getString("id"));
				long[] tempLong = new long[sendGroupJson.length()];
				for (int i = 0; i < sendGroupJson.length(); i++) {
					try {
						tempLong[i] = sendGroupJson.getLong(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				for (int i = 0; i < sendGroupJson.length() - 1; i++) {
					for (int j = i; j < sendGroupJson.length(); j++) {
						if (tempLong[i] > tempLong[j]) {
							long temp = tempLong[j];
							tempLong[j] = tempLong[i];
							tempLong[i] = temp;
						}
					}
				}
				sendGroupJson = new JSONArray();
				long returnlastid = -1;
				for (int i = 0; i < tempLong.length; i++) {
					if (returnlastid != tempLong[i]) {
						sendGroupJson.put("" + tempLong[i]);
					}
					returnlastid = tempLong[i];
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "MsgDispose saveHistoryMsg  exception");
				return -1;
			}
			try {
				try {
					contentJson = new JSONArray(content);
				} catch (Exception e2) {
				}
				if (contentJson == null) {
					groupId = ApplicationApp.mamsDB.insertMsgGroupList(
							sendGroupJson.toString(), time * 1000, content, 0,
							"", 1, true);
					msgid = ApplicationApp.mamsDB.insertMsgList(groupId, 0,
							time * 1000,
							headers.getLong("elbefen-send-from-id"), "", "-1",
							mlotherJsonObject.toString());
					ApplicationApp.mamsDB.insertMsgContent(msgid, content, "",
							"text", "");
				} else {
					for (int i = 0; i < contentJson.length(); i++) {
						JSONObject contentjsonObject;
						contentjsonObject = contentJson.getJSONObject(i);
						if (contentjsonObject.getString("type").equals("text")
								|| contentjsonObject.getString("type").equals(
										"html")) {
							groupId = ApplicationApp.mamsDB.insertMsgGroupList(
									sendGroupJson.toString(), time * 1000,
									contentjsonObject.getString("content"), 0,
									"", 1, true);
							if (msgid == -1) {
								msgid = ApplicationApp.mamsDB.insertMsgList(
										groupId, 0, time * 1000,
										headers.getLong("elbefen-send-from-id"),
										"", "-1", mlotherJsonObject.toString());
							}
							ApplicationApp.mamsDB.insertMsgContent(msgid,
									contentjsonObject.getString("content"), "",
									contentjsonObject.getString("type"), "");
						} else if (contentjsonObject.getString("type").equals(
								"pos")) {
							groupId = ApplicationApp.mamsDB.insertMsgGroupList(
									sendGroupJson.toString(), time * 1000,
									"位置", 0, "", 1, true);
							if (msgid == -1) {
								msgid = ApplicationApp.mamsDB.insertMsgList(
										groupId, 0, time * 1000,
										headers.getLong("elbefen-send-from-id"),
										"", "-1", mlotherJsonObject.toString());
							}
							try {
								content = contentjsonObject.getString("content");
							} catch (Exception e) {
								content = contentjsonObject.toString();
							}
							ApplicationApp.mamsDB.insertMsgContent(msgid,
									content, "",
									contentjsonObject.getString("type"), "");
						} else if (contentjsonObject.getString("type").equals(
								"file")
								|| contentjsonObject.getString("type").equals(
										"tuya")) {
							JSONObject filejson;
							try {
								filejson = new JSONObject(contentjsonObject
										.getString("content"));
							} catch (Exception e) {
								filejson = contentjsonObject;
							}
							// A failure inside a file part is only logged, and the remaining parts
							// are still stored.
							try {
								filejson
										.put("filepath", ApplicationApp.savePath
												+ "/files/"
												+ filejson.getString("fileid"));
								groupId = ApplicationApp.mamsDB.insertMsgGroupList(
										sendGroupJson.toString(), time * 1000,
										filejson.getString("filename"), 0, "", 1,
										true);
								if (msgid == -1) {
									msgid = ApplicationApp.mamsDB.insertMsgList(
											groupId, 0, time * 1000,
											headers.getLong("elbefen-send-from-id"),
											"", "-1", mlotherJsonObject.toString());
									ApplicationApp.mamsDB.insertFileInf(msgid,
											"block", filejson.getString("fileid"),
											filejson.getLong("filesize"), 0,
											filejson.getLong("filesize"),
											filejson.getString("filename"), "",
											ApplicationApp.savePath + "/files/"
													+ filejson.getString("fileid"),
											"");
								}
								ApplicationApp.mamsDB.insertMsgContent(msgid,
										filejson.toString(), "",
										contentjsonObject.getString("type"), "");
								File file = new File(ApplicationApp.savePath
										+ "/files/" + filejson.getString("fileid"));
								if (!file.exists()
										&& filejson.getLong("filesize") == 0
										&& isInsideFolder(new File(
												ApplicationApp.savePath + "/files"), file)) {
									file.createNewFile();
								}
							} catch (Exception e) {
								Log.e(TAG,
										"MsgDispose saveHistoryMsg  file filesize exception e");
							}
						} else if (contentjsonObject.getString("type").equals(
								"voice")) {
							JSONObject voicejson;
							try {
								voicejson = new JSONObject(contentjsonObject
										.getString("content"));
							} catch (Exception e) {
								voicejson = contentjsonObject;
							}
							String voicePath = DataDispose.writeFileBase64(
									voicejson.getString("content"),
									ApplicationApp.savePath + "/voice/", "amr");
							JSONObject json = new JSONObject();
							json.put("content", voicePath);
							try {
								json.put("voicelength",
										voicejson.getString("voicelength"));
							} catch (Exception e) {
								json.put("voicelength", "未知");
							}
							groupId = ApplicationApp.mamsDB.insertMsgGroupList(
									sendGroupJson.toString(), time * 1000,
									"声音", 0, "", 1, true);
							if (msgid == -1) {
								msgid = ApplicationApp.mamsDB.insertMsgList(
										groupId, 0, time * 1000,
										headers.getLong("elbefen-send-from-id"),
										"", "-1", mlotherJsonObject.toString());
							}
							ApplicationApp.mamsDB.insertMsgContent(msgid,
									json.toString(), "",
									contentjsonObject.getString("type"), "");
						} else if (contentjsonObject.getString("type").equals(
								"write")) {
							JSONObject writejson;
							try {
								writejson = new JSONObject(contentjsonObject
										.getString("content"));
							} catch (Exception e) {
								writejson = contentjsonObject;
							}
							String wpath = ApplicationApp.savePath
									+ "/img/write/";
							File writefile = new File(wpath);
							writefile.mkdirs();
							String writePath = DataDispose.writeFileBase64(
									writejson.getString("content"), wpath,
									"jpg");
							JSONObject json = new JSONObject();
							json.put("content", writePath);
							groupId = ApplicationApp.mamsDB.insertMsgGroupList(
									sendGroupJson.toString(), time * 1000,
									"手写", 0, "", 1, true);
							if (msgid == -1) {
								msgid = ApplicationApp.mamsDB.insertMsgList(
										groupId, 0, time * 1000,
										headers.getLong("elbefen-send-from-id"),
										"", "-1", mlotherJsonObject.toString());
							}
							ApplicationApp.mamsDB.insertMsgContent(msgid, json
									.toString(), "", contentjsonObject
									.getString("type"), "");
						} else if (contentjsonObject.getString("type").equals(
								"broadcast")) {
							contentjsonObject.put("text-to-speech",
									headers.getString("text-to-speech"));
							// The stored text is taken after text-to-speech was added, so it
							// carries that header value.
							String notifycont = contentjsonObject.toString();
							contentjsonObject.put("text-to-speech",
									headers.getString("text-to-speech"));
							groupId = ApplicationApp.mamsDB.insertMsgGroupList(
									sendGroupJson.toString(), time * 1000,
									"通知", 0, "", 1, true);
							// Here a message row is inserted for each broadcast part; the other
							// part types check msgid first.
							try {
								if (headers.getString("read-type").equals(
										"click-link")) {
									msgid = ApplicationApp.mamsDB
											.insertMsgList(
													groupId,
													0,
													time * 1000,
													headers.getLong("elbefen-send-from-id"),
													"",
													"-2",
													mlotherJsonObject
															.toString());
								} else {
									msgid = ApplicationApp.mamsDB
											.insertMsgList(
													groupId,
													0,
													time * 1000,
													headers.getLong("elbefen-send-from-id"),
													"",
													"-1",
													mlotherJsonObject
															.toString());
								}
							} catch (Exception e) {
								msgid = ApplicationApp.mamsDB
										.insertMsgList(
												groupId,
												0,
												time * 1000,
												headers.getLong("elbefen-send-from-id"),
												"",
												"-1",
												mlotherJsonObject
														.toString());
							}

							String msgtype = contentjsonObject
									.getString("type");
							ApplicationApp.mamsDB.insertMsgContent(msgid,
									notifycont, "", msgtype, "");
						} else if (contentjsonObject.getString("type").equals(
								"setalarm")) {
							// Returning here skips any parts after the setalarm part;
							// getHistoryMsg counts this result and never notifies for it.
							return 1;
						}
					}
				}
			} catch (Exception e1) {
				Log.e(TAG, "MsgDispose saveHistoryMsg Exception3");
				e1.printStackTrace();
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Keeps looping while list fetching is requested or the queue is not empty, isRunning holds
	 * and selfId is not -1. Each pass handles at most one queued entry and then, if asked, the
	 * pending list. It sleeps when the network is down or a step fails.
	 */
	class MessageThread extends Thread {
		public boolean isRunning = true;
		private int errotcount = 0;

		@Override
		public void run() {
			try {
				isRunning = true;
				while ((isgetList || hasQueuedMsg()) && isRunning
						&& ApplicationApp.selfId != -1) {
					try {
						Log.e("tag", "MessageThread running ");
						// Without a usable network it sleeps 30 s and tests the loop condition
						// again.
						if (CheckDispose.checkNetUsable(context)) {
							if (hasQueuedMsg()) {
								try {
									JSONArray getMsgData = new JSONArray(
											firstQueuedMsg().getMsginf());
									if (getMsgData.getString(0).equals(
											"new")) {
										// After an idle gap over 120000 ms, contentsc is closed so
										// that getMsgfromId opens a fresh one. Math.abs also
										// catches a clock that was set backwards.
										if (Math.abs(System
												.currentTimeMillis()
												- getmsgtime) > 120000) {
											if (contentsc != null) {
												contentsc.close();
												contentsc = null;
											}
										}
										int returnint = getMsgfromId(getMsgData
												.getString(1));
										// A result of 0 refreshes the list page, records the fetch
										// time and resets the error count.
										if (returnint == 0) {
											getmsgtime = System
													.currentTimeMillis();
											Intent intent = new Intent();
											intent.setAction("com.elbefen.medicalcenter.msglistpage");
											intent.putExtra("action", "get");
											context.sendBroadcast(intent);
											errotcount = 0;
										} else if (returnint == 1) {
											Log.e(TAG,
													"不显示通知! boardcast ");
										}
									} else if (getMsgData.getString(0)
											.equals("newschedule")) {
										InteractionAlarms interaction = new InteractionAlarms(
												context);
										if (interaction.downMyAlarms()) {
											errotcount = 0;
										}
									} else if (getMsgData.getString(0)
											.equals("kickout")) {
										CheckData.intoKickOut(context,
												getMsgData.getString(1));
									}
									// Each entry is removed after one attempt whatever the result,
									// so a -1 from getMsgfromId is not retried.
									removeQueuedMsg();
								} catch (Exception e) {
									// drop the message that could not be handled
									removeQueuedMsg();
									e.printStackTrace();
									// continue skips the list fetch for this pass and goes back to
									// the loop test.
									continue;
								}
							}
							if (isgetList && ApplicationApp.selfId != -1) {
								if (serverListSocket()) {
									// The flag is cleared only on success, and the alarms are
									// downloaded after that.
									isgetList = false;
									InteractionAlarms interaction = new InteractionAlarms(
											context);
									interaction.downMyAlarms();
								} else {
									Log.e("tag",
											"serverListSocket fail Thread.sleep(30000);");
									Thread.sleep(30000);
								}
							}
						} else {
							Thread.sleep(30000);
						}
					} catch (Exception e) {
						e.printStackTrace();
						errotcount++;
						// Backoff: 10000 + 2 * errotcount ms for the first nine errors (10002 to
						// 10018 ms), then 30 s each time.
						if (errotcount < 10) {
							Thread.sleep(10000 + errotcount * 2);
						} else {
							Thread.sleep(30000);
						}
					}
				}
			} catch (Exception e) {
				// An exception thrown by a sleep inside the error handler also ends the loop here.
				// The restart check below still runs.
				e.printStackTrace();
			}
			// startThread also treats a worker with this flag cleared as ended, so work queued
			// while this one winds down is picked up by a new worker.
			synchronized (MsgDispose.this) {
				// The outer instance's lock is the one startThread holds, so clearing the flag and
				// deciding to restart cannot interleave with a startThread call.
				isRunning = false;
				if ((isgetList || hasQueuedMsg()) && ApplicationApp.selfId != -1) {
					startThread();
				}
			}
		}
	}

	/**
	 * Non-null while an upload runs; sendCrashLog does nothing while it is set.
	 */
	public UploadFile uFile = null;

	/**
	 * Uploads the error log on a new thread when the file exists and a securitycode is set. The
	 * file is deleted only when UploadFileSendCrashLog returns 0, so a failed upload is tried
	 * again on a later call.
	 */
	public void sendCrashLog() {
		final File file = new File(ApplicationApp.savePath,
				ApplicationApp.errfileName);
		if ((uFile == null) && (file.exists())
				&& !ApplicationApp.securitycode.isEmpty()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONArray sendArray = new JSONArray();
						// The pair is ordered with the smaller id first: selfId 9 gives ['4','9']
						// and selfId 2 gives ['2','4'].
						if (ApplicationApp.selfId > 4) {
							sendArray.put("4");
							sendArray.put(ApplicationApp.selfId + "");
						} else {
							sendArray.put(ApplicationApp.selfId + "");
							sendArray.put("4");
						}
						// The upload id is DataDispose.FileMD5 of the log path with '.errlog'
						// appended, so the same log contents map to the same id.
						String fileId = DataDispose.FileMD5(ApplicationApp.savePath
								+ "/" + ApplicationApp.errfileName)
								+ ".errlog";
						JSONObject jsonFile = new JSONObject();
						jsonFile.put("fileid", fileId);
						jsonFile.put("filename", ApplicationApp.errfileName);
						jsonFile.put("filesize", file.length());
						jsonFile.put("filepath", file.getAbsolutePath());
						uFile = new UploadFile(-1L, fileId, sendArray.toString(),
								false, -1, null, jsonFile.toString(), "file");
						if (uFile.UploadFileSendCrashLog(ApplicationApp.savePath + "/" + ApplicationApp.errfileName) == 0) {
							file.delete();
						}
						// Clearing uFile, here and in the catch, lets a later call start a new
						// upload.
						uFile = null;
					} catch (Exception e) {
						e.printStackTrace();
						uFile = null;
					}
				}
			}).start();
		}
	}

}
