// Stand-in for the Baidu Map SDK's WalkingRouteLine: a walking route.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class WalkingRouteLine extends RouteLine {

	WalkingRouteLine(PlanNode starting, PlanNode terminal, List<LatLng> points) {
		super(starting, terminal, points);
	}
}
