/*
 * Keeps its services in the order they were added, and on share turns the tapped list position
 * back into the service at that position.
 */
package com.altero.pugpig.sharing;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.altero.pugpig.app.Application;

import java.util.ArrayList;

/**
 * A dialog over the top screen listing its sharing services by name; a choice runs that service.
 */
public class ShareManager {

	private final String title;
	private final ArrayList<SharingService> services = new ArrayList<SharingService>();

	public ShareManager(String title) {
		this.title = title;
	}

	public void addSharingService(SharingService service) {
		services.add(service);
	}

	public void share() {
		// Names are read in list order, so a dialog position always matches the service at the
		// same index.
		String[] names = new String[services.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = services.get(i).name();
		}
		// The dialog is built on whichever activity Application.topActivity() returns at the
		// moment share is called.
		new AlertDialog.Builder(Application.topActivity())
				.setTitle(title)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						services.get(which).share();
					}
				})
				.show();
	}
}
