/*
 * Shows a list in which each row holds up to three app tiles (icon plus name) from a
 * ThreeMamsContent entry, with a header and divider shown only on the first row. getView reuses
 * row views through ViewHolder and passes each non-null MamsContent to disposeData, which reads
 * name, iconurl and iconhash from the entry's JSON. Cached icon files are decoded once into the
 * MemoryCache. Missing icons are fetched one at a time through BitmapAsyncImageLoader, whose
 * callback posts to the handler to redraw the list. Tapping a tile hands its JSON to
 * MainActivity.click_JSONObject.
 */
package com.elbefen.medicalcenter.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.activity.MainActivity;
import com.elbefen.medicalcenter.content.MamsContent;
import com.elbefen.medicalcenter.content.MemoryCache;
import com.elbefen.medicalcenter.content.ThreeMamsContent;
import com.elbefen.medicalcenter.helper.BitmapAsyncImageLoader;
import com.elbefen.mynciclib.lib.RoundCornerImageView;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class applicationListViewAdapter extends BaseAdapter {
	
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	/**
	 * True while one icon download is in flight; disposeData starts no other download until the
	 * callback clears it, and other tiles show the loading drawable meanwhile.
	 */
	private boolean isLoadImag = false;
	/**
	 * Counts failed downloads; once it reaches 3, no further downloads are started and missing
	 * icons keep the loading drawable.
	 */
	private int errorcount = 0;
	private Context context = null;
	private List<ThreeMamsContent> listData = null;
	/**
	 * Decoded icon bitmaps keyed by the full icon file path, so scrolling back to a row does not
	 * decode the file again.
	 */
	private MemoryCache imgCacheList = null;

	public applicationListViewAdapter(Context con, List<ThreeMamsContent> datacon) {
		context = con;
		listData = datacon;
		imgCacheList = new MemoryCache();
	}

	public List<ThreeMamsContent> getListData() {
		return listData;
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView listtext;
		RelativeLayout itemlayout1;
		RoundCornerImageView mamsItemImage1;
		TextView mamsItemText1;
		RelativeLayout itemlayout2;
		RoundCornerImageView mamsItemImage2;
		TextView mamsItemText2;
		RelativeLayout itemlayout3;
		RoundCornerImageView mamsItemImage3;
		TextView mamsItemText3;
		ImageView line1, line2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.mamsmainitem, null);
				holder.listtext = (TextView) convertView.findViewById(R.id.listtext);
				
				holder.itemlayout1 = (RelativeLayout) convertView.findViewById(R.id.itemlayout1);
				holder.mamsItemImage1 = (RoundCornerImageView) convertView.findViewById(R.id.mamsItemImage1);
				holder.mamsItemText1 = (TextView) convertView.findViewById(R.id.mamsItemText1);
								
				holder.itemlayout2 = (RelativeLayout) convertView.findViewById(R.id.itemlayout2);
				holder.mamsItemImage2 = (RoundCornerImageView) convertView.findViewById(R.id.mamsItemImage2);
				holder.mamsItemText2 = (TextView) convertView.findViewById(R.id.mamsItemText2);
				
				holder.itemlayout3 = (RelativeLayout) convertView.findViewById(R.id.itemlayout3);
				holder.mamsItemImage3 = (RoundCornerImageView) convertView.findViewById(R.id.mamsItemImage3);
				holder.mamsItemText3 = (TextView) convertView.findViewById(R.id.mamsItemText3);
				
				holder.line1 = (ImageView) convertView.findViewById(R.id.fline1);
				holder.line2 = (ImageView) convertView.findViewById(R.id.fline2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Only the first row shows the list header text and the first divider; recycled views
			// may come from any position, so both states are set explicitly.
			if(position!=0){
				holder.listtext.setVisibility(View.GONE);
				holder.line1.setVisibility(View.GONE);
			} else {
				holder.listtext.setVisibility(View.VISIBLE);
				holder.line1.setVisibility(View.VISIBLE);
			}
			
			if ((null != listData.get(position).getCon1())) {
				disposeData(holder.itemlayout1,holder.mamsItemImage1,holder.mamsItemText1,listData.get(position).getCon1());
			}
			
			if ((null != listData.get(position).getCon2())) {
				disposeData(holder.itemlayout2,holder.mamsItemImage2,holder.mamsItemText2,listData.get(position).getCon2());
			}else{
				holder.itemlayout2.setVisibility(View.INVISIBLE);
			}
		
			if ((null != listData.get(position).getCon3())) {
				disposeData(holder.itemlayout3,holder.mamsItemImage3,holder.mamsItemText3,listData.get(position).getCon3());
			}else{
				holder.itemlayout3.setVisibility(View.INVISIBLE);
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Shows one tile: makes the slot visible, sets its name, then shows the cached icon or starts
	 * a download, and binds the click action.
	 */
	private void disposeData(RelativeLayout itemlayout,final RoundCornerImageView image,TextView textview,final MamsContent con) {
		itemlayout.setVisibility(View.VISIBLE);
		String imghash = "";
		try {
			imghash = con.getDatacon().getString("iconhash");
		} catch (JSONException e1) {
			imghash = "";
			e1.printStackTrace();
		}
		File facefile = null;
		String imgPath = "";
		try {
			// The local file name is savePath + iconurl + iconhash + "1"; for iconurl "a/b.png"
			// and iconhash "x9" it is savePath + "a/b.pngx91". A new iconhash therefore gives a
			// new file name.
			imgPath = ApplicationApp.savePath + con.getDatacon().getString("iconurl") + imghash + "1";
			textview.setText(con.getDatacon().getString("name"));
			facefile = new File(imgPath);
			// An empty file left behind is removed, so the exists() check below treats it as
			// missing and downloads it again.
			if (facefile.length() == 0) {
				facefile.delete();
				facefile = new File(imgPath);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (null != facefile) {
			if (!facefile.exists()) {
				if (!isLoadImag && errorcount < 3) {
					isLoadImag = true;
					BitmapAsyncImageLoader asyncImageLoader = new BitmapAsyncImageLoader();
					try {
						asyncImageLoader.loadDrawable(con.getDatacon().getString("iconurl"), new BitmapAsyncImageLoader.BitmapImageCallback() {
							public void imageLoaded(Drawable imageDrawable, String imageUrl, boolean loadsuccess) {
								try {
									if (!loadsuccess) {
										errorcount++;
									}
									// Posts to the handler so notifyDataSetChanged runs on the
									// handler's looper thread; the redraw calls disposeData again,
									// which then checks the file anew.
									handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
									isLoadImag = false;
								} catch (Exception e) {
									isLoadImag = false;
									e.printStackTrace();
								}
							}
						}, con.getDatacon().getString("iconurl"), imghash);
					} catch (JSONException e) {
						e.printStackTrace();
						isLoadImag = false;
					}
				} else {
					image.setImageResource(R.drawable.loading);
				}
			} else {
				try {
					if (facefile.exists()) {
						// Decodes only on a cache miss; the same path then serves every later
						// bind.
						if (null == imgCacheList.get(imgPath)) {
							Bitmap bitmap = BitmapFactory.decodeFile(facefile.getPath());
							imgCacheList.put(imgPath, bitmap);
						}
						image.setImageBitmap(imgCacheList.get(imgPath));
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				} catch (OutOfMemoryError e3) {
					e3.printStackTrace();
				}
			}
		}
		itemlayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					JSONObject jo = con.getDatacon();
					try {
						// Entries whose local_input is "alert" are opened with
						// MainActivity.context instead of this adapter's context. If local_input
						// is absent, getString throws and the click does nothing.
						if (jo.getString("local_input").equals("alert") && MainActivity.context != null) {
							MainActivity.click_JSONObject(MainActivity.context,jo, jo.getString("name"));
							return;
						}
					} catch (Exception e) {
						return;
					}

					try {
						MainActivity.click_JSONObject(context, jo, jo.getString("name"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Message 1 redraws the whole list after an icon download finishes.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				applicationListViewAdapter.this.notifyDataSetChanged();
				break;
			}
		}
	};
	
}
