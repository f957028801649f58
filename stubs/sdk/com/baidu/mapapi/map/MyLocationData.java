// Stand-in for the Baidu Map SDK's MyLocationData: the position of the own-location dot.
package com.baidu.mapapi.map;

public class MyLocationData {
	private final float accuracy;
	private final float direction;
	private final double latitude;
	private final double longitude;

	MyLocationData(float accuracy, float direction, double latitude, double longitude) {
		this.accuracy = accuracy;
		this.direction = direction;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public float getDirection() {
		return direction;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public static class Builder {
		private float accuracy;
		private float direction;
		private double latitude;
		private double longitude;

		public Builder() {
		}

		public Builder accuracy(float accuracy) {
			this.accuracy = accuracy;
			return this;
		}

		public Builder direction(float direction) {
			this.direction = direction;
			return this;
		}

		public Builder latitude(double lat) {
			this.latitude = lat;
			return this;
		}

		public Builder longitude(double lng) {
			this.longitude = lng;
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData(accuracy, direction, latitude, longitude);
		}
	}
}
