/*
 * Binds a list of contact records to ListView rows, showing a letter header at the start of each
 * letter group plus each contact's group, login name, role and avatar. Avatars come from a
 * per-adapter memory cache keyed by image URL, else from a file in the app's image cache folder,
 * else from an asynchronous load. The async callback finds the row's ImageView by the position tag
 * set in getView, so it only updates a row still tagged with that position. getPositionForSection
 * scans the same list by first letter to map a letter to a row.
 */
package com.elbefen.medicalcenter.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.content.ContactsListContent;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BitmapAsyncImageLoader;
import com.elbefen.mynciclib.lib.SmartMemoryCache;

import java.io.File;
import java.util.List;

/**
 * 联系人适配器
 */
public class ContactAdapter extends BaseAdapter implements SectionIndexer {
	public List<ContactsListContent> listData = null;

	private Context context;
	private SmartMemoryCache memoryCache = null;
	private ListView listView;

	public ContactAdapter(Context context, List<ContactsListContent> listData,
			ListView listView) {
		this.context = context;
		this.listData = listData;
		this.listView = listView;
		memoryCache = new SmartMemoryCache();
	}

	/**
	 * 获得adapter数据源
	 */
	public List<ContactsListContent> getList() {
		return listData;
	}

	/**
	 * 设置更新数据源
	 * 
	 * @param list
	 */
	public void setList(List<ContactsListContent> list) {
		// Replaces the reference only; no notifyDataSetChanged call is made here, so the list view
		// refreshes only if something calls it.
		this.listData = list;
	}

	/**
	 * 得到数据的数量
	 */
	@Override
	public int getCount() {
		return this.listData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder viewHolder;
		// 同convertview的去重复机制
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.contactitem, null);
			viewHolder.contactImg = (ImageView) convertView
					.findViewById(R.id.contactimg);
			viewHolder.contactGroupName = (TextView) convertView
					.findViewById(R.id.contactgroupname);
			viewHolder.contactName = (TextView) convertView
					.findViewById(R.id.contactname);
			viewHolder.contactRoleName = (TextView) convertView
					.findViewById(R.id.contactrolename);
			viewHolder.contactLetter = (TextView) convertView
					.findViewById(R.id.catalog);
			viewHolder.contactonline = (ImageView) convertView
					.findViewById(R.id.onlineimg);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The position tag lets the async callback below find this ImageView with findViewWithTag;
		// a recycled view gets a new tag, so an old callback no longer matches it.
		viewHolder.contactImg.setTag(Integer.valueOf(position));

		ContactsListContent mContent = this.listData.get(position);
		// A header shows on row 0 and on each row whose letter differs from the previous row's,
		// e.g. letters A, A, B show headers on rows 0 and 2 only.
		if (position == 0) {
			viewHolder.contactLetter.setVisibility(View.VISIBLE);
			viewHolder.contactLetter.setText(mContent.getLetter());
		} else {
			String lastCatalog = this.listData.get(position - 1).getLetter();
			if (mContent.getLetter().equals(lastCatalog)) {
				viewHolder.contactLetter.setVisibility(View.GONE);
			} else {
				viewHolder.contactLetter.setVisibility(View.VISIBLE);
				viewHolder.contactLetter.setText(mContent.getLetter());

			}
		}
		viewHolder.contactGroupName.setText(this.listData.get(position)
				.getGroupname());
		viewHolder.contactName
				.setText(this.listData.get(position).getLoginname());
		viewHolder.contactRoleName.setText(this.listData.get(position)
				.getRolename());
		// The default face is set first so a recycled row does not keep another contact's avatar
		// while its own loads.
		viewHolder.contactImg.setImageResource(R.drawable.contact_face);

		// 设置头像

		String path = this.listData.get(position).getFaceurl();
		String urlpath = "http://" + ApplicationApp.ipAdd + path;
		// The cache file name is the MD5 of the full URL followed by "1", so the same URL always
		// maps to the same file.
		String savePath = ApplicationApp.savePath + "/img/imgcache/"
				+ DataDispose.getMD5(urlpath) + "1";
		// Rows with a null or empty face path keep the default image.
		if (path != null && path.length() > 0) {
			if (memoryCache.get(urlpath) != null) {
				viewHolder.contactImg.setImageBitmap(memoryCache.get(urlpath));
			} else {
				File facefile = new File(savePath);
				// No cached file yet, so the bitmap is loaded asynchronously into savePath and
				// applied to whichever view still carries this position's tag.
				if (!facefile.exists()) {

					// 异步解析头像
					BitmapAsyncImageLoader asyncImageLoader = new BitmapAsyncImageLoader();

					asyncImageLoader.loadBitmap(urlpath, savePath,
							new BitmapAsyncImageLoader.BitmapImageCallback() {

						@Override
						public void imageLoaded(Bitmap imageBitmap,
								String imageUrl, String TAG) {
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(position);
							if (imageViewByTag != null && imageBitmap != null) {
								imageViewByTag.setImageBitmap(imageBitmap);
							}
						}
					}, "tag");
				} else {
					try {

						if (memoryCache.get(savePath) == null) {

							// 根据位图的数据生成位图
							Bitmap bitmap = BitmapFactory.decodeFile(facefile.getPath());

							// A file that fails to decode is deleted, so a later getView for this
							// row takes the asynchronous-load branch again.
							if (bitmap == null) {
								File f = new File(savePath);
								f.delete();
							} else {
								viewHolder.contactImg.setImageBitmap(bitmap);
								memoryCache.put(urlpath, bitmap);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {

					}
				}
			}
		}

		return convertView;
	}

	/**
	 * Holds the row's child views, stored as the row view's tag, so a recycled row skips the
	 * findViewById calls.
	 */
	class ViewHolder {
		TextView contactLetter;
		ImageView contactImg;
		ImageView contactonline;
		TextView contactName;
		TextView contactGroupName;
		TextView contactRoleName;
	}

	@Override
	public int getSectionForPosition(int position) {

		return 0;
	}

	@Override
	public Object[] getSections() {

		return null;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {

		// The '!' section maps to the top of the list.
		if (sectionIndex == '!') {
			return 0;
		} else {
			for (int i = 0; i < getCount(); i++) {
				ContactsListContent mContent = this.listData.get(i);
				String l = mContent.getLetter();
				// Compares the uppercased first character of each row's letter with sectionIndex
				// as a char code, e.g. 'B' (66) matching row 5 returns 6.
				char firstChar = l.toUpperCase().charAt(0);
				if (firstChar == sectionIndex) {
					return i + 1;
				}
			}
		}
		// -1 means no row starts with that letter.
		return -1;
	}

}
