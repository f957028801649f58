/*
 * Turns a list of MsgSendContent chat messages into list rows of three kinds: broadcast notices
 * drawn as stacked card sections, received messages in the left layout, and the user's own
 * messages in the right layout. getView sends broadcast rows to dispostMidMsg and the rest to
 * disposeNorMsg, and both reuse convertView through a holder kept in the view tag. Row listeners
 * open action dialogs that change adapterlistData and the app database together, then post code 6
 * so notifyDataSetChanged runs on the handler's looper. Voice playback state (the static mp
 * player, voicepos, voiceImage, animationDrawable and which) is written by playVoice and read back
 * by getView and both handlers.
 */
package com.elbefen.medicalcenter.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.DetailInfActivity;
import com.elbefen.medicalcenter.activity.Login_WebActivity;
import com.elbefen.medicalcenter.content.MsgSendContent;
import com.elbefen.medicalcenter.utils.ScreenUtils;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.lib.AsyncImageLoader;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.BitmapAsyncImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are keyed purely by list index: getItemId returns the position and getItem returns null, so
 * every binding and listener here reads adapterlistData.get(position) directly, and a listener
 * created during one bind keeps using the position captured at that time.
 */
public class MsgSendAdapter extends BaseAdapter {
	private LayoutInflater factory;
	private Context context;
	private ListView listview;
	/**
	 * The constructor stores the caller's list reference itself, so the removals and isread
	 * changes made here by delete and mark-read are visible to any other holder of that list.
	 */
	List<MsgSendContent> adapterlistData;
	int dialogWidth = 0;
	/**
	 * Each label array becomes dialog rows in order, and a row's index becomes chooseId; the click
	 * handlers branch on that number, so inserting or reordering a label shifts which action runs.
	 * mItems1 backs longlistener_right, mItems2 (resend at index 2) backs longlistener_left for
	 * drafts, mItems3 the broadcast title, mItems4 the broadcast header and image, and mItems5 the
	 * broadcast content.
	 */
	final String[] mItems1 = { "复制信息", "删除信息", "分享转发", "取消" };
	final String[] mItems2 = { "复制信息", "删除信息", "重发信息", "分享转发", "取消" };
	final String[] mItems3 = { "复制标题", "删除信息", "分享转发", "播放语音","全部标记已读", "取消" };
	final String[] mItems4 = {  "删除信息", "播放语音","全部标记已读", "取消" };
	final String[] mItems5 = { "复制内容", "删除信息", "分享转发", "播放语音","全部标记已读", "取消" };
	/**
	 * Message codes for voicehandler_left and voicehandler_right; several sends and cases use the
	 * bare literals 5 to 8, which equal these constants, and the same code means different things
	 * in the two handlers.
	 */
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA5 = 5;
	private final int UPLOAD_DATA6 = 6;
	private final int UPLOAD_DATA7 = 7;
	private final int UPLOAD_DATA8 = 8;
	public String faceUrl = null;
	public Thread faceThread = null;
	private TextView empty = null;
	private ImageView voiceImage = null;
	/**
	 * Built in the constructor with a fixed pattern and the Asia/Shanghai zone, so the times shown
	 * in rows do not follow the device's own time zone.
	 */
	SimpleDateFormat formatter = null;
	private AnimationDrawable animationDrawable;
	/**
	 * Static, so one player is shared by every adapter instance; null means nothing is loaded, and
	 * playVoice, stopVoice and the completion listener each release the player before clearing the
	 * reference.
	 */
	public static MediaPlayer mp = null;
	private String TAG = "mams";
	/**
	 * The last menu index picked in any action dialog; it is one field shared by all dialogs,
	 * written just before the branch that reads it.
	 */
	private int chooseId = 0;
	/**
	 * Index of the row whose voice is playing, or -1; getView compares it with the bound position
	 * to restart the animation on the right view, and deleteMsg shifts it when an earlier row is
	 * removed.
	 */
	private int voicepos = -1;
	private SharedPreferences preferences = null;
	/**
	 * 1 when the last started voice belongs to a received row, 2 for a sent row; handler code 1
	 * uses it to choose which idle voice icon to put back.
	 */
	private int which = 1;
	/**
	 * Maps a sender id, as a string key, to an online flag; disposeNorMsg reads it, and a missing
	 * key or a null object shows the offline icon.
	 */
	private JSONObject onlinePerson = null;

