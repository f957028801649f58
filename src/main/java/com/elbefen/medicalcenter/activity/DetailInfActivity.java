/*
 * Shows one contact's profile, found by the intent's "id" extra, and lets the user call, text,
 * email or save that contact, open a chat with them, and replace their own avatar when viewing
 * their own profile. onCreate reads the cached MsgUserInf row into the shared con field, fills the
 * views from it, paints the face already on disk, then starts a background socket refresh. The
 * refresh thread rewrites con, stores it back and posts messages to the main-thread handler, which
 * re-renders the views or reloads the face. Avatar replacement is a chain of activity results
 * (capture or pick, rotate, crop) ending in a threaded upload. The imgPath and cutPath fields
 * carry file paths from one step to the next.
 */
package com.elbefen.medicalcenter.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.chat.MsgSendPage;
import com.elbefen.medicalcenter.content.ContactsListContent;
import com.elbefen.medicalcenter.helper.CheckData;
import com.elbefen.medicalcenter.helper.GetDataFunction;
import com.elbefen.mynciclib.fileexplorer.FileExplorerTabActivity;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;
import com.elbefen.mynciclib.helper.PinYin;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BitmapAsyncImageLoader;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailInfActivity extends Activity {
	/**
	 * Message codes for the handler: 1 re-renders the profile, 2 reloads the face from the disk
	 * cache, 3 reports a finished avatar upload and reloads the user's own face.
	 */
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	ArrayList<String> mItems;
	String[] mItems1 = new String[] { "拨打电话", "发送短信", "保存到联系人", "返回" };
	/**
	 * Labels for the work-phone dialog; their positions are the indexes the click handler switches
	 * on (0 calls, 1 saves to contacts, the last only closes).
	 */
	String[] mItems2 = new String[] { "拨打电话", "保存到联系人", "返回" };
	/**
	 * Labels for the email dialog; only index 0 acts, and the other entry only closes the dialog.
	 */
	String[] mItems3 = new String[] { "发送电子邮件", "返回" };
	private String TAG = "mams";

	/**
	 * The contact on screen. quarySQL builds it before any view is filled, the refresh thread then
	 * overwrites it field by field, and init reads it on the main thread.
	 */
	private ContactsListContent con = null;

	private ImageView userImg = null;
	private ImageView sexImg = null;
	private ImageView onlineimg = null;
	private LinearLayout detail_phoneLayout = null;
	private LinearLayout detail_workphoneLayout = null;
	private LinearLayout detail_emailLayout = null;
	private View headLeft;
	private TextView titletext = null;
	private Button headRight = null;
	private Button send = null;
	private TextView nextname = null;
	private TextView phone = null;
	private TextView workphone = null;
	private TextView email = null;
	private TextView qq = null;
	private TextView address = null;
	private TextView remark = null;
	private TextView deltailremark = null;
	private TextView sex = null;
	private Context context = null;
	public String bigFaceUrl = "";
	public String bigFaceMd5 = "";
	/**
	 * Contact id from the launching intent; compared with ApplicationApp.selfId to tell the user's
	 * own profile from someone else's.
	 */
	private long id;
	/**
	 * Counts the retries the async face loader in setImageView has already made after a null
	 * bitmap; it caps those retries.
	 */
	private int imageErrorCount = 0;
    /**
     * Screen width in pixels once init has run; 480 applies only until then. Dialogs take 90
     * percent of it, so a 1080-pixel screen gives 972.
     */
    int dialogWidth = 480;

	/**
	 * True while the refresh thread runs, so the refresh button shows a network toast instead of
	 * starting a second refresh. The worker thread writes it and the main thread reads it.
	 */
	private boolean isrefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These window settings must come before setContentView adds content, because
		// requestWindowFeature throws once content exists.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailinf);
		context = this;
		// quarySQL must run first because getViewId reads id to hide the send button and init
		// reads con.
		quarySQL();
		getViewId();
		init();
		addListener();
		// Message 2 paints the face already cached on disk, so a picture shows before the network
		// refresh started next has finished.
		handler.sendEmptyMessageDelayed(2, 0);
		updateData();
	}

	private void addListener() {
		userImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ApplicationApp.clickTime is one timestamp shared across screens, so a tap within
				// 1000 ms of the last accepted tap anywhere is ignored.
				if (System.currentTimeMillis()
					- ApplicationApp.clickTime > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					// Argument 1 opens the avatar menu on the user's own profile, or opens the
					// image screen directly for other users.
					phoneclick(1);
				}

			}
		});
		detail_emailLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When no address is shown, nothing opens.
				if (email.getText().toString() == null
					|| email.getText().toString().isEmpty()) {
					return;
				}

				View listView = LayoutInflater.from(context).inflate(R.layout.choose_list, null);
                // The dialog is rebuilt on every tap from the choose_list layout. It holds a
                // header, a 2-pixel rule, then one row per label, with 1-pixel rules between rows
                // but none after the last.
                final Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);
                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(true);
                loadingDialog.setContentView(listView, new LinearLayout.LayoutParams((int) (dialogWidth * 0.9), LayoutParams.MATCH_PARENT));

				final LinearLayout listLayout = (LinearLayout) listView.findViewById(R.id.commit_theme_list);
                TextView choose1 = new TextView(context);
                choose1.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20),
                        DataDispose.dip2px(context, 12));
                choose1.setTextColor(Color.parseColor("#007aff"));
                choose1.setBackgroundResource(R.drawable.dialog_btn3);
                choose1.setGravity(Gravity.LEFT);
                // This raw-pixel padding replaces the dp-based padding set a few lines above.
                choose1.setPadding(40, 40, 0, 40);
                choose1.setTextSize(21);
                choose1.setText("请选择");
                listLayout.addView(choose1);

                ImageView line = new ImageView(context);
                line.setBackgroundColor(Color.parseColor("#b2b2b2"));
                ViewPager.LayoutParams para = new ViewPager.LayoutParams();
                para.height = 2;
                line.setLayoutParams(para);
                listLayout.addView(line);

				for (int i = 0; i < mItems3.length; i++) {
                    final TextView choose = new TextView(context);
                    choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20),
                            DataDispose.dip2px(context, 12));
                    choose.setTextColor(Color.parseColor("#454648"));
                    // First and last rows get dialog_btn and middle rows get dialog_btn2; with the
                    // two email labels, both rows use dialog_btn.
                    if (i == 0) {
                        choose.setBackgroundResource(R.drawable.dialog_btn);
                    }else if (i == mItems3.length - 1) {
                        choose.setBackgroundResource(R.drawable.dialog_btn);
                    }else {
                        choose.setBackgroundResource(R.drawable.dialog_btn2);
                    }

                    choose.setGravity(Gravity.CENTER);
                    choose.setTextSize(20);
                    choose.setText(mItems3[i]);
                    // The hint stores the row index as text, and the click handler parses it back
                    // to learn which row was tapped.
                    choose.setHint("" + i);
					choose.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(
							View v) {

							int chooseId = Integer.valueOf("" + choose.getHint());
							loadingDialog.dismiss();
							if (chooseId == 0) {
								Uri uri = Uri.parse("mailto:"
									+ email.getText()
										.toString());
								Intent it = new Intent(Intent.ACTION_SENDTO,
									uri);
								// startActivity throws ActivityNotFoundException when no app
								// handles a mailto SENDTO intent, so availability is checked first
								// and a toast is shown instead.
								if (!DataDispose.isIntentAvailable(DetailInfActivity.this, it)) {
									ApplicationApp.toastShow("未找到邮件发送的相关应用");
								} else {
									startActivity(it);
								}
							}
						}

					});
                    listLayout.addView(choose);

                    if (i < mItems3.length - 1) {
                        ImageView line2 = new ImageView(context);
                        line2.setBackgroundColor(Color.parseColor("#b2b2b2"));
                        ViewPager.LayoutParams para2 = new ViewPager.LayoutParams();
                        para2.height = 1;
                        line2.setLayoutParams(para2);
                        listLayout.addView(line2);
                    }
				}
                loadingDialog.show();
			}
		});

		detail_phoneLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the same 1000 ms throttle; phoneclick(0) then builds the four-entry phone
				// menu.
				if (System.currentTimeMillis()
					- ApplicationApp.clickTime > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					if (phone.getText().toString() == null
						|| phone.getText().toString()
							.isEmpty()) {
						return;
					}
					phoneclick(0);
				}
			}
		});

		detail_workphoneLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis()
					- ApplicationApp.clickTime > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					if (workphone.getText().toString() == null
						|| workphone.getText().toString()
							.isEmpty()) {
						return;
					}

					// Built the same way as the email dialog, but with the mItems2 labels.
					View listView = LayoutInflater.from(context)
						.inflate(R.layout.choose_list,
							null);
					final Dialog loadingDialog = new Dialog(
						context, R.style.loading_dialog);
					loadingDialog
						.setCancelable(true);
					loadingDialog
						.setCanceledOnTouchOutside(true);
                    loadingDialog.setContentView(listView, new LinearLayout.LayoutParams((int) (dialogWidth * 0.9), LayoutParams.MATCH_PARENT));
					final LinearLayout listLayout = (LinearLayout) listView
						.findViewById(
							R.id.commit_theme_list);

                    TextView choose1 = new TextView(context);
                    choose1.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20),
                            DataDispose.dip2px(context, 12));
                    choose1.setTextColor(Color.parseColor("#007aff"));
                    choose1.setBackgroundResource(R.drawable.dialog_btn3);
                    choose1.setGravity(Gravity.LEFT);
                    choose1.setPadding(40, 40, 0, 40);
                    choose1.setTextSize(21);
                    choose1.setText("请选择");
                    listLayout.addView(choose1);

                    ImageView line = new ImageView(context);
                    line.setBackgroundColor(Color.parseColor("#b2b2b2"));
                    ViewPager.LayoutParams para = new ViewPager.LayoutParams();
                    para.height = 2;
                    line.setLayoutParams(para);
                    listLayout.addView(line);

					for (int i = 0; i < mItems2.length; i++) {
                        final TextView choose = new TextView(context);
                        choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12),
                                DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
                        choose.setTextColor(Color.parseColor("#454648"));
						// With three labels, rows 0 and 2 get dialog_btn and row 1 gets
						// dialog_btn2.
						if (i == 0) {
							choose.setBackgroundResource(R.drawable.dialog_btn);
						} else if (i == mItems2.length - 1) {
							choose.setBackgroundResource(R.drawable.dialog_btn);
						} else {
							choose.setBackgroundResource(R.drawable.dialog_btn2);
						}
                        choose.setGravity(Gravity.CENTER);
                        choose.setTextSize(20);
                        choose.setText(mItems2[i]);
						choose.setHint(i + "");
						choose.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(
								View v) {
								int chooseId = Integer.valueOf("" + choose.getHint());
                                loadingDialog.dismiss();
								if (chooseId == 0) {
									// ACTION_CALL places the call at once rather than opening the
									// dialer.
									Intent intent = new Intent(
										Intent.ACTION_CALL,
										Uri.parse("tel:"
											+ workphone.getText()
												.toString()));
									startActivity(intent);
								} else if (chooseId == 1) {
									Intent it = new Intent(
										Intent.ACTION_INSERT);
									// The insert intent pre-fills name, work phone and email from
									// the visible text views, not from con.
									it.setType("vnd.android.cursor.dir/person");
									it.putExtra("name", titletext.getText()
										.toString());
									it.putExtra("phone", workphone.getText()
										.toString());
									it.putExtra("email", email.getText()
										.toString());
									startActivity(it);
								}

							}
						});
                        listLayout.addView(choose);

                        if (i < mItems2.length - 1) {
                            ImageView line2 = new ImageView(context);
                            line2.setBackgroundColor(Color.parseColor("#b2b2b2"));
                            ViewPager.LayoutParams para2 = new ViewPager.LayoutParams();
                            para2.height = 1;
                            line2.setLayoutParams(para2);
                            listLayout.addView(line2);
                        }

					}
					loadingDialog.show();
				}

			}
		});

		headRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh needs a 3000 ms gap instead of 1000 ms; if a refresh is already running,
				// only a toast is shown.
				if (System.currentTimeMillis()
					- ApplicationApp.clickTime > 3000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					if (isrefresh == false) {
						updateData();
					} else {
						ApplicationApp.toastShow("网络连接异常！");
					}
				}
			}
		});

		send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (System.currentTimeMillis()
					- ApplicationApp.clickTime > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					Intent bintent = new Intent();
					bintent.setAction("com.elbefen.medicalcenter.closesendmsgpage");
					sendBroadcast(bintent);

					Intent intent = new Intent();
					intent.setClass(DetailInfActivity.this,
						MsgSendPage.class);
					Bundle bundle = new Bundle();
					JSONArray addressJson = new JSONArray();
					JSONArray groupJson = new JSONArray();
					long selfid = ApplicationApp.selfId;
					// 会话组中的两个 id 按从小到大排列
					if (selfid > con.getId()) {
						groupJson.put("" + con.getId());
						groupJson.put(selfid + "");
					} else {
						groupJson.put(selfid + "");
						groupJson.put("" + con.getId());
					}
					// The address array holds only the user's own id, while sendgroup holds both
					// ids; with self 12 and contact 7, sendgroup is ["7","12"].
					addressJson.put(selfid + "");
					bundle.putString("address", addressJson.toString());
					bundle.putString("name", con.getLoginname());
					bundle.putString("sendgroup", groupJson.toString());
					bundle.putString("facePath", con.getFaceurl());
					intent.putExtras(bundle);
					startActivity(intent);
					// This screen closes once the chat page starts, so Back does not return to it.
					finish();
				}
			}
		});

		headLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Math.abs also accepts the tap when clickTime lies in the future, for example
				// after the clock was set back.
				if (Math.abs(System.currentTimeMillis()
					- ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();
				}
			}
		});
	}

	/**
	 * The handler is created on the main thread together with the activity, so messages posted
	 * from the worker threads run their view updates on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Posted by the refresh thread after it has rewritten con.
				case UPLOAD_DATA1: {
					init();
				}
				break;
				case UPLOAD_DATA2: {
					// The cache file name is the MD5 of the full face URL with "1" appended, the
					// same scheme updateData and setImageView use.
					String httpUrl = "http://" + ApplicationApp.ipAdd
						+ con.getFaceurl();
					File facefile = new File(ApplicationApp.savePath
						+ "/img/imgcache/" + DataDispose.getMD5(httpUrl)
						+ "1");
					if (facefile.exists()) {
						try {
							// An empty cache file is deleted and the current image is left as it
							// is, so setImageView's existence check no longer treats that file as
							// cached.
							if (facefile.length() == 0) {
								facefile.delete();
							} else {
								Bitmap bitmap = BitmapFactory
									.decodeFile(facefile.getPath());
								userImg.setImageBitmap(BitmapDispose
									.toRoundBitmap(bitmap));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						// With no cache file yet, the default face drawable stays until a download
						// posts this message again.
						userImg.setImageResource(R.drawable.contact_face);
					}
				}
				break;
				case UPLOAD_DATA3: {
					Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
					// Reloads through selfFace because only the user's own avatar is uploaded
					// here; sendFaceImg has already removed the memory-cache entry for that URL.
					setImageView("http://" + ApplicationApp.ipAdd
						+ApplicationApp.selfFace, userImg);
				}
					break;

			}
		}

	};

	/**
	 * Copies con into the views. It runs at startup and again on message 1 after each refresh; a
	 * null con leaves every view unchanged.
	 */
	private void init() {
		if (con != null) {
			// getSex is called outside any try here, so sex must not be null. "1" and "2" choose
			// the icon, and any other value hides it.
			if (con.getSex().equals("1")) {
				sexImg.setImageResource(R.drawable.male);
			} else if (con.getSex().equals("2")) {
				sexImg.setImageResource(R.drawable.fmale);
			} else {
				sexImg.setVisibility(View.GONE);
			}
			titletext.setText(con.getLoginname());
			nextname.setText(con.getLoginname());
			phone.setText(con.getPhone());
			workphone.setText(con.getWorkphone());
			address.setText(con.getAddress());
			qq.setText(con.getQq());
			email.setText(con.getEmail());
			deltailremark.setText(con.getRemark());
			remark.setText(con.getRemark());
            WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			// Width in pixels of the default display, used for dialog widths from now on.
			dialogWidth = display.getWidth();

			try {
				// Birthday is stored as seconds since the epoch, so "86400" becomes 86400000 ms,
				// one day after the epoch, formatted yyyy-MM-dd in the device time zone. A
				// non-numeric value lands in the catch and blanks the field.
				if (!con.getBirthday().isEmpty()) {
					long birthday = Long
						.parseLong(con.getBirthday());
					Date currentTime = new Date(
						birthday * 1000);
					SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd");
					String dateString = formatter
						.format(currentTime);
					((TextView) findViewById(R.id.birthday))
						.setText(dateString);
				} else {
					((TextView) findViewById(R.id.birthday))
						.setText("");
				}
			} catch (Exception e) {
				((TextView) findViewById(R.id.birthday)).setText("");
			}
			try {
				if (con.getSex().equals("1")) {
					sex.setText("男");
				} else if (con.getSex().equals("2")) {
					sex.setText("女");
				} else {
					sex.setText("");
				}
				// Unlike the block at the top, this makes the icon visible again when sex becomes
				// 1 or 2 after a refresh. An empty value hides it, and any other value keeps its
				// current visibility.
				if (con.getSex().equals("1")) {
					sexImg.setImageResource(R.drawable.male);
					sexImg.setVisibility(View.VISIBLE);
				} else if (con.getSex().equals("2")) {
					sexImg.setImageResource(R.drawable.fmale);
					sexImg.setVisibility(View.VISIBLE);
				} else if(con.getSex().isEmpty()){
					sexImg.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				sex.setText("");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores the layout's views in fields; it must run after setContentView and after quarySQL,
	 * since it reads id.
	 */
	private void getViewId() {
		detail_phoneLayout = (LinearLayout) findViewById(R.id.detail_phone);
		detail_workphoneLayout = (LinearLayout) findViewById(R.id.detail_workphone);
		detail_emailLayout = (LinearLayout) findViewById(R.id.detail_email);
		headLeft = findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		headRight = (Button) findViewById(R.id.headRight);
		// The right header button becomes the refresh button.
		headRight.setText("刷新");
		userImg = (ImageView) findViewById(R.id.user_face);
		sexImg = (ImageView) findViewById(R.id.seximg);
		onlineimg = (ImageView) findViewById(R.id.inf_onlineimg);
		send = (Button) findViewById(R.id.send);
		nextname = (TextView) findViewById(R.id.nextname);
		phone = (TextView) findViewById(R.id.phone);
		workphone = (TextView) findViewById(R.id.workphone);
		email = (TextView) findViewById(R.id.email);
		qq = (TextView) findViewById(R.id.qq);
		address = (TextView) findViewById(R.id.address);
		remark = (TextView) findViewById(R.id.remark);
		deltailremark = (TextView) findViewById(R.id.deltailremark);
		sex = (TextView) findViewById(R.id.sex);
		if (id == ApplicationApp.selfId) {
			send.setVisibility(View.GONE);
		}
	}

	/**
	 * Each call refreshes con from the server on a new thread: request, parse, rewrite the cached
	 * row, re-render, then fetch a changed face. Any exception ends the refresh with only a stack
	 * trace, and the finally block always clears isrefresh and closes the socket.
	 */
	private void updateData() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				Socket detailsc = null;
				try {

					isrefresh = true;
					detailsc = new Socket();
					SocketAddress isa = new InetSocketAddress(
						ApplicationApp.ipAdd, ApplicationApp.port);
					// The connect timeout is 40000 ms; the read below has its own 30000 ms
					// timeout.
					detailsc.connect(isa, 40000);

					try {
						// The surname table is loaded once over the same socket while it is still
						// missing; a failure here is logged and the refresh carries on.
						if (ApplicationApp.baijiaxing == null
							|| ApplicationApp.baijiaxing.length() == 0) {
							GetDataFunction.get_BaiJiaXing(context,
								detailsc);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Request array: the command name, then the URL-encoded own id, security code
					// and target contact id.
					JSONArray jsonget_user = new JSONArray();
					jsonget_user.put("get_user_info");
					jsonget_user.put(URLEncoder.encode(ApplicationApp.selfId
						+ "", "UTF-8"));
					jsonget_user.put(URLEncoder.encode(
						ApplicationApp.securitycode, "UTF-8"));
					jsonget_user.put(URLEncoder.encode(con.getId()
						+ "", "UTF-8"));
					// Without a security code the request is never sent, and the finally block
					// still closes the socket.
					if (ApplicationApp.securitycode.isEmpty()) {
						return;
					}
					byte[] resultbyte = ElbefenSocket.GZIPReadLineSocket(
						ApplicationApp.ipAdd, ApplicationApp.port,
						detailsc, "regzip "
							+ jsonget_user.toString(),
						30000);
					if (resultbyte == null) {
						return;
					}
					String result = DataDispose
						.decompressionByteToStringGZIP(resultbyte);
					// A null or empty result from CheckData skips the rest. Otherwise the first
					// character is dropped and the remainder is parsed as a JSON object.
					result = CheckData.CheckStrReturn(result, context);
					if (result != null && result.length() > 0) {
						JSONObject json_con = new JSONObject(result
							.substring(1,
								result.length()));
						String temp = json_con
							.getString("realname");
						// Each field treats the literal text "null" as absent and stores an empty
						// string instead. getString on a missing key throws and aborts the whole
						// refresh.
						if (temp != null
							&& !temp.equals("null")) {
							con.setLoginname(temp);
							try {
								// The index letter comes from looking up the name's first
								// character in the surname table; a missing key or table falls
								// back to PinYin.
								con.setLetter(ApplicationApp.baijiaxing
									.getString(temp
										.substring(0,
											1)));
							} catch (Exception e) {
								con.setLetter(PinYin
									.hanziToPingHead(temp
										.substring(0,
											1)));
							}
						} else {
							con.setLoginname("");
						}
						// Fields the reply does not carry are reset, so the stored row loses any
						// earlier remark, work phone, group, role, QQ and birthday.
						con.setRemark("");
						con.setWorkphone("");
						con.setRolename("");
						con.setGroupid(-1);
						con.setRoleid(-1);
						con.setHash("");
						con.setQq("");
						con.setBirthday("");
						con.setGroupname("");
						temp = json_con
							.getString("avatar");
						if (temp != null
							&& !temp.equals("null")) {
							con.setFaceurl(temp);
						} else {
							con.setFaceurl("");
						}
						temp = json_con
							.getString("telephone");
						if (temp != null
							&& !temp.equals("null")) {
							con.setPhone(temp);
						} else {
							con.setPhone("");
						}
						temp = json_con.getString("gender");
						if (temp != null
							&& !temp.equals("null")) {
							con.setSex(temp);
						} else {
							con.setSex("");
						}
						temp = json_con
							.getString("address");
						if (temp != null
							&& !temp.equals("null")) {
							con.setAddress(temp);
						} else {
							con.setAddress("");
						}
						temp = json_con.getString("email");
						if (temp != null
							&& !temp.equals("null")) {
							con.setEmail(temp);
						} else {
							con.setEmail("");
						}
						// replace into overwrites any conflicting row. Every value goes through
						// sqlText except roleid, a long written as a bare number such as -1.
						ApplicationApp.mamsDB
							.execSQL("replace into MsgUserInf(username,id,letter,phone,loginname,"
								+ "groupname,groupid,rolename,roleid,faceurl,sex,workphone,birthday,"
								+ "address,qq,email,remark,hash) values("
								+ sqlText(ApplicationApp.accountName)
								+ ","
								+ sqlText(con.getId())
								+ ","
								+ sqlText(con.getAllLetter())
								+ ","
								+ sqlText(con.getPhone())
								+ ","
								+ sqlText(con.getLoginname())
								+ ","
								+ sqlText(con.getGroupname())
								+ ","
								+ sqlText(con.getGroupid())
								+ ","
								+ sqlText(con.getRolename())
								+ ","
								+ con.getRoleid()
								+ ","
								+ sqlText(con.getFaceurl())
								+ ","
								+ sqlText(con.getSex())
								+ ","
								+ sqlText(con.getWorkphone())
								+ ","
								+ sqlText(con.getBirthday())
								+ ","
								+ sqlText(con.getAddress())
								+ ","
								+ sqlText(con.getQq())
								+ ","
								+ sqlText(con.getEmail())
								+ ","
								+ sqlText(con.getRemark())
								+ ","
								+ sqlText(con.getHash())
								+ ")");
						// The profile is re-rendered on the main thread now, before the slower
						// face download.
						handler.sendEmptyMessageDelayed(
							UPLOAD_DATA1, 0);
						temp = json_con
							.getString("facemd5");
						// The face is fetched only when the server's facemd5 differs from the MD5
						// of the cached file for the avatar URL just stored.
						if (temp != null
							&& ((!temp
								.equals(DataDispose.FileMD5(ApplicationApp.savePath
									+ "/img/imgcache/"
									+ DataDispose.getMD5("http://"
										+ ApplicationApp.ipAdd
										+ con.getFaceurl())
									+ "1"))))) {
							// The download uses the reply's faceurl field, saved under the cache
							// name derived from that URL. Only a true result from savetHttpFile
							// leads to the updates below.
							boolean judge = DataDispose.savetHttpFile(
								"http://"
									+ ApplicationApp.ipAdd
									+ json_con
										.getString("faceurl"),
								ApplicationApp.savePath
									+ "/img/imgcache/"
									+ DataDispose.getMD5("http://"
										+ ApplicationApp.ipAdd
										+ json_con
											.getString("faceurl"))
									+ "1");
							if (judge) {
								ContentValues msglistValues = new ContentValues();
								msglistValues
									.put(
										"faceurl",
										json_con
											.getString("faceurl"));
								// This update goes through ApplicationApp.db rather than mamsDB,
								// matching on account name and id.
								ApplicationApp.db
									.update(
										"MsgUserInf",
										msglistValues,
										" username='"
											+ ApplicationApp.accountName
											+ "' and id="
											+ con.getId(),
										null);
								con.setFaceurl(json_con
									.getString("faceurl"));
								// Message 2 reloads the face from the file just saved, and the
								// facechange broadcast carries the id and faceurl to other
								// receivers.
								handler.sendEmptyMessageDelayed(
									UPLOAD_DATA2, 0);
								Intent intent = new Intent();
								intent.setAction("android.intent.action.facechange");
								intent.putExtra("action",
									"facechange");
								intent.putExtra("id",
									con.getId());
								intent.putExtra(
									"faceurl",
									json_con
										.getString("faceurl"));
								context.sendBroadcast(intent);
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs on every exit, including the early returns above.
					isrefresh = false;
					FileDispose.closeQuietly(detailsc);
				}
			}
		}).start();

	}

	/**
	 * Turns any value into a quoted SQL literal: String.valueOf, then sqlEscapeString wraps it in
	 * single quotes and doubles any inner quote. So it's becomes 'it''s', 42 becomes '42', and
	 * null becomes 'null'.
	 */
	private static String sqlText(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Builds con from the cached MsgUserInf row for this account and the intent's id. A missing
	 * row gives a placeholder with only the id plus empty strings and zeros, so init and the
	 * refresh still have an object. Any exception shows a toast and finishes the activity.
	 */
	private void quarySQL() {
		try {
			Intent intent = getIntent();
			// getLong returns 0 for a missing key, but getExtras returns null for an intent
			// without extras, and that throws here.
			id = intent.getExtras().getLong("id");
			String sql = "select * from MsgUserInf where username='"
				+ ApplicationApp.accountName + "' and id=" + id;

			Cursor c = ApplicationApp.mamsDB
				.querySQL(sql);
			if (c.moveToFirst()) {
				con = new ContactsListContent(
					c.getLong(c.getColumnIndex("id")), c.getString(c
					.getColumnIndex("letter")), c.getString(c
					.getColumnIndex("phone")), c.getString(c
					.getColumnIndex("loginname")), c.getString(c
					.getColumnIndex("groupname")), c.getLong(c
					.getColumnIndex("groupid")), c.getString(c
					.getColumnIndex("rolename")), c.getLong(c
					.getColumnIndex("roleid")), c.getString(c
					.getColumnIndex("faceurl")), c
					.getString(c.getColumnIndex("sex")), c
					.getString(c.getColumnIndex("workphone")), c
					.getString(c.getColumnIndex("birthday")), c
					.getString(c.getColumnIndex("address")), c
					.getString(c.getColumnIndex("qq")), c
					.getString(c.getColumnIndex("email")), c
					.getString(c.getColumnIndex("remark")), c
					.getString(c.getColumnIndex("hash")));
			} else {
				con = new ContactsListContent(id, "", "", "", "", 0,
					"", 0, "", "", "", "", "", "", "", "", "");
			}
			c.close();
		} catch (Exception e) {
			ApplicationApp.toastShow("数据错误!");
			finish();
		}
	}

	// 弹出拨号或头像操作的选择列表
	public void phoneclick(final int mychoose) {
		// notshow stays true unless the other-user avatar path has already opened the image
		// screen; in that case the dialog is still built, with no rows, but never shown.
		boolean notshow = true;
		mItems = new ArrayList<String>();
		// Row indexes per menu: in the phone menu 0 calls, 1 texts, 2 saves to contacts and 3
		// cancels; in the own-avatar menu 0 views, 1 takes a photo, 2 picks a file and 3 cancels.
		if (mychoose == 0) {
			mItems.add("拨打电话");
			mItems.add("发送短信");
			mItems.add("保存到联系人");
			mItems.add("取消");
		} else if (mychoose == 1
			&& ApplicationApp.selfId == con.getId()) {
			mItems.add("查看头像");
			mItems.add("拍照");
			mItems.add("从相册选择");
			mItems.add("取消");
		} else if (mychoose == 1
			&& ApplicationApp.selfId != con.getId()) {
			Intent intent = new Intent();
			intent.setClass(DetailInfActivity.this,
				ShowImage_Activity.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", con.getId() + "");
			intent.putExtras(bundle);
			startActivity(intent);
			notshow = false;
		}
		try {
			View listView = LayoutInflater.from(context).inflate(
				R.layout.choose_list, null);
			LinearLayout listLayout = (LinearLayout) listView
				.findViewById(R.id.commit_theme_list);
			// Unlike the other two dialogs, this one is a BaseDialog with a left-aligned title and
			// dialog_listitem rows.
			final BaseDialog loadingDialog = new BaseDialog(context, BaseDialog.DIALOG_SELF_DEFINE,
				null);
			loadingDialog.setCancelable(true);
			loadingDialog.setCanceledOnTouchOutside(true);
			loadingDialog.setTitleText("请选择：");
			loadingDialog.setSelfDefineView(listView);
			loadingDialog.setTitleLeft();

			for (int i = 0; i < mItems.size(); i++) {
				final TextView choose = new TextView(context);
				choose.setPadding(DataDispose.dip2px(context, 20),
					DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20),
					DataDispose.dip2px(context, 12));
				choose.setTextColor(Color.parseColor("#454648"));
				choose.setBackgroundResource(R.drawable.dialog_listitem);
				choose.setGravity(Gravity.CENTER_VERTICAL);
				choose.setTextSize(17);
				choose.setText(mItems.get(i));
				choose.setHint(i + "");
				choose.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						int chooseId = Integer.valueOf("" + choose.getHint());
						loadingDialog.dismiss();
						if (chooseId == 0) {

							if (mychoose == 0) {
								Intent intent = new Intent(
									Intent.ACTION_CALL, Uri
									.parse("tel:"
										+ phone.getText()
										.toString()));
								startActivity(intent);
							} else if (mychoose == 1) {
								Intent intent = new Intent();
								intent.setClass(DetailInfActivity.this,
									ShowImage_Activity.class);
								Bundle bundle = new Bundle();
								bundle.putString("id", con.getId()
									+ "");
								intent.putExtras(bundle);
								startActivity(intent);
							}
						} else if (chooseId == 1) {
							if (mychoose == 0) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_SENDTO);
								intent.setData(Uri
									.parse("smsto:"
										+ phone.getText()
										.toString()));
								startActivity(intent);
							} else if (mychoose == 1) {
								// The camera writes straight to user_temp.jpg1 in the upload
								// folder. The folder is created first, and onActivityResult
								// rebuilds the same path for request 5.
								File file = new File(
									ApplicationApp.savePath
										+ "/style/face/upload/");
								if (!file.exists()) {
									file.mkdirs();
								}
								Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
								String filePath = ApplicationApp.savePath
									+ "/style/face/upload/";
								String fileName = "user_temp.jpg"
									+ 1;
								intent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(
										filePath,
										fileName)));
								// Request 5 continues in onActivityResult with the rotate step.
								startActivityForResult(
									intent, 5);
							}
						} else if (chooseId == 2) {
							if (mychoose == 0) {

								Intent it = new Intent(
									Intent.ACTION_INSERT);
								it.setType("vnd.android.cursor.dir/person");
								it.putExtra("name", titletext
									.getText().toString());
								it.putExtra("phone", phone
									.getText().toString());
								it.putExtra("email", email
									.getText().toString());
								startActivity(it);
							} else if (mychoose == 1) {
								Intent intent = new Intent();
								intent.setClass(
									context,
									FileExplorerTabActivity.class);
								// The file explorer is asked for a picture; request 6 reads the
								// chosen path from its "data" extra.
								intent.putExtra(
									"ischoosePic",
									true);
								startActivityForResult(
									intent, 6);
							}
						} else {

							// Cancel row; the dialog was already dismissed above.
							if (mychoose == 0) {
								loadingDialog.dismiss();
							} else if (mychoose == 1) {
								loadingDialog.dismiss();
							}
						}

					}
				});
				listLayout.addView(choose);
				// 1-pixel rules separate the rows, with none after the last.
				if (i < mItems.size() - 1) {
					ImageView line = new ImageView(context);
					line.setBackgroundColor(Color
						.parseColor("#d7d7d7"));
					ViewPager.LayoutParams para = new ViewPager.LayoutParams();
					para.height = 1;
					line.setLayoutParams(para);
					listLayout.addView(line);
				}

			}
			if (notshow) {
				loadingDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Drives the avatar chain: 5 (camera) or 6 (picked file), then 7 (rotate), then 8 (crop), then
	 * upload. Result code 4 or a cancel stops the chain at any step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 4 || resultCode == RESULT_CANCELED) {
			return;
		}
		try {
			// Target of the final PNG is the cache file keyed by the current own face URL, so the
			// local face is replaced under its existing name.
			String fileName = ApplicationApp.savePath + "/img/imgcache/"
				+ DataDispose.getMD5("http://" + ApplicationApp.ipAdd
				+ ApplicationApp.selfFace) + "1";
			cutPath = ApplicationApp.savePath + "/img/imgcache/selfimg.jpg";
			// Checked before the null-data test because a camera given EXTRA_OUTPUT may return no
			// data intent, while the photo is already in the file.
			if (requestCode == 5) {
				imgPath = ApplicationApp.savePath
					+ "/style/face/upload/user_temp.jpg" + 1;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("path", imgPath);
				intent.setClass(DetailInfActivity.this,
					ImageRotateActivity.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, 7);
				return;
			}
			if (data == null) {
				return;
			}
			if (requestCode == 6) {
				Bundle bundle = data.getExtras();
				String path = bundle.getString("data");
				File fFile = new File(path);
				// The picked file is copied to a timestamped name such as <millis>.jpg1 in the
				// upload folder, replacing any file of that name, and the chosen file itself is
				// left untouched.
				imgPath = ApplicationApp.savePath + "/style/face/upload/"
					+ System.currentTimeMillis() + ".jpg" + 1;
				File toFile = new File(imgPath);
				if (toFile.exists()) {
					toFile.delete();
				}
				int copytype = FileDispose.copyfile(fFile, toFile, true);
				// Only a return value of 0 from copyfile continues to the rotate step; any other
				// value ends the chain without notice.
				if (copytype == 0) {
					Intent intent = new Intent();
					Bundle bundle2 = new Bundle();
					bundle2.putString("path", toFile.getAbsolutePath());
					intent.setClass(DetailInfActivity.this,
						ImageRotateActivity.class);
					intent.putExtras(bundle2);
					startActivityForResult(intent, 7);
				}
				return;
			}

			// imgPath must still hold the file set by request 5 or 6 in this activity instance.
			// Any older crop output is deleted first.
			if (requestCode == 7) {
				File picture = new File(imgPath);
				File picture2 = new File(cutPath);

				if (picture2.exists()) {
					picture2.delete();
				}
				startPhotoZoom(Uri.fromFile(picture),
					Uri.fromFile(picture2));
				return;
			}

			// The crop is decoded from cutPath, saved as PNG at quality 95 over the own-face cache
			// file, then uploaded.
			if (requestCode == 8) {
				File picture = new File(cutPath);
				Uri uri = Uri.fromFile(picture);
				Bitmap photo = BitmapDispose.decodeUriAsBitmap(uri, context);
				BitmapDispose.saveBitmap_PNG(fileName, photo, 95);
				sendFaceImg(fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "数据处理异常!", Toast.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Paths passed between result steps: imgPath is the source handed to rotation and cropping,
	 * and cutPath is the crop output.
	 */
	String imgPath = "";
	String cutPath = "";

	/**
	 * Asks a crop activity for a square 256 by 256 crop of uri, written to uri2. return-data false
	 * keeps the bitmap out of the result intent, so request 8 reads the file instead.
	 */
	public void startPhotoZoom(Uri uri, Uri uri2) {

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 256);
		intent.putExtra("outputY", 256);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri2);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, 8);

	}

	/**
	 * Uploads the file at filename as the user's own avatar on a new thread. A reply starting with
	 * "+" carries the new face URL after that character; any other reply, or an exception, ends
	 * without telling the user.
	 */
	public void sendFaceImg(final String filename) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray jdata = new JSONArray();
					jdata.put("upload_avatar");
					jdata.put(ApplicationApp.selfId + "");
					jdata.put(ApplicationApp.securitycode);
					// The file's Base64 text is URL-encoded before it goes into the JSON array.
					jdata.put(URLEncoder.encode(DataDispose
						.readFileBase64(filename)));
					String result = ElbefenSocket.mySocket(
						ApplicationApp.ipAdd, ApplicationApp.port,
						jdata.toString(), 30000);
					if (result.startsWith("+")) {
						String faceurl = result.substring(1);
						ApplicationApp.mamsDB
							.execSQL("update MsgUserInf set faceurl="
								+ sqlText(faceurl) + " where id="
								+ ApplicationApp.selfId);
						ApplicationApp.selfFace = faceurl;
						// Removing the memory-cache entry for the new URL stops setImageView, run
						// by message 3, from reusing a bitmap already cached under it.
						ApplicationApp.memoryCache.remove("http://"
							+ ApplicationApp.ipAdd
							+ ApplicationApp.selfFace);
						handler.sendEmptyMessage(UPLOAD_DATA3);
						Intent intent = new Intent();
						intent.setAction("com.elbefen.medicalcenter.facechange");
						intent.putExtra("id", ApplicationApp.selfId).putExtra("faceurl", faceurl);
						context.sendBroadcast(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Looks first in the memory cache, then in the disk cache file, and otherwise downloads with
	 * BitmapAsyncImageLoader. Bitmaps are cached unrounded and rounded only for display.
	 */
	public void setImageView(String path, ImageView image) {
		if (ApplicationApp.memoryCache.get(path) != null) {
			try {
				image.setImageBitmap(BitmapDispose.toRoundBitmap(ApplicationApp.memoryCache.get(path)));
			} catch (Exception e) {
			}
		} else {
			String savePath = ApplicationApp.savePath + "/img/imgcache/"
				+ DataDispose.getMD5(path) + "1";
			File facefile = new File(savePath);
			if (!facefile.exists()) {
				BitmapAsyncImageLoader asyncImageLoader = new BitmapAsyncImageLoader();
				asyncImageLoader.loadBitmap(path, savePath,
					new BitmapAsyncImageLoader.BitmapImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap,
												String imageUrl, String TAG) {
							// The callback always paints userImg, whatever view was passed in.
							if (userImg != null
								&& imageBitmap != null) {
								try {
									userImg.setImageBitmap(BitmapDispose.toRoundBitmap(imageBitmap));
									ApplicationApp.memoryCache.put(imageUrl,
										imageBitmap);
								} catch (Exception e) {
								}
							} else {
								// A null bitmap retries while the count is at most 3, so at most
								// four retries run over this activity's life, since the count is
								// never reset.
								if (imageErrorCount <= 3) {
									imageErrorCount++;
									setImageView(
										imageUrl,
										userImg);
								}
							}
						}
					}, image.getTag().toString());
			} else {
				// Decode failures, including OutOfMemoryError, are swallowed and the view is left
				// unchanged.
				try {
					Bitmap bitmap1 = BitmapFactory
						.decodeFile(facefile.getPath());
					image.setImageBitmap(BitmapDispose
						.toRoundBitmap(bitmap1));
					ApplicationApp.memoryCache
						.put(path, bitmap1);
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError oom) {
				}
			}
		}
	}

	@Override
	public Resources getResources() {
		// The configuration is reset to defaults on every call, so fontScale stays 1 and text
		// sizes ignore the system font-size setting.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

}
