package com.altero.pugpig.ui;

import android.app.AlertDialog;

import com.altero.pugpig.app.Application;

/**
 * A dialog with a title, a message and buttons, shown over the top screen.
 */
public class AlertView {

	private final AlertDialog.Builder builder;

	public AlertView(String title, String message, Object delegate, String cancelButtonTitle, String[] otherButtonTitles) {
		builder = new AlertDialog.Builder(Application.topActivity()).setTitle(title).setMessage(message);
		if (cancelButtonTitle != null) {
			builder.setNegativeButton(cancelButtonTitle, null);
		}
		if (otherButtonTitles != null && otherButtonTitles.length > 0) {
			builder.setPositiveButton(otherButtonTitles[0], null);
		}
	}

	public void show() {
		builder.show();
	}
}
