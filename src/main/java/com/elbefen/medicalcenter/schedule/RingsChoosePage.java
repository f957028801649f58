/*
 * Lets the user pick a ringtone and returns the chosen title and path to the calling screen. init
 * reads the launching extras and seeds templist. It then reuses the static cached system ringtone
 * lists, or fills them on a background thread from RingtoneManager. The main-thread handler builds
 * the adapter (message 3) and dismisses the loading dialog (message 2) that message 1 showed.
 * Tapping a row previews it, and getView copies the selected row into saveName and savepath, which
 * the save button hands back with result code 2 or 3.
 */
package com.elbefen.medicalcenter.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.content.RongsContent;
import com.elbefen.mynciclib.lib.BaseDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RingsChoosePage extends Activity {
	/**
	 * 铃声列表
	 */
	public static List<RongsContent> rings_choose_listData = null;
	/**
	 * Alarm-mode cache filled by getRingtoneList(7). Being static, it outlives this activity and
	 * is reloaded only when null or empty, so later openings skip the RingtoneManager query.
	 */
	public static List<RongsContent> rings_choose_alarm_listData = null;
	/** RingtoneManager type held in rings_choose_listData */
	private static int rings_choose_listType = 0;
	/** 上下文 */
	private Context context = null;
	/**
	 * Created in loadListContent on the main thread, so it is null until message 3 has been
	 * handled.
	 */
	private MyListAdapter adapter;
	/** 列表 */
	private ListView myList;
	/** 本地铃声当前选中的ID **/
	private int currentID = -1;
	private RelativeLayout return_layout;
	private Button choose_return;
	private TextView title;
	private Button rings_save;
	/**
	 * Written only by MyListAdapter.getView when it renders the clicked row; stays "" if the user
	 * saves without tapping anything.
	 */
	private String saveName = "";
	private String savepath = "";
	/**
	 * While true, rows are checked by matching ringname; the first tap clears it so the clicked
	 * row is checked instead.
	 */
	private boolean playLock = true;
	/** mediaPlayer */
	private MediaPlayer mediaPlayer = null;
	/** 系统铃声 */
	private Ringtone rt = null;
	/** 当前选中的铃声 */
	private String whichOne = "";
	/**
	 * Name of the ringtone currently in use, compared against row names to place the initial check
	 * mark.
	 */
	private String ringname = "";
	/** 临时列表值 */
	List<RongsContent> templist = null;
	/** 普通闹钟铃声 ，普通铃声 */
	private int type = 0;

	private BaseDialog loadingDialog;
	AudioManager mAudioManager;
	/**
	 * Built during construction on the main thread, so messages posted from the loader threads run
	 * their UI work there in the order they were sent.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 显示加载对话框
				try {
					loadingDialog = new BaseDialog(context,BaseDialog.DIALOG_PROGRESS,null);
					loadingDialog.setProgressText("正在加载铃声，请稍等...");
					loadingDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				break;
			case 3:
				loadListContent();
				break;
			case 4:
				adapter.notifyDataSetChanged();
				break;
			}

		};
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_rings);
		context = this;
		init();
	}

	public void init() {
		Intent intent = getIntent();
		Bundle bunde = intent.getExtras();
		// 0 selects the call/notification list built from the "rings" extra; any other value
		// selects the alarm list.
		type = bunde.getInt("type", 0);
		ringname = bunde.getString("ringname");
		templist = new ArrayList<RongsContent>();
		mAudioManager =(AudioManager) context.getSystemService(AUDIO_SERVICE);
		// Queued before any message 3, so the loading dialog is shown before the list is built and
		// then dismissed by the message 2 that loadListContent sends.
		handler.sendEmptyMessageDelayed(1, 0);
		title = (TextView) findViewById(R.id.ring_title);
		choose_return = (Button) findViewById(R.id.choose_return);
		rings_save = (Button) findViewById(R.id.rings_save);
		myList = (ListView) findViewById(R.id.choose_list);
		return_layout = (RelativeLayout) findViewById(R.id.return_layout);
		choose_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		return_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps within 1000 ms of the last one recorded in the shared
				// ApplicationApp.clickTime; abs also accepts a clock that moved backwards.
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 1000) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();
				}

			}
		});
		rings_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("title", saveName);
				bundle.putString("path", savepath);
				// The result code tells the caller which kind of ringtone was picked: 2 for type
				// 0, 3 otherwise.
				if (type == 0) {
					setResult(2, getIntent().putExtras(bundle));
				} else {
					setResult(3, getIntent().putExtras(bundle));
				}
				finish();
			}
		});

		// 普通铃声
		if (type == 0) {
			// 标题,当前铃声,
			try {
				whichOne = bunde.getString("rings");
				// Keeps only the last character of the "rings" extra, e.g. "ring6" gives "6". A
				// null extra throws here and the outer catch leaves only the title unset.
				whichOne = whichOne.substring(whichOne.length() - 1,
						whichOne.length());
				// Path "client" marks the silent entry; the click handler plays nothing for it.
				RongsContent json = new RongsContent("静音", "client");
				templist.add(json);
				if (whichOne.equals("6")) {
					title.setText("语音通话铃声");
					// The default entry's path is the single character whichOne, which the click
					// handler maps to a bundled raw sound.
					json = new RongsContent("默认铃声" + whichOne, whichOne);
				} else {
					title.setText("通知提示音");
					json = new RongsContent("默认铃声", whichOne);
				}
				templist.add(json);
				// 1 means incoming-call ringtones and 2 notification sounds, matching the
				// RingtoneManager types passed to getRingtoneList below.
				final int kind = whichOne.equals("6") ? 1 : 2;
				// The shared list also holds either kind, so it is reloaded when it is missing,
				// empty, or was filled for the other kind.
				if (rings_choose_listData == null
						|| rings_choose_listData.size() < 1
						|| rings_choose_listType != kind) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Looper.prepare();
							try {
								// The class lock keeps two activity instances from rebuilding or
								// reading the static list at the same time.
								synchronized (RingsChoosePage.class) {
									if (rings_choose_listData == null
											|| rings_choose_listType != kind) {
										rings_choose_listData = new ArrayList<RongsContent>();
										rings_choose_listType = kind;
									}
									if (rings_choose_listData.size() < 1) {
										if (whichOne.equals("6")) {
											// 系统来电铃声
											getRingtoneList(1);
										} else {
											// 系统通知铃声
											getRingtoneList(2);
										}
									}
									// Appended after the two fixed entries, so rows 0 and 1 are
									// always silent and default in this mode.
									templist.addAll(rings_choose_listData);
								}
								handler.sendEmptyMessageDelayed(3, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				} else {
					// Cache hit: no thread is started and message 3 follows message 1 directly.
					templist.addAll(rings_choose_listData);
					handler.sendEmptyMessageDelayed(3, 0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {

			try {
				title.setText("闹钟提示音");
				if (ringname.startsWith("默认铃声")) {
					// Drops the first five characters and the last one. For a 10-character name,
					// indices 5 through 8 remain. A name shorter than five characters makes
					// substring throw, which the catch absorbs, leaving ringname unchanged.
					ringname = ringname.substring(5, ringname.length() - 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (rings_choose_alarm_listData == null
					|| rings_choose_alarm_listData.size() < 1) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						try {
							synchronized (RingsChoosePage.class) {
								if (rings_choose_alarm_listData == null) {
									rings_choose_alarm_listData = new ArrayList<RongsContent>();
								}
								if (rings_choose_alarm_listData.size() < 1) {
									// 系统闹钟铃声
									getRingtoneList(7);
								}
								templist.addAll(rings_choose_alarm_listData);
							}
							handler.sendEmptyMessageDelayed(3, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			} else {
				templist.addAll(rings_choose_alarm_listData);
				handler.sendEmptyMessageDelayed(3, 0);
			}
		}

	}

	public void loadListContent() {

		// Runs only after templist is complete, because the adapter reads templist directly for
		// its count and rows.
		adapter = new MyListAdapter(context);
		myList.setAdapter(adapter);
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only re-renders when a different row is tapped; getView of the selected row is
				// what stores saveName and savepath.
				if (position != currentID) {
					adapter.setCurrentID(position);
					adapter.notifyDataSetChanged();
				}
				currentID = position;
				playLock = false;
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				if (rt != null && rt.isPlaying()) {
					rt.stop();
				}
				// Any running preview is stopped above before the new one starts, so only one
				// sound plays at a time.
				if (!templist.get(position).getPath().equals("client")) {
					// One-character paths are the default entry; whichOne 1 to 5 picks level1 to
					// level5 and 6 picks the call sound. A non-numeric whichOne throws inside the
					// try and nothing plays.
					if (templist.get(position).getPath().length() == 1) {// 普通铃声试听
						try {
							switch (Integer.valueOf(whichOne)) {
							case 1:
								createMediaplayer(1);
								break;
							case 2:
								createMediaplayer(2);
								break;
							case 3:
								createMediaplayer(3);
								break;
							case 4:
								createMediaplayer(4);
								break;
							case 5:
								createMediaplayer(5);
								break;
							case 6:
								createMediaplayer(6);
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {// 系统铃声试听
						try {
							// Longer paths are content URIs from RingtoneManager; failures are
							// ignored and simply produce no preview.
							rt = RingtoneManager.getRingtone(context, Uri
									.parse(templist.get(position).getPath()));
							rt.play();
						} catch (Exception e) {

						}
					}
				}
			}
		});
		handler.sendEmptyMessageDelayed(2, 0);
	}

	/**
	 * 获取手机系统铃声<br/>
	 * <br/>
	 * 
	 * @param type
	 *            RingtoneManager 类型：1 来电铃声，2 通知铃声，7 全部铃声（用作闹钟铃声列表）
	 */
	public void getRingtoneList(int type) {
		// The caller must have created the matching static list under the class lock; the results
		// go to rings_choose_listData for types 1 and 2, and to rings_choose_alarm_listData for
		// type 7.
		RingtoneManager manager = new RingtoneManager(context);
		manager.setType(type);
		Cursor cursor = manager.getCursor();
		List<RongsContent> tempList = new ArrayList<RongsContent>();
		int count = cursor.getCount();
		// Builds one entry per cursor row, with the ringtone's title as name and its URI string as
		// path.
		for (int i = 0; i < count; i++) {
			RongsContent json = new RongsContent(manager.getRingtone(i)
					.getTitle(context), manager.getRingtoneUri(i).toString());
			tempList.add(json);
		}
		// Any type other than 1, 2 or 7 queries the cursor but stores nothing.
		if (type == 2) {
			// 系统通知铃声
			rings_choose_listData.addAll(tempList);
		} else if (type == 7) {
			// 系统闹钟铃声
			rings_choose_alarm_listData.addAll(tempList);
		} else if (type == 1) {
			// 系统默认电话铃声
			rings_choose_listData.addAll(tempList);
		}
		cursor.close();
	}

	/**
	 * 使用mediaplayer播放铃声
	 * 
	 * @param ring
	 */
	private void createMediaplayer(int ring) {
		try {
			// A fresh MediaPlayer is created for every preview, and the previous one is released
			// first so its native resources are freed.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.prepare(); // 在调用stop后如果需要再次通过start进行播放,需要之前调用prepare函数
			}
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = null;
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				if (ring == 1) {
					setDataSourceFromResource(getResources(), mediaPlayer,
							R.raw.level1);
				} else if (ring == 2) {
					setDataSourceFromResource(getResources(), mediaPlayer,
							R.raw.level2);
				} else if (ring == 3) {
					setDataSourceFromResource(getResources(), mediaPlayer,
							R.raw.level3);
				} else if (ring == 4) {
					setDataSourceFromResource(getResources(), mediaPlayer,
							R.raw.level4);
				} else if (ring == 5) {
					setDataSourceFromResource(getResources(), mediaPlayer,
							R.raw.level5);
				} else if (ring == 6) {
					setDataSourceFromResource(getResources(), mediaPlayer,
							R.raw.call);
				}
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				// Plays on the alarm stream and sets the device's alarm volume index to 6 with no
				// flags, so no volume UI appears.
				mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);
				mediaPlayer.prepare();
			
			}else{
				mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 6, 0);	
			}
			mediaPlayer.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setDataSourceFromResource(Resources resources,
			MediaPlayer mediaPlayer, int res) throws IOException {
		// Reads the raw resource as an offset and length inside the APK. A null descriptor leaves
		// the player without a source, so prepare fails and the caller's catch absorbs it.
		AssetFileDescriptor afd = resources.openRawResourceFd(res);
		if (afd != null) {
			mediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
		}
	}

	/**
	 * Reads the enclosing activity's templist and playLock, and writes its saveName and savepath
	 * while rendering.
	 */
	class MyListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		int currentID = -1;
		Context c;

		public MyListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			c = context;
		}

		@Override
		public int getCount() {
			return templist.size();
		}

		@Override
		public Object getItem(int position) {
			return templist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder myHolder = null;
			// Standard holder reuse: a new row is inflated and looked up once, and recycled rows
			// take their views from the tag.
			if (convertView == null) {
				myHolder = new Holder();
				convertView = inflater.inflate(R.layout.choose_rings_items,
						null);
				myHolder.choose_ring = (LinearLayout) convertView
						.findViewById(R.id.choose_ring);
				myHolder.ring_name = (TextView) convertView
						.findViewById(R.id.ring_name);
				myHolder.ring_confirm = (ImageView) convertView
						.findViewById(R.id.ring_confirm);
			} else {
				myHolder = (Holder) convertView.getTag();
			}
			convertView.setTag(myHolder);
			myHolder.ring_name.setText(templist.get(position).getName());
			// Before any tap, every row whose name equals ringname shows the check, so duplicate
			// names would show several checks.
			if (playLock) {
				try {
					if (type == 0) {
						if (ringname.equals(templist.get(position).getName())) {
							myHolder.ring_confirm.setVisibility(View.VISIBLE);
						} else {
							myHolder.ring_confirm.setVisibility(View.GONE);
						}
					} else {
						if (ringname.equals(templist.get(position).getName())) {
							myHolder.ring_confirm.setVisibility(View.VISIBLE);
						} else {
							myHolder.ring_confirm.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if ((position == currentID)) {
				myHolder.ring_confirm.setVisibility(View.VISIBLE);
				try {
					// Recording the choice here means it is only captured once the clicked row is
					// actually drawn after notifyDataSetChanged.
					saveName = templist.get(position).getName();
					savepath = templist.get(position).getPath();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				myHolder.ring_confirm.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Shadows the activity's currentID; getView compares positions against this copy.
		 */
		public void setCurrentID(int currentID) {
			this.currentID = currentID;
		}

		class Holder {
			/** 铃声条目 */
			LinearLayout choose_ring;
			/** 铃声名称 */
			TextView ring_name;
			/** 选择 */
			ImageView ring_confirm;

		}
	}

	/**
	 * Finishes on back and returns false for every key, so no key is reported as consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Stops whichever previews exist so sound does not continue after the screen closes.
		super.onDestroy();
		if (rt != null) {
			rt.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}

	}
}
