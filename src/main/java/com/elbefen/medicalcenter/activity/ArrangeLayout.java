/*
 * Builds a grid dashboard from a JSON description. The screen width is split into "width" columns,
 * and each entry of "datas" becomes an InnerLayoutView sized and placed in those grid units; the
 * layout's own height is the lowest panel bottom. init computes the cell size, creates the panels
 * and records each entry in viewArray in child order, so onLayout can recompute each child's
 * rectangle from its entry by index. Selection and unread-count changes are forwarded to every
 * panel. An optional background image is read from a cache file or downloaded on a worker thread,
 * then applied through the handler.
 */
package com.elbefen.medicalcenter.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArrangeLayout extends LinearLayout{
	
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	/**
	 * Pixel size of one grid cell; perHeight is perWidth scaled by the "height" ratio, and
	 * interval is the gap between panels, perWidth scaled by "margin".
	 */
	private int perWidth = 0;
	private int perHeight = 0;
	private int interval = 0;
	
	private int viewWidth = 0;
	/**
	 * Largest panel bottom edge in pixels, (y + h) * perHeight over all entries; used as the
	 * measured height.
	 */
	public int viewHeight = 0;

	private String bgImgUrl = "";
	private String bgimgsavePath = "";
	
	private Context context = null;
	private JSONObject mainData = null;
	private JSONArray mainArray = null;
	
	/**
	 * Holds the entries in the same order as the children, so index i in onLayout matches
	 * getChildAt(i).
	 */
	private List<JSONArray> viewArray = null;
	
	private List<InnerLayoutView> innerviewArray = null;
	
	/**
	 * Stays -1 when the description has no "default" key.
	 */
	public int defaultchoosePage = -1;
	public int currentChoosePage = -1;
	
	/**
	 * Created on the thread that constructs the view, so message 1 from the download thread sets
	 * the background on that thread; the cached file is decoded only if it exists and is
	 * non-empty.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			 switch (msg.what)
			 {  
                 case 1: 
                	try {
                		File f = new File(bgimgsavePath);
						if(f.exists() && f.length() > 0){
							setBackgroundDrawable(BitmapDispose.bitmapToDrawable(BitmapDispose.getBitmapfrom_File(f)));
						}
					} catch (Exception e) {}
 					break;  
            }
		}
	  	
	};
	
	public ArrangeLayout(Context context, JSONObject maindata) {
		super(context);
		
		this.mainData = maindata;
		
		init(context);
	}

	public void init(Context context)
	{
		this.context = context;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int panelHeight;
		int panelWidth;
		
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;	
		
		try {
			// Integer division: 1080 px across 4 columns gives perWidth 270; margin 0.05 then
			// gives interval 13, and height 1.0 gives perHeight 270.
			perWidth = screenWidth / (mainData.getInt("width"));
			viewWidth = screenWidth;
			interval = (int)(perWidth * mainData.getDouble("margin"));
			perHeight = (int)(perWidth * mainData.getDouble("height"));
			
			mainArray = mainData.getJSONArray("datas");
			
			try {
				// Optional key; if it is missing, both selections stay at -1.
				defaultchoosePage = mainData.getInt("default");
				currentChoosePage = defaultchoosePage;
			} catch (Exception e) {}
			   
			viewArray = new ArrayList<JSONArray>();
			innerviewArray = new ArrayList<InnerLayoutView>();
			
			// Starts at -1 so the first navbar entry gets 0; every other entry is given the index
			// of the last navbar before it, or -1 if none came before.
			int curnavbar = -1;
			
			for(int i = 0; i < mainArray.length(); i++)
			{
				
				try {
					// Entries are read as [type, x, y, w, h, hex colour], with positions and sizes
					// in grid cells; a malformed entry throws and is skipped before it is added.
					JSONArray dataContent = mainArray.getJSONArray(i);
					panelWidth = (int)(perWidth * dataContent.getDouble(1) + perWidth * dataContent.getDouble(3));
					// Ordinary panels are inset by interval: the width is w * perWidth minus two
					// gaps in column 0 and one gap elsewhere, and the height is h * perHeight
					// minus one gap. With the numbers above, [tile,0,0,2,1] is 540 - 26 = 514 wide
					// and 270 - 13 = 257 high. The four listed types keep their whole cell area.
					if((!dataContent.getString(0).equals("background")) &&
				    (!dataContent.getString(0).equals("navbar")) &&
				    (!dataContent.getString(0).equals("image_group")) &&
				    (!dataContent.getString(0).equals("banner")))
					{
						 if(dataContent.getDouble(1) == 0){
							 panelWidth = panelWidth - (int)(dataContent.getDouble(1) * perWidth + interval * 2);
						 }else{
							 panelWidth = panelWidth - (int)(dataContent.getDouble(1) * perWidth + interval);
						 }
						 
						 panelHeight = (int)(dataContent.getDouble(2) * perHeight + perHeight * dataContent.getDouble(4)) - (int)(dataContent.getDouble(2) * perHeight + interval);
					}else{
						panelWidth = panelWidth - (int)(dataContent.getDouble(1) * perWidth);
						panelHeight = (int)(dataContent.getDouble(2) * perHeight + perHeight * dataContent.getDouble(4)) - (int)(dataContent.getDouble(2) * perHeight);
					}
					
					if(dataContent.getString(0).equals("navbar")) curnavbar++;
					
					InnerLayoutView view = new InnerLayoutView(context, dataContent, perWidth, panelWidth, panelHeight, curnavbar, this);                                                                                                                                    
					// parseColor throws on an invalid code, which skips the entry before it
					// becomes a child.
					view.setBackgroundColor(Color.parseColor("#" + dataContent.getString(5)));
					view.setTag(i);
					LayoutParams tpars = new LayoutParams(panelWidth, panelHeight);
				    view.setLayoutParams(tpars);
					
					addView(view);
					innerviewArray.add(view);
					
					if(viewHeight < (dataContent.getDouble(2) * perHeight + perHeight * dataContent.getDouble(4)))
						viewHeight = (int)(dataContent.getDouble(2) * perHeight + perHeight * dataContent.getDouble(4));
					
					viewArray.add(dataContent);
				} catch (Exception e) {}
			}
			
			// The height covers the deepest panel; the width follows the parent.
			LayoutParams tpar = new LayoutParams(LayoutParams.FILL_PARENT, viewHeight);
			this.setLayoutParams(tpar);
			
			bgImgUrl = mainData.getString("background");
			// Only strings longer than nine characters start a load.
			if(bgImgUrl.length() > 9) getImageFromUrl(bgImgUrl);
			
		} catch (Exception e) {}
	}
	
	/**
	 * Reapplies defaultchoosePage to every panel without changing currentChoosePage.
	 */
	public void setChoosePage()
	{
		for(int i = 0; i < innerviewArray.size(); i++)
		{
			innerviewArray.get(i).setNavBarChooseBG(defaultchoosePage);
		}
	}
	
	public void setUnreadCount(int newcount, String navBarIndex)
	{
		for(int i = 0; i < innerviewArray.size(); i++)
		{
			innerviewArray.get(i).setUnreadText(newcount, navBarIndex);
		}
	}	
	
	/**
	 * Records the new selection and lets each panel update its navbar highlight for it.
	 */
	public void setChooseBG(int index)
	{
		currentChoosePage = index;
		for(int i = 0; i < innerviewArray.size(); i++)
		{
			innerviewArray.get(i).setNavBarChooseBG(index);
		}
	}
	
	public void setViewPagerChooseBG(int index)
	{
		currentChoosePage = index;
		for(int i = 0; i < innerviewArray.size(); i++)
		{
			innerviewArray.get(i).setNavBarChooseBG(index);
		}
	}
	
	private void getImageFromUrl(final String urlPath){
		// The cache file name is the MD5 of the URL plus a suffix, so the same URL reuses the same
		// file; an existing non-empty file skips the network.
		bgimgsavePath = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getMD5(urlPath) + "1";
		File file = new File(bgimgsavePath);
		if(file.exists() && file.length() != 0){
			handler.sendEmptyMessage(1);
		}
		else{
			 new Thread(new Runnable(){
				 public void run() {
					// retry the download once if the first attempt fails
					if(!DataDispose.savetHttpFile(urlPath, bgimgsavePath)){
						// If both attempts fail, no message is sent and the background stays
						// unchanged.
						if(DataDispose.savetHttpFile(urlPath, bgimgsavePath))
							handler.sendEmptyMessage(1);
					}
					else{
						handler.sendEmptyMessage(1);
					}
		         }
		     }).start();
			
		}
 	}
    
    /**
     * Lets each panel release itself, drops both lists and removes the children; both lists are
     * null afterwards.
     */
    public void onDestory()
    {
    	try {
			if(viewArray != null)
			{
				viewArray.clear();
				viewArray = null;
			}
			
			if(innerviewArray != null)
			{
				for(int i = 0; i < innerviewArray.size(); i++)
				{
					innerviewArray.get(i).onDestory();
				}
				
				innerviewArray.clear();
				innerviewArray = null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	removeAllViews();
    }
    
    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The super call is what measures the child panels; its size is then replaced by the computed one.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// viewWidth is the full screen width and viewHeight the deepest panel bottom, whatever the
    	// parent asked for.
    	setMeasuredDimension(viewWidth, viewHeight);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	// Each child rectangle repeats the arithmetic in init. For ordinary panels, left gets
    	// interval only in column 0, top always gets interval, right loses interval and bottom
    	// gets none. So [tile,0,0,2,1] lands at (13,13)-(527,270), matching its 514 x 257 size.
    	final int count = getChildCount();
        // Place children where they belong
        for (int i = 0; i < count; i++) 
        {
            View child = getChildAt(i);
            
            try {
            	JSONArray dataContent = viewArray.get(i);
            	int left,top,right,bottom;
	            right = (int)(dataContent.getDouble(1) * perWidth + perWidth * dataContent.getDouble(3));
	            bottom = (int)(dataContent.getDouble(2) * perHeight  + perHeight * dataContent.getDouble(4));
	            if( (!dataContent.getString(0).equals("background")) &&
	            	(!dataContent.getString(0).equals("navbar")) &&
	            	(!dataContent.getString(0).equals("image_group")) &&
	            	(!dataContent.getString(0).equals("banner")))
	            {
	            	if(dataContent.getDouble(1) == 0){
	            		left = (int)(dataContent.getDouble(1) * perWidth + interval);
	            	}else{
	            		left = (int)(dataContent.getDouble(1) * perWidth);
	            	}
	            	
	            	top = (int)(dataContent.getDouble(2) * perHeight  + interval) ;
	            	
	            	right = right - interval;
	            }else{
	            	left = (int)(dataContent.getDouble(1) * perWidth);
	            	top = (int)(dataContent.getDouble(2) * perHeight);
	            }
	            
	            child.layout(left, top, right, bottom);
            } catch (Exception e) {e.printStackTrace();}
            
          }
    	
    }
}
