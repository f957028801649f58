/*
 * Keeps one long-lived TCP connection to the push server and relays incoming messages to other
 * apps as broadcasts and notifications. onCreate schedules a repeating alarm that re-delivers
 * onStartCommand every repeatTime seconds. Each such call either writes "1" on the live socket or
 * replaces a MessageThread that is missing, dead or idle too long. MessageThread connects through
 * createSocket, which registers the device, stores the returned id in the static boardcastid and
 * leaves the reader in ins; the thread then reads one message line at a time until the connection
 * drops. Client apps bind through MyServiceImpl to add their package name and receive boardcastid.
 */
package com.elbefen.mynciclib.pushmessage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elbefen.mynciclib.helper.CheckDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.helper.NotificationCenter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageService extends Service {
	private Context context = null;
	private AlarmManager am = null;
	private PendingIntent pendingIntent = null;
	/**
	 * Seconds between alarm firings; onCreate multiplies by 1000, so 30 gives a 30000 ms repeat.
	 */
	private int repeatTime = 30;// 定时器闹铃时间（秒），每隔多少时间启动该服务
	/**
	 * Set by MessageThread at the top of every loop pass; onStartCommand treats a value older than
	 * 180000 ms as a stalled thread.
	 */
	private long messageRunTime = 0;// 消息线程上次运行的时间
	private MessageThread thread = null;// 线程
	private Socket mainSocket = null;// 主连接
	private NotificationCenter notiCenter;// 通知栏
	/**
	 * Reader opened by createSocket on mainSocket and then read by MessageThread, so it is
	 * replaced on each reconnect.
	 */
	private BufferedReader ins;// 接收流
	/**
	 * Static so PushManager and bound clients see the id set by the last successful createSocket;
	 * empty until then.
	 */
	public static String boardcastid = "";// 获取长连接的key

	public static final String ipAdd = "push.pushservice.example";
	// 端口
	public static final int port = 2195;
	/**
	 * Static list of package names passed to setApplicationName, which keeps it free of
	 * duplicates.
	 */
	private static List<String> applicationName = new ArrayList<String>();// 已注册的应用包名

	@Override
	public void onCreate() {
		Log.i("tag", "MessagesService onCreate");
		context = this;
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		notiCenter = new NotificationCenter(context);
		// The alarm targets this same service with no extras, so each firing reaches
		// onStartCommand; a trigger time of 0 is already past, so the first firing comes at once.
		pendingIntent = PendingIntent
				.getService(this, 0, new Intent(this, MessageService.class), 0);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, repeatTime
				* 1000, pendingIntent);
	}

	// 管理服务
	private ElbefenAIDL.Stub player = new MyServiceImpl();

	private class MyServiceImpl extends ElbefenAIDL.Stub {

		@Override
		public void setSecurityCode(String scode) throws RemoteException {

		}

		@Override
		public void setApplicationId(String appid) throws RemoteException {

		}

		@Override
		public void setApplicationName(String name) throws RemoteException {

			// Adds name only if no equal entry exists; the loop still scans the whole list, since
			// continue does not leave it.
			boolean isadd = true;
			for (int i = 0; i < applicationName.size(); i++) {
				if (applicationName.get(i).equals(name)) {
					isadd = false;
					Log.i("tag", applicationName.get(i));
					continue;
				}
			}
			if (isadd) {
				applicationName.add(name);
			}
			// The id goes only to the calling package; before any connection has succeeded nothing
			// is sent, and that app gets no id from this call.
			if (boardcastid != null && boardcastid.length() > 0) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.boardcastid");
				intent.setPackage(name);
				intent.putExtra("boardcastid", boardcastid);
				context.sendBroadcast(intent);
			} else {
				Log.e("tag", "boardcastid=null");
			}
		}
	}

	@Override
	public android.os.IBinder onBind(Intent intent) {
		Log.i("tag", "onBind");
		return player;
	};

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("tag", "onUnbind");
		// When the helper reports the service as not running, starts it so it keeps running after
		// clients unbind.
		if (!CheckDispose.serverIsWorked(context,
				"com.elbefen.mynciclib.pushmessage.MessageService")) {
			try {
				Intent localIntent = new Intent();
				localIntent.setClass(this, MessageService.class); // 服务未运行时重新启动Service
				startService(localIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i("tag", "onRebind");
		super.onRebind(intent);
	}

	/**
	 * Connects with a 20000 ms timeout and sends one CRLF-terminated JSON array of "reg_device",
	 * the device id and the device info. A reply line starting with "+" carries a JSON array whose
	 * first element becomes boardcastid. It then sends "listenbroadcast MPNS_<id>" and returns
	 * true only when the second reply also starts with "+"; any other reply, a null line (which
	 * throws) or an I/O error gives false.
	 */
	private boolean createSocket() {
		try {
			mainSocket = new Socket();
			SocketAddress isa = new InetSocketAddress(ipAdd, port);
			mainSocket.connect(isa, 20000);
			PrintWriter outs = new PrintWriter(mainSocket.getOutputStream());
			JSONArray regArray = new JSONArray();
			regArray.put("reg_device");
			regArray.put(DataDispose.loadDeviceId(context));
			regArray.put(DataDispose.getDeviceInf(context));
			outs.print(regArray.toString() + "\r\n");
			outs.flush();
			ins = new BufferedReader(new InputStreamReader(
					mainSocket.getInputStream()));
			String result = ins.readLine();
			if (result.startsWith("+")) {
				JSONArray readArray = new JSONArray(result.substring(1));
				boardcastid = readArray.getString(0);
				Intent intent = new Intent();
				intent.setAction("com.elbefen.pushserver.boardcastid");
				intent.setPackage(context.getPackageName());
				intent.putExtra("boardcastid", boardcastid);
				context.sendBroadcast(intent);
				// Example: id abc gives the line "listenbroadcast MPNS_abc" followed by CRLF.
				String boardid = "listenbroadcast "
						+ "MPNS_" + boardcastid + "\r\n";
				outs.print(boardid);
				outs.flush();
				result = ins.readLine();
				if (result.startsWith("+")) {// 监听消息成功
					Log.i("tag", "listen success id=" + boardid);
					Intent intent1 = new Intent();
					intent1.setAction("android.intent.action.pushreload");
					context.sendBroadcast(intent1);
					return true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Time of the last restart from the fallback branch of onStartCommand, used to allow at most
	 * one restart per 1000 ms.
	 */
	long runThreadTime = 0;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("tag", "MessageService server onStartCommand");
		try {
			// The first branch needs a live thread and a known id; otherwise the fallback branch
			// restarts the thread.
			if (thread != null && thread.isAlive() && boardcastid != null
					&& !boardcastid.isEmpty()) {
				// When connected, writes "1" on a fresh writer from a short-lived thread, since
				// Android rejects network I/O on the main thread. A failure stops the thread, so
				// the next alarm takes the fallback branch.
				if (thread.isConnect && mainSocket.isConnected()) {
					try {
						Log.i("tag",
								"MessageService server onStartCommand thread.isConnect && mainSocket.isConnected()");
						thread.outs = new PrintWriter(
								mainSocket.getOutputStream());
						final PrintWriter outs = thread.outs;
						new Thread() {// 网络写入不能在主线程
							@Override
							public void run() {
								outs.print("1");
								outs.flush();
							}
						}.start();
					} catch (Exception ex) {
						if (thread != null) {
							thread.isRunning = false;// 关闭线程
							thread = null;
						}
					}
				} else if (Math.abs(messageRunTime - System.currentTimeMillis()) > 180 * 1000) {// 线程超过3分钟未运行
					Log.i("tag",
							"MessageService server onStartCommand Math.abs(messageRunTime - System.currentTimeMillis())>180000");
					if (thread != null) {
						thread.isRunning = false;// 关闭线程
						thread = null;
					}
					// Clearing isRunning alone would leave the old thread blocked in readLine;
					// closing the socket makes that read fail, so its loop ends.
					FileDispose.closeQuietly(mainSocket);// 结束旧线程阻塞中的读取
					Log.e("tag", "start messagethread");
					thread = new MessageThread();
					thread.isRunning = true;
					thread.start();
				}
			} else {
				// Debounces repeated start commands: two calls 500 ms apart start only one thread.
				if (Math.abs(System.currentTimeMillis() - runThreadTime) > 1000) {

					runThreadTime = System.currentTimeMillis();

					Log.i("tag",
							"MessageService server onStartCommand thread == null || !thread.isAlive()");
					if (thread != null) {
						thread.isRunning = false;// 关闭线程
						thread = null;
					}
					FileDispose.closeQuietly(mainSocket);// 结束旧线程阻塞中的读取
					Log.e("tag", "start messagethread");
					thread = new MessageThread();
					thread.isRunning = true;
					thread.start();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		try {
			Log.i("tag", "MessageService server onDestroy");
			if (thread != null) {
				thread.isRunning = false;// 关闭线程
				thread = null;
			}
			FileDispose.closeQuietly(mainSocket);// 结束旧线程阻塞中的读取
			Intent localIntent = new Intent();
			// Stops the thread and closes the socket before asking Android to start the service
			// again; the static boardcastid and applicationName survive into the new run while the
			// process lives.
			localIntent.setClass(this, MessageService.class);// 销毁时重新启动Service
			startService(localIntent);// 重启
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	// 消息线程
	class MessageThread extends Thread {

		/**
		 * Cleared by the service to stop the loop; it is checked only between passes, so a blocked
		 * read must be ended by closing the socket.
		 */
		public boolean isRunning = true;// 线程使用状态
		public boolean isConnect = false;// 是否已经连接
		public PrintWriter outs;// 发送
		/**
		 * Consecutive failed connects; reset to 0 on success and also raised by any exception in a
		 * loop pass.
		 */
		private int errorcount = 0;// 失败次数

		@Override
		public void run() {
			while (isRunning) {
				try {
					messageRunTime = System.currentTimeMillis();
					if (!isConnect) {
						isConnect = createSocket();
						if (isConnect) {
							errorcount = 0;
							outs = new PrintWriter(mainSocket.getOutputStream());
							outs.print("1");
							outs.flush();
						} else {
							errorcount++;
						}
						// Backoff before the next pass: 0 ms after a success and errorcount × 6000
						// ms after failures, so 3 failures wait 18000 ms; from 11 failures on, the
						// wait is a flat 60000 ms.
						if (errorcount > 10) {// 失败超过10次休眠1分钟
							Thread.sleep(60 * 1000);
						} else {
							Thread.sleep(errorcount * 6000);// 按失败次数递增休眠
						}
					} else {
						String result = "";
						try {
							// Blocks until the server sends a line; null means the stream ended,
							// so the next pass reconnects.
							result = ins.readLine();
							if (result == null) {
								isConnect = false;
								continue;
							}
							Log.e("tag", "result=" + result);
							// Drops the line's first character and parses the rest as a JSON
							// object with message and an mps object holding appid, notice and
							// alert.
							JSONObject resultObject = new JSONObject((result
									.substring(1)));
							try {
								String message = resultObject.getString("message");
								JSONObject options = resultObject
										.getJSONObject("mps");
								String packagename = options.getString("appid");
								Intent intent1 = new Intent();
								// Broadcasts the message text as extra "data" to the package named
								// by appid, with action appid + ".pushmessage".
								intent1.setAction(packagename + ".pushmessage");
								intent1.setPackage(packagename);
								intent1.putExtra("data", message);
								context.sendBroadcast(intent1);
								boolean isNotice = true;
								// A notice of true shows the alert text. A missing notice or alert
								// throws here and is swallowed with isNotice still true, so no
								// notification follows.
								try {
									isNotice = options.getBoolean("notice");
									if (isNotice) {
										notiCenter.OtherAppNotification(
												packagename, "提示",
												options.getString("alert"));
									}
								} catch (Exception ex) {
									// 没有notice字段时按已通知处理
								}
								// A notice of false still yields a generic notification when the
								// target app is not running.
								if (!DataDispose.applicationIsRunning(context,
										packagename)) {
									if (!isNotice) {
										notiCenter.OtherAppNotification(packagename,
												"提示", "你有一条新消息!");
									}
								}
							} catch (Exception ex) {
								// 消息内容错误时保持连接，直接读取下一条
								ex.printStackTrace();
								// A malformed message skips to the next line without dropping the
								// connection; failures in the read or the outer parse instead mark
								// the connection lost.
								continue;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							isConnect = false;
						}
					}
					// Logs the device model with each registered package name on every pass.
					Build build = new Build();
					String model = Build.MODEL;
					for (int i = 0; i < applicationName.size(); i++) {
						Log.i("tag", i + "model=" + model
								+ " applicationName = " + applicationName.get(i));
					}
				} catch (Exception ex) {
					// Exceptions such as an interrupted sleep count as a failure, and the loop
					// carries on.
					errorcount++;
					ex.printStackTrace();
				}
			}
		}
	}
}
