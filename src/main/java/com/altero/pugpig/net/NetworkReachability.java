package com.altero.pugpig.net;

public class NetworkReachability {

	public static boolean isNetworkReachable() {
		return true;
	}
}
