// Stand-in for the Baidu Map SDK's MapView: a plain FrameLayout (map area, logo, zoom controls) that renders no map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.ZoomControls;

public final class MapView extends android.widget.FrameLayout {
	private final BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		super(context);
		// Child 0: the map area.
		View surface = new View(context);
		surface.setBackgroundColor(Color.parseColor("#E8E4D8"));
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Child 1: the logo corner.
		TextView logo = new TextView(context);
		logo.setText("map");
		addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.LEFT));
		// Child 2: the zoom controls (the app reads them with getChildAt(2)).
		addView(new ZoomControls(context), new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
		map.clear();
	}
}
