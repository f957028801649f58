// Stand-in for the Baidu Map SDK's SDKInitializer: there is no native map engine or API key to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static void initialize(Context context) {
		// Nothing to load: the stand-in map draws nothing and needs no key.
	}
}
