// Stand-in for the Baidu Map SDK's PoiNearbySearchOption: keyword, centre, radius and page size of a nearby search.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

public class PoiNearbySearchOption {
	LatLng location;
	String keyword;
	int radius;
	int pageCapacity = 10;

	public PoiNearbySearchOption() {
	}

	public PoiNearbySearchOption pageCapacity(int pageCapacity) {
		this.pageCapacity = pageCapacity;
		return this;
	}

	public PoiNearbySearchOption location(LatLng location) {
		this.location = location;
		return this;
	}

	public PoiNearbySearchOption keyword(String key) {
		this.keyword = key;
		return this;
	}

	/** Radius in metres. */
	public PoiNearbySearchOption radius(int radius) {
		this.radius = radius;
		return this;
	}
}
