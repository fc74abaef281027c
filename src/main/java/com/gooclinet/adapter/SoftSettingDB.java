/*
 * Answers the current network type from a static application context, so init must run before
 * getCurrentNetType, which otherwise dereferences a null context.
 */
package com.gooclinet.adapter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SoftSettingDB {
	private static Context mContext;

	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}

	/** The active network's type, -1 with none. */
	public static int getCurrentNetType() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// When connected, this is a ConnectivityManager.TYPE_ constant such as TYPE_WIFI.
		return info == null || !info.isConnected() ? -1 : info.getType();
	}
}
