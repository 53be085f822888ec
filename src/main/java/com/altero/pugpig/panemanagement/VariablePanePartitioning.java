package com.altero.pugpig.panemanagement;

import android.graphics.Point;

import com.altero.pugpig.ui.Size;

/**
 * As many view-wide panes across as the page is wide.
 */
public class VariablePanePartitioning extends PanePartitioning {

	@Override
	public int numberOfPanes(Size contentSize, Size viewSize) {
		return panesFor(contentSize.width, viewSize.width);
	}

	@Override
	public Point paneOrigin(int pane, Size viewSize) {
		return new Point((int)(pane * viewSize.width), 0);
	}
}
