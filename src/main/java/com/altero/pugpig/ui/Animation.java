/*
 * Shows or hides a view at once; a hidden view is GONE and takes no layout space.
 */
package com.altero.pugpig.ui;

import android.view.View;

public class Animation {

	public static void setHidden(View view, boolean hidden, int direction, float seconds) {
		view.setVisibility(hidden ? View.GONE : View.VISIBLE);
	}
}
