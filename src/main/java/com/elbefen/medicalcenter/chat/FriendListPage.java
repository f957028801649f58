/*
 * Lets the user pick people from the locally stored contact table of the current account and hands
 * the choice back to the calling activity through setResult. init builds the views and an optional
 * SQL exclusion clause from the "hasperson" extra, LoadData reads rows on a worker thread, and the
 * Handler applies everything on the main thread: UPLOAD_DATA2 shows a progress dialog,
 * UPLOAD_DATA1 merges rows or just redraws, UPLOAD_DATA4 dismisses the dialog and UPLOAD_DATA3
 * asks the server for online users when ApplicationApp.isonline is still null. Typing in the
 * header search box narrows the shown list through queryContactsByCursor. listData is the master
 * list, and the search lists are scratch buffers refilled on every keystroke.
 */
package com.elbefen.medicalcenter.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.content.ContactsListContent;
import com.elbefen.medicalcenter.lib.FriendSideBar;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.helper.PinYin;
import com.elbefen.mynciclib.lib.BaseDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendListPage extends Activity {

	private FriendSideBar friendindexBar;
	private WindowManager mWindowManager;
	private TextView mDialogText;
	private ListView listView;
	private View head;

	private TextView friendtitle = null;
	private ImageView lv_backtotop = null;
	private Button friendreturn = null;
	private Button friendright = null;
	private Button friendright2 = null;
	/**
	 * listData holds every loaded contact and is the adapter's default list. tempsearchlistData
	 * collects first-letter candidates, and searchlistData keeps the search matches picked from
	 * them. All five lists are emptied at the start of each search keystroke.
	 */
	public List<ContactsListContent> listData = null, templistData = null,
			onlinelistData = null, searchlistData = null,
			tempsearchlistData = null;
	private Context context;
	public FriendAdapter adapter = null;

	/**
	 * Handler message codes: 1 merges or redraws the list, 2 shows the loading dialog, 3 starts
	 * the online query, 4 dismisses the dialog.
	 */
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	private final int UPLOAD_DATA4 = 4;
	private String TAG = "mams";

	public String deviceCode = "";
	
	public EditText consearchEt;
	private RelativeLayout return_layout;
	private Button clear_search = null;
	
	/**
	 * hasJson stays null when "hasperson" could not be parsed, which selects the result-code-2
	 * path of the confirm button. hasString is appended to LoadData's query and stays empty when
	 * nothing is excluded.
	 */
	private JSONArray hasJson = null;
	private String hasString = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Must come before setContentView, which is why it runs this early in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friendlistpage);
		ApplicationApp.lastpage = "FriendListPage";
		// Order matters: init creates the adapter and posts the loading-dialog message that
		// LoadData's later dismiss message relies on.
		init();
		addListener();
		LoadData();
		
	}

	private void init() {
		listView = (ListView) findViewById(R.id.friendList);
		lv_backtotop = (ImageView) findViewById(R.id.lv_backtotop);
		friendreturn = (Button) findViewById(R.id.left_action);
		friendright = (Button) findViewById(R.id.right_action);
		friendright2 = (Button) findViewById(R.id.right_action2);
		friendtitle = (TextView) findViewById(R.id.mamstitle);
		friendtitle.setText("人员选择");
		friendright2.setVisibility(View.VISIBLE);
		context = this;

		listData = new ArrayList<ContactsListContent>();
		templistData = new ArrayList<ContactsListContent>();
		onlinelistData = new ArrayList<ContactsListContent>();
		searchlistData = new ArrayList<ContactsListContent>();
		tempsearchlistData = new ArrayList<ContactsListContent>();

		friendindexBar = (FriendSideBar) findViewById(R.id.friendsideBar);
		return_layout = (RelativeLayout) findViewById(R.id.return_layout);
		mDialogText = (TextView) LayoutInflater.from(this).inflate(
				R.layout.list_position, null);
		head = LayoutInflater.from(this).inflate(R.layout.contacts_head, null);
		consearchEt = (EditText) head.findViewById(R.id.contactsearch);
		consearchEt.addTextChangedListener(watcher);
		clear_search = (Button) head.findViewById(R.id.search_delete);
		clear_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				consearchEt.setText("");
			}
		});
		clear_search.setVisibility(View.GONE);
		// Added before setAdapter below, so the search header sits at list position 0 above the
		// contacts.
		listView.addHeaderView(head);
		mDialogText.setVisibility(View.INVISIBLE);
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Overlay window showing the side bar's current index letter
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		// The overlay lives in its own window rather than in the layout, so onDestroy has to
		// remove it again.
		mWindowManager.addView(mDialogText, lp);
		friendindexBar.setTextView(mDialogText);
		
		adapter = new FriendAdapter(context, listData, listView);
		listView.setAdapter(adapter);
		friendindexBar.setListView(listView);
		adapter.notifyDataSetChanged();
		Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		try {
			// Build an SQL clause excluding the people already chosen
			hasJson = new JSONArray(bunde.getString("hasperson"));
			// For "[5,9]" ids becomes "(5,9,", the trailing comma is cut off and hasString becomes
			// " and id not in (5,9)".
			String ids = "(";
			for (int i = 0; i < hasJson.length(); i++) {
				ids += hasJson.getLong(i) + ",";
			}
			// With an empty array the clause stays empty, but hasJson is non-null, so the confirm
			// button still takes the code-17 path.
			if (hasJson.length() > 0)
				hasString = " and id not in " + ids.substring(0, ids.length()-1) + ")";
			Log.e(TAG, hasString);
		} catch (JSONException e1) {
			hasJson = null;
			e1.printStackTrace();
		}
		// Queued before LoadData starts its thread, so the dialog exists by the time the worker's
		// UPLOAD_DATA4 dismiss message is handled.
		handler.sendEmptyMessageDelayed(2, 0);
	}

	private void addListener() {
	

		friendreturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					setResult(0, getIntent());
					FriendListPage.this.finish();
				} catch (Exception e) {
					FriendListPage.this.finish();
				}

			}

		});
		return_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignores taps within one second of the last recorded click. The timestamp is a
				// static on ApplicationApp, so any code that updates it also restarts this window.
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					try {
						setResult(0, getIntent());
						FriendListPage.this.finish();
					} catch (Exception e) {
						FriendListPage.this.finish();
					}
				}
			}

		});
		lv_backtotop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					listView.setSelection(0);
				} catch (Exception e) {
					
				}
			}

		});
		friendright2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					// Runs before the getters below on both paths.
					adapter.getInf();
					// If "hasperson" failed to parse, the result is code 2 and includes a group
					// JSON. If it parsed, the result is code 17, with the name and face path as
					// JSON strings.
					if (hasJson == null) {
						Bundle bundle = new Bundle();
						bundle.putString("sendToName", adapter.getShowName());
						bundle.putString("sendToId", adapter.getMsgToJson());
						bundle.putString("sendToGroup",
								adapter.getMsgToGroupJson());
						
						String ssString = adapter.getFacePath();
						Log.e(TAG, ssString);
						bundle.putString("facePath", adapter.getFacePath());
						setResult(2, getIntent().putExtras(bundle));
						FriendListPage.this.finish();
					}else {
						Bundle bundle = new Bundle();
						bundle.putString("sendToName", adapter.getShowNameJsonString());
						bundle.putString("sendToId", adapter.getMsgToJson());
						bundle.putString("facePath",
								adapter.getMsgFacePathJson());
						setResult(17, getIntent().putExtras(bundle));
						FriendListPage.this.finish();
						
					}
				} catch (Exception e) {
					Log.e(TAG, "FriendListPage add sure exception e");
				}
			}
		});

	}

	public void LoadData() {
		new Thread() {
			@Override
			public void run() {
				try {
					List<ContactsListContent> loaded = new ArrayList<ContactsListContent>();
					// Single quotes in the account name are doubled for the SQL literal, giving
					// for example "... where username='a' and id not in (5,9) order by letter".
					String sql = "select * from MsgUserInf where username='"
							+ String.valueOf(ApplicationApp.accountName).replace("'", "''") + "' "+ hasString +" order by letter";
					Cursor c = ApplicationApp.mamsDB.querySQL(sql);
					if(c.moveToFirst()){
						do{
							loaded.add(new ContactsListContent(
									c.getLong(c.getColumnIndex("id")),
									c.getString(c.getColumnIndex("letter")),
									c.getString(c.getColumnIndex("phone")),
									c.getString(c.getColumnIndex("loginname")), 
									c.getString(c.getColumnIndex("groupname")), 
									c.getLong(c.getColumnIndex("groupid")), 
									c.getString(c.getColumnIndex("rolename")), 
									c.getLong(c.getColumnIndex("roleid")), 
									c.getString(c.getColumnIndex("faceurl")),
									"", "", "", "", "", "", "",
									c.getString(c.getColumnIndex("hash"))));
						}while (c.moveToNext());
						
						// A contact counts as online when isonline has a non-empty string under
						// its id. A missing key throws, is swallowed and leaves the contact
						// offline.
						if (ApplicationApp.isonline != null) {
							for (int i = 0, lenth = listData.size(); i < lenth; i++) {
								long onlineid = listData.get(i).getId();
								try {
									if (ApplicationApp.isonline.getString("" + onlineid)
											.length() > 0) {
										listData.get(i).setOnline(true);
									}
								} catch (Exception e) {
								}
							}
						}
						// The same test on the rows just read, which are the ones handed to the
						// main thread.
						if (ApplicationApp.isonline != null) {
							for (int i = 0, lenth = loaded.size(); i < lenth; i++) {
								long onlineid = loaded.get(i).getId();
								try {
									if (ApplicationApp.isonline.getString("" + onlineid)
											.length() > 0) {
										loaded.get(i).setOnline(true);
									}
								} catch (Exception e) {
								}
							}
						}
						// The loaded list goes to the main thread through the handler, which adds it
						// to listData and refreshes the adapter there.
						handler.obtainMessage(UPLOAD_DATA1, loaded).sendToTarget();
						handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
					}else {
						// When there are no rows, only the dialog is dismissed and the shown list
						// is left as it was.
						handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
					}
					c.close();
				} catch (Exception e) {
					// On failure the master list is emptied, and an UPLOAD_DATA1 without payload
					// just redraws the adapter.
					listData.clear();
					Log.e(TAG, "FriendListPage LoadData Exception e");
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
				}
				
				// Sent on every path, after the messages above, so the online query starts only
				// after loading has been handled.
				handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 0);

			}
		}.start();
	}
	
	
	
	private BaseDialog loadingDialog;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				if (msg.obj != null) {
					// Rows are appended, not replaced, so each LoadData call adds to what listData
					// already holds.
					listData.addAll((List<ContactsListContent>) msg.obj);
					adapter.setList(listData);
				}
				// Messages without obj, such as those from the search watcher and IsOnlineTask,
				// only redraw.
				adapter.notifyDataSetChanged();
				break;
			case UPLOAD_DATA2:
				try {
					loadingDialog = new BaseDialog(context, BaseDialog.DIALOG_PROGRESS, null);
					loadingDialog.setProgressText("数据获取中...请稍后....");
					loadingDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA3:
				// Cached online status skips the network request.
				if (ApplicationApp.isonline == null)
					new IsOnlineTask().execute();
				break;
			case UPLOAD_DATA4:
				if (loadingDialog != null)
					loadingDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};
	
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			try {
				// Every keystroke starts from empty scratch lists, because queryContactsByCursor
				// only appends to them.
				onlinelistData.clear();
				searchlistData.clear();
				templistData.clear();
				tempsearchlistData.clear();
				if (consearchEt.getText().toString().isEmpty()) {
					
					adapter.setList(listData);
				} else {
					// Only reached with non-empty text, which queryContactsByCursor needs for its
					// substring(0, 1).
					queryContactsByCursor(consearchEt.getText().toString());
					adapter.setList(searchlistData);
				}
				handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
				if (s.toString().length() > 0) {
					clear_search.setVisibility(View.VISIBLE);
				}else {
					clear_search.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	private class IsOnlineTask extends
			AsyncTask<Void, Void, List<String>> {

		@Override
		protected List<String> doInBackground(Void... params) {
			// 向服务器请求在线用户列表

			JSONArray jsonsynchronization = null;
			try {
				jsonsynchronization = new JSONArray();
				// The request is a JSON array of the command name, the URL-encoded own id and the
				// URL-encoded security code, sent with 30000 as the last mySocket argument.
				jsonsynchronization.put("get_online_user_list");
				jsonsynchronization.put(URLEncoder.encode(
						"" + ApplicationApp.selfId, "UTF-8"));
				jsonsynchronization.put(URLEncoder.encode(
						ApplicationApp.securitycode, "UTF-8"));
				ElbefenSocket.mySocket(ApplicationApp.ipAdd, ApplicationApp.port,
						jsonsynchronization.toString(), 30000);
			} catch (Exception e) {
				Log.e(TAG, "contactspage IsOnlineTask mySocket exception");
				e.printStackTrace();
			}
			// The reply is not read here. onPostExecute works from ApplicationApp.isonline and
			// does nothing while it is null.
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			try {
				if (ApplicationApp.isonline != null) {
					for (int i = 0, lenth = listData.size(); i < lenth; i++) {
						// Each entry is reset to offline first, so users missing from isonline
						// lose the flag.
						listData.get(i).setOnline(false);
						long onlineid = listData.get(i).getId();
						try {
							if (ApplicationApp.isonline.getString("" + onlineid)
									.length() > 0) {
								listData.get(i).setOnline(true);
							}
						} catch (Exception e) {
						}
					}
					
					// This puts the full listData back into the adapter, even while search results
					// are shown.
					adapter.setList(listData);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "contactspage IsOnlineTask onPostExecute exception");
			}
			super.onPostExecute(result);
		}
	}
	
	public List<ContactsListContent> queryContactsByCursor(String charstring) {
		// 获取搜索条件首字的拼音首字母
		char[] tempChar;

		try {
			// The query's first character is looked up in ApplicationApp.baijiaxing. When that
			// lookup throws, its initial from PinYin.hanziToPingHead is used instead.
			tempChar = ApplicationApp.baijiaxing
					.getString(charstring.substring(0, 1)).toCharArray();

		} catch (Exception e) {
			tempChar = PinYin.hanziToPingHead(charstring.substring(0, 1))
					.toCharArray();
		}

		// '@' through 'Z' covers '@' and the uppercase letters. A letter selects contacts whose
		// letter field equals its uppercase form; anything else selects those filed under "?".
		if (('a' <= tempChar[0] && 'z' >= tempChar[0])
				|| ('@' <= tempChar[0] && 'Z' >= tempChar[0])) {
			for (ContactsListContent c : listData) {
				if (c.getLetter().equals(("" + tempChar[0]).toUpperCase())) {
					tempsearchlistData.add(c);
				}

			}
		} else {
			for (ContactsListContent c : listData) {
				if (c.getLetter().equals("?")) {
					tempsearchlistData.add(c);
				}
			}
		}
		// A candidate matches if its login name starts with the query, or if a key built from the
		// query's initial plus the pinyin initials of the rest of the name does. For example, if
		// these give "z" and "s", the key "zs" matches the queries "z" and "zs".
		for (ContactsListContent c : tempsearchlistData) {
			String tempString = c.getLoginname();

			if (tempString.startsWith(charstring)) {
				searchlistData.add(c);
			} else {
				try {
					String coverString = "";
					if (tempString.length() > 1) {
						coverString = new String(tempChar)
								+ PinYin.hanziToPingHead(tempString
										.substring(1, tempString.length()));
					} else {
						// A one-character name has no rest to convert, so it is matched on the
						// initial alone and only by a one-character query.
						if (charstring.length() == 1) {
							coverString = new String(tempChar);
						}
					}
					if (coverString.startsWith(charstring)) {
						searchlistData.add(c);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		// Results reach the caller through searchlistData; the return value is always null.
		return null;
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {

		if (key == KeyEvent.KEYCODE_BACK) {
			try {
				setResult(0, getIntent());
				FriendListPage.this.finish();
			} catch (Exception e) {
				FriendListPage.this.finish();
			}

		}

		// Every key is reported as unhandled, including back after finish has been requested.
		return false;
	}

	@Override
	protected void onDestroy() {
		// Pairs with addView in init, since the overlay window is not torn down with the
		// activity's layout.
		mWindowManager.removeView(mDialogText);
		super.onDestroy();
	}

	@Override
	public Resources getResources() {
		// Each call overwrites the Resources configuration with defaults, so settings such as the
		// user's font scale are not applied to this activity.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

	/**
	 * Layout of the index-letter overlay window, assigned in init before addView.
	 */
	private LayoutParams lp = null;

}
