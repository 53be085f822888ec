package com.altero.pugpig.ui;

import android.content.Context;

public class DocumentLinearPicker extends AbstractDocumentPicker {

	public DocumentLinearPicker(Context context) {
		super(context);
	}

	public void setMostRecentDocumentFirst(boolean first) {
	}

	public void setShouldSnap(boolean snap) {
	}
}
