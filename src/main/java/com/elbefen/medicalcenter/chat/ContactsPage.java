/*
 * Shows the current account's contacts in a pull-to-refresh list and opens a two-member chat in
 * MsgSendPage when one is tapped or picked from a long-press menu. Contacts come from the local
 * MsgUserInf table: quarySQL runs the query, and an UPLOAD_DATA6 message on the main-thread
 * handler makes setQuaryData read the cursor into listData. resultData then narrows listData by
 * the static roleid and groupid and by the search text, and gives the result to the adapter. A
 * pull-down runs GetDataTask, which fetches friends over a socket, writes them into MsgUserInf and
 * broadcasts a refresh; MyReceiver answers that broadcast by running quarySQL again.
 */
package com.elbefen.medicalcenter.chat;

import android.animation.LayoutTransition;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.MainActivity;
import com.elbefen.medicalcenter.content.ContactsListContent;
import com.elbefen.medicalcenter.lib.SideBar;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.helper.PinYin;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.view.PullToRefreshBase;
import com.elbefen.mynciclib.view.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsPage extends ListActivity {
	// Active filters; -1 means no filter
	public static long roleid = -1;
	public static long groupid = -1;

	private ListView actualListView;
	private Context context;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Every loaded contact except the user's own row; the other lists are built from this one and
	 * are never read directly by the adapter.
	 */
	public List<ContactsListContent> listData = null;
	/**
	 * Scratch list that resultData narrows one filter at a time.
	 */
	public List<ContactsListContent> templistData = null;
	/**
	 * List handed to the adapter; resultData clears and refills this same instance on each pass.
	 */
	public List<ContactsListContent> setlistData = null;
	/**
	 * Scratch buffer shared by resultData and queryContactsByCursor; each of them clears it after
	 * use, so it is empty whenever one of them starts.
	 */
	public List<ContactsListContent> tempsearchlistData = null;
	public ContactAdapter adapter = null;
	// Handler message codes
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	private final int UPLOAD_DATA4 = 4;
	private final int UPLOAD_DATA5 = 5;
	private final int UPLOAD_DATA6 = 6;
	/**
	 * Long-press menu entries; index 0 opens a chat and index 1 only closes the dialog.
	 */
	final String[] mItems = new String[] { "发起会话", "取消" };

	private String TAG = "mams";
	private MyReceiver receiver;
	// Search box
	public EditText consearchEt;

	public String deviceCode = "";
	private View head;
	private SideBar indexBar;
	// Clears the search box
	private Button clear_search = null;

	private boolean isClose = false;

	/**
	 * Kept open after a query that returned rows, because setQuaryData reads it later from a
	 * queued message; the next quarySQL or onDestroy closes it.
	 */
	public Cursor c = null;

	/**
	 * Shared by the long-press menu and the progress dialogs, so UPLOAD_DATA4 closes whichever of
	 * them was created last.
	 */
	private BaseDialog loadingDialog;

	/**
	 * Replaced in init by the display width in pixels.
	 */
	int dialogWidth = 480;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView adds content. getViewId must run
		// before init, which uses mPullRefreshListView, and init before addListener, which needs
		// actualListView and adapter.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactspage);
		ApplicationApp.lastpage = "ContactsPage";
		getViewId();
		init();
		addListener();
	}

	private void init() {
		context = this;

		// A pull-down starts a new network sync each time; the spinner stops in
		// GetDataTask.onPostExecute.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new GetDataTask().execute();
					}
				});
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dialogWidth = display.getWidth();

		actualListView = mPullRefreshListView.getRefreshableView();
		listData = new ArrayList<ContactsListContent>();
		templistData = new ArrayList<ContactsListContent>();
		setlistData = new ArrayList<ContactsListContent>();
		tempsearchlistData = new ArrayList<ContactsListContent>();

		indexBar = (SideBar) findViewById(R.id.sideBar);
		head = LayoutInflater.from(this).inflate(R.layout.contacts_head, null);

		consearchEt = (EditText) head.findViewById(R.id.contactsearch);
		consearchEt.addTextChangedListener(watcher);
		clear_search = (Button) head.findViewById(R.id.search_delete);
		clear_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				consearchEt.setText("");
			}
		});
		clear_search.setVisibility(View.GONE);

		LayoutTransition transitioner = new LayoutTransition();
		actualListView.setLayoutTransition(transitioner);
		// The search header is added before setAdapter, which older ListView versions require.
		actualListView.addHeaderView(head);
		indexBar.setTextView(MainActivity.mDialogText);
		// The adapter starts with listData, but resultData later swaps in setlistData.
		adapter = new ContactAdapter(context, listData, actualListView);
		actualListView.setAdapter(adapter);
		indexBar.setListView(actualListView);
		adapter.notifyDataSetChanged();

		// The first load comes from the local database, not the network.
		quarySQL();
	}

	private void addListener() {
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				try {
					// Position 0 is the search header and opens nothing.
					if (position != 0) {
						// Skips the tap while the long-press dialog is still showing, because an
						// unconsumed long press can also be delivered as a click.
						if (loadingDialog == null || !(loadingDialog != null && loadingDialog.isShowing())) {
							Intent intent = new Intent();
							intent.setClass(context, MsgSendPage.class);

							Bundle bundle = new Bundle();

							// Conversation members ordered by id, larger first
							JSONArray groupJson = new JSONArray();
							// The list position minus two is used as the index into
							// adapter.listData; an index out of range throws and is caught below.
							// Ids go in ascending order whichever one is the user's, so selfId 12
							// with contact 5 and selfId 5 with contact 12 both produce ["5","12"].
							if (ApplicationApp.selfId > adapter.listData.get(
									position - 2).getId()) {
								groupJson.put(""
										+ adapter.listData.get(position - 2)
												.getId());
								groupJson.put(""
										+ ApplicationApp.selfId);
							} else {
								groupJson
										.put(""
												+ ApplicationApp.selfId);
								groupJson
										.put(""
												+ adapter.listData.get(
														position - 2).getId());
							}
							bundle.putString("sendgroup", groupJson.toString());
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		actualListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, final int position, long arg3) {
						if (position != 0) {
							try {
								View listView = LayoutInflater.from(context)
										.inflate(R.layout.choose_list, null);
								
								// Shadows the activity context field, so the dialog and the chat
								// intent built in this listener use MainActivity's context.
								final Context context = MainActivity.context;
								
								loadingDialog = new BaseDialog(context,
										BaseDialog.DIALOG_SELF_DEFINE, null);
								loadingDialog.setCancelable(true);
								loadingDialog.setCanceledOnTouchOutside(true);
								loadingDialog.setSelfDefineView(listView);
								loadingDialog.setTitleLeft();
								loadingDialog.setTitleText("请选择");

								LinearLayout listLayout = (LinearLayout) listView
										.findViewById(R.id.commit_theme_list);

								// Builds one clickable row per entry and a 1-pixel separator
								// between rows; with two entries that gives two rows and one
								// separator.
								for (int i = 0; i < mItems.length; i++) {
									final TextView choose = new TextView(context);
									choose.setPadding(
											DataDispose.dip2px(context, 20),
											DataDispose.dip2px(context, 12),
											DataDispose.dip2px(context, 20),
											DataDispose.dip2px(context, 12));
									choose.setTextColor(Color
											.parseColor("#454648"));
									choose.setBackgroundResource(R.drawable.dialog_listitem);
									choose.setGravity(Gravity.CENTER_VERTICAL);
									choose.setTextSize(17);
									choose.setText(mItems[i]);
									// The hint carries the item index
									choose.setHint(i + "");
									choose.setOnClickListener(new View.OnClickListener() { 
										@Override
										public void onClick(View v) {
											// Turns the hint back into the entry index. Entry 0
											// builds the same ascending id pair as a tap and opens
											// the chat, and entry 1 only closes the dialog.
											int chooseId = Integer.valueOf(choose.getHint()+"");
											loadingDialog.dismiss();
											if (chooseId == 0) {
												try {
													Intent intent = new Intent();
													intent.setClass(context,MsgSendPage.class);

													Bundle bundle = new Bundle();

													JSONArray groupJson = new JSONArray();
													if (ApplicationApp.selfId > adapter.listData
															.get(position - 2)
															.getId()) {
														groupJson
																.put(""
																		+ adapter.listData
																				.get(position - 2)
																				.getId());
														groupJson.put(""
																+ ApplicationApp.selfId);
													} else {
														groupJson
																.put(""
																		+ ApplicationApp.selfId);
														groupJson
																.put(""
																		+ adapter.listData
																				.get(position - 2)
																				.getId());
													}
													bundle.putString(
															"sendgroup",
															groupJson.toString());
													intent.putExtras(bundle);
													context.startActivity(intent);

												} catch (Exception e) {
													e.printStackTrace();
												}
											}else {
												loadingDialog.dismiss();
											}
										}
									});

									listLayout.addView(choose);

									if (i < (mItems.length - 1)) {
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
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Returning false leaves the long press unconsumed.
						return false;
					}
				});

		// The broadcast actions are onlinechange, facechange and msglistpage; onDestroy
		// unregisters the receiver.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elbefen.medicalcenter.onlinechange");
		filter.addAction("com.elbefen.medicalcenter.facechange");
		filter.addAction("com.elbefen.medicalcenter.msglistpage");
		registerReceiver(receiver, filter);
	}

	private void getViewId() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.contactsList);
	}

	// Quotes a value for use inside a SQL string literal
	private static String sqlEscape(String value) {
		// Doubles every single quote so the value cannot end the SQL literal, for example O'Neil
		// becomes O''Neil. A null value becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Reloads the contacts for the current account. The class-level lock keeps a refresh broadcast
	 * and another caller from clearing listData and swapping the cursor at the same moment.
	 */
	public void quarySQL() {
		synchronized (ContactsPage.class) {
			try {
				listData.clear();
				// A selfId of -1 means no user, so the list is emptied without querying.
				if (ApplicationApp.selfId != -1) {
					String sql = "select * from MsgUserInf where username='"
							+ sqlEscape(ApplicationApp.accountName) + "' order by letter";
					// Closes the previous cursor before replacing it.
					if (c != null && !c.isClosed()) {
						c.close();
					}
					c = ApplicationApp.mamsDB.querySQL(sql);
					// When rows exist, reading them is queued to the handler, so the open cursor
					// must stay valid until UPLOAD_DATA6 runs. With no rows the list is cleared on
					// screen, the dialog is dismissed and the cursor is closed at once.
					if (c.moveToFirst()) {
						handler.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
					} else {
						adapter.setList(listData);
						handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
						c.close();
					}
				} else {
					adapter.setList(listData);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
					handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
				}
			} catch (Exception e) {
				Log.e(TAG, "contactspage LoadData Exception e");
				handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
				handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
			}
		}
	}

	/**
	 * Reads every row of the cursor into listData, skipping the user's own id. The contact fields
	 * that MsgUserInf does not supply are filled with empty strings. Afterwards it marks online
	 * contacts, reapplies the filters and dismisses any loading dialog.
	 */
	public void setQuaryData() {
		try {
			listData.clear();
			// Back to the first row: two refreshes in a row post two reads of the same cursor.
			c.moveToFirst();
			do {
				if(c.getLong(c.getColumnIndex("id")) != ApplicationApp.selfId){
					listData.add(new ContactsListContent(c.getLong(c
							.getColumnIndex("id")), c.getString(c
							.getColumnIndex("letter")), c.getString(c
									.getColumnIndex("phone")), c
									.getString(c.getColumnIndex("loginname")), c
									.getString(c.getColumnIndex("groupname")), c
									.getLong(c.getColumnIndex("groupid")), c
									.getString(c.getColumnIndex("rolename")), c
									.getLong(c.getColumnIndex("roleid")), c.getString(c
											.getColumnIndex("faceurl")), "", "", "", "", "", "", "", c.getString(c
											.getColumnIndex("hash"))));
				}
			} while (c.moveToNext());
			
			// Looks up each contact's id as a string key; a non-empty value marks the contact
			// online. A missing key throws and is ignored, so that contact stays offline.
			if (ApplicationApp.isonline != null) {
				int size = listData.size();
				for (int i = 0; i < size; i++) {
					long onlineid = listData.get(i).getId();
					try {
						if (ApplicationApp.isonline.getString(onlineid + "")
								.length() > 0) {
							listData.get(i).setOnline(true);
						}
					} catch (Exception e) {
					}
				}
			}

			resultData();

			handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
			handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
		}
	}

	/**
	 * Created with the activity on the main thread, so each case runs on the UI thread in the
	 * order it was posted; sendEmptyMessageDelayed with delay 0 only queues the work.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:// refresh the list
				adapter.notifyDataSetChanged();
				actualListView.invalidateViews();
				actualListView.invalidate();
				break;
			// Cases 2, 3 and 5 each create and show a new progress dialog with a different message
			// and store it in loadingDialog.
			case UPLOAD_DATA2:
				try {
					Context context = MainActivity.context;
					loadingDialog = new BaseDialog(context,
							BaseDialog.DIALOG_PROGRESS, null);
					loadingDialog.setProgressText("数据准备中....");
					loadingDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA3:
				try {
					Context context = MainActivity.context;
					loadingDialog = new BaseDialog(context,
							BaseDialog.DIALOG_PROGRESS, null);
					loadingDialog.setProgressText("数据获取成功...正在处理中....");
					loadingDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA5:
				try {
					Context context = MainActivity.context;
					loadingDialog = new BaseDialog(context,
							BaseDialog.DIALOG_PROGRESS, null);
					loadingDialog.setProgressText("数据获取中...请稍后....");
					loadingDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA4:// dismiss the loading dialog
				try {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA6:// read the queried cursor into the list
				setQuaryData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Syncs the friend list from the server into MsgUserInf on a background thread. The return
	 * value is always null; success is carried in getSuccess instead.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, List<ContactsListContent>> {
		private boolean getSuccess = false;

		@Override
		protected List<ContactsListContent> doInBackground(Void... params) {
			getSuccess = false;
			// Without a security code no request is sent and the sync reports failure.
			if (ApplicationApp.securitycode.length() != 0) {
				try {
					JSONArray getFriends = new JSONArray();
					getFriends.put("get_friends");
					getFriends.put(ApplicationApp.selfId + "");
					getFriends.put(ApplicationApp.securitycode);

					// The request is the JSON array ["get_friends", selfId, securitycode] sent as
					// text; 30000 is passed as the last argument.
					String friendsStr = ElbefenSocket.mySocket(
							ApplicationApp.ipAdd, ApplicationApp.port,
							getFriends.toString(),
							30000);

					// A successful reply starts with "+"
					if (friendsStr.startsWith("+")) {
						// Drops the leading "+" and parses the rest as an array of objects with
						// uname, uid and avatar.
						JSONArray friendArray = new JSONArray(friendsStr
								.substring(1));
						for (int i = 0; i < friendArray.length(); i++) {
							try {
								JSONObject fdata = friendArray.getJSONObject(i);
								String name = fdata.getString("uname");
								String nameH = PinYin.hanziToPingHead(name);

								// Stores the first character of PinYin.hanziToPingHead(name) as
								// the index letter, or "?" when that result is empty;
								// queryContactsByCursor relies on the "?" bucket.
								if (nameH.length() == 0) {
									nameH = "?";
								} else {
									nameH = nameH.substring(0, 1);
								}

								// The REPLACE statement inserts the row or replaces an existing
								// one. It stores the account, uid, letter, the name as loginname
								// and the avatar as faceurl, and leaves the other columns empty.
								ApplicationApp.mamsDB
										.execSQL("replace into MsgUserInf(username,id,letter,phone,loginname,groupname,groupid,rolename,roleid,faceurl,sex,workphone,birthday,address,qq,email,remark,hash) values('"
												+ sqlEscape(ApplicationApp.accountName)
												+ "','"
												+ fdata.getLong("uid")
												+ "','"
												+ sqlEscape(nameH)
												+ "','','"
												+ sqlEscape(name)
												+ "','','','','','"
												+ sqlEscape(fdata.getString("avatar"))
												+ "','','','','','','','','')");

								// The broadcast is sent once per friend written, so a reply with N
								// friends makes MyReceiver rerun quarySQL N times.
								Intent intent = new Intent();
								intent.setAction("com.elbefen.medicalcenter.msglistpage");
								intent.putExtra("action", "refresh");
								context.sendBroadcast(intent);
								// Set when at least one friend row is written, so an empty array
								// or a reply without "+" counts as failure.
								getSuccess = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<ContactsListContent> result) {
			// On success a netchange broadcast with action network_ok is also sent.
			if(getSuccess){
				ApplicationApp.toastShow("同步成功");
				Intent intent = new Intent();
				intent.setAction("com.elbefen.medicalcenter.netchange");
				intent.putExtra("action", "network_ok");
				context.sendBroadcast(intent);
			}else {
				ApplicationApp.toastShow("同步失败");
			}
			
			// Always stops the pull-to-refresh spinner, whatever the result.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Re-filters the list as the search text changes.
	 */
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Also fires when the clear button sets empty text, which brings back the unsearched
			// list and hides the button.
			try {
				resultData();
				if (s.toString().length() > 0) {
					clear_search.setVisibility(View.VISIBLE);
				} else {
					clear_search.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any error while filtering closes the activity.
				finish();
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

	/**
	 * Applies the role, group and search filters and shows the result.
	 */
	private void resultData() {
		// The filters run in a fixed order: role, then group, then search text. For example,
		// roleid 3, groupid -1 and empty search text leave only the contacts whose roleid is 3.
		setlistData.clear();
		templistData.clear();
		tempsearchlistData.clear();
		templistData.addAll(listData);

		// A value of -1 skips that filter; each filter collects matches in tempsearchlistData,
		// copies them back and clears the buffer for the next step.
		if (roleid != -1) {
			int size = templistData.size();
			for (int i = 0; i < size; i++) {
				if (templistData.get(i).getRoleid() == roleid) {
					tempsearchlistData.add(templistData.get(i));
				}
			}
			templistData.clear();
			templistData.addAll(tempsearchlistData);
			tempsearchlistData.clear();
		}

		if (groupid != -1) {
			int size = templistData.size();
			for (int i = 0; i < size; i++) {
				if (templistData.get(i).getGroupid() == groupid) {
					tempsearchlistData.add(templistData.get(i));
				}
			}
			templistData.clear();
			templistData.addAll(tempsearchlistData);
			tempsearchlistData.clear();
		}

		// Search runs only on non-empty text, which queryContactsByCursor needs for substring(0,
		// 1).
		if (consearchEt.getText().toString().length() != 0) {
			List<ContactsListContent> tlistData = queryContactsByCursor(
					consearchEt.getText().toString(), templistData);
			templistData.clear();
			templistData.addAll(tlistData);
			tlistData.clear();
		}

		setlistData.addAll(templistData);
		templistData.clear();

		// The adapter receives the same setlistData instance on every pass, and the redraw is
		// queued as UPLOAD_DATA1.
		adapter.setList(setlistData);

		handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
	}

	/**
	 * Matches the search text against slistData in two passes. The first character of the filter
	 * picks an initial bucket; the second pass keeps the bucket members whose name, pinyin head or
	 * mixed cover string starts with the filter. Requires a non-empty filter and an empty
	 * tempsearchlistData, which it clears again before returning.
	 */
	public List<ContactsListContent> queryContactsByCursor(String filter,
			List<ContactsListContent> slistData) {
		char[] tempChar;
		try {
			// The first character is looked up as a key in ApplicationApp.baijiaxing. If the
			// lookup throws, the pinyin head of that character is used instead.
			tempChar = ApplicationApp.baijiaxing
					.getString(filter.substring(0, 1)).toCharArray();
		} catch (Exception e) {
			tempChar = PinYin.hanziToPingHead(filter.substring(0, 1))
					.toCharArray();
			// When no initial can be found it returns a copy of all of listData, not of slistData.
			if (tempChar.length == 0)
				return new ArrayList<ContactsListContent>(listData);
		}

		// 'A' through 'Z' covers the uppercase letters. Letters are uppercased to match the stored
		// initial. Anything else matches only contacts whose letter is "?".
		if (('a' <= tempChar[0] && tempChar[0] <= 'z')
				|| ('A' <= tempChar[0] && tempChar[0] <= 'Z')) {
			// A letter is compared in upper case, so filter "z" keeps contacts whose letter is
			// "Z".
			for (ContactsListContent c : slistData) {
				if (c.getLetter().equals((tempChar[0]+"").toUpperCase())) {
					tempsearchlistData.add(c);
				}
			}
		} else {
			for (ContactsListContent c : slistData) {
				if (c.getLetter().equals("?")) {
					tempsearchlistData.add(c);
				}
			}
		}

		// A member matches if its loginname starts with the filter, or its pinyin head does, or
		// the cover string does.
		List<ContactsListContent> quarylistData = new ArrayList<ContactsListContent>();
		for (ContactsListContent c : tempsearchlistData) {
			String tempString = c.getLoginname();
			if (tempString.startsWith(filter)) {
				quarylistData.add(c);
			} else if (PinYin.hanziToPingHead(tempString).startsWith(filter)) {
				quarylistData.add(c);
			} else {
				try {
					String coverString = "";
					// The cover string is tempChar followed by the pinyin head of the rest of the
					// name. For example, tempChar "z" and a head of "sn" give "zsn", which matches
					// filter "zs".
					if (tempString.length() > 1) {
						coverString = new String(tempChar)
								+ PinYin.getPinYinHead(tempString.substring(1,
										tempString.length()));
					} else {
						// A one-character name can match only a one-character filter; otherwise
						// the cover string stays empty and never matches.
						if (filter.length() == 1) {
							coverString = new String(tempChar);
						}
					}
					if (coverString.startsWith(filter)) {
						quarylistData.add(c);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		tempsearchlistData.clear();
		return quarylistData;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Skips the base Activity key handling and reports every key as unconsumed.
		Log.e("tag", "ContactsPage onKeyDown");
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An online change only reruns the filters and does not reload the online flags.
			if (intent.getAction().equals(
					"com.elbefen.medicalcenter.onlinechange")) {
				try {
					resultData();
				} catch (Exception e) {
					Log.i(TAG,
							"mamsListPage action is not onlinechange");
				}
			} else if (intent.getAction().equals(
					"com.elbefen.medicalcenter.facechange")) {
				// Updates the avatar URL of the contact with this id and queues a redraw for it.
				long id = intent.getExtras().getLong("id");
				for (int i = 0; i < listData.size(); i++) {
					if (listData.get(i).getId() == id) {
						listData.get(i).setFaceurl(
								intent.getExtras().getString("faceurl"));
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					}
				}
			} else if (intent.getAction().equals(
					"com.elbefen.medicalcenter.msglistpage")) {
				// A refresh reloads from the database; changepage only reapplies the filters.
				if (intent.getExtras().getString("action").equals("refresh")) {
					quarySQL();
				} else if (intent.getExtras().getString("action")
						.equals("changepage")) {
					resultData();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Resets the static filters so the next instance starts with no role or group filter.
		roleid = -1;
		groupid = -1;
		isClose = true;
		unregisterReceiver(receiver);
		if (c != null && !c.isClosed()) {
			c.close();
		}
		super.onDestroy();
	}

	/**
	 * Returns resources with the default configuration applied.
	 */
	@Override
	public Resources getResources() {
		// Applies a default Configuration on every call (for example fontScale 1), so layouts
		// ignore the system font-size setting.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}
}
