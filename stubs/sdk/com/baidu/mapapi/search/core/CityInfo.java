// Stand-in for the Baidu Map SDK's CityInfo: a suggested city of a search (the stand-in suggests none).
package com.baidu.mapapi.search.core;

public class CityInfo {
}
