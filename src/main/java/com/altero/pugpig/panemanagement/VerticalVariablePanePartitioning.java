package com.altero.pugpig.panemanagement;

import android.graphics.Point;

import com.altero.pugpig.ui.Size;

/**
 * As many view-high panes down as the page is high.
 */
public class VerticalVariablePanePartitioning extends PanePartitioning {

	@Override
	public int numberOfPanes(Size contentSize, Size viewSize) {
		return panesFor(contentSize.height, viewSize.height);
	}

	@Override
	public Point paneOrigin(int pane, Size viewSize) {
		return new Point(0, (int)(pane * viewSize.height));
	}
}
