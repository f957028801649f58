/*
 * Mutable holder for one place from a nearby search: every field is public and starts null, and
 * each setter only assigns its field. Callers may read fields directly or fill them one at a time.
 */
package com.elbefen.medicalcenter.chat;

import com.baidu.mapapi.model.LatLng;

/**
 * 周边检索结果中的一个地点（名称、地址、城市、电话、坐标）
 */
public class PoiContentData {

	public String name;
	public String address;
	public String city;
	public String phoneNum;
	public LatLng location;

	public PoiContentData() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}

}
