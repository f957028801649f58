// Stand-in for the Baidu map demo's OverlayManager: puts a group of overlays on a BaiduMap and centres the map on them.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.RouteLine;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	final BaiduMap map;
	private final List<Overlay> added = new ArrayList<Overlay>();

	public OverlayManager(BaiduMap baiduMap) {
		this.map = baiduMap;
	}

	/** What this manager puts on the map. */
	public abstract List<OverlayOptions> getOverlayOptions();

	public final void addToMap() {
		for (OverlayOptions options : getOverlayOptions())
			added.add(map.addOverlay(options));
	}

	/** Centres the map on the middle of everything this manager added. */
	public void zoomToSpan() {
		List<LatLng> points = new ArrayList<LatLng>();
		for (Overlay overlay : added) {
			if (overlay instanceof Marker)
				points.add(((Marker) overlay).getPosition());
			else if (overlay instanceof Polyline)
				points.addAll(((Polyline) overlay).getPoints());
		}
		if (points.isEmpty())
			return;
		double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
		for (LatLng p : points) {
			minLat = Math.min(minLat, p.latitude);
			maxLat = Math.max(maxLat, p.latitude);
			minLng = Math.min(minLng, p.longitude);
			maxLng = Math.max(maxLng, p.longitude);
		}
		map.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2)));
	}

	/** A tap on one of this manager's own markers is taken; others are left to the map. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return added.contains(marker);
	}

	/** A route as a line through its points, with a marker at its start and one at its end. */
	static List<OverlayOptions> routeOptions(RouteLine line) {
		List<OverlayOptions> options = new ArrayList<OverlayOptions>();
		options.add(new PolylineOptions().points(line.getPoints()));
		options.add(new MarkerOptions().position(line.getStarting().getLocation())
				.icon(BitmapDescriptorFactory.fromResource(android.R.drawable.ic_menu_mylocation)));
		options.add(new MarkerOptions().position(line.getTerminal().getLocation())
				.icon(BitmapDescriptorFactory.fromResource(android.R.drawable.ic_menu_myplaces)));
		return options;
	}
}
