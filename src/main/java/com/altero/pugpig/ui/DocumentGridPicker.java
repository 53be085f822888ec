package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Rows of covers, as many as set for the current orientation, scrolling sideways, the most
 * recent document first.
 */
public class DocumentGridPicker extends AbstractDocumentPicker {

	private int rowsInLandscape = 1, rowsInPortrait = 1;
	private boolean latestAsHero;

	public DocumentGridPicker(Context context) {
		super(context);
	}

	@Override
	protected int numberOfRows() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? rowsInLandscape : rowsInPortrait;
	}

	@Override
	protected boolean heroFirst() {
		return latestAsHero;
	}

	public void setNumberOfRowsInLandscape(int rows) {
		rowsInLandscape = rows;
	}

	public void setNumberOfRowsInPortrait(int rows) {
		rowsInPortrait = rows;
	}

	/** Whether the latest document's cell takes the height of all the rows. */
	public void setShouldShowLatestAsHero(boolean hero) {
		latestAsHero = hero;
	}
}
