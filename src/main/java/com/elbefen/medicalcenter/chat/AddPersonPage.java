/*
 * Edits the list of people in a chat and either starts MsgSendPage with it or returns it to the
 * caller. The starting ids arrive as a JSON array in the "person" extra; quarySQL loads those
 * users from the database, with the current user ahead of the others, and initViewGroup draws one
 * chip per person plus add and delete buttons. Taps post messages to the handler, which removes a
 * person, redraws the chips, or opens FriendListPage with request code 17. onActivityResult
 * appends the picked friends. The delmode flag switches the chips between normal and delete
 * behaviour and is reset by tapping the layout background.
 */
package com.elbefen.medicalcenter.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.content.AddPersonContent;
import com.elbefen.medicalcenter.lib.FlowLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AddPersonPage extends Activity {

	private Button addreturn;
	private RelativeLayout return_layout;

	/**
	 * Handler message codes: 1 removes the tapped chip, 2 redraws all chips, 3 opens the friend
	 * picker.
	 */
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;

	private Button sendBtn = null;
	private Context context = null;
	private String TAG = "mams";

	/**
	 * When true, tapping a chip deletes that person and the add and delete buttons are hidden.
	 */
	private Boolean delmode = false;
	private List<AddPersonContent> listData = null;
	/**
	 * Staging list for everyone except the current user, appended after the query so the current
	 * user comes first.
	 */
	private List<AddPersonContent> listDatatemp = null;
	private FlowLayout myViewGroup = null;
	private View delView = null;
	/**
	 * Set from the "addpeople" extra; together with sharemsg it decides whether exitPage reopens
	 * MsgSendPage.
	 */
	private Boolean addpeople = false;
	/**
	 * When true, the page returns its result to the caller instead of starting MsgSendPage.
	 */
	private Boolean sharemsg = false;
	/**
	 * The ids passed in through the "person" extra, kept unchanged so exitPage can hand back the
	 * starting group.
	 */
	private JSONArray sendToGroup = null;

	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addpersonpage);
		ApplicationApp.lastpage = "AddPersonPage";
		getViewId();
		init();
		initViewGroup();
		myViewGroup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (delmode) {
					delmode = false;
					initViewGroup();
				}
			}
		});
	}

	private void getViewId() {
		addreturn = (Button) this.findViewById(R.id.addreturn);
		sendBtn = (Button) this.findViewById(R.id.sendBtn);
		return_layout = (RelativeLayout) findViewById(R.id.return_layout);
	}

	private void init() {
		context = this;
		myViewGroup = (FlowLayout) findViewById(R.id.personlayout);

		listData = new ArrayList<AddPersonContent>();
		listDatatemp = new ArrayList<AddPersonContent>();

		sendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// One entry means only the current user is listed, so the user is asked to add
				// someone; an empty list gets the data error toast.
				if (listData.size() == 1) {
					ApplicationApp.toastShow("请添加聊天对象!");
				} else {
					if (listData.size() >= 1) {
						long[] tempLong = new long[listData.size()];
						for (int i = 0; i < listData.size(); i++)
							tempLong[i] = listData.get(i).getId();
						// Sorts the ids in ascending order by swapping pairs, so the same group
						// always gives the same JSON. For ids 5, 2, 9: at i=0 the 5 and 2 swap to
						// give 2, 5, 9, and at i=1 nothing changes.
						for (int i = 0; i < listData.size() - 1; i++) {
							for (int j = i; j < listData.size(); j++) {
								if (tempLong[i] > tempLong[j]) {
									long temp = tempLong[j];
									tempLong[j] = tempLong[i];
									tempLong[i] = temp;
								}
							}
						}
						JSONArray msgtoGroupJson = new JSONArray();
						JSONArray msgtoAddress = new JSONArray();
						for (int i = 0; i < tempLong.length; i++) {
							// Ids are stored as strings, so the example above gives ["2","5","9"].
							msgtoGroupJson.put(tempLong[i] + "");
							if (tempLong[i] != listData.get(0).getId()) {
								msgtoAddress.put(tempLong[i] + "");
							}
						}
						if (!sharemsg) {
							Intent intent = new Intent();
							intent.setClass(AddPersonPage.this,MsgSendPage.class);
							Bundle bundle = new Bundle();
							bundle.putString("sendgroup", msgtoGroupJson.toString());
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						} else {
							Bundle bundle = new Bundle();
							bundle.putString("sendgroup", msgtoGroupJson.toString());
							// Result code 10 sends the sorted group back to the activity that
							// started this page in share mode.
							setResult(10, getIntent().putExtras(bundle));
							finish();
						}
					} else {
						ApplicationApp.toastShow("数据出错!");
					}
				}
			}
		});

		addreturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!sharemsg) {
					exitPage();
				} else {
					finish();
				}
			}
		});

		return_layout.setOnClickListener(new View.OnClickListener() // 退回上一级菜单
				{
					@Override
					public void onClick(View v)
					{
						// Ignores taps less than 1000 ms after the last one recorded in the shared
						// ApplicationApp.clickTime; Math.abs also lets taps through if the clock
						// moved backwards.
						if ((Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000)) {
							ApplicationApp.clickTime = System.currentTimeMillis();
							if (!sharemsg) {
								exitPage();
							} else {
								finish();
							}
						}
					}
				});

		try {
			Intent intent = getIntent();
			Bundle bunde = intent.getExtras();
			// A missing or malformed "person" extra makes the page close at once; the return skips
			// the remaining setup.
			sendToGroup = new JSONArray(bunde.getString("person"));
			quarySQL(sendToGroup);
		} catch (Exception e) {
			ApplicationApp.toastShow("数据错误!");
			finish();
			return;
		}

		try {
			Intent intent = getIntent();
			Bundle bunde = intent.getExtras();
			addpeople = bunde.getBoolean("addpeople");
			sendBtn.setText("确   定 ");
		} catch (Exception e) {
		}

		try {
			Intent intent = getIntent();
			Bundle bunde = intent.getExtras();
			// getBoolean gives false when the key is missing, so share mode is off unless the
			// caller asks for it.
			sharemsg = bunde.getBoolean("sharemsg");
		} catch (Exception e) {
			try {
				sharemsg = false;
			} catch (Exception e2) {
				ApplicationApp.toastShow("数据错误!");
				finish();
				return;
			}
		}
	}

	/**
	 * Loads the given ids from the user table. The row whose id equals selfId goes straight into
	 * listData and the rest go to listDatatemp, which is appended afterwards. An empty array skips
	 * the query. The cursor is closed whether or not rows were found.
	 */
	private void quarySQL(JSONArray json) {
		try {
			if(json.length()>0)
			{
				Cursor msgCursor = ApplicationApp.mamsDB.quaryUserInId(json.toString(),true);
				if (msgCursor.moveToFirst()) {
					do {
						try {
							if (msgCursor.getLong(msgCursor.getColumnIndex("id")) == ApplicationApp.selfId) {
								listData.add(new AddPersonContent(msgCursor.getLong(msgCursor.getColumnIndex("id")), msgCursor.getString(msgCursor.getColumnIndex("loginname")),
										msgCursor.getString(msgCursor.getColumnIndex("faceurl"))));
								} else {
								listDatatemp.add(new AddPersonContent(msgCursor.getLong(msgCursor.getColumnIndex("id")),
										msgCursor.getString(msgCursor.getColumnIndex("loginname")), msgCursor.getString(msgCursor.getColumnIndex("faceurl"))));
							}
						} catch (Exception e) {
							Log.e(TAG, "MailContentPage listData.add  exception ");
							e.printStackTrace();
						}
					} while (msgCursor.moveToNext());
					listData.addAll(listDatatemp);
					// Posts a redraw so the chips reflect the loaded people once the handler runs.
					handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
				}
				msgCursor.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "listData add exception e");
		}
	}

	/**
	 * Rebuilds all chips from listData, so it must run after every change to listData or delmode.
	 * Each chip's tag is its AddPersonContent, which the delete handler reads back.
	 */
	public void initViewGroup() {

		myViewGroup.removeAllViews();
		for (int i = 0; i < listData.size(); i++) {
			View view = LayoutInflater.from(context).inflate(R.layout.addpersonitem, null);
			// The face image file name is savePath + facePath + "1"; without the file the default
			// contact face is shown.
			File facefile = new File(ApplicationApp.savePath + listData.get(i).getFacePath() + "1");
			if (!facefile.exists()) {
				// 刷新显示图片
				ImageView upImage = (ImageView) view.findViewById(R.id.ItemImage);
				upImage.setImageResource(R.drawable.contact_face);
			} else {
				try {
					FileInputStream fips = new FileInputStream(facefile);

					// A file under 1024 bytes is treated as unusable and deleted, and the chip
					// keeps the face image from its layout.
					if (fips.available() < 1024) {
						facefile.delete();
					} else {
						Bitmap bitmap = BitmapFactory.decodeStream(fips);
						// 刷新显示图片
						ImageView upImage = (ImageView) view.findViewById(R.id.ItemImage);
						upImage.setImageBitmap(bitmap);
					}
					fips.close();
				} catch (FileNotFoundException e) {
					Log.e(TAG, "头像没有发现");
					e.printStackTrace();
				} catch (Exception e) {
					Log.e(TAG, "bitmap exception");
				}

			}
			TextView upText = (TextView) view.findViewById(R.id.ItemText);
			upText.setText(listData.get(i).getName());
			if (!delmode) {
				ImageView upImage = (ImageView) view.findViewById(R.id.ItemImagedel);
				upImage.setVisibility(View.GONE);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

					}
				});
			} else {
				// In delete mode a tap stores the chip and posts message 1, so the removal runs in
				// the handler.
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						delView = v;
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					}
				});
			}

			view.setTag(listData.get(i));
			myViewGroup.addView(view);
		}

		// The add and delete buttons are appended after the people, and only outside delete mode.
		if (!delmode) {
			View viewadd = LayoutInflater.from(context).inflate(R.layout.addpersonitem, null);
			// 刷新显示图片
			ImageView upImage = (ImageView) viewadd.findViewById(R.id.ItemImage);
			upImage.setImageResource(R.drawable.add_btn_person);
			ImageView upImage1 = (ImageView) viewadd.findViewById(R.id.ItemImagedel);
			upImage1.setVisibility(View.GONE);
			viewadd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);
				}
			});
			myViewGroup.addView(viewadd);

			View viewdel = LayoutInflater.from(context).inflate(R.layout.addpersonitem, null);
			// 刷新显示图片
			ImageView upImage2 = (ImageView) viewdel.findViewById(R.id.ItemImage);
			upImage2.setImageResource(R.drawable.del_btn_person);
			ImageView upImage3 = (ImageView) viewdel.findViewById(R.id.ItemImagedel);
			upImage3.setVisibility(View.GONE);
			viewdel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new Thread(new Runnable() {
						public void run() {
							// delmode is set on a worker thread, but the redraw is posted to the
							// handler so the views are rebuilt there.
							delmode = true;
							handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
						}
					}).start();

				}
			});
			myViewGroup.addView(viewdel);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e(TAG, "requestCode= " + requestCode + " resultCode= " + resultCode);
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		switch (requestCode) {
		// 17 is the request code used when FriendListPage is opened from message 3.
		case 17:
			try {
				Bundle extras = data.getExtras();
				// 提取地址信息
				if (!extras.getString("sendToId").toString().isEmpty()) {
					JSONArray sendToName = new JSONArray(extras.getString("sendToName").toString());
					Log.e(TAG, extras.getString("sendToName").toString());
					JSONArray sendToId = new JSONArray(extras.getString("sendToId").toString());
					JSONArray sendTFacPath = new JSONArray(extras.getString("facePath").toString());
					for (int i = 0; i < sendToName.length(); i++) {
						listData.add(new AddPersonContent(Long.parseLong(sendToId.getString(i)), sendToName.getString(i), sendTFacPath.getString(i)));
					}
				}
				initViewGroup();
				break;
			} catch (Exception e) {
				Log.e(TAG, "AddPersonPage onActivityResult exception e");
			}
		}
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				AddPersonContent vv = (AddPersonContent) delView.getTag();
				// The current user cannot be removed; the toast is shown and the list is left as
				// is.
				if (vv.getId() == ApplicationApp.selfId) {
					ApplicationApp.toastShow("不能删除自己!");
					break;
				}
				listData.remove(vv);
				// Only the tapped view is removed, without a full redraw, so the add and delete
				// buttons stay hidden until delete mode ends.
				myViewGroup.removeView(delView);
				break;
			case UPLOAD_DATA2:
				initViewGroup();
				break;
			case UPLOAD_DATA3:
				// Sends the ids already in the chat as "hasperson" to FriendListPage; the picked
				// people come back in onActivityResult under request code 17.
				JSONArray loginCon = new JSONArray();
				for (int i = 0; i < listData.size(); i++) {
					loginCon.put(listData.get(i).getId());
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("hasperson", loginCon.toString());
				intent.setClass(context, FriendListPage.class);
				intent.putExtras(bundle);
				AddPersonPage.this.startActivityForResult(intent, 17);
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitPage();
		}
		// Returning false leaves the key event unconsumed after exitPage has run.
		return false;
	}

	private void exitPage() {
		// When people were being added to an existing chat (and not in share mode), MsgSendPage is
		// started again with the starting group from sendToGroup, not the edited list.
		if (addpeople && !sharemsg) {
			Intent intent = new Intent();
			intent.setClass(AddPersonPage.this, MsgSendPage.class);
			Bundle bundle = new Bundle();

			bundle.putString("sendgroup", sendToGroup.toString());
			intent.putExtras(bundle);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
}
