// Stand-in for the Baidu Map SDK's PoiSearch: searches the places file (-Dstubs.places, default stubs/sdk/places.tsv) and answers on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
	/** Places file used when the system property stubs.places is not set; relative to the working directory. */
	public static final String DEFAULT_PLACES = "stubs/sdk/places.tsv";

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Places whose name or tags contain the keyword and that lie within the radius of the centre,
	 * nearest first; the answer holds the first page. Nothing found gives RESULT_NOT_FOUND.
	 */
	public boolean searchNearby(PoiNearbySearchOption option) {
		List<Hit> hits = new ArrayList<Hit>();
		for (String line : readPlaces()) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			// name, address, city, phone, latitude, longitude, tags
			String[] f = line.split("\t", -1);
			if (!f[0].contains(option.keyword) && !f[6].contains(option.keyword))
				continue;
			LatLng at = new LatLng(Double.parseDouble(f[4]), Double.parseDouble(f[5]));
			double distance = distance(option.location, at);
			if (distance > option.radius)
				continue;
			PoiInfo poi = new PoiInfo();
			poi.name = f[0];
			poi.address = f[1];
			poi.city = f[2];
			poi.phoneNum = f[3];
			poi.location = at;
			hits.add(new Hit(poi, distance));
		}
		Collections.sort(hits, new Comparator<Hit>() {
			@Override
			public int compare(Hit a, Hit b) {
				return Double.compare(a.distance, b.distance);
			}
		});
		List<PoiInfo> page = new ArrayList<PoiInfo>();
		for (int i = 0; i < hits.size() && i < option.pageCapacity; i++)
			page.add(hits.get(i).poi);
		final PoiResult result = new PoiResult(hits.isEmpty() ? SearchResult.ERRORNO.RESULT_NOT_FOUND
				: SearchResult.ERRORNO.NO_ERROR, page, hits.size(), 0, option.pageCapacity);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGetPoiResult(result);
			}
		});
		return true;
	}

	private static class Hit {
		final PoiInfo poi;
		final double distance;

		Hit(PoiInfo poi, double distance) {
			this.poi = poi;
			this.distance = distance;
		}
	}

	private static List<String> readPlaces() {
		File file = new File(System.getProperty("stubs.places", DEFAULT_PLACES));
		try {
			return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("places file not readable: " + file.getAbsolutePath(), e);
		}
	}

	/** Great-circle distance in metres. */
	static double distance(LatLng a, LatLng b) {
		double lat1 = Math.toRadians(a.latitude);
		double lat2 = Math.toRadians(b.latitude);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Answers still on their way after destroy are dropped. */
	public void destroy() {
		listener = null;
	}
}
