// Stand-in for the Baidu Map SDK's Overlay: something placed on the map.
package com.baidu.mapapi.map;

public abstract class Overlay {

	Overlay() {
	}
}
