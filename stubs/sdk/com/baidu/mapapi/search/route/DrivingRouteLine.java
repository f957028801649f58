// Stand-in for the Baidu Map SDK's DrivingRouteLine: a driving route.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class DrivingRouteLine extends RouteLine {

	DrivingRouteLine(PlanNode starting, PlanNode terminal, List<LatLng> points) {
		super(starting, terminal, points);
	}
}
