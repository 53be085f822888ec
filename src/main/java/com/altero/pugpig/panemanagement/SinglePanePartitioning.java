/*
 * Never splits a page: the whole page is one pane, starting at its top left corner.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Point;

import com.altero.pugpig.ui.Size;

/**
 * One pane a page.
 */
public class SinglePanePartitioning extends PanePartitioning {

	@Override
	public int numberOfPanes(Size contentSize, Size viewSize) {
		// Content and view sizes are ignored.
		return 1;
	}

	@Override
	public Point paneOrigin(int pane, Size viewSize) {
		return new Point(0, 0);
	}
}
