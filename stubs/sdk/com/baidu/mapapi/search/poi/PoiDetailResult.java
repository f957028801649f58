// Stand-in for the Baidu Map SDK's PoiDetailResult: detail of one place (the app asks for none).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {

	public PoiDetailResult(ERRORNO error) {
		super(error);
	}
}
