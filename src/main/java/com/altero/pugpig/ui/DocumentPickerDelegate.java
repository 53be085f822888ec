/*
 * Callbacks from a document picker about one document's cell view: controls added, refreshed,
 * about to render at an offset, and removed.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

public interface DocumentPickerDelegate {

	void documentPickerDidAddControlsForDocument(AbstractDocumentPicker documentPicker, Document document, View view);

	void documentPickerDidRefreshDocument(AbstractDocumentPicker documentPicker, Document document, View view);

	void documentPickerWillRenderDocument(AbstractDocumentPicker documentPicker, Document document, View view, float offset);

	boolean documentPickerDidRemoveDocument(AbstractDocumentPicker documentPicker, Document document, View view);
}
