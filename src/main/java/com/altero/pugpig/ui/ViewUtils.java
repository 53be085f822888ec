/*
 * Static helpers that set a view's alpha and turn off its overscroll glow.
 */
package com.altero.pugpig.ui;

import android.view.View;

public class ViewUtils {

	public static void setAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static void disableViewOverscroll(View view) {
		view.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}
}
