/*
 * Syncs schedule alarms with a remote server by sending a gzip socket request whose body is a JSON
 * array: a command name, the own user id, the security code and a command argument. Uploads turn
 * one Alarm into JSON with jsonPackage. Downloads turn each returned JSON object into an Alarm
 * with getTempAlarm, and downMyAlarms replaces the local alarms table with that set. A reply
 * counts as success only when it starts with "+". The per-id alert preferences and the tempAlert,
 * tempVib and tempEnable values that jsonPackage leaves in ApplicationApp carry sound, vibration
 * and enabled settings over to alarms downloaded later.
 */
package com.elbefen.medicalcenter.schedule;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.activity.Login_WebActivity;
import com.elbefen.medicalcenter.helper.CheckData;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractionAlarms {
	final static SimpleDateFormat ALARMFORMAT = new SimpleDateFormat("yyyy-MM-dd",
			Locale.CHINA);
	/**
	 * Shared editor, reopened before each write; every write in this class commits at once.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Rebuilt from scratch by each request method, so a request must not overlap another one on
	 * the same instance.
	 */
	JSONArray alarmsArray;
	/**
	 * Only set by the two-argument constructor. uploadAlarm needs it: with null, jsonPackage
	 * throws on the first field read and uploadAlarm returns false.
	 */
	private Alarm myAlarm=null;
	Context context;

	public InteractionAlarms(Context context) {
		this.context = context;
	}

	public InteractionAlarms(Context context, Alarm myAlarm) {
		this.context = context;
		this.myAlarm = myAlarm;
	}
	//新日程提交
	public boolean uploadAlarm(String uid) {// 新加日程提交
		boolean success = false;
		try {
			// Request layout: command, own id, security code, then the URL-encoded JSON array that
			// holds the single alarm object.
			alarmsArray = new JSONArray();
			JSONArray jsonsynchronization = new JSONArray();
			alarmsArray.put("saveschedule");
			alarmsArray.put(ApplicationApp.selfId + "");
			alarmsArray.put(ApplicationApp.securitycode);
			// 提交日程参数
			jsonsynchronization.put(jsonPackage(myAlarm, uid));
			try {
				String timeSt = jsonsynchronization.toString();
				// If encoding fails, the array is sent without the argument and the server decides
				// the reply.
				alarmsArray.put(URLEncoder.encode(timeSt, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String returnStr = sendAlarms(alarmsArray);
			if (returnStr.startsWith("+")) {
				Log.i("schedule", "新日程提交成功！");
				success = true;
			} else {
				Log.i("schedule", "新日程提交错误，请检查！！");
			}
		} catch (Exception e) {
		}
		return success;
	}
	
	
	

	public String sendAlarms(JSONArray jarray) {// 发送日程JSONArray，并渲染返回结果
		Log.i("schedule", "sending Alarm to server..." + jarray.optString(0));
		String feedback = "";
		// The payload is the text "regzip " followed by the array's JSON; the reply bytes are
		// gzip-decompressed into a string.
		try {
			byte[] arraybyte = ElbefenSocket.GZIPReadLineSocket(
					ApplicationApp.ipAdd, ApplicationApp.port, null, "regzip "
							+ jarray.toString(), 40000);
			feedback = DataDispose.decompressionByteToStringGZIP(arraybyte);
		} catch (Exception e) {
			// On a socket or decompression failure, feedback stays empty and falls through to the
			// check below.
			e.printStackTrace();
		}
		Log.i("schedule", "server feedback is:" + feedback);
		feedback = CheckData.CheckStrReturn(feedback, context);
		// Callers get either the checked reply starting with "+" or an empty string; they never
		// get null.
		if (feedback == null || !feedback.startsWith("+"))
			feedback = "";
		return feedback;
	}

	public JSONObject jsonPackage(Alarm myAlarm, String uid) {// 生成新日程jsonObject参数
		JSONObject jObject = new JSONObject();
		try {
			Alarm.DaysOfWeek tempWeek = myAlarm.daysOfWeek;
			
			// A zero oid marks an alarm the server has not stored yet, so id is left out and the
			// server treats it as new.
			if(myAlarm.oid!=0){
				jObject.put("id",myAlarm.oid);
			}
			jObject.put("uid", uid);
			
			jObject.put("week", tempWeek.toString(context));
			jObject.put("repeat", myAlarm.repeatType);
			jObject.put("hour", myAlarm.hour);
			jObject.put("minute", myAlarm.minutes);
			jObject.put("day", myAlarm.repeatDay);
			jObject.put("month", myAlarm.repeatMonth);
			jObject.put("year", "");
			try {
				// Dates are yyyy-MM-dd strings sent as epoch seconds (milliseconds / 1000). If
				// startTime does not parse, both starttime and endtime are left out, because the
				// catch skips both puts.
				String starttime = String.valueOf(Alarms.ALARMFORMAT.parse(
						myAlarm.startTime).getTime() / 1000);
				jObject.put("starttime", starttime);

				// The end time is always the same fixed date, whatever the alarm holds.
				String endtime = String.valueOf(Alarms.ALARMFORMAT.parse(
						"2038-01-19").getTime() / 1000);
				jObject.put("endtime", endtime);
			} catch (Exception e) {
			}
			jObject.put("content", myAlarm.label);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("schedule", "json encode error:" + e.getMessage());
		}
		
		// alert must be non-null, since this runs outside any try. The sound, vibrate and enabled
		// values are kept in ApplicationApp so getTempAlarm can use them as defaults for ids that
		// have no stored preferences yet, such as the id the server assigns to a new alarm.
		ApplicationApp.tempAlert =myAlarm.alert.toString();
		// Per-alarm preferences use the keys "path", "vib" and "enable" plus the oid, e.g. "vib42"
		// for oid 42. They are only written for alarms that already have a server id.
		if(myAlarm.oid!=0){
		editor = ApplicationApp.Alertpreferences.edit();
		editor.putString("path"+myAlarm.oid, ApplicationApp.tempAlert);
		editor.putInt("vib"+myAlarm.oid, myAlarm.vibrate ? 1 : 0);
		editor.commit();
		}
		if (myAlarm.vibrate == false) {
			ApplicationApp.tempVib = 0;
		} else {
			ApplicationApp.tempVib = 1;
			}
		
		if (myAlarm.enabled) {
			ApplicationApp.tempEnable = 1;

			if(myAlarm.oid!=0){
			try {
				editor = ApplicationApp.Alertpreferences.edit();
				editor.putInt("enable"+myAlarm.oid, 1);
				editor.commit();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		} else {
			ApplicationApp.tempEnable = 0;
			if(myAlarm.oid!=0){
			try {
				editor = ApplicationApp.Alertpreferences.edit();
				editor.putInt("enable"+myAlarm.oid, 0);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		}
		return jObject;
	}
	/**
	 * Static, so the flag is seen by every instance; downMyAlarms sets it while a download runs.
	 */
	public static boolean isload=false;
	public boolean downMyAlarms() {// 下载自己的日程，并存入数据库
			boolean result;
			try {
				Log.e("tag", "downMyAlarms isload="
						+ isload);
				// When a download is already flagged, return false at once. The finally block
				// below still runs for this return.
				if(isload==true){
					return false;
				}
				isload=true;			
			alarmsArray = new JSONArray();
			alarmsArray.put("getschedule");
			alarmsArray.put(ApplicationApp.selfId + "");
			alarmsArray.put(ApplicationApp.securitycode);
			// The own id appears twice: once as the requester and once as the user whose schedule
			// is fetched.
			alarmsArray.put(ApplicationApp.selfId + "");
			String feedback = " ";
			result=false;
			try {
				byte[] arraybyte = ElbefenSocket.GZIPReadLineSocket(
						ApplicationApp.ipAdd, ApplicationApp.port, null,
						"regzip " + alarmsArray.toString(), 40000);
				feedback = DataDispose.decompressionByteToStringGZIP(arraybyte);
			} catch (Exception e) {
				e.printStackTrace();
			}
			feedback = CheckData.CheckStrReturn(feedback, context);
			Log.i("schedule", "server feedback is:" + feedback);
		// result becomes true once the reply is accepted, even if the JSON parse below fails.
		if (feedback != null && feedback.startsWith("+")) {
				result=true;
				feedback = feedback.substring(1, feedback.length());
				try {
					// Every existing row's _id is collected and deleted before the download is
					// added, so the local table ends up holding only the server's set. If the
					// reply is empty, the table is left empty.
					Cursor cursor = ApplicationApp.mamsDB
							.querySQL("select * from alarms");
					try {
						JSONArray alarmid = new JSONArray();
						if (cursor.moveToFirst()) {
							do {
								String id = cursor.getString(cursor
										.getColumnIndex("_id"));
								alarmid.put(id);
							} while (cursor.moveToNext());
						}

						String aid[] = new String[alarmid.length()];
						for (int i = 0; i < alarmid.length(); i++) {
							aid[i] = alarmid.getString(i);
						}

						Alarms.deleteAllAlarm(context, aid);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						cursor.close();
					}

				// The length includes no "+" here, so a body of 10 characters or fewer, such as
				// "[]", counts as no data and alarms are disabled instead.
				if(feedback.length()>10){
					JSONArray resultArray = new JSONArray(feedback);
					Log.i("schedule", "download " + resultArray.length()
							+ " Alarms");
					
					ArrayList<Alarm> adata = new ArrayList<Alarm>();
					
					for (int i = 0; i < resultArray.length(); i++) {
						JSONObject resultObj = resultArray.optJSONObject(i);
						Alarm tempAlarm=null;
						try {
							tempAlarm = getTempAlarm(resultObj);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (tempAlarm != null) {

							// One-shot alarms have no weekdays, day 0 and month 0. Their enabled
							// flag is replaced by the result of Alarms.isOutOfPeriod, overriding
							// the stored preference.
							if (!tempAlarm.daysOfWeek.isRepeatSet()
									&& tempAlarm.repeatDay == 0
									&& tempAlarm.repeatMonth == 0) {
								try {
									tempAlarm.enabled = Alarms
											.isOutOfPeriod(tempAlarm);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							adata.add(tempAlarm);

						}
					}
					Alarms.addMultAlarm(context, adata);
				}else{
					//查询数据为空 关闭闹钟
					Alarms.disableAlert(context);
				}

					// An interrupt here is caught by the outer handler, which returns false after
					// the table was already rewritten.
					Thread.sleep(1000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The reload broadcast goes out only after a "+" reply, whether or not the body
				// parsed.
				Intent intent = new Intent();
				intent.setAction("com.elbefen.medicalcenter.schedule");
				intent.putExtra("action", "reload");
				context.sendBroadcast(intent);
			Login_WebActivity.isloadweb=false;
			} else {
				Log.i("schedule", "返回出错！");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			//异常信息出现重新提示
			Login_WebActivity.isloadweb=true;
			return false;
		} catch (Error ee) {
			ee.printStackTrace();
			//异常信息出现重新提示
			Login_WebActivity.isloadweb=true;
			return false;
		}finally{
		isload=false;
		}
			return result;
	}

	public Alarm getTempAlarm(JSONObject resultObj) {// 将服务端返回的日程JSON转换为Alarm
		// The returned Alarm is never null. If a key is missing, the fields set before it are kept
		// and the rest keep their defaults.
		Alarm tempAlarm = new Alarm();
		try {
			tempAlarm.oid = resultObj.getInt("id");
			tempAlarm.hour = resultObj.getInt("hour");
			tempAlarm.minutes = resultObj.getInt("minute");
			String week = resultObj.getString("week");
			Alarm.DaysOfWeek tempDaysOfWeek = new Alarm.DaysOfWeek(0);
			// An empty week means the alarm is daily when repeat is "day" (127 sets the seven low
			// bits) and has no weekdays otherwise.
			if (week.length() < 1) {

				if (resultObj.getString("repeat").toString().equals("day")) {
					tempDaysOfWeek.set(127);
					tempAlarm.daysOfWeek = tempDaysOfWeek;
				} else {
					tempAlarm.daysOfWeek = tempDaysOfWeek;
				}
			} else if (week.length() != 1) {
				String[] weeks = week.split(",");
				for (int i = 0; i < weeks.length; i++) {
					int day = Integer.valueOf(weeks[i]);
					tempDaysOfWeek.set(day - 1, true);
				}
				tempAlarm.daysOfWeek = tempDaysOfWeek;
			} else {
				int day = Integer.valueOf(week);
				tempDaysOfWeek.set(day - 1, true);
				tempAlarm.daysOfWeek = tempDaysOfWeek;
			}
			// creator is optional; if it is missing or not a number, the Alarm's default is kept.
			try {
				tempAlarm.creator = Integer.valueOf(resultObj
						.getString("creator"));
			} catch (Exception e) {
			}
			tempAlarm.repeatType = resultObj.getString("repeat").toString();
			// Only month repeats read day, and only year repeats read month and day, so other
			// types keep repeatDay and repeatMonth at their defaults.
			if (tempAlarm.repeatType.equals("month")) {
				tempAlarm.repeatDay = resultObj.getInt("day");
			}
			if (tempAlarm.repeatType.equals("year")) {
				tempAlarm.repeatMonth = resultObj.getInt("month");
				tempAlarm.repeatDay = resultObj.getInt("day");
			}
			// starttime comes back as epoch seconds and is multiplied by 1000 before formatting as
			// yyyy-MM-dd.
			String startTime = Alarms.ALARMFORMAT.format(new Date(Long
					.parseLong(resultObj.getString("starttime")) * 1000));
			tempAlarm.startTime = startTime;
			String endTime = Alarms.ALARMFORMAT.format(new Date(Alarms.ALARMFORMAT.parse("2038-01-19").getTime()));
			tempAlarm.endTime = endTime;
			tempAlarm.label = resultObj.getString("content").toString();

			try {
				// A value of 2 means no stored vibrate preference for this id. The last value left
				// by jsonPackage is then stored and used; stored 0 or 1 wins otherwise.
				int vib = ApplicationApp.Alertpreferences.getInt("vib"+tempAlarm.oid, 2);
				
				if (vib == 2) {
					editor = ApplicationApp.Alertpreferences.edit();
					editor.putInt("vib"+tempAlarm.oid, ApplicationApp.tempVib);
					editor.commit();
					
					if (ApplicationApp.tempVib == 0) {
						tempAlarm.vibrate = false;
					} else {
						tempAlarm.vibrate = true;
					}
				} else if (vib == 0) {
					tempAlarm.vibrate = false;
				} else if (vib == 1) {
					tempAlarm.vibrate = true;
				}
				
				String extPlayer = ApplicationApp.Alertpreferences.getString(
						"path"+tempAlarm.oid, "");

				// If no sound path is stored, the last tempAlert is stored for this id and used
				// only when non-empty.
				if (extPlayer.length() > 0) {
					tempAlarm.alert = Uri.parse(extPlayer);
				} else {
					editor = ApplicationApp.Alertpreferences.edit();
					editor.putString("path"+tempAlarm.oid, ApplicationApp.tempAlert);
					editor.commit();
					if(ApplicationApp.tempAlert.length()>0){
					tempAlarm.alert= Uri.parse(ApplicationApp.tempAlert);
					}
				}
				// Same scheme as vibrate: 2 means no stored value, so tempEnable is copied in;
				// stored 0 or 1 is used as is.
				int enable = ApplicationApp.Alertpreferences.getInt("enable"+tempAlarm.oid, 2);
				
				if (enable == 2) {
					editor = ApplicationApp.Alertpreferences.edit();
					editor.putInt("enable"+tempAlarm.oid, ApplicationApp.tempEnable);
					editor.commit();
					if (ApplicationApp.tempEnable == 0) {
						tempAlarm.enabled = false;
					} else {
						tempAlarm.enabled = true;
					}
				} else if (enable == 0) {
					tempAlarm.enabled = false;
				} else if (enable == 1) {
					tempAlarm.enabled = true;
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return tempAlarm;
	}

	/**
	 * The target uid goes in the fourth slot. Nothing local is deleted here, but getTempAlarm may
	 * still write default preferences for each returned id.
	 */
	public List<Alarm> downOthersAlarms(String uid) {// 下载他人日程，并列于list中
		List<Alarm> alarmList = new ArrayList<Alarm>();
		alarmsArray = new JSONArray();
		alarmsArray.put("getschedule");
		alarmsArray.put(ApplicationApp.selfId + "");
		alarmsArray.put(ApplicationApp.securitycode);
		alarmsArray.put(uid);
		
		Log.i("schedule", "sending command to server..." + alarmsArray.optString(0));
		String feedback = " ";
		try {
			byte[] arraybyte = ElbefenSocket.GZIPReadLineSocket(
					ApplicationApp.ipAdd, ApplicationApp.port, null,
					"regzip " + alarmsArray.toString(), 40000);
			feedback = DataDispose.decompressionByteToStringGZIP(arraybyte);
		} catch (Exception e) {
			Log.w("schedule", "host error info:" + e.getMessage()
					+ " ,and close socket");
			e.printStackTrace();
		}
		Log.i("schedule", "server feedback is:" + feedback);
		feedback = CheckData.CheckStrReturn(feedback, context);
		// Here the length check counts the leading "+", so the body must be at least 10 characters
		// to be parsed.
		if (feedback != null && feedback.startsWith("+")&&feedback.length()>10) {
			feedback = feedback.substring(1, feedback.length());
			try {
				JSONArray resultArray = new JSONArray(feedback);
				Log.i("schedule", "download " + resultArray.length()
						+ " Alarms");
				for (int i = 0; i < resultArray.length(); i++) {
					JSONObject resultObj = resultArray.optJSONObject(i);
					try {
						Alarm tempAlarm = getTempAlarm(resultObj);
						if (tempAlarm != null)
							alarmList.add(tempAlarm);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Entries that fail to convert are skipped. On a JSON parse error, the list built
				// so far (normally empty) is returned.
				return alarmList;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Log.i("schedule", "服务端无数据！");
			
		}
		return alarmList;
	}

	/**
	 * The argument is the schedule id; it matches the oid used in the preference keys, e.g. 42
	 * removes "path42" and "vib42".
	 */
	public void deleteAlarm(int uid) {// 删除日程项
		alarmsArray = new JSONArray();
		alarmsArray.put("delschedule");
		alarmsArray.put(ApplicationApp.selfId + "");
		alarmsArray.put(ApplicationApp.securitycode);
		alarmsArray.put(uid + "");
		Log.i("schedule", "sending command to server..." + alarmsArray.optString(0));
		String feedback = " ";
		try {
			byte[] arraybyte = ElbefenSocket.GZIPReadLineSocket(
					ApplicationApp.ipAdd, ApplicationApp.port, null,
					"regzip " + alarmsArray.toString(), 40000);
			feedback = DataDispose.decompressionByteToStringGZIP(arraybyte);
		} catch (Exception e) {
			Log.w("schedule", "host error info:" + e.getMessage()
					+ " ,and close socket");
			e.printStackTrace();
		}

		Log.i("schedule", "server feedback is:" + feedback);
		feedback = CheckData.CheckStrReturn(feedback, context);
		// Local sound and vibrate preferences are removed only after the server confirms the
		// delete with "+"; otherwise the user is told to refresh and nothing local changes.
		if (feedback != null && feedback.startsWith("+")) {
			Log.i("schedule", "删除成功！");
			ApplicationApp.toastShow("删除成功,开始同步闹钟！");
			try {
				editor = ApplicationApp.Alertpreferences.edit();
				editor.remove("path"+uid);
				editor.remove("vib"+uid);
				editor.commit();
			} catch (Exception e) {
			}
		} else {
			Log.i("schedule", "返回出错！");
			ApplicationApp.toastShow("抱歉，数据不同步，请刷新后在操作！");

		}
	}
}
