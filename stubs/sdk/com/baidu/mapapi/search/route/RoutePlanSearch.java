// Stand-in for the Baidu Map SDK's RoutePlanSearch: plans a route from the start node to the end node and answers on the main thread; like the real service it plans only within its coverage (mainland China), else RESULT_NOT_FOUND.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoutePlanSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;

	private RoutePlanSearch() {
	}

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	/** A driving route runs along the start's latitude, then along the end's longitude. */
	public boolean drivingSearch(DrivingRoutePlanOption option) {
		final DrivingRouteResult result;
		if (!covered(option.from) || !covered(option.to)) {
			result = new DrivingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, new ArrayList<DrivingRouteLine>());
		} else {
			LatLng a = option.from.getLocation();
			LatLng b = option.to.getLocation();
			List<LatLng> points = Arrays.asList(a, new LatLng(a.latitude, b.longitude), b);
			List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>();
			lines.add(new DrivingRouteLine(option.from, option.to, points));
			result = new DrivingRouteResult(SearchResult.ERRORNO.NO_ERROR, lines);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetDrivingRouteResult(result);
			}
		});
		return true;
	}

	/** A walking route goes straight from start to end. */
	public boolean walkingSearch(WalkingRoutePlanOption option) {
		final WalkingRouteResult result;
		if (!covered(option.from) || !covered(option.to)) {
			result = new WalkingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, new ArrayList<WalkingRouteLine>());
		} else {
			List<LatLng> points = Arrays.asList(option.from.getLocation(), option.to.getLocation());
			List<WalkingRouteLine> lines = new ArrayList<WalkingRouteLine>();
			lines.add(new WalkingRouteLine(option.from, option.to, points));
			result = new WalkingRouteResult(SearchResult.ERRORNO.NO_ERROR, lines);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetWalkingRouteResult(result);
			}
		});
		return true;
	}

	/** A node the service can route from or to: present and inside the coverage (about 18-54 N, 73-135 E). */
	static boolean covered(PlanNode node) {
		if (node == null)
			return false;
		LatLng p = node.getLocation();
		return p.latitude >= 18 && p.latitude <= 54 && p.longitude >= 73 && p.longitude <= 135;
	}

	/** Answers still on their way after destroy are dropped. */
	public void destroy() {
		listener = null;
	}
}