	public MsgSendAdapter(Context context, List<MsgSendContent> listData,
			TextView empty, ListView listview) {
		this.context = context;
		adapterlistData = listData;
		// The dialog width is 80% of the screen width truncated to an int, for example 1080 px
		// gives 864.
		dialogWidth = (int) (ScreenUtils.getScreenWidth(context) * 0.8);

		this.empty = empty;
		this.listview = listview;
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.CHINA);
		formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		// The userInfo preferences are read by playVoice for the invoice flag that switches audio
		// to in-call mode.
		preferences = context.getSharedPreferences("userInfo", 0);
		factory = LayoutInflater.from(context);
	}

	/**
	 * Swaps the backing list reference without notifying; the list view keeps showing old rows
	 * until notifyDataSetChanged is called.
	 */
	public void setListData(List<MsgSendContent> list) {
		adapterlistData = list;
	}

	public void setOnlinePerson(JSONObject online) {
		onlinePerson = online;
	}

	/**
	 * Type 2 for broadcast messages, 0 for received ones (sendtype 0) and 1 for every other
	 * sendtype (sent, draft, sending). Keeping left and right rows in different types is what lets
	 * disposeNorMsg choose the layout only when convertView is null, since a recycled view comes
	 * back to a row of the same type. Values must stay within 0 to 2 to match getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		return (adapterlistData.get(position).getMsgtype().equals("broadcast") ? 2
				: (adapterlistData.get(position).getSendtype() == 0 ? 0
						: 1));
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct values getItemViewType can return, which are 0, 1 and
		// 2.
		return 3;
	}

	@Override
	public int getCount() {
		return adapterlistData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so after a delete every later row's id shifts down by one.
		return position;
	}

	/**
	 * Cached child views for the left and right chat layouts. onlineimg and isread are looked up
	 * only for the left layout and resend only for the right one, so each is touched only under
	 * the matching sendtype check.
	 */
	class ViewHolder {
		TextView msgDate;
		ImageView msgImage;
		ImageView msgvoiceImage;
		LinearLayout msg_layout;
		TextView msgViewLength;
		ImageView msguserface;
		ImageView onlineimg;
		TextView msgType;
		TextView filecontent;
		TextView filesize;
		TextView msgText;
		TextView msgName;
		ProgressBar progressBar;
		Button filesend;
		Button filestop;
		Button isread;
		Button resend;
		Button msglocation;
	}
	/**
	 * Cached sections of the broadcast card layout; the link container is rebuilt on each bind
	 * while the other sections are shown, hidden or refilled.
	 */
	class ViewMidHolder{
		LinearLayout msg_title_layout;
		LinearLayout msg_m_t_nlayout;
		LinearLayout msg_img_layout;
		LinearLayout msg_con_layout;
		LinearLayout msg_con_linklayout;
		TextView msg_m_titletext;
		TextView msg_m_t_n_name;
		TextView msg_m_t_n_time;
		TextView msg_con;
		ImageView msg_alarm_level;
		ImageView msg_img;
		Button isread;
	}

	/**
	 * A Handler made with the no-argument constructor is bound to the Looper of the thread that
	 * creates the adapter; the mark-all-read and resend threads post here so view changes and
	 * notifyDataSetChanged run on that thread. Codes: 1 restores the idle voice icon and
	 * refreshes, 2 starts the voice animation on voiceImage, 5 reports a missing file, 6
	 * refreshes, 7 reports too many transfers, 8 reports missing voice data.
	 */
	Handler voicehandler_left = new Handler() {
		@Override

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1: {
				// which records the side of the row that was playing, so the idle icon matches
				// that bubble even when the handler was picked from another row.
				if (which == 1) {
					voiceImage.setImageResource(R.drawable.chatfrom_voice_playing);
				} else {
					voiceImage.setImageResource(R.drawable.chatto_voice_playing);
				}
				notifyDataSetChanged();
				break;
			}
			case UPLOAD_DATA2:
				// Setting the animation-list resource makes the ImageView's drawable an
				// AnimationDrawable, which is cast and started here and stopped later by
				// playVoice, stopVoice or the completion listener.
				voiceImage.setImageResource(R.anim.voicefromto);
				animationDrawable = (AnimationDrawable) voiceImage.getDrawable();
				animationDrawable.start();
				break;
			case UPLOAD_DATA5:
				ApplicationApp.toastShow("文件不存在");
				break;
			case 6:
				notifyDataSetChanged();
				break;
			case 7:
				ApplicationApp.toastShow("正在上传或下载的文件过多,请等待操作完成!");
				break;
			case 8:
				ApplicationApp.toastShow("此消息无语音数据!");
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Shares codes 1 and 2 with the left handler but plays the sent-side animation for 2, and uses
	 * 5, 6 and 7 for the send-succeeded, send-failed and file-not-downloaded toasts, so senders
	 * pick this handler for those meanings.
	 */
	Handler voicehandler_right = new Handler() {
		@Override

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1: {
				if (which == 1) {
					if (voiceImage != null)
						voiceImage
								.setImageResource(R.drawable.chatfrom_voice_playing);
				} else {
					if (voiceImage != null)
						voiceImage
								.setImageResource(R.drawable.chatto_voice_playing);
				}
				notifyDataSetChanged();
				break;
			}
			case UPLOAD_DATA2:
				voiceImage.setImageResource(R.anim.voicechatto);
				animationDrawable = (AnimationDrawable) voiceImage
						.getDrawable();
				animationDrawable.start();
				break;
			case UPLOAD_DATA5:
				ApplicationApp.toastShow("发送成功!");
				break;
			case 6:
				ApplicationApp.toastShow("发送失败");
				break;
			case 7:
				ApplicationApp.toastShow("文件未下载完成!");
				break;
			};
			super.handleMessage(msg);
		}
	};

	/**
	 * Downloads an image from the configured server host plus path and saves it as a quality-100
	 * JPEG at savePath + path + "1". The URL is opened twice, once to read the status line and
	 * once for the body. Returns true after a successful write and false on an I/O error or a
	 * decode or write failure; a non-200 status is thrown as a plain Exception, which the
	 * IOException catch does not take, so it reaches the caller.
	 */
	public boolean getNetImage(String path) throws Exception {

		boolean success = false;
		try {
			URL url = new URL("http://" + ApplicationApp.ipAdd + path);
			String statusLine = url.openConnection().getHeaderField(0);
			// Header field 0 is the HTTP status line; the test looks for the text 200 anywhere in
			// it, so "HTTP/1.1 200 OK" passes and "HTTP/1.1 404 Not Found" throws with that line
			// in the message.
			if (statusLine.indexOf("200") < 0) {
				throw new Exception("图片文件不存在或路径错误，错误代码："
						+ statusLine);
			}
			String savePathString = ApplicationApp.savePath + path + "1";
			FileOutputStream downFile = null;
			InputStream netIn = null;

			try {
				downFile = new FileOutputStream(savePathString);
				netIn = url.openStream();
				// decodeStream returns null for data it cannot decode; compress on null then
				// throws, which the inner catch turns into false.
				Bitmap changeheadBitmap = BitmapFactory
						.decodeStream(netIn);
				changeheadBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
						downFile);
				success = true;
			} catch (Exception e) {
				Log.e(TAG, "MsgList getImage 获取头像exception1");
				success = false;
			} finally {
				// Closes both streams whether or not the copy succeeded, including when either is
				// still null.
				FileDispose.closeQuietly(netIn, downFile);
			}

		} catch (IOException e) {
			Log.e(TAG, "MsgList getImage 获取头像exception2");
			success = false;
		}
		return success;
	}
	/**
	 * Builds the broadcast card from the message's content JSON (title, image, content, link) and
	 * its other JSON (alarm-level). Each visible section is collected in tempList in display order
	 * so the corner backgrounds can be assigned at the end. Returns null if holder setup throws,
	 * and returns the view without rebinding when content is not valid JSON.
	 */
	private View dispostMidMsg(final int position, View convertView) {
		ViewMidHolder mholder;
		JSONObject msgJo=null;
		List<View> tempList;
		
		try {
		if (convertView == null) {
			mholder = new ViewMidHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.msgcontent_middle, null);
				mholder.msg_title_layout=(LinearLayout)convertView.findViewById(R.id.msg_title_layout);
				mholder.msg_m_t_nlayout=(LinearLayout)convertView.findViewById(R.id.msg_m_t_nlayout);
				mholder.msg_img_layout=(LinearLayout)convertView.findViewById(R.id.msg_img_layout);
				mholder.msg_con_layout=(LinearLayout)convertView.findViewById(R.id.msg_con_layout);
				mholder.msg_con_linklayout=(LinearLayout)convertView.findViewById(R.id.msg_con_linklayout);
				mholder.msg_m_titletext=(TextView)convertView.findViewById(R.id.msg_m_titletext);
				mholder.msg_m_t_n_name=(TextView)convertView.findViewById(R.id.msg_m_t_n_name);
				mholder.msg_m_t_n_time=(TextView)convertView.findViewById(R.id.msg_m_t_n_time);
				mholder.msg_con=(TextView)convertView.findViewById(R.id.msg_con);
				mholder.msg_alarm_level=(ImageView)convertView.findViewById(R.id.msg_alarm_level);
				mholder.msg_img=(ImageView)convertView.findViewById(R.id.msg_img);
				mholder.isread=(Button)convertView.findViewById(R.id.msg_unread_notify);
				convertView.setTag(mholder);
			} else {
				mholder = (ViewMidHolder) convertView.getTag();
			}
		  try{
			  // Alarm levels "1" to "5" map to their icons; any other value, a missing key or an
			  // unparsable other JSON falls back to the level 3 icon.
			  JSONObject mlotherJson=new JSONObject(adapterlistData.get(position).getmlOther());
			  String alarm_level=mlotherJson.getString("alarm-level");
			  if(alarm_level.equals("1")){
				  mholder.msg_alarm_level.setImageResource(R.drawable.level1);
			  }else if(alarm_level.equals("2")){
				  mholder.msg_alarm_level.setImageResource(R.drawable.level2);
			  }else if(alarm_level.equals("3")){
				  mholder.msg_alarm_level.setImageResource(R.drawable.level3);
			  }else if(alarm_level.equals("4")){
				  mholder.msg_alarm_level.setImageResource(R.drawable.level4);
			  }else if(alarm_level.equals("5")){
				  mholder.msg_alarm_level.setImageResource(R.drawable.level5);
			  }else{
				  mholder.msg_alarm_level.setImageResource(R.drawable.level3);
			  }
		  } catch (Exception e) {
			  mholder.msg_alarm_level.setImageResource(R.drawable.level3);
			  Log.e(TAG,"MsgSendAdapter getView midmsg alarm-lever img exception");
		  }

			try {
				// If content is not a JSON object the method returns before rebinding, so a
				// recycled view still shows the sections of the row it last displayed.
				msgJo=new JSONObject(adapterlistData.get(position).getContent());
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG,"MsgSendAdapter getView msgJo exception e");
				return convertView;
			}
			tempList = new ArrayList<View>();
			// For broadcast rows an isread value other than 0 marks the message unread and shows
			// the badge; sent broadcasts never show it.
			if(adapterlistData.get(position).getSendtype() == 0) {
				if (adapterlistData.get(position).getIsread() == 0) {
					mholder.isread.setVisibility(View.GONE);
				}else{
					mholder.isread.setVisibility(View.VISIBLE);
				}
			}else{
				mholder.isread.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.e(TAG,"MsgSendAdapter getView broadcast exceptin ecoih");
			return null;
		}

		try {
			// Tapping any section of an unread card sets isread to 0 in memory and in MsgList,
			// then posts code 6; read cards are left alone.
			View.OnClickListener readclick=new OnClickListener(){
				public void onClick(View v) {
					try{
						if (adapterlistData.get(position).getIsread() != 0) {
							adapterlistData.get(position).setIsread(0);
							ApplicationApp.mamsDB.execSQL("update MsgList set isread=0 where id="
										+ adapterlistData.get(position).getId());
							voicehandler_left.sendEmptyMessageDelayed(6, 0);
						}
				  } catch (Exception e) {
					 e.printStackTrace();
				  }
				}
			};

			// A missing title leaves msg_title empty, which hides the title section and leaves an
			// empty title for copying and for the web page opened from links.
			String msg_title = "";
			try{
				msg_title=msgJo.getString("title");
			}catch ( Exception e ){
				Log.e(TAG,"MsgSenddapter broadcast title exception e");
			}
			final String final_title=msg_title;
			mholder.msg_title_layout.setVisibility(View.VISIBLE);
			if(msg_title != null && !msg_title.isEmpty()) {
				mholder.msg_title_layout.setOnClickListener(readclick);
				// Long-pressing the title also marks the card read, then builds a fresh mItems3
				// dialog; returning false does not consume the long click, so the framework may
				// also deliver the tap to readclick on release.
				mholder.msg_title_layout.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (adapterlistData.get(position).getIsread() != 0) {
							adapterlistData.get(position).setIsread(0);
							ApplicationApp.mamsDB
									.execSQL("update MsgList set isread=0 where id="
											+ adapterlistData.get(position).getId());
							voicehandler_left.sendEmptyMessageDelayed(6, 0);
						}
						final View listView = factory.inflate(
								R.layout.choose_list, null);
						final BaseDialog loadingDialog = new BaseDialog(context,
								BaseDialog.DIALOG_SELF_DEFINE, null);
						loadingDialog.setCancelable(true);
						loadingDialog.setCanceledOnTouchOutside(true);
						loadingDialog.setSelfDefineView(listView);
						loadingDialog.setTitleLeft();
						LinearLayout listLayout = (LinearLayout) listView
								.findViewById(R.id.commit_theme_list);
						loadingDialog.setTitleText("操作信息");
						try {
							for (int i = 0; i < mItems3.length; i++) {
								final TextView choose = new TextView(context);
								choose.setPadding(
										DataDispose.dip2px(context, 20),
										DataDispose.dip2px(context, 12),
										DataDispose.dip2px(context, 20),
										DataDispose.dip2px(context, 12));
								choose.setTextColor(Color.parseColor("#454648"));
								choose.setBackgroundResource(R.drawable.dialog_listitem);
								choose.setGravity(Gravity.CENTER_VERTICAL);
								choose.setTextSize(17);
								choose.setText(mItems3[i]);
								// The index is carried in the hint as text and parsed back on
								// click; for example the third row gets hint "2", giving chooseId
								// 2, the share branch.
								choose.setHint(i + "");
								choose.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										chooseId = Integer.valueOf("" + choose.getHint());
										loadingDialog.dismiss();
										if (chooseId == 0) {
											ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
											cm.setText(final_title);
										} else if (chooseId == 1) {
											try {
												adapterlistData.get(position)
														.getIsread();
												// The id is read before remove because position then
												// points at the next message. deleteOneMsg receives
												// the new last message of the list, or null when
												// none remain. The refresh is posted before the
												// database call but runs later on the handler's
												// looper, after the list has already shrunk.
												long deleteid =
														adapterlistData.get(
																position)
																.getId();
												adapterlistData
														.remove(position);
												voicehandler_left
														.sendEmptyMessageDelayed(6, 0);
												if (adapterlistData.size() > 0) {
													ApplicationApp.mamsDB
															.deleteOneMsg(
																	deleteid,
																	MsgSendPage.groupid,
																	adapterlistData
																			.get(adapterlistData
																					.size() - 1));
												} else {
													ApplicationApp.mamsDB.deleteOneMsg(deleteid, MsgSendPage.groupid, null);
												}
											} catch (Exception e) {
												Log.e(TAG, "MsgSenddapter 删除文件异常");
											}
										} else if (chooseId == 2) {

											try {
												// Shares the title as plain text through the system
												// chooser; a failure to start it is only logged.
												Intent intent = new Intent(
														android.content.Intent.ACTION_SEND);
												intent.setType("text/plain");
												intent.putExtra(
														Intent.EXTRA_SUBJECT,
														"分享转发");
												intent.putExtra(
														Intent.EXTRA_TEXT,
														final_title);
												context.startActivity(Intent.createChooser(
														intent,
														"选择分享方式"));
											} catch (Exception e) {
												Log.e(TAG,
														"MsgSendAdapter boardcast 分享 exception e");
											}

										} else if (chooseId == 3) {
											try {
												// Checks the text-to-speech field: when it is
												// missing, empty or the literal text "null", or the
												// content cannot be parsed, code 8 shows the
												// no-voice toast.
												JSONObject ttsJson=new JSONObject(adapterlistData.get(position).getContent());
												String ttsTxt=ttsJson.getString("text-to-speech");
												if(ttsTxt==null || ttsTxt.isEmpty() || ttsTxt.equals("null")){
													voicehandler_left.sendEmptyMessageDelayed(8, 0);
												}
											} catch (Exception e) {
												e.printStackTrace();
												voicehandler_left.sendEmptyMessageDelayed(8, 0);
												Log.e(TAG,"MsgSendAdapter playtts exception e 1");
											}
										} else if (chooseId == 4) {
											// Mark-all-read writes on a background thread: MsgList
											// rows for the current account and MsgSendPage.groupid
											// get isread 0, and that group's unreadcount becomes
											// 0. The in-memory flags are then cleared from the
											// same thread and code 6 hands the refresh back to the
											// handler. A database failure is printed, but the
											// in-memory flags are still cleared.
											new Thread(new Runnable() {
												public void run() {
													try {
														//设置我的信息表
														ContentValues msglistValues = new ContentValues();
														msglistValues.put("isread", 0);
														ApplicationApp.db.update("MsgList", msglistValues, " username='"
																+ ApplicationApp.accountName
																+ "' and groupid="
																+ MsgSendPage.groupid, null);
														//设置消息组表
														ContentValues msggroupValues = new ContentValues();
														msggroupValues.put("unreadcount", 0);
														ApplicationApp.db.update("MsgGroupList", msggroupValues, " username='"
																+ ApplicationApp.accountName
																+ "' and id=" + MsgSendPage.groupid, null);
													} catch (Exception e) {
														e.printStackTrace();
													}
													int size = adapterlistData.size();
													for (int i = 0; i < size; i++) {
														adapterlistData.get(i).setIsread(0);
													}
													voicehandler_left
															.sendEmptyMessageDelayed(
																	6, 0);
												}
											}).start();
										} else {
											loadingDialog.dismiss();
										}
									}
								});
								listLayout.addView(choose);
								// 分隔线
								if (i < mItems3.length - 1) {
									// A separator goes between items only, so n labels give n-1
									// lines; the height of 1 is in raw pixels, not dp.
									ImageView line = new ImageView(context);
									line.setBackgroundColor(Color
											.parseColor("#d7d7d7"));
									ViewPager.LayoutParams para = new ViewPager.LayoutParams();
									para.height = 1;
									line.setLayoutParams(para);
									listLayout.addView(line);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						loadingDialog.show();
						return false;
					}
				});
				mholder.msg_m_titletext.setText(msg_title);
				tempList.add(mholder.msg_title_layout);
			}else{
				mholder.msg_title_layout.setVisibility(View.GONE);
			}
			
			// The name-and-time header is shown on every card and always added to tempList, so the
			// background pass has at least one section.
			mholder.msg_m_t_n_name.setText(adapterlistData.get(position).getName());
			Date curDate = new Date(adapterlistData.get(position).getTime());
			mholder.msg_m_t_n_time.setText(formatter.format(curDate));
			tempList.add(mholder.msg_m_t_nlayout);
			
			// Link rows are added as new child views on every bind, so they are cleared first;
			// otherwise a recycled card would keep the links of earlier messages.
			mholder.msg_con_linklayout.removeAllViews();
			// Shared by the header and image sections: mItems4 has no copy or share, so index 0
			// deletes, 1 checks text-to-speech, 2 marks all read and 3 cancels.
			final OnLongClickListener  msg_onLongClickListener=new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (adapterlistData.get(position).getIsread() != 0) {
						adapterlistData.get(position).setIsread(0);
						ApplicationApp.mamsDB
								.execSQL("update MsgList set isread=0 where id="
										+ adapterlistData.get(position).getId());
						voicehandler_left.sendEmptyMessageDelayed(6, 0);
					}
					final View listView = factory.inflate(
							R.layout.choose_list, null);
					final BaseDialog loadingDialog = new BaseDialog(context,
							BaseDialog.DIALOG_SELF_DEFINE, null);
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					loadingDialog.setSelfDefineView(listView);
					loadingDialog.setTitleLeft();
					LinearLayout listLayout = (LinearLayout) listView
							.findViewById(R.id.commit_theme_list);
					loadingDialog.setTitleText("操作信息");
					for (int i = 0; i < mItems4.length; i++) {
						final TextView choose = new TextView(context);
						choose.setPadding(
								DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12),
								DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12));
						choose.setTextColor(Color.parseColor("#454648"));
						choose.setBackgroundResource(R.drawable.dialog_listitem);
						choose.setGravity(Gravity.CENTER_VERTICAL);
						choose.setTextSize(17);
						choose.setText(mItems4[i]);
						choose.setHint(i + "");
						choose.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								chooseId = Integer.valueOf("" + choose.getHint());
								loadingDialog.dismiss();
								if (chooseId == 0) {
									try {
										adapterlistData.get(position).getIsread();
										long deleteid =adapterlistData.get(
														position)
														.getId();
										adapterlistData.remove(position);
										voicehandler_left.sendEmptyMessageDelayed(6, 0);
										if (adapterlistData.size() > 0) {
											ApplicationApp.mamsDB
													.deleteOneMsg(
															deleteid,
															MsgSendPage.groupid,
															adapterlistData.get(adapterlistData.size() - 1));} else {ApplicationApp.mamsDB.deleteOneMsg(deleteid, MsgSendPage.groupid, null);}
									} catch (Exception e) {
										Log.e(TAG, "MsgSenddapter 删除文件异常");
									}
								} else if (chooseId == 1) {

									try {
										JSONObject ttsJson=new JSONObject(adapterlistData.get(position).getContent());
										String ttsTxt=ttsJson.getString("text-to-speech");
										if(ttsTxt==null || ttsTxt.isEmpty() || ttsTxt.equals("null")){
											voicehandler_left.sendEmptyMessageDelayed(8, 0);
										}
									} catch (Exception e) {
										e.printStackTrace();
										voicehandler_left.sendEmptyMessageDelayed(8, 0);
										Log.e(TAG,"MsgSendAdapter playtts exception e 2");
									}
								} else if (chooseId == 2) {
									 //全部标记已读
										ContentValues msglistValues = new ContentValues();
										// Unlike the title and content menus, this mark-all-read
										// runs its database updates directly on the click's thread
										// before clearing the flags and posting code 6.
										msglistValues.put("isread", 0);
										ApplicationApp.db.update("MsgList", msglistValues, " username='"
												+ ApplicationApp.accountName
												+ "' and groupid="
												+ MsgSendPage.groupid, null);
										//设置消息组表
										ContentValues msggroupValues = new ContentValues();
										msggroupValues.put("unreadcount", 0);
										ApplicationApp.db.update("MsgGroupList", msggroupValues, " username='"
												+ ApplicationApp.accountName
												+ "' and id=" + MsgSendPage.groupid, null);
									int size = adapterlistData.size();
									for (int i = 0; i < size; i++) {
										adapterlistData.get(i).setIsread(0);
									}
									voicehandler_left
											.sendEmptyMessageDelayed(
													6, 0);
								} else {
									loadingDialog.dismiss();
								}
							}
						});
						listLayout.addView(choose);
						// 分隔线
						if (i < mItems4.length - 1) {
							ImageView line = new ImageView(context);
							line.setBackgroundColor(Color
									.parseColor("#d7d7d7"));
							ViewPager.LayoutParams para = new ViewPager.LayoutParams();
							para.height = 1;
							line.setLayoutParams(para);
							listLayout.addView(line);
						}
					}
					loadingDialog.show();
					return false;
				}
			};
			
			mholder.msg_m_t_nlayout.setOnLongClickListener(msg_onLongClickListener);
			mholder.msg_m_t_nlayout.setOnClickListener(readclick);
			try{
				final String msgimgeurl=msgJo.getString("image");
				// The old bitmap is cleared first so a recycled card does not show another
				// message's image while this one loads.
				mholder.msg_img.setImageBitmap(null);
				if(msgimgeurl != null && !msgimgeurl.isEmpty()){
					mholder.msg_img_layout.setOnLongClickListener(msg_onLongClickListener);
					mholder.msg_img_layout.setOnClickListener(readclick);
					mholder.msg_img_layout.setVisibility(View.VISIBLE);
					// Cache files live at savePath/img/imgcache/<first two characters of the URL's
					// MD5>/<MD5>; for an MD5 starting "ab" the folder is imgcache/ab/.
					final String urlMD5= DataDispose.getMD5(msgimgeurl);
					File msgimgfile = new File(ApplicationApp.savePath
							+ "/img/imgcache/"+urlMD5.substring(0, 2)+"/"+urlMD5);
					// On a cache miss the loader callback only saves the JPEG and posts code 6;
					// the image appears on the following bind, when the file exists and is decoded
					// synchronously below.
					if(!msgimgfile.exists()){
					AsyncImageLoader asyncImageLoader =new AsyncImageLoader();
					asyncImageLoader
						.loadDrawable(
								msgimgeurl,
								new AsyncImageLoader.ImageCallback() {
									public void imageLoaded(
											Drawable imageDrawable,
											String imageUrl) {
										if(imageDrawable != null){
											final File facedir = new File(
													ApplicationApp.savePath
														+ "/img/imgcache/"+urlMD5.substring(0, 2)+"/");
											facedir.mkdirs();
											try {
												BitmapDispose
													.saveBitmap_JPEG(
														ApplicationApp.savePath
														+ "/img/imgcache/"+urlMD5.substring(0, 2)+"/"+urlMD5,
														BitmapDispose.drawableToBitmap(imageDrawable),
														100);
											voicehandler_left.sendEmptyMessageDelayed(6, 0);	
											} catch (Exception e) {
												e.printStackTrace();
											}
		
		
										}
									}
								});
					}else{
						FileInputStream fips;
						try {
							// Only FileNotFoundException is handled here; a close or decode
							// failure falls to the outer catch, which hides the whole image
							// section.
							fips = new FileInputStream(msgimgfile);
							Bitmap bitmap = BitmapFactory.decodeStream(fips);
							fips.close();
							mholder.msg_img.setImageBitmap(bitmap);
						} catch (FileNotFoundException e) {
							mholder.msg_img.setImageBitmap(null);
							Log.e(TAG, "get face nofind exception");
						}
					}
					tempList.add(mholder.msg_img_layout);
				}else{
					mholder.msg_img_layout.setVisibility(View.GONE);
				}
				}catch(Exception e){
					mholder.msg_img_layout.setVisibility(View.GONE);
					Log.d(TAG,"MsgSendAdapter getView msglindLayout image=null");
				}
			try{
				// getString throws when content is absent, and the catch then hides the content
				// section.
				final String msgcontent=msgJo.getString("content");
				if(msgcontent != null && !msgcontent.isEmpty()){
					mholder.msg_con_layout.setVisibility(View.VISIBLE);
					// Content long-press shows mItems5: 0 copies the text, 1 deletes, 2 shares, 3
					// checks text-to-speech, 4 marks all read on a background thread, and 5
					// cancels.
					OnLongClickListener olclClickListener=new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							if (adapterlistData.get(position).getIsread() != 0) {
								adapterlistData.get(position).setIsread(0);
								ApplicationApp.mamsDB
										.execSQL("update MsgList set isread=0 where id="
												+ adapterlistData.get(position).getId());
								voicehandler_left.sendEmptyMessageDelayed(6, 0);
							}
							final View listView = factory.inflate(
									R.layout.choose_list, null);
							final BaseDialog loadingDialog = new BaseDialog(context,
									BaseDialog.DIALOG_SELF_DEFINE, null);
							loadingDialog.setCancelable(true);
							loadingDialog.setCanceledOnTouchOutside(true);
							loadingDialog.setSelfDefineView(listView);
							loadingDialog.setTitleLeft();
							LinearLayout listLayout = (LinearLayout) listView
									.findViewById(R.id.commit_theme_list);
							loadingDialog.setTitleText("操作信息");
							for (int i = 0; i < mItems5.length; i++) {
								final TextView choose = new TextView(context);
								choose.setPadding(
										DataDispose.dip2px(context, 20),
										DataDispose.dip2px(context, 12),
										DataDispose.dip2px(context, 20),
										DataDispose.dip2px(context, 12));
								choose.setTextColor(Color.parseColor("#454648"));
								choose.setBackgroundResource(R.drawable.dialog_listitem);
								choose.setGravity(Gravity.CENTER_VERTICAL);
								choose.setTextSize(17);
								choose.setText(mItems5[i]);
								choose.setHint(i + "");
								choose.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										chooseId = Integer.valueOf("" + choose.getHint());
										loadingDialog.dismiss();
										if (chooseId == 0) {
											ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
											cm.setText(msgcontent);
										} else if (chooseId == 1) {
											try {
												adapterlistData.get(position).getIsread();
												long deleteid =adapterlistData.get(position).getId();
												adapterlistData.remove(position);
												voicehandler_left.sendEmptyMessageDelayed(6, 0);
												if (adapterlistData.size() > 0) {
													ApplicationApp.mamsDB
															.deleteOneMsg(deleteid, MsgSendPage.groupid, adapterlistData.get(adapterlistData.size() - 1));
												} else {
													ApplicationApp.mamsDB.deleteOneMsg(deleteid, MsgSendPage.groupid, null);
												}
											} catch (Exception e) {
												Log.e(TAG, "MsgSenddapter 通知消息 的d 异常");
											}
										} else if (chooseId == 2) {

											try {
												Intent intent = new Intent(
														android.content.Intent.ACTION_SEND);
												intent.setType("text/plain");
												intent.putExtra(Intent.EXTRA_SUBJECT,"分享转发");
												intent.putExtra(Intent.EXTRA_TEXT,msgcontent);
												context.startActivity(Intent.createChooser(
														intent,
														"选择分享方式"));
											} catch (Exception e) {
												Log.e(TAG,
														"MsgSendAdapter boardcast 分享 exception e");
											}

										} else if (chooseId == 3) {
											try {
												JSONObject ttsJson=new JSONObject(adapterlistData.get(position).getContent());
												String ttsTxt=ttsJson.getString("text-to-speech");
												if(ttsTxt==null || ttsTxt.isEmpty() || ttsTxt.equals("null")){
													voicehandler_left.sendEmptyMessageDelayed(8, 0);
												}
											} catch (Exception e) {
												e.printStackTrace();
												voicehandler_left.sendEmptyMessageDelayed(8, 0);
												Log.e(TAG,
														"MsgSendAdapter playtts exception e 2");
											}
										} else if (chooseId == 4) {
											new Thread(new Runnable() {
												public void run() {
													try {
														//设置我的信息表
														ContentValues msglistValues = new ContentValues();
														msglistValues.put("isread", 0);
														ApplicationApp.db.update("MsgList", msglistValues, " username='"
																+ ApplicationApp.accountName
																+ "' and groupid="
																+ MsgSendPage.groupid, null);
														//设置消息组表
														ContentValues msggroupValues = new ContentValues();
														msggroupValues.put("unreadcount", 0);
														ApplicationApp.db.update("MsgGroupList", msggroupValues, " username='"
																+ ApplicationApp.accountName
																+ "' and id=" + MsgSendPage.groupid, null);
													} catch (Exception e) {
														e.printStackTrace();
													}
													int size = adapterlistData.size();
													for (int i = 0; i < size; i++) {
														adapterlistData.get(i).setIsread(0);
													}
													voicehandler_left
															.sendEmptyMessageDelayed(
																	6, 0);
												}
											}).start();
										} else {
											loadingDialog.dismiss();
										}
									}
								});
								listLayout.addView(choose);
								// 分隔线
								if (i < mItems5.length - 1) {
									ImageView line = new ImageView(context);
									line.setBackgroundColor(Color
											.parseColor("#d7d7d7"));
									ViewPager.LayoutParams para = new ViewPager.LayoutParams();
									para.height = 1;
									line.setLayoutParams(para);
									listLayout.addView(line);
								}
							}
							loadingDialog.show();
							return false;
						}
					};
					mholder.msg_con_layout.setOnLongClickListener(olclClickListener);
					mholder.msg_con.setOnLongClickListener(olclClickListener);
					mholder.msg_con.setOnClickListener(readclick);
					mholder.msg_con.setText(msgcontent);
					// Gives press feedback on the content's parent: on down it picks the middle
					// pressed shape when the message has at least one link (content is then not
					// the last section) and the bottom shape otherwise. Any action other than down
					// or move restores the normal shape, and of each pair of calls only the second
					// background stays. Returning false leaves click and long-click handling to
					// the other listeners.
					mholder.msg_con.setOnTouchListener(new OnTouchListener() {  
						
			            @Override  
			            public boolean onTouch(View v, MotionEvent event) {
			            	
			            	JSONObject jObject=null;
			                switch (event.getAction()) { 
			                case MotionEvent.ACTION_DOWN:
			                	try {
									jObject=new JSONObject(adapterlistData.get(position).getContent());
								} catch (JSONException e) {
									e.printStackTrace();
			                		break;
								}
			                	try {
			                		JSONArray jmlink=new JSONArray(jObject.getString("link"));
			                		if(jmlink.length()>0){
			                			((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_mid_pre);
			                		}else{
			                			((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_bot_pre);
			                		}
			                	} catch (Exception e) {
			                		((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_bot_pre);
			                	}
			                	break;
			                case MotionEvent.ACTION_MOVE:  
			                	break;
			                default:  
			                	JSONObject mjObject=null;
			                	try {
			                		mjObject=new JSONObject(adapterlistData.get(position).getContent());
								} catch (Exception e) {
									e.printStackTrace();
			                		break; 
								}
			                	try {
			                		JSONArray jmlink=new JSONArray(mjObject.getString("link"));
			                		if(jmlink.length()>0){
			                			((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_mid_nor);
			                			((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.choose_news_mid);
			                		}else{
			                			((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_bot_nor);
			                			((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.choose_news_bottom);
			                		}
			                	} catch (Exception e) {
			                		((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.msg_bot_nor);
			                		((LinearLayout)v.getParent()).setBackgroundResource(R.drawable.choose_news_bottom);
			                	}
			                    break;  
			                }  
			                return false;  
			            }  
			        }); 
					
					tempList.add(mholder.msg_con_layout);
				}else{
					mholder.msg_con_layout.setVisibility(View.GONE);
				}
			}catch(Exception e){
				mholder.msg_con_layout.setVisibility(View.GONE);
				Log.d(TAG,"MsgSendAdapter getView msglindLayout content=null");
			}
			try{
				// link is a JSON array string; each entry supplies text, url and an optional
				// image, and becomes its own row in the link container and in tempList. An entry
				// missing text or url stops the loop at that point, and rows added before it stay.
				JSONArray linkarray=new JSONArray(msgJo.getString("link"));
				for (int i = 0; i < linkarray.length(); i++) {
					final JSONObject linkJsonObject=linkarray.getJSONObject(i);
					View viewLink=LayoutInflater.from(context).inflate(
							R.layout.msgcontent_middle_link, null);
					final TextView linkText=(TextView)viewLink.findViewById(R.id.msg_link_con);
					linkText.setText(linkJsonObject.getString("text"));
					final String linkurl=linkJsonObject.getString("url");
					viewLink.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
							if (adapterlistData.get(position).getIsread() != 0) {
								adapterlistData.get(position).setIsread(0);
								ApplicationApp.mamsDB.execSQL("update MsgList set isread=0 where id="
										+ adapterlistData.get(position).getId());
								voicehandler_left.sendEmptyMessageDelayed(6, 0);
							}
							String tail = "";
							try {
								tail = URLEncoder.encode(linkurl, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							String head="http://"+ApplicationApp.ipAdd+"/web/proxy.php?uid="+ApplicationApp.selfId+"&scode="+ApplicationApp.securitycode+"&clienttype=1&url=";
							Intent intent=new Intent();
							intent.setClass(context, Login_WebActivity.class);
							intent.putExtra("title", final_title);
							intent.putExtra("curpage", -1);
							intent.putExtra("isInner", false);
							intent.putExtra("isWebActivity", true);
							intent.putExtra("loadUrl",head+tail);
							context.startActivity(intent);
				        }
					});
					// A link without an image, or any image error, is swallowed so the link row
					// still appears without a picture.
					try{
						String linkimgurl=linkJsonObject.getString("image");
						ImageView link_img=(ImageView)viewLink.findViewById(R.id.msg_link_img);
						link_img.setImageBitmap(null);
						final String urlMD5= DataDispose.getMD5(linkimgurl);
						File msgimgfile = new File(ApplicationApp.savePath
								+ "/img/imgcache/"+urlMD5.substring(0, 2)+"/"+urlMD5);
						if(!msgimgfile.exists()){
						AsyncImageLoader asyncImageLoader =new AsyncImageLoader();
						asyncImageLoader.loadDrawable(linkimgurl,new AsyncImageLoader.ImageCallback() {
									public void imageLoaded(Drawable imageDrawable,String imageUrl) {
										if(imageDrawable != null){
											final File facedir = new File(
													ApplicationApp.savePath
														+ "/img/imgcache/"+urlMD5.substring(0, 2)+"/");
											facedir.mkdirs();
											try {
												BitmapDispose
													.saveBitmap_JPEG(
														ApplicationApp.savePath
														+ "/img/imgcache/"+urlMD5.substring(0, 2)+"/"+urlMD5,
														BitmapDispose.drawableToBitmap(imageDrawable),
														100);
											voicehandler_left.sendEmptyMessageDelayed(6, 0);	
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								});
						}else{
							FileInputStream fips;
							try {
								fips = new FileInputStream(msgimgfile);
								Bitmap bitmap = BitmapFactory.decodeStream(fips);
								fips.close();
								link_img.setImageBitmap(bitmap);
							} catch (FileNotFoundException e) {
								link_img.setImageBitmap(null);
								Log.e(TAG, "get face nofind exception");
							}
						}
					}catch(Exception e){}
					mholder.msg_con_linklayout.addView(viewLink);
					tempList.add(viewLink);
				}
				
			}catch(Exception e){
				Log.d(TAG,"MsgSendAdapter getView msglindLayout link=null");
			}
	
			
	
			// The last section gets the bottom background and all earlier ones the middle one; for
			// title, header and content that is mid, mid, bottom. With one section it is just
			// bottom.
			if(tempList.size()==1){
				tempList.get(0).setBackgroundResource(R.drawable.choose_news_bottom);
			}else{
				int layoutsize=tempList.size();
				for (int i = 0; i < layoutsize; i++) {
					if(i != layoutsize-1){
						tempList.get(i).setBackgroundResource(R.drawable.choose_news_mid);
					}else{
						tempList.get(i).setBackgroundResource(R.drawable.choose_news_bottom);
					}
				}
			}
			} catch (Exception e) {
				Log.e(TAG,"MsgSendAdapter getView msgExceptino position="+position);
			}
			return convertView;
	}
	
	/**
	 * Binds a received or own message into the left or right chat layout chosen when the view is
	 * first inflated; getItemViewType keeps the two kinds from swapping views. Recycled state is
	 * reset first, then a branch per msgtype fills the bubble and its listeners, then date, name,
	 * menus and the face click. Any exception not caught inside makes it return null.
	 */
	private View disposeNorMsg(final int position, View convertView) {
		try{
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();

			if (adapterlistData.get(position).getSendtype() == 0) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.msgcontent_left, null);
				holder.msgDate = (TextView) convertView
						.findViewById(R.id.msgtime_left);
				holder.msgViewLength = (TextView) convertView
						.findViewById(R.id.msg_voice_second_left);
				holder.isread = (Button) convertView.findViewById(R.id.msg_unread_notify);
				holder.onlineimg = (ImageView) convertView.findViewById(R.id.onlineimg);
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.msgcontent_right, null);
				holder.msgDate = (TextView) convertView
						.findViewById(R.id.msgtime_right);
				holder.msgViewLength = (TextView) convertView
						.findViewById(R.id.msg_voice_second_right);
				holder.resend = (Button) convertView
						.findViewById(R.id.resend);
			}
			holder.msgImage = (ImageView) convertView
					.findViewById(R.id.msgimage);
			holder.msgvoiceImage = (ImageView) convertView
					.findViewById(R.id.msg_image_voice);
			holder.msg_layout = (LinearLayout) convertView
					.findViewById(R.id.linearcon);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBar1);
			holder.msgType = (TextView) convertView
					.findViewById(R.id.msgsendtype);
			holder.filesend = (Button) convertView
					.findViewById(R.id.filesend);
			holder.filestop = (Button) convertView
					.findViewById(R.id.filestop);
			holder.filecontent = (TextView) convertView
					.findViewById(R.id.filecontent);
			holder.filesize = (TextView) convertView
					.findViewById(R.id.filesize);
			holder.msgText = (TextView) convertView
					.findViewById(R.id.msgcontent);

			holder.msglocation = (Button) convertView
					.findViewById(R.id.msglocation);
			holder.msgName = (TextView) convertView
					.findViewById(R.id.msg_name);
			holder.msguserface = (ImageView) convertView
					.findViewById(R.id.msg_user_image);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every optional part is reset, because a recycled view may still show the file, text or
		// progress state of the message it held before.
		holder.msgType.setVisibility(View.VISIBLE);
		holder.filesize.setVisibility(View.GONE);
		holder.filecontent.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.GONE);
		holder.filesend.setVisibility(View.GONE);
		holder.filestop.setVisibility(View.GONE);
		// The face view is tagged with its position so the async face callback can find it with
		// findViewWithTag; if the row has been reused for another position the lookup misses and
		// no stale face is set.
		holder.msguserface.setTag(position);
		holder.msgText.setVisibility(View.GONE);
		if (adapterlistData.get(position).getSendtype() == 0) {
			try{
				// getBoolean throws when the sender id is not a key, which lands in the catch and
				// shows offline.
				if ( onlinePerson != null && onlinePerson.getBoolean(""+adapterlistData.get(position).getFromid()) ){
					holder.onlineimg.setImageResource(R.drawable.online);
				}else {
					holder.onlineimg.setImageResource(R.drawable.offline);
				}
			}catch (Exception e){
				e.printStackTrace();
				holder.onlineimg.setImageResource(R.drawable.offline);
			}
			if (adapterlistData.get(position).getIsread() == 0) {
				holder.isread.setVisibility(View.GONE);
			}else{
				holder.isread.setVisibility(View.VISIBLE);
			}
		} else {
			holder.resend.setVisibility(View.GONE);
		}

			// 绑定用户头像
			String path = adapterlistData.get(position).getFacepath();
			String httpUrl = "http://" + ApplicationApp.ipAdd
					+ path;
			// Face lookup goes to the memory cache by full URL, then the file imgcache/<MD5 of
			// URL>1, then a network load that writes that same file and fills the memory cache. An
			// empty, missing or "null" path shows the default face, as does a missing sender name
			// before any load.
			if (ApplicationApp.memoryCache.get(httpUrl) != null) {
				holder.msguserface
						.setImageBitmap(BitmapDispose
								.toRoundBitmap(ApplicationApp.memoryCache
										.get(httpUrl)));

			} else {
				if ( path != null && !path.equals("") && !path.equals("null") ){
					File facefile = new File(ApplicationApp.savePath
						+ "/img/imgcache/"
						+ DataDispose.getMD5(httpUrl)
						+ "1");
					if (!facefile.exists()) {
						if (adapterlistData.get(position).getName() == null) {
							holder.msguserface
									.setImageResource(R.drawable.contact_face);
						} else {
							BitmapAsyncImageLoader asyncImageLoader=new BitmapAsyncImageLoader();
							asyncImageLoader
									.loadBitmap(httpUrl,
													ApplicationApp.savePath
														+ "/img/imgcache/"
														+ DataDispose.getMD5(httpUrl)
														+ "1",
											new BitmapAsyncImageLoader.BitmapImageCallback() {
												// 在图片加载完成后异步调用改图片的回调函数
												public void imageLoaded(
														Bitmap imageBitmap,
														String imageUrl,
														String TAG) {
													ImageView imageViewByTag = (ImageView) listview
															.findViewWithTag(position);
		
													if (imageViewByTag != null) {
														try {
															imageViewByTag
																.setImageBitmap(BitmapDispose
																	.toRoundBitmap(imageBitmap));
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
													// The bitmap is cached under the URL even when the
													// tagged view has scrolled away, so the next bind of
													// that message finds it in memory.
													ApplicationApp.memoryCache
															.put(httpUrl,
																	imageBitmap);
												}
											},"tag");
							}
					}else{
						try {
							Bitmap bitmap2 = BitmapFactory
									.decodeFile(facefile.getPath());
							ApplicationApp.memoryCache
									.put(httpUrl, bitmap2);
							holder.msguserface
									.setImageBitmap(BitmapDispose
										.toRoundBitmap(ApplicationApp.memoryCache
											.get(httpUrl)));
						} catch (Exception e) {
							// An OutOfMemoryError while decoding is swallowed, leaving the face
							// view with whatever it showed before.
							Log.e(TAG, "get face nofind exception");
						}catch( OutOfMemoryError  e){
							
						}
					}
				}else{
						holder.msguserface
								.setImageResource(R.drawable.contact_face);
				}
			}
			

			// Text, voice length, images and click listeners are cleared for the same recycling
			// reason; only the branch for this message's type sets them again.
			holder.msgText.setText("");
			holder.msgViewLength.setText("");
			holder.msgvoiceImage.setImageBitmap(null);
			holder.msgvoiceImage.setVisibility(View.GONE);
			holder.msgImage.setImageBitmap(null);
			holder.msgImage.setOnClickListener(null);
			holder.msglocation.setVisibility(View.GONE);
			holder.msg_layout.setOnClickListener(null);
			JSONObject jsonO;
			try {
				// A null msgtype returns here with the view reset but without date, name or menus
				// bound.
				if (adapterlistData.get(position).getMsgtype() == null) {
					return convertView;
				} else if (adapterlistData.get(position).getMsgtype()
						.equals("text")
						|| adapterlistData.get(position).getMsgtype()
								.equals("setalarm")
						|| adapterlistData.get(position).getMsgtype()
								.equals("deleteAlarm")
						|| adapterlistData.get(position).getMsgtype()
								.equals("write")
						|| adapterlistData.get(position).getMsgtype()
								.equals("tuya")) {

					// Press feedback for text-like messages changes the text view's parent bubble;
					// for write and tuya messages the image sits one level deeper, so the
					// grandparent is changed. Each action other than down or move sets two
					// backgrounds and the second one stays. Returning false keeps clicks and long
					// clicks working.
					OnTouchListener tListener=new OnTouchListener(){
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								if (adapterlistData
										.get(position).getMsgtype()
										.equals("text")
										|| adapterlistData
												.get(position)
												.getMsgtype()
												.equals("setalarm")
										|| adapterlistData
												.get(position)
												.getMsgtype()
												.equals("deleteAlarm")) {
									if (adapterlistData
											.get(position)
											.getSendtype() == 0) {
										((LinearLayout) v
												.getParent())
												.setBackgroundResource(R.drawable.chatfrom_bg_pressed);
									} else {
										((LinearLayout) v
												.getParent())
												.setBackgroundResource(R.drawable.chatto_bg_pressed);
									}
								}  else if (adapterlistData
										.get(position).getMsgtype()
										.equals("write")|| adapterlistData
										.get(position).getMsgtype()
										.equals("tuya")) {
									if (adapterlistData.get(position)
											.getSendtype() == 0) {
										((LinearLayout) ((LinearLayout) v
												.getParent())
												.getParent())
												.setBackgroundResource(R.drawable.chatfrom_bg_pressed);
									} else {
										((LinearLayout) ((LinearLayout) v
												.getParent())
												.getParent())
												.setBackgroundResource(R.drawable.chatto_bg_pressed);
									}
								}
								break;
							case MotionEvent.ACTION_MOVE:
								break;
							default:
								if (adapterlistData
										.get(position).getMsgtype()
										.equals("text")
										|| adapterlistData
												.get(position)
												.getMsgtype()
												.equals("setalarm")
										|| adapterlistData
												.get(position)
												.getMsgtype()
												.equals("deleteAlarm")) {
									if (adapterlistData
											.get(position)
											.getSendtype() == 0) {
										((LinearLayout) v
												.getParent())
												.setBackgroundResource(R.drawable.chatfrom_bg_normal);
										((LinearLayout) v
												.getParent())
												.setBackgroundResource(R.drawable.chatfrom_bg);
									} else {
										((LinearLayout) v
												.getParent())
												.setBackgroundResource(R.drawable.chatto_bg_normal);
										 ((LinearLayout) v
												 .getParent())
												 .setBackgroundResource(R.drawable.chatto_bg);
									}
								} else if (adapterlistData
										.get(position).getMsgtype()
										.equals("write")|| adapterlistData
										.get(position).getMsgtype()
										.equals("tuya")) {
									if (adapterlistData.get(position)
											.getSendtype() == 0) {
										((LinearLayout) ((LinearLayout) v
												.getParent())
												.getParent())
												.setBackgroundResource(R.drawable.chatfrom_bg_normal);
										((LinearLayout) ((LinearLayout) v
												.getParent())
												.getParent())
												.setBackgroundResource(R.drawable.chatfrom_bg);
									} else {
										((LinearLayout) ((LinearLayout) v
												.getParent())
												.getParent())
												.setBackgroundResource(R.drawable.chatto_bg_normal);
										((LinearLayout) ((LinearLayout) v
												.getParent())
												.getParent())
												.setBackgroundResource(R.drawable.chatto_bg);
									}
								}
								break;
							}
							return false;
						}
					};
					if (adapterlistData
							.get(position).getMsgtype()
							.equals("text")
							|| adapterlistData
									.get(position)
									.getMsgtype()
									.equals("setalarm")
							|| adapterlistData
									.get(position)
									.getMsgtype()
									.equals("deleteAlarm")) {
						
						holder.msgText.setOnTouchListener(tListener);
					} else if (adapterlistData.get(position)
							.getMsgtype().equals("write")|| adapterlistData.get(position)
							.getMsgtype().equals("tuya")) {
						holder.msgImage.setOnTouchListener(tListener);
					}
				}

				if (adapterlistData.get(position).getMsgtype()
						.equals("text")
						|| adapterlistData.get(position).getMsgtype()
								.equals("setalarm")
						|| adapterlistData.get(position).getMsgtype()
								.equals("deleteAlarm")) {
					holder.msgText.setVisibility(View.VISIBLE);
					holder.msgText.setText(adapterlistData.get(position)
							.getContent());
				} else if (adapterlistData.get(position).getMsgtype()
						.equals("pos")) {

					// pos content carries a label under pos and coordinates under lat and lon;
					// clicking opens LocationActivity in get mode (type 1), named after the
					// sender, or with a fixed label for one's own location.
					final JSONObject posJson = new JSONObject(
							adapterlistData.get(position).getContent());
					
					holder.msglocation.setText(posJson.getString("pos"));
					holder.msglocation.setVisibility(View.VISIBLE);

					holder.msglocation
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										Log.e(TAG, "点击了地图");
										Intent intent = new Intent();
										Bundle bundle = new Bundle();
										bundle.putDouble("lat", posJson.getDouble("lat"));
										bundle.putDouble("lon", posJson.getDouble("lon"));
										bundle.putInt("type", 1);
										bundle.putString("action", "get");
										if(adapterlistData.get(position).getSendtype() == 0){
											bundle.putString("name", adapterlistData.get(position).getName());
										}else {
											bundle.putString("name", "发送的位置");
										}
										
										bundle.putString("pos", posJson.getString("pos"));
										intent.setClass(context,
												LocationActivity.class);
										intent.putExtras(bundle);
										context.startActivity(intent);
									} catch (Exception e) {
										Log.e(TAG, "位置信息错误");
									}
								}

							});
				} else if (adapterlistData.get(position).getMsgtype()
						.equals("voice")) {

					holder.msgvoiceImage.setVisibility(View.VISIBLE);
					try {
						JSONObject voiceJson = new JSONObject(
								adapterlistData.get(position).getContent());
						// The length is shown with a trailing double quote as the seconds mark,
						// for example "5" becomes 5"; unparsable content shows a fallback label.
						holder.msgViewLength.setText(voiceJson
								.getString("voicelength") + "\"");
					} catch (Exception e) {
						holder.msgViewLength.setText("未知");
					}
					// When this row is the one playing, voiceImage is repointed at this row's view
					// and the animation is restarted through code 2, since recycling may have
					// given the old ImageView to a different row.
					if (mp != null && mp.isPlaying() && voicepos == position) {
						voiceImage = holder.msgvoiceImage;
						if (adapterlistData.get(voicepos).getSendtype() == 0) {
							voicehandler_left.sendEmptyMessageDelayed(2, 0);
							which = 1;
						} else {
							voicehandler_right.sendEmptyMessageDelayed(2, 0);
							which = 2;
						}
					}
					// 点击播放语音
					OnClickListener listenervoice = new OnClickListener() {
						@Override
						public void onClick(View v) {
							playVoice(position, v);
						}
					};
					holder.msg_layout.setOnClickListener(listenervoice);

					if (adapterlistData.get(position).getMsgtype()
							.equals("voice")) {

						// The idle icon is set right away; for the playing row the code 2 posted
						// earlier runs later on the handler and replaces it with the animation.
						if (adapterlistData.get(position).getSendtype() == 0) {
							holder.msgvoiceImage
									.setImageResource(R.drawable.chatfrom_voice_playing);
						} else {
							holder.msgvoiceImage
									.setImageResource(R.drawable.chatto_voice_playing);
						}
					}
				} else if (adapterlistData.get(position).getMsgtype()
						.equals("write")) {
					// write content is a JSON object whose content field is a local image path; a
					// tap opens it in an image viewer, or reports a missing file with code 5.
					holder.msgImage.setVisibility(View.VISIBLE);
					holder.msgImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								JSONObject jsonO;
								jsonO = new JSONObject(adapterlistData.get(
										position).getContent());

								if (adapterlistData.get(position).getMsgtype()
										.equals("write")) {
									File file = new File(jsonO
											.getString("content"));
									if (!file.exists()) {
										voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
									} else {
										context.startActivity(DataDispose.getImageFileIntent(jsonO.getString("content")));
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "MsgSendAdapter write onclick exception e");
							}
						}

					});

					jsonO = new JSONObject(adapterlistData.get(position)
							.getContent());

					if (adapterlistData.get(position).getMsgtype()
							.equals("write")) {
						File file = new File(jsonO.getString("content"));
						// The thumbnail is rebuilt from the file on each bind; a missing file
						// posts the missing-file toast on every bind of this row.
						if(file.exists()){
							holder.msgImage
								.setImageBitmap(BitmapDispose.MatricBitmap_compress(jsonO.getString("content"), 200, 2));
				} else {
					voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA5,
							0);
				}
					}
				} else if (adapterlistData.get(position).getMsgtype().equals("file")||adapterlistData.get(position).getMsgtype().equals("tuya")) {
					// file and tuya share this branch; tuya hides the name and size, while file
					// shows filename and a formatted size.
					holder.filecontent.setVisibility(View.VISIBLE);
					holder.filesize.setVisibility(View.VISIBLE);
					holder.msgType.setVisibility(View.GONE);
					final JSONObject fileJsonObject = new JSONObject(
							adapterlistData.get(position).getContent());
					if (adapterlistData.get(position).getMsgtype()
							.equals("tuya")) {

						holder.filecontent.setVisibility(View.GONE);
						holder.filesize.setVisibility(View.GONE);
					} else {
						holder.filecontent.setVisibility(View.VISIBLE);
						holder.filecontent.setText(fileJsonObject.getString("filename"));

						long filelong = fileJsonObject.getLong("filesize");

						String filesize;
						// Integer division picks the unit: 3,500,000 bytes gives 3 MB, so it shows
						// 3.34MB after rounding to two places; 5,000 gives 4KB; 500 gives 500B.
						if (filelong / 1024 / 1024 > 0) {
							filesize = DataDispose.roundDoubleChange((double) filelong / 1024 / 1024, 2) + "MB";
						} else if (filelong / 1024 > 0) {
							filesize = (filelong / 1024) + "KB";
						} else {
							filesize = filelong + "B";
						}
						holder.filesize.setVisibility(View.VISIBLE);
						holder.filesize.setText("文件大小:" + filesize);
					}
					holder.msgImage.setVisibility(View.VISIBLE);
						// The extension is the text after the last dot, lower-cased, so
						// "Report.PDF" gives "pdf"; a name without a dot yields the whole name,
						// which matches no known type.
						String end = fileJsonObject.getString("filename").substring(fileJsonObject.getString("filename").lastIndexOf(".") + 1, fileJsonObject.getString("filename").length()).toLowerCase();
					try {
						if (end.equals("amr") || end.equals("m4a") || end.equals("mp3")
								|| end.equals("mid") || end.equals("midi") || end.equals("xmf")
								|| end.equals("ogg") || end.equals("wav") ) {// 音频文件
							holder.msgImage.setImageResource(R.drawable.file_media);
						} else if (end.equals("3gp") || end.equals("mp4") || end.equals("avi")
								|| end.equals("rmvb") || end.equals("flv")) {// 视频文件
							holder.msgImage.setImageResource(R.drawable.file_media);
						} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
								|| end.equals("jpeg") || end.equals("bmp")) {// 图片文件
							try {
								// For image files the thumbnail is a Base64 bitmap carried in the
								// message's content field; failure shows the generic image icon.
								holder.msgImage
										.setImageBitmap(BitmapDispose.Base64StringtoBitmap(fileJsonObject.getString("content")));
							} catch (Exception e) {
								holder.msgImage.setImageResource(R.drawable.file_image);
								Log.e(TAG, "MsgSendAdapter can't get small bitmap");
							}
						} else if (end.equals("apk")) {// apk程序
							holder.msgImage.setImageResource(R.drawable.file_apk);
						} else if (end.equals("ppt") || end.equals("pptx") ) {// ppt文件
							holder.msgImage.setImageResource(R.drawable.file_text);
						} else if (end.equals("xls") || end.equals("xlsx") ) {// excel文件
							holder.msgImage.setImageResource(R.drawable.file_text);
						} else if (end.equals("doc") || end.equals("docx") ) {// word文件
							holder.msgImage.setImageResource(R.drawable.file_text);
						} else if (end.equals("pdf")) {// pdf文件
							holder.msgImage.setImageResource(R.drawable.file_text);
						} else if (end.equals("chm") ) {// chm文件
							holder.msgImage.setImageResource(R.drawable.file_text);
						} else if (end.equals("txt") || end.equals("java") || end.equals("c")
								|| end.equals("cpp") || end.equals("py") || end.equals("xml")
								|| end.equals("json") || end.equals("log") ) {// 文本文件
							holder.msgImage.setImageResource(R.drawable.file_text);
						} else if (end.equals("jar") || end.equals("zip") || end.equals("rar")
								|| end.equals("gz")) {// 压缩文件
							holder.msgImage.setImageResource(R.drawable.file_zip);
						} else {// 未知类型文件
							holder.msgImage.setImageResource(R.drawable.file_unknown);
						}
					} catch (Exception e) {
						ApplicationApp.toastShow("未找到合适的格式图片");
					}
					OnClickListener filelistener = new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Received files are opened from savePath/files/<fileid>, sent files
							// from the filepath stored in the message. The extension then selects
							// an intent builder, and when starting it throws the catch-all intent
							// is tried.
							String path = "";
							try {
								File file;
								if (adapterlistData.get(position)
										.getSendtype() == 0) {
									path = ApplicationApp.savePath
											+ "/files/"
											+ fileJsonObject
													.getString("fileid");
									file = new File(path);
									// Canonical paths resolve parts such as "..", so a fileid that
									// would land outside the files folder is refused as not found
									// before anything is opened.
									if (!isInsideDir(new File(ApplicationApp.savePath
											+ "/files/"), file)) {
										ApplicationApp.toastShow("文件未找到");
										return;
									}
								} else {
									path = fileJsonObject
											.getString("filepath");
									file = new File(path);
								}
								if (!file.exists()) {
									ApplicationApp.toastShow("文件未找到");
								} else {

									String end = file.getName().substring(
												file.getName().lastIndexOf(".") + 1,
												file.getName().length()).toLowerCase();
									try {
										if (end.equals("amr") || end.equals("m4a") || end.equals("mp3")
												|| end.equals("mid") || end.equals("midi") || end.equals("xmf")
												|| end.equals("ogg") || end.equals("wav")) {//音频文件
											context.startActivity(DataDispose.getAudioFileIntent(path));
										} else if (end.equals("3gp") || end.equals("mp4") || end.equals("avi")
												|| end.equals("rmvb") || end.equals("flv")) {//视频文件
											context.startActivity(DataDispose.getVideoFileIntent(path));
										} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
												|| end.equals("jpeg") || end.equals("bmp")) {//图片文件
											context.startActivity(DataDispose.getImageFileIntent(path));
										} else if (end.equals("apk")) {//apk程序
											context.startActivity(DataDispose.getApkFileIntent(path));
										} else if (end.equals("ppt")||end.equals("pptx")) {//ppt文件
											context.startActivity(DataDispose.getPptFileIntent(path));
										} else if (end.equals("xls")||end.equals("xlsx")) {//excel文件
											context.startActivity(DataDispose.getExcelFileIntent(path));
										} else if (end.equals("doc")||end.equals("docx")) {//word文件
											context.startActivity(DataDispose.getWordFileIntent(path));
										} else if (end.equals("pdf")) {//pdf文件
											context.startActivity(DataDispose.getPdfFileIntent(path));
										} else if (end.equals("chm")) {//chm文件
											context.startActivity(DataDispose.getChmFileIntent(path));
										} else if (end.equals("txt") || end.equals("java") || end.equals("c")
												|| end.equals("cpp") || end.equals("py") || end.equals("xml")
												|| end.equals("json") || end.equals("log")) {//文本文件
											context.startActivity(DataDispose.getTextFileIntent(path,false));
										} else if (end.equals("html") || end.equals("htm") || end.equals("php")
												|| end.equals("jsp")) {//网页文件
											context.startActivity(DataDispose.getHtmlFileIntent(path));
										} else if (end.equals("jar") || end.equals("zip") || end.equals("rar")
												|| end.equals("gz")) {//压缩文件
											context.startActivity(DataDispose.getZIPFileIntent(path));
										} else {//未知类型文件
											context.startActivity(DataDispose.getAllIntent(path));
										}
									} catch (Exception e) {
										ApplicationApp.toastShow("未找到合适的打开方式");
										context.startActivity(DataDispose.getAllIntent(path));
									}
								}
							} catch (JSONException e) {
								Log.e(TAG,"MsgSendAdapter image click file Exceptione e");
								e.printStackTrace();
							}

						}
					};

					// Sent files are openable regardless of progress; received ones only once the
					// downloaded byte count equals the size. Partly downloaded rows keep the null
					// listeners set during the reset.
					if (adapterlistData.get(position).getSendtype() != 0) {
						holder.msgImage.setOnClickListener(filelistener);
						holder.msg_layout.setOnClickListener(filelistener);
					} else if (adapterlistData.get(position).getFilehas() == adapterlistData
							.get(position).getFilesize()){
						holder.msgImage.setOnClickListener(filelistener);
						holder.msg_layout.setOnClickListener(filelistener);
					}
						// 显示进度
						if (adapterlistData.get(position).getFilehas() != adapterlistData
								.get(position).getFilesize()
								|| adapterlistData.get(position)
										.getSendtype() == 4) {
							// Progress shows while bytes are missing or while sendtype is 4, with
							// the size as max and the downloaded count as progress.
							holder.progressBar.setVisibility(View.VISIBLE);
							holder.progressBar
									.setMax(adapterlistData.get(position)
											.getFilesize());
							// 更新界 面的进 度条
							holder.progressBar
									.setProgress(adapterlistData
											.get(position).getFilehas());
							Log.d(TAG,"MsgSendAdapter 显示进度=="
									+ position+"   "
									+ adapterlistData.get(position)
										.getFilehas());
							// The transfer list shared through MsgSendPage is searched by message
							// id: an active transfer shows stop, while an inactive one or no match
							// shows send.
							boolean hasupfile=false;
							for (int blocki = 0; blocki < MsgSendPage.uploadfileSendData.size(); blocki++) {
								if(MsgSendPage.uploadfileSendData.get(blocki).getMsgid()==adapterlistData.get(position).getId()){
									if(MsgSendPage.uploadfileSendData.get(blocki).sendstatus){
										holder.filestop.setVisibility(View.VISIBLE);
										holder.filesend.setVisibility(View.GONE);
										Log.i(TAG, "sendstatue ==true show stop");
									}else if(MsgSendPage.uploadfileSendData.get(blocki).sendstatus == false){
										holder.filestop.setVisibility(View.GONE);
										holder.filesend.setVisibility(View.VISIBLE);
										Log.i(TAG, "sendstatue ==false show send");
									}
									hasupfile=true;
									break;
								}
							}
							if(!hasupfile){
								holder.filesend.setVisibility(View.VISIBLE);	
								holder.filestop.setVisibility(View.GONE);
							}
							if(adapterlistData.get(position).getSendtype() ==0){
								holder.filesend.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Download requires an available network and mounted
										// external storage, and it points ApplicationApp.savePath
										// at external storage before asking. After confirmation,
										// three or more active transfers post code 7; otherwise a
										// filemsg broadcast with action reget, position, fileid,
										// id and sendgroup asks its receiver to fetch the file.
										ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
										NetworkInfo networkInfo = manager.getActiveNetworkInfo();
										if (networkInfo != null&& networkInfo.isAvailable()) {
											if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
												Toast.makeText(context, "SD不可用,请确保SD卡可用！", Toast.LENGTH_SHORT).show();
											} else {
												ApplicationApp.savePath = Environment.getExternalStorageDirectory().getPath()+"/Elbefen/.medicalcenter";
												
												final BaseDialog ask = new BaseDialog(
														context,
														BaseDialog.DIALOG_BASE,
														new BaseDialogListener() {
															public void OnClick(View view,
																String editTextStr) {
																if (view.getId() == R.id.dialogsure) {
																	int filesendingcount = 0;
																	for (int i = 0; i < MsgSendPage.uploadfileSendData.size(); i++) {
																		if (MsgSendPage.uploadfileSendData.get(i).sendstatus ) {
																			filesendingcount++;
																		}
																	}
																	// The limit counts transfers whose sendstatus is
																	// true; at three or more, code 7 shows the busy
																	// toast and nothing is broadcast.
																	if(filesendingcount >= 3){
																		voicehandler_left.sendEmptyMessageDelayed(7, 0);
																	}else{
																		Intent		intent1 = new Intent();
																		intent1.setAction("com.elbefen.medicalcenter.filemsg");
																		intent1.putExtra("action","reget");
																		intent1.putExtra("position",position);
																		// A missing fileid is only logged; the broadcast
																		// still goes out without it.
																		try{
																			intent1.putExtra("fileid",fileJsonObject.getString("fileid"));
																		}catch(JSONException e){
																			Log.e(TAG, "fileid jsonexception e");
																			e.printStackTrace();
																		}
																		intent1.putExtra("id",adapterlistData.get(position).getId());
																		intent1.putExtra("sendgroup",adapterlistData.get(position).getSendgroup());
																		context.sendBroadcast(intent1);
																	}
																}
															}
														});
												// 设置提示内容
												ask.setContentText("你确定要开始下载吗？");
												ask.show();
											}
										} else {
											Toast.makeText(context, "网络状态异常,请检查", Toast.LENGTH_SHORT).show();
										}

									}
								});
							}else{
								// Upload resume checks only the network, then applies the same
								// three-transfer limit and sends a filemsg broadcast with action
								// resend and the fileid under blockid.
								holder.filesend.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										
										ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
										NetworkInfo networkInfo = manager.getActiveNetworkInfo();
										if (networkInfo != null&& networkInfo.isAvailable()) {
												
												final BaseDialog ask = new BaseDialog(context,
														BaseDialog.DIALOG_BASE,new BaseDialogListener() {
														public void OnClick(View view,String editTextStr) {
																if (view.getId() == R.id.dialogsure) {
																	int filesendingcount = 0;
																	for (int i = 0; i < MsgSendPage.uploadfileSendData.size(); i++) {
																		if (MsgSendPage.uploadfileSendData.get(i).sendstatus ) {
																			filesendingcount++;
																		}
																	}
																	if(filesendingcount >= 3){
																		voicehandler_left.sendEmptyMessageDelayed(7, 0);
																	}else{
																		Intent		intent1 = new Intent();
																		intent1.setAction("com.elbefen.medicalcenter.filemsg");
																		intent1.putExtra("action","resend");
																		intent1.putExtra("position",position);
																		try{
																			intent1.putExtra("blockid",fileJsonObject.getString("fileid"));
																		}catch(JSONException e){
																			e.printStackTrace();
																		}
																		intent1.putExtra("id",adapterlistData.get(position).getId());
																		intent1.putExtra("sendgroup",adapterlistData.get(position).getSendgroup());
																		intent1.putExtra("position",position);
																		context.sendBroadcast(intent1);
																	}
																}
															}
														});
												// 设置提示内容
												ask.setContentText("你确定要开始上传吗？");
												ask.show();
										} else {
											Toast.makeText(context, "网络状态异常,请检查", Toast.LENGTH_SHORT).show();
										}

									}
								});
							}
							// Stop asks for confirmation and calls stopSendData on every transfer
							// whose message id matches, not only the first.
							holder.filestop.setOnClickListener(new OnClickListener(){
		
								@Override
								public void onClick(View v) {
									
									final BaseDialog ask = new BaseDialog(context,BaseDialog.DIALOG_BASE,new BaseDialogListener() {
											public void OnClick(View view,String editTextStr) {
													if(view.getId()==R.id.dialogsure){
														for (int blocki = 0; blocki < MsgSendPage.uploadfileSendData.size(); blocki++) {
															try{
																if(MsgSendPage.uploadfileSendData.get(blocki).getMsgid()==adapterlistData.get(position).getId()){
																	MsgSendPage.uploadfileSendData.get(blocki).stopSendData();
																}
															}catch(Exception e){
																Log.e(TAG, "uploadfile stopSendData exception e");
																e.printStackTrace();
															}
														}
														
													}
											}
									});
									// 设置提示内容
									ask.setContentText("你确定要停止吗？");
									ask.show();
								}
							});
					}
					}
			} catch (JSONException e) {
				// A JSONException from any type branch skips the rest of that branch, but the
				// date, name, menus and face click below are still bound.
				Log.e(TAG, "sendpage voice JSON Exception");
				e.printStackTrace();
			}

			Date curDate = new Date(adapterlistData.get(position).getTime());
			holder.msgDate.setText(formatter.format(curDate));
			// sendtype 0 is received; for own messages 1 is sent, 2 is a draft that also shows the
			// resend button, and 3 is in progress.
			if (adapterlistData.get(position).getSendtype() == 0) {
				holder.msgType.setText("收件");
				if (adapterlistData.get(position).getName() != null) {
					holder.msgName.setText(adapterlistData.get(position)
							.getName());
				}
				holder.msgType.setVisibility(View.GONE);
			} else {
				holder.msgName.setText("我");
				if (adapterlistData.get(position).getSendtype() == 1) {
					holder.msgType.setVisibility(View.GONE);
				} else if (adapterlistData.get(position).getSendtype() == 2) {
					holder.msgType.setText("草稿");
					holder.resend.setVisibility(View.VISIBLE);
				}
				if (adapterlistData.get(position).getSendtype() == 3) {
					holder.msgType.setText("正在发送中...");
				}
			}

			// Menu for every non-draft row: copy, delete and share by index; cancel only
			// dismisses.
			final OnLongClickListener longlistener_right = new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final View listView = factory.inflate(
							R.layout.choose_list, null);
					final BaseDialog loadingDialog = new BaseDialog(context,
							BaseDialog.DIALOG_SELF_DEFINE, null);
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					loadingDialog.setSelfDefineView(listView);
					loadingDialog.setTitleLeft();
					LinearLayout listLayout = (LinearLayout) listView
							.findViewById(R.id.commit_theme_list);
					loadingDialog.setTitleText("操作信息");
					for (int i = 0; i < mItems1.length; i++) {
						final TextView choose = new TextView(context);
						choose.setPadding(
								DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12),
								DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12));
						choose.setTextColor(Color.parseColor("#454648"));
						choose.setBackgroundResource(R.drawable.dialog_listitem);
						choose.setGravity(Gravity.CENTER_VERTICAL);
						choose.setTextSize(17);
						choose.setText(mItems1[i]);
						choose.setHint(i + "");
						choose.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								chooseId = Integer.valueOf("" + choose.getHint());
								loadingDialog.dismiss();
								if (chooseId == 0) {
									copyMsg(position);
								} else if (chooseId == 1) {
									deleteMsg(position);
								} else if (chooseId == 2) {
									shareMsg(position);
								}
							}
						});
						listLayout.addView(choose);
						if (i < mItems1.length - 1) {
							ImageView line = new ImageView(context);
							line.setBackgroundColor(Color
									.parseColor("#d7d7d7"));
							ViewPager.LayoutParams para = new ViewPager.LayoutParams();
							para.height = 1;
							line.setLayoutParams(para);
							listLayout.addView(line);
						}
					}

					loadingDialog.show();
					return false;
				}
			};
			// Draft menu: resend runs on a new thread because reSend waits on a network socket for
			// up to 90 seconds.
			final OnLongClickListener longlistener_left = new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					final View listView = factory.inflate(
							R.layout.choose_list, null);
					final BaseDialog loadingDialog = new BaseDialog(context,
							BaseDialog.DIALOG_SELF_DEFINE, null);
					loadingDialog.setCancelable(true);
					loadingDialog.setCanceledOnTouchOutside(true);
					loadingDialog.setSelfDefineView(listView);
					loadingDialog.setTitleLeft();
					LinearLayout listLayout = (LinearLayout) listView
							.findViewById(R.id.commit_theme_list);
					// 设置对话框
					loadingDialog.setTitleText("操作信息");
					for (int i = 0; i < mItems2.length; i++) {
						final TextView choose = new TextView(context);
						choose.setPadding(
								DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12),
								DataDispose.dip2px(context, 20),
								DataDispose.dip2px(context, 12));
						choose.setTextColor(Color.parseColor("#454648"));
						choose.setBackgroundResource(R.drawable.dialog_listitem);
						choose.setGravity(Gravity.CENTER_VERTICAL);
						choose.setTextSize(17);
						choose.setText(mItems2[i]);
						choose.setHint(i + "");
						choose.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								chooseId = Integer.valueOf("" + choose.getHint());
								loadingDialog.dismiss();
								if (chooseId == 0) {
									copyMsg(position);
								} else if (chooseId == 1) {
									deleteMsg(position);
								} else if (chooseId == 2) {
									new Thread() {
										public void run() {
											reSend(position);
										}
									}.start();
								} else if (chooseId == 3) {
									shareMsg(position);
								} else {
									loadingDialog.dismiss();
								}
							}
						});
						listLayout.addView(choose);
						// 分隔线
						if (i < mItems2.length - 1) {
							ImageView line = new ImageView(context);
							line.setBackgroundColor(Color
									.parseColor("#d7d7d7"));
							ViewPager.LayoutParams para = new ViewPager.LayoutParams();
							para.height = 1;
							line.setLayoutParams(para);
							listLayout.addView(line);
						}
					}
					loadingDialog.show();
					return false;
				}
			};

			// Drafts get the resend menu and all other rows the plain one; write images get the
			// menu in both cases, tuya images only outside drafts.
			if (adapterlistData.get(position).getSendtype() == 2) {
				holder.msg_layout.setOnLongClickListener(longlistener_left);
				holder.msgText.setOnLongClickListener(longlistener_left);
				if (adapterlistData.get(position).getMsgtype()
						.equals("write")) {
					holder.msgImage
							.setOnLongClickListener(longlistener_left);
				}
			} else {
				holder.msg_layout.setOnLongClickListener(longlistener_right);
				holder.msgText.setOnLongClickListener(longlistener_right);
				if (adapterlistData.get(position).getMsgtype()
						.equals("write")|| adapterlistData
						.get(position).getMsgtype().equals("tuya")) {
					holder.msgImage
							.setOnLongClickListener(longlistener_right);
				}
			}

			// 点击头像 进入详 情页
			if (adapterlistData.get(position).getSendtype() == 0) {
				OnClickListener facelistener = new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, DetailInfActivity.class);
						Bundle bundle = new Bundle();

						// The sender id is the first entry of the address array, parsed as a long;
						// on a JSONException the activity starts without an id.
						try {
							bundle.putLong("id",
									Long.parseLong(adapterlistData
											.get(position).getAddress()
											.getString(0)));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				};
				holder.msguserface.setOnClickListener(facelistener);
			} else {
				// Own messages open the details of the current user.
				OnClickListener facelistener = new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(context, DetailInfActivity.class);
						Bundle bundle = new Bundle();
						bundle.putLong("id",
								ApplicationApp.selfId);
						intent.putExtras(bundle);
						context.startActivity(intent);
					}
				};
				holder.msguserface.setOnClickListener(facelistener);
			}
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return convertView;
	}

	/**
	 * Checks containment by canonical path prefix with a trailing separator, so /x/files/a passes
	 * for base /x/files while /x/files2/a does not; an I/O error while resolving counts as
	 * outside.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * An empty list returns no view; otherwise broadcast rows go to the card builder and all
	 * others to the chat builder.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (adapterlistData.isEmpty()) {
			return null;
		} else if(adapterlistData.get(position).getMsgtype().equals("broadcast")){
			return dispostMidMsg(position, convertView);
		} else {
			return disposeNorMsg(position, convertView);
		}
	}

	/**
	 * Shares by type: text-like content as plain text, file and tuya as a stream of the file at
	 * filepath with a MIME type by suffix, and write as a stream of the image file. Received files
	 * still downloading are refused with code 7 on the right handler, and missing files with code
	 * 5 on the left. Voice and pos messages match no branch and nothing happens.
	 */
	private void shareMsg(final int position) {
		JSONObject fileJsonObject;
		try {
			if (adapterlistData.get(position).getMsgtype().equals("text")
					|| adapterlistData.get(position).getMsgtype()
							.equals("setalarm")
					|| adapterlistData.get(position).getMsgtype()
							.equals("deleteAlarm")) {

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT,
						"智能运维转发");
				intent.putExtra(Intent.EXTRA_TEXT,
						adapterlistData.get(position).getContent()
						);
				context.startActivity(Intent.createChooser(intent,
						"选择分享方式"));
			} else if (adapterlistData.get(position).getMsgtype()
					.equals("file")||adapterlistData.get(position).getMsgtype()
					.equals("tuya")) {
				if (adapterlistData.get(position).getSendtype() == 0&& adapterlistData.get(position).getFilehas() != adapterlistData.get(position).getFilesize()) {
					voicehandler_right
							.sendEmptyMessageDelayed(7, 0);
				} else {
					fileJsonObject = new JSONObject(adapterlistData
							.get(position).getContent());
					File file = new File(fileJsonObject
							.getString("filepath"));
					if (!file.exists()) {
						voicehandler_left
								.sendEmptyMessageDelayed(5, 0);
					} else {
						Intent intent = new Intent(
								android.content.Intent.ACTION_SEND);
						Log.e(TAG, "****="
								+ fileJsonObject
										.getString("filename"));
						intent.putExtra(Intent.EXTRA_SUBJECT,
								fileJsonObject.getString("filename"));

						intent.putExtra(
								Intent.EXTRA_TEXT,
								fileJsonObject.getString("filename")
										+ "\r\n\r\n--------------\r\n"
										+ "本文件由《智能运维平台》转发!"
							);
						Uri uri = Uri.fromFile(file);
						intent.putExtra(Intent.EXTRA_STREAM, uri);

						// The file name is left in MsgAddSharePage.shareFieName for code outside
						// this class.
						MsgAddSharePage.shareFieName = fileJsonObject
								.getString("filename");

						// Only .gz and .txt get specific MIME types; everything else is sent as
						// application/octet-stream.
						if (file.getName().endsWith(".gz")) {
							intent.setType("application/x-gzip");
						} else if (file.getName().endsWith(".txt")) {
							intent.setType("text/plain");
						} else {
							intent.setType("application/octet-stream");
						}
						context.startActivity(intent);
					}
				}
			} else if (adapterlistData.get(position).getMsgtype()
					.equals("write")) {
				fileJsonObject = new JSONObject(adapterlistData
						.get(position).getContent());
				File file = new File(fileJsonObject
						.getString("content"));
				if (!file.exists()) {
					voicehandler_left.sendEmptyMessageDelayed(5, 0);
				} else {
					Intent intent = new Intent(
							android.content.Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_TEXT,

							"\r\n\r\n--------------\r\n"
									+ "本文件由《智能运维平台》转发!"
					);
					Uri uri = Uri.fromFile(file);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.setType("application/octet-stream");
					context.startActivity(intent);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "MsgSendAdapter  分享 exception e");
		}
	}

	/**
	 * Copies text-like content as is; for files it copies the local path and records path to file
	 * name in ApplicationApp.copyContent. Handwriting, location and voice messages show a refusal
	 * toast instead, and failures while copying a file are silently ignored.
	 */
	private void copyMsg(int position) {
		JSONObject fileJsonObject;
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if (adapterlistData.get(position).getMsgtype().equals("text")
				|| adapterlistData.get(position).getMsgtype()
						.equals("setalarm")
				|| adapterlistData.get(position).getMsgtype()
						.equals("deleteAlarm")) {
			cm.setText(adapterlistData.get(position).getContent());
		} else if (adapterlistData.get(position).getMsgtype().equals("file")||adapterlistData.get(position).getMsgtype()
				.equals("tuya")) {

			try {
				if (adapterlistData.get(position).getSendtype() == 0&& adapterlistData.get(position).getFilehas() != adapterlistData.get(position).getFilesize()) {
					voicehandler_right.sendEmptyMessageDelayed(7, 0);
				} else {
					fileJsonObject = new JSONObject(adapterlistData.get(position).getContent());
					cm.setText(fileJsonObject.getString("filepath"));
					ApplicationApp.copyContent.put(fileJsonObject.getString("filepath"),fileJsonObject.getString("filename"));
				}
			} catch (Exception e) {
			}

		} else if (adapterlistData.get(position).getMsgtype().equals(
				"write")) {
			ApplicationApp.toastShow("禁止复制手写信息!");
		} else if (adapterlistData.get(position).getMsgtype()
				.equals("pos")) {
			ApplicationApp.toastShow("禁止复制位置信息!");
		} else if (adapterlistData.get(position).getMsgtype()
				.equals("voice")) {
			ApplicationApp.toastShow("禁止复制声音信息!");
		}
	}

	/**
	 * Deleting keeps voicepos pointing at the same message: removing the playing row stops
	 * playback, and removing an earlier row shifts it down, for example playing at 5 and deleting
	 * 2 leaves 4. Voice files are deleted from disk; file and tuya messages mark their transfer
	 * inactive and drop their FileInf row. The row then leaves the list and the database, and the
	 * empty view is toggled.
	 */
	private void deleteMsg(final int position) {
		try {
			if (voicepos == position) {
				stopVoice();
			} else if (voicepos > position){
				voicepos--;
			}
			if (adapterlistData.get(position).getMsgtype()
					.equals("voice")) {
				// Voice content is a JSON object whose content field is the local audio path; the
				// file is deleted only when present.
				JSONObject deleteObject = new JSONObject(
						adapterlistData.get(position).getContent());
				File file = new File(deleteObject
						.getString("content"));
				if (file.exists()) {
					file.delete();
				}
			} else if (adapterlistData.get(position).getMsgtype()
					.equals("file")||adapterlistData.get(position).getMsgtype()
					.equals("tuya")) {
				for (int j = 0; j < MsgSendPage.uploadfileSendData.size(); j++) {
					if (MsgSendPage.uploadfileSendData.get(j)
							.getMsgid() == adapterlistData.get(position).getId()) {
						MsgSendPage.uploadfileSendData.get(j).sendstatus = false;
						break;
					}
				}
				ApplicationApp.mamsDB.execSQL("delete from FileInf where id=" + adapterlistData.get(position).getId());

			}
			// The id is taken before remove, because position then refers to the next message.
			long deleteid = adapterlistData.get(position).getId();
			adapterlistData.remove(position);
			voicehandler_left.sendEmptyMessageDelayed(6, 0);
			if (adapterlistData.size() > 0) {
				ApplicationApp.mamsDB.deleteOneMsg(deleteid,
						MsgSendPage.groupid, adapterlistData
								.get(adapterlistData.size() - 1));
			} else {
				ApplicationApp.mamsDB.deleteOneMsg(deleteid,
						MsgSendPage.groupid, null);
			}
			if (adapterlistData.size() == 0) {
				empty.setVisibility(View.VISIBLE);
			} else {
				empty.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			Log.e(TAG, "删除文件异常");
		}
	}

	/**
	 * Resends a draft: it is marked sending (3), a request array of "send", own id, security code,
	 * recipients, header and content is built with each part URL-encoded, and a socket call waits
	 * up to 90 seconds. A reply starting with "+" marks it sent (1) with the server's message id
	 * and time; anything else marks it a draft again (2). A MY_RECEIVER broadcast reports the
	 * outcome, and every path returns false.
	 */
	public boolean reSend(final int position) {
		int timeout = 90 * 1000;
		try {
			final MsgSendContent msg = adapterlistData.get(position);
			String result = null;
			try {
				msg.setSendtype(3);
				voicehandler_left.sendEmptyMessageDelayed(6, 0);
				// The extra sendtype=2 condition means only a row still stored as a draft moves to
				// sending.
				ApplicationApp.mamsDB.execSQL("update MsgList set sendtype="+ 3 + " where id="
									+ msg.getId()
									+ " and username='"
									+ ApplicationApp.accountName
									+ "' and sendtype="+ 2);

				JSONObject headerjsono = new JSONObject();
				// The header takes the alarm level from ApplicationApp.alarm_level at send time,
				// alongside fixed transfer-encoding and auto-play settings.
				headerjsono.put("Content-Transfer-Encoding", "MMS");
				headerjsono.put("auto-play-voice", false);
				headerjsono.put("alarm-level", ApplicationApp.alarm_level);
				JSONArray sendJson;
				sendJson = new JSONArray();
				sendJson.put("send");
				sendJson.put(URLEncoder.encode(""+ ApplicationApp.selfId, "UTF-8"));
				sendJson.put(URLEncoder.encode(ApplicationApp.securitycode, "UTF-8"));
				JSONArray addArray;
				addArray = new JSONArray(msg.getSendgroup());
				JSONArray addArray2 = new JSONArray();
				// Own id is dropped from the recipients: with selfId 42, [10, 42, 7] becomes
				// ["10","7"].
				for (int i = 0; i < addArray.length(); i++) {
					if(addArray.getLong(i)!=ApplicationApp.selfId){
						addArray2.put( addArray.getString(i));
					}
				}
				sendJson.put(URLEncoder.encode(addArray2.toString(), "UTF-8"));
				sendJson.put(URLEncoder.encode(headerjsono.toString(),"UTF-8"));
				// Text-like types, including pos and html, send their content as is; voice and
				// write read the local file as Base64 instead. For any other type no content
				// element is appended.
				if (msg.getMsgtype().equals("text")||msg.getMsgtype().equals("pos")||msg.getMsgtype().equals("html")||msg.getMsgtype().equals("setalarm")||msg.getMsgtype().equals("deleteAlarm")) {
					JSONArray contentArray=new JSONArray();
					JSONObject jobject=new JSONObject();
					jobject.put("encode",msg.getEncode());
					jobject.put("content",msg.getContent());
					jobject.put("type",msg.getMsgtype());
					contentArray.put(jobject);
					sendJson.put(URLEncoder.encode(contentArray.toString(), "UTF-8"));
				}else if (msg.getMsgtype().equals("voice")) {
					JSONObject jobject=new JSONObject(msg.getContent());
					
					JSONArray sendarray=new JSONArray();
					JSONObject jsoncon=new JSONObject();
					jsoncon.put("type", msg.getMsgtype());
					jsoncon.put("encode", msg.getEncode());
					Log.e(TAG, msg.getContent());
					JSONObject voicecon=new JSONObject();
					voicecon.put("content", DataDispose.readFileBase64(jobject.getString("content")));
					voicecon.put("voicelength", jobject.getString("voicelength"));

					jsoncon.put("content",voicecon.toString());
					sendarray.put(jsoncon);
					sendJson.put(URLEncoder.encode(sendarray.toString(),"UTF-8"));
				} else if (msg.getMsgtype().equals("write")) {
					JSONObject jobject=new JSONObject(msg.getContent());
					
					JSONArray sendarray=new JSONArray();
					JSONObject jsoncon=new JSONObject();
					jsoncon.put("type", msg.getMsgtype());
					jsoncon.put("encode", msg.getEncode());
					JSONObject voicecon=new JSONObject();
					voicecon.put("content", DataDispose.readFileBase64(jobject.getString("content")));

					jsoncon.put("content",voicecon.toString());
					sendarray.put(jsoncon);
					sendJson.put(URLEncoder.encode(sendarray.toString(),"UTF-8"));
				}
 
				try {
					result = ElbefenSocket.mySocket(
							ApplicationApp.ipAdd , ApplicationApp.port,
							sendJson.toString(), timeout);
					Log.e(TAG, "重发数据 " + sendJson.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The broadcast carries the local id and time, the time replaced by the server
				// time on success, plus the outcome, position and send group.
				Intent intent = new Intent();
				intent.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
				intent.putExtra("action", "send");
				intent.putExtra("id", msg
						.getId());
				intent.putExtra("time", msg
						.getTime());
				// Success text is "+" followed by a JSON array of server message id and time in
				// seconds; for "+[123,1500]" smid is 123 and the time becomes 1,500,000 ms. Each
				// part may be missing on its own and is then only logged.
				if (result != null && result.startsWith("+")) {
					intent.putExtra("sendtype", "success");
					msg.setSendtype(1);
					
					JSONObject mlotherJsonObject=new JSONObject();
					mlotherJsonObject.put("alarm-level", "3");
					long stime=0l;
					try{
						JSONArray sArray=new JSONArray(result.substring(1));
						try {
							
							mlotherJsonObject.put("smid", sArray.getLong(0));
						}  catch (Exception e) {
							Log.e(TAG,"MsgSendPage sendinf get server mid exception resut="+result);
						}
						try {
							stime=sArray.getLong(1)*1000;
						} catch (Exception e) {
							Log.e(TAG,"MsgSendPage sendinf get server time exception resut="+result);
						}
					} catch (Exception e) {
						Log.e(TAG,"MsgSendPage sendinf get server mid exception resut="+result);
					}
					
					intent.putExtra("time",stime);
					String sql1;  
					// A stime of 0 means no server time came back, so the stored time is left
					// unchanged.
					if ( stime == 0l ){
						sql1="update MsgList set sendtype="+1 + " , other='"+mlotherJsonObject.toString()+"' where id="
								+ msg.getId()
								+ " and username='"
								+ ApplicationApp.accountName
								+ "' and sendtype="+3;
					}else{
						sql1 = "update MsgList set sendtype="+ 1
								+ " ,time="+stime+" , other='"+mlotherJsonObject.toString()+"' where id="
								+ msg.getId()
								+ " and username='"
								+ ApplicationApp.accountName
								+ "' and sendtype="+3;
						msg.setTime(stime);
					}
					// The refresh is posted before the database writes but runs later on the
					// handler's looper.
					voicehandler_left.sendEmptyMessageDelayed(6, 0);
					ApplicationApp.mamsDB.execSQL(sql1);
					String sql2="update MsgGroupList set messagetype=1 where id="+MsgSendPage.groupid+ " and username='"
						+ ApplicationApp.accountName
						+ "' ";
					Log.e(TAG,sql2);
					ApplicationApp.mamsDB.execSQL(sql2);
					// On the right handler, code 5 shows the send-succeeded toast and code 6 below
					// the send-failed one.
					voicehandler_right.sendEmptyMessageDelayed(5, 0);
				} else {
					intent.putExtra("sendtype", "fail");
					msg.setSendtype(2);
					voicehandler_left.sendEmptyMessageDelayed(6, 0);
					ApplicationApp.mamsDB.execSQL("update MsgList set sendtype="+ 2 + " where id="
									+ msg.getId()
									+ " and username='"
									+ ApplicationApp.accountName
									+ "' and sendtype="+3);
					voicehandler_right.sendEmptyMessageDelayed(6, 0);
				}
				intent.putExtra("position", position);
				intent.putExtra("sendgroup", msg
						.getSendgroup());
				context.sendBroadcast(intent);
				Log.e(TAG, "sendBroadcast "+position+"  "+msg
						.getSendgroup());
				return false;
			} catch (Exception e) {
				// Any failure while building or sending resets the row to draft in memory and in
				// MsgList, without a broadcast.
				ApplicationApp.mamsDB.execSQL("update MsgList set sendtype="+ 2 + " where id="
						+ msg.getId()
						+ " and username='"
						+ ApplicationApp.accountName
						+ "' and sendtype="+3);
				msg.setSendtype(2);
				voicehandler_left.sendEmptyMessageDelayed(6, 0);
				e.printStackTrace();
			}
		} catch (Exception e) {
			Log.e(TAG, " catch (Exception e)  e.printStackTrace()");
		}
		return false;
	}

	/**
	 * A toggle: if any voice is playing, a tap on any voice row stops it and does not start the
	 * tapped one; otherwise the tapped row's animation starts and its file is played.
	 */
	private void playVoice(int position, View v) {
		if (mp !=null && mp.isPlaying()) {
			mp.stop();
			mp.release();
			mp = null;
			if (animationDrawable != null) {
				animationDrawable.stop();
			}
			// The handler is chosen from the tapped row, while code 1 restores the icon by which,
			// the side recorded when playback started.
			if (adapterlistData.get(position).getSendtype() == 0) {
				voicehandler_left.sendEmptyMessageDelayed(1, 0);
			} else {
				voicehandler_right.sendEmptyMessageDelayed(1, 0);
			}
			voicepos = -1;
			Log.e(TAG, "mp.isPlaying() return;");
			
			// Returns audio to normal mode, undoing the in-call mode that the invoice preference
			// may have set.
			AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			
		} else {
			// v is the tapped bubble layout, so the voice icon is looked up inside it.
			voiceImage = (ImageView) v.findViewById(R.id.msg_image_voice);
			if (adapterlistData.get(position).getSendtype() == 0) {
				voiceImage.setImageResource(R.anim.voicefromto);
				animationDrawable = (AnimationDrawable) voiceImage.getDrawable();
				animationDrawable.start();
				which = 1;
			} else {
				which = 2;
				voiceImage.setImageResource(R.anim.voicechatto);

				animationDrawable = (AnimationDrawable) voiceImage.getDrawable();
				animationDrawable.start();
			}
			voicepos = position;

			// voicepos was just set to position, so this check guards only against a position past
			// the end of the list.
			if (voicepos != -1 && voicepos < adapterlistData.size()) {
				try {
					JSONObject jsonO = new JSONObject(adapterlistData.get(voicepos).getContent());
					if (adapterlistData.get(voicepos).getMsgtype()
							.equals("voice")) {
						File file = new File(jsonO
								.getString("content"));
						if (!file.exists()) {
							voicehandler_left.sendEmptyMessageDelayed(
									UPLOAD_DATA5, 0);
						} else {
							FileInputStream fis = new FileInputStream(file);
							mp = new MediaPlayer();
							// With invoice on, the audio mode switches to in-call before playback;
							// completion, playVoice and stopVoice set it back to normal.
							if( preferences.getBoolean("invoice", false) ){
							AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
							mAudioManager.setMode(AudioManager.MODE_IN_CALL);
							}
							// On completion the player is released and mp cleared only if it still
							// points at this player, since a newer one may have replaced it. The
							// idle icon comes back through code 1 on the handler chosen by
							// voicepos's row.
							mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer arg0) {
									arg0.release();
									if (mp == arg0) {
										mp = null;
									}
									
									AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
									mAudioManager.setMode(AudioManager.MODE_NORMAL);
									Log.e(TAG, "声音播放完毕 mode_normal");
									if (animationDrawable != null) {
										animationDrawable.stop();
									}
									if (adapterlistData.get(voicepos).getSendtype() == 0) {
										voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
									} else {
										voicehandler_right.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
									}
								}
							});
							// The descriptor is handed over during setDataSource, so the stream
							// can be closed right after, even if that call throws.
							try {
								mp.setDataSource(fis.getFD());
							} finally {
								fis.close();
							}
							// prepare is synchronous and runs on the thread that handled the tap.
							mp.prepare();
							if (adapterlistData.get(voicepos).getMsgtype()
									.equals("voice")) {
								mp.start();
							} 
						}
					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "getView MediaPlayer IllegalArgumentException exception1");
					e.printStackTrace();
					if (adapterlistData.get(voicepos).getSendtype() == 0) {
						voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					} else {
						voicehandler_right.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					}
				} catch (IllegalStateException e) {
					Log.e(TAG, "getView MediaPlayer IllegalStateException exception2");
					e.printStackTrace();
					if (adapterlistData.get(voicepos).getSendtype() == 0) {
						voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					} else {
						voicehandler_right.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					}
				} catch (IOException e) {
					if (adapterlistData.get(voicepos).getSendtype() == 0) {
						voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					} else {
						voicehandler_right.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					}
					Log.e(TAG, "getView MediaPlayer IOException exception3");
					e.printStackTrace();
				} catch (JSONException e) {
					Log.e(TAG, "getView MediaPlayer JSONException exception4");
					e.printStackTrace();
					if (adapterlistData.get(voicepos).getSendtype() == 0) {
						voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					} else {
						voicehandler_right.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					}
				} catch ( Exception e ){
					if (adapterlistData.get(voicepos).getSendtype() == 0) {
						voicehandler_left.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					} else {
						voicehandler_right.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					}
					Log.e(TAG, "getView MediaPlayer exception5");
				}
			}
		}
	}

	/**
	 * 停止当前语音
	 */
	public void stopVoice() {
		// Stops and resets the icon only while playing, but releases any non-null player and
		// clears voicepos in every case; the icon reset goes through the right handler, whose code
		// 1 uses which to pick the side.
		try{
			if(mp != null ){
				if ( mp.isPlaying() ){
					mp.stop();
					if (animationDrawable != null) {
						animationDrawable.stop();
					}
					voicehandler_right.sendEmptyMessageDelayed(1, 0);
					Log.e(TAG, "mp.isPlaying() return;");
					AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
				}
				mp.release();
				mp = null;
			}
			voicepos = -1;
		}catch(Exception e){
			Log.e(TAG, "stopVoice exception e");
		}
	}

}
