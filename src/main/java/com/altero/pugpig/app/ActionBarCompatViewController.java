package com.altero.pugpig.app;

/**
 * A screen with the support action bar, which holds its options menu and, below the first
 * screen, an up button that dismisses it.
 */
public class ActionBarCompatViewController extends ViewController {

	public ActionBarCompatViewController(int layoutId) {
		super(layoutId);
	}

	@Override
	public void init() {
		super.init();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
