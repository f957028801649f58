// Stand-in for the Baidu Location SDK's LocationClientOption: how often fixes come and whether they carry an address.
package com.baidu.location;

public final class LocationClientOption {
	private int scanSpan;
	private String addrType;

	public LocationClientOption() {
	}

	/** There is no location device to open. */
	public void setOpenGps(boolean open) {
	}

	/** The stand-in's fixes are already in the map's coordinates, whatever type is set. */
	public void setCoorType(String coorType) {
	}

	/** Milliseconds between fixes; 0 gives a single fix on start. */
	public void setScanSpan(int scanSpanMs) {
		scanSpan = scanSpanMs;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	/** "all" makes fixes carry their address. */
	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}

	public String getAddrType() {
		return addrType;
	}
}
