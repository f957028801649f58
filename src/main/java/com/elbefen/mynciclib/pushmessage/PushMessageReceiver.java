/*
 * Starts MessageService on any broadcast this receiver gets whenever the helper reports the
 * service as not running; exceptions are printed and ignored.
 */
package com.elbefen.mynciclib.pushmessage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elbefen.mynciclib.helper.CheckDispose;

public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (!CheckDispose.serverIsWorked(context,
					"com.elbefen.mynciclib.pushmessage.MessageService")) {
				Intent intent2 = new Intent();
				// Targets the service by class name within the receiving context's package.
				intent2.setClassName(context,
						"com.elbefen.mynciclib.pushmessage.MessageService");
				context.startService(intent2);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
