/*
 * Builds one tappable cell of a screen from a JSON array: index 0 picks a mode, index 7 lists
 * img/text items, index 8 holds click actions and index 9 holds options. init dispatches on the
 * mode to build one of three kinds of children: a button-like area, a swiping image group in a
 * ViewPager with dot indicators and timed auto-scroll, or a navigation bar entry with an unread
 * badge. onMeasure records the view size, and onLayout places each child by the fractional box
 * stored in its item. Images come from a shared memory cache, a disk cache or an async download
 * keyed by the URL tag. Taps are debounced through a shared click time and then either handed to
 * MainActivity or broadcast as a page switch.
 */
package com.elbefen.medicalcenter.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.adapter.RollViewPagerAdapter;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BitmapAsyncImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InnerLayoutView extends ViewGroup implements View.OnClickListener {
	public ViewPager viewPager;
	RollViewPagerAdapter viewPageadapter;

	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Pixel unit for text: each text item's size is perWidth times the factor at item index 8, so
	 * perWidth 10 and factor 1.6 give 16 px.
	 */
	private int perWidth = 0;
	private int perHeight = 0;

	/**
	 * Replaced on every measure by the size from the parent; onLayout multiplies item fractions by
	 * these values.
	 */
	private int viewWidth = 0;
	private int viewHeight = 0;
	ArrangeLayout mainArrangeLayout;
	private List<View> listViewPages;
	private List<View> pointlistView;
	private Context context = null;

	/**
	 * Item list from index 7, kept so onLayout can use it in the button, banner, background and
	 * navbar modes; the image group reads a local copy instead.
	 */
	private JSONArray mainArray = null;
	private JSONArray dataContent = null;
	/**
	 * Index 8 of the config; onClick does nothing while this is null, and setUnreadText inspects
	 * its first entry.
	 */
	private JSONArray actionData = null;
	/**
	 * One retry budget shared by every image load in this view: a failed download retries while
	 * the count is 3 or less, giving at most four retries in total, and exceptions thrown during a
	 * load also use it up.
	 */
	private int imageErrorCount = 0;
	/**
	 * Options object from index 9; onClick reads the login requirement from it.
	 */
	private JSONObject operData;
	private String viewType = "";
	/**
	 * Holds the text of the most recently built text item; both click paths pass this field, so it
	 * is not tied to the tapped view.
	 */
	private String showText = "";
	/**
	 * Side length of each dot indicator in pixels; init replaces it with 15 dp.
	 */
	private int pointWidth = 30;
	/**
	 * Auto-scroll period in ms for the image group; 0 disables it.
	 */
	private int skiptime = 0;
	/**
	 * Text views paired with their normal and pressed colors, both stored with a leading '#', used
	 * for press feedback.
	 */
	private List<TextViewClickBgContent> tvbgContent = null;
	/**
	 * Page number of a navbar entry; -1 means the view is not a numbered nav entry.
	 */
	private int pagenum = -1;
	public TextView unReadTv = null;
	private List<ImageViewClickBgContent> navbarimglist = null;
	private List<TextViewClickBgContent> navbartextlist = null;
	/**
	 * Set once the badge exists; onLayout then treats the last child as the badge.
	 */
	private boolean isShowUnread = false;
	// 按下位置的坐标
	float downx = 0;
	float downy = 0;
	int actionx = 0;
	int actiony = 0;

	/**
	 * Inflated from XML, the view has no dataContent, so init stops after the basic setup and
	 * builds no children.
	 */
	public InnerLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public InnerLayoutView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public InnerLayoutView(Context context, JSONArray dataContent,
			int perWidth, int viewWidth, int viewHeight, int pagenum,
			ArrangeLayout mainArrangeLayout) {
		super(context);
		this.dataContent = dataContent;
		this.perWidth = perWidth;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.pagenum = pagenum;
		this.mainArrangeLayout = mainArrangeLayout;
		init(context);
	}

	/**
	 * Order matters: the lists must exist before a dispose method fills them; setNavBarChooseBG
	 * runs here while the navbar lists are still empty.
	 */
	public void init(Context context) {
		this.context = context;
		this.pointWidth=DataDispose.dip2px(context, 15);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		tvbgContent = new ArrayList<TextViewClickBgContent>();
		navbarimglist = new ArrayList<ImageViewClickBgContent>();
		navbartextlist = new ArrayList<TextViewClickBgContent>();
		setOnClickListener(this);
		setNavBarChooseBG(pagenum);// 首先先显示当前界面的主页
		try {
			if (dataContent == null) {
				return;
			}
			// An empty type string falls back to button mode; an unknown type builds no children.
			viewType = dataContent.getString(0);
			if (viewType == null || viewType.length() == 0) {
				viewType = "button";
			}
			if (viewType.equals("button") || viewType.equals("banner")
					|| viewType.equals("background")) {
				disposeButtonView();
			}else if(viewType.equals("image_group")){
				disposeImageGroup();
			}else if(viewType.equals("navbar")){
				disposeNavBarView();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			// Index 9 is optional; without it operData stays null and onClick skips the login
			// check.
			operData = dataContent.getJSONObject(9);
		} catch (Exception e) {
		}
	}

	/**
	 * 界面显示为图片组
	 */
	private void disposeImageGroup() {
		try {
			listViewPages = new ArrayList<View>();
			pointlistView = new ArrayList<View>();
			viewPager = new ViewPager(context);
			// Each entry of index 7 becomes a page paired with click action i from index 8; a
			// shorter index 8 throws and ends the build.
			JSONArray mainArray = dataContent.getJSONArray(7);
			JSONArray clickArray = dataContent.getJSONArray(8);
			JSONArray indata = null;
			JSONObject jsonObject=dataContent.getJSONObject(9);
			for (int i = 0; i < mainArray.length(); i++) {
				indata = mainArray.getJSONArray(i);
				// Image pages get the URL as their tag but no bitmap yet; onPageSelected loads the
				// bitmap when the page is shown.
				if (indata.getString(0).equals("img")) {
					ImageView image = new ImageView(context);
					image.setScaleType(ImageView.ScaleType.FIT_XY);
					image.setTag(indata.getString(5));
					listViewPages.add(image);
					image.setOnClickListener(new MyOnClickListener(i, clickArray.getJSONArray(i)));
				} else if (indata.getString(0).equals("text")) {
					TextView textview = new TextView(context);
					// The tag is the string form of the entry's action array.
					textview.setTag(clickArray.getString(i));
					textview.bringToFront();
					showText = indata.getString(5);
					textview.setText(showText);
					textview.setTextColor(Color.parseColor("#"
							+ indata.getString(6)));
					textview.setTextSize(0, (float) (perWidth * indata
							.getDouble(8)));
					tvbgContent.add(new TextViewClickBgContent(textview, "#"
							+ indata.getString(6), "#"
							+ indata.getString(7)));
					listViewPages.add(textview);
					textview.setOnClickListener(new MyOnClickListener(i, clickArray.getJSONArray(i)));
				}
			}
			// With two to four entries, fresh views for every entry are added twice more, so the
			// pager holds three copies: for example, 3 entries give 9 pages. One entry, or five
			// and more, are added once.
			if(mainArray.length()>1&&mainArray.length()<5){
				for (int i = 0; i < mainArray.length(); i++) {
					indata = mainArray.getJSONArray(i);
					if (indata.getString(0).equals("img")) {
						ImageView image = new ImageView(context);
						image.setScaleType(ImageView.ScaleType.FIT_XY);
						image.setTag(indata.getString(5));
						listViewPages.add(image);
						image.setOnClickListener(new MyOnClickListener(i, clickArray.getJSONArray(i)));
					} else if (indata.getString(0).equals("text")) {
						TextView textview = new TextView(context);
						textview.setTag(clickArray.getString(i));
						textview.bringToFront();
						showText = indata.getString(5);
						textview.setText(showText);
						textview.setTextColor(Color.parseColor("#"
								+ indata.getString(6)));
						textview.setTextSize(0, (float) (perWidth * indata
								.getDouble(8)));
						tvbgContent.add(new TextViewClickBgContent(textview, "#"
								+ indata.getString(6), "#"
								+ indata.getString(7)));
						listViewPages.add(textview);
						textview.setOnClickListener(new MyOnClickListener(i, clickArray.getJSONArray(i)));
					}
				}
				for (int i = 0; i < mainArray.length(); i++) {
					indata = mainArray.getJSONArray(i);
					if (indata.getString(0).equals("img")) {
						ImageView image = new ImageView(context);
						image.setScaleType(ImageView.ScaleType.FIT_XY);
						image.setTag(indata.getString(5));
						listViewPages.add(image);
						image.setOnClickListener(new MyOnClickListener(i, clickArray.getJSONArray(i)));
					} else if (indata.getString(0).equals("text")) {
						TextView textview = new TextView(context);
						textview.setTag(clickArray.getString(i));
						textview.bringToFront();
						showText = indata.getString(5);
						textview.setText(showText);
						textview.setTextColor(Color.parseColor("#"
								+ indata.getString(6)));
						textview.setTextSize(0, (float) (perWidth * indata
								.getDouble(8)));
						tvbgContent.add(new TextViewClickBgContent(textview, "#"
								+ indata.getString(6), "#"
								+ indata.getString(7)));
						listViewPages.add(textview);
						textview.setOnClickListener(new MyOnClickListener(i, clickArray.getJSONArray(i)));
					}
				}
			}
			viewPageadapter = new RollViewPagerAdapter(listViewPages, context);
			viewPager.setAdapter(viewPageadapter);
			viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
			addView(viewPager);
			// Starts far from both ends at a multiple of the page count so the first entry shows:
			// with 9 pages, cN is 238609294, currN is 9 * 119304647 = 1073741823, and 1073741823 %
			// 9 is 0. An empty list divides by zero here, skipping the dots and auto-scroll.
			int cN=Integer.MAX_VALUE/listViewPages.size();
			int currN=listViewPages.size()*(cN/2);
			viewPager.setCurrentItem(currN);
			// One dot per entry, not per page, added as children after the pager; the first dot
			// starts highlighted.
			if(jsonObject.getBoolean("image_link_has_point")){
				for (int i = 0; i < mainArray.length(); i++) {
					ImageView image = new ImageView(context);
					image.setScaleType(ImageView.ScaleType.FIT_XY);
					pointlistView.add(image);
					if(i==0){
						image.setImageResource(R.drawable.point_p);
					}else{
						image.setImageResource(R.drawable.point_n);
					}
					addView(image);
				}
			}
			// A missing key throws, so auto-scroll stays off the same as with a value of 0.
			skiptime=jsonObject.getInt("auto_scroll_millisecond");
			if(skiptime!=0){
				handler.sendEmptyMessageDelayed(1, skiptime);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Auto-scroll loop: each message 1 moves the pager forward one page and queues the next one,
	 * so pages advance every skiptime ms. An exception from setCurrentItem ends the loop, because
	 * the next message is then not queued.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				try{
					viewPager.setCurrentItem(viewPager.getCurrentItem()+1);
					handler.sendEmptyMessageDelayed(1, skiptime);
				}catch(Exception e){
					
				}
				break;
			}
		}};
	/**
	 * 界面显示为按钮时
	 */
	private void disposeButtonView() {
		try {
			// Children are added in entry order, one per img or text entry; onLayout relies on
			// this to pair child i with entry i.
			mainArray = dataContent.getJSONArray(7);
			JSONArray indata = null;
			for (int i = 0; i < mainArray.length(); i++) {
				indata = mainArray.getJSONArray(i);
				if (indata.getString(0).equals("img")) {
					ImageView image = new ImageView(context);
					image.setScaleType(ImageView.ScaleType.FIT_XY);
					image.setTag(indata.getString(5));
					addView(image);
					setImageView(indata.getString(5), image);
				} else if (indata.getString(0).equals("text")) {
					TextView textview = new TextView(context);
					textview.bringToFront();
					showText = indata.getString(5);
					// For text items the tag is the text itself.
					textview.setTag(showText);
					textview.setText(showText);
					textview.setTextColor(Color.parseColor("#"
							+ indata.getString(6)));
					textview.setTextSize(0, (float) (perWidth * indata
							.getDouble(8)));
					tvbgContent.add(new TextViewClickBgContent(textview, "#"
							+ indata.getString(6), "#" + indata.getString(7)));
					addView(textview);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			// Without index 8, actionData stays null and taps on this view do nothing.
			actionData = dataContent.getJSONArray(8);
		} catch (Exception e) {
		}
	}
	/**
	 * 界面显示为小导航栏
	 */
	private void disposeNavBarView(){
		try{
			mainArray=dataContent.getJSONArray(7);
			JSONArray indata=null;
			for(int i=0;i<mainArray.length();i++){
				indata=mainArray.getJSONArray(i);
				if(indata.getString(0).equals("img")){
					ImageView img=new ImageView(context);
					img.setScaleType(ImageView.ScaleType.FIT_XY);
					try {
						img.setTag(indata.getString(5));
						// Both the normal URL (index 5) and the chosen URL (index 6) are loaded
						// into the memory cache; the view's bitmap is set afterwards by
						// setNavBarChooseBG.
						setNavBarImageView(indata.getString(5), img);
						setNavBarImageView(indata.getString(6), img);
						addView(img);
						navbarimglist.add(new ImageViewClickBgContent(img,indata.getString(5), indata.getString(6)));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else if(indata.getString(0).equals("text")){
					TextView navtext=new TextView(context);
					navtext.bringToFront();
					showText = indata.getString(5);
					navtext.setTag(showText);
					navtext.setText(showText);
					navtext.setTextColor(Color.parseColor("#"+indata
							.getString(6)));
					navtext.setTextSize(0, (float) (perWidth * indata
							.getDouble(8)));
					tvbgContent.add(new TextViewClickBgContent(navtext, "#"
							+ indata.getString(6), "#" + indata.getString(7)));
					addView(navtext);
					// Unlike the tvbgContent entry, these colors are stored without '#';
					// setNavBarChooseBG adds it.
					navbartextlist.add(new TextViewClickBgContent(navtext, indata
							.getString(6), indata.getString(7)));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		try{
			actionData=dataContent.getJSONArray(8);
			// The badge is created only when index 8 exists, and it is added last so onLayout can
			// leave it out of the item loop.
			isShowUnread=true;
			// 未读文本框
			unReadTv = (TextView) LayoutInflater.from(context).inflate(
					R.layout.msg_unread, null);
			unReadTv.setVisibility(View.GONE);
			addView(unReadTv);
		}catch(Exception e){
			
		}
	}

	@Override
	public void onClick(View v) {

		if (actionData != null) {
			try {
				// Taps within 200 ms of the last accepted tap anywhere in the app are dropped,
				// because ApplicationApp.clickTime is a shared static.
				if (Math.abs(System.currentTimeMillis()
						- ApplicationApp.clickTime) <= 200) {
				} else {// 未触发连续点击事件
					ApplicationApp.clickTime = System.currentTimeMillis();
					JSONArray jd = actionData.getJSONArray(0);
					if (operData != null) {
						try {
							// When the options require login and no user is signed in (selfId is
							// -1), the login screen opens instead of the action.
							if (operData.getBoolean("i_need_login")
									&& ApplicationApp.selfId == -1) {
								MainActivity.startLogin_WebActivity(context, "",-1,"",false,"",false);
								return;
							}
						} catch (Exception e) {
						}
					}
					// A numbered navbar entry broadcasts a skip to its page and highlights itself
					// through the arrange layout; any other view runs the first action in index 8.
					if(viewType.equals("navbar")&&pagenum!=-1){
						Intent intent=new Intent();
						intent.setAction("com.elbefen.medicalcenter.MY_RECEIVER");
						intent.putExtra("action", "skip");
						intent.putExtra("skippage", pagenum);
						context.sendBroadcast(intent);
						mainArrangeLayout.setChooseBG(pagenum);
					}else{
						MainActivity.clickArray(context, jd, showText);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Press feedback runs only in button mode. On down, the background takes the index 6 color
		// and texts their pressed colors; on up or cancel, the index 5 color and the normal text
		// colors return.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			try {
				downx = event.getRawX();
				downy = event.getRawY();
				if (viewType.equals("button")) {
					setBackgroundColor(Color.parseColor("#"
							+ dataContent.getString(6)));

					for (int i = 0; i < tvbgContent.size(); i++) {
						tvbgContent.get(i).tv.setTextColor(Color
								.parseColor(tvbgContent.get(i).backbg));
					}
					startAnim();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			try {
				if (viewType.equals("button")) {
					setBackgroundColor(Color.parseColor("#"
							+ dataContent.getString(5)));

					for (int i = 0; i < tvbgContent.size(); i++) {
						tvbgContent.get(i).tv.setTextColor(Color
								.parseColor(tvbgContent.get(i).forbg));
					}
					endAnim();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		}
		// Calling super lets the framework turn the gesture into onClick, since setOnClickListener
		// made the view clickable; returning true keeps the rest of the gesture coming here.
		super.onTouchEvent(event);
		return true;
	}

	private void startAnim() {
		Animation clickAnimation = AnimationUtils.loadAnimation(context,
				R.anim.click_small);
		// Fill-after keeps the shrunken state until endAnim plays the restoring animation.
		clickAnimation.setFillAfter(true);
		this.startAnimation(clickAnimation);
	}

	private void endAnim() {
		Animation clickAnimation = AnimationUtils.loadAnimation(context,
				R.anim.click_normal);
		clickAnimation.setFillAfter(true);
		this.startAnimation(clickAnimation);
	}
	
	/**
	 * 设置图片
	 * 
	 * @param path
	 */
	public void setImageView(String path, final ImageView image) {
		try {
			// Checks three places in order: the shared memory cache by URL, then a disk file named
			// from the MD5 of the URL plus "1", then an async download into that file.
			if (ApplicationApp.memoryCache.get(path) != null) {
				image.setImageBitmap(ApplicationApp.memoryCache.get(path));
			} else {
				String savePath = ApplicationApp.savePath + "/img/imgcache/"
						+ DataDispose.getMD5(path) + "1";
				File facefile = new File(savePath);
				if (!facefile.exists()) { // 文件不存在,利用线程异步获取数据,否则直接利用缓存数据
					BitmapAsyncImageLoader asyncImageLoader = new BitmapAsyncImageLoader();
					asyncImageLoader.loadBitmap(path, savePath,
							new BitmapAsyncImageLoader.BitmapImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageBitmap,
										String imageUrl, String TAG) {
									// The callback finds the view by the tag it was given, the
									// image's URL tag, so only a view still attached under this
									// layout is updated.
									ImageView imageViewByTag = (ImageView) findViewWithTag(TAG);
									if (imageViewByTag != null
											&& imageBitmap != null) {
										imageViewByTag
												.setImageBitmap(imageBitmap);
										ApplicationApp.memoryCache.put(imageUrl,
												imageBitmap);
									} else {
										/** 下载失败,尝试再次下载 **/
										if (imageErrorCount <= 3) { // 为防止因为网络原因导致无限次下载，所以限制重试次数
											imageErrorCount++;
											setImageView(imageUrl,
													imageViewByTag);
										}
									}
								}
							}, image.getTag().toString());
				} else { // 文件存在并已经下载完成
					try {
						Bitmap bitmap = BitmapFactory.decodeFile(facefile.getPath());
						if (bitmap == null) { // 以防存在未下载文件，这是为了防止想界面中添加空集数据，但同时本来为空的图片不会自动去摧毁所以需要检测该文件是否存在，存在则删除
							if (facefile != null && facefile.exists()) {
								facefile.delete();
							}
						} else {
							image.setImageBitmap(bitmap);
							ApplicationApp.memoryCache.put(path, bitmap);
						}
					} catch (Exception e) {
						e.printStackTrace();
						try {
							if (facefile != null && facefile.exists()) {
								facefile.delete();
							}
						} catch (Exception e1) {
						}
					} catch (OutOfMemoryError e1) {
						try {
							if (facefile != null && facefile.exists()) {
								facefile.delete();
							}
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			imageErrorCount++;
		}
	}
	/**
	 * 更新未读 标签
	 * @param unreadcount
	 */
	public void setUnreadText(int unreadcount,String type) {
		// Acts only on navbar entries with a badge, and only when the first action is of kind
		// local_input and its second element equals type; a count of 0 or less hides the badge.
		if (isShowUnread) {
			try {
				if(actionData.getJSONArray(0).getString(0).equals("local_input")&&type.equals(actionData.getJSONArray(0).getString(1))){
					if (unreadcount > 0) {
						unReadTv.setText(unreadcount + "");
						unReadTv.setVisibility(View.VISIBLE);
					} else {
						unReadTv.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 设置底部导航栏按钮图片
	 */
	public void setNavBarImageView(String path,final ImageView image){
		try{
			// Unlike setImageView, a hit does not set this image directly; it repaints all nav
			// items from the cache for the page currently chosen.
			if (ApplicationApp.memoryCache.get(path) != null) {
				setNavBarChooseBG(mainArrangeLayout.currentChoosePage);
			} else {
				String savePath = ApplicationApp.savePath + "/img/imgcache/"
						+ DataDispose.getMD5(path) + "1";
				File facefile = new File(savePath);
				if (!facefile.exists()) { // 文件不存在,利用线程异步获取数据,否则直接利用缓存数据
					BitmapAsyncImageLoader asyncImageLoader = new BitmapAsyncImageLoader();
					asyncImageLoader.loadBitmap(path, savePath,
							new BitmapAsyncImageLoader.BitmapImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageBitmap,
										String imageUrl, String TAG) {
									ImageView imageViewByTag = (ImageView) findViewWithTag(TAG);
									if (imageViewByTag != null
											&& imageBitmap != null) {
										ApplicationApp.memoryCache.put(imageUrl,
												imageBitmap);
										setNavBarChooseBG(mainArrangeLayout.currentChoosePage);
									} else {
										/** 下载失败,尝试再次下载 **/
										if (imageErrorCount <= 3) { // 为防止因为网络原因导致无限次下载，所以限制重试次数
											imageErrorCount++;
											setNavBarImageView(imageUrl,
													imageViewByTag);
										}
									}
								}
							}, image.getTag().toString());
				} else { // 文件存在并已经下载完成
					try {
						Bitmap bitmap = BitmapFactory.decodeFile(facefile.getPath());
						// The decoded bitmap goes into the cache under the URL, and the repaint
						// takes it from there.
						ApplicationApp.memoryCache.put(path, bitmap);
						setNavBarChooseBG(mainArrangeLayout.currentChoosePage);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e1) {
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured with this view's own specs; their final boxes come from onLayout,
		// not from these measurements.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Releases the config and views: the list handed to the pager adapter is cleared before the
	 * adapter is notified, then all children are removed.
	 */
	public void onDestory() {
		mainArray = null;
		dataContent = null;
		actionData = null;
		operData=null;
		pointlistView=null;
		viewType = "";
		showText = "";
		try {
			if (viewPager != null && viewPageadapter != null
					&& listViewPages != null) {
				listViewPages.clear();
				viewPageadapter.notifyDataSetChanged();
			}
			listViewPages = null;
			if (tvbgContent != null) {
				tvbgContent.clear();
				tvbgContent = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		removeAllViews();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// With a badge, the last child is the badge and stays out of the item loop.
		int count = getChildCount();
		if (isShowUnread) {
			count--;
		}
		for (int i = 0; i < count; i++) {
			// 按onMeasure中得到的视图尺寸布局子视图
			try {
				// In these modes, entry i gives x, y, width and height as fractions of the
				// measured size; for example, x 0.25 and width 0.5 on a 400 px wide view give left
				// 100 and right 300.
				if (viewType.equals("background")||viewType.equals("navbar")||viewType.equals("button")||viewType.equals("banner")) {
					JSONArray indata = mainArray.getJSONArray(i);
					getChildAt(i).layout(
							(int) (indata.getDouble(1) * viewWidth),
							(int) (indata.getDouble(2) * viewHeight),
							(int) (indata.getDouble(1) * viewWidth)
									+ (int) (indata.getDouble(3) * viewWidth),
							(int) (indata.getDouble(2) * viewHeight)
									+ (int) (indata.getDouble(4) * viewHeight));
				} else if(viewType.equals("image_group")){
					if(i==0){
						getChildAt(i).layout(0,0,r-l,b-t);
					}else{
						// Child 0 is the full-size pager and the rest are pointWidth squares along
						// the bottom, right-aligned. Example: with width w = r-l and 4 children,
						// child 1 spans w-4pw to w-3pw and child 3 spans w-2pw to w-pw, leaving one
						// dot-width of margin at the right.
						getChildAt(i).layout((r-l)-(count-i+1)*pointWidth, b-t-pointWidth, (r-l)-(count-i)*pointWidth, b-t);
					}
				}else{
					// Any other mode stretches each child over the whole view.
					getChildAt(i).layout(0,0,r-l,b-t);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The badge is placed only for a signed-in user, as a 20 dp square inset 5 dp from the top
		// right; at 2x density it spans w-50 to w-10 px horizontally.
		if (isShowUnread&&ApplicationApp.selfId!=-1) {
			int dp5 = DataDispose.dip2px(context, 5);
			int dp20 = DataDispose.dip2px(context, 20);
			unReadTv.layout(r - l - dp20 - dp5, dp5, r - l - dp5, dp20 + dp5);
		}
	}
	
	/**
	 * nurl holds the index 5 URL, shown while another page is chosen; purl holds the index 6 URL,
	 * shown while this entry's page is chosen. Both serve as memory cache keys.
	 */
	class ImageViewClickBgContent {
		public ImageView img = null;
		public String nurl = "";
		public String purl = "";		
		public ImageViewClickBgContent(ImageView img, String nurl, String purl) {
			this.img = img;
			this.nurl = nurl;
			this.purl = purl;
		}
	}
	
	/**
	 * Press feedback sets backbg on down and forbg on up; in navbar mode, forbg marks the chosen
	 * page and backbg the others.
	 */
	class TextViewClickBgContent {
		public TextView tv = null;
		public String forbg = "";
		public String backbg = "";
		
		public TextViewClickBgContent(TextView tv, String forbg, String backbg) {
			this.tv = tv;
			this.forbg = forbg;
			this.backbg = backbg;
		}
	}
	
	/**
	 * Repaints this nav entry from the memory cache. When page equals this entry's pagenum, it
	 * shows the purl bitmaps and forbg colors; otherwise, for a numbered entry, it shows the nurl
	 * bitmaps and backbg colors.
	 */
	public void setNavBarChooseBG(int page) {
		try {
			if(page==pagenum){
				if(page==2){
					for(int i=0;i<navbarimglist.size();i++){
						navbarimglist.get(i).img.setImageBitmap(ApplicationApp.memoryCache.get(navbarimglist.get(i).purl));
					}
					for(int i=0;i<navbartextlist.size();i++){
						navbartextlist.get(i).tv.setTextColor(Color.parseColor("#"+navbartextlist.get(i).forbg));
					}
				}else{
					for(int i=0;i<navbarimglist.size();i++){
						navbarimglist.get(i).img.setImageBitmap(ApplicationApp.memoryCache.get(navbarimglist.get(i).purl));
					}
					for(int i=0;i<navbartextlist.size();i++){
						navbartextlist.get(i).tv.setTextColor(Color.parseColor("#"+navbartextlist.get(i).forbg));
					}
				}
			}else {
				if(pagenum!=-1){
					for(int i=0;i<navbarimglist.size();i++){
						navbarimglist.get(i).img.setImageBitmap(ApplicationApp.memoryCache.get(navbarimglist.get(i).nurl));
					}
					for(int i=0;i<navbartextlist.size();i++){
						navbartextlist.get(i).tv.setTextColor(Color.parseColor("#"+navbartextlist.get(i).backbg));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs the click action of one image group entry, passing the shared showText field rather
	 * than this entry's own text.
	 */
	public class MyOnClickListener implements OnClickListener {
		 private int page=0;
		 private JSONArray clickjs;
		 public MyOnClickListener(int i,JSONArray clickjs){
			 this.page=i;
			 this.clickjs=clickjs;
		 }
	        public void onClick(View v) {
	            try {
	            	MainActivity.clickArray(context, clickjs, showText);
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
	        }
	 }
	 public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		 @Override
		 public void onPageScrollStateChanged(int arg0) {
		 }
		
		 @Override
		 public void onPageScrolled(int arg0, float arg1, int arg2) {
		 }
		
		 /**
		  * Maps the unbounded pager index onto entries with modulo: with 3 entries in 9 pages,
		  * page 1073741824 highlights dot 1 and selects page slot 1, whose image is then loaded on
		  * demand.
		  */
		 @Override
		 public void onPageSelected(int page) {
		     for (int i = 0; i < pointlistView.size(); i++) {
		         if (i == page%pointlistView.size()) {
		             ((ImageView) pointlistView.get(i)).setImageResource(R.drawable.point_p);
		         } else {
		             ((ImageView) pointlistView.get(i)).setImageResource(R.drawable.point_n);
		         }
		     }
		     if (listViewPages.get(page%listViewPages.size()) instanceof ImageView) {
		         setImageView((String)listViewPages.get(page%listViewPages.size()).getTag(), (ImageView)listViewPages.get(page%listViewPages.size()));
		     }
		 }
	 }
}
