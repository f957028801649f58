/*
 * Queries system services for two runtime states: whether a network is connected, and whether a
 * service with a given class name is in the running services list that ActivityManager reports.
 */
package com.elbefen.mynciclib.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.List;

/**
 * 状态检查
 */
public class CheckDispose {

	/**
	 * 网络是否可用
	 */
	public static boolean checkNetUsable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as unusable; a
		// network that exists but is still connecting also gives false.
		return info != null && info.isConnected();
	}

	/**
	 * 类名为serviceClassName的Service是否正在运行
	 */
	public static boolean serverIsWorked(Context context, String serviceClassName) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = am
				.getRunningServices(Integer.MAX_VALUE);
		if (list == null)
			return false;
		for (ActivityManager.RunningServiceInfo info : list) {
			if (info.service.getClassName().equals(serviceClassName))
				return true;
		}
		return false;
	}
}
