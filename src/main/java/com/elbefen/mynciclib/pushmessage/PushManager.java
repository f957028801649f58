/*
 * Lets a client app obtain the push id and register with MessageService. startWork binds to the
 * service, and the connection callback passes this app's package name through setApplicationName,
 * which leads the service to broadcast its id back. unbindService releases that binding.
 * getBoardCastId returns the id the service already holds, or else performs the same registration
 * handshake itself on a throwaway socket.
 */
package com.elbefen.mynciclib.pushmessage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elbefen.mynciclib.helper.DataDispose;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.json.JSONArray;

public class PushManager {
	private Context context = null;
	public ElbefenAIDL aidlService;// 绑定
	/**
	 * Disconnects since the last successful bind; startWork resets it to 0.
	 */
	int error = 0;// 服务断开次数

	/**
	 * Uses the context saved by startWork, so startWork must run first, and it does blocking
	 * network I/O, so it must run off the main thread. Returns "" when the handshake fails or the
	 * reply does not start with "+". The socket is closed in every case, and the id obtained here
	 * is not stored.
	 */
	public String getBoardCastId() {
		if (MessageService.boardcastid != null
				&& MessageService.boardcastid.length() > 0) {
			return MessageService.boardcastid;
		}
		Socket mainSocket = null;
		try {
			String boardcastid = "";
			mainSocket = new Socket();
			SocketAddress isa = new InetSocketAddress(MessageService.ipAdd,
					MessageService.port);
			mainSocket.connect(isa, 20000);
			PrintWriter outs = new PrintWriter(mainSocket.getOutputStream());
			JSONArray regArray = new JSONArray();
			regArray.put("reg_device");
			regArray.put(DataDispose.loadDeviceId(context));
			regArray.put(DataDispose.getDeviceInf(context));
			outs.print(regArray.toString() + "\r\n");
			outs.flush();
			BufferedReader ins = new BufferedReader(new InputStreamReader(
					mainSocket.getInputStream()));
			String result = ins.readLine();
			if (result.startsWith("+")) {
				JSONArray readArray = new JSONArray(result.substring(1));
				boardcastid = readArray.getString(0);
				return boardcastid;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (mainSocket != null) {
				try {
					mainSocket.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return "";
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.e("magc", "onServiceConnected bind service .....");
			aidlService = ElbefenAIDL.Stub.asInterface(service);
			if (aidlService != null) {
				try {
					aidlService.setApplicationName(context.getPackageName());
				} catch (RemoteException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.e("magc", "dis onServiceDisconnected service .....");
			// Rebinds through startWork while error stays below 4; a successful bind resets it to
			// 0.
			error++;
			if (error < 4)
				startWork(context);
		}
	};

	public void startWork(Context context) {
		this.context = context;
		try {
			// The action string is limited to this app's package, so the service in the same app
			// is bound; BIND_AUTO_CREATE creates it if needed.
			Intent service = new Intent(
					"com.elbefen.mynciclib.pushmessage.MessageService").setPackage(context.getPackageName());
			boolean bindsuccess = context.bindService(service, conn,
					context.BIND_AUTO_CREATE);
			if (bindsuccess) {
				error = 0;
			}
			Log.i("tag", "bindService bindsuccess xxxxxxxxxxxxxx="
					+ bindsuccess);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public void unbindService(){
		try{
			context.unbindService(conn);
		}
		catch(Exception ex){
           ex.printStackTrace();
		}
	}
}
