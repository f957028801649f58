package com.elbefen.medicalcenter.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.MainActivity;
import com.elbefen.medicalcenter.content.ContactsListContent;
import com.elbefen.medicalcenter.content.MsgListContent;
import com.elbefen.medicalcenter.helper.CheckData;
import com.elbefen.medicalcenter.helper.GetDataFunction;
import com.elbefen.medicalcenter.utils.ScreenUtils;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BitmapAsyncImageLoader;
import com.elbefen.mynciclib.lib.RoundCornerImageView;
import com.elbefen.mynciclib.view.UpPullToRefreshView;

import java.io.File;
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

public class MsgListPage extends Activity implements
		UpPullToRefreshView.OnHeaderRefreshListener {
	private int allcount = 0;
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	private final int UPLOAD_DATA4 = 4;
	private final int UPLOAD_DATA5 = 5;
	private final int UPLOAD_DATA6 = 6;
	private MyReceiver receiver; // 注册广播
	private ListView listview; // 列表
	private TextView empty = null; // 显示无数据

	public List<MsgListContent> listData = null; // 列表数据

	private BaseDialog loadingDialog = null; // 可悲长按的对话框
	private ListViewAdapter adapter = null; // 列表的数据适配器

	private JSONObject loadmsgface = null; // 加载过UserId-Face的列表
	private String TAG = "mams";
	private long clickTime = 0; // 记录点击时间
	private Context context = null; // 上下文

	private int chooseId = 0; // 记录选择的id int
	private UpPullToRefreshView mPullRefreshListView; // 更新服务器上的数据到本地
	final String[] mItems = { "查看会话", "删除会话", "全部标记为已读", "取消" }; // 弹窗显示的数据
	int dialogWidth = 0; // 弹窗的宽度
	private LayoutInflater factory;

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msglistpage);
		ApplicationApp.lastpage = "MsgListPage";
		context = getBaseContext();
		init();
		addListener();

		if (ApplicationApp.selfId != -1) {
			querySQL();
			getUnknowUserInf();
		}
	}

	private void init() {
		mPullRefreshListView = (UpPullToRefreshView) this
				.findViewById(R.id.msglist);

		dialogWidth = (int) (ScreenUtils.getScreenWidth(context) * 0.9);

		listview = (ListView) findViewById(R.id.centercontentlistview);
		loadmsgface = new JSONObject();

		listData = new ArrayList<MsgListContent>();

		empty = (TextView) this.findViewById(R.id.empty);
		factory = LayoutInflater.from(this);
		adapter = new ListViewAdapter(context);

		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		/* 添加自定义广播 */
		filter.addAction("com.elbefen.medicalcenter.msglistpage");
		filter.addAction("com.elbefen.medicalcenter.MY_RECEIVER");
		filter.addAction("com.elbefen.medicalcenter.netchange");
		filter.addAction("com.elbefen.medicalcenter.relogin");
		registerReceiver(receiver, filter);
	}

	/** 设置监听 */
	private void addListener() {
		mPullRefreshListView.setOnHeaderRefreshListener(this);
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					int itemPosition, long itemId) {
				final int position = itemPosition;
				Context context = MainActivity.context;

				View listView = factory.inflate(R.layout.choose_list, null);
				LinearLayout listLayout = (LinearLayout) listView
						.findViewById(R.id.commit_theme_list);
				loadingDialog = new BaseDialog(context, BaseDialog.DIALOG_SELF_DEFINE, null);
				loadingDialog.setCancelable(true);
				loadingDialog.setCanceledOnTouchOutside(true);
				loadingDialog.setSelfDefineView(listView);
				loadingDialog.setTitleLeft();
				try {
					JSONArray tempArray = new JSONArray(listData.get(position)
							.getSendgroup());
					if (tempArray.length() > 2) {
						loadingDialog.setTitleText("群聊(" + tempArray.length()
								+ ")");
					} else {
						loadingDialog
								.setTitleText(listData.get(position).getName());
					}

				} catch (Exception e) {
				}

				for (int i = 0; i < mItems.length; i++) {

					final TextView choose = new TextView(context);
					choose.setPadding(DataDispose.dip2px(context, 20),
							DataDispose.dip2px(context, 12),
							DataDispose.dip2px(context, 20),
							DataDispose.dip2px(context, 12));
					choose.setTextColor(Color.parseColor("#454648"));
					choose.setBackgroundResource(R.drawable.dialog_listitem);
					choose.setGravity(Gravity.CENTER_VERTICAL);
					choose.setTextSize(17);
					choose.setText(mItems[i]);
					choose.setHint("" + i);
					choose.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							chooseId = Integer.valueOf("" + choose.getHint());
							loadingDialog.dismiss();
							if (chooseId == 0) {
								Intent intent = new Intent();
								intent.setClass(MsgListPage.this,
										MsgSendPage.class);
								Bundle bundle = new Bundle();
								bundle.putString("sendgroup", listData.get(position).getSendgroup());
								intent.putExtras(bundle);
								startActivity(intent);
							} else if (chooseId == 1) {

								if (ApplicationApp.mamsDB
										.deleteMsgGroup(listData.get(position)
												.getSendgroup())) {
									deleteGroupId(listData.get(position)
											.getSendgroup());
									listData.remove(position);
									handler.sendEmptyMessageDelayed(
											UPLOAD_DATA1, 0);
								} else {
									handler.sendEmptyMessageDelayed(
											UPLOAD_DATA5, 0);
								}
								if (listData.size() == 0) {
									empty.setVisibility(View.VISIBLE);
								} else {
									empty.setVisibility(View.GONE);
								}

							} else if (chooseId == 2) {
								new Thread(new Runnable() {

									@Override
									public void run() {
										try {
											ContentValues values = new ContentValues();
											values.put("isread", 0);
											ApplicationApp.db.update("MsgList",
													values, " isread!=0", null);

											ContentValues values2 = new ContentValues();
											values2.put("unreadcount", 0);
											ApplicationApp.db.update(
													"MsgGroupList", values2,
													" unreadcount!=0", null);
										} catch (Exception e) {
										}

										handler.post(new Runnable() {

											@Override
											public void run() {
												int size = listData.size();
												for (int i = 0; i < size; i++) {
													listData.get(i).setUnread(0);
												}
											}
										});
										handler.sendEmptyMessageDelayed(
												UPLOAD_DATA1, 0);
										ApplicationApp.nm
												.cancel(ApplicationApp.msgID); // 清除消息通知
									}
								}).start();

							} else if (chooseId == 3) {
								loadingDialog.dismiss();
							}

						}
					});

					listLayout.addView(choose);
					if (i < mItems.length - 1) {

						ImageView line = new ImageView(context);
						line.setBackgroundColor(Color.parseColor("#d7d7d7"));
						ViewPager.LayoutParams para = new ViewPager.LayoutParams();
						para.height = 1;
						line.setLayoutParams(para);
						listLayout.addView(line);
					}

				}

				loadingDialog.show();

				return false;
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long itemId) {
				if (System.currentTimeMillis() - clickTime > 1000) {
					clickTime = System.currentTimeMillis();
				}else{
					return;
				}
				if (loadingDialog != null && loadingDialog.isShowing()) {
					return;
				}

				Intent intent = new Intent();
				intent.setClass(MsgListPage.this, MsgSendPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("sendgroup", listData.get(position).getSendgroup());
				intent.putExtras(bundle);
				startActivity(intent);

			}

		});

	}

	protected void onDestroy() {

		unregisterReceiver(receiver);

		super.onDestroy();
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/** 跟新列表的Handler */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 1:
				adapter.notifyDataSetChanged();

				allcount = 0; // 重新计算消息
				for (int i = 0; i < listData.size(); i++) {
					allcount += listData.get(i).getUnread();
				}

				Intent broadcast2 = new Intent();
				broadcast2.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
				broadcast2.putExtra("action", "setunreadcount");
				broadcast2.putExtra("type", "singlemessage");
				broadcast2.putExtra("unreadcount", allcount);
				context.sendBroadcast(broadcast2);

				Intent broadcast3 = new Intent();
				broadcast3.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
				broadcast3.putExtra("action", "setunreadcount");
				broadcast3.putExtra("type", "message");
				broadcast3.putExtra("unreadcount", allcount);
				context.sendBroadcast(broadcast3);
				listview.invalidateViews();
				listview.invalidate();

				break;

			case UPLOAD_DATA4:
				adapter.notifyDataSetChanged();
				break;

			case UPLOAD_DATA5:
				ApplicationApp.toastShow("删除失败,你可以尝试清空消息!");
				break;

			case UPLOAD_DATA6:
				querySQL();
				break;
			}
		}

	};

	/** 从数据库中查询数据 */
	private void querySQL() {
		synchronized (MsgListPage.class) {
			listData.clear();
			adapter.notifyDataSetInvalidated();
			if (ApplicationApp.selfId != -1) {
				loadmsgface = new JSONObject();
				String sqlString = "SELECT * from MsgGroupList "
						+ " where username='"
						+ String.valueOf(ApplicationApp.accountName).replace("'", "''")
						+ "' "
						+ " order by unreadcount desc,lastmessagetime desc ";
				Cursor c = ApplicationApp.mamsDB.querySQL(sqlString);
				if (c.moveToFirst()) {
					Cursor cface;
					do {

						try {
							JSONArray tempJson = new JSONArray(c.getString(c
									.getColumnIndex("usergroupid")));
							String nameStr = "(" + tempJson.length() + "人)";
							String facePath = "";
							if (tempJson.length() > 2) {
								if (c.getInt(c.getColumnIndex("modify")) == 1) {
									nameStr = c.getString(c
											.getColumnIndex("groupname"));
								} else {
									cface = ApplicationApp.mamsDB
											.quaryUserInId(
													c.getString(c
															.getColumnIndex("usergroupid")),
													true);
									if (cface.moveToFirst()) {
										do {

											nameStr = nameStr
													+ cface.getString(cface
															.getColumnIndex("loginname"))
													+ ",";
											if (cface.getLong(cface
													.getColumnIndex("id")) != ApplicationApp.selfId) {
												facePath = cface.getString(cface
														.getColumnIndex("faceurl"));
											}

										} while (cface.moveToNext());
										nameStr = nameStr.substring(0,
												nameStr.length() - 1);
									} else {
										try {
											getUnknowUserInf();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									cface.close();
								}
							} else {

								long fid;
								if (tempJson.getLong(0) != ApplicationApp.selfId) {
									fid = tempJson.getLong(0);
								} else {
									fid = tempJson.getLong(1);
								}
								cface = ApplicationApp.mamsDB
										.querySQL("select * from MsgUserInf where id="
												+ fid);
								if (cface.moveToFirst()) {
									facePath = cface.getString(cface
											.getColumnIndex("faceurl"));
									if (c.getInt(c.getColumnIndex("modify")) == 1) {
										nameStr = c.getString(c
												.getColumnIndex("groupname"));
									} else {
										nameStr = cface.getString(cface
												.getColumnIndex("loginname"));
									}
								}
								cface.close();
							}

							listData.add(new MsgListContent(c.getLong(c
									.getColumnIndex("id")), c.getInt(c
									.getColumnIndex("messagetype")), c
									.getLong(c
											.getColumnIndex("lastmessagetime")),
									nameStr, c.getString(c
											.getColumnIndex("usergroupid")), c
											.getString(c
													.getColumnIndex("lastmessage")),
									facePath, c.getInt(c
											.getColumnIndex("messagecount")), c
											.getInt(c
													.getColumnIndex("unreadcount"))));

						} catch (JSONException e) {
							Log.e(TAG, "MsgListpage s  jsonException");
							e.printStackTrace();
						}

					} while (c.moveToNext());
				}
				if (listData.size() == 0) {
					empty.setVisibility(View.VISIBLE);
				} else {
					empty.setVisibility(View.GONE);
				}
				c.close();
			}
			handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
		}
	}

	/** 获取每次加载的时候从数据库没有查询到的用户的信息 */
	public void getUnknowUserInf() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONArray data = GetDataFunction.getUnknowUserInf(context);
				if (data != null && data.length() > 0) {
					handler.sendEmptyMessage(UPLOAD_DATA6);
				}
			}
		}).start();
	}

	/** 在远程上删除群的ID */
	private void deleteGroupId(final String groupid) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONArray jsonget_user = new JSONArray();
					jsonget_user.put("del_chat"); // 删除本次收到的聊天项
					jsonget_user.put(URLEncoder.encode(
							ApplicationApp.selfId + "", "UTF-8"));
					jsonget_user.put(URLEncoder.encode(
							ApplicationApp.securitycode, "UTF-8"));
					jsonget_user.put(URLEncoder.encode(groupid.toString(),
							"UTF-8"));

					ElbefenSocket.mySocket(ApplicationApp.ipAdd,
							ApplicationApp.port, jsonget_user.toString(), 3000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	class ListViewAdapter extends BaseAdapter {// 会话列表适配器

		private Context mContext;
		SimpleDateFormat formatter = null;

		public ListViewAdapter(Context context) {
			mContext = context;
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	        formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		}

		@Override
		public int getCount() {// 列表的数量
			return listData.size();
		}

		@Override
		public Object getItem(int position) {// 根据位置得到一个对象
			return null;
		}

		@Override
		public long getItemId(int position) {// 得到对应的id
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {// 获得一个改变后的view
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.msg_list_items, null);

				viewHolder.msgName = (TextView) convertView
						.findViewById(R.id.msg_name);
				viewHolder.msgcontent = (TextView) convertView
						.findViewById(R.id.msg_content);
				viewHolder.msgTime = (TextView) convertView
						.findViewById(R.id.msg_date);
				viewHolder.msgType = (TextView) convertView
						.findViewById(R.id.msg_type);
				viewHolder.msgCount = (TextView) convertView
						.findViewById(R.id.msg_count);
				viewHolder.msgFace = (RoundCornerImageView) convertView
						.findViewById(R.id.msg_face);
				viewHolder.unreadtv = (TextView) convertView
						.findViewById(R.id.unreadtv);
				viewHolder.unreadLayout = (RelativeLayout) convertView
						.findViewById(R.id.unreadlayout);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.msgFace.setTag(position); // 设置tag

			viewHolder.msgName.setText(listData.get(position).getName());
			viewHolder.msgcontent.setText(listData.get(position)
					.getLastmessage());
			try {
				if(listData.get(position).getTime() == 0){
					viewHolder.msgTime.setText("");
				}else{
					Date curDate = new Date(listData.get(position)
							.getTime());
					viewHolder.msgTime.setText(formatter.format(curDate)
							.substring(0, 10));
				}

			} catch (Exception e) {
				viewHolder.msgTime.setText("");
			}
			viewHolder.msgType.setText("");
			if (listData.get(position).getType() == 0) {
				viewHolder.msgType.setText("收件");
			} else if (listData.get(position).getType() == 1) {
				viewHolder.msgType.setText("发件");
			} else if (listData.get(position).getType() == 2) {
				viewHolder.msgType.setText("草稿");
			} else if (listData.get(position).getType() == 3) {
				viewHolder.msgType.setText("正在发送中...");
			} else if (listData.get(position).getType() == 4
					|| listData.get(position).getType() == 5) {
				viewHolder.msgType.setText("发件");
			}

			if (listData.get(position).getUnread() > 0) {
				viewHolder.unreadtv.setText(listData.get(position).getUnread()
						+ "");
				viewHolder.unreadLayout.setVisibility(View.VISIBLE);
			} else {
				viewHolder.unreadLayout.setVisibility(View.GONE);
			}

			viewHolder.msgCount.setText("("
					+ listData.get(position).getCount() + ")");
			viewHolder.msgFace.setImageResource(R.drawable.contact_face);

			try {
				JSONArray groupArray = new JSONArray(listData.get(position)
						.getSendgroup());
				if (groupArray.length() < 3) {

					String path = listData.get(position).getFacepath();
					final String httpUrl = "http://" + ApplicationApp.ipAdd + path;
					String savePath = ApplicationApp.savePath + "/img/imgcache/"
							+ DataDispose.getMD5(httpUrl) + "1";


					if (ApplicationApp.memoryCache.get(httpUrl) != null) {
						viewHolder.msgFace.setImageBitmap(BitmapDispose.toRoundBitmap(
								 ApplicationApp.memoryCache
										.get(httpUrl)));
					} else {
						if (path == null || path.equals("")
								|| path.equals("null")) {
							viewHolder.msgFace
									.setImageResource(R.drawable.contact_face);
						} else {

							File facefile = new File(savePath);
							if (!facefile.exists()) {
								viewHolder.msgFace
										.setImageResource(R.drawable.contact_face);
								new BitmapAsyncImageLoader().loadBitmap(httpUrl,
										savePath, new BitmapAsyncImageLoader.BitmapImageCallback() {

											@Override
											public void imageLoaded(Bitmap imageBitmap,
													String imageUrl, String TAG) {
												// 获取到图片
												ImageView imageV = (ImageView) listview
														.findViewWithTag(position);
												if (imageV != null
														&& imageBitmap != null) {
													imageV.setImageBitmap(imageBitmap);
													ApplicationApp.memoryCache
															.put(httpUrl,
																	imageBitmap);
												}

											}
										}, "tag");
							} else {
								try {
									Bitmap bitmap2 = BitmapFactory
											.decodeFile(facefile.getPath());
									ApplicationApp.memoryCache.put(httpUrl,
											bitmap2);
									viewHolder.msgFace
											.setImageBitmap(ApplicationApp.memoryCache
													.get(httpUrl));
								} catch (Exception e) {
									e.printStackTrace();
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
								}
							}
						}

					}
				} else {
					viewHolder.msgFace.setTag(position);
					viewHolder.msgFace.setImageResource(R.drawable.group_head);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			TextView msgName;
			TextView msgcontent;
			TextView msgTime;
			TextView msgType;
			TextView msgCount;
			RoundCornerImageView msgFace;
			TextView unreadtv;
			RelativeLayout unreadLayout;
		}
	}

	/** 记录广播的内部类 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			try {

				if (intent.getAction().equals("com.elbefen.medicalcenter.msglistpage")) { // 自己定义的广播
					Bundle bundle = intent.getExtras();
					if (bundle.getString("action") != null
							&& bundle.getString("action").equals("refresh")) { // 重新加载SQL中的数据,重新显示

						querySQL();
					} else if (bundle.getString("action") != null
							&& bundle.getString("action").equals("get")) { // 在MsgList中的FRESH的广播接受后重新加载SQL中的数据,重新显示
						querySQL();
					} else if (bundle.getString("action") != null
							&& bundle.getString("action").equals("clear")) {
						listData.clear();
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
						if (listData.size() == 0) {
							empty.setVisibility(View.VISIBLE);
						} else {
							empty.setVisibility(View.GONE);
						}

					} else if (bundle.getString("action") != null
							&& bundle.getString("action").equals("skip")) {

					}

				} else if (intent.getAction().equals(
						"com.elbefen.medicalcenter.MY_RECEIVER")) { // 自己定义的广播
					Bundle bundle = intent.getExtras();
					if (bundle.getString("action") != null
							&& bundle.getString("action").equals("send")) { // 在SEND界面中完成收件

						querySQL();
					}
				} else if (intent.getAction().equals(
						"com.elbefen.medicalcenter.netchange")) { // 自己定义的广播

				} else if (intent.getAction().equals(
						"com.elbefen.medicalcenter.relogin")) { // 自己定义的广播

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 对JSONArray 里面的数字进行排序(冒泡从小到大),并去掉重复的 */
	public JSONArray sortJSONArray(JSONArray data) {

		long[] tempLong = new long[data.length()];
		for (int i = 0; i < data.length(); i++) {
			try {
				tempLong[i] = data.getLong(i);
			} catch (JSONException e) {
				e.printStackTrace();
			} // 将输入的数转换为长整形,放到一个数组中
		}
		for (int i = 0; i < data.length() - 1; i++) {
			for (int j = i; j < data.length(); j++) {
				if (tempLong[i] > tempLong[j]) { // 从小到大排序
					long temp = tempLong[j];
					tempLong[j] = tempLong[i];
					tempLong[i] = temp;
				}
			}
		}
		JSONArray newdata = new JSONArray();
		long last = -1;
		for (int i = 0; i < tempLong.length; i++) {
			if (last != tempLong[i]) {
				newdata.put(tempLong[i] + "");
			}
			last = tempLong[i];
		}
		return newdata;

	}

	@Override
	protected void onResume() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("tag", "MsgListPage onKeyDown");
		return false;
	}

	/** 从网络上更新会话列表 */
	private class GetDataTask extends
			AsyncTask<Void, Void, List<ContactsListContent>> {
		JSONArray jsonArray = null;

		@Override
		protected List<ContactsListContent> doInBackground(Void... params) {

			try {

				if (ApplicationApp.selfId != -1) {
					JSONArray jsonsynchronization = new JSONArray();
					jsonsynchronization.put("get_chat_list");
					jsonsynchronization.put(URLEncoder.encode(
							ApplicationApp.selfId + "", "UTF-8"));
					jsonsynchronization.put(URLEncoder.encode(
							ApplicationApp.securitycode, "UTF-8"));
					if (!ApplicationApp.securitycode.isEmpty()) {
						byte[] resultbyte = ElbefenSocket.GZIPReadLineSocket(
								ApplicationApp.ipAdd, ApplicationApp.port,
								null,
								"regzip " + jsonsynchronization.toString(),
								40000);
						if (resultbyte != null) {
							String result = DataDispose
									.decompressionByteToStringGZIP(resultbyte);
							String data = CheckData.CheckStrReturn(result,
									context);
							if (data != null && data.length() > 0) {
								jsonArray = new JSONArray(result.substring(1,
										result.length()));
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jobject = jsonArray
											.getJSONObject(i);
									JSONArray quaryJson = sortJSONArray(jobject
											.getJSONArray("group"));
									ApplicationApp.mamsDB
											.synchronizationMsgGroupId(
													quaryJson.toString(),
													jobject.getLong("time") * 1000);
								}

								getUnknowUserInf();// 获取某些未知的用户信息,去加载

								Intent broadcast = new Intent();
								broadcast.setAction("com.elbefen.medicalcenter.netchange");
								broadcast.putExtra("action", "network_ok");
								context.sendBroadcast(broadcast);
							} else {
								jsonArray = null;
							}

						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				jsonArray = null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<ContactsListContent> result) {
			try {
				if (ApplicationApp.selfId != -1) {
					if (jsonArray != null) {
						mPullRefreshListView.onHeaderRefreshComplete("更新于:"
								+ DataDispose.showTime());
						ApplicationApp.toastShow("获取会话成功");

						querySQL();

					} else {
						ApplicationApp.toastShow("获取会话失败");
					}
				} else {
					ApplicationApp.toastShow("请先登录!");
				}

			} catch (Exception e) {
				try {
					e.printStackTrace();
					ApplicationApp.toastShow("获取会话失败");
				} catch (Exception e2) {
					e.printStackTrace();
				}

			}

			mPullRefreshListView.onHeaderRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onHeaderRefresh(UpPullToRefreshView view) {

		new GetDataTask().execute();
	}

	/** 禁止手机设置字体的大小 */
	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

}
