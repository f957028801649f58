// Stand-in for the Baidu Map SDK's MyLocationConfiguration: only its LocationMode enum is used.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	public enum LocationMode {
		NORMAL
	}
}
