/*
 * Shows body-part groups of a symptom tree in an expandable list, picked by the "sex" value of
 * entries in DiagnoseMainFragmentActivity.bodydata, and swaps between the male and female groups
 * when the title image is clicked. Groups start with empty child lists. Opening one starts a
 * background thread that sends a gzip socket request, parses the reply into child JSON objects
 * held in tempchildlistdata, and posts a message to handler, which on the UI thread attaches them
 * to the group and expands it. lastClick keeps at most one group open, and a running getThread
 * blocks new loads. Clicking a child opens DiagnoseRequestActivity with its symptoms text and id.
 */
package com.elbefen.medicalcenter.diagnose;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.adapter.ExpandableTreeViewAdapter;
import com.elbefen.medicalcenter.content.DiagnoseExListContent;
import com.elbefen.medicalcenter.helper.CheckData;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.ElbefenSocket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnoseTextChooseFragment extends Fragment {

	/**
	 * handler switches on these codes: UPLOAD_DATA1 is sent after a successful load and
	 * UPLOAD_DATA2 after a failed one.
	 */
	public final int UPLOAD_DATA1 = 1;
	public final int UPLOAD_DATA2 = 2;
	public final int UPLOAD_DATA3 = 3;
	/**
	 * Replaced on every sex switch; handler compares replies against it by identity, so a reply
	 * made for an older list is discarded.
	 */
	List<DiagnoseExListContent> groupListData = null;
	ExpandableTreeViewAdapter adapter;
	private ProgressBar diagnosechooseprogressBar;
	ExpandableListView exlistview;
	private Thread getThread = null;
	/**
	 * Tells which sex is shown; the switch click flips it only after the new list is in place.
	 */
	private boolean isMale = true;
	private boolean isswitch = false;
	JSONObject maledata;
	JSONObject femaledata;
	/**
	 * Index of the expanded group, or -1 when no group is open.
	 */
	private int lastClick =-1;
	
	ImageView sexSwitchImg;
	
	Context context;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diagnose_text_choose, container, false);
	}
	
	public DiagnoseTextChooseFragment() {
	}
	
	/**
	 * The no-argument constructor leaves both fields null, and onViewCreated then takes them from
	 * the host activity.
	 */
	public DiagnoseTextChooseFragment(Context context, ImageView titlesex) {
		this.context = context;
		this.sexSwitchImg = titlesex;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		exlistview = (ExpandableListView) view.findViewById(R.id.exlistview);
		exlistview.setGroupIndicator(null);
		diagnosechooseprogressBar = (ProgressBar)view.findViewById(R.id.diagnosechooseprogressBar);
		if (context == null) {
			context = getActivity();
			sexSwitchImg = (ImageView)getActivity().findViewById(R.id.titlesex);
		}
		
        // The male list is shown first; the female data is filtered only on the first switch and
        // then reused.
        maledata =getsexData("男");
        adapter = new ExpandableTreeViewAdapter(context);
		groupListData = getListData(maledata);
		adapter.updateTreeNode(groupListData);
		exlistview.setAdapter(adapter);
		addListener();
	}
	
	/**
	 * 根据性别分类
	 * @param sex 标识
	 * @return JSONObject
	 */
	private JSONObject getsexData(String sex){
		// Entries that lack "sex", are not objects, or have a different sex are skipped, because
		// JSONException is swallowed.
		JSONObject sexdata = new JSONObject();
		JSONObject maindata = DiagnoseMainFragmentActivity.bodydata;
		Iterator<?> it = maindata.keys();
		while(it.hasNext()){
			String jsonid = it.next().toString();
			try {
				JSONObject tempObject = maindata.getJSONObject(jsonid);
				if(tempObject.getString("sex").equals(sex)){
					sexdata.put(jsonid, tempObject);
				}
			} catch (JSONException e) {}
		}
		return sexdata;
	}

	/**
	 * Builds one group per key with an empty child list, then orders them by "sort": the outer
	 * loop tries sort values 0 to size-1, and the inner loop adds matching groups in key order.
	 * For example, groups with sort 2, 0, 1 come out as 0, 1, 2. An exception stops parsing, but
	 * groups already read are kept.
	 */
	public List<DiagnoseExListContent> getListData(JSONObject data) {
		List<DiagnoseExListContent> listdata = new ArrayList<DiagnoseExListContent>();
		try {
			Iterator<?> it = data.keys();
			while(it.hasNext()){
				String jsonid = it.next().toString();
				JSONObject part = data.getJSONObject(jsonid);
				listdata.add(new DiagnoseExListContent(jsonid, part.getString("body"), 
						part.getInt("sort"), new ArrayList<JSONObject>()));
			}
		} catch (Exception e) {}
		//排序
		List<DiagnoseExListContent> sortdata = new ArrayList<DiagnoseExListContent>();
		for(int i=0; i<listdata.size(); i++){
			for(int j=0; j<listdata.size(); j++){
				if(listdata.get(j).getSort()==i){
					sortdata.add(listdata.get(j));
				}
			}
		}
		listdata.clear();
		return sortdata;
	}
	
	
	private void addListener(){
		sexSwitchImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					isswitch = true;
					if(isMale){
						sexSwitchImg.setImageResource(R.drawable.diagnose_woman);
						if(femaledata==null){
							femaledata = getsexData("女");
						}
						groupListData = getListData(femaledata);
						adapter.updateTreeNode(groupListData);
						// If a group was open and no load is running, the same index is reopened
						// in the new list. Its children are loaded if it is empty; otherwise it is
						// expanded. Passing true for sexswitch makes handler only record lastClick
						// instead of toggling.
						if(lastClick!=-1 && (getThread==null || !getThread.isAlive())){
							if(groupListData.get(lastClick).getListdata().size()==0){
								diagnosechooseprogressBar.setVisibility(View.VISIBLE);
								getDataFromId(lastClick, groupListData.get(lastClick).getId(),true);
							}else{
								exlistview.expandGroup(lastClick);
								adapter.notifyDataSetChanged();
							}
						}
					}else{
						sexSwitchImg.setImageResource(R.drawable.diagnose_man);
						if(maledata==null){
							maledata = getsexData("男");
						}
						groupListData = getListData(maledata);
						adapter.updateTreeNode(groupListData);
						if(lastClick!=-1 && (getThread==null || !getThread.isAlive())){
							if(groupListData.get(lastClick).getListdata().size()==0){
								diagnosechooseprogressBar.setVisibility(View.VISIBLE);
								getDataFromId(lastClick, groupListData.get(lastClick).getId(),true);
							}else{
								exlistview.expandGroup(lastClick);
								adapter.notifyDataSetChanged();
							}
						}
					}
					isMale = !isMale;
				}catch(Exception e){e.printStackTrace();}
			}
		});
		
		exlistview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            	try {
            		Intent intent = new Intent();
					intent.setClass(context, DiagnoseRequestActivity.class);
					// Children are read from the adapter's tree nodes; a missing key or index
					// shows a parse-error toast instead of opening the screen.
					intent.putExtra("title", adapter.getTreeNode().get(groupPosition)
							.getListdata().get(childPosition).getString("symptoms"));
					intent.putExtra("id", adapter.getTreeNode().get(groupPosition)
							.getListdata().get(childPosition).getString("id"));
					startActivity(intent);
            	}catch(Exception e){
            		Toast.makeText(context, "数据解析出错!", Toast.LENGTH_SHORT).show();
            	}
                return false;
            }
        });
        
		exlistview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// While a load thread is alive, returning false leaves the click to the list's
				// default expand/collapse handling.
				if(getThread!=null&&getThread.isAlive()){
					return false;
				}
				// For an empty group the load is started, and the expansion happens later in
				// handler once the reply arrives.
				if(groupListData.get(groupPosition).getListdata().size()==0){
					
					diagnosechooseprogressBar.setVisibility(View.VISIBLE);
					getDataFromId(groupPosition, groupListData.get(groupPosition).getId(),false);
					return false;
				}
				
				// Keeps one group open: tapping the open group closes it and resets lastClick, and
				// tapping another closes the previous one first. Returning true consumes the
				// click, so the list's own toggle does not undo this.
				if(lastClick==-1){
					exlistview.expandGroup(groupPosition);
				}else{
					if(lastClick==groupPosition){
						exlistview.collapseGroup(groupPosition);
						lastClick=-1;
						return true;
					}
					exlistview.collapseGroup(lastClick);
					exlistview.expandGroup(groupPosition);
				}
				lastClick=groupPosition;
				return true;
			}
		});
	}
	
	public void getDataFromId(final int groupPosition,final String clickid, final boolean sexswitch) {
		// Captures the list as it is at request time, so handler can tell whether a sex switch
		// replaced it while the thread ran.
		final List<DiagnoseExListContent> targetList = groupListData;
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					JSONArray request = new JSONArray();
					request.put("guide_project");
					request.put("symptoms");
					request.put(clickid);
					// Sends a three-string JSON array with a "regzip " prefix. The reply bytes are
					// gunzipped and then checked by CheckData.CheckStrReturn.
					byte[] resultbyte = ElbefenSocket.GZIPReadLineSocket(ApplicationApp.ipAdd, ApplicationApp.port, null, "regzip "+request.toString(), 30000);
					if(resultbyte!=null){
	                    String result = DataDispose.decompressionByteToStringGZIP(resultbyte);
	                    String data = CheckData.CheckStrReturn(result,context);
	                    if(data!=null&&data.length()>0){
	                    	// The first character of the checked data is dropped before it is
	                    	// parsed as a JSON object.
	                    	disposeSymptomsData(new JSONObject(data.substring(1)));
	                    	Message message = new Message();
	        				message.what = UPLOAD_DATA1;
	        				Bundle b = new Bundle();
	        				b.putInt("position",  groupPosition);
	        				b.putBoolean("sexswitch",  sexswitch);
	        				message.setData(b);
	        				message.obj = targetList;
	        				handler.sendMessage(message);
	        				// Returning here skips the failure message; null bytes, empty data or
	        				// any exception fall through to UPLOAD_DATA2.
	        				return;
	                    }
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
				handler.sendEmptyMessage(UPLOAD_DATA2);
			}
		});
		getThread.start();
	}
	
	private List<JSONObject> tempchildlistdata = null;
	public List<JSONObject> disposeSymptomsData(JSONObject data){
		// The children are kept in this field instead of travelling in the message, so handler
		// reads whatever the latest load stored here. A value that is not an object stops parsing,
		// and only the entries read before it are kept.
		tempchildlistdata = new ArrayList<JSONObject>();
		try {
			Iterator<?> it = data.keys();
			while(it.hasNext()){
				String jsonid = it.next().toString();
				JSONObject sdata = data.getJSONObject(jsonid);
				tempchildlistdata.add(sdata);
			}
		} catch (Exception e) {e.printStackTrace();}
		return tempchildlistdata;
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				// A reply for a replaced list only hides the progress bar.
				if(msg.obj!=groupListData){
					diagnosechooseprogressBar.setVisibility(View.GONE);
					break;
				}
				try{
					int position = msg.getData().getInt("position");
					boolean sexs = msg.getData().getBoolean("sexswitch");
					groupListData.get(position).setListdata(tempchildlistdata);
					exlistview.expandGroup(position);
					adapter.notifyDataSetChanged();
					// A load started by a group click finishes the same toggle as the group
					// listener, based on lastClick.
					if(!sexs){
						if(lastClick==position){
							exlistview.collapseGroup(position);
							lastClick=-1;
						}else{
							exlistview.collapseGroup(lastClick);
							exlistview.expandGroup(position);
							lastClick=position;
						}
					}else{
						// A load started by a sex switch keeps the group open and only records it
						// as the open one.
						lastClick=position;
					}
				}catch(Exception e){e.printStackTrace();}
				diagnosechooseprogressBar.setVisibility(View.GONE);
				break;
			// Any failed load hides the progress bar and shows a network-error toast.
			case UPLOAD_DATA2:
				diagnosechooseprogressBar.setVisibility(View.GONE);
				Toast.makeText(context, "网络连接异常", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
