/*
 * Backs a contact ListView in which each row shows a section letter, group, name, role, online
 * state and face image, plus a checkbox. Row and checkbox taps record each row's choice in a
 * SparseBooleanArray keyed by position. getInf must be called before the string getters, because
 * it builds the names and JSON arrays they read. Until then those fields are null, and their
 * toString calls throw. A long press opens a dialog that starts MsgSendPage for a one-to-one
 * session, and getPositionForSection maps an index letter to a row.
 */
package com.elbefen.medicalcenter.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.content.ContactsListContent;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BitmapAsyncImageLoader;
import com.elbefen.mynciclib.lib.SmartMemoryCache;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendAdapter extends BaseAdapter implements SectionIndexer {
	/**
	 * 上下文对象的引用
	 */
	private Context context;

	/**
	 * 联系人列表
	 */
	public List<ContactsListContent> listData = null;
	
	private ListView listView;

	/**
	 * Selection flag per list position. The constructor and setList fill it with false for every
	 * index, and getInf scans it up to its size.
	 */
	private SparseBooleanArray isSelected;

	/**
	 * Labels of the long-press dialog: index 0 starts a session, and any other index only
	 * dismisses the dialog.
	 */
	final String[] mItems = new String[] { "发起会话", "取消" };
	private String TAG = "mams";

	/**
	 * This field and the five below are rebuilt on each getInf call. facePath ends up holding the
	 * face URL of the last selected contact in list order.
	 */
	private StringBuilder showName = null;
	private JSONArray msgtoJson = null;
	private JSONArray msgtoGroupJson = null;
	private JSONArray msgShowName = null;
	private JSONArray msgFacePath = null;
	private String facePath = null;

	private SmartMemoryCache memoryCache = null;

	/**
	 * 联系人列表的构造函数
	 * 
	 * @param context
	 *            ，上下文
	 * @param listData
	 *            ，联系人列表
	 * @param list
	 *            ，显示联系人的列表控件
	 */
	public FriendAdapter(Context context, List<ContactsListContent> listData,
			ListView list) {
		this.context = context;
		this.listData = listData;
		this.listView = list;
		memoryCache = new SmartMemoryCache();
		isSelected = new SparseBooleanArray();

		// Keys are appended in increasing order, so append stores them cheaply at the end.
		for (int i = 0; i < listData.size(); i++) {
			isSelected.append(i, false);
		}
	}

	/**
	 * 得到联系人列表
	 * 
	 * @return
	 */
	public List<ContactsListContent> getList() {
		return listData;
	}

	public String getShowName() {
		return showName.toString();
	}

	public String getShowNameJsonString() {
		return msgShowName.toString();
	}

	public String getMsgToJson() {
		return msgtoJson.toString();
	}

	public String getFacePath() {
		return facePath;
	}

	public String getMsgFacePathJson() {
		return msgFacePath.toString();
	}

	public String getMsgToGroupJson() {
		return msgtoGroupJson.toString();
	}

	/**
	 * 设置联系人列表
	 * 
	 * @param list
	 */
	public void setList(List<ContactsListContent> list) {
		this.listData = list;
		// A fresh array drops all earlier selections, even for contacts that are still in the new
		// list.
		isSelected = new SparseBooleanArray();
		Log.e(TAG, "FriendAdapter listData.size=" + listData.size());
		for (int i = 0; i < listData.size(); i++) {
			isSelected.append(i, false);
		}
	}

	/**
	 * 收集选中联系人的信息，并生成按id升序排列的会话组
	 */
	public void getInf() {
		showName = new StringBuilder();
		msgtoJson = new JSONArray();
		msgtoGroupJson = new JSONArray();
		msgShowName = new JSONArray();
		msgFacePath = new JSONArray();
		// Own id goes in first so the sorted group always contains the sender as well as the
		// chosen contacts.
		msgtoGroupJson.put(ApplicationApp.selfId);

		for (int i = 0; i < isSelected.size(); i++) {
			if (isSelected.get(i)) {
				showName.append(listData.get(i).getLoginname() + " ");
				msgShowName.put(listData.get(i).getLoginname());
				// msgtoJson stores ids as strings, while msgtoGroupJson holds numbers until the
				// sort below rewrites it as strings.
				msgtoJson.put("" + listData.get(i).getId());
				msgtoGroupJson.put(listData.get(i).getId());

				facePath = listData.get(i).getFaceurl();
				msgFacePath.put(listData.get(i).getFaceurl());
			}
		}
		// Copies the group ids into a long array for sorting; if getLong fails, that slot stays 0.
		long[] tempLong = new long[msgtoGroupJson.length()];
		for (int i = 0; i < msgtoGroupJson.length(); i++) {
			try {
				tempLong[i] = msgtoGroupJson.getLong(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Exchange sort, ascending: any later element smaller than slot i is swapped into it.
		// Example: self 7 with selected 3 and 5 gives [7,3,5]; at i=0, j=1 swaps to [3,7,5]; at
		// i=1, j=2 swaps to [3,5,7].
		for (int i = 0; i < msgtoGroupJson.length() - 1; i++) {
			for (int j = i; j < msgtoGroupJson.length(); j++) {
				if (tempLong[i] > tempLong[j]) {
					long temp = tempLong[j];
					tempLong[j] = tempLong[i];
					tempLong[i] = temp;
				}
			}
		}
		// Rebuilt as strings, e.g. ["3","5","7"], the same ascending string form the long-press
		// path uses for "sendgroup".
		msgtoGroupJson = new JSONArray();
		for (int i = 0; i < tempLong.length; i++) {
			msgtoGroupJson.put("" + tempLong[i]);
		}
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		// No item object is exposed; callers read listData directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Row view references, cached as the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView friendImg;
		TextView friendGroupName;
		TextView friendName;
		TextView friendRoleName;
		ImageView contactonline;
		LinearLayout friendmainlayout;
		TextView friendLetter;
		CheckBox friendcheckBox;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.friendlistitem, null);
			viewHolder.friendImg = (ImageView) convertView
					.findViewById(R.id.friendimg);
			viewHolder.friendGroupName = (TextView) convertView
					.findViewById(R.id.friendgroupname);
			viewHolder.friendName = (TextView) convertView
					.findViewById(R.id.friendname);
			viewHolder.friendRoleName = (TextView) convertView
					.findViewById(R.id.friendrolename);
			viewHolder.friendLetter = (TextView) convertView
					.findViewById(R.id.friendcatalog);
			viewHolder.friendmainlayout = (LinearLayout) convertView
					.findViewById(R.id.friendmainlayout);
			viewHolder.friendcheckBox = (CheckBox) convertView
					.findViewById(R.id.friendcheckBox);
			viewHolder.contactonline = (ImageView) convertView
					.findViewById(R.id.onlineimg);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Tagging the image with its position lets the async callback find it via
		// listView.findViewWithTag. A row recycled for another position carries a new tag, so the
		// late image is not put on the wrong contact.
		viewHolder.friendImg.setTag(position);
		// The checkbox carries its row layout so its listener can recolor the background without a
		// lookup.
		viewHolder.friendcheckBox.setTag(viewHolder.friendmainlayout);
		// Recycled rows keep their old checkbox and background, so both are reset from isSelected
		// on every bind.
		if (!isSelected.get(position)) {
			viewHolder.friendcheckBox.setChecked(false);
			viewHolder.friendmainlayout
					.setBackgroundResource(R.drawable.list_item_normal);
		} else if (isSelected.get(position)) {
			viewHolder.friendcheckBox.setChecked(true);
			viewHolder.friendmainlayout
					.setBackgroundResource(R.drawable.list_item_pressed);
		}

		// Listeners are recreated on each bind so they capture the current position. A row tap
		// toggles the checkbox by hand; append on an existing key behaves like put and overwrites
		// the flag.
		viewHolder.friendmainlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox box = (CheckBox) v.findViewById(R.id.friendcheckBox);
				if (box.isChecked()) {
					box.setChecked(false);
					isSelected.append(position, false);
					((LinearLayout) v)
							.setBackgroundResource(R.drawable.list_item_normal);
				} else {
					box.setChecked(true);
					isSelected.append(position, true);
					((LinearLayout) v)
							.setBackgroundResource(R.drawable.list_item_pressed);
				}
			}
		});

		// The CheckBox has already toggled itself when onClick runs, so this listener only copies
		// the new state into isSelected and the background.
		viewHolder.friendcheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox checkBox = (CheckBox) v;
				if (checkBox.isChecked()) {
					isSelected.append(position, true);
					((LinearLayout) checkBox.getTag())
							.setBackgroundResource(R.drawable.list_item_pressed);

				} else {
					isSelected.append(position, false);
					((LinearLayout) checkBox.getTag())
							.setBackgroundResource(R.drawable.list_item_normal);
				}
			}
		});

		// A long press builds a fresh dialog each time. Returning false reports the long click as
		// not consumed.
		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				final View listView = LayoutInflater.from(context).inflate(R.layout.choose_list, null);
				final BaseDialog loadingDialog = new BaseDialog(context,BaseDialog.DIALOG_SELF_DEFINE,null);
				loadingDialog.setCancelable(true);
				loadingDialog.setCanceledOnTouchOutside(true);
				loadingDialog.setSelfDefineView(listView);
				loadingDialog.setTitleLeft();
				loadingDialog.setTitleText("请选择");
				
				LinearLayout listLayout = (LinearLayout) listView.findViewById(R.id.commit_theme_list);
				// Adds one TextView per mItems entry, with a 1-pixel divider after every entry but
				// the last.
				for(int i=0;i<mItems.length;i++){
					final TextView choose = new TextView(context);
					choose.setPadding(DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12), DataDispose.dip2px(context, 20), DataDispose.dip2px(context, 12));
					choose.setTextColor(Color.parseColor("#454648"));
					choose.setBackgroundResource(R.drawable.dialog_listitem);
					choose.setGravity(Gravity.CENTER_VERTICAL);
					choose.setTextSize(17);
					choose.setText(mItems[i]);
					// The hint holds the item index as text; the click listener parses it back to
					// choose the action, since the visible text is the label.
					choose.setHint(i+"");
					choose.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							int chooseId = Integer.valueOf(choose.getHint()+"");
							loadingDialog.dismiss();
							switch (chooseId) {
							case 0:
								Intent intent = new Intent();
								intent.setClass(context,(Class<?>)MsgSendPage.class);
								Bundle bundle = new Bundle();
								JSONArray addressJson = new JSONArray();
								JSONArray groupJson = new JSONArray();
								// The pair is ordered smaller id first, matching getInf's sort.
								// For example, self 9 and contact 4 give ["4","9"].
								if(ApplicationApp.selfId>listData.get(position).getId()){
									groupJson.put(""+listData.get(position).getId());
									groupJson.put(""+ApplicationApp.selfId);
								}else{
									groupJson.put(""+ApplicationApp.selfId);
									groupJson.put(""+listData.get(position).getId());
								}
								// The address array holds only the sender's own id.
								addressJson.put(""+ApplicationApp.selfId);
								bundle.putString("address", addressJson.toString());
								bundle.putString("name", listData.get(position).getLoginname());//目标用户名称
								bundle.putString("sendgroup", groupJson.toString());//发起人和目标用户组
								intent.putExtras(bundle);
								context.startActivity(intent);
								break;
							default:
								loadingDialog.dismiss();
								break;
							}
						}
					});
					listLayout.addView(choose);
					if(i<mItems.length-1){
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

		final ContactsListContent mContent = listData.get(position);
		// A letter header shows on the first row and whenever a row's letter differs from the
		// previous row's. For example, letters A, A, B show, hide, show.
		if (position == 0) {
			viewHolder.friendLetter.setVisibility(View.VISIBLE);
			viewHolder.friendLetter.setText(mContent.getLetter());
		} else {
			String lastCatalog = listData.get(position - 1).getLetter();
			if (mContent.getLetter().equals(lastCatalog)) {
				viewHolder.friendLetter.setVisibility(View.GONE);
			} else {
				viewHolder.friendLetter.setVisibility(View.VISIBLE);
				viewHolder.friendLetter.setText(mContent.getLetter());
			}
		}

		viewHolder.friendGroupName
				.setText(listData.get(position).getGroupname());
		viewHolder.friendName.setText(listData.get(position).getLoginname());
		viewHolder.friendRoleName.setText(listData.get(position).getRolename());
		if (listData.get(position).isOnline()) {
			viewHolder.contactonline.setImageResource(R.drawable.online);
		} else {
			viewHolder.contactonline.setImageResource(R.drawable.offline);
		}
		
		// The cached face file path is savePath + faceurl + "1". The same string serves as the
		// memory-cache key and the loader's save path.
		File facefile = new File(ApplicationApp.savePath + listData.get(position).getFaceurl() + "1");
		if(!facefile.exists()){
			// Clears the recycled row's previous face before the asynchronous load fills it in.
			viewHolder.friendImg.setImageBitmap(null);
			BitmapAsyncImageLoader asyncImageLoader = new BitmapAsyncImageLoader();
			// 开始图片读取,图片异步读取
			Bitmap face = asyncImageLoader.loadBitmap("http://" + ApplicationApp.ipAdd + listData.get(position).getFaceurl(),
					ApplicationApp.savePath + listData.get(position).getFaceurl() + "1",
					new BitmapAsyncImageLoader.BitmapImageCallback() {
				// 成功读取图片,进行展示
						@Override
						public void imageLoaded(final Bitmap imageBitmap,final String imageUrl,String TAG) {
			// 通过TAG定位到ImageView，并且将获得的图片展示处理
							
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(position);
							if (imageViewByTag != null && imageBitmap != null) {
								imageViewByTag.setImageBitmap(imageBitmap);
							}
						}
					}, "tag");
			// 如果缓存中存在,更新图片
			if (face != null) {
				viewHolder.friendImg.setImageBitmap(face);
			}
			
		}else{
			try {
				// Each file is decoded once and later binds reuse the cached bitmap.
				// OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
				if(memoryCache.get(ApplicationApp.savePath + listData.get(position).getFaceurl() + "1") == null){
					Bitmap b = BitmapFactory.decodeFile(facefile.getPath());
					memoryCache.put(ApplicationApp.savePath + listData.get(position).getFaceurl() + "1", b);
				}
				viewHolder.friendImg.setImageBitmap(memoryCache.get(ApplicationApp.savePath + listData.get(position).getFaceurl() + "1"));
			} catch (Exception e) {
				e.printStackTrace();
			}catch (OutOfMemoryError e){
				Log.e(TAG, "FriendAdapter face decode out of memory", e);
			}
		}
		
		
		return convertView;
	}

	@Override
	public int getSectionForPosition(int arg0) {
		// Every position reports section 0, and getSections returns null.
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		// A section value of 33 jumps to the first row.
		if (section == 33) {
			return 0;
		} else {
			// Compares each row letter's upper-cased first character with the section code and
			// returns one past the first match. For example, with letters "A", "B" and section
			// 'B', i=1 matches and 2 is returned. If nothing matches, the result is -1, and an
			// empty letter would make charAt(0) throw.
			for (int i = 0; i < getCount(); i++) {
				ContactsListContent mContent = listData.get(i);
				String l = mContent.getLetter();
				char firstChar = l.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i + 1;
				}
			}
		}
		return -1;
	}
}
