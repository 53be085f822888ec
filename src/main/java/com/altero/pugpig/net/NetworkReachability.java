/*
 * Reports whether the device has a connected active network, asking Android's connectivity service
 * on each call.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;

public class NetworkReachability {

	/**
	 * Whether the device's active network is connected.
	 */
	public static boolean isNetworkReachable() {
		ConnectivityManager manager = (ConnectivityManager) Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as unreachable.
		return info != null && info.isConnected();
	}
}
