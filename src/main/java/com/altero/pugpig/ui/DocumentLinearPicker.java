package com.altero.pugpig.ui;

import android.content.Context;

/**
 * One row of covers scrolling sideways, the centred cover at the middle of the view.
 */
public class DocumentLinearPicker extends AbstractDocumentPicker {

	public DocumentLinearPicker(Context context) {
		super(context);
		centreCells = true;
	}

	@Override
	protected int numberOfRows() {
		return 1;
	}

	/** Orders the documents by their updated date, the most recent first or last. */
	public void setMostRecentDocumentFirst(boolean first) {
		mostRecentFirst = first;
	}

	/** Makes scrolling stop with a cover in the centre. */
	public void setShouldSnap(boolean snap) {
		shouldSnap = snap;
	}
}
