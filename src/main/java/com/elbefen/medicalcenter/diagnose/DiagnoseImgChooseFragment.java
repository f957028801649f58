/*
 * Shows a tappable body diagram in six views, man or woman seen from the front, the back or the
 * head, with showType holding the current view. switchImg loads the part bitmaps and background
 * for the view already set in showType, rotateAnim flips between front and back with a two-half
 * rotation, and sexbtn swaps sex. A tap on a part goes through clickIndex: on a front view the
 * head zooms into the head view, otherwise choosePosToString names the part and the matching entry
 * of DiagnoseMainFragmentActivity.bodydata opens DiagnoseChooseActivity. Every button and part tap
 * is debounced against the shared ApplicationApp.clickTime.
 */
package com.elbefen.medicalcenter.diagnose;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.elbefen.medicalcenter.ApplicationApp;
import com.elbefen.medicalcenter.R;
import com.elbefen.medicalcenter.lib.NavMapView;
import com.elbefen.medicalcenter.utils.ScreenUtils;
import com.elbefen.mynciclib.helper.BitmapDispose;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片显示与操作所在的Fragment
 * @category 图片显示与操作所在的Fragment
 */
public class DiagnoseImgChooseFragment extends Fragment {
	private int screenHeight = 0;
	Context context;
	Button rotatebtn,sexbtn;
	NavMapView rentiimg;
	/**
	 * View codes: man views are 1 to 3 and woman views 4 to 6, so the tests showType < WOMAN_FRONT
	 * and showType <= MAN_HEAD decide the sex.
	 */
	public static final int MAN_FRONT = 0X0001;
	public static final int MAN_BACK = 0X0002;
	public static final int MAN_HEAD = 0X0003;
	public static final int WOMAN_FRONT = 0X0004;
	public static final int WOMAN_BACK = 0X0005;
	public static final int WOMAN_HEAD = 0X0006;
	
	ProgressBar diagnoseimgprogressBar;
	
	Drawable frontbg, backbg;
	/**
	 * Decoded part bitmaps handed to the NavMapView; they are recycled before each reload and in
	 * onDestroy.
	 */
	Bitmap[] frontBitmaps,backBitmaps;

	public int showType = MAN_FRONT;

