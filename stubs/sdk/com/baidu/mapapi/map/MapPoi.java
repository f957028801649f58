// Stand-in for the Baidu Map SDK's MapPoi: a tapped point of interest on the map (the stand-in map has none).
package com.baidu.mapapi.map;

public final class MapPoi {
}
