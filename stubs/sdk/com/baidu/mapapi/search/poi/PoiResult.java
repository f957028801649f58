// Stand-in for the Baidu Map SDK's PoiResult: one page of places found by a search, nearest first.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiResult extends SearchResult {
	private final List<PoiInfo> pois;
	private final int totalPoiNum;
	private final int pageNum;
	private final int pageCapacity;

	PoiResult(ERRORNO error, List<PoiInfo> pois, int totalPoiNum, int pageNum, int pageCapacity) {
		super(error);
		this.pois = pois;
		this.totalPoiNum = totalPoiNum;
		this.pageNum = pageNum;
		this.pageCapacity = pageCapacity;
	}

	/** The places of this page. */
	public List<PoiInfo> getAllPoi() {
		return pois;
	}

	/** All places that matched, on every page. */
	public int getTotalPoiNum() {
		return totalPoiNum;
	}

	public int getTotalPageNum() {
		return (totalPoiNum + pageCapacity - 1) / pageCapacity;
	}

	/** Number of places on this page. */
	public int getCurrentPageCapacity() {
		return pois.size();
	}

	public int getCurrentPageNum() {
		return pageNum;
	}

	public List<CityInfo> getSuggestCityList() {
		return new ArrayList<CityInfo>();
	}
}
