/*
 * Screens server replies and checks for app updates. CheckStrReturn passes replies beginning with
 * "+" through unchanged. Known "-" error codes force a logout screen with an alarm sound, other
 * "-" messages are shown as a toast, and every other reply returns null. get_update_version
 * compares a hash fetched from the server with the installed package's MD5. It returns the update
 * notes when they differ, "new" when they match, and "" on any failure.
 */
package com.elbefen.medicalcenter.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.KickOut;
import com.elbefen.medicalcenter.activity.MainActivity;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.helper.PlayVoice;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckData
{
	// 返回结果验证
	public static void intoKickOut(Context context, String con)
	{
		MainActivity.logout();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("kickout_con", con);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClass(context, KickOut.class);
		context.startActivity(intent);

		PlayVoice.playVoice_Res(context, R.raw.alarm);
	}

	public static String CheckStrReturn(String result, Context context)
	{
		// Null or empty replies return null without any logout or toast.
		if (result == null || result.length() <= 0)
			return null;

		if (result.startsWith("+"))
			return result;

		if (result.startsWith("-安全效验失败"))
		{
			intoKickOut(context, "安全效验失败");
			return null;
		}
		if (result.startsWith("-100"))
		{
			intoKickOut(context, "软件校验失败");
			return null;
		}
		if (result.startsWith("-200"))
		{
			intoKickOut(context, "用户不存在");
			return null;
		}
		if (result.startsWith("-300"))
		{
			intoKickOut(context, "密码不正确");
			return null;
		}

		if (result.startsWith("-400"))
		{

			intoKickOut(context, "安全码不正确");
			return null;
		}
		if (result.startsWith("-500"))
		{
			intoKickOut(context, "安全码过期");
			return null;
		}

		// Any other "-" reply shows the text after the dash, so "-abc" shows "abc". A failure
		// while showing the toast is ignored.
		if (result.startsWith("-"))
		{
			try
			{
				ApplicationApp.toastShow(result.substring(1));
			} catch (Exception e)
			{
			}
			return null;
		}

		return null;
	}

	public static String get_update_version(Context context)
	{
		String path = "http://" + ApplicationApp.ipAdd + "/app/";
		String hashtxt = "zyfy.hash.txt";
		String contenttxt = "zyfy.note.txt";
		try
		{
			URL url = new URL(path + hashtxt);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();// 创建连接
			connection.setRequestMethod("GET"); // 设置请求方法为GET
			connection.setReadTimeout(12000);
			connection.setConnectTimeout(12000);
			// Any status other than 200 ends the check with "" instead of an exception.
			if (connection.getResponseCode() != 200)
			{
				connection.disconnect();
				return "";
			}

			String updataCon;
			try
			{
				updataCon = FileDispose.readStream(connection.getInputStream());
			} finally
			{
				connection.disconnect();
			}

			// A mismatch between the server hash and the installed package's MD5 means an update
			// exists, so the notes file is fetched and its text returned.
			String sign = DataDispose.getPackageMD5(context);
			if (!sign.equals(updataCon))
			{
				try
				{
					URL conurl = new URL(path + contenttxt);
					HttpURLConnection conconnection = (HttpURLConnection) conurl.openConnection();// 创建连接
					conconnection.setRequestMethod("GET"); // 设置请求方法为GET
					conconnection.setReadTimeout(12000);
					conconnection.setConnectTimeout(12000);
					if (conconnection.getResponseCode() != 200)
					{
						conconnection.disconnect();
						return "";
					}
					try
					{
						return FileDispose.readStream(conconnection.getInputStream());
					} finally
					{
						conconnection.disconnect();
					}
				} catch (Exception e)
				{
					Log.e("zyfy", "get_update_version UPDATE get_update_version exception e");
					e.printStackTrace();
					return "";
				}

			}
			Log.e("zyfy", "get_update_version checkUpdata 当前版本已是最新");// 当前版本已是最新
			connection.disconnect();
			SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
			// Stores the first 10 characters of the formatted current time under "update", and
			// only when no update was found.
			String upadteTime = DataDispose.LongTimetoString(System.currentTimeMillis()).substring(0, 10);
			editor.putString("update", upadteTime);
			editor.commit();

			return "new";
		} catch (IOException e)
		{
			e.printStackTrace();
			Log.e("zyfy", "get_update_version get_update_version IOException e1");
			return "";
		} catch (Exception e)
		{
			e.printStackTrace();
			Log.e("zyfy", "get_update_version get_update_version Exception e");
			return "";
		}
	}

}
