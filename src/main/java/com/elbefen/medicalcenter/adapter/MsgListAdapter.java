/*
 * Binds a list of MsgListContent items to message rows inflated from msg_list_items, reusing row
 * views through a ViewHolder kept in each row's tag. Each row shows a name, the last message, a
 * date-only timestamp, a type label mapped from an integer code, an unread badge and a bracketed
 * count. Each text field and the badge's visibility are set on every bind, so a recycled row
 * carries none of these over from the item it showed before.
 */
package com.elbefen.medicalcenter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.content.MsgListContent;
import com.elbefen.mynciclib.lib.RoundCornerImageView;
import com.elbefen.mynciclib.lib.SmartMemoryCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MsgListAdapter extends BaseAdapter {
		
	private String TAG="medicalcenter";
	
	/**上下文**/
	private Context context;
	/**格式化时间**/
	private SimpleDateFormat formatter = null; 
	/**数据源**/
	public List<MsgListContent> listData = null;

	/**
	 * 内存缓存
	 */
	private SmartMemoryCache memoryCache =  null;

	public ListView listView = null;
	
	/**
	 * 构造函数
	 * 
	 * @param context  ListView关联的上下文
	 * @param listData 数据源
	 */
	public MsgListAdapter(Context context, List<MsgListContent> listData, 
			ListView listView) {
		this.context	= context;
		this.listData	= listData;
		this.listView	= listView;
		
		// Times are formatted in Asia/Shanghai with a fixed pattern whose first ten characters are
		// the yyyy-MM-dd date.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		
		memoryCache = new SmartMemoryCache();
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
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		//如果缓存为空则创建新的并赋值,不为空则直接赋值
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.msg_list_items,null);
			viewHolder.msgName		= (TextView) convertView.findViewById(R.id.msg_name);
			viewHolder.msgcontent	= (TextView) convertView.findViewById(R.id.msg_content);
			viewHolder.msgTime		= (TextView) convertView.findViewById(R.id.msg_date);
			viewHolder.msgType		= (TextView) convertView.findViewById(R.id.msg_type);
			viewHolder.msgCount		= (TextView) convertView.findViewById(R.id.msg_count);
			viewHolder.msgFace 		= (RoundCornerImageView) convertView.findViewById(R.id.msg_face);
			viewHolder.unreadtv	 	= (TextView) convertView.findViewById(R.id.unreadtv);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// The face view is tagged with the row position it now shows.
		viewHolder.msgFace.setTag(position);
		viewHolder.msgName.setText(listData.get(position).getName());
		viewHolder.msgcontent.setText(listData.get(position).getLastmessage());
		try {
			// A time of 0, or any error while formatting, leaves the date blank. Otherwise the
			// millisecond value is formatted and cut to its first ten characters, which are the
			// date.
			if (listData.get(position).getTime() == 0) {
				viewHolder.msgTime.setText("");
			}else{
				Date curDate = new Date(listData.get(position).getTime());
				viewHolder.msgTime.setText(formatter.format(curDate).substring(0, 10));
			}
		} catch (Exception e) {
			viewHolder.msgTime.setText("");
		}
		// Cleared first so that codes outside 0 to 5 show nothing rather than a recycled row's old
		// label. Codes 1, 4 and 5 all read 发件.
		viewHolder.msgType.setText("");
		if (listData.get(position).getType() == 0) {
			viewHolder.msgType.setText("收件");
		}else if(listData.get(position).getType() == 1){
			viewHolder.msgType.setText("发件");
		}else if(listData.get(position).getType() == 2){
			viewHolder.msgType.setText("草稿");
		}else if(listData.get(position).getType() == 3){
			viewHolder.msgType.setText("正在发送中...");
		}else if(listData.get(position).getType() == 4 || listData.get(position).getType() == 5){
			viewHolder.msgType.setText("发件");
		}
		// The else branch hides the badge, so a recycled row that had unread messages does not
		// keep showing it.
		if (listData.get(position).getUnread()>0) {
			viewHolder.unreadtv.setText(listData.get(position).getUnread()+"");
			viewHolder.unreadtv.setVisibility(View.VISIBLE);
		}else{
			viewHolder.unreadtv.setVisibility(View.GONE);
		}
		// The count is wrapped in parentheses, so a count of 3 shows as (3).
		viewHolder.msgCount.setText("("+listData.get(position).getCount()+")");
		return convertView;
	}
	
	/**
	 * 布局对象
	 */
	class ViewHolder {
		TextView msgTime;
		TextView msgcontent;
		TextView msgName;
		TextView msgType;
		TextView msgCount;
		TextView unreadtv;
		RoundCornerImageView msgFace;
	}
	


}
