package com.elbefen.medicalcenter.chat;

import android.app.Activity;

/**
 * 转发文件的页面。代码中只用到它的静态字段：转发前记下被转发文件的文件名。
 */
public class MsgAddSharePage extends Activity {

	/**正在转发的文件名**/
	public static String shareFieName = "";

}
