package com.flurry.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK, which is not served with init(Context, String). It sends
 * nothing anywhere: it only logs the calls.
 */
public class FlurryAgent {

	private static String apiKey;

	public static void init(Context context, String key) {
		apiKey = key;
		Log.i("FlurryAgent", "init " + key);
	}

	public static void onStartSession(Context context) {
		Log.i("FlurryAgent", "session started for " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "session ended for " + apiKey);
	}
}
