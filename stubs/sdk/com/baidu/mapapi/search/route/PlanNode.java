// Stand-in for the Baidu Map SDK's PlanNode: the start or end point of a route search.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;

public class PlanNode {
	private final LatLng location;

	private PlanNode(LatLng location) {
		this.location = location;
	}

	/** A node at the given point, or null when there is no point yet (the app checks for null). */
	public static PlanNode withLocation(LatLng location) {
		if (location == null)
			return null;
		return new PlanNode(location);
	}

	public LatLng getLocation() {
		return location;
	}
}
