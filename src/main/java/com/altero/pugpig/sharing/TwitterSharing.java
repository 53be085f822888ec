/*
 * Shares the page by opening Twitter's web tweet intent with the page's title and address filled
 * in.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.ui.PagedDocControl;

/**
 * Twitter's web tweet page with the page's title and address.
 */
public class TwitterSharing extends SharingService {

	public TwitterSharing(PagedDocControl pageControl) {
		super(pageControl);
	}

	@Override
	public String name() {
		return "Twitter";
	}

	@Override
	public void share() {
		// Both values are URL-encoded so that spaces, ampersands and the like stay inside the text
		// and url parameters.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text="
				+ Uri.encode(pageTitle()) + "&url=" + Uri.encode(pageAddress()))));
	}
}
