package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.FrameLayout;

import com.altero.pugpig.net.Document;

import java.util.List;

public abstract class AbstractDocumentPicker extends FrameLayout implements Control {

	private final Control.EventManager eventManager = new Control.EventManager(this);

	protected AbstractDocumentPicker(Context context) {
		super(context);
	}

	public void setDocuments(List<Document> documents) {
	}

	public Document selectedDocument() {
		return null;
	}

	public void setDelegate(DocumentPickerDelegate delegate) {
	}

	public void setShouldShowDocumentName(boolean show) {
	}

	public void setShouldShowDownloadButton(boolean show) {
	}

	public void setBlankErrorMessage(String message) {
	}

	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		eventManager.addActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void removeActionForControlEvents(Object target, String action, int controlEvents) {
		eventManager.removeActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvents) {
		eventManager.sendActionsForControlEvents(controlEvents, this);
	}
}
