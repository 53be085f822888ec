/*
 * Runs a screen's view lifecycle on top of the Activity one. onCreate takes the launcher whose id
 * is in the Intent, calls init, builds the view, then calls viewDidLoad and the launcher's onLoad,
 * in that order. Start, resume, pause, stop and destroy map to the appear, disappear and unload
 * calls. Launchers are passed to the new screen through a static map keyed by an int id, since
 * only the id travels in the Intent.
 */
package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * The Activity base of every screen: its layout, and the view calls made as it comes and goes.
 */
public class ViewController extends AppCompatActivity {

	private static final String LAUNCHER_KEY = "ViewLauncher";
	/**
	 * Holds each launcher from presentViewController until the new screen's onCreate removes it;
	 * callers synchronize on it.
	 */
	private static final HashMap<Integer, ViewLauncher> launchers = new HashMap<Integer, ViewLauncher>();
	/**
	 * Ids start at 1, so the missing-extra default of 0 never finds a launcher.
	 */
	private static int nextLauncherId;

	private final int layoutId;
	private ViewGroup view;
	protected ViewLauncher launcher;

	public ViewController(int layoutId) {
		this.layoutId = layoutId;
	}

	public void init() {
	}

	public void viewDidLoad() {
	}

	public void viewDidUnload() {
	}

	public void viewWillAppear() {
	}

	public void viewDidAppear() {
	}

	public void viewWillDisappear() {
	}

	public void viewDidDisappear() {
	}

	public void didReceiveMemoryWarning() {
	}

	public ViewGroup view() {
		return view;
	}

	public Context getContext() {
		return this;
	}

	/**
	 * Starts the launcher's screen; its onLoad runs on it after viewDidLoad.
	 */
	public void presentViewController(ViewLauncher launcher) {
		int id;
		synchronized (launchers) {
			id = ++nextLauncherId;
			launchers.put(id, launcher);
		}
		startActivity(new Intent(this, launcher.viewControllerClass).putExtra(LAUNCHER_KEY, id));
	}

	public void dismissViewController() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (launchers) {
			// A screen not started by presentViewController, or recreated after its entry was
			// removed, gets a null launcher.
			launcher = launchers.remove(getIntent().getIntExtra(LAUNCHER_KEY, 0));
		}
		// Runs before the view exists, so subclasses can set up window features first.
		init();
		// A screen without a layout builds its views in code, in this frame.
		view = layoutId == 0 ? new FrameLayout(this) : (ViewGroup) getLayoutInflater().inflate(layoutId, null);
		setContentView(view);
		viewDidLoad();
		if (launcher != null) {
			launcher.didLoad(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		viewWillAppear();
	}

	@Override
	protected void onResume() {
		super.onResume();
		viewDidAppear();
	}

	@Override
	protected void onPause() {
		// Disappear calls come before super, mirroring appear calls after it.
		viewWillDisappear();
		super.onPause();
	}

	@Override
	protected void onStop() {
		viewDidDisappear();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		viewDidUnload();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		didReceiveMemoryWarning();
	}
}
