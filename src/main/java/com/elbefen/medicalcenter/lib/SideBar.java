/*
 * A vertical letter index that splits its height evenly among the letters. Touching or dragging
 * picks the letter under the finger, shows it in the dialog TextView, highlights it and asks the
 * list's SectionIndexer adapter where that letter begins. setListView and setTextView must be
 * called before the first touch, because onTouchEvent uses both. The choose field links touch and
 * drawing: onTouchEvent sets it and invalidates, and onDraw shades the bar and highlights that
 * letter while choose is not -1.
 */
package com.elbefen.medicalcenter.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 通讯录右侧的字母索引条：按住字母时在提示框中显示该字母，并把列表滚到第一个以该字母开头的联系人。
 * 列表的适配器实现 SectionIndexer，getPositionForSection 按字母的字符码查找（'!' 为回到顶部，找不到时返回 -1）。
 */
public class SideBar extends View {

	/**索引字母，'!' 表示列表顶部**/
	private char[] letters = { '!', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
			'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U',
			'V', 'W', 'X', 'Y', 'Z', '?' };

	private ListView listView;

	/**显示当前字母的提示框**/
	private TextView dialogText;

	private Paint paint = new Paint();

	/**正在按住的字母序号，-1 为未按住**/
	private int choose = -1;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView dialogText) {
		this.dialogText = dialogText;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Maps the touch's y to a letter slot. With 28 letters on a 560-pixel bar, y = 100 gives
		// 100 / 560 * 28 = 5, the letter 'E'. A drag above or below the bar gives an out-of-range
		// index, which is clamped below.
		int index = (int) (event.getY() / getHeight() * letters.length);
		if (index < 0) {
			index = 0;
		}
		if (index >= letters.length) {
			index = letters.length - 1;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Only a change of letter scrolls and redraws, so a finger resting in one slot does
			// not reset the list on every move event.
			if (index != choose) {
				choose = index;
				dialogText.setVisibility(View.VISIBLE);
				dialogText.setText(String.valueOf(letters[index]));
				scrollToLetter(letters[index]);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			dialogText.setVisibility(View.INVISIBLE);
			invalidate();
			break;
		}
		// Consuming every event, DOWN included, keeps the later MOVE and UP events coming to this
		// view.
		return true;
	}

	/**
	 * 把列表滚到该字母的第一项
	 */
	private void scrollToLetter(char letter) {
		ListAdapter adapter = listView.getAdapter();
		// 有表头时 ListView 把适配器包在 HeaderViewListAdapter 中
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (!(adapter instanceof SectionIndexer)) {
			return;
		}
		// The letter's char value is passed as the section number; on -1 the list stays where it
		// is.
		int position = ((SectionIndexer) adapter).getPositionForSection(letter);
		if (position == -1) {
			return;
		}
		listView.setSelection(position);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (choose != -1) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		int width = getWidth();
		// Each letter gets an equal slot. The text size is 80% of the smaller of slot height and
		// bar width, so a letter fits either way.
		float singleHeight = (float) getHeight() / letters.length;
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.min(singleHeight * 0.8f, width * 0.8f));
		for (int i = 0; i < letters.length; i++) {
			if (i == choose) {
				paint.setColor(Color.parseColor("#2998ed"));
				paint.setFakeBoldText(true);
			} else {
				paint.setColor(Color.parseColor("#666666"));
				paint.setFakeBoldText(false);
			}
			// Centers the glyph vertically in slot i: ascent is negative, so subtracting half of
			// descent + ascent moves the baseline below the slot's middle.
			float y = singleHeight * i + singleHeight / 2
					- (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(String.valueOf(letters[i]), width / 2f, y, paint);
		}
	}

}
