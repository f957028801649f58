// Stand-in for the Baidu Map SDK's BaiduMap: keeps the overlays, info window, map type, status and marker-click listener the app sets, and renders nothing.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private int mapType = MAP_TYPE_NORMAL;
	private MyLocationData myLocationData;
	private LatLng mapCenter;
	private OnMarkerClickListener markerClickListener;
	private InfoWindow infoWindow;

	BaiduMap() {
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/** The own-location dot is kept with setMyLocationData; the stand-in draws no layer. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public MyLocationData getMyLocationData() {
		return myLocationData;
	}

	public void setMapStatus(MapStatusUpdate update) {
		mapCenter = update.target;
	}

	public void animateMapStatus(MapStatusUpdate update) {
		mapCenter = update.target;
	}

	/** The centre last set by setMapStatus or animateMapStatus. */
	public LatLng getMapCenter() {
		return mapCenter;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	/** The stand-in map is never tapped. */
	public void setOnMapClickListener(OnMapClickListener listener) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return markerClickListener;
	}

	public void showInfoWindow(InfoWindow infoWindow) {
		this.infoWindow = infoWindow;
	}

	public void hideInfoWindow() {
		infoWindow = null;
	}

	/** The info window shown now, or null when none is shown. */
	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay();
		overlays.add(overlay);
		return overlay;
	}

	/** The overlays on the map, in the order they were added. */
	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		overlays.clear();
		infoWindow = null;
	}
}
