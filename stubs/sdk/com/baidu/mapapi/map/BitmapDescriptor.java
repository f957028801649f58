// Stand-in for the Baidu Map SDK's BitmapDescriptor: remembers the resource id or view an icon was made from.
package com.baidu.mapapi.map;

import android.view.View;

public final class BitmapDescriptor {
	private final int resourceId;
	private final View view;

	BitmapDescriptor(int resourceId, View view) {
		this.resourceId = resourceId;
		this.view = view;
	}

	/** The drawable id given to fromResource, 0 for one made from a view. */
	public int getResourceId() {
		return resourceId;
	}

	/** The view given to fromView, null for one made from a resource. */
	public View getView() {
		return view;
	}

	public void recycle() {
		// No bitmap is held, so there is nothing to free.
	}
}