	/**
	 * Fires when the first half of the flip ends at 90 degrees, where the view is edge-on and the
	 * images can be swapped unseen.
	 */
	Animator.AnimatorListener aniListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator animation) {}
		@Override
		public void onAnimationRepeat(Animator animation) {}
		@Override
		public void onAnimationEnd(Animator animation) {
			anim90to180();
		}
		@Override
		public void onAnimationCancel(Animator animation) {}
	};

	/**
	 * Part images per view; the array position is the index the tap listener reports and
	 * choosePosToString maps, e.g. man_front_imgid[6] is the chest image and matches case 6 of the
	 * front view.
	 */
	int[] man_front_imgid = { R.drawable.diagnose_man_head,
		R.drawable.diagnose_man_left_arm, R.drawable.diagnose_man_right_arm,
		R.drawable.diagnose_man_left_leg, R.drawable.diagnose_man_right_leg,
		R.drawable.diagnose_man_neck, R.drawable.diagnose_man_chest,
		R.drawable.diagnose_man_belly, R.drawable.diagnose_man_middle };
	int[] man_back_imgid = { R.drawable.diagnose_man_back_head,
		R.drawable.diagnose_man_back_left_arm,
		R.drawable.diagnose_man_back_right_arm,
		R.drawable.diagnose_man_back_left_leg,
		R.drawable.diagnose_man_back_right_leg, R.drawable.diagnose_man_back_neck,
		R.drawable.diagnose_man_back, R.drawable.diagnose_man_loin,
		R.drawable.diagnose_man_hip };
	int[] man_head_imgid = { R.drawable.diagnose_man_big_top,
		R.drawable.diagnose_man_big_face, R.drawable.diagnose_man_big_ear, };

	int[] woman_front_imgid = { R.drawable.diagnose_woman_head,
		R.drawable.diagnose_woman_left_arm,
		R.drawable.diagnose_woman_right_arm,
		R.drawable.diagnose_woman_left_leg,
		R.drawable.diagnose_woman_right_leg, R.drawable.diagnose_woman_neck,
		R.drawable.diagnose_woman_chest, R.drawable.diagnose_woman_belly,
		R.drawable.diagnose_woman_middle };
	int[] woman_back_imgid = { R.drawable.diagnose_woman_back_head,
		R.drawable.diagnose_woman_back_left_arm,
		R.drawable.diagnose_woman_back_right_arm,
		R.drawable.diagnose_woman_back_left_leg,
		R.drawable.diagnose_woman_back_right_leg,
		R.drawable.diagnose_woman_back_neck, R.drawable.diagnose_woman_back,
		R.drawable.diagnose_woman_loin, R.drawable.diagnose_woman_hip };
	int[] woman_head_imgid = { R.drawable.diagnose_woman_big_top,
		R.drawable.diagnose_woman_big_face, R.drawable.diagnose_woman_big_ear };

	/**
	 * The no-argument constructor lets the system recreate the fragment; context is then taken
	 * from getActivity in onViewCreated.
	 */
	public DiagnoseImgChooseFragment() {
		super();
	}

	public DiagnoseImgChooseFragment(Context context) {
		super();
		this.context = context;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diagnose_img_choose, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rotatebtn = (Button)view.findViewById(R.id.rotatebtn);
		sexbtn = (Button)view.findViewById(R.id.sexbtn);
		rentiimg = (NavMapView)view.findViewById(R.id.rentiimg);
		diagnoseimgprogressBar = (ProgressBar)view.findViewById(R.id.diagnoseimgprogressBar);
		if (context == null) {
			context = getActivity();
		}
		// screenHeight has to be set before switchImg, since initNavView sizes the view from it.
		screenHeight = ScreenUtils.getScreenHeight(getActivity());
		switchImg(man_front_imgid);
		addListener();
	}

	private void addListener() {
		rotatebtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The 300, 600 and 500 ms windows compare against one shared timestamp, so a tap
				// on any of these controls also blocks the others for that window; Math.abs keeps
				// a clock set backwards from blocking taps for good.
				if(Math.abs(System.currentTimeMillis()-ApplicationApp.clickTime)>300){
					ApplicationApp.clickTime = System.currentTimeMillis();
					rotateAnim();
				}
			}
		});
		sexbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Math.abs(System.currentTimeMillis()-ApplicationApp.clickTime)>600){
					ApplicationApp.clickTime = System.currentTimeMillis();
					// A head view turned the rotate button into a back button, so its rotate image
					// is restored here.
					rotatebtn.setBackgroundResource(R.drawable.diagnose_swich_img_back_selector);
					// Toggling always lands on a front view: from any man view to WOMAN_FRONT,
					// from any woman view to MAN_FRONT.
					if (showType < WOMAN_FRONT) {
						showType = WOMAN_FRONT;
						switchImg(woman_front_imgid);
						sexbtn
								.setBackgroundResource(R.drawable.diagnose_woman);
					} else {
						showType = MAN_FRONT;
						switchImg(man_front_imgid);
						sexbtn
								.setBackgroundResource(R.drawable.diagnose_man);
					}
				}
			}
		});
		rentiimg.setOnClickBitmapListener(new NavMapView.OnClickBitmapListener() {
			@Override
			public void ClickBitmap(int index) {
				if(Math.abs(System.currentTimeMillis()-ApplicationApp.clickTime)>500){
					ApplicationApp.clickTime = System.currentTimeMillis();
					clickIndex(index);
				}
			}
		});
	}

	/**
	 * Turns a tapped part index into either a zoom into the head view or a symptom list launch for
	 * the current view and sex.
	 */
	public void clickIndex(int index) {
		String clicksex;
		// Index 0 on a front view is the head and zooms in instead of opening a list; every other
		// case falls through to the lookup.
		switch (showType) {
		case MAN_FRONT:
			if (index == 0) {
				showType = MAN_HEAD;
				switchImg(man_head_imgid);
				return;
			}
			break;
		case WOMAN_FRONT:
			if (index == 0) {
				showType = WOMAN_HEAD;
				switchImg(woman_head_imgid);
				return;
			}
			break;
		case MAN_BACK:
			break;
		case WOMAN_BACK:
			break;
		case MAN_HEAD:
			break;
		case WOMAN_HEAD:
			break;

		default:
			break;
		}
		
		String clickpart = choosePosToString(index, showType);
		
		// The head view codes end the man range, so MAN_HEAD counts as man and WOMAN_FRONT onward
		// as woman.
		if (showType <= MAN_HEAD) {
			clicksex = "男";
		} else {
			clicksex = "女";
		}
		JSONObject tempObject;
		// Opens DiagnoseChooseActivity for the first bodydata entry whose "body" and "sex" both
		// match, passing its key as clickid; entries lacking either field throw JSONException and
		// are skipped. Example: MAN_BACK with index 6 gives "背部" and "男", so the first male entry
		// with that body opens. If none match, nothing happens.
		for (Iterator clickid = DiagnoseMainFragmentActivity.bodydata.keys(); clickid.hasNext();) {
			String clickids = clickid.next().toString();
			try {
				tempObject = DiagnoseMainFragmentActivity.bodydata.getJSONObject(clickids);
				if (tempObject.getString("body").equals(clickpart)&&(clicksex.equals(tempObject.getString("sex")))) {
					Intent intent = new Intent();
					intent.setClass(context,DiagnoseChooseActivity.class);
					intent.putExtra("clickid", clickids);
					intent.putExtra("showname", clickpart);
					startActivity(intent);
					break;
				}
			} catch (JSONException e) {
			}
		}
		return;
	}

	/**
	 * 切换显示的人体图片（男正、男背、男头、女正、女背、女头）
	 * @param imgid 前景部位图片的资源id
	 */
	public void switchImg(int[] imgid) {
		// showType must already hold the new view: the background and back bitmaps below are
		// chosen from it, not from imgid.
		if (this.frontBitmaps != null) {
			for (int i = 0; i < this.frontBitmaps.length; i++) {
				this.frontBitmaps[i].recycle();
			}
		}
		this.frontBitmaps = new Bitmap[imgid.length];
		for (int i = 0; i < imgid.length; i++) {
			Bitmap temp = scalebitmap(BitmapDispose.getBitmap_from_Resouce(imgid[i],
					context));
			this.frontBitmaps[i] = temp;
		}

		// Front and back views also reload the back images so a later flip only swaps references;
		// head views leave backBitmaps and backbg as they were.
		switch (showType) {
		case MAN_FRONT:
		case MAN_BACK:
			this.frontbg = BitmapDispose.bitmapToDrawable(scalebitmap(BitmapDispose
							.getBitmap_from_Resouce(R.drawable.man, context)));
			this.backbg = BitmapDispose.bitmapToDrawable(scalebitmap(BitmapDispose
							.getBitmap_from_Resouce(R.drawable.man_back, context)));
			if (this.backBitmaps != null) {
				for (int i = 0; i < this.backBitmaps.length; i++) {
					this.backBitmaps[i].recycle();
				}
			}
			this.backBitmaps = new Bitmap[this.man_back_imgid.length];
			for (int i = 0; i < this.man_back_imgid.length; i++) {
				Bitmap temp = scalebitmap(BitmapDispose.getBitmap_from_Resouce(
						this.man_back_imgid[i], context));
				this.backBitmaps[i] = temp;
			}
			break;
		case MAN_HEAD:
			this.frontbg = BitmapDispose
					.bitmapToDrawable(scalebitmap(BitmapDispose
							.getBitmap_from_Resouce(
									R.drawable.diagnose_man_big_head, context)));
			// In a head view the rotate button becomes a back button; rotateAnim then returns to
			// the front view.
			rotatebtn.setBackgroundResource(R.drawable.diagnose_back_btn);
			break;
		case WOMAN_FRONT:
		case WOMAN_BACK:
			this.frontbg = BitmapDispose
					.bitmapToDrawable(scalebitmap(BitmapDispose
							.getBitmap_from_Resouce(R.drawable.woman, context)));
			this.backbg = BitmapDispose
					.bitmapToDrawable(scalebitmap(BitmapDispose
							.getBitmap_from_Resouce(R.drawable.woman_back,
									context)));
			if (this.backBitmaps != null) {
				for (int i = 0; i < this.backBitmaps.length; i++) {
					this.backBitmaps[i].recycle();
				}
			}
			this.backBitmaps = new Bitmap[woman_back_imgid.length];
			for (int i = 0; i < this.woman_back_imgid.length; i++) {
				Bitmap temp = scalebitmap(BitmapDispose.getBitmap_from_Resouce(
						woman_back_imgid[i], context));
				this.backBitmaps[i] = temp;
			}
			break;
		case WOMAN_HEAD:
			this.frontbg = BitmapDispose
					.bitmapToDrawable(scalebitmap(BitmapDispose
							.getBitmap_from_Resouce(
									R.drawable.diagnose_woman_big_head, context)));
			rotatebtn.setBackgroundResource(R.drawable.diagnose_back_btn);
			break;
		default:
			break;
		}
		
		rentiimg.setBackgroundDrawable(this.frontbg);
		
		// The first part bitmap sets the view's proportions, so imgid must not be empty.
		initNavView(frontBitmaps[0]);
	}
	
	/**
	 * 初始化视图大小和bitmap
	 * @param bitmap 用于计算视图宽高比例的图片
	 */
	private void initNavView(Bitmap bitmap){
		// Sizes the view to four fifths of the screen height while keeping the bitmap's aspect
		// ratio: screenHeight 1920 gives fh 1536, and a 400x800 bitmap gives scale 1.92 and a
		// 768x1536 view. The view's layout params must be RelativeLayout ones, or the cast throws.
		float fh = screenHeight * 4 / 5.0f;
        float scale = fh / bitmap.getHeight();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rentiimg.getLayoutParams();
        lp.width = (int) (bitmap.getWidth() * scale);
        lp.height = (int) (bitmap.getHeight() * scale);
        rentiimg.setLayoutParams(lp);
        rentiimg.setBitmaps(frontBitmaps);
	}

	/**
	 * Returns the bitmap unchanged, so images keep their decoded size.
	 */
	private Bitmap scalebitmap(Bitmap bitmap){
		return bitmap;
	}
	/**
	 * Shows the background and part bitmaps that match showType; head views are left untouched
	 * since rotateAnim never flips them.
	 */
	public void rotateImg() {
		try {
			switch (showType) {
			case MAN_FRONT:
			case WOMAN_FRONT:
				rentiimg.setBackgroundDrawable(frontbg);
				rentiimg.setBitmaps(frontBitmaps);
				break;
			case MAN_BACK:
			case WOMAN_BACK:
				rentiimg.setBackgroundDrawable(backbg);
				rentiimg.setBitmaps(backBitmaps);
				break;
			case MAN_HEAD:
				break;
			case WOMAN_HEAD:
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 翻转人体图片；头部图时返回正面图
	 */
	public void rotateAnim() {
		if (showType == MAN_HEAD) {
			showType = MAN_FRONT;
			rotatebtn.setBackgroundResource(R.drawable.diagnose_swich_img_back_selector);
			switchImg(man_front_imgid);
		} else if (showType == WOMAN_HEAD) {
			showType = WOMAN_FRONT;
			rotatebtn.setBackgroundResource(R.drawable.diagnose_swich_img_back_selector);
			switchImg(woman_front_imgid);
		} else {
			// Turns the view from 0 to 90 degrees about its vertical axis; aniListener then runs
			// anim90to180 for the second half.
			ObjectAnimator man_visToInvis;
			man_visToInvis = ObjectAnimator.ofFloat(rentiimg, "rotationY",
					new float[] { 0.0F, 90.0F });
			man_visToInvis.addListener(aniListener);
			man_visToInvis.start();
		}
	}

	/**
	 * Switches showType to the opposite side of the same sex, swaps the images while the view is
	 * edge-on, then turns it from -90 back to 0 degrees. Example: MAN_FRONT becomes MAN_BACK and
	 * the back images rotate into view.
	 */
	public void anim90to180() {
		if (showType == DiagnoseImgChooseFragment.MAN_FRONT) {
			showType = DiagnoseImgChooseFragment.MAN_BACK;
		} else if (showType == DiagnoseImgChooseFragment.MAN_BACK) {
			showType = DiagnoseImgChooseFragment.MAN_FRONT;
		} else if (showType == DiagnoseImgChooseFragment.WOMAN_FRONT) {
			showType = DiagnoseImgChooseFragment.WOMAN_BACK;
		} else if (showType == DiagnoseImgChooseFragment.WOMAN_BACK) {
			showType = DiagnoseImgChooseFragment.WOMAN_FRONT;
		}
		rotateImg();
		ObjectAnimator man_visToInvis;
		man_visToInvis = ObjectAnimator.ofFloat(rentiimg, "rotationY",
				new float[] { -90.0F, 0.0F });
		man_visToInvis.start();
		return;
	}

	/**
	 * Maps a part index in a given view to the name compared with bodydata's "body" field. Front
	 * views have no case 0 because clickIndex handles the head there; left and right limbs share
	 * one name; any unmapped view or index returns "".
	 */
	public static String choosePosToString(int chooseposition, int showtype) {
		if (showtype == DiagnoseImgChooseFragment.MAN_FRONT) {
			switch (chooseposition) {
			case 1:
				return "上肢";
			case 2:
				return "上肢";
			case 3:
				return "下肢";
			case 4:
				return "下肢";
			case 5:
				return "颈部";
			case 6:
				return "胸部";
			case 7:
				return "腹部";
			case 8:
				return "生殖器";
			}
		} else if (showtype == DiagnoseImgChooseFragment.MAN_BACK) {
			switch (chooseposition) {
			case 0:
				return "头部";
			case 1:
				return "上肢";
			case 2:
				return "上肢";
			case 3:
				return "下肢";
			case 4:
				return "下肢";
			case 5:
				return "颈部";
			case 6:
				return "背部";
			case 7:
				return "背部";
			case 8:
				return "排泄部";
			}
		} else if (showtype == DiagnoseImgChooseFragment.MAN_HEAD) {
			switch (chooseposition) {
			case 0:
				return "头部";
			case 1:
				return "耳眼口鼻";
			case 2:
				return "耳眼口鼻";
			}
		} else if (showtype == DiagnoseImgChooseFragment.WOMAN_FRONT) {
			switch (chooseposition) {
			case 1:
				return "上肢";
			case 2:
				return "上肢";
			case 3:
				return "下肢";
			case 4:
				return "下肢";
			case 5:
				return "颈部";
			case 6:
				return "胸部";
			case 7:
				return "腹部";
			case 8:
				return "生殖器";
			}
		} else if (showtype == DiagnoseImgChooseFragment.WOMAN_BACK) {
			switch (chooseposition) {
			case 0:
				return "头部";
			case 1:
				return "上肢";
			case 2:
				return "上肢";
			case 3:
				return "下肢";
			case 4:
				return "下肢";
			case 5:
				return "颈部";
			case 6:
				return "背部";
			case 7:
				return "背部";
			case 8:
				return "排泄部";
			}
		} else if (showtype == DiagnoseImgChooseFragment.WOMAN_HEAD) {
			switch (chooseposition) {
			case 0:
				return "头部";
			case 1:
				return "耳眼口鼻";
			case 2:
				return "耳眼口鼻";
			}
		}
		return "";
	}

	/**
	 * Frees both bitmap arrays; an exception is only logged so super.onDestroy still runs.
	 */
	@Override
	public void onDestroy() {
		try {
			if(frontBitmaps!=null){
				for(int i=0;i<frontBitmaps.length;i++){
					frontBitmaps[i].recycle();
				}
			}
			if(backBitmaps!=null){
				for(int i=0;i<backBitmaps.length;i++){
					backBitmaps[i].recycle();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	
	
	
}
