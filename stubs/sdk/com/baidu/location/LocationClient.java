// Stand-in for the Baidu Location SDK's LocationClient: no location device; fixes come from -Dstubs.location=lat,lng,address (default near 27.7128,106.9527) and reach the listeners on the main thread every scanSpan ms.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
	/** Used when the system property stubs.location is not set. */
	public static final String DEFAULT_LOCATION = "27.7128,106.9527,贵州省遵义市汇川区人民路";
	/** Accuracy reported with every fix, in metres. */
	static final float RADIUS = 30f;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			deliver();
			if (option.getScanSpan() > 0)
				handler.postDelayed(this, option.getScanSpan());
		}
	};

	private final Runnable single = new Runnable() {
		@Override
		public void run() {
			deliver();
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	/** The first fix comes at once, then one every scanSpan ms until stop(). */
	public void start() {
		if (started)
			return;
		started = true;
		handler.post(scan);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
		handler.removeCallbacks(single);
	}

	/** Asks for one extra fix now; returns 0 when it is on its way, 1 when the client is not started. */
	public int requestLocation() {
		if (!started)
			return 1;
		handler.post(single);
		return 0;
	}

	private void deliver() {
		if (!started)
			return;
		BDLocation location = currentLocation("all".equals(option.getAddrType()));
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners))
			listener.onReceiveLocation(location);
	}

	/** Reads stubs.location at every fix, so a changed property gives the next fix a new place. */
	static BDLocation currentLocation(boolean withAddress) {
		String[] parts = System.getProperty("stubs.location", DEFAULT_LOCATION).split(",", 3);
		double lat = Double.parseDouble(parts[0].trim());
		double lng = Double.parseDouble(parts[1].trim());
		String address = parts.length > 2 ? parts[2] : "";
		return new BDLocation(lat, lng, RADIUS, withAddress ? address : null);
	}
}
