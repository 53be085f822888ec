package com.altero.pugpig.ui;

import android.content.Context;

public class DocumentGridPicker extends AbstractDocumentPicker {

	public DocumentGridPicker(Context context) {
		super(context);
	}

	public void setNumberOfRowsInLandscape(int rows) {
	}

	public void setNumberOfRowsInPortrait(int rows) {
	}

	public void setShouldShowLatestAsHero(boolean hero) {
	}
}
