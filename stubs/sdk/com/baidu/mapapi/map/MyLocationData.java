// Stand-in for the Baidu Map SDK's MyLocationData: the own-location dot; the stand-in draws none and keeps only the latitude.
package com.baidu.mapapi.map;

public class MyLocationData {
	private final double latitude;

	MyLocationData(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public static class Builder {
		private double latitude;

		public Builder() {
		}

		public Builder accuracy(float accuracy) {
			return this;
		}

		public Builder direction(float direction) {
			return this;
		}

		public Builder latitude(double lat) {
			this.latitude = lat;
			return this;
		}

		public Builder longitude(double lng) {
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(latitude);
		}
	}
}
