package com.altero.pugpig.panemanagement;

import android.graphics.Point;

import com.altero.pugpig.ui.Size;

/**
 * Splits a page into view-sized panes, which the page control shows one at a time.
 */
public abstract class PanePartitioning {

	/**
	 * The number of panes that a page of that content size needs in a view of that size.
	 */
	public abstract int numberOfPanes(Size contentSize, Size viewSize);

	/**
	 * Where pane n starts in the page, in pixels.
	 */
	public abstract Point paneOrigin(int pane, Size viewSize);

	/**
	 * How many view lengths cover the content length: at least one.
	 */
	static int panesFor(float contentLength, float viewLength) {
		return viewLength <= 0 ? 1 : Math.max(1, (int)Math.ceil(contentLength / viewLength));
	}
}
