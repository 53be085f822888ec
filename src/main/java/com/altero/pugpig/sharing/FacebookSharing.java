/*
 * Shares the page address by opening Facebook's web sharer in whatever app handles the view
 * intent.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.ui.PagedDocControl;

/**
 * Facebook's web share page for the page's address.
 */
public class FacebookSharing extends SharingService {

	public FacebookSharing(PagedDocControl pageControl) {
		super(pageControl);
	}

	@Override
	public String name() {
		return "Facebook";
	}

	@Override
	public void share() {
		// The address is URL-encoded so that its own query and fragment stay inside the u
		// parameter.
		startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(pageAddress()))));
	}
}
