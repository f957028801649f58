/*
 * Feeds an ExpandableListView from a list of DiagnoseExListContent groups. Each group's getText()
 * is its label, and the elements of its getListdata() are its children, shown by their "symptoms"
 * value. Group rows are inflated from a layout, with an icon chosen by the label's suffix and an
 * up or down arrow for the expanded state. Child rows are plain TextViews built in code, and group
 * and child ids are their positions.
 */
package com.elbefen.medicalcenter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.content.DiagnoseExListContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * 自定义TreeView Adapter
 * 
 *
 */
public class ExpandableTreeViewAdapter extends BaseExpandableListAdapter {

	List<DiagnoseExListContent> grouplistdata = new ArrayList<DiagnoseExListContent>();

	Context context;

	public ExpandableTreeViewAdapter(Context context) {
		this.context = context;
	}

	// 获取树节点
	public List<DiagnoseExListContent> getTreeNode() {
		return grouplistdata;
	}

	// 更新树节点
	public void updateTreeNode(List<DiagnoseExListContent> grouplistdata) {
		// Keeps the caller's list itself, not a copy, so later changes to that list and
		// removeAll's clear act on the same object.
		this.grouplistdata = grouplistdata;
		notifyDataSetChanged();
	}

	public void removeAll() {
		grouplistdata.clear();
		notifyDataSetChanged();
	}

	public Object getChild(int groupPosition, int childPosition) {
		String string = "";
		try {
			// A JSONException while reading symptoms yields an empty string instead of failing the
			// row.
			string = grouplistdata.get(groupPosition)
					.getListdata().get(childPosition).getString("symptoms");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return string;
	}

	public int getChildrenCount(int groupPosition) {
		return grouplistdata.get(groupPosition).getListdata().size();
	}

	public TextView getChildTextView(Context context) {
		// Layout parameters for the ExpandableListView
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView textView = new TextView(context);
		// Padding is in pixels: 100 on the left and 30 on the other sides.
		textView.setPadding(100, 30, 30, 30);
		textView.setTextColor(Color.parseColor("#454648"));
		textView.setBackgroundResource(R.drawable.choose_listitem);
		textView.setLayoutParams(lp);
		// Center the text vertically
		textView.setGravity(Gravity.CENTER_VERTICAL);
		return textView;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public int getGroupCount() {
		return grouplistdata.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// A new TextView is built on every call, and convertView is not reused.
		TextView textView = getChildTextView(context);
		textView.setText(getChild(groupPosition, childPosition).toString());
		return textView;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.diagnose_textchoose_mitem, null);
		TextView textView = (TextView) view.findViewById(R.id.contactname);
		ImageView imgview = (ImageView) view.findViewById(R.id.contactimg);
		ImageView dirimgview = (ImageView) view.findViewById(R.id.direction);
		// The same label text chooses the icon and fills the row's text.
		imgview.setImageResource(getImgId(getGroup(groupPosition).toString()));
		// The arrow points up while the group is expanded and down while it is collapsed.
		if (isExpanded) {
			dirimgview.setImageResource(R.drawable.diagnose_up);
		} else {
			dirimgview.setImageResource(R.drawable.diagnose_down);
		}
		textView.setText(getGroup(groupPosition).toString());
		return view;
	}

	public Object getGroup(int groupPosition) {
		return grouplistdata.get(groupPosition).getText();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * 获取图片
	 * 
	 * @param type
	 * @return
	 */
	public int getImgId(String type) {
		int image = R.drawable.diagnose0;
		// Suffixes are tested in order, and the first match wins. A label matching none falls back
		// to diagnose0, the same icon as 头部. For example, a label ending in 上肢 gets diagnose10.
		if (type.endsWith("头部")) {
			image = R.drawable.diagnose0;
		} else if (type.endsWith("颈部")) {
			image = R.drawable.diagnose1;
		} else if (type.endsWith("胸部")) {
			image = R.drawable.diagnose2;
		} else if (type.endsWith("腹部")) {
			image = R.drawable.diagnose3;
		} else if (type.endsWith("四肢")) {
			image = R.drawable.diagnose4;
		} else if (type.endsWith("皮肤")) {
			image = R.drawable.diagnose5;
		} else if (type.endsWith("生殖器")) {
			image = R.drawable.diagnose6;
		} else if (type.endsWith("排泄部")) {
			image = R.drawable.diagnose7;
		} else if (type.endsWith("背部")) {
			image = R.drawable.diagnose8;
		} else if (type.endsWith("耳眼口鼻")) {
			image = R.drawable.diagnose9;
		} else if (type.endsWith("上肢")) {
			image = R.drawable.diagnose10;
		} else if (type.endsWith("下肢")) {
			image = R.drawable.diagnose11;
		} else if (type.endsWith("其他")) {
			image = R.drawable.diagnose12;
		}
		return image;
	}
}
