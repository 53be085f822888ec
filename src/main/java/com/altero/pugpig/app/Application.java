/*
 * Tracks the app's screens to give static access to the topmost one and to turn screen start and
 * stop events into foreground and background calls on the delegate. Activities enter the list when
 * created, move to its end when resumed and leave it when destroyed. A count of started activities
 * marks the 0-to-1 and 1-to-0 edges. The static accessors read the instance set in onCreate, so
 * they work only after it has run.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * The manifest's application: it makes the delegate named by its "ApplicationDelegate" meta-data,
 * starts it once, and tells it as the app's screens come and go.
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks {

	/**
	 * Set in onCreate; every static accessor reads it.
	 */
	private static Application instance;

	private ApplicationDelegate delegate;
	private final ArrayList<Activity> activities = new ArrayList<Activity>(); // the top one last
	/**
	 * Activities between onStart and onStop; zero means no screen is visible.
	 */
	private int startedActivities;
	/**
	 * Set only after a trip to the background, so the first start sends didBecomeActive without
	 * willEnterForeground.
	 */
	private boolean inBackground;

	public static android.content.Context context() {
		return instance;
	}

	public static ApplicationDelegate delegate() {
		return instance.delegate;
	}

	public static Activity topActivity() {
		return instance.activities.isEmpty() ? null : instance.activities.get(instance.activities.size() - 1);
	}

	public static ViewController topViewController() {
		// The top activity must be a ViewController, or the cast throws.
		return (ViewController) topActivity();
	}

	public static int deviceWidth() {
		return instance.getResources().getDisplayMetrics().widthPixels;
	}

	public static int deviceHeight() {
		return instance.getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(this);
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// No meta-data or an unknown class fails here and is rethrown; the class needs a
			// public no-argument constructor.
			delegate = (ApplicationDelegate) Class.forName(info.metaData.getString("ApplicationDelegate")).newInstance();
		} catch (Exception e) {
			throw new RuntimeException("No ApplicationDelegate in the manifest", e);
		}
		delegate.didFinishLaunching();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		for (Activity activity : activities) {
			activity.onLowMemory();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		activities.add(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Post-increment, so only the first started screen (count 0 to 1) signals activation.
		if (startedActivities++ == 0) {
			if (inBackground) {
				inBackground = false;
				delegate.willEnterForeground();
			}
			delegate.didBecomeActive();
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Removing first keeps one entry per activity while moving it to the top.
		activities.remove(activity);
		activities.add(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Going from screen A to B starts B before A stops, so the count runs 1, 2, 1 and never
		// hits zero.
		if (--startedActivities == 0) {
			delegate.willResignActive();
			inBackground = true;
			delegate.didEnterBackground();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		activities.remove(activity);
	}
}
